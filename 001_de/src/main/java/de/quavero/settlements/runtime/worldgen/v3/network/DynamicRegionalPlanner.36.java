/*
 * Declares the value types and fixed orderings for a regional settlement planner. A usable surface
 * cell is validated on construction against the world border and for non-negative evidence. Coarse
 * edge keys are normalized so that either point order gives the same key, while route cache keys
 * keep their direction. The comparators give deterministic orderings for cells, components,
 * candidate edges and loop edges, and two enums name route outcomes.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DynamicRegionalPlanner {

    /**
     * A usable surface cell inside the world border with its clearance and suitability evidence.
     */
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
            // negative in int arithmetic and would slip past the border check.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero clearance and a zero score are accepted; only negative evidence is rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    /**
     * Orders points by x, then z, so (1,9) precedes (2,0) and (2,0) precedes (2,3).
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);
    private static final Comparator<UsableCell> CELL_ORDER =
            Comparator.comparing(UsableCell::point, POINT_ORDER);
    // Larger components sort later; ties prefer a nearer anchor, then a lower first point.
    private static final Comparator<Component> C3_COMPONENT_SELECTION_ORDER =
            Comparator.comparingInt((Component value) -> value.cells().size())
                    .thenComparing(Comparator.comparingLong(Component::nearestAnchorSquared).reversed())
                    .thenComparing(Component::firstPoint, POINT_ORDER.reversed());
    /**
     * Shortest candidates come first, with ties broken by the left and then the right index.
     */
    private static final Comparator<CandidateEdge> CANDIDATE_ORDER =
            Comparator.comparingInt(CandidateEdge::length)
                    .thenComparingInt(CandidateEdge::left)
                    .thenComparingInt(CandidateEdge::right);
    /**
     * The highest detour permille comes first, then the shorter edge, then the lower key.
     */
    private static final Comparator<LoopEdge> LOOP_ORDER =
            Comparator.comparingInt(LoopEdge::detourPermille).reversed()
                    .thenComparingInt(value -> value.edge().length())
                    .thenComparingLong(value -> value.edge().key());

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    private record CoarseEdgeKey(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        private CoarseEdgeKey {
            Objects.requireNonNull(first, "first coarse edge point");
            Objects.requireNonNull(second, "second coarse edge point");
            // Swapping puts the lower point first, so (3,0)-(1,0) and (1,0)-(3,0) produce equal
            // keys.
            if (POINT_ORDER.compare(first, second) > 0) {
                RegionalSettlementPlan.Point swap = first;
                first = second;
                second = swap;
            }
            // This check runs after the swap, so an edge from a point to itself is rejected.
            if (first.equals(second)) throw new IllegalArgumentException("coarse edge needs two points");
        }
    }

    /**
     * No normalization happens here, so a route from A to B and one from B to A are distinct keys.
     */
    record RouteCacheKey(RegionalSettlementPlan.Point fromGateway, RegionalSettlementPlan.Point fromPort,
                         RegionalSettlementPlan.Point toGateway, RegionalSettlementPlan.Point toPort) {
        RouteCacheKey {
            Objects.requireNonNull(fromGateway, "cached route start gateway");
            Objects.requireNonNull(fromPort, "cached route start port");
            Objects.requireNonNull(toGateway, "cached route end gateway");
            Objects.requireNonNull(toPort, "cached route end port");
        }
    }

    /**
     * The three failure reasons reappear here beside a verified route and an authority error.
     */
    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }
}
