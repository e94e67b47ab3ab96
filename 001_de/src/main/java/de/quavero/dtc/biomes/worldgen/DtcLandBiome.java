/*
 * Maps each of five land biome roles to the registered biome key returned by key(). The
 * declaration order is part of the contract, so reordering or inserting constants changes the
 * ordinals the sampler works with.
 */
package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The five DTC land biome roles. PINE_FOREST must stay first: the sampler gives it the fixed
 * spatial residue and scrambles the other four over indices 1 to 4.
 */
public enum DtcLandBiome {
    PINE_FOREST(DtcBiomeKeys.PINE_FOREST),
    BURNT_FOREST(DtcBiomeKeys.BURNT_FOREST),
    DESERT(DtcBiomeKeys.DESERT),
    SNOW(DtcBiomeKeys.SNOW),
    RADIOACTIVE_WASTELAND(DtcBiomeKeys.RADIOACTIVE_WASTELAND);

    private final ResourceKey<Biome> key;

    DtcLandBiome(ResourceKey<Biome> key) {
        this.key = key;
    }

    /** The registered biome this role places. */
    public ResourceKey<Biome> key() {
        return key;
    }
}
