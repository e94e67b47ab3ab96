/*
 * Defines the fixed settlement-role lists, the failure codes and the validated cell record used by
 * a regional planner. It also defines a closeable session whose close releases only its lazy
 * continuation.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    /**
     * Holds four roles, with hamlet listed twice, so entries are ordered and may repeat.
     */
    private static final RegionalSettlementPlan.LocationRole[] REQUIRED_NON_TRADERS = {RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN};
    /**
     * Holds three roles, separate from the four required ones, in the order hamlet, village, small
     * town.
     */
    private static final RegionalSettlementPlan.LocationRole[] ADDITIONAL_NON_TRADERS = {
            RegionalSettlementPlan.LocationRole.HAMLET, RegionalSettlementPlan.LocationRole.VILLAGE, RegionalSettlementPlan.LocationRole.SMALL_TOWN};

    private enum RequiredRouteFailureReason { COMPLETE_DISCONNECTED, WORK_LIMIT, ENDPOINT_AUTHORITY_CHANGED }

    private record MinimumDiscovery(LocationSelection selection, PlacementContext placements) {
        /**
         * Only the selection is null-checked; placements may be null.
         */
        private MinimumDiscovery {
            Objects.requireNonNull(selection, "minimum C3 location selection");
        }
    }


    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT, INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION, LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED, REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point,
                             int surfaceY,
                             int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Each axis is checked on its own: a coordinate of exactly 30,000,000 passes, while
            // 30,000,001 throws.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero clearance and zero score are accepted; surfaceY is not range-checked, so
            // negative heights pass.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }
    /**
     * Holds mutable per-session state, so an instance is meant for one planning run and is
     * released through close.
     */
    static final class C3PlanningSession implements AutoCloseable {
        private final ZoneGrid input;
        private C3LocalPlaceCatalog catalog;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog.LazyContinuation lazyContinuation;
        /**
         * Both lists start empty and are appended to as the session collects evidence.
         */
        private final ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> lazyRoutePairNogoods = new ArrayList<>();
        private final ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> lazyReachabilityCuts = new ArrayList<>();
        private PlacementContext finalPlacements;
        private LocationSelection boundTargetSelection;
        private TraderCombinationSelectionEvidence lazyTraderSelectionEvidence;
        private long lazyRoutingAuthorityRevision;
        /**
         * Starts as "none" so it is never null before any failure is recorded.
         */
        private String lazyLastFailure = "none";

        @Override
        public void close() {
            // The continuation may be null, so the check keeps close from throwing; the catalog
            // and grid are left untouched.
            if (lazyContinuation != null) lazyContinuation.close();
        }
    }

    private enum C3PlanningMode { ORDINARY, FINE, LAZY }
}
