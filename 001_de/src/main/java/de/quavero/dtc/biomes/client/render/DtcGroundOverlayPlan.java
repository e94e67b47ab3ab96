/*
 * Turns four corner materials into a drawing plan: one plain material when all corners agree,
 * otherwise a low/high pair sprite plus overlay bits. Example: corners 2, 5, 2, 7 with size 8 give
 * pair 2 and 5, pattern 0b0101 (corners 0 and 2) and overlays 0b1000 (corner 3). Unused fields are
 * filled with -1 or 0.
 */
package de.quavero.dtc.biomes.client.render;

/**
 * How one whole top with four corner materials is drawn: one plain material, or a pair sprite
 * (materials pairFirst < pairSecond, pattern bit c set where corner c shows pairFirst) with corner
 * overlays stacked on it for every corner whose material is in neither half of the pair.
 */
record DtcGroundOverlayPlan(boolean plain, int plainMaterial, int pairFirst, int pairSecond, int pairPattern,
                            int overlayCorners, int corner0, int corner1, int corner2, int corner3) {
    /**
     * Each corner material must lie in 0..size-1. The pair is built from corner 0's material and
     * the first corner that differs from it; the remaining corners get overlays.
     */
    static DtcGroundOverlayPlan of(int size, int corner0, int corner1, int corner2, int corner3) {
        int[] corners = {corner0, corner1, corner2, corner3};
        for (int material : corners) {
            // The range check runs before anything else, so one bad corner throws and no plan is
            // built.
            if (material < 0 || material >= size) throw new IllegalArgumentException("Invalid ground corner material " + material);
        }
        int first = corners[0], second = -1;
        // Stops at the first corner that differs from corner 0; second stays -1 only when all four
        // corners match.
        for (int corner = 1; corner < 4 && second < 0; corner++) if (corners[corner] != first) second = corners[corner];
        if (second < 0) return new DtcGroundOverlayPlan(true, first, -1, -1, 0, 0, corner0, corner1, corner2, corner3);
        int low = Math.min(first, second), high = Math.max(first, second);
        int pattern = 0, overlays = 0;
        for (int corner = 0; corner < 4; corner++) {
            if (corners[corner] == low) pattern |= 1 << corner;
            else if (corners[corner] != high) overlays |= 1 << corner;
        }
        return new DtcGroundOverlayPlan(false, -1, low, high, pattern, overlays, corner0, corner1, corner2, corner3);
    }

    /**
     * Answers in the original corner order, independent of the low/high order of the pair.
     */
    int material(int corner) {
        return switch (corner) {
            case 0 -> corner0;
            case 1 -> corner1;
            case 2 -> corner2;
            case 3 -> corner3;
            default -> throw new IllegalArgumentException("Invalid ground corner " + corner);
        };
    }
}
