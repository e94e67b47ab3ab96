/*
 * Maps a biome holder or key to one of a few visual variants, each naming the directory for its
 * custom textures. A biome matching none of the five listed keys maps to BASE, which has no
 * directory.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public enum DtcVisualBiome {
    BASE(null),
    PINE_FOREST("pine_forest"),
    BURNT_FOREST("burnt_forest"),
    DESERT("desert"),
    SNOW("snow"),
    RADIOACTIVE_WASTELAND("radioactive_wasteland");

    private final String textureDirectory;

    DtcVisualBiome(String textureDirectory) {
        this.textureDirectory = textureDirectory;
    }

    public boolean hasCustomTextures() {
        return this != BASE;
    }

    public String textureDirectory() {
        // Only BASE reaches this throw, so hasCustomTextures tells callers when this call will
        // succeed.
        if (this.textureDirectory == null) {
            throw new IllegalStateException("The base visual has no texture directory");
        }
        return this.textureDirectory;
    }

    /**
     * Matches with Holder.is against each key in turn. fromPublicKey applies the same mapping to a
     * bare key using equals.
     */
    public static DtcVisualBiome fromPublicHolder(Holder<Biome> biome) {
        if (biome.is(DtcBiomeKeys.PINE_FOREST)) {
            return PINE_FOREST;
        }
        if (biome.is(DtcBiomeKeys.BURNT_FOREST)) {
            return BURNT_FOREST;
        }
        if (biome.is(DtcBiomeKeys.DESERT)) {
            return DESERT;
        }
        if (biome.is(DtcBiomeKeys.SNOW)) {
            return SNOW;
        }
        if (biome.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return RADIOACTIVE_WASTELAND;
        }
        return BASE;
    }

    static DtcVisualBiome fromPublicKey(ResourceKey<Biome> biome) {
        if (biome.equals(DtcBiomeKeys.PINE_FOREST)) {
            return PINE_FOREST;
        }
        if (biome.equals(DtcBiomeKeys.BURNT_FOREST)) {
            return BURNT_FOREST;
        }
        if (biome.equals(DtcBiomeKeys.DESERT)) {
            return DESERT;
        }
        if (biome.equals(DtcBiomeKeys.SNOW)) {
            return SNOW;
        }
        if (biome.equals(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return RADIOACTIVE_WASTELAND;
        }
        return BASE;
    }
}
