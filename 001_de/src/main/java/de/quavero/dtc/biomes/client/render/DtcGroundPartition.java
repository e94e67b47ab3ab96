/*
 * Maps texels of the ground texture to the corner that owns them and tests pair patterns against
 * them. With a 32-wide texture HALF is 16, so texel (20, 5) belongs to corner 1 and texel (3, 20)
 * to corner 2. edgeOwner reads the boundary row or column of a side; for example, side 1 at edge
 * 20 is texel (31, 20), which belongs to corner 3.
 */
package de.quavero.dtc.biomes.client.render;

/**
 * Splits a 32x32 ground texture into four corner regions. Corners are numbered like the whole-top
 * code, x + 2z: 0 north-west, 1 north-east, 2 south-west, 3 south-east; u follows x and v follows
 * z. Sides are numbered 0 north (top row), 1 east (right column), 2 south (bottom row), 3 west
 * (left column).
 */
final class DtcGroundPartition {
    private static final int HALF = DtcGroundOverlaySource.SIZE / 2;
    /** The corner each side starts from, matching the side families' start corners. */
    private static final int[] FIRST_CORNER = {0, 1, 2, 0};

    private DtcGroundPartition() {
    }

    /** The corner that owns texel (x, y). */
    static int owner(int x, int y) {
        return (x >= HALF ? 1 : 0) + (y >= HALF ? 2 : 0);
    }

    /** Whether a pair pattern (bit c set for every corner c of the first material) covers a texel. */
    static boolean covers(int pattern, int x, int y) {
        // Example: pattern 0b0101 covers texel (3, 20) because its owner, corner 2, has its bit
        // set.
        return ((pattern >>> owner(x, y)) & 1) != 0;
    }

    static int firstCorner(int side) {
        // Side must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        return FIRST_CORNER[side];
    }

    /** The corner owning the boundary texel at position edge (0..31) along the given side. */
    static int edgeOwner(int side, int edge) {
        int last = DtcGroundOverlaySource.SIZE - 1;
        return switch (side) {
            case 0 -> owner(edge, 0);
            case 1 -> owner(last, edge);
            case 2 -> owner(edge, last);
            case 3 -> owner(0, edge);
            default -> throw new IllegalArgumentException("Invalid ground side " + side);
        };
    }
}
