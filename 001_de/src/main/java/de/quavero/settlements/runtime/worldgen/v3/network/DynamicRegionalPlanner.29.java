/*
 * Declares the nested value types and orderings that a regional settlement planner works with: a
 * work-reservation callback, failure codes, usable site cells, C3 component selections, C3 band
 * placements and trader envelopes. Each record checks its evidence in its constructor, so an
 * invalid instance cannot be built and bad input fails right away with an exception.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * Reserves deterministic work units before a local CSP step is taken. The
     * caller owns the budget; the planner only declares the unit count and a
     * stable diagnostic reason.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    /** Stable regional-planner failure codes. */
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * Orders points by x first, then by z. This is a total order, so sorted results do not depend
     * on input order; e.g. (1,5) sorts before (2,0), and (1,0) sorts before (1,5).
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER = Comparator
            .comparingInt(RegionalSettlementPlan.Point::x).thenComparingInt(RegionalSettlementPlan.Point::z);

    /**
     * Cells are compared by point alone, so two cells at the same point with different scores tie.
     */
    private static final Comparator<UsableCell> CELL_ORDER = Comparator
            .comparing(UsableCell::point, POINT_ORDER);

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Casting to long before Math.abs avoids overflow, because Math.abs(Integer.MIN_VALUE)
            // on an int stays negative and would pass the bound check.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L)
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            // Zero clearance and a zero score are accepted; only negative values are rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0)
                throw new IllegalArgumentException("invalid analytical cell evidence");
        }
    }

    /** Connected cells chosen for C3 placement; at least seven, either exhaustive or a certified fallback. */
    record C3ConnectedComponentSelection(List<UsableCell> cells, boolean certifiedRoutingFallback,
            boolean exhaustive) {
        C3ConnectedComponentSelection {
            // A null list becomes empty and then fails the size check below; the copy keeps later
            // changes to the caller's list out of the record.
            cells = cells == null ? List.of() : List.copyOf(cells);
            // Needs at least seven cells and at least one of the two flags set; e.g. seven cells
            // with both flags false is rejected.
            if (cells.size() < 7 || (!certifiedRoutingFallback && !exhaustive))
                throw new IllegalArgumentException("invalid C3 connected-component selection evidence");
        }
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // The accepted range is 7 to 15 placements, inclusive.
            if (ordered.size() < 7 || ordered.size() > 15)
                throw new IllegalArgumentException("invalid complete C3 band placement");
        }
    }

    /** A trader location id together with its local envelope and anchor point. */
    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope,
            RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            // Whitespace-only ids such as "  " are rejected, as well as null and empty ones.
            if (locationId == null || locationId.isBlank())
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

}
