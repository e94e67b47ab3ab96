/*
 * Resolves the biome at quart coordinates by building a fresh uncached resolver from the source
 * and random state, so no resolver is kept between calls.
 */
package de.calsator.world.port263;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

/** B7-owned wrappers for Minecraft API calls. */
public final class B7Port263 {
    public static Holder<Biome> noiseBiome(BiomeSource source, int quartX, int quartY, int quartZ,
                                           RandomState random) {
        // Each call creates a new resolver before the lookup.
        return source.createUncachedResolver(random).getNoiseBiome(quartX, quartY, quartZ);
    }

    private B7Port263() {}
}
