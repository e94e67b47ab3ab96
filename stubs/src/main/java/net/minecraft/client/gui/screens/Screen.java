// Stand-in for the game's class (see README: stubs/): a screen holding widgets. init() builds them (then the screen
// init event may add more), key and mouse events go to the widgets (escape closes, tab and arrows move focus), and
// drawing only walks the renderables.
package net.minecraft.client.gui.screens;

import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Opens the screen at the given size: builds the widgets the first time, lays them out again later. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            initWidgets();
        } else {
            repositionElements();
        }
        initialized = true;
    }

    protected void init() {
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        initWidgets();
    }

    /** The screen's own widgets, then those the screen init event adds. */
    private void initWidgets() {
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addEventWidget));
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.add(renderable);
        children.add(listener);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected void clearFocus() {
        setFocused(null);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        changeFocus(ComponentPath.path(this, ComponentPath.leaf(listener)));
    }

    protected void changeFocus(ComponentPath path) {
        clearFocus();
        path.applyFocus(true);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (super.keyPressed(event)) return true;
        FocusNavigationEvent navigation = switch (event.key()) {
            case 258 -> new FocusNavigationEvent.TabNavigation(!event.hasShiftDown());
            case 262 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
            case 263 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
            case 264 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
            case 265 -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
            default -> null;
        };
        if (navigation != null) {
            ComponentPath path = nextFocusPath(navigation);
            if (path == null && navigation instanceof FocusNavigationEvent.TabNavigation) {
                clearFocus();
                path = nextFocusPath(navigation);
            }
            if (path != null) changeFocus(path);
        }
        return false;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        (minecraft != null ? minecraft : Minecraft.getInstance()).gui.setScreen(null);
    }

    public void added() {
    }

    public void removed() {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing in this stub, unlike the game's screen, which draws its menu background here
     * before the widgets.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Narrates only the title in this stub; the game's screen also adds the navigation usage hint
     * and the narration of the focused or hovered widget.
     */
    protected void updateNarrationState(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, title);
    }
}
