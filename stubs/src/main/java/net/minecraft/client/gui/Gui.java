// Stand-in for the game's class (see README: stubs/): holds the open screen and the HUD state (no overlay is shown here).
// setScreen closes the old screen and opens the new one at the GUI size.
package net.minecraft.client.gui;

import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private @Nullable Screen screen;
    /**
     * The GUI size is fixed here, so screens are always laid out at 427 by 240; in the game it
     * follows the window size and the GUI scale.
     */
    private int guiWidth = 427;
    private int guiHeight = 240;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Opens a screen (null closes it), after the opening event, which may replace or cancel it. */
    public void setScreen(@Nullable Screen next) {
        Screen previous = screen;
        if (next != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(previous, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (previous != null && previous != next) previous.removed();
        screen = next;
        if (next != null) {
            minecraft.mouseHandler.releaseMouse();
            next.added();
            next.init(guiWidth, guiHeight);
        } else {
            minecraft.mouseHandler.grabMouse();
        }
    }

    public @Nullable Overlay overlay() {
        return null;
    }

    /** Whether the HUD is hidden (F1). */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
