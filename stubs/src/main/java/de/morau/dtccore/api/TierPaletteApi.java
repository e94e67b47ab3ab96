// Stand-in for the core mod b7_core (see README: stubs/): the ARGB colour of each loot tier 1..6.
package de.morau.dtccore.api;

public final class TierPaletteApi {
    private static final int[] COLORS = {
        0xFFB0B0B0, 0xFF6CC24A, 0xFF3A8EE6, 0xFFA35BE0, 0xFFF0A030, 0xFFE04848
    };

    private TierPaletteApi() {
    }

    /** Tiers outside 1..6 are clamped into that range. */
    public static int argbColor(int tier) {
        return COLORS[Math.max(1, Math.min(COLORS.length, tier)) - 1];
    }
}
