// Stand-in for the game's class (see README: stubs/): the front and up directions of a neighbour update.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

public final class Orientation {
    private Orientation(Direction front, Direction up) {
    }
}
