// Stand-in for the game's class (see README: stubs/): where key input enters the client. A key goes to the open
// screen (after the screen key events, which may cancel it) or else to the key bindings, then out as an input event.
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
