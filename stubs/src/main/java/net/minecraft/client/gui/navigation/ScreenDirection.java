// Stand-in for the game's class (see README: stubs/): the four directions of arrow-key navigation.
package net.minecraft.client.gui.navigation;

public enum ScreenDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
