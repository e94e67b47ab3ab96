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
            // The cast to long comes before Math.abs because Math.abs(Integer.MIN_VALUE) overflows
            // to a negative int and would pass the border check.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Clearance and suitability must be non-negative; zero is allowed.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    /**
     * Returns the gap between two closed intervals, or 0 when they overlap or touch. For example,
     * [0, 5] and [8, 10] give 3. Widening to long keeps extreme int bounds from overflowing.
     */
    private static long intervalDistance(int firstMinimum, int firstMaximum, int secondMinimum, int secondMaximum) {
        if (firstMaximum < secondMinimum) return (long) secondMinimum - firstMaximum;
        if (secondMaximum < firstMinimum) return (long) firstMinimum - secondMaximum;
        return 0L;
    }

    /**
     * Unlike routableExactLocation, this also rejects mountain biomes.
     */
    private static boolean suitableExactLocation(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && !sample.mountainBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    // Like suitableExactLocation, but mountain biomes are allowed for routing.
    private static boolean routableExactLocation(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    private record Component(List<UsableCell> cells, long nearestAnchorSquared,
                             RegionalSettlementPlan.Point firstPoint) {
    }

    /**
     * Points order by x, then by z. The comparators below build on this for deterministic
     * tie-breaking.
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
     * Shortest candidates come first; ties fall to the left and then the right index.
     */
    private static final Comparator<CandidateEdge> CANDIDATE_ORDER =
            Comparator.comparingInt(CandidateEdge::length)
                    .thenComparingInt(CandidateEdge::left)
                    .thenComparingInt(CandidateEdge::right);
    /**
     * Larger detours come first, then shorter edges, then lower keys, so the order does not depend
     * on input order.
     */
    private static final Comparator<LoopEdge> LOOP_ORDER =
            Comparator.comparingInt(LoopEdge::detourPermille).reversed()
                    .thenComparingInt(value -> value.edge().length())
                    .thenComparingLong(value -> value.edge().key());

    private record TraderCandidate(UsableCell cell, int preferencePenalty, int middlePenalty, long tie) {
    }

    private record TraderPair(
            TraderCandidate first,
            TraderCandidate second,
            int preferencePenalty,
            int middlePenalty,
            int suitabilityScore,
            long tie) {
    }

    /**
     * The capital cell and the two regional cells chosen for traders.
     */
    private record TraderSites(
            UsableCell capital,
            UsableCell firstRegional,
            UsableCell secondRegional) {
    }

    private record CandidateEdge(int left, int right, int length, long key) {
    }

    /**
     * Lower penalties win, then higher suitability, then the tie value. The cell point ends the
     * chain, so distinct cells never compare equal.
     */
    private static final Comparator<TraderCandidate> TRADER_CANDIDATE_ORDER =
            Comparator.comparingInt(TraderCandidate::preferencePenalty)
                    .thenComparingInt(TraderCandidate::middlePenalty)
                    .thenComparing(Comparator.comparingInt(
                                    (TraderCandidate value) -> value.cell().suitabilityScore())
                            .reversed())
                    .thenComparingLong(TraderCandidate::tie)
                    .thenComparing(value -> value.cell().point(), POINT_ORDER);
    /**
     * Same order as single candidates, with both points as the last tie-breakers.
     */
    private static final Comparator<TraderPair> TRADER_PAIR_ORDER =
            Comparator.comparingInt(TraderPair::preferencePenalty)
                    .thenComparingInt(TraderPair::middlePenalty)
                    .thenComparing(Comparator.comparingInt(TraderPair::suitabilityScore)
                            .reversed())
                    .thenComparingLong(TraderPair::tie)
                    .thenComparing(value -> value.first().cell().point(), POINT_ORDER)
                    .thenComparing(value -> value.second().cell().point(), POINT_ORDER);

    private static final class RequiredRouteFailure extends RuntimeException {
        private final int left;
        private final int right;
        private final String fromId;
        private final String toId;
        private final RequiredRouteFailureReason reason;
        private final int rejectedEndpointOrdinal;
        private final RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness;

        private RequiredRouteFailure(
                int left,
                int right,
                String fromId,
                String toId,
                RequiredRouteFailureReason reason,
                int rejectedEndpointOrdinal,
                RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
            // The pair must have left < right, so each failing pair has one form; both ids must be
            // non-blank.
            if (left < 0 || right <= left || fromId == null || fromId.isBlank()
                    || toId == null || toId.isBlank()) {
                throw new IllegalArgumentException("invalid required-route failure");
            }
            this.left = left;
            this.right = right;
            this.fromId = fromId;
            this.toId = toId;
            this.reason = Objects.requireNonNull(reason, "required route failure reason");
            // A non-negative endpoint ordinal must appear with ENDPOINT_AUTHORITY_CHANGED and only
            // with it. Every other reason must pass a negative value such as -1.
            if ((reason == RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority failure may identify an endpoint");
            }
            this.rejectedEndpointOrdinal = rejectedEndpointOrdinal;
            // A reachability cut is kept only for COMPLETE_DISCONNECTED.
            if (reachabilityCutWitness != null
                    && reason != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            this.reachabilityCutWitness = reachabilityCutWitness;
        }

        private int left() { return left; }
        private int right() { return right; }
        private String fromId() { return fromId; }
        private String toId() { return toId; }
        private RequiredRouteFailureReason reason() { return reason; }
        private int rejectedEndpointOrdinal() { return rejectedEndpointOrdinal; }
        private RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness() {
            return reachabilityCutWitness;
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    private record CoarseEdgeKey(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        private CoarseEdgeKey {
            Objects.requireNonNull(first, "first coarse edge point");
            Objects.requireNonNull(second, "second coarse edge point");
            // Endpoints are put in POINT_ORDER, so (a, b) and (b, a) give the same key. Identical
            // points are rejected after the swap.
            if (POINT_ORDER.compare(first, second) > 0) {
                RegionalSettlementPlan.Point swap = first;
                first = second;
                second = swap;
            }
            if (first.equals(second)) throw new IllegalArgumentException("coarse edge needs two points");
        }
    }

    /**
     * Unlike CoarseEdgeKey, this key is not normalized, so a route stored from one gateway to
     * another does not match the reverse direction.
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

    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }

    private record RouteResolution(RouteResolutionStatus status,
                                   RegionalGridRoutePlanner.Route route,
                                   String detail,
                                   int rejectedEndpointOrdinal,
                                   RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
        private RouteResolution {
            Objects.requireNonNull(status, "regional route resolution status");
            // A null detail becomes an empty string, so detail is never null.
            detail = detail == null ? "" : detail;
            // A route is present exactly when the status is VERIFIED_ROUTE.
            if ((status == RouteResolutionStatus.VERIFIED_ROUTE) != (route != null)) {
                throw new IllegalArgumentException("only a verified regional route may carry route evidence");
            }
            if (reachabilityCutWitness != null
                    && status != RouteResolutionStatus.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            // Same pairing as in RequiredRouteFailure: a non-negative ordinal only with
            // ENDPOINT_AUTHORITY_CHANGED.
            if ((status == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority result may identify an endpoint");
            }
        }

        private static RouteResolution verified(RegionalGridRoutePlanner.Route route) {
            return new RouteResolution(
                    RouteResolutionStatus.VERIFIED_ROUTE,
                    Objects.requireNonNull(route, "verified regional route"),
                    "",
                    -1,
                    null);
        }

        private static RouteResolution completeDisconnected() {
            return completeDisconnected(null);
        }

        private static RouteResolution completeDisconnected(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            return new RouteResolution(
                    RouteResolutionStatus.COMPLETE_DISCONNECTED,
                    null,
                    "",
                    -1,
                    witness);
        }

        private static RouteResolution workLimit() {
            return new RouteResolution(RouteResolutionStatus.WORK_LIMIT, null, "", -1, null);
        }

        /**
         * The ordinal must be non-negative, or the constructor throws.
         */
        private static RouteResolution endpointAuthorityChanged(int rejectedEndpointOrdinal) {
            return new RouteResolution(
                    RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED,
                    null,
                    "routing seal invalidated a selected gateway stub",
                    rejectedEndpointOrdinal,
                    null);
        }

        private static RouteResolution authorityError(String detail) {
            return new RouteResolution(RouteResolutionStatus.AUTHORITY_ERROR, null, detail, -1, null);
        }
    }

    /**
     * Byte-bounded cache of accepted routes that evicts the oldest entries first.
     * A single route heavier than the entire budget is not cached rather than
     * allowed to evict everything else.
     */
    static final class AcceptedRouteCache {
        private static final long MODELED_ENTRY_BYTES = 512L;
        private static final long MODELED_POINT_BYTES = 96L;

        private final long maximumModeledBytes;
        private final LinkedHashMap<RouteCacheKey, WeightedRoute> routes = new LinkedHashMap<>();
        private long retainedModeledBytes;

        AcceptedRouteCache(long maximumModeledBytes) {
            if (maximumModeledBytes < 1L) {
                throw new IllegalArgumentException("accepted regional route cache byte budget must be positive");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        RegionalGridRoutePlanner.Route get(RouteCacheKey key) {
            WeightedRoute cached = routes.get(Objects.requireNonNull(key, "accepted regional route cache key"));
            return cached == null ? null : cached.route();
        }

        void putIfAbsent(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            Objects.requireNonNull(key, "accepted regional route cache key");
            Objects.requireNonNull(route, "accepted regional route");
            // A repeated key keeps the existing route and its place in eviction order.
            if (routes.containsKey(key)) return;

            long weight = modeledWeight(route);
            // A route heavier than the whole budget is skipped, so it never empties the cache.
            if (weight > maximumModeledBytes) return;
            // Eviction follows insertion order, because get never reorders this map. The loop
            // always ends: weight is at most the budget, so emptying the map is enough, and next()
            // is never called on an empty map.
            while (retainedModeledBytes + weight > maximumModeledBytes) {
                Iterator<Map.Entry<RouteCacheKey, WeightedRoute>> oldestIterator = routes.entrySet().iterator();
                Map.Entry<RouteCacheKey, WeightedRoute> oldest = oldestIterator.next();
                retainedModeledBytes -= oldest.getValue().modeledBytes();
                oldestIterator.remove();
            }
            routes.put(key, new WeightedRoute(route, weight));
            retainedModeledBytes += weight;
        }

        int size() { return routes.size(); }
        long retainedModeledBytes() { return retainedModeledBytes; }
        long maximumModeledBytes() { return maximumModeledBytes; }

        /**
         * A route with 10 center-line points weighs 512 + 96 * 10 = 1,472 modeled bytes. The exact
         * arithmetic throws ArithmeticException rather than wrapping on overflow.
         */
        static long modeledWeight(RegionalGridRoutePlanner.Route route) {
            return Math.addExact(
                    MODELED_ENTRY_BYTES,
                    Math.multiplyExact(
                            MODELED_POINT_BYTES,
                            Objects.requireNonNull(route, "accepted regional route").centerLine().size()));
        }

        private record WeightedRoute(RegionalGridRoutePlanner.Route route, long modeledBytes) {
        }
    }

    private static final class RouteAttemptContext {
        private final int nominalExactBudget;
        private final int expansionBudget;
        private final AcceptedRouteCache accepted =
                new AcceptedRouteCache(AcceptedRouteCache.MODELED_ENTRY_BYTES * 16_384L);
        private final Set<RouteCacheKey> optionalRejected = new HashSet<>();
        private int searches;
        private int maximumExpansions;
        private int totalExpansions;

        private RouteAttemptContext(int locationCount) {
            // Both budgets below scale with this count, so it is bounded to 1..15.
            if (locationCount < 1 || locationCount > 15) {
                throw new IllegalArgumentException("route attempt context needs 1..15 locations");
            }
            // For example, 5 locations allow 19 nominal searches and 750,000 expansions. At 15
            // locations, 3 * 15 + 4 = 49 is capped to 48, and 150,000 * 15 reaches the 2,250,000
            // cap exactly.
            this.nominalExactBudget = Math.min(48, 3 * locationCount + 4);
            this.expansionBudget = Math.min(2_250_000, 150_000 * locationCount);
        }

        // Returns the expansion allowance for the next search, or 0 when the budget is spent;
        // optional routes are also limited by the nominal search count.
        private int beginSearch(boolean requiredRoute) {
            // Required routes skip the nominal search count and stop only on spent expansions.
            // searches can therefore exceed nominalExactBudget, which publishedExactBudget
            // reports.
            if (!requiredRoute && searches >= nominalExactBudget) return 0;
            int remainingExpansions = expansionBudget - totalExpansions;
            // When the expansion budget is spent, required routes get 0 as well.
            if (remainingExpansions <= 0) return 0;
            searches++;
            // A single search gets at most 65,536 expansions, even when more of the total budget
            // remains.
            return Math.min(65_536, remainingExpansions);
        }

        private void accountExpansions(int expansions) {
            maximumExpansions = Math.max(maximumExpansions, expansions);
            // addExact throws rather than letting the running total wrap negative.
            totalExpansions = Math.addExact(totalExpansions, expansions);
        }

        private RegionalGridRoutePlanner.Route accepted(RouteCacheKey key) { return accepted.get(key); }
        private boolean optionalRejected(RouteCacheKey key) { return optionalRejected.contains(key); }
        private void accept(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            accepted.putIfAbsent(key, route);
        }
        private void rejectOptional(RouteCacheKey key) { optionalRejected.add(key); }
        private int optionalRejectedCount() { return optionalRejected.size(); }
        private int nominalExactBudget() { return nominalExactBudget; }
        private int publishedExactBudget() { return Math.max(nominalExactBudget, searches); }
        private int expansionBudget() { return expansionBudget; }
        private int searches() { return searches; }
        private int maximumExpansions() { return maximumExpansions; }
        private int totalExpansions() { return totalExpansions; }
    }

    private record LoopEdge(CandidateEdge edge, int detourPermille) {
    }

    private record RoutedEdge(CandidateEdge edge, RegionalGridRoutePlanner.Route route, boolean loop,
                              int detourPermille) {
    }

    private record PathStep(int node, int distance) {
    }
}
