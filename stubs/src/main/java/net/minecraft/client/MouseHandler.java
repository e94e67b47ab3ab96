// Stand-in for the game's class (see README: stubs/): where mouse buttons enter the client, and whether the mouse
// is captured by the game (no screen open). A button goes out as an input event (which may cancel it), then to the
// open screen (after its mouse event) or else to the key bindings.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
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
