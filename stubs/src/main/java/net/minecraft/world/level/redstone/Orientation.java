// Stand-in for the game's class (see README: stubs/): the direction of a neighbour update (callers pass it on).
package net.minecraft.world.level.redstone;

public final class Orientation {
    /**
     * With no factory, callers can only pass null, unlike the game's Orientation.
     */
    private Orientation() {
    }
}
