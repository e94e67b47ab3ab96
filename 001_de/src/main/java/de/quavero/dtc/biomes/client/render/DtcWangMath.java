package de.quavero.dtc.biomes.client.render;

import org.jspecify.annotations.Nullable;

/**
 * Wang-tile mathematics: corner colors hashed from lattice positions, the mapping of a quad's UV
 * square onto block space, the center-fill variant choice, and the tile texture layout. Free of
 * Minecraft types.
 */
final class DtcWangMath {
    /** Tiles in one set: one per combination of the four corner colors. */
    static final int TILES = 16;

    /** The most center-fill variant sets looked up per texture. */
    static final int MAX_SETS = 4;

    /** Integers in a frame: three doubled block-space coordinates for each of the four UV corners. */
    static final int FRAME_INTS = 12;

    /** Float tolerance for frame detection. */
    private static final float EPSILON = 1.0e-3F;

    private DtcWangMath() {
    }

    /** @return the test-tile index for the four corner colors (TL, TR, BL, BR), binary coded */
    static int tileIndex(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        // Top-left is bit 0 and bottom-right is bit 3. For example, TL=1, TR=0, BL=1, BR=1 gives 1
        // + 4 + 8 = 13.
        return (topLeft & 1) | ((topRight & 1) << 1) | ((bottomLeft & 1) << 2) | ((bottomRight & 1) << 3);
    }

    /**
     * @return the color bit (0/1) of the corner at doubled coordinates {@code (cx, cy, cz)} on a
     *         face of the given kind, a hash of position and kind only
     */
    static int cornerColor(int cx, int cy, int cz, int kind) {
        // Corners are on the doubled, half-block lattice. A corner shared by two adjacent quads
        // therefore hashes the same for both, because the color depends only on the lattice point
        // and the face kind, never on which block asks.
        long h = cx * 0x9E3779B97F4A7C15L;
        h ^= cy * 0xC2B2AE3D27D4EB4FL;
        h ^= cz * 0x165667B19E3779F1L;
        h ^= (kind + 1) * 0xD6E8FEB86659FD93L;
        // The color is the top bit of the mixed hash, 0 or 1.
        return (int) (mix(h) >>> 63);
    }

    /**
     * @return the tile (0..15) of the block at {@code (bx, by, bz)} for a face of the given kind,
     *         where {@code frame} holds the doubled block-relative positions of the quad's UV corners
     *         (0, 0), (1, 0), (0, 1), (1, 1)
     */
    static int tileFor(int[] frame, int kind, int bx, int by, int bz) {
        // Doubling moves the block onto the frame's lattice. For example, block x=3 with frame
        // offset 2 and block x=4 with offset 0 both reach corner cx=8 and agree on its color.
        int x = bx << 1;
        int y = by << 1;
        int z = bz << 1;
        int tl = cornerColor(x + frame[0], y + frame[1], z + frame[2], kind);
        int tr = cornerColor(x + frame[3], y + frame[4], z + frame[5], kind);
        int bl = cornerColor(x + frame[6], y + frame[7], z + frame[8], kind);
        int br = cornerColor(x + frame[9], y + frame[10], z + frame[11], kind);
        return tileIndex(tl, tr, bl, br);
    }

    /**
     * @return the full variant id ({@code tile + 16 * set}) for block {@code (bx, by, bz)}, with the
     *         {@linkplain #centerSet center-fill set} chosen per block. With {@code sets <= 1} this
     *         equals the bare 16-tile index.
     */
    static int tileFor(int[] frame, int kind, int bx, int by, int bz, int sets) {
        int tile = tileFor(frame, kind, bx, by, bz);
        // For example, tile 5 in set 2 gives variant 37. This matches the sprite numbering set *
        // 16 + tile used by tilePath.
        return sets <= 1 ? tile : tile + TILES * centerSet(bx, by, bz, kind, sets);
    }

    /** @return the center-fill set (0..sets-1) for the block, hashed from position and face */
    static int centerSet(int bx, int by, int bz, int kind, int sets) {
        if (sets <= 1) {
            return 0;
        }
        // The multipliers and the kind + 11 offset differ from cornerColor's, which keeps the
        // center-fill choice separate from the corner bits.
        long h = mix(bx * 0x632BE59BD9B4E019L ^ by * 0x8CB92BA72F3D8DD7L ^ bz * 0x9E3779B97F4A7C15L
                ^ (kind + 11) * 0xD1B54A32D192ED03L);
        // Shifting right by 33 leaves a non-negative 31-bit value, so the remainder lies in
        // 0..sets-1.
        return (int) ((h >>> 33) % sets);
    }

    /**
     * Fits the affine map from sprite-relative UV to block-space position using the first vertex
     * triple with non-collinear UVs, and requires all four vertices to lie on it and u and v to run
     * along two distinct unit axes. The UV corners (0, 0), (1, 0), (0, 1), (1, 1) are then mapped
     * to block space and their coordinates doubled; each must be within tolerance of an integer in
     * {@code [-2, 4]}.
     *
     * @return the 12 integers, or {@code null} when the quad does not qualify
     */
    static int @Nullable [] frame(float[] x, float[] y, float[] z, float[] u, float[] v) {
        // Any three vertices can define the map. Trying all four triples still finds one when some
        // triple has collinear UVs.
        int[][] triples = {{0, 1, 2}, {0, 1, 3}, {0, 2, 3}, {1, 2, 3}};
        for (int[] triple : triples) {
            int a = triple[0];
            int b = triple[1];
            int c = triple[2];

            // Skip triples whose UVs are collinear.
            float du1 = u[b] - u[a];
            float dv1 = v[b] - v[a];
            float du2 = u[c] - u[a];
            float dv2 = v[c] - v[a];
            float det = du1 * dv2 - dv1 * du2;
            if (Math.abs(det) < 1.0e-6F) {
                continue;
            }

            // Position derivatives along u and v from the two UV edges (Cramer's rule).
            float[] d1 = {x[b] - x[a], y[b] - y[a], z[b] - z[a]};
            float[] d2 = {x[c] - x[a], y[c] - y[a], z[c] - z[a]};
            float[] iu = new float[3];
            float[] iv = new float[3];
            for (int i = 0; i < 3; i++) {
                iu[i] = (d1[i] * dv2 - d2[i] * dv1) / det;
                iv[i] = (d2[i] * du1 - d1[i] * du2) / det;
            }
            for (int i = 0; i < 4; i++) {
                float du = u[i] - u[a];
                float dv = v[i] - v[a];
                // All four vertices, including the three used for the fit, must lie on the affine
                // map. Other quads do not qualify.
                if (Math.abs(x[a] + iu[0] * du + iv[0] * dv - x[i]) > EPSILON
                        || Math.abs(y[a] + iu[1] * du + iv[1] * dv - y[i]) > EPSILON
                        || Math.abs(z[a] + iu[2] * du + iv[2] * dv - z[i]) > EPSILON) {
                    return null;
                }
            }
            int ux = unitAxis(iu);
            int vx = unitAxis(iv);
            // A shared axis for u and v would leave the tile with no second direction on the face.
            if (ux < 0 || vx < 0 || ux == vx) {
                return null;
            }

            // Doubled block-space positions of the UV corners (0, 0), (1, 0), (0, 1), (1, 1).
            float[][] corners = {{0.0F, 0.0F}, {1.0F, 0.0F}, {0.0F, 1.0F}, {1.0F, 1.0F}};
            int[] ints = new int[FRAME_INTS];
            for (int i = 0; i < 4; i++) {
                float du = corners[i][0] - u[a];
                float dv = corners[i][1] - v[a];
                float[] p = {x[a] + iu[0] * du + iv[0] * dv,
                        y[a] + iu[1] * du + iv[1] * dv,
                        z[a] + iu[2] * du + iv[2] * dv};
                for (int axis = 0; axis < 3; axis++) {
                    float scaled = p[axis] * 2.0F;
                    int rounded = Math.round(scaled);
                    // The range [-2, 4] in doubled units is -1 to 2 blocks, so a UV corner may lie
                    // up to one block outside its block. For example, a corner at 0.5 scales to 1.
                    if (Math.abs(scaled - rounded) > 2.0F * EPSILON || rounded < -2 || rounded > 4) {
                        return null;
                    }
                    ints[i * 3 + axis] = rounded;
                }
            }
            return ints;
        }
        return null;
    }

    /** @return the axis {@code v} runs along as a unit vector, or {@code -1} when it does not */
    private static int unitAxis(float[] v) {
        int found = -1;
        for (int i = 0; i < 3; i++) {
            float value = Math.abs(v[i]);
            // Exactly one component must be ±1 and the rest near zero, so one tile edge spans
            // exactly one block along an axis. Either sign passes, so mirrored UVs qualify.
            if (Math.abs(value - 1.0F) <= EPSILON) {
                if (found >= 0) {
                    return -1;
                }
                found = i;
            } else if (value > EPSILON) {
                return -1;
            }
        }
        return found;
    }

    /** SplitMix64 finalizer. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * @return the sprite path of tile {@code tile} for a source texture: the texture path without
     *         its {@code block/} prefix, under {@code block/wang/<namespace>/}, with a two-digit tile
     *         number, e.g. {@code block/wang/minecraft/stone/05} for {@code minecraft:block/stone}
     */
    static String tilePath(String sourceNamespace, String sourcePath, int tile) {
        String path = sourcePath.startsWith("block/") ? sourcePath.substring("block/".length()) : sourcePath;
        // Tiles below 10 get a leading zero. With at most MAX_SETS * TILES = 64 tiles, the number
        // always has two digits.
        return "block/wang/" + sourceNamespace + "/" + path + "/" + (tile < 10 ? "0" : "") + tile;
    }
}
