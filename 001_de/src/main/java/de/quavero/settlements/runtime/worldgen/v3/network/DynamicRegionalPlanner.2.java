/*
 * Declares the vocabulary and state of a regional settlement planner: a planning mode, public
 * failure codes, internal route failure reasons, a validated record that ties a fleet trader
 * location to its local envelope and anchor point, and a session object holding one planning run's
 * inputs and progress.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    private enum C3PlanningMode { ORDINARY, FINE, LAZY }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            // A null, empty or whitespace-only id throws IllegalArgumentException, and a null
            // envelope or anchor throws NullPointerException, so each instance carries all three
            // values.
            if (locationId == null || locationId.isBlank())
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    static final class C3PlanningSession implements AutoCloseable {
        /**
         * Final fields fix the inputs for the session's life, while the non-final ones below track
         * progress; catalog is non-final, so it can be replaced.
         */
        private final ZoneGrid input;
        private C3LocalPlaceCatalog catalog;
        private final List<UsableCell> frozenUsableCells;
        private final long frozenUsableArea;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private final C3PlanningMode planningMode;
        private final int regionalPlanVersion;
        private final int zonalCapacity;
        private final C3LocalPlaceCatalog.LazyContinuation lazyContinuation;
        private PlacementContext finalPlacements;
        private PlacementContext minimumPlacements;
        private LocationSelection minimumSelection;
        /**
         * Both counts start at -1, distinct from any zero or positive count, so an unset count can
         * be told apart from an empty one.
         */
        private int minimumLocationCount = -1;
        private int frozenLocationCount = -1;
        private RouteAttemptContext routeAttempts;
        private int routeCombinationReplans;
        private RegionalSettlementPlan currentPlan;
        private boolean currentPlanComplete;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private LocationSelection pendingMinimumSelection;
        private LocationSelection boundTargetSelection;
        private TraderCombinationSelectionEvidence lazyTraderSelectionEvidence;
        private int lazyTargetedReplans;
        private long lazyRoutingAuthorityRevision;
        /**
         * Starts as "none" rather than null, so it holds text before any failure is recorded.
         */
        private String lazyLastFailure = "none";
    }
}
