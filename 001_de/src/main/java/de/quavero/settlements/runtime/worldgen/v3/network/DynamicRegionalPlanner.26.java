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
            // The coordinates are widened to long because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass the border check.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record Component(List<UsableCell> cells, long nearestAnchorSquared, RegionalSettlementPlan.Point firstPoint) {}

    /**
     * A selected C3 connected component of at least seven cells, together with whether it came
     * from the certified routing fallback and whether the evidence behind it is exhaustive.
     */
    record C3ConnectedComponentSelection(List<UsableCell> cells, boolean certifiedRoutingFallback, boolean exhaustive) {
        C3ConnectedComponentSelection {
            cells = cells == null ? List.of() : List.copyOf(cells);
            // A selection that did not come from the certified fallback must rest on exhaustive
            // evidence. Every selection needs at least seven cells.
            if (cells.size() < 7 || !certifiedRoutingFallback && !exhaustive) {
                throw new IllegalArgumentException("invalid C3 connected-component selection evidence");
            }
        }
    }

    private record Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

    private record TraderCandidate(
            UsableCell cell,
            int preferencePenalty,
            int middlePenalty,
            long tie
    ) {}

    private record TraderPair(
            TraderCandidate first,
            TraderCandidate second,
            int preferencePenalty,
            int middlePenalty,
            int suitabilityScore,
            long tie
    ) {}

    private record TraderSites(UsableCell capital, UsableCell firstRegional, UsableCell secondRegional) {}

    private record CoarseEdgeKey(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        private CoarseEdgeKey {
            first = Objects.requireNonNull(first, "first coarse edge point");
            second = Objects.requireNonNull(second, "second coarse edge point");
            // Points are put in POINT_ORDER so that (a, b) and (b, a) give the same cache key, and
            // each coarse edge is sampled only once.
            if (POINT_ORDER.compare(first, second) > 0) {
                RegionalSettlementPlan.Point swap = first;
                first = second;
                second = swap;
            }
            if (first.equals(second)) {
                throw new IllegalArgumentException("coarse edge needs two points");
            }
        }
    }

    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x).thenComparingInt(RegionalSettlementPlan.Point::z);
    private static final Comparator<UsableCell> CELL_ORDER = Comparator.comparing(UsableCell::point, POINT_ORDER);
    /**
     * Ranks more cells first, then the smaller squared distance to the preferred capital, then the
     * smaller first point. Both reversals make "smaller" rank higher, so max() picks the best and
     * a reversed sort puts the best first.
     */
    private static final Comparator<Component> C3_COMPONENT_SELECTION_ORDER =
            Comparator.comparingInt((Component value) -> value.cells().size())
                    .thenComparing(Comparator.comparingLong(Component::nearestAnchorSquared).reversed())
                    .thenComparing(Component::firstPoint, POINT_ORDER.reversed());


    static C3ConnectedComponentSelection selectC3ConnectedComponentWithEvidence(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        input = Objects.requireNonNull(input, "C3 connected-component grid");
        if (routingGrid == null) {
            return new C3ConnectedComponentSelection(selectConnectedComponent(input, null), false, true);
        }
        // The routing step must divide the grid step so that walking from a cell to its neighbour
        // in routing steps lands exactly on it. For example, 64 and 16 give four samples per edge.
        // With 64 and 24, safeC3CoarseEdge would step past the neighbour and keep going until
        // addExact throws.
        if (input.gridStepBlocks() % routingGrid.gridStepBlocks() != 0) {
            throw new IllegalArgumentException("C3 coarse connectivity requires a routing step that divides the grid");
        }
        Component direct = largestConnectedComponent(input, routingGrid);
        if (direct.cells().size() >= 7) {
            return new C3ConnectedComponentSelection(direct.cells(), false, true);
        }
        RegionalGridRoutePlanner.CertifiedSiteComponents certified =
                routingGrid.certifiedSiteComponents(input.cells(), 10, 15);
        if (certified == null) {
            throw insufficientConnectedCandidates();
        }
        Component curved = largestCertifiedSiteComponent(input, certified);
        if (curved == null || curved.cells().size() < 7) {
            throw insufficientConnectedCandidates();
        }
        // The certified flag lets the record accept evidence that is not exhaustive. The flag from
        // the evidence is passed through unchanged.
        return new C3ConnectedComponentSelection(curved.cells(), true, certified.exhaustive());
    }

    private static List<UsableCell> selectConnectedComponent(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Component selected = largestConnectedComponent(input, routingGrid);
        if (selected.cells().size() < 7) {
            throw insufficientConnectedCandidates();
        }
        return selected.cells();
    }

    private static Component largestConnectedComponent(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        HashMap<RegionalSettlementPlan.Point, UsableCell> remaining = new HashMap<>();
        for (UsableCell cell : input.cells()) {
            remaining.put(cell.point(), cell);
        }
        ArrayList<Component> components = new ArrayList<>();
        // The edge cache is shared across all components because an edge's safety does not depend
        // on which search reaches it.
        HashMap<CoarseEdgeKey, Boolean> safeEdges = new HashMap<>();
        while (!remaining.isEmpty()) {
            // Starting each search from the smallest remaining point makes the components
            // independent of HashMap iteration order.
            RegionalSettlementPlan.Point start = remaining.keySet().stream().min(POINT_ORDER).orElseThrow();
            ArrayDeque<RegionalSettlementPlan.Point> open = new ArrayDeque<>();
            ArrayList<UsableCell> cells = new ArrayList<>();
            open.add(start);
            while (!open.isEmpty()) {
                RegionalSettlementPlan.Point point = open.removeFirst();
                UsableCell cell = remaining.remove(point);
                // A point can be queued twice before it is removed, so the second visit is
                // skipped.
                if (cell == null) {
                    continue;
                }
                cells.add(cell);
                int step = input.gridStepBlocks();
                for (RegionalSettlementPlan.Point neighbour : List.of(
                        new RegionalSettlementPlan.Point(point.x() - step, point.z()),
                        new RegionalSettlementPlan.Point(point.x() + step, point.z()),
                        new RegionalSettlementPlan.Point(point.x(), point.z() - step),
                        new RegionalSettlementPlan.Point(point.x(), point.z() + step)
                )) {
                    if (remaining.containsKey(neighbour)
                            && (routingGrid == null || safeEdges.computeIfAbsent(
                                    new CoarseEdgeKey(point, neighbour),
                                    ignored -> safeC3CoarseEdge(routingGrid, point, neighbour)))) {
                        open.add(neighbour);
                    }
                }
            }
            // Sorting makes the first point the smallest, which is the last tie-break in
            // C3_COMPONENT_SELECTION_ORDER.
            cells.sort(CELL_ORDER);
            long nearestAnchor = cells.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(input.preferredCapital()))
                    .min()
                    .orElseThrow();
            components.add(new Component(List.copyOf(cells), nearestAnchor, cells.getFirst().point()));
        }
        // With no input cells there is no component, and orElseThrow raises NoSuchElementException
        // rather than a PlanningException.
        return selectLargestComponent(components);
    }

    private static Component largestCertifiedSiteComponent(
            ZoneGrid input,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified) {
        List<Component> components = certifiedSiteComponents(input, certified);
        return components.isEmpty() ? null : components.getFirst();
    }

    static List<List<UsableCell>> orderedC3CertifiedSiteComponents(
            ZoneGrid input,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified) {
        certified = Objects.requireNonNull(certified, "certified C3 site components");
        List<Component> components = certifiedSiteComponents(input, certified);
        // Evidence that is not exhaustive is accepted only when a single component holds every
        // input cell.
        boolean allRequestedSitesUnified = components.size() == 1
                && components.getFirst().cells().size() == input.cells().size();
        if (!certified.exhaustive() && !allRequestedSitesUnified) {
            throw new IllegalArgumentException(
                    "ordered C3 component enumeration requires exhaustive or all-unified evidence");
        }
        return components.stream()
                .filter(component -> component.cells().size() >= 7)
                .map(Component::cells)
                .toList();
    }

    private static List<Component> certifiedSiteComponents(
            ZoneGrid input,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified) {
        // LinkedHashMap keeps components in first-seen order, and the stable sort below leaves
        // equally ranked ones in that order. Cells with id 0 belong to no component.
        LinkedHashMap<Integer, ArrayList<UsableCell>> grouped = new LinkedHashMap<>();
        for (UsableCell cell : input.cells()) {
            int componentId = certified.componentId(cell.point().x(), cell.point().z());
            if (componentId < 0) {
                throw new IllegalStateException("negative certified routing component id");
            }
            if (componentId == 0) {
                continue;
            }
            grouped.computeIfAbsent(componentId, ignored -> new ArrayList<>()).add(cell);
        }
        ArrayList<Component> components = new ArrayList<>(grouped.size());
        for (ArrayList<UsableCell> cells : grouped.values()) {
            cells.sort(CELL_ORDER);
            long nearestAnchor = cells.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(input.preferredCapital()))
                    .min()
                    .orElseThrow();
            components.add(new Component(List.copyOf(cells), nearestAnchor, cells.getFirst().point()));
        }
        // After the reversed sort, the best-ranked component comes first.
        components.sort(C3_COMPONENT_SELECTION_ORDER.reversed());
        return List.copyOf(components);
    }

    private static Component selectLargestComponent(List<Component> components) {
        return components.stream().max(C3_COMPONENT_SELECTION_ORDER).orElseThrow();
    }

    private static PlanningException insufficientConnectedCandidates() {
        return new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                "the largest connected analytical land component has fewer than seven cells");
    }

    static boolean safeC3CoarseEdge(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second) {
        int dx = Integer.compare(second.x(), first.x());
        int dz = Integer.compare(second.z(), first.z());
        // dx and dz are each -1, 0 or 1, so only axis-aligned edges can be walked.
        if (dx != 0 && dz != 0) {
            return false;
        }
        int step = routingGrid.gridStepBlocks();
        RegionalSettlementPlan.Point cursor = first;
        UsableCell previous = routingGrid.sample(cursor);
        if (previous == null) {
            return false;
        }
        while (!cursor.equals(second)) {
            cursor = new RegionalSettlementPlan.Point(
                    Math.addExact(cursor.x(), Math.multiplyExact(dx, step)),
                    Math.addExact(cursor.z(), Math.multiplyExact(dz, step)));
            UsableCell current = routingGrid.sample(cursor);
            // An edge is rejected when a routing sample is missing or when two consecutive samples
            // differ in surface height by more than 10 blocks. For example, heights of 64 and 75
            // differ by 11 and fail.
            if (current == null || Math.abs((long) current.surfaceY() - previous.surfaceY()) > 10L) {
                return false;
            }
            previous = current;
        }
        return true;
    }

    private static TraderSites chooseTraderSites(ZoneGrid input, List<UsableCell> cells) {
        // Up to 64 capital candidates are taken: nearest to the preferred capital first, then
        // higher suitability, then the seeded tie value. Each is tried against at most 512
        // traders.
        List<UsableCell> capitals = cells.stream()
                .filter(cell -> siteEligible(cell, RegionalSettlementPlan.LocationRole.CAPITAL))
                .sorted(Comparator.comparingLong((UsableCell cell) ->
                                cell.point().squaredDistance(input.preferredCapital()))
                        .thenComparing(Comparator.comparingInt(UsableCell::suitabilityScore).reversed())
                        .thenComparingLong(cell -> tie(input, cell.point(), 0)))
                .limit(64L)
                .toList();
        if (capitals.isEmpty()) {
            throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                    "no capital candidate carries its local envelope and 384-block halo");
        }
        for (UsableCell capital : capitals) {
            TraderPair pair = chooseTraderPair(input, cells, capital);
            if (pair != null) {
                return new TraderSites(capital, pair.first().cell(), pair.second().cell());
            }
        }
        throw new PlanningException(FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                "no feasible capital plus two regional traders was found within the fixed 64x512 triplet candidate budget");
    }

    private static TraderPair chooseTraderPair(ZoneGrid input, List<UsableCell> cells, UsableCell capital) {
        ArrayList<TraderCandidate> candidates = new ArrayList<>();
        for (UsableCell cell : cells) {
            if (!siteEligible(cell, RegionalSettlementPlan.LocationRole.TRADER_TOWN) || capital.point().equals(cell.point())) {
                continue;
            }
            int gap = envelopeGap(cell.point(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                    capital.point(), RegionalSettlementPlan.LocationRole.CAPITAL);
            // Trader envelopes must be at least 1,000 blocks apart from the capital envelope and
            // from each other.
            if (gap < 1_000) {
                continue;
            }
            candidates.add(new TraderCandidate(cell, preferencePenalty(gap), Math.abs(gap - 2_000), tie(input, cell.point(), 1)));
        }
        candidates.sort(TRADER_CANDIDATE_ORDER);
        // Candidates are cut to 512 after sorting, which bounds the pair loop to 512*511/2 =
        // 130,816 pairs per capital.
        if (candidates.size() > 512) {
            candidates.subList(512, candidates.size()).clear();
        }
        TraderPair best = null;
        for (int left = 0; left < candidates.size(); left++) {
            for (int right = left + 1; right < candidates.size(); right++) {
                TraderCandidate first = candidates.get(left);
                TraderCandidate second = candidates.get(right);
                int pairGap = envelopeGap(first.cell().point(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                        second.cell().point(), RegionalSettlementPlan.LocationRole.TRADER_TOWN);
                if (pairGap < 1_000) {
                    continue;
                }
                // The penalties are summed with addExact, so an overflow throws
                // ArithmeticException instead of wrapping.
                TraderPair value = new TraderPair(first, second,
                        Math.addExact(Math.addExact(first.preferencePenalty(), second.preferencePenalty()), preferencePenalty(pairGap)),
                        Math.addExact(Math.addExact(first.middlePenalty(), second.middlePenalty()), Math.abs(pairGap - 2_000)),
                        Math.addExact(first.cell().suitabilityScore(), second.cell().suitabilityScore()),
                        first.tie() ^ Long.rotateLeft(second.tie(), 17));
                // Only a strictly better pair replaces the current one, so among equal pairs the
                // earliest found is kept.
                if (best == null || TRADER_PAIR_ORDER.compare(value, best) < 0) {
                    best = value;
                }
            }
        }
        return best;
    }

    /**
     * The penalty is zero for gaps from 1,500 to 2,500 and grows linearly outside that band. For
     * example, a gap of 1,200 gives 300, and a gap of 2,800 also gives 300.
     */
    private static int preferencePenalty(int gap) {
        if (gap < 1_500) {
            return 1_500 - gap;
        }
        return gap > 2_500 ? gap - 2_500 : 0;
    }

    private static UsableCell chooseFarthestSite(ZoneGrid input,
                                                 List<UsableCell> cells,
                                                 List<RegionalSettlementPlan.Location> selected,
                                                 RegionalSettlementPlan.LocationRole role,
                                                 int ordinal) {
        return cells.stream()
                .filter(cell -> siteEligible(cell, role))
                .filter(cell -> locationSeparated(cell.point(), role, selected))
                .max(Comparator.comparingInt((UsableCell cell) -> distanceToNearestEnvelope(cell.point(), selected))
                        .thenComparingInt(UsableCell::suitabilityScore)
                        .thenComparingLong(cell -> tie(input, cell.point(), ordinal)))
                .orElseThrow(() -> new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                        "no additional role-eligible location candidate remains"));
    }

    private static boolean siteEligible(UsableCell cell, RegionalSettlementPlan.LocationRole role) {
        // The envelope must be clear of water plus a 384-block halo.
        return cell.inlandClearanceBlocks() >= role.envelopeRadiusBlocks() + 384;
    }

    private static boolean locationSeparated(RegionalSettlementPlan.Point point,
                                             RegionalSettlementPlan.LocationRole role,
                                             List<RegionalSettlementPlan.Location> locations) {
        for (RegionalSettlementPlan.Location existing : locations) {
            int gap = envelopeGap(point, role, existing.center(), existing.role());
            // Envelopes of different locations must be at least 96 blocks apart.
            if (gap < 96) {
                return false;
            }
        }
        return true;
    }

    private static int envelopeGap(RegionalSettlementPlan.Point a,
                                   RegionalSettlementPlan.LocationRole aRole,
                                   RegionalSettlementPlan.Point b,
                                   RegionalSettlementPlan.LocationRole bRole) {
        // The result is negative when envelopes overlap. For example, a center distance of 1,500.7
        // with radii 200 and 100 gives floor(1,200.7) = 1,200.
        return (int) Math.floor(a.distance(b) - aRole.envelopeRadiusBlocks() - bRole.envelopeRadiusBlocks());
    }

    private static RegionalSettlementPlan.Location location(ZoneGrid input,
                                                            UsableCell cell,
                                                            RegionalSettlementPlan.LocationRole role,
                                                            RegionalSettlementPlan.TraderRole traderRole,
                                                            int ordinal) {
        // Multiplication binds tighter than ^, so each term is scaled before mixing. The identity
        // depends only on the seed, the zone progression index, the ordinal and the point.
        long identity = mix64(input.worldSeed() ^ input.zone().progressionIndex() * -7046029254386353131L
                ^ ordinal * -3335678366873096957L
                ^ pointSalt(cell.point()));
        int plotRange = role.maximumPlots() - role.minimumPlots() + 1;
        // floorMod keeps the offset non-negative, so the count stays between the minimum and the
        // maximum. For example, minimum 3 and maximum 6 give a range of 4 and a count from 3 to 6.
        int plotCount = role.minimumPlots() + Math.floorMod((int) (identity >>> 32), plotRange);
        // The identity is printed unsigned in base 36, so negative longs still give a digit
        // string.
        String id = input.zone().serializedName() + "_location_" + ordinal + "_" + Long.toUnsignedString(identity, 36);
        return new RegionalSettlementPlan.Location(id, cell.point(), cell.surfaceY(),
                role.envelopeRadiusBlocks(), cell.inlandClearanceBlocks(), role, traderRole, plotCount);
    }

    private static Coverage coverage(List<UsableCell> cells, List<RegionalSettlementPlan.Location> locations) {
        int maximum = 0;
        // The cell list must not be empty. If several cells share the maximum distance, including
        // the case where all are 0, the smallest point by POINT_ORDER is reported.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        for (UsableCell cell : cells) {
            int distance = distanceToNearestEnvelope(cell.point(), locations);
            if (distance > maximum || distance == maximum && POINT_ORDER.compare(cell.point(), farthest) < 0) {
                maximum = distance;
                farthest = cell.point();
            }
        }
        return new Coverage(maximum, farthest);
    }

    private static int distanceToNearestEnvelope(RegionalSettlementPlan.Point point,
                                                 List<RegionalSettlementPlan.Location> locations) {
        // An empty location list yields Integer.MAX_VALUE.
        int minimum = Integer.MAX_VALUE;
        for (RegionalSettlementPlan.Location location : locations) {
            // Points inside an envelope count as 0. For example, a center distance of 250.2 with
            // radius 200 gives ceil(250.2) - 200 = 51.
            int distance = Math.max(0, (int) Math.ceil(point.distance(location.center())) - location.envelopeRadiusBlocks());
            minimum = Math.min(minimum, distance);
        }
        return minimum;
    }

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(
            ZoneGrid input,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        return roadGraph(input, routingGrid, locations, false, new RouteAttemptContext(locations.size()), true);
    }

    static RegionalSettlementPlan.RegionalRoadGraph requiredRoadGraphForTest(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        // The test entry passes a null zone grid and false as the last argument.
        return roadGraph(null, routingGrid, locations, false, new RouteAttemptContext(locations.size()), false);
    }

}
