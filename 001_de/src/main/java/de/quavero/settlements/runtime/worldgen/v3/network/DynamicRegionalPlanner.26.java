/*
 * Declares the planner's failure codes, a land-cell record and an x-then-z point ordering; the
 * cell's constructor rejects a null point, out-of-range coordinates and negative evidence, so
 * every constructed cell meets these bounds.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    /** Machine-readable planner failure codes. */
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /** An analytical land cell inside the world border. */
    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative; the
            // bound is inclusive, so x = -30,000,000 passes while 30,000,001 throws.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is accepted for both values, and surfaceY is not range-checked.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    /**
     * Sorts by x first and uses z only to break ties, so (1,5) precedes (2,0) and (1,2) precedes
     * (1,5).
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x).thenComparingInt(RegionalSettlementPlan.Point::z);

}
