// Stand-in for the game's class (see README: stubs/): whether the mouse is captured by the game (no screen open).
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        // Only sets the flag in this stub; the game also captures the cursor.
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
