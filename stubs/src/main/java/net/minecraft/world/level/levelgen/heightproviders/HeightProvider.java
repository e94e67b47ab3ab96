// Stand-in for the game's class (see README: stubs/): picks a Y for feature placement.
package net.minecraft.world.level.levelgen.heightproviders;

/**
 * Empty here; the game's height provider samples a Y from a random source.
 */
public abstract class HeightProvider {
}
