// Stand-in for the game's class (see README: stubs/): where mouse buttons enter the client, and whether the mouse
// is captured by the game (no screen open). A button goes out as an input event (which may cancel it), then to the
// open screen (after its mouse event) or else to the key bindings.
package net.minecraft.client;

import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onButton(MouseButtonEvent event, int action) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(event.buttonInfo(), action)).isCanceled()) return;
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            KeyMapping.mouse(event, action != 0);
        } else if (action == 0) {
            screen.mouseReleased(event);
        } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, event)).isCanceled()) {
            screen.mouseClicked(event, false);
        }
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
