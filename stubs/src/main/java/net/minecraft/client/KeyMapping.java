// Stand-in for the game's class (see README: stubs/): a named key binding. It holds its key, whether the key is
// down and how many presses are not yet consumed (no key input reaches it here). The category only groups bindings
// in the controls screen, which the stand-in has not.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public boolean matches(KeyEvent event) {
        return switch (key.getType()) {
            case KEYSYM, KEYBOARD -> key.getValue() == event.key();
            case SCANCODE -> key.getValue() == event.scancode();
            case MOUSE -> false;
        };
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The group a key binding is listed under in the controls screen. */
    public record Category(Identifier id) {
    }
}
