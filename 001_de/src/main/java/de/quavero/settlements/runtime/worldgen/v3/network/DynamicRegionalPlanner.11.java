/*
 * Declares the nested types a regional planner uses for a fine constraint search over settlement
 * placements. These are a work-charging callback, a per-depth coverage interface, failure codes,
 * and records for analytical cells, resume causes and complete band placements. Each record checks
 * its rules in a compact constructor, so an invalid value throws when it is created rather than
 * later in the search. FineCspProductionSearch implements the coverage interface and holds the
 * search's mutable state between calls.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String reason);
    }

    /**
     * Bit i of conflictMask names the decision at depth i, so a cause points back to earlier
     * decisions that conflict with the one at affectedDepth.
     */
    record FineCspResumeCause(int affectedDepth, long conflictMask) {
        FineCspResumeCause {
            // The conflict mask may only name decisions strictly before the affected depth.
            if (affectedDepth < 1
                    || affectedDepth > 62
                    || conflictMask <= 0L
                    || (conflictMask & ~((1L << affectedDepth) - 1L)) != 0L) {
                throw new IllegalArgumentException("invalid C3 fine CSP resume cause");
            }
        }
    }

    /**
     * Callers pass an array of selected candidate indices together with a depth, and only the
     * selected prefix up to that depth is looked at.
     */
    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int depth);

        int candidateZ(int depth);

        void requireExactPlacement(int[] selectedCandidates, int depth);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative, so
            // every int coordinate beyond the border is caught.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3BandPlacement(
            List<C3Placement> ordered,
            C3Coverage coverage
    ) {
        private C3BandPlacement {
            // List.copyOf makes an unmodifiable copy and rejects null elements, and the size check
            // then runs on that copy.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band has between 7 and 15 placements inclusive; any other count is
            // rejected even when coverage is present.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final long possibleTraderCombinations;
        /**
         * Set when the search object is built, so elapsed time is measured from construction;
         * nanoTime values only mean something as differences.
         */
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineCoveragePrefixMemo coverageMemo;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        /**
         * Starts as the text "none" rather than null, so a report read before any failure still
         * has a value to print.
         */
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;
    }
}
