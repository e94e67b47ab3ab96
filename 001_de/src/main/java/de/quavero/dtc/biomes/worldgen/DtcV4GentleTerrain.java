/*
 * Computes a deterministic ground height for a block column from the world seed and coordinates
 * alone. Two smoothed value-noise layers with periods 256 and 96 are added to base height 78.
 * Exterior columns add a finer third layer, and its weight grows with distance from the
 * footprints. The results are rounded and clamped to 69..87.
 */
package de.quavero.dtc.biomes.worldgen;

/** Deterministic low-amplitude terrain. */
final class DtcV4GentleTerrain {
    private static final int BASE_GROUND_Y = 78;
    private static final int FIRST_PERIOD = 256;
    private static final int SECOND_PERIOD = 96;
    private static final int DETAIL_PERIOD = 48;
    private static final double FIRST_AMPLITUDE = 6.0D;
    private static final double SECOND_AMPLITUDE = 3.0D;
    private static final double DETAIL_AMPLITUDE = 2.0D;
    private static final int DETAIL_BLEND_BLOCKS = 48;
    // Per-layer salts mixed into the world seed for the lattice noise.
    private static final long FIRST_SALT = 0x6a09e667f3bcc909L;
    private static final long SECOND_SALT = 0xbb67ae8584caa73bL;
    private static final long DETAIL_SALT = 0xa54ff53a5f1d36f1L;

    private DtcV4GentleTerrain() {}

    /**
     * The two base layers span less than 78±9, so for this method the clamp never changes the
     * rounded value.
     */
    static int groundY(long worldSeed, int blockX, int blockZ) {
        return clampGroundY(baseValue(worldSeed, blockX, blockZ));
    }

    /**
     * Adds detail relief on top of the base terrain, faded in over
     * {@code DETAIL_BLEND_BLOCKS} of horizontal distance from the footprints.
     */
    static int exteriorGroundY(
            long worldSeed,
            int blockX,
            int blockZ,
            double horizontalDistanceFromFootprints) {
        // The weight rises smoothly from 0 at distance 0 to 1 at 48 blocks and beyond. At 24
        // blocks, 24/48 = 0.5 and smootherStep(0.5) = 0.5, so half the detail applies. At distance
        // 0 the result equals groundY.
        double distanceWeight = smootherStep(Math.min(
                1.0D,
                horizontalDistanceFromFootprints / DETAIL_BLEND_BLOCKS));
        double value = baseValue(worldSeed, blockX, blockZ)
                + DETAIL_AMPLITUDE * valueNoise(
                        worldSeed ^ DETAIL_SALT,
                        blockX,
                        blockZ,
                        DETAIL_PERIOD) * distanceWeight;
        // Detail can push the value up to 2 blocks past the base range, and the clamp brings it
        // back into 69..87.
        return clampGroundY(value);
    }

    private static double baseValue(long worldSeed, int blockX, int blockZ) {
        return BASE_GROUND_Y
                + FIRST_AMPLITUDE * valueNoise(
                        worldSeed ^ FIRST_SALT, blockX, blockZ, FIRST_PERIOD)
                + SECOND_AMPLITUDE * valueNoise(
                        worldSeed ^ SECOND_SALT, blockX, blockZ, SECOND_PERIOD);
    }

    private static int clampGroundY(double value) {
        int rounded = (int) Math.round(value);
        return Math.max(BASE_GROUND_Y - 9, Math.min(BASE_GROUND_Y + 9, rounded));
    }

    private static double valueNoise(long seed, int x, int z, int period) {
        // floorDiv and floorMod keep cells continuous across zero. With period 48, x = -1 gives
        // cell -1 and offset 47, not cell 0 and offset -1.
        int cellX = Math.floorDiv(x, period);
        int cellZ = Math.floorDiv(z, period);
        int localX = Math.floorMod(x, period);
        int localZ = Math.floorMod(z, period);
        double tx = smootherStep(localX / (double) period);
        double tz = smootherStep(localZ / (double) period);
        double north = lerp(
                lattice(seed, cellX, cellZ),
                lattice(seed, cellX + 1, cellZ),
                tx);
        double south = lerp(
                lattice(seed, cellX, cellZ + 1),
                lattice(seed, cellX + 1, cellZ + 1),
                tx);
        return lerp(north, south, tz);
    }

    /**
     * Mixes the seed and corner coordinates into a value in [-1, 1). The top 53 bits become a
     * fraction in [0, 1), which is then doubled and shifted down by 1.
     */
    private static double lattice(long seed, int x, int z) {
        long mixed = seed;
        mixed ^= x * -7046029254386353131L;
        mixed ^= z * -4417276706812531889L;
        mixed ^= mixed >>> 30;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 27;
        mixed *= -7723592293110705685L;
        mixed ^= mixed >>> 31;
        long mantissa = mixed >>> 11;
        return mantissa * (1.0D / (1L << 53)) * 2.0D - 1.0D;
    }

    /**
     * Computes 6t^5 - 15t^4 + 10t^3. It maps 0 to 0 and 1 to 1 with flat first and second
     * derivatives at both ends, so neighbouring cells join without creases.
     */
    private static double smootherStep(double value) {
        return value * value * value * (value * (value * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double first, double second, double weight) {
        return first + (second - first) * weight;
    }

}
