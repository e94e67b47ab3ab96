/*
 * Lists the five land biome roles and pairs each with its biome registry key. Declaration order is
 * the tier order.
 */
package com.ixnovik.cities.biome;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The land biomes the cities know, in tier order from the mildest (tier 1, the pine forest) to
 * the harshest (the radioactive wasteland).
 */
public enum DtcBiomeRole {
    PINE_FOREST(DtcBiomeKeys.PINE_FOREST),
    BURNT_FOREST(DtcBiomeKeys.BURNT_FOREST),
    DESERT(DtcBiomeKeys.DESERT),
    SNOW(DtcBiomeKeys.SNOW),
    RADIOACTIVE_WASTELAND(DtcBiomeKeys.RADIOACTIVE_WASTELAND);

    /**
     * Built once from values(), which follows declaration order, so reordering the constants
     * reorders the tiers. The list is immutable and shared with every caller.
     */
    private static final List<DtcBiomeRole> ORDERED = List.of(values());

    private final ResourceKey<Biome> registryKey;

    DtcBiomeRole(ResourceKey<Biome> registryKey) {
        this.registryKey = registryKey;
    }

    /** Every role in tier order: index 0 is tier 1. */
    public static List<DtcBiomeRole> ordered() {
        return ORDERED;
    }

    /** The registered biome of this role. */
    public ResourceKey<Biome> registryKey() {
        return registryKey;
    }
}
