/*
 * Gives each visual biome an ordered list of ground texture slot names and builds atlas ids from
 * biome texture directories. Slot 0 is always the empty string. DtcGroundOverlays numbers the
 * remaining entries as materials 0 upward, so the list order fixes the indices used in overlay
 * sprite ids and recipes. Biomes without a list get NONE, which has no materials.
 */
package de.quavero.dtc.biomes.client.render;

import java.util.List;

import net.minecraft.resources.Identifier;

final class DtcGroundPalette {
    private static final List<String> PINE = List.of("", "grass_top", "litter", "moss", "soil",
            "coarse_soil", "gravel", "rock", "sand", "snow");
    private static final List<String> BURNT = List.of("", "coarse_soil", "litter", "grass_top",
            "soil", "gravel", "rock", "sand", "snow");
    private static final List<String> WASTE = List.of("", "coarse_soil", "soil", "gravel", "rock",
            "clay", "litter", "sand", "snow", "grass_top");
    /**
     * DESERT has 6 materials, so its overlay family has 14 * 15 + 24 + 72 = 306 sprites.
     */
    private static final List<String> DESERT = List.of("", "sand", "gravel", "clay", "red_sand",
            "snow", "grass_top");
    private static final List<String> SNOW = List.of("", "snow", "soil", "coarse_soil", "gravel",
            "rock", "moss", "litter", "grass_top", "sand");
    private static final List<String> NONE = List.of("");

    private DtcGroundPalette() {}

    static List<String> slots(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> PINE;
            case BURNT_FOREST -> BURNT;
            case RADIOACTIVE_WASTELAND -> WASTE;
            case DESERT -> DESERT;
            case SNOW -> SNOW;
            // Any other biome gets NONE, so its size is 0 and DtcGroundOverlays.bake returns null.
            default -> NONE;
        };
    }

    /**
     * Builds the path block/biome/<textureDirectory>/<slot>; DtcGroundOverlays uses it for each
     * material's plain texture.
     */
    static Identifier texture(DtcVisualBiome biome, String slot) {
        return Identifier.fromNamespaceAndPath("b7_biomes",
                "block/biome/" + biome.textureDirectory() + "/" + slot);
    }

    /**
     * Builds the path block/connected/<textureDirectory>/corner_<code> from the code exactly as it
     * is given.
     */
    static Identifier cornerSprite(DtcVisualBiome biome, int code) {
        return Identifier.fromNamespaceAndPath("b7_biomes",
                "block/connected/" + biome.textureDirectory() + "/corner_" + code);
    }
}
