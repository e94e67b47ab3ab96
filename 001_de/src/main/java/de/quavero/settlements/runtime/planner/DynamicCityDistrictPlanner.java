/*
 * Turns a seed and a grid cell size into a settlement plan on an integer grid: road cells, the
 * road graph they induce, frontage plots beside the roads, districts, connector roads and
 * expansion sockets. Four layout families share one pipeline. Each builds district road cells,
 * applies one seeded rotation and mirror to all of them, derives the graph from cell adjacency,
 * and may exclude an entrance cell picked by RoadNetworkPlanner before giving vacant cells beside
 * roads out as plots. C0 and C1 rank plots per district by seeded score, while C2 and C3 match
 * plots to per-district slots so no cell is used twice. C3 also picks a cached compact road shape,
 * splits it among anchors, links districts with a minimum spanning tree of road paths and
 * re-checks the whole plan in its blueprint constructor.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

/**
 * Plans district road graphs and their frontage plots for the C0, C1, C2
 * and C3 city layouts.
 */
public final class DynamicCityDistrictPlanner {
    /**
     * Salt mixed with the seed for every draw in planC0: separation, bend, both templates,
     * rotation and mirror.
     */
    private static final long LAYOUT_SALT = 4925053838564086873L;
    private static final long PLOT_SALT = 4925053838782386004L;
    /**
     * Salt for the C3 random stream; only the rotation count and mirror flag of the chosen road
     * shape are drawn from it.
     */
    private static final long C3_LAYOUT_SALT = 4842318805705376076L;
    private static final long C3_PLOT_SALT = 4842318822835704915L;
    /**
     * Plot cap per district for C0 and C1; C1 also requires each district to reach it, while C0
     * accepts six.
     */
    public static final int DEFAULT_BUILDINGS_PER_DISTRICT = 8;
    /**
     * Exact lot count per quarter in the C2 layout; four quarters give the sixteen lots that
     * compactDistrictPlots matches.
     */
    public static final int COMPACT_BUILDINGS_PER_DISTRICT = 4;
    /**
     * planC1 draws its district count as this minimum plus a value from nextInt(3), and its
     * sixth-district branch covers the top of that range.
     */
    public static final int MINIMUM_DISTRICT_COUNT = 4;
    public static final int MAXIMUM_DISTRICT_COUNT = 6;

    /**
     * Five-cell road shapes for C0 districts. Each set is orthogonally connected, contains the
     * origin and stays within x and z from -2 to 0. The origin is where the connector attaches, so
     * the main copy holds the connector's first cell and the reflected satellite copy holds its
     * last.
     */
    private static final int[][][] DISTRICT_TEMPLATES = {
            {{0, 0}, {-1, 0}, {-2, 0}, {-2, -1}, {-2, -2}},
            {{0, 0}, {-1, 0}, {-1, -1}, {-2, -1}, {-2, -2}},
            {{0, 0}, {-1, 0}, {-2, 0}, {-1, -1}, {-1, -2}},
            {{0, 0}, {0, -1}, {-1, -1}, {-1, -2}, {-2, -2}}
    };
    /**
     * Road shapes keyed by demanded frontage count and district count. computeIfAbsent fills each
     * key once; the stored sets are unmodifiable and shared, and planC3 only reads them before
     * transforming into a new set.
     */
    private static final ConcurrentMap<C3RoadShapeKey, Set<GridPos>> C3_ROAD_SHAPE_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Builds the C2 compact-quarter layout: a four-cell main quarter at the origin with three
     * two-cell quarters touching it on the negative x side, the negative z side and the positive z
     * side, four lots each for sixteen in total. Non-positive cell sizes are rejected before any
     * random value is drawn.
     */
    public Blueprint plan(long seed, int gridCellSize, boolean reserveOfficialEntrance) {
        if (gridCellSize <= 0) {
            throw new IllegalArgumentException("grid cell size must be positive");
        }
        // Separate random stream for this layout; only the rotation count and mirror flag are
        // drawn from it.
        DeterministicRandom random = new DeterministicRandom(
                DeterministicRandom.derive(seed, 534539792931882008L));
        // Before the transform the main quarter is (0,0), (1,0), (2,0), (2,1), and each satellite
        // pair has a cell next to the origin, so all ten cells form one connected graph.
        ArrayList<Set<GridPos>> districtRoads = new ArrayList<>(List.of(
                Set.of(new GridPos(0, 0), new GridPos(1, 0), new GridPos(2, 0), new GridPos(2, 1)),
                Set.of(new GridPos(-1, 0), new GridPos(-2, 0)),
                Set.of(new GridPos(0, -1), new GridPos(0, -2)),
                Set.of(new GridPos(0, 1), new GridPos(0, 2))));
        // Each connector starts at the origin and runs through one satellite's two cells, so every
        // connector cell is already a district road. The graph below is therefore built from
        // district roads alone and still contains every connector cell, as the Blueprint
        // constructor requires.
        ArrayList<List<GridPos>> connectors = new ArrayList<>(List.of(
                List.of(new GridPos(0, 0), new GridPos(-1, 0), new GridPos(-2, 0)),
                List.of(new GridPos(0, 0), new GridPos(0, -1), new GridPos(0, -2)),
                List.of(new GridPos(0, 0), new GridPos(0, 1), new GridPos(0, 2))));
        // One rotation and mirror apply to districts and connectors alike, so they stay aligned
        // cell for cell.
        int turns = random.nextInt(4);
        boolean mirror = random.nextInt(2) == 1;
        for (int index = 0; index < districtRoads.size(); index++) {
            districtRoads.set(index, transform(districtRoads.get(index), turns, mirror));
        }
        for (int index = 0; index < connectors.size(); index++) {
            connectors.set(
                    index,
                    connectors.get(index).stream()
                            .map(cell -> transform(cell, turns, mirror))
                            .toList());
        }
        // A TreeSet hands graph construction the cells in a fixed order.
        TreeSet<GridPos> graphCells = new TreeSet<>();
        districtRoads.forEach(graphCells::addAll);
        RoadGraph graph = inducedGraph(graphCells);
        // When present, the reserved cell is removed from every lot candidate, so the entrance
        // frontage stays free.
        GridPos reserved = reserveOfficialEntrance
                ? RoadNetworkPlanner.reservedV2PlotCell(graph, seed).orElse(null)
                : null;
        Map<String, List<Plot>> allocated = compactDistrictPlots(
                districtRoads,
                graph,
                gridCellSize,
                seed,
                reserved);
        ArrayList<Plot> plots = new ArrayList<>(16);
        ArrayList<CityDistrictLayout.District> districts = new ArrayList<>(MINIMUM_DISTRICT_COUNT);
        for (int index = 0; index < districtRoads.size(); index++) {
            String id = "district_" + index;
            List<Plot> selected = allocated.get(id);
            // Guard that every quarter received its four matched lots; a missing key or any other
            // size stops planning.
            if (selected == null || selected.size() != COMPACT_BUILDINGS_PER_DISTRICT) {
                throw new IllegalStateException("C2 compact quarter lacks four lots: " + id);
            }
            plots.addAll(selected);
            districts.add(
                    new CityDistrictLayout.District(
                            id,
                            index == 0
                                    ? CityDistrictLayout.DistrictRole.MAIN
                                    : CityDistrictLayout.DistrictRole.SATELLITE,
                            districtRoads.get(index),
                            selected.stream().map(Plot::cell).collect(java.util.stream.Collectors.toSet()),
                            selected.size()));
        }
        // One connector per satellite, always from the main quarter, numbered after the satellite
        // index.
        ArrayList<CityDistrictLayout.Connector> connectorSpecs = new ArrayList<>(3);
        for (int index = 0; index < connectors.size(); index++) {
            connectorSpecs.add(
                    new CityDistrictLayout.Connector(
                            "district_0_to_" + (index + 1),
                            "district_0",
                            "district_" + (index + 1),
                            connectors.get(index),
                            10,
                            CityDistrictLayout.BridgeRule.approved()));
        }
        // Before the transform the farthest road cell from the origin is (2,1), at distance three
        // and the only one that far. Rotation and mirror keep Manhattan distance, so the growth
        // cell is the transformed (2,1). With no turn and no mirror, outwardFromOrigin gives EAST
        // because |2| >= |1|.
        GridPos growthCell = farthestRoadCell(districtRoads, new GridPos(0, 0));
        CardinalDirection outward = outwardFromOrigin(growthCell);
        // The large-external socket uses the main-quarter cell farthest from the growth cell. From
        // (2,1) that is the origin, at distance three against two and one, and the origin is
        // unchanged by the transform. The socket faces a half turn from the growth direction.
        CityDistrictLayout layout = new CityDistrictLayout(
                1,
                COMPACT_BUILDINGS_PER_DISTRICT,
                "b7_settlements:city_layout/compact_quarters_c2",
                districts,
                connectorSpecs,
                List.of(
                        new CityDistrictLayout.ExpansionSocket(
                                "normal_growth_0",
                                CityDistrictLayout.ExpansionRole.NORMAL_DISTRICT,
                                districts.getLast().id(),
                                growthCell,
                                outward,
                                96),
                        new CityDistrictLayout.ExpansionSocket(
                                "tier_six_growth_0",
                                CityDistrictLayout.ExpansionRole.TIER_SIX_DISTRICT,
                                districts.getLast().id(),
                                growthCell,
                                outward.rotateClockwise(1),
                                256),
                        new CityDistrictLayout.ExpansionSocket(
                                "large_external_0",
                                CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
                                districts.getFirst().id(),
                                farthestRoadCell(List.of(districtRoads.getFirst()), growthCell),
                                outward.rotateClockwise(2),
                                384)));
        return new Blueprint(graph, List.copyOf(plots), layout);
    }

    /**
     * Builds a C3 layout. It picks a compact road shape with room for all candidates plus reserved
     * cells, orients it and partitions it into districts joined by a connector tree. It then
     * reserves the entrance and, for capitals, a future frontage, and matches every frontage
     * candidate to a district slot. The blueprint keeps every candidate as a plot, and each
     * district records its own target count.
     */
    public C3Blueprint planC3(long seed, int gridCellSize, C3LayoutSpec spec) {
        if (gridCellSize <= 0) {
            throw new IllegalArgumentException("grid cell size must be positive");
        }
        Objects.requireNonNull(spec, "C3 layout spec");
        DeterministicRandom random = new DeterministicRandom(
                DeterministicRandom.derive(seed, C3_LAYOUT_SALT));
        int[] plotsPerDistrict = spec.plotsPerDistrict();
        int[] candidatesPerDistrict = spec.frontageCandidatesPerDistrict();
        // Capitals keep one more vacant frontage for a future large structure, which adds one to
        // the demand on the road shape.
        boolean reserveFutureFrontage =
                spec.role() == RegionalSettlementPlan.LocationRole.CAPITAL;
        // Demand counts candidates plus reserved cells. A capital offers at least sixty candidates
        // and reserves a future frontage, so its demand is at least sixty-one and takes the fixed
        // street grid. Other roles stay below that: at most forty-six for towns, twenty-five for
        // villages and fifty-seven for hamlets.
        Set<GridPos> graphCells = compactC3RoadCells(
                spec.frontageCandidateCount()
                        + (spec.reserveEntrance() ? 1 : 0)
                        + (reserveFutureFrontage ? 1 : 0),
                spec.districtCount());
        // These are square-preserving transforms; a turn cannot widen the
        // measured envelope and thereby invalidate the shape proof above.
        int turns = random.nextInt(4);
        boolean mirror = random.nextInt(2) == 1;
        graphCells = transform(graphCells, turns, mirror);
        // The graph is built after the transform so its connection directions match the final
        // orientation.
        RoadGraph graph = inducedGraph(graphCells);
        // Partitioning sorts cells itself, so it does not depend on the iteration order of the
        // transformed set.
        C3RoadPartition partition = partitionC3Roads(
                graph,
                spec.districtCount(),
                seed);
        List<Set<GridPos>> districtRoads = partition.districtRoads();
        // Unlike the other layouts, a C3 request for an entrance aborts when no entrance cell can
        // be found.
        Optional<GridPos> reservedEntrance = spec.reserveEntrance()
                ? RoadNetworkPlanner.reservedV2PlotCell(graph, seed)
                : Optional.empty();
        if (spec.reserveEntrance() && reservedEntrance.isEmpty()) {
            throw new IllegalStateException("C3 local layout has no reservable entrance frontage");
        }
        // The future frontage is picked with the entrance excluded, so the two reserved cells
        // differ; both are then kept out of the plot candidates.
        Optional<Candidate> reservedFuture = reserveFutureFrontage
                ? canonicalFutureFrontage(
                        graph,
                        reservedEntrance.stream().collect(
                                java.util.stream.Collectors.toUnmodifiableSet()))
                : Optional.empty();
        if (reserveFutureFrontage && reservedFuture.isEmpty()) {
            throw new IllegalStateException("C3 capital layout has no reservable future frontage");
        }
        HashSet<GridPos> reservedPlotCells = new HashSet<>();
        reservedEntrance.ifPresent(reservedPlotCells::add);
        reservedFuture.map(Candidate::cell).ifPresent(reservedPlotCells::add);

        // Slots per district come from the candidate split, not from the plot targets, so every
        // candidate gets an owner.
        Map<String, List<Plot>> allocated = allocateC3DistrictPlots(
                districtRoads,
                graph,
                gridCellSize,
                spec,
                candidatesPerDistrict,
                seed,
                Set.copyOf(reservedPlotCells));
        ArrayList<Plot> plots = new ArrayList<>(spec.frontageCandidateCount());
        ArrayList<C3District> districts = new ArrayList<>(spec.districtCount());
        // District order follows the partition. District 0's anchor aims at the shape's centre,
        // and that district becomes MAIN.
        for (int districtIndex = 0; districtIndex < spec.districtCount(); districtIndex++) {
            String districtId = "district_" + districtIndex;
            int target = plotsPerDistrict[districtIndex];
            List<Plot> selected = allocated.getOrDefault(districtId, List.of());
            plots.addAll(selected);
            districts.add(new C3District(
                    districtId,
                    districtIndex == 0
                            ? CityDistrictLayout.DistrictRole.MAIN
                            : CityDistrictLayout.DistrictRole.SATELLITE,
                    districtRoads.get(districtIndex),
                    selected.stream().map(Plot::cell).collect(java.util.stream.Collectors.toSet()),
                    target));
        }
        // A single bridge rule instance is shared by all connectors of the plan.
        CityDistrictLayout.BridgeRule vanillaBridgeRule = c3VanillaBridgeRule();
        ArrayList<C3Connector> connectors = new ArrayList<>(partition.connectorEdges().size());
        // Connectors follow the spanning-tree edges, named from the district already connected to
        // the one the edge added.
        for (C3ConnectorEdge edge : partition.connectorEdges()) {
            connectors.add(new C3Connector(
                    "district_" + edge.fromDistrict() + "_to_" + edge.toDistrict(),
                    "district_" + edge.fromDistrict(),
                    "district_" + edge.toDistrict(),
                    edge.orderedRoadCells(),
                    10,
                    vanillaBridgeRule));
        }
        return new C3Blueprint(
                spec,
                gridCellSize,
                graph,
                plots,
                districts,
                connectors,
                reservedEntrance);
    }

    /**
     * Convenience overload. The spec constructor validates role, plot count and district count
     * before any planning starts.
     */
    public C3Blueprint planC3(
            long seed,
            int gridCellSize,
            RegionalSettlementPlan.LocationRole role,
            int targetPlotCount,
            int districtCount,
            boolean reserveEntrance) {
        return planC3(
                seed,
                gridCellSize,
                new C3LayoutSpec(role, targetPlotCount, districtCount, reserveEntrance));
    }

    /**
     * Returns the cached compact road shape for the required frontage count
     * and district count, computing it on first use.
     */
    private static Set<GridPos> compactC3RoadCells(int requiredFrontages, int districtCount) {
        // The cached sets are shared by all callers for the same key, which is why
        // computeCompactC3RoadCells returns unmodifiable sets.
        return C3_ROAD_SHAPE_CACHE.computeIfAbsent(
                new C3RoadShapeKey(requiredFrontages, districtCount),
                key -> computeCompactC3RoadCells(key.requiredFrontages(), key.districtCount()));
    }

    /**
     * Returns the fixed street grid for large demands; otherwise it returns the smallest catalog
     * shape, under C3RoadShape ordering, that meets the district and frontage demand.
     */
    private static Set<GridPos> computeCompactC3RoadCells(int requiredFrontages, int districtCount) {
        // Sixty-one or more frontages use a fixed street grid: three
        // east-west streets joined by one street along the western edge.
        if (requiredFrontages >= 61) {
            // Three streets of nine cells plus the nine-cell western street, which shares three
            // cells with them, give thirty-three road cells.
            LinkedHashSet<GridPos> streets = new LinkedHashSet<>();
            for (int x = -4; x <= 4; x++) {
                streets.add(new GridPos(x, -4));
                streets.add(new GridPos(x, 0));
                streets.add(new GridPos(x, 4));
            }
            for (int z = -4; z <= 4; z++) {
                streets.add(new GridPos(-4, z));
            }
            return Collections.unmodifiableSet(streets);
        }
        C3RoadShape best = null;
        for (C3RoadShape candidate : C3RoadShapeCatalog.ALL) {
            // A shape needs at least one road cell per district, since each district is anchored
            // on its own cell. It also needs enough frontage, and from ten demanded frontages up a
            // single straight street is excluded.
            if (candidate.roadCells().size() < districtCount
                    || candidate.frontageCount() < requiredFrontages
                    || (requiredFrontages >= 10 && !candidate.twoDimensional())) {
                continue;
            }
            // The strict comparison keeps the first of equally ranked shapes in catalog order.
            if (best == null || candidate.compareTo(best) < 0) {
                best = candidate;
            }
        }
        if (best == null) {
            throw new IllegalStateException(
                    "C3 compact road search lacks " + requiredFrontages
                            + " frontages for " + districtCount + " districts");
        }
        return best.roadCells();
    }

    /**
     * Enumerates comb-shaped road networks. Each is a straight spine of width cells along x, with
     * perpendicular branches every spacing cells starting at offset, each branchLength long. Mode
     * 0 alternates branch sides and mode 1 puts branches on both sides. The bounds give 11 widths,
     * 9 spacing-offset pairs, 9 lengths and 2 modes, so 1782 shapes; with branchLength 0 both
     * modes give the same spine.
     */
    private static List<C3RoadShape> buildC3RoadShapeCatalog() {
        ArrayList<C3RoadShape> shapes = new ArrayList<>();
        for (int width = 2; width <= 12; width++) {
            for (int spacing = 2; spacing <= 4; spacing++) {
                for (int offset = 0; offset < spacing; offset++) {
                    for (int branchLength = 0; branchLength <= 8; branchLength++) {
                        for (int directionMode = 0; directionMode < 2; directionMode++) {
                            LinkedHashSet<GridPos> raw = new LinkedHashSet<>();
                            for (int x = 0; x < width; x++) {
                                raw.add(new GridPos(x, 0));
                            }
                            int branchIndex = 0;
                            for (int x = offset; x < width && branchLength > 0; x += spacing) {
                                if (directionMode == 0) {
                                    // Alternation starts on the negative side. Width 6, spacing 2,
                                    // offset 0 puts branches at x = 0 toward negative z, x = 2
                                    // toward positive z and x = 4 toward negative z.
                                    int sign = (branchIndex++ & 1) == 0 ? -1 : 1;
                                    for (int distance = 1; distance <= branchLength; distance++) {
                                        raw.add(new GridPos(x, sign * distance));
                                    }
                                } else {
                                    for (int distance = 1; distance <= branchLength; distance++) {
                                        raw.add(new GridPos(x, -distance));
                                        raw.add(new GridPos(x, distance));
                                    }
                                }
                            }
                            // Centring places the shape around the origin, which the spans, the
                            // later quarter turns and the anchor targets all measure from.
                            Set<GridPos> centered = centeredCells(raw);
                            RoadGraph graph = inducedGraph(centered);
                            // Only the key set is used here, so the zero seed and empty
                            // reservation do not affect the frontage count.
                            Set<GridPos> frontageCells =
                                    districtCandidates(centered, graph, 0L, Set.of()).keySet();
                            // The spans include frontage cells, so they measure the whole
                            // footprint rather than the roads alone. A shape counts as
                            // two-dimensional when its roads extend on both axes, which requires a
                            // branch.
                            shapes.add(new C3RoadShape(
                                    centered,
                                    frontageCells.size(),
                                    combinedSpan(centered, frontageCells, true),
                                    combinedSpan(centered, frontageCells, false),
                                    coordinateSpan(centered, true) != 0
                                            && coordinateSpan(centered, false) != 0));
                        }
                    }
                }
            }
        }
        return List.copyOf(shapes);
    }

    /**
     * Shifts the cells so the midpoint of their bounding box, rounded down, lands at zero. For x
     * from 0 to 5, floorDiv(5, 2) = 2 gives the shifted range -2 to 3. An empty set throws through
     * orElseThrow, and the result is sorted.
     */
    private static Set<GridPos> centeredCells(Set<GridPos> values) {
        int minimumX = values.stream().mapToInt(GridPos::x).min().orElseThrow();
        int maximumX = values.stream().mapToInt(GridPos::x).max().orElseThrow();
        int minimumZ = values.stream().mapToInt(GridPos::z).min().orElseThrow();
        int maximumZ = values.stream().mapToInt(GridPos::z).max().orElseThrow();
        int shiftX = -Math.floorDiv(minimumX + maximumX, 2);
        int shiftZ = -Math.floorDiv(minimumZ + maximumZ, 2);
        TreeSet<GridPos> result = new TreeSet<>();
        values.forEach(value -> result.add(new GridPos(value.x() + shiftX, value.z() + shiftZ)));
        return Collections.unmodifiableSet(result);
    }

    /**
     * Largest minus smallest coordinate on the chosen axis; zero means all cells share that
     * coordinate.
     */
    private static int coordinateSpan(Set<GridPos> cells, boolean xAxis) {
        int minimum = cells.stream().mapToInt(value -> xAxis ? value.x() : value.z())
                .min().orElseThrow();
        int maximum = cells.stream().mapToInt(value -> xAxis ? value.x() : value.z())
                .max().orElseThrow();
        return maximum - minimum;
    }

    /**
     * The same span, taken over road and frontage cells together.
     */
    private static int combinedSpan(Set<GridPos> roads, Set<GridPos> frontages, boolean xAxis) {
        int minimum = Stream.concat(roads.stream(), frontages.stream())
                .mapToInt(value -> xAxis ? value.x() : value.z())
                .min().orElseThrow();
        int maximum = Stream.concat(roads.stream(), frontages.stream())
                .mapToInt(value -> xAxis ? value.x() : value.z())
                .max().orElseThrow();
        return maximum - minimum;
    }

    /**
     * Splits the road graph into districts. Every road cell goes to the anchor with the smallest
     * graph distance, with ties going to the lower district index. Districts are then joined by
     * Prim's algorithm over shortest anchor-to-anchor road paths.
     */
    private static C3RoadPartition partitionC3Roads(
            RoadGraph graph,
            int districtCount,
            long seed) {
        List<GridPos> anchors = selectC3Anchors(graph, districtCount, seed);
        // One breadth-first distance map per anchor; graphDistances guarantees each covers every
        // road cell, so the lookups below are never null.
        ArrayList<Map<GridPos, Integer>> distanceByDistrict = new ArrayList<>(districtCount);
        for (GridPos anchor : anchors) {
            distanceByDistrict.add(graphDistances(graph, anchor));
        }
        ArrayList<LinkedHashSet<GridPos>> mutableRoads = new ArrayList<>(districtCount);
        for (int index = 0; index < districtCount; index++) {
            mutableRoads.add(new LinkedHashSet<>());
        }
        // Sorting makes insertion order into each district set independent of graph iteration
        // order.
        for (GridPos cell : graph.cells().stream().sorted().toList()) {
            int owner = 0;
            int bestDistance = distanceByDistrict.getFirst().get(cell);
            for (int district = 1; district < districtCount; district++) {
                int distance = distanceByDistrict.get(district).get(cell);
                // The strict comparison leaves ties with the earlier district.
                if (distance < bestDistance) {
                    owner = district;
                    bestDistance = distance;
                }
            }
            mutableRoads.get(owner).add(cell);
        }
        ArrayList<Set<GridPos>> districtRoads = new ArrayList<>(districtCount);
        for (int index = 0; index < districtCount; index++) {
            // Guard that each anchor, at distance zero from itself, stayed in its own district.
            if (!mutableRoads.get(index).contains(anchors.get(index))) {
                throw new IllegalStateException("C3 district lost its compact anchor");
            }
            districtRoads.add(immutableOrderedCells(mutableRoads.get(index), "C3 partition roads"));
        }
        // Prim step. Among all pairs of a connected district and an unconnected one, it takes the
        // edge that C3ConnectorEdge ranks first, shortest path first. Each round connects one new
        // district, so exactly districtCount - 1 edges result.
        ArrayList<C3ConnectorEdge> edges = new ArrayList<>(Math.max(0, districtCount - 1));
        HashSet<Integer> connected = new HashSet<>();
        connected.add(0);
        while (connected.size() < districtCount) {
            C3ConnectorEdge best = null;
            for (int from : connected.stream().sorted().toList()) {
                for (int to = 0; to < districtCount; to++) {
                    if (connected.contains(to)) {
                        continue;
                    }
                    // Paths run only on graph cells but may cross road cells owned by other
                    // districts.
                    List<GridPos> path = c3ShortestPath(graph, anchors.get(from), anchors.get(to));
                    C3ConnectorEdge candidate = new C3ConnectorEdge(from, to, path);
                    if (best == null || candidate.compareTo(best) < 0) {
                        best = candidate;
                    }
                }
            }
            if (best == null) {
                throw new IllegalStateException("C3 connector MST is incomplete");
            }
            edges.add(best);
            connected.add(best.toDistrict());
        }
        return new C3RoadPartition(
                List.copyOf(districtRoads),
                List.copyOf(anchors),
                List.copyOf(edges));
    }

    /**
     * Chooses one distinct road cell per district, as close as possible by Manhattan distance to a
     * fixed target in the shape's bounding box. The targets are the centre first, then the four
     * edge midpoints, the four corners and three further points. The twelve targets match the
     * spec's maximum district count, which districtCount must not exceed.
     */
    private static List<GridPos> selectC3Anchors(
            RoadGraph graph,
            int districtCount,
            long seed) {
        int minimumX = graph.cells().stream().mapToInt(GridPos::x).min().orElseThrow();
        int maximumX = graph.cells().stream().mapToInt(GridPos::x).max().orElseThrow();
        int minimumZ = graph.cells().stream().mapToInt(GridPos::z).min().orElseThrow();
        int maximumZ = graph.cells().stream().mapToInt(GridPos::z).max().orElseThrow();
        // Midpoints round down: x from -4 to 4 gives 0, and x from -3 to 4 gives floorDiv(1, 2) =
        // 0.
        int middleX = Math.floorDiv(minimumX + maximumX, 2);
        int middleZ = Math.floorDiv(minimumZ + maximumZ, 2);
        // For x and z from -4 to 4 the tenth target is ((-4 + 0) / 2, -4) = (-2, -4).
        List<GridPos> targets = List.of(
                new GridPos(middleX, middleZ),
                new GridPos(minimumX, middleZ),
                new GridPos(maximumX, middleZ),
                new GridPos(middleX, minimumZ),
                new GridPos(middleX, maximumZ),
                new GridPos(minimumX, minimumZ),
                new GridPos(maximumX, maximumZ),
                new GridPos(maximumX, minimumZ),
                new GridPos(minimumX, maximumZ),
                new GridPos((minimumX + middleX) / 2, minimumZ),
                new GridPos((maximumX + middleX) / 2, maximumZ),
                new GridPos(maximumX, (maximumZ + middleZ) / 2));
        ArrayList<GridPos> anchors = new ArrayList<>(districtCount);
        HashSet<GridPos> used = new HashSet<>();
        List<GridPos> orderedRoads = graph.cells().stream().sorted().toList();
        for (int index = 0; index < districtCount; index++) {
            GridPos target = targets.get(index);
            GridPos selected = null;
            int bestDistance = Integer.MAX_VALUE;
            long bestOrder = 0L;
            // Cells taken by earlier districts are skipped, so anchors are distinct.
            for (GridPos road : orderedRoads) {
                if (used.contains(road)) {
                    continue;
                }
                int distance = Math.abs(road.x() - target.x())
                        + Math.abs(road.z() - target.z());
                // A seeded per-cell value breaks distance ties. The district index is folded into
                // the salt, so each district orders its ties differently.
                long order = DeterministicRandom.forCell(
                        seed,
                        road,
                        0x43335f4c4f43414cL ^ Integer.toUnsignedLong(index));
                // The first road visited is always taken. After that, a road replaces the pick
                // when it is strictly closer, or equally close with a lower unsigned tie value, or
                // equal on both and earlier in GridPos order; any other road is skipped.
                if (selected != null) {
                    if (distance < bestDistance) {
                        // Continue into the replacement update below.
                    } else if (distance != bestDistance) {
                        continue;
                    } else if (Long.compareUnsigned(order, bestOrder) < 0) {
                        // Continue into the replacement update below.
                    } else if (order == bestOrder && road.compareTo(selected) < 0) {
                        // Continue into the replacement update below.
                    } else {
                        continue;
                    }
                }
                selected = road;
                bestDistance = distance;
                bestOrder = order;
            }
            if (selected == null) {
                throw new IllegalStateException("C3 compact anchor is missing");
            }
            anchors.add(selected);
            used.add(selected);
        }
        return List.copyOf(anchors);
    }

    /**
     * Breadth-first search over the graph's connection sets gives the number of road steps from
     * start to each cell. It throws when any cell is unreachable, so callers can look up every
     * cell.
     */
    private static Map<GridPos, Integer> graphDistances(RoadGraph graph, GridPos start) {
        HashMap<GridPos, Integer> result = new HashMap<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        result.put(start, 0);
        queue.add(start);
        while (!queue.isEmpty()) {
            GridPos cell = queue.removeFirst();
            int distance = result.get(cell);
            for (CardinalDirection direction
                    : graph.connections().getOrDefault(cell, Set.of())) {
                GridPos adjacent = cell.offset(direction);
                // putIfAbsent both records the first distance found, which is the shortest in
                // breadth-first order, and reports whether the cell is new.
                if (result.putIfAbsent(adjacent, distance + 1) == null) {
                    queue.addLast(adjacent);
                }
            }
        }
        if (result.size() != graph.cells().size()) {
            throw new IllegalStateException("C3 anchor cannot reach the complete road graph");
        }
        return Map.copyOf(result);
    }

    /**
     * Breadth-first search from start that stops once goal has a parent, then walks the parents
     * back from goal. Neighbours are expanded in direction ordinal order, so equal-length paths
     * are always chosen the same way. The path includes both ends.
     */
    private static List<GridPos> c3ShortestPath(
            RoadGraph graph,
            GridPos start,
            GridPos goal) {
        HashMap<GridPos, GridPos> parent = new HashMap<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        parent.put(start, null);
        queue.add(start);
        while (!queue.isEmpty() && !parent.containsKey(goal)) {
            GridPos cell = queue.removeFirst();
            for (CardinalDirection direction : graph.connections()
                    .getOrDefault(cell, Set.of()).stream()
                    .sorted(Comparator.comparingInt(Enum::ordinal))
                    .toList()) {
                GridPos adjacent = cell.offset(direction);
                if (!parent.containsKey(adjacent)) {
                    parent.put(adjacent, cell);
                    queue.addLast(adjacent);
                }
            }
        }
        if (!parent.containsKey(goal)) {
            throw new IllegalStateException("C3 connector path is missing");
        }
        ArrayList<GridPos> reverse = new ArrayList<>();
        // The start maps to a null parent, which ends this walk; containsKey is used above because
        // of that null value.
        for (GridPos cursor = goal; cursor != null; cursor = parent.get(cursor)) {
            reverse.add(cursor);
        }
        Collections.reverse(reverse);
        return List.copyOf(reverse);
    }

    /**
     * Gives every district its share of the frontage candidates. The candidates are all vacant,
     * unreserved cells beside any road, each district contributes one slot per candidate it is
     * owed, and a bipartite matching gives each slot a distinct cell. Example: a village with
     * target 16 and two districts offers min(24, 16 + 8) = 24 candidates, twelve slots per
     * district.
     */
    private static Map<String, List<Plot>> allocateC3DistrictPlots(
            List<Set<GridPos>> districtRoads,
            RoadGraph graph,
            int gridCellSize,
            C3LayoutSpec spec,
            int[] frontageCandidatesPerDistrict,
            long seed,
            Set<GridPos> reservedPlotCells) {
        // Candidates come from the whole graph, not one district, so a district can take lots
        // beside a neighbour's road once the cells near its own are gone.
        Map<GridPos, Candidate> candidates = districtCandidates(
                graph.cells(), graph, seed, reservedPlotCells);
        // With fewer candidates than slots the matching could not fill every slot.
        if (candidates.size() < spec.frontageCandidateCount()) {
            throw new IllegalStateException(
                    "C3 compact graph lacks oversized frontage-candidate capacity");
        }
        ArrayList<CompactSlot> slots = new ArrayList<>(
                spec.frontageCandidateCount());
        for (int districtIndex = 0; districtIndex < districtRoads.size(); districtIndex++) {
            String districtId = "district_" + districtIndex;
            Set<GridPos> ownedRoads = districtRoads.get(districtIndex);
            // Every slot of a district ranks all candidates: nearest to the district's own roads
            // first, then nearest to the origin by the larger of |x| and |z|, then by candidate
            // score.
            ArrayList<Candidate> preferred = new ArrayList<>(candidates.values());
            preferred.sort(Comparator
                    .comparingInt((Candidate candidate) -> distanceToRoadSet(
                            candidate.cell(), ownedRoads))
                    .thenComparingInt(
                            candidate -> Math.max(
                                    Math.abs(candidate.cell().x()),
                                    Math.abs(candidate.cell().z())))
                    .thenComparing(DynamicCityDistrictPlanner::compare));
            List<GridPos> ordered = preferred.stream().map(Candidate::cell).toList();
            // All slots of one district share a single ranking, so they compete for the same
            // preferred cells and the matching spreads them down the list.
            for (int slot = 0; slot < frontageCandidatesPerDistrict[districtIndex]; slot++) {
                slots.add(new CompactSlot(districtId, ordered));
            }
        }
        HashMap<GridPos, Integer> ownerByCell = new HashMap<>();
        GridPos[] cellBySlot = new GridPos[slots.size()];
        // Each slot runs a fresh augmenting-path search. Every slot lists every candidate and
        // there are at least as many candidates as slots, so each search can end on a free cell,
        // possibly after moving earlier slots to later choices.
        for (int slot = 0; slot < slots.size(); slot++) {
            if (!augmentCompact(
                    slot, slots, ownerByCell, cellBySlot, new boolean[slots.size()])) {
                throw new IllegalStateException(
                        "C3 compact lot matching failed at slot " + slot);
            }
        }
        // Every plot takes the full grid cell.
        int plotWidth = gridCellSize;
        int plotDepth = gridCellSize;
        LinkedHashMap<String, ArrayList<Candidate>> selected = new LinkedHashMap<>();
        for (int districtIndex = 0; districtIndex < districtRoads.size(); districtIndex++) {
            selected.put("district_" + districtIndex, new ArrayList<>());
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            Candidate candidate = candidates.get(cellBySlot[slot]);
            if (candidate == null) {
                throw new IllegalStateException("C3 matched an alien plot");
            }
            selected.get(slots.get(slot).districtId()).add(candidate);
        }
        LinkedHashMap<String, List<Plot>> result = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<Candidate>> entry : selected.entrySet()) {
            // Sorting by candidate score before numbering makes plot ids follow score order:
            // district_N_plot_00, district_N_plot_01 and so on.
            entry.getValue().sort(DynamicCityDistrictPlanner::compare);
            ArrayList<Plot> districtPlots = new ArrayList<>(entry.getValue().size());
            for (int index = 0; index < entry.getValue().size(); index++) {
                Candidate candidate = entry.getValue().get(index);
                districtPlots.add(new Plot(
                        entry.getKey() + "_plot_"
                                + String.format(Locale.ROOT, "%02d", index),
                        candidate.cell(),
                        candidate.frontage(),
                        plotWidth,
                        plotDepth));
            }
            result.put(entry.getKey(), List.copyOf(districtPlots));
        }
        return Collections.unmodifiableMap(result);
    }

    private static int c3PlotDimension(
            Set<GridPos> roadCells,
            GridPos[] plotCells,
            int gridCellSize,
            int envelopeRadiusBlocks,
            boolean xAxis) {
        int minimum = roadCells.stream()
                .mapToInt(value -> xAxis ? value.x() : value.z())
                .min().orElseThrow();
        int maximum = roadCells.stream()
                .mapToInt(value -> xAxis ? value.x() : value.z())
                .max().orElseThrow();
        for (GridPos plotCell : plotCells) {
            int coordinate = xAxis ? plotCell.x() : plotCell.z();
            minimum = Math.min(minimum, coordinate);
            maximum = Math.max(maximum, coordinate);
        }
        int centerSpan = Math.multiplyExact(maximum - minimum, gridCellSize);
        int available = Math.multiplyExact(envelopeRadiusBlocks, 2) - centerSpan;
        if (available < 1) {
            throw new IllegalStateException(
                    "C3_ROLE_ENVELOPE_TOO_SMALL_FOR_GRID: "
                            + centerSpan + ">=" + (envelopeRadiusBlocks * 2));
        }
        return Math.min(gridCellSize, available);
    }

    /**
     * Bridge rule shared by every C3 connector. All of its block ids carry the minecraft
     * namespace, which the C3Connector constructor checks.
     */
    private static CityDistrictLayout.BridgeRule c3VanillaBridgeRule() {
        return new CityDistrictLayout.BridgeRule(
                true,
                4,
                32,
                32,
                2,
                8,
                12,
                3,
                "minecraft:polished_andesite",
                "minecraft:smooth_stone",
                "minecraft:iron_bars",
                List.of(
                        "minecraft:stone_bricks",
                        "minecraft:cracked_stone_bricks",
                        "minecraft:mossy_stone_bricks",
                        "minecraft:polished_andesite"),
                "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
    }

    /**
     * Plans four to six cross-shaped districts around a main district,
     * joined by cardinal connector roads.
     */
    public Blueprint planC1(long seed, int gridCellSize, boolean reserveOfficialEntrance) {
        if (gridCellSize <= 0) {
            throw new IllegalArgumentException("grid cell size must be positive");
        }
        DeterministicRandom random = new DeterministicRandom(
                DeterministicRandom.derive(seed, 533695363674669067L));
        // The district count is the minimum plus a draw with bound three.
        int districtCount = MINIMUM_DISTRICT_COUNT + random.nextInt(3);
        // Centres sit seven cells apart and a long cross reaches two cells, so arms end at 2 and 5
        // and a connector adds cells 3 and 4 between them.
        int spacing = 7;
        // Picks which cardinal direction gets the first satellite; & 3 wraps the index back into
        // the four directions.
        int cardinalOffset = random.nextInt(4);
        List<GridPos> directions = List.of(
                new GridPos(1, 0),
                new GridPos(0, 1),
                new GridPos(-1, 0),
                new GridPos(0, -1));
        ArrayList<GridPos> centers = new ArrayList<>();
        centers.add(new GridPos(0, 0));
        // Up to four cardinal satellites are placed, fewer when the district count is smaller.
        for (int index = 0; index < Math.min(4, districtCount - 1); index++) {
            GridPos direction = directions.get((cardinalOffset + index) & 3);
            centers.add(new GridPos(direction.x() * spacing, direction.z() * spacing));
        }
        if (districtCount == 6) {
            // The sixth district sits diagonally between the first two
            // cardinal districts.
            GridPos first = directions.get(cardinalOffset);
            GridPos second = directions.get((cardinalOffset + 1) & 3);
            // Example: with offset 0 the first direction is (1,0) and the second (0,1), so the
            // sixth centre is (7,7).
            centers.add(new GridPos(
                    (first.x() + second.x()) * spacing,
                    (first.z() + second.z()) * spacing));
        }
        ArrayList<Set<GridPos>> districtRoads = new ArrayList<>();
        centers.forEach(center -> districtRoads.add(longCross(center)));
        ArrayList<List<GridPos>> connectors = new ArrayList<>();
        // The connectors are found before the transform, from the main cross to each cardinal
        // satellite. A sixth district is linked to district 1 instead of the main cross.
        for (int index = 1; index < Math.min(5, districtCount); index++) {
            // From the main cross to the centre at (7,0), the closest pair is (2,0) and (5,0) at
            // distance three, giving the path (2,0), (3,0), (4,0), (5,0).
            connectors.add(shortestCardinalConnector(
                    districtRoads.getFirst(), districtRoads.get(index)));
        }
        if (districtCount == 6) {
            connectors.add(shortestCardinalConnector(
                    districtRoads.get(1), districtRoads.get(5)));
        }
        // The transform is drawn after the whole layout, so centres and connectors turn together.
        int turns = random.nextInt(4);
        boolean mirror = random.nextInt(2) == 1;
        for (int index = 0; index < districtRoads.size(); index++) {
            districtRoads.set(index, transform(districtRoads.get(index), turns, mirror));
        }
        for (int index = 0; index < connectors.size(); index++) {
            connectors.set(
                    index,
                    connectors.get(index).stream()
                            .map(cell -> transform(cell, turns, mirror))
                            .toList());
        }
        TreeSet<GridPos> graphCells = new TreeSet<>();
        districtRoads.forEach(graphCells::addAll);
        // Unlike C2, connector cells lie outside the district crosses, so they are added to the
        // graph explicitly.
        connectors.forEach(graphCells::addAll);
        RoadGraph graph = inducedGraph(graphCells);
        Optional<GridPos> reserved = reserveOfficialEntrance
                ? RoadNetworkPlanner.reservedV2PlotCell(graph, seed)
                : Optional.empty();
        ArrayList<Plot> plots = new ArrayList<>();
        ArrayList<CityDistrictLayout.District> districts = new ArrayList<>();
        for (int index = 0; index < districtCount; index++) {
            String id = "district_" + index;
            // Each district gets its own plot seed; index 0 multiplies to zero and keeps the base
            // seed.
            List<Plot> selected = districtPlots(
                    id,
                    districtRoads.get(index),
                    graph,
                    gridCellSize,
                    DEFAULT_BUILDINGS_PER_DISTRICT,
                    seed ^ (index * 6510615555426900570L),
                    reserved.orElse(null));
            if (selected.size() < DEFAULT_BUILDINGS_PER_DISTRICT) {
                throw new IllegalStateException(
                        "C1 district lacks eight compact frontages: "
                                + id + "=" + selected.size());
            }
            plots.addAll(selected);
            districts.add(
                    new CityDistrictLayout.District(
                            id,
                            index == 0
                                    ? CityDistrictLayout.DistrictRole.MAIN
                                    : CityDistrictLayout.DistrictRole.SATELLITE,
                            districtRoads.get(index),
                            selected.stream().map(Plot::cell).collect(java.util.stream.Collectors.toSet()),
                            selected.size()));
        }
        ArrayList<CityDistrictLayout.Connector> connectorSpecs = new ArrayList<>();
        for (int index = 0; index < connectors.size(); index++) {
            // With six districts the last connector is the extra link from district 1 to district
            // 5; every other connector i runs from district 0 to district i + 1.
            int from = districtCount == 6 && index == connectors.size() - 1 ? 1 : 0;
            int to = districtCount == 6 && index == connectors.size() - 1 ? 5 : index + 1;
            connectorSpecs.add(
                    new CityDistrictLayout.Connector(
                            "district_" + from + "_to_" + to,
                            "district_" + from,
                            "district_" + to,
                            connectors.get(index),
                            10,
                            CityDistrictLayout.BridgeRule.approved()));
        }
        // Same socket scheme as C2, using the road cell farthest from the origin across all
        // districts.
        GridPos growthCell = farthestRoadCell(districtRoads, new GridPos(0, 0));
        CardinalDirection outward = outwardFromOrigin(growthCell);
        CityDistrictLayout layout = new CityDistrictLayout(
                1,
                3,
                "b7_settlements:city_layout/terrain_districts_c1",
                districts,
                connectorSpecs,
                List.of(
                        new CityDistrictLayout.ExpansionSocket(
                                "normal_growth_0",
                                CityDistrictLayout.ExpansionRole.NORMAL_DISTRICT,
                                districts.getLast().id(),
                                growthCell,
                                outward,
                                96),
                        new CityDistrictLayout.ExpansionSocket(
                                "tier_six_growth_0",
                                CityDistrictLayout.ExpansionRole.TIER_SIX_DISTRICT,
                                districts.getLast().id(),
                                growthCell,
                                outward.rotateClockwise(1),
                                256),
                        new CityDistrictLayout.ExpansionSocket(
                                "large_external_0",
                                CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
                                districts.getFirst().id(),
                                farthestRoadCell(List.of(districtRoads.getFirst()), growthCell),
                                outward.rotateClockwise(2),
                                384)));
        return new Blueprint(graph, List.copyOf(plots), layout);
    }

    /**
     * C2 lot assignment. Each quarter gets four slots that rank every vacant frontage beside any
     * road by distance to that quarter's roads, then by candidate score. One augmenting-path
     * matching then gives the sixteen slots sixteen distinct cells.
     */
    private static Map<String, List<Plot>> compactDistrictPlots(
            List<Set<GridPos>> districtRoads,
            RoadGraph graph,
            int gridCellSize,
            long seed,
            GridPos reservedPlotCell) {
        Map<GridPos, Candidate> candidates = districtCandidates(
                graph.cells(),
                graph,
                seed,
                reservedPlotCell);
        // Sixteen slots need at least sixteen distinct candidate cells; every slot lists them all,
        // so with enough candidates the matching cannot get stuck.
        if (candidates.size() < 16) {
            throw new IllegalStateException(
                    "C2 compact fabric lacks sixteen unique lots: " + candidates.size());
        }
        ArrayList<CompactSlot> slots = new ArrayList<>(16);
        for (int districtIndex = 0; districtIndex < districtRoads.size(); districtIndex++) {
            String districtId = "district_" + districtIndex;
            ArrayList<Candidate> preferred = new ArrayList<>(candidates.values());
            Set<GridPos> ownedRoads = districtRoads.get(districtIndex);
            preferred.sort(Comparator
                    .comparingInt((Candidate candidate) -> distanceToRoadSet(
                            candidate.cell(),
                            ownedRoads))
                    .thenComparing(DynamicCityDistrictPlanner::compare));
            List<GridPos> ordered = preferred.stream().map(Candidate::cell).toList();
            for (int slot = 0; slot < COMPACT_BUILDINGS_PER_DISTRICT; slot++) {
                slots.add(new CompactSlot(districtId, ordered));
            }
        }
        // Four quarters of four slots each must give sixteen.
        if (slots.size() != 16) {
            throw new IllegalStateException("C2 compact slot count drifted");
        }
        HashMap<GridPos, Integer> ownerByCell = new HashMap<>();
        GridPos[] cellBySlot = new GridPos[slots.size()];
        // Each slot starts a search with a fresh visited array, so the result depends on slot
        // order: later slots may move earlier ones to their next choices.
        for (int slot = 0; slot < slots.size(); slot++) {
            if (!augmentCompact(slot, slots, ownerByCell, cellBySlot, new boolean[slots.size()])) {
                throw new IllegalStateException("C2 compact lot matching failed at slot " + slot);
            }
        }
        LinkedHashMap<String, ArrayList<Candidate>> selected = new LinkedHashMap<>();
        for (int districtIndex = 0; districtIndex < districtRoads.size(); districtIndex++) {
            selected.put("district_" + districtIndex, new ArrayList<>());
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            CompactSlot spec = slots.get(slot);
            Candidate candidate = candidates.get(cellBySlot[slot]);
            if (candidate == null) {
                throw new IllegalStateException("C2 matched an alien lot");
            }
            selected.get(spec.districtId()).add(candidate);
        }

        LinkedHashMap<String, List<Plot>> result = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<Candidate>> entry : selected.entrySet()) {
            entry.getValue().sort(DynamicCityDistrictPlanner::compare);
            ArrayList<Plot> districtPlots = new ArrayList<>(entry.getValue().size());
            for (int index = 0; index < entry.getValue().size(); index++) {
                Candidate candidate = entry.getValue().get(index);
                districtPlots.add(new Plot(
                        entry.getKey() + "_plot_" + String.format(Locale.ROOT, "%02d", index),
                        candidate.cell(),
                        candidate.frontage(),
                        gridCellSize,
                        gridCellSize));
            }
            result.put(entry.getKey(), List.copyOf(districtPlots));
        }
        // Map.copyOf drops the insertion order kept above; callers look quarters up by id.
        return Map.copyOf(result);
    }

    /**
     * Smallest Manhattan distance from the cell to any road in the set; an empty set gives
     * Integer.MAX_VALUE.
     */
    private static int distanceToRoadSet(GridPos cell, Set<GridPos> roads) {
        int best = Integer.MAX_VALUE;
        for (GridPos road : roads) {
            best = Math.min(
                    best,
                    Math.abs(cell.x() - road.x()) + Math.abs(cell.z() - road.z()));
        }
        return best;
    }

    /**
     * Adapter for a single optional reserved cell, where null means nothing is reserved.
     */
    private static Map<GridPos, Candidate> districtCandidates(
            Set<GridPos> districtRoads,
            RoadGraph graph,
            long seed,
            GridPos reservedPlotCell) {
        return districtCandidates(
                districtRoads,
                graph,
                seed,
                reservedPlotCell == null ? Set.of() : Set.of(reservedPlotCell));
    }

    /**
     * Collects every cell one step from a road in districtRoads that is neither a graph road nor
     * reserved. Each candidate records its road, the direction from the cell back to that road,
     * and a seeded score. A cell beside several roads keeps the candidate compare ranks first,
     * which makes the result independent of visit order.
     */
    private static Map<GridPos, Candidate> districtCandidates(
            Set<GridPos> districtRoads,
            RoadGraph graph,
            long seed,
            Set<GridPos> reservedPlotCells) {
        reservedPlotCells = reservedPlotCells == null ? Set.of() : Set.copyOf(reservedPlotCells);
        HashMap<GridPos, Candidate> result = new HashMap<>();
        for (GridPos road : districtRoads.stream().sorted().toList()) {
            // Frontage is stored as the opposite of the step from road to cell, so
            // cell.offset(frontage) leads back to the road, as C3Blueprint checks.
            for (CardinalDirection outward : CardinalDirection.values()) {
                GridPos cell = road.offset(outward);
                if (!graph.cells().contains(cell) && !reservedPlotCells.contains(cell)) {
                    Candidate candidate = new Candidate(
                            road,
                            cell,
                            outward.opposite(),
                            DeterministicRandom.forCell(
                                    seed,
                                    cell,
                                    0x44594e5f504c4f54L ^ road.hashCode()));
                    result.merge(
                            cell,
                            candidate,
                            (left, right) -> compare(left, right) <= 0 ? left : right);
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Picks the first vacant road frontage in cell, road and direction order.
     * The choice depends only on the road graph and the excluded cells.
     */
    private static Optional<Candidate> canonicalFutureFrontage(
            RoadGraph graph,
            Set<GridPos> excludedPlotCells) {
        Objects.requireNonNull(graph, "C3 future-frontage road graph");
        excludedPlotCells = excludedPlotCells == null ? Set.of() : Set.copyOf(excludedPlotCells);
        ArrayList<Candidate> candidates = new ArrayList<>();
        for (GridPos road : graph.cells().stream().sorted().toList()) {
            for (CardinalDirection outward : CardinalDirection.values()) {
                GridPos cell = road.offset(outward);
                if (!graph.cells().contains(cell) && !excludedPlotCells.contains(cell)) {
                    // The score is zero here, so the choice depends only on graph and exclusions
                    // and can be recomputed later by C3Blueprint.
                    candidates.add(new Candidate(road, cell, outward.opposite(), 0L));
                }
            }
        }
        candidates.sort(
                Comparator.comparing(Candidate::cell)
                        .thenComparing(Candidate::road)
                        .thenComparingInt(candidate -> candidate.frontage().ordinal()));
        return candidates.stream().findFirst();
    }

    /**
     * Augmenting-path step of bipartite matching. The slot tries its cells in preference order and
     * takes a free one, or an owned one if the current owner can move elsewhere through a
     * recursive search. visitedSlots stops a slot being entered twice in one search, which bounds
     * recursion depth by the slot count.
     */
    private static boolean augmentCompact(
            int slot,
            List<CompactSlot> slots,
            Map<GridPos, Integer> ownerByCell,
            GridPos[] cellBySlot,
            boolean[] visitedSlots) {
        if (visitedSlots[slot]) {
            return false;
        }
        visitedSlots[slot] = true;
        for (GridPos cell : slots.get(slot).candidateCells()) {
            Integer owner = ownerByCell.get(cell);
            // On success the assignments are rewritten back along the path: each moved slot
            // records its new cell and becomes owner of it, overwriting the previous owner entry.
            if (owner == null
                    || augmentCompact(owner, slots, ownerByCell, cellBySlot, visitedSlots)) {
                ownerByCell.put(cell, slot);
                cellBySlot[slot] = cell;
                return true;
            }
        }
        return false;
    }

    /**
     * Plans a main and a satellite district joined by one connector road.
     */
    public Blueprint planC0(long seed, int gridCellSize, boolean reserveOfficialEntrance) {
        if (gridCellSize <= 0) {
            throw new IllegalArgumentException("grid cell size must be positive");
        }
        DeterministicRandom random = new DeterministicRandom(
                DeterministicRandom.derive(seed, LAYOUT_SALT));
        // Separation in cells between the main and satellite origins: three plus a draw with bound
        // two.
        int separation = 3 + random.nextInt(2);
        // && short-circuits, so the bend draw happens only at separation four, and every later
        // draw shifts by one in that case.
        int bend = separation == 4 && random.nextInt(2) == 1 ? 1 : 0;
        // The bound max(1, separation - 3) is one for either separation.
        int bendAt = 2 + random.nextInt(Math.max(1, separation - 3));
        // The main template is used as stored, reaching toward negative x and z from the origin.
        Set<GridPos> mainRoads = transformedTemplate(
                DISTRICT_TEMPLATES[random.nextInt(DISTRICT_TEMPLATES.length)], false);
        // The satellite copy is turned half way round the origin and shifted to x = separation. It
        // therefore reaches x >= separation and z >= 0 and contains (separation, 0), the
        // connector's far end.
        Set<GridPos> satelliteRoads = translatedMirroredTemplate(
                DISTRICT_TEMPLATES[random.nextInt(DISTRICT_TEMPLATES.length)], separation, 0);
        // The path from (0,0) to (separation, 0) joins the main template's origin cell to the
        // satellite's shifted origin cell.
        List<GridPos> connector = connectorPath(separation, bendAt, bend);
        int turns = random.nextInt(4);
        boolean mirror = random.nextInt(2) == 1;
        mainRoads = transform(mainRoads, turns, mirror);
        satelliteRoads = transform(satelliteRoads, turns, mirror);
        connector = connector.stream()
                .map(cell -> transform(cell, turns, mirror))
                .toList();

        TreeSet<GridPos> graphCells = new TreeSet<>();
        graphCells.addAll(mainRoads);
        graphCells.addAll(satelliteRoads);
        graphCells.addAll(connector);
        RoadGraph graph = inducedGraph(graphCells);
        Optional<GridPos> reserved = reserveOfficialEntrance
                ? RoadNetworkPlanner.reservedV2PlotCell(graph, seed)
                : Optional.empty();

        List<Plot> mainPlots = districtPlots(
                "district_0",
                mainRoads,
                graph,
                gridCellSize,
                DEFAULT_BUILDINGS_PER_DISTRICT,
                seed,
                reserved.orElse(null));
        List<Plot> satellitePlots = districtPlots(
                "district_1",
                satelliteRoads,
                graph,
                gridCellSize,
                DEFAULT_BUILDINGS_PER_DISTRICT,
                seed ^ 0x5a5a5a5a5a5a5a5aL,
                reserved.orElse(null));
        // Each district must offer at least six lots; districtPlots caps each at eight.
        if (mainPlots.size() < 6 || satellitePlots.size() < 6) {
            throw new IllegalStateException(
                    "dynamic district topology lacks compact building frontage: main="
                            + mainPlots.size()
                            + ", satellite="
                            + satellitePlots.size()
                            + ", separation="
                            + separation
                            + ", bend="
                            + bend);
        }
        List<Plot> plots = new ArrayList<>(mainPlots.size() + satellitePlots.size());
        plots.addAll(mainPlots);
        plots.addAll(satellitePlots);
        // The connector ends are the district exits. The step from the second connector cell to
        // the first points from the connector into the main district, and the same holds at the
        // satellite end. Unbent with separation 3, (1,0) to (0,0) gives the direction with stepX
        // -1.
        GridPos mainExit = connector.getFirst();
        GridPos satelliteExit = connector.getLast();
        CardinalDirection mainOutward = outwardDirection(connector.get(1), mainExit);
        CardinalDirection satelliteOutward = outwardDirection(
                connector.get(connector.size() - 2), satelliteExit);

        CityDistrictLayout layout = new CityDistrictLayout(
                1,
                2,
                "b7_settlements:city_layout/dynamic_districts_v2",
                List.of(
                        new CityDistrictLayout.District(
                                "district_0",
                                CityDistrictLayout.DistrictRole.MAIN,
                                mainRoads,
                                mainPlots.stream().map(Plot::cell).collect(java.util.stream.Collectors.toSet()),
                                mainPlots.size()),
                        new CityDistrictLayout.District(
                                "district_1",
                                CityDistrictLayout.DistrictRole.SATELLITE,
                                satelliteRoads,
                                satellitePlots.stream().map(Plot::cell).collect(java.util.stream.Collectors.toSet()),
                                satellitePlots.size())),
                List.of(new CityDistrictLayout.Connector(
                        "district_0_to_1",
                        "district_0",
                        "district_1",
                        connector,
                        10,
                        CityDistrictLayout.BridgeRule.approved())),
                List.of(
                        new CityDistrictLayout.ExpansionSocket(
                                "normal_growth_0",
                                CityDistrictLayout.ExpansionRole.NORMAL_DISTRICT,
                                "district_1",
                                satelliteExit,
                                satelliteOutward,
                                96),
                        new CityDistrictLayout.ExpansionSocket(
                                "tier_six_growth_0",
                                CityDistrictLayout.ExpansionRole.TIER_SIX_DISTRICT,
                                "district_1",
                                satelliteExit,
                                satelliteOutward.rotateClockwise(1),
                                256),
                        new CityDistrictLayout.ExpansionSocket(
                                "large_external_0",
                                CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
                                "district_0",
                                mainExit,
                                mainOutward.rotateClockwise(3),
                                384)));
        return new Blueprint(graph, List.copyOf(plots), layout);
    }

    /**
     * Plus shape of nine cells: the centre and two cells along each axis. Set.copyOf leaves
     * iteration order unspecified, so users sort.
     */
    private static Set<GridPos> longCross(GridPos center) {
        LinkedHashSet<GridPos> result = new LinkedHashSet<>();
        result.add(center);
        for (int distance = 1; distance <= 2; distance++) {
            result.add(new GridPos(center.x() + distance, center.z()));
            result.add(new GridPos(center.x() - distance, center.z()));
            result.add(new GridPos(center.x(), center.z() + distance));
            result.add(new GridPos(center.x(), center.z() - distance));
        }
        return Set.copyOf(result);
    }

    /**
     * Finds the closest pair of cells between two road sets by Manhattan distance, keeping the
     * first pair in sorted order on ties. It links them with an L path that moves along x first,
     * then z, including both ends. Throws if either set is empty or the sets share a cell.
     */
    private static List<GridPos> shortestCardinalConnector(
            Set<GridPos> first,
            Set<GridPos> second) {
        GridPos start = null;
        GridPos end = null;
        int best = Integer.MAX_VALUE;
        for (GridPos left : first.stream().sorted().toList()) {
            for (GridPos right : second.stream().sorted().toList()) {
                int distance = Math.abs(left.x() - right.x()) + Math.abs(left.z() - right.z());
                if (distance < best) {
                    best = distance;
                    start = left;
                    end = right;
                }
            }
        }
        if (start == null || end == null || best < 1) {
            throw new IllegalStateException("district connector endpoints are invalid");
        }
        ArrayList<GridPos> path = new ArrayList<>();
        path.add(start);
        int x = start.x();
        int z = start.z();
        while (x != end.x()) {
            x += Integer.signum(end.x() - x);
            path.add(new GridPos(x, z));
        }
        while (z != end.z()) {
            z += Integer.signum(end.z() - z);
            path.add(new GridPos(x, z));
        }
        return List.copyOf(path);
    }

    /**
     * Road cell with the largest Manhattan distance from the given cell; among equals, max keeps
     * the greatest in GridPos order. Throws when every set is empty.
     */
    private static GridPos farthestRoadCell(List<Set<GridPos>> roads, GridPos from) {
        return roads.stream()
                .flatMap(Set::stream)
                .max(Comparator
                        .comparingInt((GridPos value) ->
                                Math.abs(value.x() - from.x())
                                        + Math.abs(value.z() - from.z()))
                        .thenComparing(GridPos::compareTo))
                .orElseThrow();
    }

    /**
     * Direction of the dominant axis, with ties going to x: (2,1) gives EAST, (1,-3) gives NORTH,
     * and the origin gives EAST.
     */
    private static CardinalDirection outwardFromOrigin(GridPos value) {
        if (Math.abs(value.x()) >= Math.abs(value.z())) {
            return value.x() >= 0
                    ? CardinalDirection.EAST
                    : CardinalDirection.WEST;
        }
        return value.z() >= 0
                ? CardinalDirection.SOUTH
                : CardinalDirection.NORTH;
    }

    private static Set<GridPos> transformedTemplate(int[][] template, boolean mirror) {
        LinkedHashSet<GridPos> result = new LinkedHashSet<>();
        for (int[] point : template) {
            result.add(new GridPos(mirror ? -point[0] : point[0], point[1]));
        }
        return Set.copyOf(result);
    }

    /**
     * Maps each point p to (x - p.x, z - p.z), a half turn about the origin followed by a shift.
     * With x = 4 and z = 0, template point (-2,-1) becomes (6,1).
     */
    private static Set<GridPos> translatedMirroredTemplate(int[][] template, int x, int z) {
        LinkedHashSet<GridPos> result = new LinkedHashSet<>();
        for (int[] point : template) {
            result.add(new GridPos(x - point[0], z - point[1]));
        }
        return Set.copyOf(result);
    }

    /**
     * Cells from (0,0) to (separation, 0). Unbent, the path is a straight run; with bend 1 it goes
     * out to bendAt, steps to z = 1, runs on to separation and steps back. Separation 4 with
     * bendAt 2 gives (0,0), (1,0), (2,0), (2,1), (3,1), (4,1), (4,0).
     */
    private static List<GridPos> connectorPath(int separation, int bendAt, int bend) {
        ArrayList<GridPos> result = new ArrayList<>();
        result.add(new GridPos(0, 0));
        if (bend == 0) {
            for (int x = 1; x <= separation; x++) {
                result.add(new GridPos(x, 0));
            }
            return List.copyOf(result);
        }
        for (int x = 1; x <= bendAt; x++) {
            result.add(new GridPos(x, 0));
        }
        for (int z = 1; z <= bend; z++) {
            result.add(new GridPos(bendAt, z));
        }
        for (int x = bendAt + 1; x <= separation; x++) {
            result.add(new GridPos(x, bend));
        }
        for (int z = bend - 1; z >= 0; z--) {
            result.add(new GridPos(separation, z));
        }
        return List.copyOf(result);
    }

    /**
     * Applies the cell transform to each value; Set.copyOf discards any order.
     */
    private static Set<GridPos> transform(Set<GridPos> values, int turns, boolean mirror) {
        LinkedHashSet<GridPos> result = new LinkedHashSet<>();
        values.forEach(value -> result.add(transform(value, turns, mirror)));
        return Set.copyOf(result);
    }

    /**
     * Mirrors x first, then rotates a quarter turn per step by (x, z) to (-z, x): (1,0) becomes
     * (0,1) after one turn and (-1,0) after two. Both operations keep Manhattan distances and axis
     * alignment.
     */
    private static GridPos transform(GridPos value, int turns, boolean mirror) {
        int x = mirror ? -value.x() : value.x();
        int z = value.z();
        for (int index = 0; index < turns; index++) {
            int oldX = x;
            x = -z;
            z = oldX;
        }
        return new GridPos(x, z);
    }

    /**
     * Connects every pair of orthogonally adjacent cells in the set, whether or not they were laid
     * as one street, so roads one cell apart merge. Each link is recorded from both sides.
     */
    private static RoadGraph inducedGraph(Set<GridPos> cells) {
        Map<GridPos, Set<CardinalDirection>> graph = new LinkedHashMap<>();
        for (GridPos cell : cells) {
            EnumSet<CardinalDirection> directions = EnumSet.noneOf(CardinalDirection.class);
            for (CardinalDirection direction : CardinalDirection.values()) {
                if (cells.contains(cell.offset(direction))) {
                    directions.add(direction);
                }
            }
            graph.put(cell, directions);
        }
        return new RoadGraph(graph);
    }

    /**
     * Picks lots for one district from cells beside its own roads that are neither graph roads nor
     * the reserved cell. The fill loop stops at maximum, and ranking uses compare, so the seeded
     * score decides the order.
     */
    private static List<Plot> districtPlots(
            String districtId,
            Set<GridPos> districtRoads,
            RoadGraph graph,
            int gridCellSize,
            int maximum,
            long seed,
            GridPos reservedPlotCell) {
        Map<GridPos, Candidate> candidates = new HashMap<>();
        for (GridPos road : districtRoads.stream().sorted().toList()) {
            for (CardinalDirection outward : CardinalDirection.values()) {
                GridPos cell = road.offset(outward);
                if (!graph.cells().contains(cell) && !cell.equals(reservedPlotCell)) {
                    Candidate candidate = new Candidate(
                            road,
                            cell,
                            outward.opposite(),
                            DeterministicRandom.forCell(
                                    seed,
                                    cell,
                                    0x44594e5f504c4f54L ^ road.hashCode()));
                    candidates.merge(
                            cell,
                            candidate,
                            (left, right) -> compare(left, right) <= 0 ? left : right);
                }
            }
        }
        List<Candidate> ordered = new ArrayList<>(candidates.values());
        ordered.sort(DynamicCityDistrictPlanner::compare);

        LinkedHashSet<GridPos> selectedCells = new LinkedHashSet<>();
        ArrayList<Candidate> selected = new ArrayList<>(maximum);
        // Take the best free frontage of every road cell first, then fill up
        // to the maximum in score order.
        for (GridPos road : districtRoads.stream().sorted().toList()) {
            // The stream is lazy: the second filter adds cells only until the first new one is
            // found, so a taken cell rejects just that candidate and the next best for this road
            // is tried. Only candidates whose kept road is this road are seen, since merge left
            // one candidate per cell.
            ordered.stream()
                    .filter(candidate -> candidate.road().equals(road))
                    .filter(candidate -> selectedCells.add(candidate.cell()))
                    .findFirst()
                    .ifPresent(selected::add);
        }
        for (Candidate candidate : ordered) {
            if (selected.size() >= maximum) {
                break;
            }
            if (selectedCells.add(candidate.cell())) {
                selected.add(candidate);
            }
        }
        // Re-sorted by score so ids follow score order whichever pass chose a lot.
        selected.sort(DynamicCityDistrictPlanner::compare);
        ArrayList<Plot> result = new ArrayList<>(selected.size());
        for (int index = 0; index < selected.size(); index++) {
            Candidate candidate = selected.get(index);
            result.add(new Plot(
                    districtId + "_plot_" + String.format(Locale.ROOT, "%02d", index),
                    candidate.cell(),
                    candidate.frontage(),
                    gridCellSize,
                    gridCellSize));
        }
        return List.copyOf(result);
    }

    /**
     * Total order on candidates: unsigned seeded score, then cell, then frontage ordinal. Unsigned
     * comparison ranks a score with its top bit set after every score without it.
     */
    private static int compare(Candidate left, Candidate right) {
        int order = Long.compareUnsigned(left.order(), right.order());
        if (order != 0) {
            return order;
        }
        int cell = left.cell().compareTo(right.cell());
        return cell != 0
                ? cell
                : Comparator.comparingInt(Enum<CardinalDirection>::ordinal).compare(
                        left.frontage(),
                        right.frontage());
    }

    /**
     * Finds the direction whose unit step equals edge minus inside; throws if the two cells are
     * not orthogonal neighbours.
     */
    private static CardinalDirection outwardDirection(GridPos inside, GridPos edge) {
        int dx = edge.x() - inside.x();
        int dz = edge.z() - inside.z();
        for (CardinalDirection direction : CardinalDirection.values()) {
            if (direction.stepX() == dx && direction.stepZ() == dz) {
                return direction;
            }
        }
        throw new IllegalArgumentException("connector endpoint is not cardinally adjacent");
    }

    /**
     * Validated C3 layout request: settlement role, target plot count,
     * district count and whether an entrance frontage is reserved.
     */
    public record C3LayoutSpec(
            RegionalSettlementPlan.LocationRole role,
            int targetPlotCount,
            int districtCount,
            boolean reserveEntrance) {
        /**
         * Global bounds; the role ranges and the per-district rule in the constructor narrow them
         * further.
         */
        public static final int MINIMUM_PLOTS = 4;
        public static final int MAXIMUM_PLOTS = 56;
        public static final int MINIMUM_DISTRICTS = 1;
        public static final int MAXIMUM_DISTRICTS = 12;
        public static final int MINIMUM_PLOTS_PER_DISTRICT = 4;
        public static final int MAXIMUM_PLOTS_PER_DISTRICT = 12;
        /**
         * Candidate caps per role, used by frontageCandidateCount.
         */
        public static final int CAPITAL_FRONTAGE_CANDIDATES = 60;
        public static final int TRADER_TOWN_FRONTAGE_CANDIDATES = 45;
        public static final int SMALL_TOWN_FRONTAGE_CANDIDATES = 45;
        public static final int VILLAGE_FRONTAGE_CANDIDATES = 24;

        /**
         * Checks run in this order: global plot range, role plot range, district range, role
         * minimum districts, then four to twelve plots per district. Example: 17 plots over 4
         * districts pass since 16 <= 17 <= 48, while 17 over 5 fail since 17 < 20.
         */
        public C3LayoutSpec {
            Objects.requireNonNull(role, "C3 location role");
            if (targetPlotCount < MINIMUM_PLOTS || targetPlotCount > MAXIMUM_PLOTS) {
                throw new IllegalArgumentException(
                        "C3 target plot count is outside 4..56");
            }
            if (targetPlotCount < role.minimumPlots() || targetPlotCount > role.maximumPlots()) {
                throw new IllegalArgumentException(
                        "C3 target plot count is outside the "
                                + role.serializedName() + " role range "
                                + role.minimumPlots() + ".." + role.maximumPlots());
            }
            if (districtCount < MINIMUM_DISTRICTS || districtCount > MAXIMUM_DISTRICTS) {
                throw new IllegalArgumentException("C3 district count is outside 1..12");
            }
            int roleMinimum = minimumDistrictCount(role);
            if (districtCount < roleMinimum) {
                throw new IllegalArgumentException(
                        "C3 " + role.serializedName()
                                + " requires at least " + roleMinimum + " districts");
            }
            if (targetPlotCount < districtCount * MINIMUM_PLOTS_PER_DISTRICT
                    || targetPlotCount > districtCount * MAXIMUM_PLOTS_PER_DISTRICT) {
                throw new IllegalArgumentException(
                        "C3 districts require four to twelve plots each");
            }
        }

        /**
         * Even split with the remainder going to the first districts: 17 plots over 4 districts
         * gives 5, 4, 4, 4. The constructor's per-district rule keeps each share within four to
         * twelve.
         */
        public int plotsInDistrict(int districtIndex) {
            if (districtIndex < 0 || districtIndex >= districtCount) {
                throw new IndexOutOfBoundsException("C3 district index " + districtIndex);
            }
            return targetPlotCount / districtCount
                    + (districtIndex < targetPlotCount % districtCount ? 1 : 0);
        }

        public int[] plotsPerDistrict() {
            int[] result = new int[districtCount];
            for (int index = 0; index < result.length; index++) {
                result[index] = plotsInDistrict(index);
            }
            return result;
        }

        /**
         * Number of frontage candidates offered: capitals at least sixty,
         * towns and villages half again the target up to a role cap, and
         * hamlets exactly the target.
         */
        public int frontageCandidateCount() {
            // Worked values: a trader town with target 20 gets 20 + 10 = 30, and with target 31 it
            // would get 31 + 16 = 47, capped at 45. A capital with target 40 gets 60. (t + 1) / 2
            // rounds the half up.
            return switch (role) {
                case CAPITAL -> Math.max(
                        targetPlotCount,
                        CAPITAL_FRONTAGE_CANDIDATES);
                case TRADER_TOWN -> Math.min(
                        TRADER_TOWN_FRONTAGE_CANDIDATES,
                        targetPlotCount + (targetPlotCount + 1) / 2);
                case SMALL_TOWN -> Math.min(
                        SMALL_TOWN_FRONTAGE_CANDIDATES,
                        targetPlotCount + (targetPlotCount + 1) / 2);
                case VILLAGE -> Math.min(
                        VILLAGE_FRONTAGE_CANDIDATES,
                        targetPlotCount + (targetPlotCount + 1) / 2);
                case HAMLET -> targetPlotCount;
            };
        }

        /**
         * Same split as plotsPerDistrict: 30 candidates over 4 districts gives 8, 8, 7, 7.
         */
        public int[] frontageCandidatesPerDistrict() {
            int[] result = new int[districtCount];
            int candidates = frontageCandidateCount();
            for (int index = 0; index < result.length; index++) {
                result[index] = candidates / districtCount
                        + (index < candidates % districtCount ? 1 : 0);
            }
            return result;
        }

        /**
         * A switch expression over an enum must cover every constant, so adding a role stops
         * compilation until this switch and frontageCandidateCount handle it.
         */
        public static int minimumDistrictCount(RegionalSettlementPlan.LocationRole role) {
            return switch (Objects.requireNonNull(role, "C3 location role")) {
                case CAPITAL -> 4;
                case TRADER_TOWN -> 2;
                case SMALL_TOWN -> 2;
                case VILLAGE -> 2;
                case HAMLET -> 1;
            };
        }
    }

    /**
     * One C3 district: its owned road cells, the cells of every frontage candidate matched to it,
     * and how many of those are meant to be built.
     */
    public record C3District(
            String id,
            CityDistrictLayout.DistrictRole role,
            Set<GridPos> roadCells,
            Set<GridPos> plotCells,
            int targetPlotCount) {
        /**
         * Both sets become sorted, unmodifiable copies, and null elements are rejected. The target
         * must be four to twelve and no larger than the number of candidate cells.
         */
        public C3District {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("C3 district id is required");
            }
            Objects.requireNonNull(role, "C3 district role");
            roadCells = immutableOrderedCells(roadCells, "C3 district roads");
            plotCells = immutableOrderedCells(plotCells, "C3 district plots");
            if (roadCells.isEmpty()) {
                throw new IllegalArgumentException("C3 district requires local roads");
            }
            if (targetPlotCount < 4 || targetPlotCount > 12
                    || plotCells.size() < targetPlotCount) {
                throw new IllegalArgumentException(
                        "C3 district needs four to twelve buildings and enough frontage candidates");
            }
        }

        public boolean owns(Plot plot) {
            return plotCells.contains(Objects.requireNonNull(plot, "plot").cell());
        }
    }

    /**
     * Road path joining two districts, with its height and bridge rules. The path is copied and
     * must have at least two cells, each a unit orthogonal step from the previous. The height
     * delta must lie in 0 to 10, and every bridge block id must use the minecraft namespace.
     */
    public record C3Connector(
            String id,
            String fromDistrictId,
            String toDistrictId,
            List<GridPos> orderedRoadCells,
            int maximumHeightDelta,
            CityDistrictLayout.BridgeRule bridgeRule) {
        public C3Connector {
            if (id == null || id.isBlank()
                    || fromDistrictId == null || fromDistrictId.isBlank()
                    || toDistrictId == null || toDistrictId.isBlank()
                    || fromDistrictId.equals(toDistrictId)) {
                throw new IllegalArgumentException("C3 connector identity is invalid");
            }
            Objects.requireNonNull(orderedRoadCells, "C3 connector road cells");
            orderedRoadCells = List.copyOf(orderedRoadCells);
            if (orderedRoadCells.size() < 2) {
                throw new IllegalArgumentException("C3 connector requires at least two road cells");
            }
            for (int index = 1; index < orderedRoadCells.size(); index++) {
                GridPos left = orderedRoadCells.get(index - 1);
                GridPos right = orderedRoadCells.get(index);
                int distance = Math.abs(left.x() - right.x()) + Math.abs(left.z() - right.z());
                if (distance != 1) {
                    throw new IllegalArgumentException("C3 connector road path is not contiguous");
                }
            }
            if (maximumHeightDelta < 0 || maximumHeightDelta > 10) {
                throw new IllegalArgumentException("C3 connector height delta is outside 0..10");
            }
            bridgeRule = Objects.requireNonNull(bridgeRule, "C3 connector bridge rule");
            requireVanillaId(bridgeRule.asphaltBlockId(), "C3 bridge asphalt");
            requireVanillaId(bridgeRule.sidewalkBlockId(), "C3 bridge sidewalk");
            requireVanillaId(bridgeRule.railingBlockId(), "C3 bridge railing");
            bridgeRule.structuralBlockIds()
                    .forEach(value -> requireVanillaId(value, "C3 bridge structure"));
        }

        /**
         * Block ids in asphalt, sidewalk, railing, then structural order; an id used twice appears
         * once.
         */
        public Set<String> materialIds() {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            result.add(bridgeRule.asphaltBlockId());
            result.add(bridgeRule.sidewalkBlockId());
            result.add(bridgeRule.railingBlockId());
            result.addAll(bridgeRule.structuralBlockIds());
            return Collections.unmodifiableSet(result);
        }
    }

    /**
     * Finished C3 plan. The constructor re-checks the whole plan and throws on the first broken
     * rule, so every instance, from planC3 or elsewhere, holds these invariants.
     */
    public record C3Blueprint(
            C3LayoutSpec spec,
            int gridCellSize,
            RoadGraph graph,
            List<Plot> plots,
            List<C3District> districts,
            List<C3Connector> connectors,
            Optional<GridPos> reservedEntrancePlotCell) {
        public C3Blueprint {
            Objects.requireNonNull(spec, "C3 layout spec");
            if (gridCellSize <= 0) {
                throw new IllegalArgumentException("C3 grid cell size must be positive");
            }
            Objects.requireNonNull(graph, "C3 road graph");
            plots = List.copyOf(Objects.requireNonNull(plots, "C3 plots"));
            districts = List.copyOf(Objects.requireNonNull(districts, "C3 districts"));
            connectors = List.copyOf(Objects.requireNonNull(connectors, "C3 connectors"));
            reservedEntrancePlotCell = Objects.requireNonNull(
                    reservedEntrancePlotCell,
                    "C3 reserved entrance plot cell");
            // plots holds every frontage candidate, so its size must be the candidate count, not
            // the target; the targets are summed over districts below.
            if (plots.size() != spec.frontageCandidateCount()
                    || districts.size() != spec.districtCount()) {
                throw new IllegalArgumentException(
                        "C3 frontage-candidate or district count drifted");
            }
            if (reservedEntrancePlotCell.isPresent() != spec.reserveEntrance()) {
                throw new IllegalArgumentException("C3 entrance reservation drifted");
            }
            HashSet<String> districtIds = new HashSet<>();
            HashSet<GridPos> districtRoadCells = new HashSet<>();
            HashSet<GridPos> districtPlotCells = new HashSet<>();
            int mainDistricts = 0;
            int plannedPlots = 0;
            for (C3District district : districts) {
                if (!districtIds.add(district.id())) {
                    throw new IllegalArgumentException(
                            "duplicate C3 district id " + district.id());
                }
                // Districts may not share road cells or plot cells.
                if (!Collections.disjoint(districtRoadCells, district.roadCells())) {
                    throw new IllegalArgumentException("overlapping C3 district roads");
                }
                districtRoadCells.addAll(district.roadCells());
                if (!Collections.disjoint(districtPlotCells, district.plotCells())) {
                    throw new IllegalArgumentException("overlapping C3 district plots");
                }
                districtPlotCells.addAll(district.plotCells());
                plannedPlots += district.targetPlotCount();
                if (district.role() == CityDistrictLayout.DistrictRole.MAIN) {
                    mainDistricts++;
                }
            }
            if (mainDistricts != 1 || plannedPlots != spec.targetPlotCount()) {
                throw new IllegalArgumentException("C3 district allocation is incomplete");
            }
            HashSet<String> plotIds = new HashSet<>();
            HashSet<GridPos> actualPlotCells = new HashSet<>();
            for (Plot plot : plots) {
                Objects.requireNonNull(plot, "C3 plot");
                if (!plotIds.add(plot.id()) || !actualPlotCells.add(plot.cell())) {
                    throw new IllegalArgumentException("duplicate C3 plot identity or cell");
                }
                // Each plot must lie off the road graph and face a road cell one step away in its
                // frontage direction.
                if (graph.cells().contains(plot.cell())) {
                    throw new IllegalArgumentException("C3 plot overlaps its road graph");
                }
                GridPos frontageRoad = plot.cell().offset(plot.frontage());
                if (!graph.cells().contains(frontageRoad)) {
                    throw new IllegalArgumentException("C3 plot lacks public-road frontage");
                }
            }
            // Plot cells must equal the union of district plot cells exactly: no plot without an
            // owner and no district cell without a plot.
            if (!actualPlotCells.equals(districtPlotCells)) {
                throw new IllegalArgumentException("C3 district plot ownership drifted");
            }
            if (reservedEntrancePlotCell.filter(actualPlotCells::contains).isPresent()
                    || reservedEntrancePlotCell.filter(graph.cells()::contains).isPresent()) {
                throw new IllegalArgumentException("C3 entrance reservation is occupied");
            }
            HashSet<GridPos> connectorRoadCells = new HashSet<>();
            HashMap<String, Set<String>> districtAdjacency = new HashMap<>();
            districtIds.forEach(id -> districtAdjacency.put(id, new HashSet<>()));
            HashSet<String> connectorIds = new HashSet<>();
            for (C3Connector connector : connectors) {
                if (!connectorIds.add(connector.id())
                        || !districtIds.contains(connector.fromDistrictId())
                        || !districtIds.contains(connector.toDistrictId())) {
                    throw new IllegalArgumentException("invalid C3 district connector identity");
                }
                C3District from = districts.stream()
                        .filter(value -> value.id().equals(connector.fromDistrictId()))
                        .findFirst().orElseThrow();
                C3District to = districts.stream()
                        .filter(value -> value.id().equals(connector.toDistrictId()))
                        .findFirst().orElseThrow();
                // Direction matters: the first path cell must lie in the from district and the
                // last in the to district.
                if (!from.roadCells().contains(connector.orderedRoadCells().getFirst())
                        || !to.roadCells().contains(connector.orderedRoadCells().getLast())) {
                    throw new IllegalArgumentException("C3 connector misses a district endpoint");
                }
                connectorRoadCells.addAll(connector.orderedRoadCells());
                districtAdjacency.get(connector.fromDistrictId()).add(connector.toDistrictId());
                districtAdjacency.get(connector.toDistrictId()).add(connector.fromDistrictId());
            }
            // With districtCount - 1 connectors and the connectivity check below, the district
            // links form a tree; a repeated pair would leave too few distinct links to connect
            // every district.
            if (connectors.size() != Math.max(0, districts.size() - 1)) {
                throw new IllegalArgumentException("C3 district connector tree size drifted");
            }
            // Every graph cell must be a district or connector road, and no such road may lie
            // outside the graph.
            HashSet<GridPos> expectedRoadCells = new HashSet<>(districtRoadCells);
            expectedRoadCells.addAll(connectorRoadCells);
            if (!expectedRoadCells.equals(graph.cells())) {
                throw new IllegalArgumentException("C3 local road graph contains alien cells");
            }
            validateConnectedGraph(graph);
            validateConnectedDistricts(districts.getFirst().id(), districtAdjacency);
            // A capital must still have a vacant frontage once plots and entrance are excluded;
            // canonicalFutureFrontage recomputes it from the graph alone.
            if (spec.role() == RegionalSettlementPlan.LocationRole.CAPITAL) {
                HashSet<GridPos> occupiedFrontages = new HashSet<>(actualPlotCells);
                reservedEntrancePlotCell.ifPresent(occupiedFrontages::add);
                if (canonicalFutureFrontage(graph, occupiedFrontages).isEmpty()) {
                    throw new IllegalArgumentException("C3 capital lacks its reserved future frontage");
                }
            }
        }

        /**
         * Exactly one MAIN district exists, as the constructor checks.
         */
        public C3District mainDistrict() {
            return districts.stream()
                    .filter(value -> value.role() == CityDistrictLayout.DistrictRole.MAIN)
                    .findFirst().orElseThrow();
        }

        public Set<GridPos> connectorRoadCells() {
            TreeSet<GridPos> result = new TreeSet<>();
            connectors.forEach(connector -> result.addAll(connector.orderedRoadCells()));
            return Collections.unmodifiableSet(result);
        }

        public Set<String> materialIds() {
            TreeSet<String> result = new TreeSet<>();
            connectors.forEach(connector -> result.addAll(connector.materialIds()));
            return Collections.unmodifiableSet(result);
        }

        /**
         * Half of the block extent covered by the road cell centres and the
         * plot footprints.
         */
        public GridPos localEnvelopeHalfExtentBlocks() {
            return calculateLocalEnvelopeHalfExtentBlocks(gridCellSize, graph, plots);
        }

        /**
         * Takes block bounds of the road centres, each cell coordinate times the grid size, and
         * widens them by each plot's footprint: the floor half of the width below the centre and
         * the ceiling half above. Longs prevent overflow before the final range check. Example:
         * grid 16, roads at x -4 to 4 and plots of width 16 at x 5 and -5 reach 88 and -88, so the
         * half width is (176 + 1) / 2 = 88.
         */
        private static GridPos calculateLocalEnvelopeHalfExtentBlocks(
                int gridCellSize,
                RoadGraph graph,
                List<Plot> plots) {
            long minimumX = graph.cells().stream()
                    .mapToLong(cell -> (long) cell.x() * gridCellSize)
                    .min().orElseThrow();
            long maximumX = graph.cells().stream()
                    .mapToLong(cell -> (long) cell.x() * gridCellSize)
                    .max().orElseThrow();
            long minimumZ = graph.cells().stream()
                    .mapToLong(cell -> (long) cell.z() * gridCellSize)
                    .min().orElseThrow();
            long maximumZ = graph.cells().stream()
                    .mapToLong(cell -> (long) cell.z() * gridCellSize)
                    .max().orElseThrow();
            for (Plot plot : plots) {
                long centerX = (long) plot.cell().x() * gridCellSize;
                long centerZ = (long) plot.cell().z() * gridCellSize;
                minimumX = Math.min(minimumX, centerX - plot.widthBlocks() / 2L);
                maximumX = Math.max(
                        maximumX,
                        centerX + (plot.widthBlocks() + 1L) / 2L);
                minimumZ = Math.min(minimumZ, centerZ - plot.depthBlocks() / 2L);
                maximumZ = Math.max(
                        maximumZ,
                        centerZ + (plot.depthBlocks() + 1L) / 2L);
            }
            long halfWidth = (maximumX - minimumX + 1L) / 2L;
            long halfDepth = (maximumZ - minimumZ + 1L) / 2L;
            if (halfWidth > Integer.MAX_VALUE || halfDepth > Integer.MAX_VALUE) {
                throw new IllegalStateException("C3 local envelope exceeds integer block space");
            }
            return new GridPos((int) halfWidth, (int) halfDepth);
        }

        public boolean withinRoleEnvelope() {
            GridPos halfExtent = localEnvelopeHalfExtentBlocks();
            int radius = spec.role().envelopeRadiusBlocks();
            return halfExtent.x() <= radius && halfExtent.z() <= radius;
        }

        /**
         * Converts this blueprint into a persistable city layout. Capitals
         * also get one large-external expansion socket at their future
         * frontage.
         */
        public CityDistrictLayout cityLayout() {
            List<CityDistrictLayout.District> persistedDistricts = districts.stream()
                    .map(district -> new CityDistrictLayout.District(
                            district.id(),
                            district.role(),
                            district.roadCells(),
                            district.plotCells(),
                            district.targetPlotCount()))
                    .toList();
            List<CityDistrictLayout.Connector> persistedConnectors = connectors.stream()
                    .map(connector -> new CityDistrictLayout.Connector(
                            connector.id(),
                            connector.fromDistrictId(),
                            connector.toDistrictId(),
                            connector.orderedRoadCells(),
                            connector.maximumHeightDelta(),
                            connector.bridgeRule()))
                    .toList();
            List<CityDistrictLayout.ExpansionSocket> persistedSockets = switch (spec.role()) {
                case CAPITAL -> {
                    // Reconstruct the canonical future frontage for this exact
                    // graph.
                    HashSet<GridPos> occupiedFrontages = plots.stream()
                            .map(Plot::cell)
                            .collect(java.util.stream.Collectors.toCollection(HashSet::new));
                    reservedEntrancePlotCell.ifPresent(occupiedFrontages::add);
                    // The future cell was kept out of the plot candidates and came first among
                    // vacant frontages, so it stays first once plots are excluded and the
                    // recomputed cell is the one planC3 reserved.
                    Candidate future = canonicalFutureFrontage(graph, occupiedFrontages)
                            .orElseThrow(() -> new IllegalStateException(
                                    "C3 capital future frontage disappeared during persistence"));
                    // District roads are disjoint, so at most one district matches; sorting only
                    // makes the choice explicit.
                    String districtId = districts.stream()
                            .filter(district -> district.roadCells().contains(future.road()))
                            .map(C3District::id)
                            .sorted()
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException(
                                    "C3 capital future frontage has no owning district"));
                    // The socket sits on the road and faces the vacant cell, the reverse of the
                    // plot frontage; its size value is the grid cell size, but no less than 48.
                    yield List.of(new CityDistrictLayout.ExpansionSocket(
                            "c3_large_external_0",
                            CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
                            districtId,
                            future.road(),
                            future.frontage().opposite(),
                            Math.max(48, gridCellSize)));
                }
                // The other roles get no expansion sockets.
                case TRADER_TOWN, SMALL_TOWN, VILLAGE, HAMLET -> List.of();
            };
            return new CityDistrictLayout(
                    1,
                    8,
                    "b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8",
                    persistedDistricts,
                    persistedConnectors,
                    persistedSockets);
        }
    }

    /**
     * Sorts into GridPos order, copies into a LinkedHashSet to keep that order and wraps it as
     * unmodifiable. A null set or null element is rejected with the label as message.
     */
    private static Set<GridPos> immutableOrderedCells(Set<GridPos> values, String label) {
        Objects.requireNonNull(values, label);
        TreeSet<GridPos> ordered = new TreeSet<>();
        values.forEach(value -> ordered.add(Objects.requireNonNull(value, label)));
        return Collections.unmodifiableSet(new LinkedHashSet<>(ordered));
    }

    /**
     * Only the namespace prefix is checked, not whether the id names an existing block.
     */
    private static void requireVanillaId(String value, String label) {
        if (value == null || !value.startsWith("minecraft:")) {
            throw new IllegalArgumentException(label + " must use the minecraft namespace");
        }
    }

    /**
     * Breadth-first search from the smallest cell. It checks that each connection points to a
     * graph cell that links back, then that every cell was reached; cells queued twice are skipped
     * by the visited check.
     */
    private static void validateConnectedGraph(RoadGraph graph) {
        if (graph.cells().isEmpty()) {
            throw new IllegalArgumentException("C3 road graph is empty");
        }
        HashSet<GridPos> visited = new HashSet<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        queue.add(graph.cells().stream().min(GridPos::compareTo).orElseThrow());
        while (!queue.isEmpty()) {
            GridPos cell = queue.removeFirst();
            if (!visited.add(cell)) {
                continue;
            }
            for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of())) {
                GridPos adjacent = cell.offset(direction);
                if (!graph.cells().contains(adjacent)
                        || !graph.connections()
                        .getOrDefault(adjacent, Set.of())
                        .contains(direction.opposite())) {
                    throw new IllegalArgumentException("C3 road graph connection is not reciprocal");
                }
                queue.addLast(adjacent);
            }
        }
        if (visited.size() != graph.cells().size()) {
            throw new IllegalArgumentException("C3 local road graph is disconnected");
        }
    }

    /**
     * Breadth-first search over district links from the first district. Every district id is a key
     * in adjacency, so its size is the district count.
     */
    private static void validateConnectedDistricts(
            String firstDistrictId,
            Map<String, Set<String>> adjacency) {
        HashSet<String> visited = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(firstDistrictId);
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            if (!visited.add(id)) {
                continue;
            }
            adjacency.getOrDefault(id, Set.of()).stream().sorted().forEach(queue::addLast);
        }
        if (visited.size() != adjacency.size()) {
            throw new IllegalArgumentException("C3 district graph is disconnected");
        }
    }

    /**
     * Result of C0, C1 and C2 planning. Connector cells must lie in the road graph, and the plot
     * count must equal the layout's maximumPlannedBuildings.
     */
    public record Blueprint(
            RoadGraph graph,
            List<Plot> plots,
            CityDistrictLayout layout) {
        public Blueprint {
            if (!graph.cells().containsAll(layout.connectorRoadCells())) {
                throw new IllegalArgumentException("district connector leaves the road graph");
            }
            plots = List.copyOf(plots);
            if (plots.size() != layout.maximumPlannedBuildings()) {
                throw new IllegalArgumentException("district plot capacity drifted");
            }
        }
    }

    /**
     * A possible plot: the road it faces, its own cell, the direction from cell to road, and the
     * seeded score used by compare.
     */
    private record Candidate(GridPos road, GridPos cell, CardinalDirection frontage, long order) {}

    /**
     * One lot a district needs, listing every candidate cell in its preference order; the matching
     * gives each slot a distinct cell.
     */
    private record CompactSlot(String districtId, List<GridPos> candidateCells) {
        private CompactSlot {
            candidateCells = List.copyOf(candidateCells);
        }
    }

    /**
     * Catalog entry: centred, sorted road cells, frontage count, and footprint spans that include
     * frontage cells.
     */
    private record C3RoadShape(
            Set<GridPos> roadCells,
            int frontageCount,
            int xSpan,
            int zSpan,
            boolean twoDimensional)
            implements Comparable<C3RoadShape> {
        private C3RoadShape {
            roadCells = immutableOrderedCells(roadCells, "C3 compact road shape");
        }

        /**
         * Smaller shapes rank first: by the longer span, then the span sum, then fewer roads, then
         * fewer frontage cells, then road cells compared one by one in sorted order. Sizes are
         * equal by the last step, so zero means identical cell sets.
         */
        @Override
        public int compareTo(C3RoadShape other) {
            int compared = Integer.compare(Math.max(xSpan, zSpan), Math.max(other.xSpan, other.zSpan));
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(xSpan + zSpan, other.xSpan + other.zSpan);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(roadCells.size(), other.roadCells.size());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(frontageCount, other.frontageCount);
            if (compared != 0) {
                return compared;
            }
            Iterator<GridPos> left = roadCells.iterator();
            Iterator<GridPos> right = other.roadCells.iterator();
            while (left.hasNext() && right.hasNext()) {
                compared = left.next().compareTo(right.next());
                if (compared != 0) {
                    return compared;
                }
            }
            return 0;
        }
    }

    /**
     * Cache key; counts below one are rejected.
     */
    private record C3RoadShapeKey(int requiredFrontages, int districtCount) {
        private C3RoadShapeKey {
            if (requiredFrontages < 1 || districtCount < 1) {
                throw new IllegalArgumentException("invalid C3 road-shape cache key");
            }
        }
    }

    /**
     * Holder class: the JVM initialises it on first access to ALL, exactly once under its
     * class-initialisation lock, so the 1782-shape enumeration runs only when the catalog search
     * is first needed.
     */
    private static final class C3RoadShapeCatalog {
        private static final List<C3RoadShape> ALL =
                DynamicCityDistrictPlanner.buildC3RoadShapeCatalog();
    }

    /**
     * District road sets, their anchors in district order, and the spanning-tree edges. The
     * constructor requires one anchor per district and one edge fewer than anchors.
     */
    private record C3RoadPartition(
            List<Set<GridPos>> districtRoads,
            List<GridPos> anchors,
            List<C3ConnectorEdge> connectorEdges) {
        private C3RoadPartition {
            districtRoads = districtRoads.stream()
                    .map(value -> immutableOrderedCells(value, "C3 partition district roads"))
                    .toList();
            anchors = List.copyOf(anchors);
            connectorEdges = List.copyOf(connectorEdges);
            if (districtRoads.size() != anchors.size()
                    || connectorEdges.size() != Math.max(0, anchors.size() - 1)) {
                throw new IllegalArgumentException("C3 road partition is incomplete");
            }
        }
    }

    /**
     * Spanning-tree edge between two district indices, carrying the shortest road path between
     * their anchors.
     */
    private record C3ConnectorEdge(
            int fromDistrict,
            int toDistrict,
            List<GridPos> orderedRoadCells)
            implements Comparable<C3ConnectorEdge> {
        private C3ConnectorEdge {
            if (fromDistrict < 0 || toDistrict < 0 || fromDistrict == toDistrict) {
                throw new IllegalArgumentException("C3 connector edge has invalid districts");
            }
            orderedRoadCells = List.copyOf(orderedRoadCells);
            if (orderedRoadCells.size() < 2) {
                throw new IllegalArgumentException("C3 connector edge is too short");
            }
        }

        /**
         * Prim picks the minimum: shortest path, then from index, then to index, then cells in
         * order. Path lengths are equal by the time cells are compared, so both indices stay in
         * range.
         */
        @Override
        public int compareTo(C3ConnectorEdge other) {
            int compared = Integer.compare(orderedRoadCells.size(), other.orderedRoadCells.size());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(fromDistrict, other.fromDistrict);
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(toDistrict, other.toDistrict);
            if (compared != 0) {
                return compared;
            }
            for (int index = 0; index < orderedRoadCells.size(); index++) {
                compared = orderedRoadCells.get(index).compareTo(other.orderedRoadCells.get(index));
                if (compared != 0) {
                    return compared;
                }
            }
            return 0;
        }
    }
}
