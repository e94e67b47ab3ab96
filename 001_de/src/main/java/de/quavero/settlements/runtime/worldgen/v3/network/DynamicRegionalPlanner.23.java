/*
 * Defines the failure codes and checked input records of a regional settlement planner, plus the
 * contract types of a bounded fallback search over required nontrader candidates. UsableCell and
 * C3BandPlacement check their rules in compact constructors and throw IllegalArgumentException
 * rather than hold bad state. Every search callback receives the current depth, the selected
 * candidate array and one shared work budget. RequiredNonTraderFallbackBudgetExceeded records
 * which limit stopped the search.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks, int suitabilityScore) {

        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The cast to long comes before Math.abs because Math.abs(Integer.MIN_VALUE) stays
            // negative in int arithmetic. As a long it is 2147483648, which exceeds 30,000,000, so
            // that point is rejected.
            boolean outsideWorldBorder = Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L;
            if (outsideWorldBorder) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero clearance and a zero score are both accepted; only negative values fail.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            // The list is copied before its size is checked, so the 7 to 15 bound holds for the
            // stored, unmodifiable list. List.copyOf also throws on null elements.
            ordered = List.copyOf(ordered);
            coverage = Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    enum RequiredNonTraderFallbackLimit {
        NONE,
        STATES,
        WORK,
        EXACT_CACHE_ENTRIES,
        ORDER_ENTRIES
    }

    /**
     * The four callback interfaces share the same depth, selected and budget parameters, so one
     * search state can feed candidate ordering, conflict masks, intrinsic checks and the final
     * validation.
     */
    @FunctionalInterface
    interface RequiredNonTraderCandidateOrder {

        int[] order(
                int depth,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderConflictEvaluator {

        long conflictMask(
                int depth,
                int candidate,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderIntrinsicEvaluator {

        boolean accepted(
                int depth,
                int candidate,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderTerminalValidator {

        boolean accepted(
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    private static final class RequiredNonTraderFallbackBudgetExceeded extends RuntimeException {

        private final RequiredNonTraderFallbackLimit limit;

        private RequiredNonTraderFallbackBudgetExceeded(RequiredNonTraderFallbackLimit limit) {
            // Passing false for writableStackTrace skips stack capture, which keeps this exception
            // cheap to construct and throw.
            super(null, null, false, false);
            this.limit = Objects.requireNonNull(limit, "required nontrader fallback limit");
        }
    }

}
