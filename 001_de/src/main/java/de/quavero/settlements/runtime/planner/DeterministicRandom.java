package de.quavero.settlements.runtime.planner;

/**
 * A small seeded generator (SplitMix64) whose sequence depends only on the seed, so plans are
 * reproducible across runs and platforms.
 */
public final class DeterministicRandom {
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;

    private long state;

    public DeterministicRandom(long seed) {
        this.state = seed;
    }

    /** Mixes a salt into a seed; the same pair always gives the same value. */
    public static long derive(long seed, long salt) {
        return mix(seed ^ mix(salt + GOLDEN_GAMMA));
    }

    /** A stable per-cell value for ordering and tie-breaks. */
    public static long forCell(long seed, GridPos cell, long salt) {
        long packed = ((long) cell.x() << 32) ^ (cell.z() & 0xFFFFFFFFL);
        return derive(derive(seed, salt), packed);
    }

    public long nextLong() {
        state += GOLDEN_GAMMA;
        return mix(state);
    }

    /** Uniform value in [0, bound). */
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive: " + bound);
        }
        return (int) Math.floorMod(nextLong(), (long) bound);
    }

    private static long mix(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
