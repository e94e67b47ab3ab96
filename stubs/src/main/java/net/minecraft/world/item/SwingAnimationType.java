// Stand-in for the game's enum (see README: stubs/): how an item's attack swing looks.
package net.minecraft.world.item;

public enum SwingAnimationType {
    NONE,
    WHACK,
    STAB
}
