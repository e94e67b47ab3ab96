/*
 * Holds the nested building blocks of the regional planner: a callback that reserves work units
 * for a named action, a checked record that pairs a location id with its local envelope and anchor
 * point, a private set of required-route failure reasons, and a mutable context that carries
 * per-run placement state across steps, such as distance and reachability caches, rejected
 * anchors, committed selections, counters and the last failure text.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DynamicRegionalPlanner {
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String action);
    }

    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        /**
         * The compact constructor throws IllegalArgumentException for a null or blank location id,
         * and NullPointerException for a null envelope or anchor, so no instance can hold any of
         * these.
         */
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        /**
         * Unlike most fields here, this one and the search and fallback budget fields are not
         * final, so they can be replaced after the context is built.
         */
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FinePrimaryDistanceCache finePrimaryDistanceCache;
        private final FineBranchDistanceMemo fineBranchDistanceMemo;
        private FineCspProductionSearch fineCspSearch;
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget;
        private final TranslationRelativeSeparationCache separationCache = new TranslationRelativeSeparationCache(16_384);
        private final FineForbiddenDeltaTable fineForbiddenDeltas;
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private final RoutePairNogoodIndex routePairNogoods;
        private final ReachabilityCutIndex routeReachabilityCuts = new ReachabilityCutIndex();
        private final FineReachabilityLabelMemo fineReachabilityLabels;
        /**
         * Keyed by integer, so each key holds at most one committed placement, and a later put for
         * the same key replaces it.
         */
        private final Map<Integer, PlacementKey> committedSelection = new HashMap<>();
        /**
         * The counters and the cache-hit total start at zero by Java field defaults.
         */
        private int sealAttempts;
        private int targetedReplans;
        private int exactDistanceChecks;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private boolean pendingRouteReselection;
        private long cacheHits;
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence;
        /**
         * Set to the text "none" rather than null, so it holds a readable value before any failure
         * is recorded.
         */
        private String lastFailure = "none";
    }

}
