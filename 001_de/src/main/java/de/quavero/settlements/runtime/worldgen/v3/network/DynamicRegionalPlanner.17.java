/*
 * Declares the types the regional planner's fine coverage search works with: a callback that
 * charges work units to a named phase, an authority that exposes coverage cells, candidate
 * coordinates and per-depth envelopes, a validated analytical cell record, and a memo that caches
 * coverage state for each decision depth.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.List;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    interface FineSparseCoverageAuthority {
        java.util.List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        /**
         * Both methods take the candidate array together with a depth, so a selection prefix is
         * identified by its first depth entries.
         */
        void requireExactPlacement(int[] candidates, int depth);

        long selectedPrefixRevision(int[] candidates, int depth);
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = java.util.Objects.requireNonNull(point, "analytical cell point");
            // Casting to long before Math.abs means an int coordinate of Integer.MIN_VALUE comes
            // out positive and is rejected, rather than staying negative and passing the border
            // check.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    // Per-depth slices of squared minimum distances and uncovered-cell bitmaps for the decision prefixes,
    // together with the maximum distance and farthest cell recorded for each slice.
    static final class FineCoveragePrefixMemo {
        /**
         * Stored squared (1500 × 1500 = 2,250,000), so it can be compared with the squared
         * distances in minimumSquaredBySlice without taking square roots.
         */
        private static final long COVERAGE_RADIUS_SQUARED = 1500L * 1500;

        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        private int publishedDepth;
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        /**
         * Starts at -1, which no cell index takes, so a fresh memo reports no completion witness.
         */
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

    }
}
