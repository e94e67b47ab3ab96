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
    static int rejectedEndpointOrdinalAfterSealMutationForTest(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        List<RegionalSettlementPlan.Location> locations,
        int left,
        int right,
        boolean requiredRoute) {
        Objects.requireNonNull(locations, "test regional route locations");
        // Endpoints must satisfy 0 <= left < right < size, the same order pairKey is built with
        // below.
        if (left < 0 || right <= left || right >= locations.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        // A fresh attempt context keeps earlier attempts from affecting the outcome; any status
        // other than an endpoint authority change fails the test.
        RouteResolution resolution = resolveRoute(
            Objects.requireNonNull(routingGrid, "test regional routing grid"), locations,
            new CandidateEdge(left, right,
                length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                pairKey(left, right)),
            new RouteAttemptContext(locations.size()), requiredRoute);
        if (resolution.status() != RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
            throw new AssertionError(
                "test route did not expose an endpoint authority mutation: " + resolution.status());
        }
        return resolution.rejectedEndpointOrdinal();
    }

    static int negativeRouteCacheEntriesForTest(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        List<RegionalSettlementPlan.Location> locations,
        int left,
        int right,
        boolean requiredRoute) {
        Objects.requireNonNull(locations, "test regional route locations");
        if (left < 0 || right <= left || right >= locations.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        // The context is read only through its rejected-optional count; the resolution itself is
        // discarded.
        RouteAttemptContext attempts = new RouteAttemptContext(locations.size());
        resolveRoute(Objects.requireNonNull(routingGrid, "test regional routing grid"), locations,
            new CandidateEdge(left, right,
                length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                pairKey(left, right)),
            attempts, requiredRoute);
        return attempts.optionalRejectedCount();
    }

    private static RegionalGridRoutePlanner.Route gatewayAwareRoute(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        RegionalSettlementPlan.Location from,
        RegionalSettlementPlan.Location to,
        int maximumExpansions) {
        // Without gateways on both ends the route runs directly between the route points, with no
        // stubs or stub costs.
        if (from.gateway().isEmpty() || to.gateway().isEmpty()) {
            return RegionalGridRoutePlanner.plan(routingGrid, routePoint(from), routePoint(to),
                maximumExpansions);
        }
        int step = routingGrid.gridStepBlocks();
        RegionalSettlementPlan.Point fromGateway = routePoint(from);
        RegionalSettlementPlan.Point toGateway = routePoint(to);
        RegionalSettlementPlan.Point fromPort = outwardPort(from, step);
        RegionalSettlementPlan.Point toPort = outwardPort(to, step);
        UsableCell fromGatewayCell = routingGrid.sample(fromGateway);
        UsableCell fromPortCell = routingGrid.sample(fromPort);
        UsableCell toPortCell = routingGrid.sample(toPort);
        UsableCell toGatewayCell = routingGrid.sample(toGateway);
        // An unsampled stub cell or a blocked gateway-to-port step yields null rather than a
        // route, so no partial route is built through a closed gateway.
        if (fromGatewayCell == null || fromPortCell == null || toPortCell == null
            || toGatewayCell == null || !routingGrid.allowsStep(fromGateway, fromPort)
            || !routingGrid.allowsStep(toPort, toGateway)) {
            return null;
        }
        // The search runs only between the two outward ports; each gateway is joined to its port
        // by a one-step stub added around it below.
        RegionalGridRoutePlanner.Route middle = RegionalGridRoutePlanner.plan(routingGrid,
            fromPort, toPort, maximumExpansions);
        ArrayList<RegionalSettlementPlan.Point> centerLine =
            new ArrayList<>(middle.centerLine().size() + 2);
        centerLine.add(fromGateway);
        centerLine.addAll(middle.centerLine());
        centerLine.add(toGateway);
        // Heights line up with the center line: gateway surface heights at both ends, the middle
        // route's heights between.
        ArrayList<Integer> heights = new ArrayList<>(middle.naturalFirstAirY().size() + 2);
        heights.add(fromGatewayCell.surfaceY());
        heights.addAll(middle.naturalFirstAirY());
        heights.add(toGatewayCell.surfaceY());
        // The long casts keep the height differences from overflowing int before the absolute
        // value is taken.
        long stubRelief = Math.abs((long) fromGatewayCell.surfaceY() - fromPortCell.surfaceY())
            + Math.abs((long) toGatewayCell.surfaceY() - toPortCell.surfaceY());
        // Cost is the middle route plus one grid step per stub and eight per block of height
        // change across both stubs. For example, step 8 with stub rises of 2 and 0 adds 16 + 16 to
        // the middle cost.
        long weighted = Math.addExact(middle.weightedCost(), Math.addExact(
            Math.multiplyExact(2L, step), Math.multiplyExact(stubRelief, 8L)));
        return new RegionalGridRoutePlanner.Route(centerLine, heights,
            Math.addExact(middle.centerlineLengthBlocks(), Math.multiplyExact(2, step)),
            weighted, middle.expansions());
    }

    /**
     * One grid step beyond the route point along the gateway's outward direction; point (100,
     * 200), outward (1, 0) and step 8 give (108, 200). Throws when the location has no gateway.
     */
    private static RegionalSettlementPlan.Point outwardPort(
        RegionalSettlementPlan.Location location, int step) {
        LocalPlaceGateway.Outward outward = location.gateway().orElseThrow().outward();
        RegionalSettlementPlan.Point gateway = routePoint(location);
        return new RegionalSettlementPlan.Point(
            Math.addExact(gateway.x(), Math.multiplyExact(outward.stepX(), step)),
            Math.addExact(gateway.z(), Math.multiplyExact(outward.stepZ(), step)));
    }

    /**
     * Returns the key of the point sixteen blocks outward from the template's
     * gateway, placed at the given anchor.
     */
    private static long templateOutwardPortKey(
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
        RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(template, "regional route template");
        return outwardPortKey(template.gateway(), anchor);
    }

    static long outwardPortKeyForTest(
        LocalPlaceGateway gateway, RegionalSettlementPlan.Point anchor) {
        return outwardPortKey(gateway, anchor);
    }

    private static long outwardPortKey(
        LocalPlaceGateway gateway, RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        Objects.requireNonNull(anchor, "regional route template anchor");
        return outwardPortKey(gateway, anchor.x(), anchor.z());
    }

    /**
     * The port sits a fixed 16 blocks beyond the gateway, whatever the grid step. For example,
     * anchor (100, 50), relative gateway (3, -2) and outward (0, 1) give gateway (103, 48) and the
     * key of port (103, 64).
     */
    private static long outwardPortKey(
        LocalPlaceGateway gateway, int anchorX, int anchorZ) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        RegionalSettlementPlan.Point relativeGateway = gateway.relativePoint();
        LocalPlaceGateway.Outward outward = gateway.outward();
        int gatewayX = Math.addExact(anchorX, relativeGateway.x());
        int gatewayZ = Math.addExact(anchorZ, relativeGateway.z());
        int portX = Math.addExact(gatewayX,
            Math.multiplyExact(outward.stepX(), 16));
        int portZ = Math.addExact(gatewayZ,
            Math.multiplyExact(outward.stepZ(), 16));
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(portX, portZ);
    }

    private static RegionalSettlementPlan.Point routePort(
        RegionalGridRoutePlanner.RoutingGridView routingGrid,
        RegionalSettlementPlan.Location location) {
        // Without a gateway the port is the route point itself.
        return location.gateway().isPresent()
            ? outwardPort(location, routingGrid.gridStepBlocks())
            : routePoint(location);
    }

    static void requireFailedPortsSplit(
        RegionalGridRoutePlanner.ReachabilityCutWitness witness,
        RegionalSettlementPlan.Point sourcePort,
        RegionalSettlementPlan.Point unreachableTargetPort) {
        Objects.requireNonNull(witness, "failed-route reachability cut");
        Objects.requireNonNull(sourcePort, "failed-route source outward port");
        Objects.requireNonNull(unreachableTargetPort,
            "failed-route target outward port");
        // The cut must hold the source port and exclude the unreachable target port; otherwise the
        // failure evidence is inconsistent and this throws.
        if (!witness.contains(sourcePort) || witness.contains(unreachableTargetPort)) {
            throw new IllegalStateException(
                "exhausted reachability cut does not split its failed outward ports");
        }
    }

    private static RegionalSettlementPlan.Point routePoint(
        RegionalSettlementPlan.Location location) {
        // The route anchor wins over the location's center when present.
        return location.routeAnchor().map(RegionalRouteAnchor::worldPoint)
            .orElse(location.center());
    }

    /**
     * Assigns every route not touching a hamlet to the paved budget first. Hamlet
     * routes then use remaining paved budget, else the rural trail budget, by
     * their center-line length.
     */
    private static Map<Long, RegionalSettlementPlan.RegionalRouteType> assignRouteTypes(
        List<RoutedEdge> routes, List<RegionalSettlementPlan.Location> locations,
        int pavedBudget, int trailBudget) {
        // Pass order matters: every non-hamlet route claims paved budget before any hamlet route,
        // and hamlet routes are then served greedily in list order. For example, with paved 100
        // and trail 50, a non-hamlet 60 followed by hamlet routes 30, 20 and 40 gives: 30 paved
        // (90), 20 trail, and 40 fits neither and throws.
        HashMap<Long, RegionalSettlementPlan.RegionalRouteType> result = new HashMap<>();
        int paved = 0;
        int trail = 0;
        for (RoutedEdge routed : routes) {
            if (!touchesHamlet(routed.edge(), locations)) {
                int length = routed.route().centerlineLengthBlocks();
                paved = Math.addExact(paved, length);
                if (paved > pavedBudget) {
                    throw new PlanningException(
                        FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "required paved city/village routes exceed the regional budget");
                }
                result.put(routed.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
            }
        }
        for (RoutedEdge routed : routes) {
            if (touchesHamlet(routed.edge(), locations)) {
                int length = routed.route().centerlineLengthBlocks();
                if (paved + length <= pavedBudget) {
                    paved += length;
                    result.put(routed.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
                } else if (trail + length <= trailBudget) {
                    trail += length;
                    result.put(routed.edge().key(), RegionalSettlementPlan.RegionalRouteType.RURAL_TRAIL);
                } else {
                    throw new PlanningException(
                        FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "hamlet route fits neither paved nor rural centerline budget");
                }
            }
        }
        // Returns an unmodifiable copy; a key that appears twice is charged to the budget twice
        // and keeps the type of its last occurrence.
        return Map.copyOf(result);
    }

    /**
     * Reports whether the selected routes together with the optional loop still
     * fit the paved and trail budgets.
     */
    private static boolean fitsRouteBudgetsWithOptionalLoop(
        List<RoutedEdge> selectedRoutes, RoutedEdge optionalLoop,
        List<RegionalSettlementPlan.Location> locations, int pavedBudget, int trailBudget) {
        // Dry run of the assignment. A non-hamlet loop is charged in the first pass, so it can
        // push an existing hamlet route from paved to trail or make the whole set fail.
        ArrayList<RoutedEdge> prospective = new ArrayList<>(selectedRoutes.size() + 1);
        prospective.addAll(selectedRoutes);
        prospective.add(optionalLoop);
        try {
            assignRouteTypes(prospective, locations, pavedBudget, trailBudget);
            return true;
        } catch (PlanningException rejected) {
            // Only a budget overrun means the loop does not fit; any other planning failure
            // propagates.
            if (rejected.code() != FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED) {
                throw rejected;
            }
            return false;
        }
    }

    private static boolean touchesHamlet(
        CandidateEdge edge, List<RegionalSettlementPlan.Location> locations) {
        return locations.get(edge.left()).role() == RegionalSettlementPlan.LocationRole.HAMLET
            || locations.get(edge.right()).role() == RegionalSettlementPlan.LocationRole.HAMLET;
    }

    /** Higher detour first; shorter length and then the edge key break ties. */
    private static int routedLoopOrder(RoutedEdge left, RoutedEdge right) {
        // Arguments are swapped so larger detours sort first; the edge key makes the order total
        // when keys are distinct, keeping sorts deterministic.
        int detour = Integer.compare(right.detourPermille(), left.detourPermille());
        if (detour != 0) {
            return detour;
        }
        int length = Integer.compare(left.route().centerlineLengthBlocks(), right.route().centerlineLengthBlocks());
        if (length != 0) {
            return length;
        }
        return Long.compare(left.edge().key(), right.edge().key());
    }

    private static int shortestRoutedPathLength(
        int count, List<RoutedEdge> routes, int from, int to) {
        // Dijkstra over the routed edges as undirected links weighted by center-line length. Edge
        // endpoints must be below count.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (RoutedEdge routed : routes) {
            CandidateEdge edge = routed.edge();
            int length = routed.route().centerlineLengthBlocks();
            adjacency.get(edge.left()).add(new PathStep(edge.right(), length));
            adjacency.get(edge.right()).add(new PathStep(edge.left(), length));
        }
        int[] distances = new int[count];
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[from] = 0;
        PriorityQueue<PathStep> open = new PriorityQueue<>(
            Comparator.comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        open.add(new PathStep(from, 0));
        while (!open.isEmpty()) {
            PathStep current = open.remove();
            // Entries superseded by a shorter distance stay in the queue and are skipped here.
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            if (current.node() == to) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int distance = Math.addExact(current.distance(), next.distance());
                if (distance < distances[next.node()]) {
                    distances[next.node()] = distance;
                    open.add(new PathStep(next.node(), distance));
                }
            }
        }
        // An unreachable target yields Integer.MAX_VALUE; from equal to to yields 0.
        return Integer.MAX_VALUE;
    }

    private static int shortestPathLength(
        int count, List<CandidateEdge> tree, List<LoopEdge> loops, int from, int to) {
        // Same search, but over tree and loop candidate edges weighted by their candidate length
        // rather than routed length.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (CandidateEdge edge : tree) {
            addPathEdge(adjacency, edge);
        }
        for (LoopEdge loop : loops) {
            addPathEdge(adjacency, loop.edge());
        }
        int[] distances = new int[count];
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[from] = 0;
        PriorityQueue<PathStep> open = new PriorityQueue<>(
            Comparator.comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        open.add(new PathStep(from, 0));
        while (!open.isEmpty()) {
            PathStep current = open.remove();
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            if (current.node() == to) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int distance = current.distance() + next.distance();
                if (distance < distances[next.node()]) {
                    distances[next.node()] = distance;
                    open.add(new PathStep(next.node(), distance));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static void addPathEdge(List<List<PathStep>> adjacency, CandidateEdge edge) {
        adjacency.get(edge.left()).add(new PathStep(edge.right(), edge.length()));
        adjacency.get(edge.right()).add(new PathStep(edge.left(), edge.length()));
    }

    private static int length(RegionalSettlementPlan.Point left, RegionalSettlementPlan.Point right) {
        // Rounds the distance up and never returns less than 1, so coincident points still get a
        // positive length; 10.2 gives 11.
        return Math.max(1, (int) Math.ceil(left.distance(right)));
    }

    /**
     * Rounds up only for a non-negative value and positive divisor; ceilDiv(17, 16) is 2.
     */
    private static int ceilDiv(int value, int divisor) { return (value + divisor - 1) / divisor; }

    private static long pairKey(int left, int right) {
        // Left fills the high 32 bits and right the low 32; the mask stops a negative right from
        // sign-extending over left. pairKey(2, 5) is 0x0000000200000005.
        return ((long) left << 32) ^ (right & 0xFFFFFFFFL);
    }

    private static long tie(ZoneGrid input, RegionalSettlementPlan.Point point, int ordinal) {
        return tie(input, point.x(), point.z(), ordinal);
    }

    static long tie(ZoneGrid input, int x, int z, int ordinal) {
        // Seed, zone progression, ordinal and point are each spread by a multiplier before
        // xor-ing, so the same inputs always give the same tie value.
        return mix64(input.worldSeed() ^ input.zone().progressionIndex() * -7046029254386353131L
            ^ ordinal * -3335678366873096957L ^ pointSalt(x, z));
    }

    private static long pointSalt(RegionalSettlementPlan.Point point) {
        return pointSalt(point.x(), point.z());
    }

    private static long pointSalt(int x, int z) {
        return x * -7723592293110705685L ^ z * 3935559000370003845L;
    }

    private static long mix64(long value) {
        // Each xor-shift and each multiplication by an odd constant is invertible, so distinct
        // inputs stay distinct while their bits are spread.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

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
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Compared as long so Math.abs cannot overflow on Integer.MIN_VALUE; the limit is the
            // platform's 30,000,000 block world border on either side.
            if (Math.abs((long) point.x()) > 30000000L
                || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Clearance and suitability must be non-negative; surface height is not checked.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record CandidateEdge(int left, int right, int length, long key) {
    }

    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }

    private record LoopEdge(CandidateEdge edge, int detourPermille) {
    }

    private record RoutedEdge(
        CandidateEdge edge, RegionalGridRoutePlanner.Route route, boolean loop, int detourPermille) {
    }

    private record PathStep(int node, int distance) {
    }

    public static final class PlanningException extends IllegalStateException {
        private final FailureCode code;
        private final int maximumUnservedDistanceBlocks;
        private final RegionalSettlementPlan.Point farthestUnservedPoint;
        private final long usableAreaBlocks;
        private final String detail;
        private final ExactNonTraderFailureEvidence exactNonTraderFailureEvidence;
        private final boolean completeOrdinaryAuthorityExhausted;
        private final boolean completeRequiredNonTraderAuthorityExhausted;

        private PlanningException(FailureCode code, int maximumUnservedDistanceBlocks, String detail) {
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail, null);
        }

        private PlanningException(FailureCode code, int maximumUnservedDistanceBlocks,
            String detail, ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail,
                exactNonTraderFailureEvidence);
        }

        private PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint,
                usableAreaBlocks, detail, null);
        }

        private PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail,
            ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint,
                usableAreaBlocks, detail, exactNonTraderFailureEvidence, false);
        }

        PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail,
            ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
            boolean completeOrdinaryAuthorityExhausted) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint,
                usableAreaBlocks, detail, exactNonTraderFailureEvidence,
                completeOrdinaryAuthorityExhausted, false);
        }

        PlanningException(
            FailureCode code,
            int maximumUnservedDistanceBlocks,
            RegionalSettlementPlan.Point farthestUnservedPoint,
            long usableAreaBlocks,
            String detail,
            ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
            boolean completeOrdinaryAuthorityExhausted,
            boolean completeRequiredNonTraderAuthorityExhausted) {
            // The message is the code name, a colon and the detail. Chained constructors default
            // the point to null, the area to -1, the evidence to null and both flags to false.
            super(Objects.requireNonNull(code, "failure code").name() + ": " + detail);
            this.code = code;
            this.maximumUnservedDistanceBlocks = maximumUnservedDistanceBlocks;
            this.farthestUnservedPoint = farthestUnservedPoint;
            this.usableAreaBlocks = usableAreaBlocks;
            this.detail = detail;
            this.exactNonTraderFailureEvidence = exactNonTraderFailureEvidence;
            this.completeOrdinaryAuthorityExhausted = completeOrdinaryAuthorityExhausted;
            this.completeRequiredNonTraderAuthorityExhausted =
                completeRequiredNonTraderAuthorityExhausted;
        }

        public FailureCode code() { return code; }
        public int maximumUnservedDistanceBlocks() { return maximumUnservedDistanceBlocks; }
        /**
         * Absent when the failure carried no point.
         */
        public Optional<RegionalSettlementPlan.Point> farthestUnservedPoint() {
            return Optional.ofNullable(farthestUnservedPoint);
        }
        public long usableAreaBlocks() { return usableAreaBlocks; }

        ExactNonTraderFailureEvidence exactNonTraderFailureEvidence() {
            return exactNonTraderFailureEvidence;
        }

        boolean completeOrdinaryAuthorityExhausted() {
            return completeOrdinaryAuthorityExhausted;
        }

        boolean completeRequiredNonTraderAuthorityExhausted() {
            return completeRequiredNonTraderAuthorityExhausted;
        }

        private PlanningException withCompleteOrdinaryAuthorityExhausted(boolean exhausted) {
            // Returns this when the flag already matches; otherwise a copy differing only in that
            // flag, so the other exhaustion flag and all evidence carry over.
            if (completeOrdinaryAuthorityExhausted == exhausted) {
                return this;
            }
            return new PlanningException(code, maximumUnservedDistanceBlocks,
                farthestUnservedPoint, usableAreaBlocks, detail, exactNonTraderFailureEvidence,
                exhausted, completeRequiredNonTraderAuthorityExhausted);
        }
    }
}
