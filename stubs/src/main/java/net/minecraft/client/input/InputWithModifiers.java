// Stand-in for the game's class (see README: stubs/): an input event that carries modifier keys.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int MODIFIER_SHIFT = 1;

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & MODIFIER_SHIFT) != 0;
    }
}
