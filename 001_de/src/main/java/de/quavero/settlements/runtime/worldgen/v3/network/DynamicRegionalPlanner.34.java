/*
 * Holds the data types that regional settlement planning uses to describe usable cells, exact C3
 * placements and the cached results of placement attempts. UsableCell and
 * RoutingStampedPlacementAttempt check their inputs when built and throw IllegalArgumentException
 * on bad values. PlacementKey indexes the cache in PlacementContext, and each cached attempt is
 * stored together with a routing-authority revision. The two enums give a fixed set of failure
 * stages and cache decisions, and PlacementContext gathers the grids, catalog, caches and counters
 * for one planning run.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DynamicRegionalPlanner {

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would slip past the bound; as a long it becomes 2147483648
            // and is rejected. A coordinate of exactly 30000000 is still accepted.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException(
                        "analytical cell lies outside the world border");
            }
            // Zero is allowed for both values; only negatives throw, so a cell with score 0 is
            // valid.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException(
                        "invalid analytical cell evidence");
            }
        }
    }

    private static final record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    /**
     * Record equality covers all three components, so the same ordinal and point with a different
     * template hash makes a separate cache entry.
     */
    private static final record PlacementKey(
            int ordinal, RegionalSettlementPlan.Point point, String templateHash) {}

    private static final record RoutingStampedPlacementAttempt(
            PlacementAttempt attempt,
            long routingAuthorityRevision) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Revision 0 is accepted; only negative revisions are refused.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException(
                        "negative placement routing-authority revision");
            }
        }
    }

    static enum ExactPlacementFailureStage {
        /**
         * Each constant carries a lowercase string returned by serializedName(), for example
         * SURFACE_PREFLIGHT gives "surface_preflight".
         */
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        private ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    static enum RoutingAuthorityCacheDecision {
        REUSE,
        RESTAMP,
        REJECT
    }

    /*
     * Resolves candidate anchors into exact C3 placements and caches each outcome
     * together with the routing-authority revision it was evaluated against.
     */
    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        /**
         * The HashMap relies on PlacementKey's record equals and hashCode for lookups.
         */
        private final Map<PlacementKey, RoutingStampedPlacementAttempt> cache =
                new HashMap<>();
        private final FinePlacementCache fineCache;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FineRowStreamWorkspace fineNonTraderWorkspace;
        /**
         * Unlike the other collaborators this field is not final, so it can be assigned after
         * construction.
         */
        private FineCspProductionSearch fineCspSearch;
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private int sealAttempts;
        private int targetedReplans;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private long cacheHits;
        private long fineExactEvaluations;
        /**
         * Starts as "none", the same text as ExactPlacementFailureStage.NONE's serialized name.
         */
        private String lastFailure = "none";
    }
}
