// Stand-in for the Lithium mod (see README: stubs/): the class Lithium sweeps block collisions
// with; it only has to exist as the target of the cities edge-collision mixin.
package net.caffeinemc.mods.lithium.common.entity.movement;

public class ChunkAwareBlockCollisionSweeper {
}
