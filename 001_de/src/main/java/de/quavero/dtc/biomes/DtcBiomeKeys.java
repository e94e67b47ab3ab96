/*
 * Holds the mod's biome resource keys and biome tag keys, all created in the DtcBiomes.MOD_ID
 * namespace through one id helper. Each biome uses the same path for its key and its tag, so
 * pine_forest yields both the key and the tag b7_biomes:pine_forest. dtc_land exists only as a
 * tag.
 */
package de.quavero.dtc.biomes;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class DtcBiomeKeys
{
    /**
     * Creating a ResourceKey only names an entry in the biome registry; the biome itself is looked
     * up through that key.
     */
    public static final ResourceKey<Biome> PINE_FOREST = biome("pine_forest");
    public static final ResourceKey<Biome> BURNT_FOREST = biome("burnt_forest");
    public static final ResourceKey<Biome> DESERT = biome("desert");
    public static final ResourceKey<Biome> SNOW = biome("snow");
    public static final ResourceKey<Biome> RADIOACTIVE_WASTELAND = biome("radioactive_wasteland");

    public static final TagKey<Biome> PINE_FOREST_TAG = tag("pine_forest");
    public static final TagKey<Biome> BURNT_FOREST_TAG = tag("burnt_forest");
    public static final TagKey<Biome> DESERT_TAG = tag("desert");
    public static final TagKey<Biome> SNOW_TAG = tag("snow");
    public static final TagKey<Biome> RADIOACTIVE_WASTELAND_TAG = tag("radioactive_wasteland");
    public static final TagKey<Biome> DTC_LAND = tag("dtc_land");

    /**
     * Holds the five biome keys in fixed order. List.of makes the list unmodifiable, and neither
     * DTC_LAND nor any tag is part of it.
     */
    public static final List<ResourceKey<Biome>> CANONICAL_BIOMES = List.of(
            PINE_FOREST,
            BURNT_FOREST,
            DESERT,
            SNOW,
            RADIOACTIVE_WASTELAND);

    private DtcBiomeKeys()
    {
    }

    private static ResourceKey<Biome> biome(final String path)
    {
        return ResourceKey.create(Registries.BIOME, id(path));
    }

    private static TagKey<Biome> tag(final String path)
    {
        return TagKey.create(Registries.BIOME, id(path));
    }

    /**
     * Every key and tag is built here, so changing the namespace changes all of them together.
     */
    private static Identifier id(final String path)
    {
        return Identifier.fromNamespaceAndPath(DtcBiomes.MOD_ID, path);
    }
}
