// Stand-in for the game's class (see README: stubs/): how an item is shown; only a stack placed in the world is drawn.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    FIXED
}
