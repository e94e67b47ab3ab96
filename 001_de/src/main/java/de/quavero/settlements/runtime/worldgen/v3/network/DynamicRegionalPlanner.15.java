/*
 * Defines the data and callback shapes for regional settlement planning: a usable terrain cell
 * checked when built, a work-charging callback, a coverage source queried by depth and candidate
 * index, a point order and a direct-index shape. Each record rejects bad values in its
 * constructor, before any instance exists.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
            // slipping past the check; for example x = 30_000_001 throws, while 30_000_000 is
            // accepted.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is allowed for both clearance and score; only negatives are rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String phase);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int decision);

        long selectedPrefixRevision(int[] selectedCandidates, int prefixLength);
    }
    /**
     * Sorts by x, then z on ties; for example (1, 9) precedes (2, 0).
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

    static final class FineStaticGeometryDomains {

        private record DirectIndexShape(
                int minimumXUnit,
                int xSpanUnits,
                int rowCount,
                int latticeEntries
        ) {
            private DirectIndexShape {
                // The three counts must each be at least 1, while minimumXUnit may be zero or
                // negative.
                if (xSpanUnits < 1 || rowCount < 1 || latticeEntries < 1) {
                    throw new IllegalArgumentException(
                            "invalid fine geometry direct index shape");
                }
            }
        }
    }

}
