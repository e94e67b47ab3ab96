/*
 * Builds a client config spec with two boolean options, each in its own section, and reads them
 * through two accessors. Each accessor first honours a JVM system property, then reads the loaded
 * config value, and falls back to true when reading throws IllegalStateException. Values are read
 * on every call, so callers see the currently loaded value.
 */
package de.quavero.dtc.biomes.client;

import de.calsator.neofab.neoforge.common.ModConfigSpec;

public final class DtcBiomesClientConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue WANG_WALLS;
    private static final ModConfigSpec.BooleanValue CLASSIC_GROUND_TILES;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("verfall");
        WANG_WALLS = builder.comment(
                "Corner-Wang wall tiles from the 'Verfallene Welt' resource pack: connected, non-repeating",
                "damage across block borders. Chosen once while a chunk section is built, no per-frame work.",
                "Takes effect after a resource reload (F3+T). JVM switch -Ddtc.biomes.wang=false overrides.")
                .define("wangWalls", true);
        builder.pop();
        builder.push("boden");
        CLASSIC_GROUND_TILES = builder.comment(
                "Ground transitions: false = new overlay method (about 2,800 instead of 40,000 generated",
                "atlas images, faster texture loading, much smaller block atlas). true = the previous pre-baked",
                "four-corner tiles, for comparison. Takes effect after a resource reload (F3+T).",
                "JVM switch -Ddtc.biomes.classicGround=true overrides.")
                .define("klassischeBodenuebergaenge", false);
        builder.pop();
        // The accessors below read the values defined above; any IllegalStateException their get()
        // calls throw before SPEC holds values is caught there.
        SPEC = builder.build();
    }

    private DtcBiomesClientConfig() {}

    /**
     * Whether the classic (true) or overlay (false) ground family should be stitched.
     * The JVM switch takes precedence; while the config spec is not loaded, both
     * families are stitched.
     */
    public static boolean stitchGroundFamily(boolean classic) {
        String override = System.getProperty("dtc.biomes.classicGround");
        if (override != null) {
            // The property decides outright. For example "TRUE" makes stitchGroundFamily(true)
            // return true and stitchGroundFamily(false) return false, while any other string, such
            // as "yes", counts as false.
            return classic == "true".equalsIgnoreCase(override);
        }
        try {
            return classic == CLASSIC_GROUND_TILES.get();
        } catch (IllegalStateException spec_not_loaded) {
            return true;
        }
    }

    /** Whether Wang wall tiles are enabled; defaults to true while the config spec is not loaded. */
    public static boolean wangWalls() {
        // Only "false", in any case, disables this option. Any other property value, such as "0",
        // falls through to the config value, unlike the ground switch, which decides outright.
        if ("false".equalsIgnoreCase(System.getProperty("dtc.biomes.wang"))) return false;
        try {
            return WANG_WALLS.get();
        } catch (IllegalStateException spec_not_loaded) {
            return true;
        }
    }
}
