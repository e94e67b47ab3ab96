// Stand-in for the game's record (see README: stubs/): a feature with its configuration.
package net.minecraft.world.level.levelgen.feature;

public record ConfiguredFeature<C, F extends Feature<C>>(F feature, C config) {
}
