// Stand-in for the game's interface (see README: stubs/): collects effects of blocks an entity is inside.
package net.minecraft.world.entity;

/**
 * This stub declares none of the methods that the game's interface has.
 */
public interface InsideBlockEffectApplier {
}
