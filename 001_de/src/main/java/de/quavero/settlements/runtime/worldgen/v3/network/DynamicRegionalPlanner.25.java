/*
 * Holds a planner's failure codes, a validated record for a usable analytical cell and a fixed
 * point ordering, which sorts by x and then by z.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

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
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The cast to long comes before Math.abs because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass the check; with long, an x of 30000001 or of
            // Integer.MIN_VALUE throws.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is accepted for both values; only negatives are rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    /**
     * Gives a total order, for example (1,5) before (2,0), and (1,0) before (1,5).
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

}
