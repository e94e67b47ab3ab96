/*
 * materialFor turns each column into a wear score from 0 to 99 by hashing its x and z. The lateral
 * offset and the station then decide which wear thresholds apply.
 */
package com.ixnovik.roadnetwork.gateway.v4;

/**
 * Picks the worn surface material of a V4 road column. The choice depends only on the column, so
 * the same road always looks the same: the centre line carries a dashed faded marking, the edges
 * are paving, and the rest is asphalt with repairs scattered by position.
 */
public final class V4RoadSurfacePalette {
    /** Dash and gap length of the centre marking, in blocks along the road. */
    private static final int MARKING_PERIOD = 6;
    private static final int MARKING_DASH = 3;

    private V4RoadSurfacePalette() {
    }

    public enum Material {
        DARK_ASPHALT,
        FADED_TO_ASPHALT,
        ASPHALT_REPAIR,
        FADED_CENTER_MARKING,
        WORN_PAVING,
        CRACKED_PAVING,
        PATCHED_PAVING
    }

    public static Material materialFor(V4FirstConnectionPlan.RoadColumn column) {
        // floorMod keeps the score in 0 to 99 even when the hash is negative, so each threshold
        // below is a share of columns in percent.
        int wear = Math.floorMod(mix(column.blockX(), column.blockZ()), 100);
        int offset = Math.abs(column.lateralOffset());
        // Stations 0, 1 and 2 of every six carry a dash on the centre line; station -1 maps to 5
        // and gets none.
        if (offset == 0 && Math.floorMod(column.station(), MARKING_PERIOD) < MARKING_DASH) {
            // A worn marking dash: one dash cell in ten has faded into plain asphalt.
            return wear < 10 ? Material.FADED_TO_ASPHALT : Material.FADED_CENTER_MARKING;
        }
        // Offsets of 3 and more on either side are paving: a wear of 20 gives patched paving and
        // 30 gives worn paving.
        if (offset >= 3) {
            return wear < 15 ? Material.CRACKED_PAVING : wear < 25 ? Material.PATCHED_PAVING : Material.WORN_PAVING;
        }
        // Offsets 1 and 2, and centre cells that fall in a gap, are asphalt, and 8 columns in a
        // hundred become repairs.
        return wear < 8 ? Material.ASPHALT_REPAIR : Material.DARK_ASPHALT;
    }

    private static int mix(int x, int z) {
        // Int overflow wraps, which the hash relies on, and the result may be negative.
        int hash = x * 0x1F1F1F1F ^ z * 0x5BD1E995;
        hash ^= hash >>> 15;
        hash *= 0x2C1B3C6D;
        return hash ^ (hash >>> 12);
    }
}
