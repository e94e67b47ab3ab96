// Stand-in for the game's class (see README: stubs/): one key press or release (GLFW key code, scancode, modifiers).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return key == 256;
    }

    /** Enter, keypad enter or space: the keys that press a focused control. */
    public boolean isSelection() {
        return key == 257 || key == 335 || key == 32;
    }
}
