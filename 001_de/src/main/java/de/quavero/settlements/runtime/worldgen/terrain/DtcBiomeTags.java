/*
 * Declares two biome tag keys, city/open_lowland and city/denied, in the registry of biomes, with
 * identifiers built by DtcSettlements.id from those paths.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class DtcBiomeTags {
    public static final TagKey<Biome> CITY_OPEN_LOWLAND = create("city/open_lowland");
    public static final TagKey<Biome> CITY_DENIED = create("city/denied");

    private DtcBiomeTags() {
    }

    private static TagKey<Biome> create(String path) {
        return TagKey.create(Registries.BIOME, DtcSettlements.id(path));
    }
}
