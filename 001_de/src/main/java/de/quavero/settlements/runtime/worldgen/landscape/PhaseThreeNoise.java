/*
 * Turns a seed, salt and block X/Z into repeatable numbers with no state or allocation. hash mixes
 * the inputs into 64 bits, and chance and bounded map that to [0,1) or [0,bound). valueNoise
 * interpolates hashed grid corners into a smooth field, which surfaceUnit layers into a value in
 * [0,1).
 */
package de.quavero.settlements.runtime.worldgen.landscape;

/**
 * Allocation-free deterministic noise utilities for Phase 3 surface shaping.
 */
public final class PhaseThreeNoise {
    /**
     * Multiplying the top 53 bits of a hash by 2^-53 gives evenly spaced doubles in [0,1).
     */
    private static final double HASH_TO_UNIT = 1.0D / (1L << 53);
    private static final long X_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long Z_GAMMA = -3335678366873096957L;

    private PhaseThreeNoise() {}

    public static double surfaceUnit(long seed, int blockX, int blockZ, long salt) {
        double continental = valueNoise(seed ^ salt, blockX, blockZ, 43);
        double secondary = valueNoise(seed + salt, blockX, blockZ, 13);
        double micro = unit(seed ^ Long.rotateLeft(salt, 19), blockX, blockZ) * 2.0D - 1.0D;
        // With both noise terms in [-1,1), the sum stays within about 0.005 to 0.995; the clamp
        // pins the result below 1.0 in any case.
        return clamp(0.50D + continental * 0.31D + secondary * 0.16D + micro * 0.025D, 0.0D, Math.nextDown(1.0D));
    }

    /** Smoothed value noise over integer block coordinates, bounded to roughly -1 to +1. */
    public static double valueNoise(long seed, int blockX, int blockZ, int scale) {
        if (scale <= 0) throw new IllegalArgumentException("scale must be positive");
        int gridX = Math.floorDiv(blockX, scale);
        int gridZ = Math.floorDiv(blockZ, scale);
        // Position inside the grid cell, in [0,1); for blockX -1 and scale 13, gridX is -1 and
        // localX is 12/13.
        double localX = (double) (blockX - (long) gridX * scale) / scale;
        double localZ = (double) (blockZ - (long) gridZ * scale) / scale;
        // Smoothstep weights 3t²-2t³ flatten the slope at cell edges, so neighbouring cells join
        // without creases.
        double u = localX * localX * (3.0D - 2.0D * localX);
        double v = localZ * localZ * (3.0D - 2.0D * localZ);
        double a = signed(seed, gridX, gridZ);
        double b = signed(seed, gridX + 1, gridZ);
        double c = signed(seed, gridX, gridZ + 1);
        double d = signed(seed, gridX + 1, gridZ + 1);
        double top = a + (b - a) * u;
        double bottom = c + (d - c) * u;
        return top + (bottom - top) * v;
    }

    public static long hash(long seed, long salt, int blockX, int blockZ) {
        // Multiplication binds tighter than XOR, so each coordinate is scaled by its own constant
        // before the values are combined and mixed.
        return mix64(seed ^ salt ^ blockX * X_GAMMA ^ blockZ * Z_GAMMA);
    }

    public static double chance(long seed, long salt, int blockX, int blockZ) {
        return (hash(seed, salt, blockX, blockZ) >>> 11) * HASH_TO_UNIT;
    }

    public static int bounded(long seed, long salt, int blockX, int blockZ, int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
        long value = hash(seed, salt, blockX, blockZ);
        // The unsigned remainder keeps negative hashes from producing a negative index.
        return (int) Long.remainderUnsigned(value, (long) bound);
    }

    private static double signed(long seed, int x, int z) {
        return unit(seed, x, z) * 2.0D - 1.0D;
    }

    private static double unit(long seed, int x, int z) {
        return (mix64(seed + x * X_GAMMA + z * Z_GAMMA) >>> 11) * HASH_TO_UNIT;
    }

    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
