// Stand-in for the game's class (see README: stubs/): where key input enters the client. A key goes to the open
// screen (after the screen key events, which may cancel it) or else to the key bindings, then out as an input event.
package net.minecraft.client;

import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;

    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(KeyEvent event, int action) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == RELEASE) {
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, event)).isCanceled()) {
                    screen.keyReleased(event);
                }
            } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled()) {
                screen.keyPressed(event);
            }
        }
        if (action == RELEASE) {
            KeyMapping.set(event, false);
        } else if (screen == null) {
            if (action == PRESS) KeyMapping.click(event);
            KeyMapping.set(event, true);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event, action));
    }

    public void charTyped(CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
