/*
 * Holds the fixed set of native Overworld biome keys that the macro source keeps: 14 surface water
 * and shore biomes plus 2 cave biomes, 16 in all. DtcMacroBiomeSource checks each biome against
 * the combined set, and when binding a seed it requires the native source to expose exactly this
 * set.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/** Native Overworld biomes that the macro biome source keeps as vanilla resolves them. */
final class DtcNativeDelegation {
    private static final Set<ResourceKey<Biome>> SURFACE_HYDROLOGY = Set.of(
            Biomes.OCEAN, Biomes.DEEP_OCEAN, Biomes.WARM_OCEAN, Biomes.LUKEWARM_OCEAN,
            Biomes.DEEP_LUKEWARM_OCEAN, Biomes.COLD_OCEAN, Biomes.DEEP_COLD_OCEAN,
            Biomes.FROZEN_OCEAN, Biomes.DEEP_FROZEN_OCEAN, Biomes.RIVER,
            Biomes.FROZEN_RIVER, Biomes.BEACH, Biomes.SNOWY_BEACH, Biomes.STONY_SHORE);

    private static final Set<ResourceKey<Biome>> CAVE_BIOMES =
            Set.of(Biomes.LUSH_CAVES, Biomes.DEEP_DARK);

    private static final Set<ResourceKey<Biome>> BIOMES = Stream.concat(
                    SURFACE_HYDROLOGY.stream(), CAVE_BIOMES.stream())
            .collect(Collectors.toUnmodifiableSet());

    private DtcNativeDelegation() {
    }

    static boolean preserves(ResourceKey<Biome> biome) {
        return BIOMES.contains(biome);
    }

    static Set<ResourceKey<Biome>> biomes() {
        return BIOMES;
    }

    /**
     * Tests only the 14 surface keys, leaving out the cave biomes.
     */
    static boolean isSurfaceHydrology(ResourceKey<Biome> biome) {
        return SURFACE_HYDROLOGY.contains(biome);
    }
}
