/*
 * Client-side screen for a vending menu. It lists offers in pages and lets the player buy one unit
 * of an offer, or switch to a sell view that lists sale slots. Each choice goes to the server as a
 * numbered inventory button click. Page and mode changes only set rebuildPending, and the controls
 * are rebuilt from menu data at the start of the next extractContents. When the layout is scaled,
 * drawing happens under a translate-and-scale transform, incoming mouse coordinates are converted
 * to logical ones, and tooltip anchors are converted back. A sale records the reply revision and
 * blocks further sales and the mode toggle until that revision changes.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.vending.VendingMenuData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class VendingScreen extends AbstractContainerScreen<VendingMenu> {
    private static final int TEXT = -1514794;
    private static final int MUTED = -5988717;
    private static final int DIM = -9343900;
    private static final int ACCENT = -2831690;
    private static final int SUCCESS = -7493520;
    private static final int ERROR = -4565950;
    /**
     * Top of the offer body in logical panel coordinates; BODY_BOTTOM is its exclusive bottom, and
     * mouseScrolled uses the pair as its hit area.
     */
    private static final int BODY_Y = 44;
    private static final int BODY_BOTTOM = 276;

    private final List<VendingControl> controls = new ArrayList<>();
    /**
     * Eased icon scale per offer index, updated every frame in drawAnimatedItem. It is never
     * cleared on rebuild, so buy and sell rows with the same index share an entry.
     */
    private final Map<Integer, Float> iconScales = new HashMap<>();

    /**
     * Recomputed in every init from the window size. Gives the logical panel size and, when
     * scaled, the viewport origin and scale factor.
     */
    private TraderScreenLayout.Layout layout;
    /**
     * Control under the mouse on the previous frame, so the hover tick plays only when the pointer
     * enters a different control.
     */
    private VendingControl lastHoveredControl;
    /**
     * Zero-based page index, clamped against visibleCount on every rebuild and page change.
     */
    private int page;
    /**
     * Set by page changes and the buy/sell toggle. Consumed at the start of extractContents, so
     * the widget list is replaced outside the press handler that asked for it.
     */
    private boolean rebuildPending;
    /**
     * True while the sell view is shown. It switches visibleCount, displayStack and every
     * control's text, enabled test and action.
     */
    private boolean selling;
    /** Reply revision captured at the last sale; -1 while no sale is pending. */
    private int pendingRevision = -1;

    /**
     * The logical panel is 420 by 300. Both vanilla label positions are pushed far below it, and
     * extractLabels draws all text itself.
     */
    public VendingScreen(VendingMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 420, 300);
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        // The layout must exist before anything reads layout.scaled() or layout.width(), which
        // includes the rebuild at the end of this method.
        layout = TraderScreenLayout.forVendingScreen(width, height);
        super.init();
        // When scaled, the viewport transform positions the panel, so the logical origin of the
        // panel becomes 0,0.
        if (layout.scaled()) {
            leftPos = 0;
            topPos = 0;
        }
        // Focus is not restored on init; only deferred rebuilds from extractContents focus the
        // first control.
        rebuildControls(false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // K goes one page back and N one page forward, and both are consumed even when the page
        // does not change.
        if (event.key() == GLFW.GLFW_KEY_K || event.key() == GLFW.GLFW_KEY_N) {
            changePage(event.key() == GLFW.GLFW_KEY_K ? -1 : 1);
            return true;
        }

        // Tab, with Shift reversing direction, and the arrow keys become focus navigation events.
        FocusNavigationEvent navigation = switch (event.key()) {
            case GLFW.GLFW_KEY_TAB -> new FocusNavigationEvent.TabNavigation(!event.hasShiftDown());
            case GLFW.GLFW_KEY_UP -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.UP);
            case GLFW.GLFW_KEY_DOWN -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.DOWN);
            case GLFW.GLFW_KEY_LEFT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.LEFT);
            case GLFW.GLFW_KEY_RIGHT -> new FocusNavigationEvent.ArrowNavigation(ScreenDirection.RIGHT);
            default -> null;
        };
        if (navigation != null) {
            // Tab wraps around by clearing focus and searching again.
            ComponentPath path = nextFocusPath(navigation);
            // Arrow navigation that finds no target simply stops, while Tab starts over from the
            // first or last control.
            if (path == null && navigation instanceof FocusNavigationEvent.TabNavigation) {
                clearFocus();
                path = nextFocusPath(navigation);
            }
            if (path != null) {
                changeFocus(path);
            }
            // Navigation keys are consumed even when no control could take focus.
            return true;
        }
        // Selection keys such as Enter press the focused control; if it declines, the key falls
        // through to the checks below.
        if (event.isSelection() && getFocused() != null && getFocused().keyPressed(event)) {
            return true;
        }
        // The inventory key is swallowed unless it is also Escape, so it never reaches the base
        // handler while this screen is open.
        if (!event.isEscape() && minecraft.options.keyInventory.matches(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // The same transform as extractContents, so the background lines up with the controls in
        // logical space.
        if (layout.scaled()) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(layout.viewportLeft(), layout.viewportTop());
            graphics.pose().scale(layout.scale(), layout.scale());
            drawBackground(graphics);
            graphics.pose().popMatrix();
        } else {
            drawBackground(graphics);
        }
    }

    /**
     * All coordinates are logical. The header spans y 3 to 41, the body panel runs from BODY_Y - 1
     * = 43 for 234 pixels to 277, and the footer panel holds the status line at y 279.
     */
    private void drawBackground(GuiGraphicsExtractor graphics) {
        TraderUiTheme.drawSurface(graphics, leftPos, topPos, layout.width(), layout.height());
        TraderUiTheme.drawHeader(graphics, leftPos + 3, topPos + 3, layout.width() - 6, 38);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + BODY_Y - 1, layout.width() - 6, 234);
        TraderUiTheme.drawPanel(graphics, leftPos + 3, topPos + 279, layout.width() - 6, 18, true);
        TraderUiTheme.drawSurfaceDetail(graphics, leftPos + 3, topPos + 3, layout.width() - 6, 38);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + 42, layout.width() - 10);
        TraderUiTheme.drawDivider(graphics, leftPos + 5, topPos + 277, layout.width() - 10);
        TraderUiTheme.drawModernFrame(graphics, leftPos, topPos, layout.width(), layout.height());
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The menu's reply revision has moved past the one captured in sell(), so the server has
        // answered and selling and the mode toggle unlock again.
        if (pendingRevision >= 0 && menu.replyRevision() != pendingRevision) {
            pendingRevision = -1;
        }
        // The deferred rebuild runs before anything is drawn, so this frame already shows the new
        // page or mode. Focus moves to its first control.
        if (rebuildPending) {
            rebuildControls(true);
        }
        if (!layout.scaled()) {
            super.extractContents(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // Scaled path: the parent renders in logical space and receives the mouse position
        // converted to logical coordinates.
        graphics.pose().pushMatrix();
        graphics.pose().translate(layout.viewportLeft(), layout.viewportTop());
        graphics.pose().scale(layout.scale(), layout.scale());
        try {
            super.extractContents(graphics, logicalMouseX(mouseX), logicalMouseY(mouseY), partialTick);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Called by the parent inside its panel translation, so positions here are relative to the
     * panel's top-left corner.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        renderHeader(graphics);
        if (visibleCount() == 0) {
            graphics.text(font, Component.translatable("gui.b7_settlements.vending.no_offers"),
                    12, 60, MUTED, false);
        }
        // The page line appears only with more than one page, shown one-based, e.g. "2 / 3" on
        // page index 1.
        if (VendingOfferPresentation.pageCount(visibleCount()) > 1) {
            Component page = Component.translatable("gui.b7_settlements.vending.page",
                    this.page + 1, VendingOfferPresentation.pageCount(visibleCount()));
            graphics.text(font, page, (layout.width() - font.width(page)) / 2, 258, MUTED, false);
        }
        graphics.pose().pushMatrix();
        // Controls store absolute positions (leftPos plus area offsets), so the panel translation
        // is undone before they draw.
        graphics.pose().translate(-leftPos, -topPos);
        try {
            for (VendingControl control : controls) {
                control.extractRenderState(graphics, mouseX, mouseY, 0f);
            }
        } finally {
            graphics.pose().popMatrix();
        }
        // Status, hover sound and tooltip come after the controls. Hover detection uses the same
        // logical mouse position the controls were drawn with.
        renderStatus(graphics);
        updateHoverSound(mouseX, mouseY);
        renderControlTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Replaces every widget with controls for the current page and mode. Each visible offer gets
     * two controls: a details control and a buy-or-sell control. A toggle is always added, and
     * page buttons only when there are several pages.
     */
    private void rebuildControls(boolean preserveFocus) {
        // Focus is cleared before the widgets are removed, so no stale control keeps focus.
        clearFocus();
        clearWidgets();
        controls.clear();
        lastHoveredControl = null;
        rebuildPending = false;
        int count = visibleCount();
        page = VendingOfferPresentation.clampPage(page, count);
        int first = VendingOfferPresentation.firstOffer(page, count);
        int end = VendingOfferPresentation.endOffer(page, count);
        for (int offer = first; offer < end; offer++) {
            // The loop variable changes, so the lambdas capture this per-iteration copy instead.
            int slot = offer;
            // The row position comes from the offer's position on the current page, not its
            // absolute index.
            VendingOfferPresentation.Row row = VendingOfferPresentation.row(offer - first, layout.width());
            addControl(new VendingControl(row.details(), slot, false,
                    () -> playerFacingName(displayStack(slot)), () -> true, () -> { }));
            // The second control reads selling whenever it is asked, so its tooltip, enabled state
            // and action follow the current mode.
            addControl(new VendingControl(row.buy(), slot, true,
                    () -> selling ? saleTooltip(slot) : purchaseTooltip(slot),
                    () -> selling ? canSell(slot) : availability(slot).canBuy(),
                    () -> {
                        if (selling) {
                            sell(slot);
                        } else {
                            buy(slot);
                        }
                    }));
        }
        // The previous and next buttons use offerIndex -1, which marks them as plain labelled
        // buttons in VendingControl and excludes them from item tooltips.
        if (VendingOfferPresentation.pageCount(count) > 1) {
            addControl(new VendingControl(new VendingOfferPresentation.Area(8, 252, 100, 20), -1, false,
                    () -> Component.translatable("gui.b7_settlements.vending.previous_page"),
                    () -> page > 0, () -> changePage(-1)));
            // The next button's enabled test uses the count captured at this rebuild; any later
            // rebuild replaces the button along with its count.
            addControl(new VendingControl(
                    new VendingOfferPresentation.Area(layout.width() - 108, 252, 100, 20), -1, false,
                    () -> Component.translatable("gui.b7_settlements.vending.next_page"),
                    () -> page + 1 < VendingOfferPresentation.pageCount(count), () -> changePage(1)));
        }
        // The toggle sits centred between the page buttons and is disabled while a sale awaits its
        // reply. Flipping the mode resets to page 0 and defers the rebuild.
        addControl(new VendingControl(
                new VendingOfferPresentation.Area((layout.width() - 112) / 2, 252, 112, 20), -1, false,
                () -> Component.translatable(selling
                        ? "gui.b7_settlements.vending.show_buy"
                        : "gui.b7_settlements.vending.show_sell"),
                () -> pendingRevision < 0,
                () -> {
                    selling = !selling;
                    page = 0;
                    rebuildPending = true;
                }));
        // Focusing the first control keeps keyboard users on the screen after a deferred rebuild;
        // init passes false.
        if (preserveFocus && !controls.isEmpty()) {
            setInitialFocus(controls.getFirst());
        }
    }

    /**
     * The control is registered as a widget for input and focus, and also kept in controls, which
     * is the list extractLabels draws and hoveredControl searches.
     */
    private void addControl(VendingControl control) {
        controls.add(addWidget(control));
    }

    private void changePage(int direction) {
        // If clamping keeps the page where it is, for example stepping back from page 0, no
        // rebuild is scheduled.
        int target = VendingOfferPresentation.clampPage(page + direction, visibleCount());
        if (target != page) {
            page = target;
            rebuildPending = true;
        }
    }

    /**
     * All paging derives from this count: sale slots in the sell view, offers in the buy view.
     */
    private int visibleCount() {
        return selling ? menu.saleSlotCount() : menu.opening().offers().size();
    }

    /**
     * In the buy view, the stack is a fresh one-item stack built from the offer's item id, or
     * empty if the id does not resolve.
     */
    private ItemStack displayStack(int index) {
        return selling ? menu.saleStack(index)
                : stack(menu.opening().offers().get(index).itemId());
    }

    /**
     * A sale needs four things: no sale awaiting a reply, a menu owner that is not in creative, a
     * positive quantity in the slot, and a positive quote for it.
     */
    private boolean canSell(int index) {
        return pendingRevision < 0
                && !menu.getOwnerCreativeForDisplay()
                && menu.saleQuantity(index) > 0
                && menu.quoteSale(index) > 0;
    }

    private Component saleTooltip(int index) {
        return Component.translatable("gui.b7_settlements.vending.sale_details",
                playerFacingName(menu.saleStack(index)), menu.saleQuantity(index),
                TraderCurrencyFormat.amount(menu.quoteSale(index)));
    }

    /**
     * The server-bound button id packs the slot and quantity as 5000 + index * 64 + (quantity -
     * 1). For example, slot 2 with quantity 3 gives 5000 + 128 + 2 = 5130, and the ids stay
     * distinct for quantities from 1 to 64.
     */
    private void sell(int index) {
        if (!canSell(index) || minecraft.gameMode == null) return;
        int quantity = menu.saleQuantity(index);
        // The revision is captured before the click is sent. extractContents releases the lock
        // when the menu reports a different revision.
        pendingRevision = menu.replyRevision();
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 5000 + index * 64 + quantity - 1);
    }

    /**
     * Gathers the offer's inputs for the presentation helper: whether the item resolves, the
     * remaining stock, the player's money, the quoted price, the stock epoch and the world day.
     */
    private VendingOfferPresentation.Availability availability(int index) {
        VendingMenuData.OfferView offer = menu.opening().offers().get(index);
        return VendingOfferPresentation.availability(
                !stack(offer.itemId()).isEmpty(), menu.remaining(index), menu.money(),
                menu.quoteBuy(offer), menu.opening().stockEpoch(), menu.worldDay());
    }

    private Component purchaseTooltip(int index) {
        VendingMenuData.OfferView offer = menu.opening().offers().get(index);
        VendingOfferPresentation.Availability availability = availability(index);
        // Every reason maps to its own message. An insufficient-money reason also carries the
        // missing amount.
        Component status = switch (availability.reason()) {
            case AVAILABLE -> Component.translatable("gui.b7_settlements.vending.buy_one");
            case STOCK_CHANGED -> Component.translatable("gui.b7_settlements.vending.status.stock_changed");
            case OUT_OF_STOCK -> Component.translatable("gui.b7_settlements.vending.status.out_of_stock");
            case INSUFFICIENT_MONEY -> Component.translatable("gui.b7_settlements.vending.missing_money",
                    TraderCurrencyFormat.amount(availability.missingMoney()));
            case UNAVAILABLE -> Component.translatable("gui.b7_settlements.trader.unavailable_item");
        };
        // A negative pricingRank shows a dash in place of the price.
        return Component.translatable("gui.b7_settlements.vending.purchase_details",
                playerFacingName(stack(offer.itemId())),
                menu.pricingRank() < 0 ? "—" : TraderCurrencyFormat.amount(menu.quoteBuy(offer)),
                menu.remaining(index), status);
    }

    private void renderHeader(GuiGraphicsExtractor graphics) {
        // The drink symbol is drawn if it is available; when the draw returns false, a pixel icon
        // takes its place.
        if (!TraderItemSymbols.draw(graphics, TraderItemSymbols.Symbol.DRINK, 17, 16, 16)) {
            DtcPixelIcons.drawDetailed(graphics, DtcPixelIcons.Icon.DRINK, 9, 8, 2, ACCENT);
        }
        String title = Component.translatable("gui.b7_settlements.vending.title").getString();
        graphics.text(font, Component.literal(fitPixels(title, layout.width() - 42)),
                31, 9, TEXT, false);
        TraderItemSymbols.drawSmall(graphics, TraderItemSymbols.Symbol.MONEY, 9, 26, SUCCESS);
        String balance = Component.translatable("gui.b7_settlements.vending.balance",
                TraderCurrencyFormat.amount(menu.money())).getString();
        graphics.text(font, Component.literal(fitPixels(balance, 184)),
                20, 25, SUCCESS, false);

        // Restock day is stockEpoch * 5 + 6, computed in long and cast to int; for example, epoch
        // 2 gives day 16.
        int restockDay = (int) (menu.opening().stockEpoch() * 5L + 6L);
        String restock = fitPixels(Component.translatable("gui.b7_settlements.vending.restock",
                countdown(restockDay, menu.worldDay(), menu.dayTime())).getString(), 184);
        int restockWidth = font.width(restock);
        int restockX = layout.width() - 9 - restockWidth;
        // The x positions are held at 214 for the icon and 225 for the text or further right, so a
        // long restock string extends rightward instead of overlapping the balance, which is at
        // most 184 pixels wide from x 20.
        TraderItemSymbols.drawSmall(graphics, TraderItemSymbols.Symbol.RESTOCK, Math.max(214, restockX - 11),
                26, MUTED);
        graphics.text(font, Component.literal(restock), Math.max(225, restockX), 25, MUTED, false);
    }

    /**
     * Each frame the scale moves 38% of the way to its target. For example, hovering from 1.0
     * gives 1.0532 and then about 1.0862, approaching 1.14.
     */
    private void drawAnimatedItem(GuiGraphicsExtractor graphics, int index, ItemStack stack,
            int x, int y, boolean hovered) {
        float current = iconScales.getOrDefault(index, 1.0f);
        float target = hovered ? 1.14f : 1.0f;
        float scale = current + (target - current) * 0.38f;
        iconScales.put(index, scale);
        graphics.pose().pushMatrix();
        // Translating to the centre of the 16-pixel item and drawing at -8,-8 makes the item grow
        // around its centre.
        graphics.pose().translate(x + 8f, y + 8f);
        graphics.pose().scale(scale, scale);
        graphics.fakeItem(stack, -8, -8);
        graphics.pose().popMatrix();
    }

    /**
     * The status line sits in the footer panel. With nothing to show, the no-offers message
     * replaces the status.
     */
    private void renderStatus(GuiGraphicsExtractor graphics) {
        if (visibleCount() == 0) {
            Component empty = Component.translatable("gui.b7_settlements.vending.no_offers");
            graphics.text(font, Component.literal(fitPixels(empty.getString(), layout.width() - 16)),
                    8, 284, MUTED, false);
            return;
        }
        VendingMenu.Status status = menu.status();
        // READY is muted, PURCHASED and SOLD show in the success colour, and every other status
        // shows as an error.
        int color = status == VendingMenu.Status.READY ? MUTED
                : status == VendingMenu.Status.PURCHASED || status == VendingMenu.Status.SOLD ? SUCCESS : ERROR;
        // The key is built from the lower-cased enum name, e.g. PURCHASED becomes
        // "...vending.status.purchased", with the last amount as its argument.
        Component message = Component.translatable("gui.b7_settlements.vending.status."
                + status.name().toLowerCase(Locale.ROOT), TraderCurrencyFormat.amount(menu.lastAmount()));
        graphics.text(font, Component.literal(fitPixels(message.getString(), layout.width() - 16)),
                8, 284, color, false);
    }

    /**
     * The tick plays only when entering a control different from last frame's. Leaving to empty
     * space and coming back plays it again.
     */
    private void updateHoverSound(int mouseX, int mouseY) {
        VendingControl control = hoveredControl(mouseX, mouseY);
        if (control != null && control != lastHoveredControl) {
            TraderUiSounds.playHoverTick();
        }
        lastHoveredControl = control;
    }

    /**
     * Returns the first control in list order that contains the point, or null.
     */
    private VendingControl hoveredControl(int mouseX, int mouseY) {
        for (VendingControl control : controls) {
            if (control.isMouseOver(mouseX, mouseY)) return control;
        }
        return null;
    }

    private void renderControlTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        VendingControl control = hoveredControl(mouseX, mouseY);
        boolean hovered = control != null;
        // Without a hovered control, the focused control still shows its tooltip for keyboard use.
        if (control == null && getFocused() instanceof VendingControl focused) {
            control = focused;
        }
        if (control != null) {
            // Tooltips are placed in screen space, so logical anchors are converted back.
            int anchorX = presentationMouseX(hovered ? mouseX : control.getX() + control.getWidth() / 2);
            int anchorY = presentationMouseY(hovered ? mouseY : control.getY() + control.getHeight());
            // Item tooltips are limited to the details controls of offer rows. If the item does
            // not resolve, the control's own description is used instead.
            if (control.offerIndex >= 0 && !control.purchase) {
                // Offer detail controls show the item's own tooltip.
                ItemStack stack = displayStack(control.offerIndex);
                if (!stack.isEmpty()) {
                    graphics.setTooltipForNextFrame(font, stack, anchorX, anchorY);
                    return;
                }
            }
            graphics.setTooltipForNextFrame(control.description.get(), anchorX, anchorY);
        }
    }

    /**
     * A purchase is sent as button id 1000 + index; for example, offer 4 sends 1004.
     */
    private void buy(int index) {
        if (!availability(index).canBuy() || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1000 + index);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // The parent only ever sees logical coordinates when scaled, matching the positions the
        // controls were built with.
        return super.mouseClicked(layout.scaled() ? logicalEvent(event) : event, doubled);
    }

    /**
     * Scroll up goes to the previous page and scroll down to the next. Scrolling outside the body
     * falls through with logical coordinates.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double localX = layout.scaled() ? logicalMouseX(mouseX) : mouseX;
        double localY = layout.scaled() ? logicalMouseY(mouseY) : mouseY;
        // Page only while the pointer is over the offer body.
        if (scrollY != 0.0 && hover(3, BODY_Y, layout.width() - 6, BODY_BOTTOM - BODY_Y, localX, localY)) {
            changePage(scrollY > 0.0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(localX, localY, scrollX, scrollY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(layout.scaled() ? logicalEvent(event) : event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (!layout.scaled()) return super.mouseDragged(event, deltaX, deltaY);
        // Drag deltas are also divided by the scale, so distances are in logical pixels.
        return super.mouseDragged(logicalEvent(event), deltaX / layout.scale(), deltaY / layout.scale());
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (layout.scaled()) {
            super.mouseMoved(logicalMouseX(mouseX), logicalMouseY(mouseY));
        } else {
            super.mouseMoved(mouseX, mouseY);
        }
    }

    private MouseButtonEvent logicalEvent(MouseButtonEvent event) {
        return new MouseButtonEvent(logicalMouseX(event.x()), logicalMouseY(event.y()), event.buttonInfo());
    }

    /**
     * Inverse of the viewport transform, floored. For example, with viewportLeft 10 and scale 0.5,
     * screen x 110 becomes (110 - 10) / 0.5 = 200.
     */
    private int logicalMouseX(double mouseX) {
        return (int) Math.floor((mouseX - layout.viewportLeft()) / layout.scale());
    }

    private int logicalMouseY(double mouseY) {
        return (int) Math.floor((mouseY - layout.viewportTop()) / layout.scale());
    }

    /**
     * Maps logical positions back to screen space for tooltips. With the same numbers, 10 + 200 *
     * 0.5 = 110, and without scaling the value is only rounded.
     */
    private int presentationMouseX(double logicalX) {
        return layout.scaled()
                ? (int) Math.round(layout.viewportLeft() + logicalX * layout.scale())
                : (int) Math.round(logicalX);
    }

    private int presentationMouseY(double logicalY) {
        return layout.scaled()
                ? (int) Math.round(layout.viewportTop() + logicalY * layout.scale())
                : (int) Math.round(logicalY);
    }

    /**
     * Half-open rectangle test in panel-relative offsets: the left and top edges are inside, the
     * right and bottom edges are not.
     */
    private boolean hover(int x, int y, int width, int height, double mouseX, double mouseY) {
        return mouseX >= leftPos + x && mouseX < leftPos + x + width
                && mouseY >= topPos + y && mouseY < topPos + y + height;
    }

    /**
     * Drops one character at a time until the prefix plus an ellipsis fits within maximum pixels.
     * If not even one character fits, the result is the empty string.
     */
    private String fitPixels(String text, int maximum) {
        if (font.width(text) <= maximum) return text;
        String suffix = "\u2026";
        int length = text.length();
        while (length > 0 && font.width(text.substring(0, length) + suffix) > maximum) {
            length--;
        }
        return length == 0 ? "" : text.substring(0, length) + suffix;
    }

    /**
     * Example: restock day 16, day 15, dayTime 6000 gives 24000 - 6000 = 18000 ticks, which is
     * 18000 * 1440 / 24000 = 1080 minutes, shown as "0T 18:00".
     */
    private static String countdown(int restockDay, int currentDay, int dayTime) {
        // Remaining ticks until the restock day starts, expressed in in-game minutes.
        long ticksUntilDayStart = Math.max(0L,
                (long) (restockDay - currentDay) * 24000L - Math.floorMod(dayTime, 24000));
        long minutes = ticksUntilDayStart * 24L * 60L / 24000L;
        return String.format(Locale.ROOT, "%dT %02d:%02d", minutes / 1440L, minutes / 60L % 24L, minutes % 60L);
    }

    /**
     * Both a malformed id, which makes parse throw, and an unregistered id produce an empty stack,
     * so callers only test isEmpty().
     */
    private static ItemStack stack(String itemId) {
        try {
            Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(itemId)).orElse(null);
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Empty stacks, including unresolved offer items, show the shared unavailable-item text.
     */
    private static Component playerFacingName(ItemStack stack) {
        return stack.isEmpty()
                ? Component.translatable("gui.b7_settlements.trader.unavailable_item")
                : stack.getHoverName();
    }

    /**
     * A button whose text, enabled state and action are suppliers, read on every frame and press,
     * so they follow menu changes without a rebuild. offerIndex is -1 for page and toggle buttons;
     * purchase marks the price half of an offer row.
     */
    private final class VendingControl extends AbstractButton {
        private final int offerIndex;
        private final boolean purchase;
        private final Supplier<Component> description;
        private final BooleanSupplier enabled;
        private final Runnable action;

        private VendingControl(VendingOfferPresentation.Area area, int offerIndex, boolean purchase,
                Supplier<Component> description, BooleanSupplier enabled, Runnable action) {
            // The position is fixed at construction from leftPos and topPos, which is why init
            // rebuilds after they are set.
            super(leftPos + area.x(), topPos + area.y(), area.width(), area.height(), description.get());
            this.offerIndex = offerIndex;
            this.purchase = purchase;
            this.description = description;
            this.enabled = enabled;
            this.action = action;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            if (enabled.getAsBoolean()) action.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean active = enabled.getAsBoolean();
            // The message is refreshed every frame so fitted labels and narration match the
            // current description.
            setMessage(description.get());
            TraderUiTheme.drawSlot(graphics, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused(), false, active);
            if (isFocused()) TraderUiTheme.drawFocus(graphics, getX(), getY(), getWidth(), getHeight());
            // Three layouts: a centred label for buttons without an offer, the sale quote and
            // quantity or the item and slot count in the sell view, and the price or the item and
            // stock in the buy view.
            if (offerIndex < 0) {
                String label = fitPixels(getMessage().getString(), getWidth() - 10);
                graphics.text(font, label, getX() + (getWidth() - font.width(label)) / 2, getY() + 6,
                        active ? TEXT : DIM, false);
            } else if (selling) {
                ItemStack stack = menu.saleStack(offerIndex);
                if (purchase) {
                    graphics.text(font, fitPixels(TraderCurrencyFormat.text(menu.quoteSale(offerIndex)),
                            getWidth() - 10), getX() + 5, getY() + 3, active ? SUCCESS : DIM, false);
                    graphics.text(font, fitPixels(Component.translatable("gui.b7_settlements.vending.sell_quantity",
                            menu.saleQuantity(offerIndex)).getString(), getWidth() - 10), getX() + 5, getY() + 14,
                            active ? TEXT : DIM, false);
                } else {
                    if (!stack.isEmpty()) drawAnimatedItem(graphics, offerIndex, stack, getX() + 7, getY() + 4,
                            isHoveredOrFocused());
                    graphics.text(font, fitPixels(playerFacingName(stack).getString(), getWidth() - 34),
                            getX() + 29, getY() + 3, TEXT, false);
                    graphics.text(font, Component.translatable("gui.b7_settlements.vending.inventory_slot",
                            offerIndex + 1, stack.getCount()), getX() + 29, getY() + 14,
                            MUTED, false);
                }
            } else {
                VendingMenuData.OfferView offer = menu.opening().offers().get(offerIndex);
                if (purchase) {
                    String price = fitPixels(menu.pricingRank() < 0 ? "—" : TraderCurrencyFormat.text(menu.quoteBuy(offer)),
                            getWidth() - 10);
                    graphics.text(font, price, getX() + (getWidth() - font.width(price)) / 2, getY() + 3,
                            active ? ACCENT : DIM, false);
                    String label = fitPixels(Component.translatable("gui.b7_settlements.vending.buy_one").getString(),
                            getWidth() - 10);
                    graphics.text(font, label, getX() + (getWidth() - font.width(label)) / 2, getY() + 14,
                            active ? TEXT : DIM, false);
                } else {
                    ItemStack stack = stack(offer.itemId());
                    if (!stack.isEmpty()) drawAnimatedItem(graphics, offerIndex, stack, getX() + 7, getY() + 4,
                            isHoveredOrFocused());
                    graphics.text(font, fitPixels(playerFacingName(stack).getString(), getWidth() - 34),
                            getX() + 29, getY() + 3, TEXT, false);
                    Component stock = Component.translatable("gui.b7_settlements.vending.stock",
                            menu.remaining(offerIndex), offer.cycleQuantity());
                    // Stock text turns to the error colour once nothing remains.
                    graphics.text(font, fitPixels(stock.getString(), getWidth() - 34), getX() + 29, getY() + 14,
                            menu.remaining(offerIndex) > 0 ? MUTED : ERROR, false);
                }
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narration also reads the current description, because the message set at
            // construction may be stale.
            setMessage(description.get());
            defaultButtonNarrationText(output);
        }
    }
}
