/*
 * Holds the constants that identify the current V10 generator and checks a stored identity against
 * them. SEMANTIC_ROOT is the SHA-256 of the SEMANTIC_CONTRACT text, so any edit to that text
 * changes the root. isCurrentGeneratorIdentity accepts a caller's values only when all four match.
 */
package de.quavero.settlements.runtime.worldgen.v10;

import de.quavero.settlements.common.crypto.Hashing;

import java.nio.charset.StandardCharsets;

/** Centralized V10 identity surface. */
public final class CityWorldV10Versions {
    public static final int GENERATOR_VERSION = 10;
    public static final int PILOT_POLICY_VERSION = 1;

    public static final String GENERATOR_ID = "b7_settlements:city_world_v10_noise_v1";
    public static final String PRESET_ID = "dtc:dtc_city_normal";
    /**
     * The generator_version and pilot_policy_version lines are literals, not built from the int
     * constants, so changing GENERATOR_VERSION or PILOT_POLICY_VERSION alone leaves this text and
     * SEMANTIC_ROOT unchanged.
     */
    public static final String SEMANTIC_CONTRACT =
            "format=1\n"
            + "generator_id=" + GENERATOR_ID + "\n"
            + "generator_version=10\n"
            + "preset_id=" + PRESET_ID + "\n"
            + "noise_delegation=minecraft:noise\n"
            + "biome_source=b7_settlements:macro_zones\n"
            + "native_biome_source=minecraft:multi_noise/minecraft:overworld\n"
            + "native_hydrology_delegation=ocean,deep_ocean,river,beach\n"
            + "b7_biomes=land_only\n"
            + "seed_binding=single_assignment\n"
            + "pilot_policy_version=1\n"
            + "features_source_radius=1\n"
            + "effect_envelope_radius=2\n"
            + "default_enabled=true";
    public static final String SEMANTIC_ROOT = Hashing.sha256(SEMANTIC_CONTRACT.getBytes(StandardCharsets.UTF_8));

    public static boolean isCurrentGeneratorIdentity(
            int generatorVersion,
            String generatorId,
            String presetId,
            String semanticRoot
    ) {
        // Each string is compared as constant.equals(argument), so a null argument yields false
        // instead of throwing.
        return generatorVersion == GENERATOR_VERSION
                && GENERATOR_ID.equals(generatorId)
                && PRESET_ID.equals(presetId)
                && SEMANTIC_ROOT.equals(semanticRoot);
    }

    private CityWorldV10Versions() {
    }
}
