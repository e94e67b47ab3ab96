/*
 * Declares the planner's data and contracts for choosing settlement candidates over a set of
 * scored cells. A record validates each cell when it is built. Two interfaces describe the outside
 * work: one charges work units against a named phase, and the other supplies coverage cells,
 * per-depth envelopes, candidate coordinates and revision checks for a selected prefix. A memo
 * class keeps per-slice arrays and remembers the prefix depth and revision that each cached result
 * was built for. A comparator orders points by x, then by z.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY,
                             int inlandClearanceBlocks, int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Both coordinates are widened to long before Math.abs, because Math.abs of
            // Integer.MIN_VALUE stays negative and would pass the bound check. For example, x =
            // 30000001 is rejected, while 30000000 is accepted.
            if (Math.abs((long) point.x()) > 30000000L || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is allowed for both values; only negative evidence is rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int decision);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int selectedPrefixLength);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedPrefixLength);
    }

    static final class FineCoveragePrefixMemo {
        /**
         * The result is 2,250,000. Math.multiplyExact throws on overflow instead of wrapping.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1500L, 1500);
        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private int[] queryCandidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        private int publishedDepth;
        /**
         * Witness of the final-decision completion and the selected prefix
         * it was prepared for.
         */
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        /**
         * Starts at -1 so that no witness cell is set before one is recorded.
         */
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        /**
         * Candidate snapshot of the last prepared query prefix, identified
         * by its depth and revision.
         */
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        /**
         * Prefix of the last published failure snapshot.
         */
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        /**
         * Count of cells in the depth-five slice whose best distance exceeds
         * the coverage radius, and the prefix depth that count belongs to.
         */
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;
    }

    /**
     * For example, point (1, 5) sorts before (2, 0), and (1, 0) sorts before (1, 5).
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);
}
