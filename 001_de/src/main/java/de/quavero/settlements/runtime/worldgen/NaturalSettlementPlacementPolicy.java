/*
 * Decides deterministically whether a chunk hosts a settlement and at what size, using only the
 * world seed, the chunk coordinates and a frequency rule. Chunks group into 16-chunk base cells
 * that each hold one jittered candidate chunk, and base cells group into larger placement cells
 * sized by geometry(). candidateForCell picks one base cell per placement cell and falls back to a
 * nearer one when the pick could sit too close to the next cell. evaluate accepts a chunk only if
 * it is its placement cell's candidate, then downgrades a requested city to a town when a
 * higher-priority city candidate lies within the minimum distance. No state is kept between calls,
 * so results never depend on call order.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.DeterministicRandom;

import java.util.Objects;
import java.util.Optional;

/**
 * Pure, stable settlement placement decisions for one configurable
 * structure set. It imitates the constraint that matters here
 * (structure set spacing/separation) without depending on the worldgen runtime.
 */
public final class NaturalSettlementPlacementPolicy {
    public static final int STRUCTURE_SET_SPACING_CHUNKS = 16;
    public static final int STRUCTURE_SET_SEPARATION_CHUNKS = 6;
    public static final long STRUCTURE_SET_SALT = 10_387_313L;

    /**
     * Candidate jitter per axis is drawn from [0, 10), so a base cell's candidate sits 0 to 9
     * chunks from the cell's low corner.
     */
    private static final int STRUCTURE_SET_JITTER_BOUND = STRUCTURE_SET_SPACING_CHUNKS
            - STRUCTURE_SET_SEPARATION_CHUNKS;
    /**
     * Separate salts keep the selection draws for X and Z and for the fallback independent of one
     * another and of the city priority draw.
     */
    private static final long X_SELECTION_SALT = 2611923443488327891L;
    private static final long Z_SELECTION_SALT = 1376283091369227076L;
    private static final long X_FALLBACK_SALT = 589684135938649225L;
    private static final long Z_FALLBACK_SALT = 4983270260364809079L;
    private static final long CITY_PRIORITY_SALT = -6626703657320631856L;

    public Optional<Placement> evaluate(long worldSeed, int candidateChunkX, int candidateChunkZ,
            RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        Objects.requireNonNull(frequency, "frequency");
        Geometry geometry = geometry(frequency);
        // floorDiv keeps negative chunks in the correct cell, e.g. chunk -1 falls in base cell -1,
        // not 0.
        int baseCellX = Math.floorDiv(candidateChunkX, STRUCTURE_SET_SPACING_CHUNKS);
        int baseCellZ = Math.floorDiv(candidateChunkZ, STRUCTURE_SET_SPACING_CHUNKS);
        int placementCellX = Math.floorDiv(baseCellX, geometry.baseCellsPerPlacementCell());
        int placementCellZ = Math.floorDiv(baseCellZ, geometry.baseCellsPerPlacementCell());

        PotentialCandidate candidate = candidateForCell(worldSeed, placementCellX, placementCellZ, frequency, geometry);
        // Each candidate chunk lies inside its own placement cell, so any other chunk in the cell
        // is rejected here.
        if (candidate.chunkX() != candidateChunkX || candidate.chunkZ() != candidateChunkZ) {
            return Optional.empty();
        }
        SettlementSize effectiveSize = candidate.requestedSize();
        // Only the chosen candidate pays for the neighbour scan; outposts and towns skip it.
        if (effectiveSize == SettlementSize.CITY && !winsCityPriority(worldSeed, candidate, frequency, geometry)) {
            effectiveSize = SettlementSize.TOWN;
        }
        return Optional.of(new Placement(candidate.generationSeed(), candidate.requestedSize(),
                effectiveSize, effectiveSize != candidate.requestedSize()));
    }

    /**
     * Public entry that derives the geometry on each call; the private overload reuses an already
     * computed geometry inside the neighbour scan.
     */
    public PotentialCandidate candidateForCell(long worldSeed, int placementCellX, int placementCellZ,
            RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        Objects.requireNonNull(frequency, "frequency");
        return candidateForCell(worldSeed, placementCellX, placementCellZ, frequency, geometry(frequency));
    }

    public Geometry geometry(RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        Objects.requireNonNull(frequency, "frequency");
        // The spacing must leave room for the separation plus the full jitter range. For example,
        // spacing 32 and separation 8 gives max(32, 18) = 32.
        long requiredSpacing = Math.max(frequency.spacingChunks(),
                (long) frequency.separationChunks() + STRUCTURE_SET_JITTER_BOUND);
        // Rounds up to whole base cells: 32 gives 2 cells and an effective spacing of 32, while 33
        // would give 3 cells and 48.
        long baseCells = ceilDiv(requiredSpacing, STRUCTURE_SET_SPACING_CHUNKS);
        long effectiveSpacing = baseCells * STRUCTURE_SET_SPACING_CHUNKS;
        if (baseCells > Integer.MAX_VALUE || effectiveSpacing > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("frequency spacing is outside the supported chunk range");
        }
        // Counts the base cells whose whole jitter range still ends within the maximum offset.
        // With effective 32 and separation 8, (32 - 8 - 10) / 16 + 1 = 1, so only base offset 0
        // qualifies.
        int eligibleBaseCells = Math.toIntExact((effectiveSpacing - frequency.separationChunks()
                - STRUCTURE_SET_JITTER_BOUND) / STRUCTURE_SET_SPACING_CHUNKS + 1L);
        // Keeping candidates at offsets up to effective - separation - 1 puts any two candidates
        // in neighbouring cells at least separation + 1 chunks apart on that axis, which the last
        // constructor argument records.
        int maximumCandidateOffset = Math.toIntExact(effectiveSpacing
                - frequency.separationChunks() - 1L);
        return new Geometry(frequency.spacingChunks(), frequency.separationChunks(),
                Math.toIntExact(effectiveSpacing), Math.toIntExact(baseCells), eligibleBaseCells,
                maximumCandidateOffset,
                Math.toIntExact(effectiveSpacing) - maximumCandidateOffset);
    }

    /**
     * Places one candidate per 16-chunk base cell from a seed mixing the cell coordinates, the
     * world seed and STRUCTURE_SET_SALT; the multiplications are done in long arithmetic and wrap
     * silently.
     */
    static CandidateChunk structureSetCandidate(long worldSeed, int baseCellX, int baseCellZ) {
        long randomSeed = baseCellX * 341873128712L + baseCellZ * 132897987541L
                + worldSeed + STRUCTURE_SET_SALT;
        LegacyLcg random = new LegacyLcg(randomSeed);
        int offsetX = random.nextInt(STRUCTURE_SET_JITTER_BOUND);
        int offsetZ = random.nextInt(STRUCTURE_SET_JITTER_BOUND);
        return new CandidateChunk(Math.toIntExact((long) baseCellX * STRUCTURE_SET_SPACING_CHUNKS + offsetX),
                Math.toIntExact((long) baseCellZ * STRUCTURE_SET_SPACING_CHUNKS + offsetZ));
    }

    /**
     * Closeness check between two candidates. This distance is measured in
     * chunks, not world blocks.
     */
    static boolean isCloserThanMinimum(CandidateChunk first, CandidateChunk second, int minimumDistanceChunks) {
        // A non-positive minimum disables the check, so no pair counts as too close.
        if (minimumDistanceChunks <= 0) {
            return false;
        }
        long deltaX = Math.abs((long) first.x() - second.x());
        long deltaZ = Math.abs((long) first.z() - second.z());
        // The square test cheaply rules out far pairs before the exact comparison. Because the
        // comparison is strict, with minimum 5 the deltas (3, 4) give 25 and are not too close,
        // while (3, 3) give 18 and are.
        if (deltaX < minimumDistanceChunks && deltaZ < minimumDistanceChunks) {
            long minimumSquared = (long) minimumDistanceChunks * minimumDistanceChunks;
            return (deltaX * deltaX) + (deltaZ * deltaZ) < minimumSquared;
        }
        return false;
    }

    /**
     * Picks a base cell on each axis, takes its jittered chunk, then seeds the size roll from the
     * final chunk, so the same cell always yields the same candidate.
     */
    private PotentialCandidate candidateForCell(long worldSeed, int placementCellX, int placementCellZ,
            RuntimeWorldgenConfiguration.FrequencyRule frequency, Geometry geometry) {
        int selectedX = selectedBaseCellOffset(worldSeed, placementCellX, placementCellZ,
                frequency.settlementSalt(), X_SELECTION_SALT, geometry.baseCellsPerPlacementCell());
        int selectedZ = selectedBaseCellOffset(worldSeed, placementCellX, placementCellZ,
                frequency.settlementSalt(), Z_SELECTION_SALT, geometry.baseCellsPerPlacementCell());
        CandidateChunk chunk = candidateAtBaseOffset(worldSeed, placementCellX, placementCellZ,
                selectedX, selectedZ, geometry);
        // Origin is the placement cell's low corner in chunks; the offsets below are measured from
        // it.
        long originX = (long) placementCellX * geometry.effectiveSpacingChunks();
        long originZ = (long) placementCellZ * geometry.effectiveSpacingChunks();
        // Example with effective 32 and maximum offset 23: base offset 1 with jitter 8 or 9 lands
        // at 24 or 25, which would crowd the next cell's candidate.
        if (chunk.x() - originX > geometry.maximumCandidateOffsetChunks()
                || chunk.z() - originZ > geometry.maximumCandidateOffsetChunks()) {
            // Fallback draws come only from the eligible base cells, whose jitter stays within the
            // maximum offset (with the example, base offset 0, offsets 0 to 9).
            int fallbackX = selectedBaseCellOffset(worldSeed, placementCellX, placementCellZ,
                    frequency.settlementSalt(), X_FALLBACK_SALT,
                    geometry.safeFallbackBaseCellsPerAxis());
            int fallbackZ = selectedBaseCellOffset(worldSeed, placementCellX, placementCellZ,
                    frequency.settlementSalt(), Z_FALLBACK_SALT,
                    geometry.safeFallbackBaseCellsPerAxis());
            chunk = candidateAtBaseOffset(worldSeed, placementCellX, placementCellZ,
                    fallbackX, fallbackZ, geometry);
        }
        // The generation seed depends on the chunk actually chosen, so a fallback also changes the
        // seed and the rolled size.
        long generationSeed = generationSeed(worldSeed, chunk.x(), chunk.z(), frequency.settlementSalt());
        return new PotentialCandidate(placementCellX, placementCellZ, chunk.x(), chunk.z(),
                generationSeed, selectSize(generationSeed, frequency));
    }

    /**
     * Converts an in-cell base offset to absolute base-cell coordinates; toIntExact throws
     * ArithmeticException near the int limits.
     */
    private static CandidateChunk candidateAtBaseOffset(long worldSeed, int placementCellX, int placementCellZ,
            int baseOffsetX, int baseOffsetZ, Geometry geometry) {
        int baseCellX = Math.toIntExact((long) placementCellX * geometry.baseCellsPerPlacementCell() + baseOffsetX);
        int baseCellZ = Math.toIntExact((long) placementCellZ * geometry.baseCellsPerPlacementCell() + baseOffsetZ);
        return structureSetCandidate(worldSeed, baseCellX, baseCellZ);
    }

    /**
     * Compares against neighbours' requested sizes without resolving their own downgrades, so each
     * candidate's outcome is independent of evaluation order.
     */
    private boolean winsCityPriority(long worldSeed, PotentialCandidate current,
            RuntimeWorldgenConfiguration.FrequencyRule frequency, Geometry geometry) {
        int minimumDistance = frequency.minimumDistanceBetweenCities();
        if (minimumDistance <= 0) {
            return true;
        }
        // Scans far enough to reach any candidate within the minimum distance, plus one cell of
        // margin. With minimum 40, maximum offset 23 and effective 32, ceil(63 / 32) + 1 = 3,
        // giving a 7 by 7 block.
        long radius = ceilDiv((long) minimumDistance + geometry.maximumCandidateOffsetChunks(),
                geometry.effectiveSpacingChunks()) + 1L;
        CandidateChunk currentChunk = current.chunk();
        // Loop variables are long so that cells beyond the int range can be skipped instead of
        // wrapping.
        for (long cellX = current.placementCellX() - radius; cellX <= current.placementCellX() + radius; cellX++) {
            if (cellX < Integer.MIN_VALUE || cellX > Integer.MAX_VALUE) {
                continue;
            }
            for (long cellZ = current.placementCellZ() - radius; cellZ <= current.placementCellZ() + radius; cellZ++) {
                if (cellZ < Integer.MIN_VALUE || cellZ > Integer.MAX_VALUE
                        || cellX == current.placementCellX() && cellZ == current.placementCellZ()) {
                    continue;
                }
                PotentialCandidate other;
                // Cells whose coordinates overflow in candidateForCell are treated as empty.
                try {
                    other = candidateForCell(worldSeed, (int) cellX, (int) cellZ, frequency, geometry);
                } catch (ArithmeticException ignored) {
                    continue;
                }
                // One nearby earlier-ranked city is enough to lose; the scan stops at the first
                // one.
                if (other.requestedSize() == SettlementSize.CITY
                        && isCloserThanMinimum(currentChunk, other.chunk(), minimumDistance)
                        && precedes(other, current)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The lower unsigned priority wins; exact priority ties fall back to chunk X, then chunk Z, so
     * any two distinct chunks have a strict order.
     */
    private static boolean precedes(PotentialCandidate first, PotentialCandidate second) {
        long firstPriority = DeterministicRandom.derive(first.generationSeed(), CITY_PRIORITY_SALT);
        long secondPriority = DeterministicRandom.derive(second.generationSeed(), CITY_PRIORITY_SALT);
        int priorityComparison = Long.compareUnsigned(firstPriority, secondPriority);
        if (priorityComparison != 0) {
            return priorityComparison < 0;
        }
        int xComparison = Integer.compare(first.chunkX(), second.chunkX());
        return xComparison < 0 || xComparison == 0 && first.chunkZ() < second.chunkZ();
    }

    /**
     * Hashes the placement cell key with per-rule and per-axis salts and draws a base-cell offset
     * with the given bound.
     */
    private static int selectedBaseCellOffset(long worldSeed, int placementCellX, int placementCellZ,
            long settlementSalt, long axisSalt, int bound) {
        long cellKey = packChunk(placementCellX, placementCellZ);
        long selectionSeed = DeterministicRandom.derive(worldSeed ^ settlementSalt, cellKey ^ axisSalt);
        return new DeterministicRandom(selectionSeed).nextInt(bound);
    }

    /**
     * The settlement salt separates rules that share a world seed and chunk.
     */
    private static long generationSeed(long worldSeed, int chunkX, int chunkZ, long settlementSalt) {
        return DeterministicRandom.derive(worldSeed, packChunk(chunkX, chunkZ) ^ settlementSalt);
    }

    /**
     * Weighted pick: subtracting each weight in turn finds the band the roll falls in. With
     * weights 5/3/2, a roll of 6 minus 5 is 1, minus 3 is -2, giving TOWN.
     */
    private static SettlementSize selectSize(long generationSeed,
            RuntimeWorldgenConfiguration.FrequencyRule frequency) {
        int total = frequency.outpostWeight() + frequency.townWeight() + frequency.cityWeight();
        int roll = new DeterministicRandom(generationSeed).nextInt(total);
        if ((roll -= frequency.outpostWeight()) < 0) {
            return SettlementSize.OUTPOST;
        }
        if ((roll -= frequency.townWeight()) < 0) {
            return SettlementSize.TOWN;
        }
        return SettlementSize.CITY;
    }

    private static long packChunk(int x, int z) {
        // Masking stops a negative x from sign-extending into the z half; x = -1 fills only the
        // low 32 bits.
        return (x & 0xffff_ffffL) | ((z & 0xffff_ffffL) << 32);
    }

    /**
     * Rounds up for a positive divisor: 32 / 16 gives floorDiv(31, 16) + 1 = 2, 33 gives 3, and 0
     * gives 0.
     */
    private static long ceilDiv(long value, long divisor) {
        return Math.floorDiv(value - 1L, divisor) + 1L;
    }

    /**
     * Result of a successful evaluate: the seed for building the settlement, the rolled size and
     * the size after city priority.
     */
    public record Placement(long generationSeed, SettlementSize requestedSize,
            SettlementSize effectiveSize, boolean cityDowngraded) {
        public Placement {
            Objects.requireNonNull(requestedSize, "requestedSize");
            Objects.requireNonNull(effectiveSize, "effectiveSize");
            // The flag must be true exactly for a CITY to TOWN change and false otherwise.
            if (cityDowngraded != (requestedSize == SettlementSize.CITY
                    && effectiveSize == SettlementSize.TOWN)) {
                throw new IllegalArgumentException("cityDowngraded must describe a CITY to TOWN transition");
            }
        }
    }

    /**
     * Chosen candidate of one placement cell with its seed and rolled size, before any city
     * downgrade.
     */
    public record PotentialCandidate(int placementCellX, int placementCellZ, int chunkX, int chunkZ,
            long generationSeed, SettlementSize requestedSize) {
        public PotentialCandidate {
            Objects.requireNonNull(requestedSize, "requestedSize");
        }

        CandidateChunk chunk() {
            return new CandidateChunk(chunkX, chunkZ);
        }
    }

    public record Geometry(int configuredSpacingChunks, int configuredSeparationChunks,
            int effectiveSpacingChunks, int baseCellsPerPlacementCell,
            int safeFallbackBaseCellsPerAxis, int maximumCandidateOffsetChunks,
            int guaranteedAxisSeparationChunks) {
        public Geometry {
            // geometry() always passes through these checks, so a rule with spacing below 2 or
            // separation below 1 makes every public method throw.
            if (configuredSpacingChunks < 2 || configuredSeparationChunks < 1
                    || effectiveSpacingChunks < configuredSpacingChunks
                    || baseCellsPerPlacementCell < 1 || safeFallbackBaseCellsPerAxis < 1
                    || safeFallbackBaseCellsPerAxis > baseCellsPerPlacementCell
                    || guaranteedAxisSeparationChunks <= configuredSeparationChunks) {
                throw new IllegalArgumentException("invalid placement geometry");
            }
        }
    }

    /**
     * Absolute chunk coordinates of a candidate.
     */
    record CandidateChunk(int x, int z) {
    }

    /** 48-bit linear congruential generator using java.util.Random's constants. */
    private static final class LegacyLcg {
        private static final long MASK = (1L << 48) - 1;
        private static final long MULTIPLIER = 25_214_903_917L;
        private static final long INCREMENT = 11L;

        private long seed;

        /**
         * Scrambles the seed and keeps it to 48 bits, the same way the first next() call expects.
         */
        private LegacyLcg(long seed) {
            this.seed = (seed ^ MULTIPLIER) & MASK;
        }

        /**
         * Advances the state, then returns its top bits, which are the best-mixed ones.
         */
        private int next(int bits) {
            seed = seed * MULTIPLIER + INCREMENT & MASK;
            return (int) (seed >>> (48 - bits));
        }

        private int nextInt(int bound) {
            if (bound <= 0) {
                throw new IllegalArgumentException("bound must be positive");
            }
            // Powers of two take the high bits directly, scaled into the bound.
            if ((bound & -bound) == bound) {
                return (int) ((long) bound * next(31) >> 31);
            }
            int bits;
            int value;
            // Rejects draws from the final partial block of the 31-bit range, where the sum
            // overflows negative, so every remainder below the bound stays equally likely.
            do {
                bits = next(31);
                value = bits % bound;
            } while (bits - value + (bound - 1) < 0);
            return value;
        }
    }
}
