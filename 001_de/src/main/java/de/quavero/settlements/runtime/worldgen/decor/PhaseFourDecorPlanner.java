/*
 * Derives decor placement choices from the world seed and chunk coordinates alone, so the same
 * inputs give the same result. candidate() first takes a position from localPosition(), then a
 * weighted entry index and a facing index, each drawn from PhaseThreeNoise.bounded with its own
 * salt. The values are packed into a Candidate whose constructor rechecks their ranges.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeNoise;

/** Pure deterministic decor selection. */
public final class PhaseFourDecorPlanner {
    static final long SLOT_SALT = 0x5048415345344443L;

    private PhaseFourDecorPlanner() {}

    /** Deterministic interior position for one of the two per-chunk slots. */
    public static LocalPosition localPosition(long seed, int chunkX, int chunkZ, int slot) {
        if (slot < 0 || slot >= PhaseFourDecorDocument.ATTEMPTS_PER_CHUNK) {
            throw new IllegalArgumentException("decor slot is outside the frozen work budget");
        }
        // Adding 2 means the LocalPosition check accepts only bounded results of 0 to 11, leaving
        // a two-block margin inside the 16-block chunk; the Z draw swaps the chunk arguments and
        // uses a different salt multiplier so the two axes draw separately.
        int localX = 2 + PhaseThreeNoise.bounded(
            seed, SLOT_SALT + slot * 31L, chunkX, chunkZ, 12);
        int localZ = 2 + PhaseThreeNoise.bounded(
            seed, SLOT_SALT + slot * 47L, chunkZ, chunkX, 12);
        return new LocalPosition(localX, localZ);
    }

    public static Candidate candidate(
        long seed, int chunkX, int chunkZ, int slot, PhaseFourDecorDocument.Palette palette) {
        if (slot < 0 || slot >= palette.attemptsPerChunk()) {
            throw new IllegalArgumentException("decor slot is outside palette attempts");
        }
        LocalPosition position = localPosition(seed, chunkX, chunkZ, slot);
        int localX = position.localX();
        int localZ = position.localZ();
        // The document limits keep this sum positive and at most 160,000.
        int total = 0;
        for (PhaseFourDecorDocument.Entry entry : palette.entries()) {
            total += entry.weight();
        }
        int selected = PhaseThreeNoise.bounded(
            seed, SLOT_SALT ^ (slot * 0x9E3779B9L), chunkX, chunkZ, total);
        int cumulative = 0;
        // Defaults to the last entry in case selected is not below the running total. With weights
        // 3 and 1 the total is 4: selected 0 to 2 picks index 0 and 3 picks index 1.
        int entryIndex = palette.entries().size() - 1;
        for (int index = 0; index < palette.entries().size(); index++) {
            cumulative += palette.entries().get(index).weight();
            if (selected < cumulative) {
                entryIndex = index;
                break;
            }
        }
        // Facing is keyed on absolute block coordinates rather than on the chunk and local parts.
        int facingIndex = PhaseThreeNoise.bounded(
            seed, 0x50480712067D0A04L ^ slot, localCoordinate(chunkX, localX),
            localCoordinate(chunkZ, localZ), 4);
        return new Candidate(slot, localX, localZ, entryIndex, facingIndex);
    }

    private static int localCoordinate(int chunkCoordinate, int local) {
        // Exact arithmetic throws ArithmeticException instead of wrapping; chunk -2 with local 5
        // gives block -27.
        return Math.addExact(Math.multiplyExact(chunkCoordinate, 16), local);
    }

    public record LocalPosition(int localX, int localZ) {
        public LocalPosition {
            if (localX < 2 || localX > 13 || localZ < 2 || localZ > 13) {
                throw new IllegalArgumentException("invalid decor local position");
            }
        }
    }

    public record Candidate(int slot, int localX, int localZ, int entryIndex, int facingIndex) {
        public Candidate {
            if (localX < 2 || localX > 13 || localZ < 2 || localZ > 13
                || entryIndex < 0 || facingIndex < 0 || facingIndex > 3) {
                throw new IllegalArgumentException("invalid decor candidate");
            }
        }
    }
}
