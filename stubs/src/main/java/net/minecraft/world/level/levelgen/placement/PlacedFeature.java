// Stand-in for the game's record (see README: stubs/): a configured feature with where it is placed.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Holds no placement modifier list, which the game's record carries beside the feature.
 */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature) {
}
