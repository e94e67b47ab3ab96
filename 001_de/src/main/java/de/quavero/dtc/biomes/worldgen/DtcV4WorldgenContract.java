/*
 * Holds fixed constants for V4 worldgen: resource path names, registry keys under the b7_biomes
 * namespace, and terrain heights and widths. It also has one check that keeps planned ground
 * heights inside an allowed range.
 */
package de.quavero.dtc.biomes.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** Stable V4 resources and terrain constants. */
public final class DtcV4WorldgenContract {
    public static final int VERSION = 4;
    public static final String BIOME_SOURCE_PATH = "macro_regions_v4";
    public static final String CHUNK_GENERATOR_PATH = "overworld_noise_v4";
    public static final String NOISE_SETTINGS_PATH = "dtc_overworld_v4";
    public static final String WORLD_PRESET_PATH = "dtc_overworld_v4";

    /**
     * The key paths reuse the path constants, so changing NOISE_SETTINGS_PATH or WORLD_PRESET_PATH
     * also changes these registry identities.
     */
    public static final ResourceKey<NoiseGeneratorSettings> NOISE_SETTINGS = ResourceKey.create(
            Registries.NOISE_SETTINGS,
            Identifier.fromNamespaceAndPath("b7_biomes", NOISE_SETTINGS_PATH)
    );
    public static final ResourceKey<WorldPreset> WORLD_PRESET = ResourceKey.create(
            Registries.WORLD_PRESET,
            Identifier.fromNamespaceAndPath("b7_biomes", WORLD_PRESET_PATH)
    );
    public static final int SEA_LEVEL = 63;
    public static final int DRY_PROTECTION_GROUND_Y = 64;
    public static final int ENVIRONMENT_CONTRACT_REVISION = 2;
    public static final String ENVIRONMENT_PROFILE = "natural_seam_v2";
    public static final int ENVIRONMENT_BLEND_BLOCKS = 64;
    public static final int ENVIRONMENT_CLEARANCE_BLOCKS = 0;
    /**
     * The ground band, 69 to 87 inclusive, sits a few blocks above SEA_LEVEL.
     */
    public static final int GENTLE_TERRAIN_MIN_GROUND_Y = 69;
    public static final int GENTLE_TERRAIN_MAX_GROUND_Y = 87;
    public static final int PINE_CAPITAL_ANCHOR_OFFSET_X = 280;
    /**
     * Bounds used by requireDimensionGroundY.
     */
    public static final int MIN_PLANNED_GROUND_Y = -63;
    public static final int MAX_PLANNED_GROUND_Y = 318;
    public static final int BIOME_ZOOM_SAFETY_BLOCKS = 16;

    private DtcV4WorldgenContract() {
    }

    /** Rejects ground heights outside the build-safe range. */
    public static int requireDimensionGroundY(int targetGroundY) {
        // The range is inclusive at both ends: -63 and 318 pass, while 319 throws.
        if (targetGroundY < MIN_PLANNED_GROUND_Y || targetGroundY > MAX_PLANNED_GROUND_Y) {
            throw new IllegalArgumentException(
                    "target ground is outside the V4 Overworld build-safe range: " + targetGroundY
            );
        }
        return targetGroundY;
    }
}
