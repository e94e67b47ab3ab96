// Stand-in for the game's enum (see README: stubs/): what kind of mover asks whether a block can be passed.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
