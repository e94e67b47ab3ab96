/*
 * Groups the nested types a regional planner reports with: failure codes, a validated analytical
 * cell record, and package-private route resolution statuses; the outer class has no fields.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;

public final class DynamicRegionalPlanner {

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
        /**
         * Compact constructor rejects a null point, either coordinate beyond 30,000,000 in
         * magnitude, and negative clearance or score; surfaceY is accepted as given.
         */
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long first matters because Math.abs(Integer.MIN_VALUE) stays negative as
            // int; as long it gives 2147483648, which is then rejected.
            if (Math.abs((long) point.x()) > 30000000L
                || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    /**
     * Package-private, so only code in this network package can see these statuses.
     */
    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }
}
