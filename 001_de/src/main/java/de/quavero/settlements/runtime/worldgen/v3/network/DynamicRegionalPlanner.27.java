package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Plans the regional road graph: a spanning tree of exactly routed required edges, at most two
 * optional loop shortcuts, and paved and trail route types kept within length budgets.
 */
public final class DynamicRegionalPlanner {

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * left is always below right, and key comes from pairKey(left, right).
     */
    private record CandidateEdge(
            int left,
            int right,
            int length,
            long key
    ) {
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    record RouteCacheKey(
            RegionalSettlementPlan.Point fromGateway,
            RegionalSettlementPlan.Point fromPort,
            RegionalSettlementPlan.Point toGateway,
            RegionalSettlementPlan.Point toPort
    ) {
        /**
         * Null points are rejected when the key is built, so every cache lookup compares complete
         * endpoint sets.
         */
        RouteCacheKey {
            Objects.requireNonNull(fromGateway, "cached route start gateway");
            Objects.requireNonNull(fromPort, "cached route start port");
            Objects.requireNonNull(toGateway, "cached route end gateway");
            Objects.requireNonNull(toPort, "cached route end port");
        }
    }

    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }

    /**
     * detourPermille is the current tree path over the edge length, times 1000.
     */
    private record LoopEdge(CandidateEdge edge, int detourPermille) {
    }

    private record RoutedEdge(
            CandidateEdge edge,
            RegionalGridRoutePlanner.Route route,
            boolean loop,
            int detourPermille
    ) {
    }

    private static final Comparator<CandidateEdge> CANDIDATE_ORDER = Comparator.comparingInt(CandidateEdge::length)
            .thenComparingInt(CandidateEdge::left)
            .thenComparingInt(CandidateEdge::right);

    // Largest detour first, then shortest edge, then stable key order.
    private static final Comparator<LoopEdge> LOOP_ORDER = Comparator.comparingInt(LoopEdge::detourPermille).reversed()
            .thenComparingInt(value -> value.edge().length())
            .thenComparingLong(value -> value.edge().key());

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            boolean retryRequiredRouteFailure,
            RouteAttemptContext routeAttempts,
            boolean includeOptionalLoops
    ) {
        int count = locations.size();
        // Neighbour count per location, clamped to 1..6. For example, 4 locations give k = 3 and
        // 10 locations give k = 6.
        int k = Math.max(1, Math.min(6, count - 1));
        // Candidate graph: each location is joined to its k nearest neighbours.
        LinkedHashMap<Long, CandidateEdge> candidateEdges = new LinkedHashMap<>();
        for (int from = 0; from < count; from++) {
            int source = from;
            ArrayList<Integer> nearest = new ArrayList<>(count - 1);
            for (int to = 0; to < count; to++) {
                if (to != from) {
                    nearest.add(to);
                }
            }
            // Ties in distance are broken by location id, so the same input always yields the same
            // candidate set.
            nearest.sort(Comparator.comparingInt((Integer other) -> length(routePoint(locations.get(source)),
                    routePoint(locations.get(other)))).thenComparing(other -> locations.get(other).id()));
            for (int index = 0; index < Math.min(k, nearest.size()); index++) {
                putCandidate(candidateEdges, locations, from, nearest.get(index));
            }
        }
        ArrayList<CandidateEdge> candidates = new ArrayList<>(candidateEdges.values());
        candidates.sort(CANDIDATE_ORDER);
        // Budgets scale with the location count and are capped. For example, 10 locations give
        // 20000 paved and 12000 trail blocks, and 20 locations hit the caps of 30000 and 18000.
        int pavedBudget = Math.min(30000, 2000 * count);
        int trailBudget = Math.min(18000, 1200 * count);
        int nominalExactBudget = routeAttempts.nominalExactBudget();
        int expansionBudget = routeAttempts.expansionBudget();
        ArrayList<RoutedEdge> selectedRoutes = requiredRoutedTree(routingGrid, locations, candidates,
                retryRequiredRouteFailure, routeAttempts);
        assignRouteTypes(selectedRoutes, locations, pavedBudget, trailBudget);
        if (includeOptionalLoops) {
            HashSet<Long> selectedKeys = new HashSet<>();
            for (RoutedEdge routed : selectedRoutes) {
                selectedKeys.add(routed.edge().key());
            }
            Map<Long, RegionalGridRoutePlanner.Route> evaluatedLoopRoutes = new HashMap<>();
            // At most two optional loop edges are added, each one the best remaining shortcut.
            for (int iteration = 0; iteration < 2; iteration++) {
                ArrayList<LoopEdge> promising = new ArrayList<>();
                for (CandidateEdge candidate : candidates) {
                    if (selectedKeys.contains(candidate.key())) {
                        continue;
                    }
                    int existingPath = shortestRoutedPathLength(count, selectedRoutes, candidate.left(),
                            candidate.right());
                    // Skips pairs that the selected routes do not yet join.
                    if (existingPath == Integer.MAX_VALUE) {
                        continue;
                    }
                    // Detour in permille is the current tree path divided by the straight
                    // candidate length. For example, a path of 500 against a length of 200 gives
                    // 2500. The long arithmetic and the clamp keep a long path from overflowing
                    // int.
                    int estimatedDetour = (int) Math.min(Integer.MAX_VALUE, existingPath * 1000L / candidate.length());
                    // Only pairs whose current path is more than 1.6 times their straight length
                    // count as loop shortcuts.
                    if (estimatedDetour > 1600) {
                        promising.add(new LoopEdge(candidate, estimatedDetour));
                    }
                }
                promising.sort(LOOP_ORDER);
                RoutedEdge best = null;
                for (LoopEdge estimate : promising) {
                    CandidateEdge candidate = estimate.edge();
                    RegionalGridRoutePlanner.Route route = evaluatedLoopRoutes.get(candidate.key());
                    if (route == null) {
                        // New loop searches stop once the nominal exact budget is used up. Routes
                        // already evaluated in earlier iterations are still reconsidered, because
                        // the cache is checked first.
                        if (routeAttempts.searches() >= nominalExactBudget) {
                            break;
                        }
                        RouteResolution resolution = resolveRoute(routingGrid, locations, candidate, routeAttempts,
                                false);
                        // Running out of work ends this iteration's scan. A changed endpoint
                        // authority aborts the whole plan.
                        if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                            break;
                        }
                        if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                            throw endpointAuthorityFailure(candidate, locations, resolution.rejectedEndpointOrdinal());
                        }
                        route = resolution.route();
                        // A loop pair with no route is skipped and not cached here. Its rejection
                        // is remembered in the attempt context instead.
                        if (route == null) {
                            continue;
                        }
                        evaluatedLoopRoutes.put(candidate.key(), route);
                    }
                    int existingPath = shortestRoutedPathLength(count, selectedRoutes, candidate.left(),
                            candidate.right());
                    // The real routed length replaces the straight estimate. Because that length
                    // is usually longer, a promising candidate can fall back to 1600 permille or
                    // below and be dropped.
                    int actualDetour = (int) Math.min(Integer.MAX_VALUE,
                            existingPath * 1000L / route.centerlineLengthBlocks());
                    if (actualDetour <= 1600) {
                        continue;
                    }
                    RoutedEdge value = new RoutedEdge(candidate, route, true, actualDetour);
                    // The loop has to fit the budgets together with the routes already selected.
                    // Among the loops that fit, only one ordered strictly before the current best
                    // replaces it.
                    if (!fitsRouteBudgetsWithOptionalLoop(selectedRoutes, value, locations, pavedBudget, trailBudget)
                            || best != null && routedLoopOrder(value, best) >= 0) {
                        continue;
                    }
                    best = value;
                }
                // When no loop qualifies, the second iteration is skipped.
                if (best == null) {
                    break;
                }
                selectedRoutes.add(best);
                selectedKeys.add(best.edge().key());
            }
        }
        // Route types are assigned again after the loops are added, so the used totals below
        // reflect the final selection.
        Map<Long, RegionalSettlementPlan.RegionalRouteType> routeTypes = assignRouteTypes(selectedRoutes, locations,
                pavedBudget, trailBudget);
        int pavedUsed = 0;
        int trailUsed = 0;
        ArrayList<RegionalSettlementPlan.RegionalRoadEdge> output = new ArrayList<>(selectedRoutes.size());
        for (RoutedEdge routed : selectedRoutes) {
            RegionalSettlementPlan.RegionalRouteType routeType = routeTypes.get(routed.edge().key());
            if (routeType == RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD) {
                // addExact throws on int overflow instead of wrapping the used length.
                pavedUsed = Math.addExact(pavedUsed, routed.route().centerlineLengthBlocks());
            } else {
                trailUsed = Math.addExact(trailUsed, routed.route().centerlineLengthBlocks());
            }
            output.add(toOutput(routed, locations, routeType));
        }
        // Output is ordered by location ids, not by the order in which edges were selected.
        output.sort(Comparator.comparing(RegionalSettlementPlan.RegionalRoadEdge::fromLocationId)
                .thenComparing(RegionalSettlementPlan.RegionalRoadEdge::toLocationId));
        int publishedExactBudget = routeAttempts.publishedExactBudget();
        // The budgets are checked only after all routing is done. Exceeding either the search
        // count or the total expansions discards the finished graph.
        if (routeAttempts.searches() <= publishedExactBudget && routeAttempts.totalExpansions() <= expansionBudget) {
            return new RegionalSettlementPlan.RegionalRoadGraph(
                    k,
                    routingGrid.gridStepBlocks(),
                    output,
                    (int) selectedRoutes.stream().filter(RoutedEdge::loop).count(),
                    pavedBudget,
                    pavedUsed,
                    trailBudget,
                    trailUsed,
                    publishedExactBudget,
                    routeAttempts.searches(),
                    routeAttempts.maximumExpansions(),
                    expansionBudget,
                    routeAttempts.totalExpansions());
        }
        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                "regional exact-route or A-star budget exceeded");
    }

    // Prim-style spanning tree over the candidate graph, routing each frontier edge exactly.
    private static ArrayList<RoutedEdge> requiredRoutedTree(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            List<CandidateEdge> candidates,
            boolean retryRequiredRouteFailure,
            RouteAttemptContext routeAttempts
    ) {
        int count = locations.size();
        ArrayList<RoutedEdge> selected = new ArrayList<>(count - 1);
        boolean[] connected = new boolean[count];
        connected[0] = true;
        for (int connectedCount = 1; connectedCount < count; connectedCount++) {
            RoutedEdge next = null;
            boolean primaryFrontierSeen = false;
            for (CandidateEdge candidate : candidates) {
                // An edge crosses the cut only when exactly one of its endpoints is already
                // connected.
                if (connected[candidate.left()] == connected[candidate.right()]) {
                    continue;
                }
                primaryFrontierSeen = true;
                // Candidates are sorted shortest first, and the first crossing edge is decisive.
                // Any resolution other than a verified route throws; the next candidate is never
                // tried.
                RouteResolution resolution = resolveRoute(routingGrid, locations, candidate, routeAttempts, true);
                if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                    throw requiredRouteFailure(candidate, locations, RequiredRouteFailureReason.WORK_LIMIT, null);
                }
                if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                    throw endpointAuthorityFailure(candidate, locations, resolution.rejectedEndpointOrdinal());
                }
                if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "regional route authority rejected a sealed endpoint: route="
                            + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id()
                            + ";detail=" + resolution.detail());
                }
                RegionalGridRoutePlanner.Route route = resolution.route();
                if (route == null) {
                    // With the retry flag set, the failure carries the reachability cut witness so
                    // the caller can react. Without it, the plan fails outright.
                    if (retryRequiredRouteFailure) {
                        throw requiredRouteFailure(candidate, locations,
                                RequiredRouteFailureReason.COMPLETE_DISCONNECTED, resolution.reachabilityCutWitness());
                    }
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "a required endpoint pair is completely disconnected: route="
                            + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id());
                }
                // Tree edges are recorded with a detour of 1000 permille, meaning no detour.
                next = new RoutedEdge(candidate, route, false, 1000);
                break;
            }
            // When a crossing candidate was seen, the loop above either set next or threw, so this
            // fallback runs only when the k-nearest graph does not cross the cut at all.
            if (next == null && !primaryFrontierSeen) {
                // No k-nearest edge crosses the cut: fall back to the shortest edge of the complete cut.
                for (CandidateEdge candidate : completeCrossCutCandidates(locations, connected)) {
                    RouteResolution resolution = resolveRoute(routingGrid, locations, candidate, routeAttempts, true);
                    if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                        throw requiredRouteFailure(candidate, locations, RequiredRouteFailureReason.WORK_LIMIT, null);
                    }
                    if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                        throw endpointAuthorityFailure(candidate, locations, resolution.rejectedEndpointOrdinal());
                    }
                    if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                        throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "regional route authority rejected a sealed endpoint: route="
                                + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id()
                                + ";detail=" + resolution.detail());
                    }
                    RegionalGridRoutePlanner.Route route = resolution.route();
                    if (route == null) {
                        if (retryRequiredRouteFailure) {
                            throw requiredRouteFailure(candidate, locations,
                                    RequiredRouteFailureReason.COMPLETE_DISCONNECTED,
                                    resolution.reachabilityCutWitness());
                        }
                        throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "a required complete-cut endpoint pair is completely disconnected: route="
                                + locations.get(candidate.left()).id() + "->" + locations.get(candidate.right()).id());
                    }
                    next = new RoutedEdge(candidate, route, false, 1000);
                    break;
                }
            }
            if (next == null) {
                throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                        "the k-nearest candidate graph has no bounded routed frontier edge");
            }
            selected.add(next);
            CandidateEdge edge = next.edge();
            // The endpoint that was not yet connected joins the tree.
            int added = connected[edge.left()] ? edge.right() : edge.left();
            connected[added] = true;
        }
        return selected;
    }

    /**
     * Every pair split by the cut, sorted in the same order as the k-nearest candidates. This is
     * quadratic in the location count.
     */
    private static List<CandidateEdge> completeCrossCutCandidates(
            List<RegionalSettlementPlan.Location> locations,
            boolean[] connected
    ) {
        ArrayList<CandidateEdge> result = new ArrayList<>();
        for (int left = 0; left < locations.size(); left++) {
            for (int right = left + 1; right < locations.size(); right++) {
                if (connected[left] != connected[right]) {
                    result.add(new CandidateEdge(left, right,
                            length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                            pairKey(left, right)));
                }
            }
        }
        result.sort(CANDIDATE_ORDER);
        return List.copyOf(result);
    }

    private static RequiredRouteFailure requiredRouteFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            RequiredRouteFailureReason reason,
            RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness
    ) {
        return new RequiredRouteFailure(edge.left(), edge.right(), locations.get(edge.left()).id(),
                locations.get(edge.right()).id(), reason, -1, reachabilityCutWitness);
    }

    private static RequiredRouteFailure endpointAuthorityFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            int rejectedEndpointOrdinal
    ) {
        return new RequiredRouteFailure(edge.left(), edge.right(), locations.get(edge.left()).id(),
                locations.get(edge.right()).id(), RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED,
                rejectedEndpointOrdinal, null);
    }

    private static void putCandidate(
            Map<Long, CandidateEdge> candidates,
            List<RegionalSettlementPlan.Location> locations,
            int first,
            int second
    ) {
        // Endpoints are normalized to left < right, so both orders share one key. putIfAbsent
        // keeps the first edge stored.
        int left = Math.min(first, second);
        int right = Math.max(first, second);
        long key = pairKey(left, right);
        candidates.putIfAbsent(key, new CandidateEdge(left, right,
                length(routePoint(locations.get(left)), routePoint(locations.get(right))), key));
    }

    private static RegionalSettlementPlan.RegionalRoadEdge toOutput(
            RoutedEdge routed,
            List<RegionalSettlementPlan.Location> locations,
            RegionalSettlementPlan.RegionalRouteType routeType
    ) {
        CandidateEdge edge = routed.edge();
        return new RegionalSettlementPlan.RegionalRoadEdge(
                locations.get(edge.left()).id(),
                locations.get(edge.right()).id(),
                routeType,
                routed.route().centerLine(),
                routed.route().naturalFirstAirY(),
                routed.route().centerlineLengthBlocks(),
                routed.loop(),
                routed.detourPermille());
    }

    private static RouteResolution resolveRoute(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            CandidateEdge edge,
            RouteAttemptContext attempts,
            boolean requiredRoute
    ) {
        RegionalSettlementPlan.Location fromLocation = locations.get(edge.left());
        RegionalSettlementPlan.Location toLocation = locations.get(edge.right());
        RegionalSettlementPlan.Point from = routePoint(fromLocation);
        RegionalSettlementPlan.Point to = routePoint(toLocation);
        RouteCacheKey cacheKey = new RouteCacheKey(from, routePort(routingGrid, fromLocation), to,
                routePort(routingGrid, toLocation));
        // An accepted route is reused without a new search or any expansion accounting.
        RegionalGridRoutePlanner.Route cached = attempts.accepted(cacheKey);
        if (cached != null) {
            return RouteResolution.verified(cached);
        }
        // Optional pairs that were already found disconnected are not searched again. Required
        // routes always search, even after an optional rejection.
        if (!requiredRoute && attempts.optionalRejected(cacheKey)) {
            return RouteResolution.completeDisconnected();
        }
        int rejectedEndpointOrdinal;
        // A seal rejected by a routing-authority change is retried while every gateway stays authorized.
        do {
            int maximumExpansions = attempts.beginSearch(requiredRoute);
            // A zero expansion allowance means the attempt context grants no further search.
            if (maximumExpansions == 0) {
                return RouteResolution.workLimit();
            }
            RegionalGridRoutePlanner.Route route;
            try {
                route = gatewayAwareRoute(routingGrid, fromLocation, toLocation, maximumExpansions);
                if (route == null) {
                    return RouteResolution.authorityError("gateway or outward port is outside the routing authority");
                }
                attempts.accountExpansions(route.expansions());
            } catch (RegionalGridRoutePlanner.RouteException rejected) {
                // The charged expansions never exceed the allowance for this search.
                attempts.accountExpansions(Math.min(maximumExpansions, rejected.expansions()));
                return switch (routeFailureResolutionStatus(rejected.code())) {
                    // These two statuses are never produced by routeFailureResolutionStatus, so
                    // reaching either is an internal error.
                    case VERIFIED_ROUTE -> throw new IllegalStateException("a failed route cannot classify as verified");
                    case COMPLETE_DISCONNECTED -> {
                        if (!requiredRoute) {
                            attempts.rejectOptional(cacheKey);
                        }
                        yield RouteResolution.completeDisconnected(rejected.reachabilityCutWitness());
                    }
                    case WORK_LIMIT -> RouteResolution.workLimit();
                    case ENDPOINT_AUTHORITY_CHANGED ->
                            throw new IllegalStateException("a RouteException cannot classify an endpoint mutation");
                    case AUTHORITY_ERROR -> RouteResolution.authorityError(rejected.getMessage());
                };
            }
            // Only a sealed route is cached and returned. The route stored is the seal's route,
            // not the raw search result.
            RegionalGridRoutePlanner.RouteSeal seal = routingGrid.seal(route);
            if (seal.accepted()) {
                attempts.accept(cacheKey, seal.route());
                return RouteResolution.verified(seal.route());
            }
            // A rejection without an authority change is final and is not retried.
            if (!seal.authorityChanged()) {
                return RouteResolution.authorityError("route seal rejected without a novel routing-authority mutation: "
                        + seal.rejectionReason());
            }
            // Each retry starts a new counted search. The loop therefore ends either when a
            // gateway loses authorization or when beginSearch returns 0.
            rejectedEndpointOrdinal = firstUnauthorizedGatewayEndpoint(routingGrid, locations);
        } while (rejectedEndpointOrdinal < 0);
        return RouteResolution.endpointAuthorityChanged(rejectedEndpointOrdinal);
    }

    private static int firstUnauthorizedGatewayEndpoint(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations
    ) {
        for (int ordinal = 0; ordinal < locations.size(); ordinal++) {
            RegionalSettlementPlan.Location location = locations.get(ordinal);
            // Locations with an empty gateway are never reported.
            if (!location.gateway().isEmpty() && !gatewayStillAuthorized(routingGrid, location)) {
                return ordinal;
            }
        }
        return -1;
    }

    private static boolean gatewayStillAuthorized(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RegionalSettlementPlan.Location location
    ) {
        Objects.requireNonNull(routingGrid, "current gateway routing authority");
        Objects.requireNonNull(location, "current gateway location");
        RegionalSettlementPlan.Point gateway = routePoint(location);
        RegionalSettlementPlan.Point port = outwardPort(location, routingGrid.gridStepBlocks());
        // A gateway stays authorized only if both the gateway and its outward port sample on the
        // grid and the step between them is allowed.
        return routingGrid.sample(gateway) != null && routingGrid.sample(port) != null
                && routingGrid.allowsStep(gateway, port);
    }

    static RouteResolutionStatus routeFailureResolutionStatus(RegionalGridRoutePlanner.RouteFailureCode code) {
        // The switch is exhaustive, so adding a failure code fails compilation until it is mapped
        // here.
        return switch (Objects.requireNonNull(code, "regional route failure code")) {
            case NO_USABLE_ROUTE -> RouteResolutionStatus.COMPLETE_DISCONNECTED;
            case EXPANSION_BUDGET_EXCEEDED -> RouteResolutionStatus.WORK_LIMIT;
            case ENDPOINT_OUTSIDE_USABLE_GRID -> RouteResolutionStatus.AUTHORITY_ERROR;
        };
    }

    static RegionalGridRoutePlanner.Route resolveRouteForTest(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            int left,
            int right
    ) {
        Objects.requireNonNull(locations, "test regional route locations");
        // Requires 0 <= left < right < size. Uses a fresh attempt context with no shared cache and
        // resolves the pair as a required route.
        if (left >= 0 && right > left && right < locations.size()) {
            RouteResolution resolution = resolveRoute(
                    Objects.requireNonNull(routingGrid, "test regional routing grid"),
                    locations,
                    new CandidateEdge(left, right,
                            length(routePoint(locations.get(left)), routePoint(locations.get(right))),
                            pairKey(left, right)),
                    new RouteAttemptContext(locations.size()),
                    true);
            if (resolution.status() != RouteResolutionStatus.VERIFIED_ROUTE) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "TEST_ROUTE_RESOLUTION:" + resolution.status() + ";detail=" + resolution.detail());
            }
            return resolution.route();
        }
        throw new IllegalArgumentException("invalid test regional route endpoints");
    }
}
