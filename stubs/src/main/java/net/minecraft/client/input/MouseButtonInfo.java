// Stand-in for the game's class (see README: stubs/): which mouse button (numbered from 1), with the modifier
// keys held.
package net.minecraft.client.input;

/**
 * Numbered from 1 here; the game's uses GLFW numbers, primary 0.
 */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    /** The primary button; buttons are numbered from 1, as the callers read them. */
    public static final int PRIMARY = 1;
}
