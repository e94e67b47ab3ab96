/*
 * Checks a planned road network against its candidate graph, its pruned resolved graph and its
 * building placements, and records each violated invariant as a coded issue instead of stopping at
 * the first one. The full inspect overload runs the graph, cell-class, public-segment,
 * endpoint-role, hierarchy and access-segment checks in turn, each appending to one shared issue
 * list, and then optionally runs lot validation. It then sorts the issues and counts topology
 * metrics into a Report. Breadth-first traversal and the canonical Edge record are the shared
 * graph helpers. summarize folds many reports into one Aggregate of totals and bounds.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.BuildingPlacementLayout;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Read-only invariant audit for candidate and resolved road networks. */
public final class RoadNetworkAudit {
    /**
     * Only static methods are exposed; the private constructor blocks instantiation.
     */
    private RoadNetworkAudit() {
    }

    /** Audits a generated plan whose candidate and resolved graphs are explicitly identical. */
    public static Report inspect(RoadGraph resolvedGraph,
                                 RoadNetworkPlan network,
                                 List<BuildingPlacement> buildings) {
        // Passing one graph as both candidate and resolved means no resolved cell can fall outside
        // the candidate and the pruned count is 0. The empty asset list and null profile skip
        // exact-connector checks and lot validation, and each building then expects one access
        // segment.
        return inspect(resolvedGraph, resolvedGraph, network, buildings, List.of(), null);
    }

    /** Audits graph reciprocity for the original candidate and the pruned resolved graph. */
    public static Report inspect(RoadGraph candidateGraph,
                                 RoadGraph resolvedGraph,
                                 RoadNetworkPlan network,
                                 List<BuildingPlacement> buildings) {
        // The empty asset list and null profile disable connector geometry checks and lot
        // validation, so only topology, hierarchy and access-count rules are audited against the
        // two graphs.
        return inspect(candidateGraph, resolvedGraph, network, buildings, List.of(), null);
    }

    /** Audits the full road topology and every building's mandatory access surface. */
    public static Report inspect(RoadGraph candidateGraph,
                                 RoadGraph resolvedGraph,
                                 RoadNetworkPlan network,
                                 List<BuildingPlacement> buildings,
                                 List<RuntimeBuildingAsset> assets,
                                 RoadModels.RoadProfile roadProfile) {
        Objects.requireNonNull(candidateGraph, "candidateGraph");
        Objects.requireNonNull(resolvedGraph, "resolvedGraph");
        Objects.requireNonNull(network, "network");
        Objects.requireNonNull(buildings, "buildings");
        // roadProfile is deliberately not required: null turns off the coordinate, width and
        // exact-connector checks further down.
        Objects.requireNonNull(assets, "assets");
        // Every inspect helper appends to this single mutable list, so the order of the calls
        // below only affects insertion order, which the later sort removes.
        List<Issue> issues = new ArrayList<>();
        // The returned count covers missing targets and non-reciprocal links of both graphs; the
        // candidate-disconnection issue raised inside inspectGraph is not included in it.
        int reciprocalErrors = inspectGraph(candidateGraph, true, issues);
        reciprocalErrors += inspectGraph(resolvedGraph, false, issues);
        // An empty resolved graph yields 0 components and is reported here as disconnected,
        // because only exactly 1 passes.
        int components = componentCount(resolvedGraph);
        if (components != 1) {
            add(issues, Code.RESOLVED_GRAPH_DISCONNECTED,
                    "resolved graph has " + components + " connected components");
        }
        // The copy keeps the resolved graph untouched; sorting before reporting makes the messages
        // come out in a stable cell order.
        Set<GridPos> outsideCandidate = new LinkedHashSet<>(resolvedGraph.cells());
        outsideCandidate.removeAll(candidateGraph.cells());
        for (GridPos cell : outsideCandidate.stream().sorted().toList()) {
            add(issues, Code.RESOLVED_CELL_OUTSIDE_CANDIDATE,
                    "resolved cell " + cell + " is absent from candidate graph");
        }
        inspectCellClasses(resolvedGraph, network, issues);
        // Computed once and reused both to check segment coverage and as the resolvedEdges metric.
        Set<Edge> resolvedEdges = edges(resolvedGraph);
        inspectPublicSegments(resolvedGraph, resolvedEdges, network, roadProfile, issues);
        inspectEndpointRoles(resolvedGraph, network, issues);
        inspectHierarchy(resolvedGraph, network, issues);
        inspectAccessSegments(resolvedGraph, network, buildings, assets, roadProfile, issues);
        // Lot validation needs both the profile and asset data, so it runs only when both are
        // present; any runtime failure is turned into one issue, and a null message gets a fixed
        // fallback text.
        if (roadProfile != null && !assets.isEmpty()) {
            try {
                BuildingLotOccupancy.validatePlacements(buildings, assets, resolvedGraph, roadProfile);
            } catch (RuntimeException invalidLots) {
                add(issues, Code.BUILDING_LOT_INVARIANT,
                        Objects.requireNonNullElse(invalidLots.getMessage(), "building lot invariant failed"));
            }
        }
        // Sorting by the code's name (alphabetical, not enum declaration order) and then by
        // message makes the report independent of hash-map iteration in the helpers.
        issues.sort(Comparator.comparing((Issue issue) -> issue.code().name())
                .thenComparing(Issue::message));
        // These counts come from the plan's class map, so classified cells that are absent from
        // the resolved graph are still counted.
        int mainCells = (int) network.cellClasses().values().stream()
                .filter(value -> value == RoadNetworkPlan.RoadClass.MAIN)
                .count();
        int secondaryCells = (int) network.cellClasses().values().stream()
                .filter(value -> value == RoadNetworkPlan.RoadClass.SECONDARY)
                .count();
        // Uses the same degree rule as inspectEndpointRoles: a cell with zero or one direction
        // counts as a leaf.
        int leaves = (int) resolvedGraph.connections().values().stream()
                .filter(directions -> directions.size() <= 1)
                .count();
        // Clamped so that a resolved graph larger than its candidate (for example 42 cells against
        // 40) reports 0 pruned cells, not -2.
        int pruned = Math.max(0, candidateGraph.cells().size() - resolvedGraph.cells().size());
        Metrics metrics = new Metrics(candidateGraph.cells().size(),
                resolvedGraph.cells().size(), pruned, resolvedEdges.size(), components,
                reciprocalErrors, mainCells, secondaryCells, leaves,
                network.publicSegments().size(), network.accessSegments().size(),
                buildings.size());
        return new Report(metrics, issues);
    }

    /** Sums and bounds the metrics of the given reports. */
    public static Aggregate summarize(Collection<Report> reports) {
        Objects.requireNonNull(reports, "reports");
        // The empty case returns zeros for the minimum and maximum too, so the MAX_VALUE and
        // MIN_VALUE sentinels below never reach a caller.
        if (reports.isEmpty()) {
            return new Aggregate(0, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0, 0);
        }
        int valid = 0;
        long issueCount = 0L;
        long candidateCells = 0L;
        long resolvedCells = 0L;
        long prunedCells = 0L;
        long publicSegments = 0L;
        long accessSegments = 0L;
        int maximumComponents = 0;
        // These sentinels are safe starting points because at least one report is folded in below,
        // replacing both.
        int minimumResolvedCells = Integer.MAX_VALUE;
        int maximumResolvedCells = Integer.MIN_VALUE;
        for (Report report : reports) {
            Objects.requireNonNull(report, "report");
            if (report.valid()) {
                valid++;
            }
            // A valid report has an empty issue list, so it adds 0 here.
            issueCount += report.issues().size();
            Metrics metrics = report.metrics();
            candidateCells += metrics.candidateCells();
            resolvedCells += metrics.resolvedCells();
            prunedCells += metrics.prunedCandidateCells();
            publicSegments += metrics.publicSegments();
            accessSegments += metrics.accessSegments();
            maximumComponents = Math.max(maximumComponents, metrics.connectedComponents());
            minimumResolvedCells = Math.min(minimumResolvedCells, metrics.resolvedCells());
            maximumResolvedCells = Math.max(maximumResolvedCells, metrics.resolvedCells());
        }
        return new Aggregate(reports.size(), valid, issueCount, candidateCells, resolvedCells,
                prunedCells, publicSegments, accessSegments, maximumComponents,
                minimumResolvedCells, maximumResolvedCells);
    }

    /**
     * Walks each stored direction of each cell and returns how many links fail; the flag only
     * picks the CANDIDATE or RESOLVED issue codes and enables the connectivity check.
     */
    private static int inspectGraph(RoadGraph graph, boolean candidate, List<Issue> issues) {
        int errors = 0;
        for (var entry : graph.connections().entrySet()) {
            GridPos cell = entry.getKey();
            for (CardinalDirection direction : entry.getValue()) {
                GridPos neighbor = cell.offset(direction);
                // A link to a cell outside the graph is counted once and skips the reciprocity
                // test, since there is no neighbor entry to look at.
                if (!graph.cells().contains(neighbor)) {
                    errors++;
                    add(issues, candidate ? Code.CANDIDATE_EDGE_TARGET_MISSING
                                    : Code.RESOLVED_EDGE_TARGET_MISSING,
                            cell + " points " + direction + " to missing cell " + neighbor);
                    continue;
                }
                // Reciprocity means the neighbor stores the reverse direction: if A points EAST to
                // B, B must list WEST.
                if (!graph.connections().get(neighbor).contains(direction.opposite())) {
                    errors++;
                    add(issues, candidate ? Code.CANDIDATE_EDGE_NOT_RECIPROCAL
                                    : Code.RESOLVED_EDGE_NOT_RECIPROCAL,
                            cell + " -> " + neighbor + " is not reciprocal");
                }
            }
        }
        // Only the candidate's connectivity is checked here; the resolved graph's is checked by
        // inspect, which also reports an empty resolved graph. An empty candidate is skipped.
        if (candidate && !graph.cells().isEmpty()) {
            int components = componentCount(graph);
            if (components != 1) {
                add(issues, Code.CANDIDATE_GRAPH_DISCONNECTED,
                        "candidate graph has " + components + " connected components");
            }
        }
        return errors;
    }

    /**
     * Requires a two-way match between resolved cells and the plan's class map, and forbids ACCESS
     * on any resolved cell because those cells are public road.
     */
    private static void inspectCellClasses(RoadGraph graph,
                                           RoadNetworkPlan network,
                                           List<Issue> issues) {
        // Sorted so that missing-class issues are reported in stable cell order.
        for (GridPos cell : graph.cells().stream().sorted().toList()) {
            RoadNetworkPlan.RoadClass roadClass = network.cellClasses().get(cell);
            if (roadClass == null) {
                add(issues, Code.CELL_CLASS_MISSING,
                        "resolved cell " + cell + " has no hierarchy class");
            } else if (roadClass == RoadNetworkPlan.RoadClass.ACCESS) {
                add(issues, Code.PUBLIC_CELL_CLASSIFIED_AS_ACCESS,
                        "public cell " + cell + " is classified as ACCESS");
            }
        }
        // Reverse direction: classes attached to cells that the resolved graph no longer contains.
        for (GridPos classified : network.cellClasses().keySet()) {
            if (!graph.cells().contains(classified)) {
                add(issues, Code.CELL_CLASS_OUTSIDE_RESOLVED_GRAPH,
                        "classified cell " + classified + " is absent from resolved graph");
            }
        }
    }

    /**
     * Checks each public segment against the resolved edge set and the plan's cell classes, then
     * checks that each resolved edge is materialized exactly once.
     */
    private static void inspectPublicSegments(RoadGraph graph,
                                              Set<Edge> expectedEdges,
                                              RoadNetworkPlan network,
                                              RoadModels.RoadProfile profile,
                                              List<Issue> issues) {
        // Grouping by canonical Edge makes a segment A→B and a segment B→A land in the same
        // bucket, so reversed duplicates are caught.
        Map<Edge, List<RoadNetworkPlan.PublicSegment>> segmentsByEdge = new LinkedHashMap<>();
        for (RoadNetworkPlan.PublicSegment segment : network.publicSegments()) {
            Edge edge = Edge.of(segment.startCell(), segment.endCell());
            segmentsByEdge.computeIfAbsent(edge, ignored -> new ArrayList<>()).add(segment);
            if (!expectedEdges.contains(edge)) {
                add(issues, Code.PUBLIC_SEGMENT_NOT_IN_RESOLVED_GRAPH,
                        segment.segmentId() + " materializes unresolved edge " + edge);
            }
            if (!graph.cells().contains(segment.startCell())
                    || !graph.cells().contains(segment.endCell())) {
                add(issues, Code.PUBLIC_SEGMENT_CELL_MISSING,
                        segment.segmentId() + " references a cell outside resolved graph");
            }
            // Null when the endpoints are not one cardinal step apart, including when both
            // endpoints are the same cell.
            CardinalDirection direction = directionBetween(segment.startCell(), segment.endCell());
            if (direction == null) {
                add(issues, Code.PUBLIC_SEGMENT_NOT_ADJACENT,
                        segment.segmentId() + " endpoints are not cardinally adjacent");
            }
            // A segment is MAIN only when both endpoint cells are MAIN; for example MAIN to
            // SECONDARY, or MAIN to an unclassified cell, must be SECONDARY.
            RoadNetworkPlan.RoadClass expectedClass = network.cellClasses().get(segment.startCell())
                    == RoadNetworkPlan.RoadClass.MAIN
                    && network.cellClasses().get(segment.endCell())
                    == RoadNetworkPlan.RoadClass.MAIN
                    ? RoadNetworkPlan.RoadClass.MAIN
                    : RoadNetworkPlan.RoadClass.SECONDARY;
            if (segment.roadClass() != expectedClass) {
                add(issues, Code.PUBLIC_SEGMENT_HIERARCHY_MISMATCH,
                        segment.segmentId() + " is " + segment.roadClass()
                                + " but endpoint classes require " + expectedClass);
            }
            // Compared as sets, so order and repeats are ignored: [A, B, A] passes while [A] or
            // [A, B, C] fails.
            if (!Set.copyOf(segment.affectedGridCells()).equals(
                    Set.of(segment.startCell(), segment.endCell()))) {
                add(issues, Code.PUBLIC_SEGMENT_AFFECTED_CELLS_MISMATCH,
                        segment.segmentId() + " does not retain exactly its two grid cells");
            }
            // With a profile, endpoints must equal the computed cell centers at the profile's
            // surface height, and the width must match the road width exactly.
            if (profile != null) {
                RoadNetworkPlan.BlockPoint expectedStart = RoadNetworkPlan.cellCenter(
                        segment.startCell(), profile.gridCellSize(), profile.surfaceY());
                RoadNetworkPlan.BlockPoint expectedEnd = RoadNetworkPlan.cellCenter(
                        segment.endCell(), profile.gridCellSize(), profile.surfaceY());
                if (!expectedStart.equals(segment.start())
                        || !expectedEnd.equals(segment.end())) {
                    add(issues, Code.PUBLIC_SEGMENT_BLOCK_COORDINATE_MISMATCH,
                            segment.segmentId() + " does not use exact cell-center coordinates");
                }
                if (segment.width() != profile.roadWidth()) {
                    add(issues, Code.PUBLIC_SEGMENT_WIDTH_MISMATCH,
                            segment.segmentId() + " width " + segment.width()
                                    + " differs from road profile " + profile.roadWidth());
                }
            }
        }
        // A count of 0 flags a resolved edge that has no segment; a count above 1 flags it again
        // in the loop below.
        for (Edge edge : expectedEdges) {
            int count = segmentsByEdge.getOrDefault(edge, List.of()).size();
            if (count != 1) {
                add(issues, Code.PUBLIC_EDGE_SEGMENT_COUNT,
                        "resolved edge " + edge + " has " + count + " public segments");
            }
        }
        // Also reports duplicated segments on edges outside the resolved graph, which the loop
        // above never visits.
        for (Map.Entry<Edge, List<RoadNetworkPlan.PublicSegment>> entry : segmentsByEdge.entrySet()) {
            if (entry.getValue().size() > 1) {
                add(issues, Code.PUBLIC_EDGE_SEGMENT_COUNT,
                        "edge " + entry.getKey() + " is emitted "
                                + entry.getValue().size() + " times");
            }
        }
    }

    /**
     * Requires a two-way match between leaf cells and endpoint roles, exactly one CITY_ENTRANCE
     * located at the official entrance, and the expected number of outbound exits.
     */
    private static void inspectEndpointRoles(RoadGraph graph,
                                             RoadNetworkPlan network,
                                             List<Issue> issues) {
        // Leaves are cells with degree 0 or 1, collected in sorted order so missing-role issues
        // are reported deterministically.
        Set<GridPos> leaves = new LinkedHashSet<>();
        graph.connections().entrySet().stream()
                .filter(entry -> entry.getValue().size() <= 1)
                .map(Map.Entry::getKey)
                .sorted()
                .forEach(leaves::add);
        for (GridPos leaf : leaves) {
            if (!network.endpointRoles().containsKey(leaf)) {
                add(issues, Code.LEAF_ENDPOINT_ROLE_MISSING,
                        "leaf " + leaf + " has no endpoint role");
            }
        }
        for (GridPos endpoint : network.endpointRoles().keySet()) {
            if (!leaves.contains(endpoint)) {
                add(issues, Code.ENDPOINT_ROLE_ON_NON_LEAF,
                        endpoint + " is labeled as endpoint but has degree "
                                + graph.connections().getOrDefault(endpoint, Set.of()).size());
            }
        }
        long entrances = network.endpointRoles().values().stream()
                .filter(role -> role == RoadNetworkPlan.EndpointRole.CITY_ENTRANCE)
                .count();
        if (entrances != 1L) {
            add(issues, Code.CITY_ENTRANCE_COUNT,
                    "expected exactly one city entrance, found " + entrances);
        }
        // If the official entrance has no role at all, the lookup yields null and this mismatch is
        // reported.
        if (network.endpointRoles().get(network.officialEntrance())
                != RoadNetworkPlan.EndpointRole.CITY_ENTRANCE) {
            add(issues, Code.OFFICIAL_ENTRANCE_ROLE_MISMATCH,
                    "official entrance " + network.officialEntrance()
                            + " is not the CITY_ENTRANCE endpoint");
        }
        // Trade-route exits and city exits are pooled: a multi-cell graph needs exactly one of
        // either kind, for example one TRADE_ROUTE_EXIT and zero CITY_EXIT.
        long routeExits = network.endpointRoles().values().stream()
                .filter(role -> role == RoadNetworkPlan.EndpointRole.TRADE_ROUTE_EXIT)
                .count();
        long cityExits = network.endpointRoles().values().stream()
                .filter(role -> role == RoadNetworkPlan.EndpointRole.CITY_EXIT)
                .count();
        if (graph.cells().size() > 1 && routeExits + cityExits != 1L) {
            add(issues, Code.OUTBOUND_ENDPOINT_COUNT,
                    "expected exactly one outbound endpoint, found " + (routeExits + cityExits));
        }
        // A single cell can only be the entrance, so any outbound exit role is reported here.
        if (graph.cells().size() == 1 && routeExits + cityExits != 0L) {
            add(issues, Code.OUTBOUND_ENDPOINT_COUNT,
                    "single-cell graph must not have a second outbound endpoint");
        }
    }

    /**
     * The MAIN cells inside the resolved graph must exist, include the official entrance, form one
     * connected, non-branching chain, and hold every outbound endpoint.
     */
    private static void inspectHierarchy(RoadGraph graph,
                                         RoadNetworkPlan network,
                                         List<Issue> issues) {
        // MAIN cells that the graph no longer contains are left out here; they are already
        // reported by inspectCellClasses.
        Set<GridPos> main = new LinkedHashSet<>();
        network.cellClasses().forEach((cell, roadClass) -> {
            if (roadClass == RoadNetworkPlan.RoadClass.MAIN && graph.cells().contains(cell)) {
                main.add(cell);
            }
        });
        if (main.isEmpty()) {
            add(issues, Code.MAIN_HIERARCHY_EMPTY, "road hierarchy contains no MAIN cell");
            // The remaining checks need a starting MAIN cell, so an empty hierarchy stops the
            // method here.
            return;
        }
        if (!main.contains(network.officialEntrance())) {
            add(issues, Code.MAIN_HIERARCHY_MISSES_ENTRANCE,
                    "main hierarchy does not include official entrance");
        }
        // Breadth-first search confined to MAIN cells, starting from the first one in the class
        // map's iteration order; if it reaches fewer cells than the set holds, the hierarchy is
        // split.
        Set<GridPos> mainSeen = traverseSubset(graph, main.iterator().next(), main);
        if (!mainSeen.equals(main)) {
            add(issues, Code.MAIN_HIERARCHY_DISCONNECTED,
                    "main hierarchy has " + componentCount(graph, main) + " components");
        }
        // Counts only links that lead to other MAIN cells; a MAIN cell with MAIN neighbors to the
        // north, east and south has degree 3 and is reported, which keeps MAIN a simple path.
        for (GridPos cell : main) {
            long mainDegree = graph.connections().getOrDefault(cell, Set.of()).stream()
                    .map(cell::offset)
                    .filter(main::contains)
                    .count();
            if (mainDegree > 2L) {
                add(issues, Code.MAIN_HIERARCHY_BRANCH,
                        "main hierarchy branches at " + cell + " with degree " + mainDegree);
            }
        }
        for (var entry : network.endpointRoles().entrySet()) {
            if ((entry.getValue() == RoadNetworkPlan.EndpointRole.CITY_ENTRANCE
                    || entry.getValue() == RoadNetworkPlan.EndpointRole.CITY_EXIT
                    || entry.getValue() == RoadNetworkPlan.EndpointRole.TRADE_ROUTE_EXIT)
                    && !main.contains(entry.getKey())) {
                add(issues, Code.OUTBOUND_ENDPOINT_NOT_MAIN,
                        entry.getValue() + " at " + entry.getKey() + " is not on MAIN");
            }
        }
    }

    /**
     * Checks access segments individually, then per building, checking their count and order
     * against the asset's connectors, then for segments whose plot has no building.
     */
    private static void inspectAccessSegments(RoadGraph graph,
                                              RoadNetworkPlan network,
                                              List<BuildingPlacement> buildings,
                                              List<RuntimeBuildingAsset> assets,
                                              RoadModels.RoadProfile roadProfile,
                                              List<Issue> issues) {
        // On a duplicate plot id the later placement replaces the earlier one in the map, but the
        // duplicate is still reported.
        Map<String, BuildingPlacement> placementByPlot = new LinkedHashMap<>();
        for (BuildingPlacement placement : buildings) {
            BuildingPlacement previous = placementByPlot.put(placement.plot().id(), placement);
            if (previous != null) {
                add(issues, Code.DUPLICATE_BUILDING_PLOT_ID,
                        "multiple building placements use plot " + placement.plot().id());
            }
        }
        Map<String, RuntimeBuildingAsset> assetById = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            if (assetById.put(asset.id(), asset) != null) {
                add(issues, Code.DUPLICATE_BUILDING_ASSET_ID,
                        "duplicate runtime building asset " + asset.id());
            }
        }
        // Retreat offsets are only needed for exact connector geometry, so they are computed only
        // with a profile.
        Map<String, Integer> frontageRetreats = roadProfile == null ? Map.of()
                : BuildingPlacementLayout.frontageRetreats(buildings, assets, roadProfile);
        // Grouping keeps the network's segment order per plot; a segment's position in its group
        // is treated as the asset connector index below.
        Map<String, List<RoadNetworkPlan.AccessSegment>> accessByPlot = new LinkedHashMap<>();
        for (RoadNetworkPlan.AccessSegment access : network.accessSegments()) {
            accessByPlot.computeIfAbsent(access.plotId(), ignored -> new ArrayList<>()).add(access);
            if (!graph.cells().contains(access.roadCell())) {
                add(issues, Code.ACCESS_ROAD_CELL_NOT_RESOLVED,
                        access.segmentId() + " reaches unresolved road cell " + access.roadCell());
            }
            // Containment only tests x and z against the surface rectangles; height is checked
            // through the height profile instead.
            if (!contains(access, access.connector())) {
                add(issues, Code.ACCESS_SURFACE_MISSES_CONNECTOR,
                        access.segmentId() + " surface does not contain connector "
                                + access.connector());
            }
            if (!contains(access, access.publicJunction())) {
                add(issues, Code.ACCESS_SURFACE_MISSES_PUBLIC_JUNCTION,
                        access.segmentId() + " surface does not contain public junction "
                                + access.publicJunction());
            }
            // Both terminals must appear as exact sample points in the height profile, not merely
            // lie between samples.
            if (access.heightProfile().stream().noneMatch(sample -> sample.point().equals(access.connector()))
                    || access.heightProfile().stream().noneMatch(
                    sample -> sample.point().equals(access.publicJunction()))) {
                add(issues, Code.ACCESS_HEIGHT_PROFILE_INCOMPLETE,
                        access.segmentId() + " height profile does not retain both terminals");
            }
        }
        for (BuildingPlacement placement : buildings) {
            String plotId = placement.plot().id();
            List<RoadNetworkPlan.AccessSegment> matches = accessByPlot.getOrDefault(plotId, List.of());
            RuntimeBuildingAsset asset = assetById.get(placement.buildingAssetId());
            // Without a known asset, one access segment is assumed; otherwise each authored road
            // connector needs its own segment.
            int expectedCount = asset == null ? 1 : asset.roadConnectors().size();
            if (matches.size() != expectedCount) {
                add(issues, Code.BUILDING_ACCESS_COUNT,
                        "plot " + plotId + " has " + matches.size()
                                + " access segments instead of " + expectedCount);
                // With a wrong count the index-to-connector pairing is meaningless, so the
                // per-segment checks are skipped for this plot.
                continue;
            }
            for (int index = 0; index < matches.size(); index++) {
                RoadNetworkPlan.AccessSegment access = matches.get(index);
                if (!access.buildingAssetId().equals(placement.buildingAssetId())) {
                    add(issues, Code.ACCESS_BUILDING_ID_MISMATCH,
                            access.segmentId() + " names " + access.buildingAssetId()
                                    + " instead of " + placement.buildingAssetId());
                }
                if (!placement.occupiedCells().contains(access.lotCell())) {
                    add(issues, Code.ACCESS_LOT_CELL_MISMATCH,
                            access.segmentId() + " lot cell " + access.lotCell()
                                    + " is outside persisted occupied cells "
                                    + placement.occupiedCells());
                }
                // Only the first connector is tied to the plot's frontage cell and direction;
                // later connectors may face other sides.
                if (index == 0) {
                    GridPos expectedRoad = placement.plot().cell().offset(placement.plot().frontage());
                    if (!access.roadCell().equals(expectedRoad)) {
                        add(issues, Code.ACCESS_ROAD_CELL_MISMATCH,
                                access.segmentId() + " road cell " + access.roadCell()
                                        + " differs from frontage road " + expectedRoad);
                    }
                    if (access.directionToRoad() != placement.plot().frontage()) {
                        add(issues, Code.ACCESS_DIRECTION_MISMATCH,
                                access.segmentId() + " direction " + access.directionToRoad()
                                        + " differs from plot frontage " + placement.plot().frontage());
                    }
                }
                // Reported once per matched segment; because a missing asset implies an expected
                // count of 1, that is once per such building.
                if (roadProfile != null && asset == null) {
                    add(issues, Code.BUILDING_ASSET_MISSING,
                            "missing runtime asset " + placement.buildingAssetId()
                                    + " for connector audit");
                } else if (roadProfile != null) {
                    // Plots without a computed retreat use 0, meaning the road-adjacent origin is
                    // not shifted.
                    inspectExactConnector(placement, asset, index, graph, roadProfile, access,
                            frontageRetreats.getOrDefault(plotId, 0), issues);
                }
            }
        }
        for (String plotId : accessByPlot.keySet()) {
            if (!placementByPlot.containsKey(plotId)) {
                add(issues, Code.ACCESS_WITHOUT_BUILDING, "access segment references unknown plot " + plotId);
            }
        }
    }

    /**
     * Rebuilds where the connector should be and compares id, point, side, road cell, lot cell,
     * category and width with the stored segment.
     */
    private static void inspectExactConnector(BuildingPlacement placement,
                                              RuntimeBuildingAsset asset, int connectorIndex,
                                              RoadGraph graph, RoadModels.RoadProfile profile,
                                              RoadNetworkPlan.AccessSegment access,
                                              int frontageRetreat, List<Issue> issues) {
        // Any runtime failure, from overflow, an unsupported category, a bad path width or a
        // missing road corridor, becomes one resolution issue, and the remaining comparisons for
        // that segment are skipped.
        try {
            ExpectedConnector expected = expectedConnector(placement, asset, connectorIndex,
                    profile, frontageRetreat);
            if (!access.connector().equals(expected.point())) {
                add(issues, Code.ACCESS_CONNECTOR_COORDINATE_MISMATCH,
                        access.segmentId() + " connector " + access.connector()
                                + " differs from transformed authored connector " + expected.point());
            }
            if (!access.connectorId().equals(expected.connectorId())) {
                add(issues, Code.ACCESS_CONNECTOR_ID_MISMATCH,
                        access.segmentId() + " connector id '" + access.connectorId()
                                + "' differs from authored id '" + expected.connectorId() + "'");
            }
            if (access.directionToRoad() != expected.side()) {
                add(issues, Code.ACCESS_DIRECTION_MISMATCH,
                        access.segmentId() + " direction " + access.directionToRoad()
                                + " differs from authored connector side " + expected.side());
            }
            // The road cell is derived from the expected connector, not the stored one, so a wrong
            // connector point does not also hide a wrong road cell.
            GridPos expectedRoadCell = RoadNetworkPlanner.roadCellForConnector(graph,
                            new Geometry.BlockPosition(expected.point().x(), expected.point().y(),
                                    expected.point().z()), expected.side(), profile)
                    .orElseThrow(() -> new IllegalStateException(
                            "authored connector " + expected.connectorId()
                                    + " has no resolved public-road corridor"));
            if (!access.roadCell().equals(expectedRoadCell)) {
                add(issues, Code.ACCESS_ROAD_CELL_MISMATCH,
                        access.segmentId() + " road cell " + access.roadCell()
                                + " differs from connector-resolved road " + expectedRoadCell);
            }
            GridPos expectedLotCell = RoadNetworkPlanner.lotCellForConnector(
                    placement, expectedRoadCell, expected.side());
            if (!access.lotCell().equals(expectedLotCell)) {
                add(issues, Code.ACCESS_LOT_CELL_MISMATCH,
                        access.segmentId() + " lot cell " + access.lotCell()
                                + " differs from connector-facing occupied cell " + expectedLotCell);
            }
            // Only the first connector must face the plot's frontage after rotation and mirroring.
            if (connectorIndex == 0 && expected.side() != placement.plot().frontage()) {
                add(issues, Code.AUTHORED_CONNECTOR_FRONTAGE_MISMATCH,
                        asset.id() + " transformed connector faces " + expected.side()
                                + " but plot requires " + placement.plot().frontage());
            }
            if (!access.connectionCategory().equals(expected.connectionCategory())) {
                add(issues, Code.ACCESS_CONNECTION_CATEGORY_MISMATCH,
                        access.segmentId() + " category " + access.connectionCategory()
                                + " differs from " + expected.connectionCategory());
            }
            if (access.width() != expected.width()) {
                add(issues, Code.ACCESS_WIDTH_MISMATCH,
                        access.segmentId() + " width " + access.width()
                                + " differs from connector width " + expected.width());
            }
        } catch (RuntimeException exception) {
            add(issues, Code.ACCESS_CONNECTOR_RESOLUTION_FAILED,
                    asset.id() + " connector resolution failed: " + exception.getMessage());
        }
    }

    /**
     * Places the asset at its road-adjacent origin for the plot cell, pulls it back by the
     * frontage retreat, and then either transforms the authored connector or derives one from the
     * property bounds.
     */
    private static ExpectedConnector expectedConnector(BuildingPlacement placement,
                                                       RuntimeBuildingAsset asset,
                                                       int connectorIndex,
                                                       RoadModels.RoadProfile profile,
                                                       int frontageRetreat) {
        // multiplyExact throws on int overflow, which the caller reports as a failure; for
        // example, cell x 3 with a cell size of 16 gives a block x of 48.
        int cellMinX = Math.multiplyExact(placement.plot().cell().x(), profile.gridCellSize());
        int cellMinZ = Math.multiplyExact(placement.plot().cell().z(), profile.gridCellSize());
        Geometry.BlockPosition targetOrigin = PlacementGeometry.roadAdjacentBuildingOrigin(
                cellMinX, 0, cellMinZ, profile.gridCellSize(), asset, placement, profile);
        targetOrigin = BuildingPlacementLayout.retreat(
                targetOrigin, placement.plot().frontage(), frontageRetreat);
        BuildingRoadConnector connector = asset.roadConnectors().get(connectorIndex);
        // An authored connector is moved with the asset's rotation and mirror, and its height
        // comes from the transformed road-surface y, not from the profile.
        if (connector.authored()) {
            BuildingRoadConnector.Transformed transformed = connector.transformAround(asset.origin(),
                    targetOrigin, placement.rotation(), placement.mirror());
            String category = normalizeCategory(transformed.connectionCategory());
            return new ExpectedConnector(transformed.connectorId(),
                    new RoadNetworkPlan.BlockPoint(transformed.position().x(),
                            transformed.roadSurfaceY(), transformed.position().z()),
                    transformed.side(),
                    effectiveWidth(category, transformed.connectorWidth(), profile.connectorWidth()),
                    category);
        }
        // Without an authored connector, the midpoint of the property edge facing the frontage is used.
        Geometry.Bounds property = asset.resolvePropertyBounds(
                targetOrigin, placement.rotation(), placement.mirror());
        // Example: property x from 10 to 19 and z from 4 to 13 with NORTH frontage gives x = 10 +
        // 9/2 = 14 and z = 4, the northern edge.
        CardinalDirection side = placement.plot().frontage();
        int x = property.min().x() + (property.max().x() - property.min().x()) / 2;
        int z = property.min().z() + (property.max().z() - property.min().z()) / 2;
        switch (side) {
            case NORTH -> z = property.min().z();
            case SOUTH -> z = property.max().z();
            case WEST -> x = property.min().x();
            case EAST -> x = property.max().x();
        }
        String category = normalizeCategory(connector.connectionCategory());
        // A derived connector has an empty id, so the stored segment must also carry an empty
        // connector id to match.
        return new ExpectedConnector("",
                new RoadNetworkPlan.BlockPoint(x, profile.surfaceY(), z), side,
                effectiveWidth(category, connector.connectorWidth(), profile.connectorWidth()),
                category);
    }

    /**
     * Null or blank falls back to "roadway"; otherwise surrounding space is removed and the text
     * is lower-cased, so " Sidewalk " becomes "sidewalk".
     */
    private static String normalizeCategory(String category) {
        return category == null || category.isBlank()
                ? "roadway" : category.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * A positive authored width wins over the profile width. A roadway keeps it, a sidewalk is
     * clamped into 2..4 (profile width 5 gives 4, width 1 gives 2), a path ignores the profile and
     * needs an authored width of 1 or 2, and any other category throws.
     */
    private static int effectiveWidth(String category, int authoredWidth, int profileWidth) {
        int inheritedWidth = authoredWidth > 0 ? authoredWidth : profileWidth;
        return switch (category) {
            case "roadway" -> inheritedWidth;
            case "sidewalk" -> Math.max(2, Math.min(4, inheritedWidth));
            case "path" -> {
                if (authoredWidth < 1 || authoredWidth > 2) {
                    throw new IllegalArgumentException(
                            "path connector width must be explicitly 1 or 2, not " + authoredWidth);
                }
                yield authoredWidth;
            }
            default -> throw new IllegalArgumentException(
                    "unsupported connection category " + category);
        };
    }

    /**
     * True when any surface rectangle covers the point's x and z; the point's y is not considered.
     */
    private static boolean contains(RoadNetworkPlan.AccessSegment segment,
                                    RoadNetworkPlan.BlockPoint point) {
        return segment.surfaceRectangles().stream()
                .anyMatch(rectangle -> rectangle.contains(point.x(), point.z()));
    }

    /**
     * Links to missing cells are skipped because inspectGraph already reports them; canonical Edge
     * values collapse A→B and B→A into one entry.
     */
    private static Set<Edge> edges(RoadGraph graph) {
        var result = new LinkedHashSet<Edge>();
        for (var entry : graph.connections().entrySet()) {
            for (CardinalDirection direction : entry.getValue()) {
                GridPos neighbor = entry.getKey().offset(direction);
                if (graph.cells().contains(neighbor)) {
                    result.add(Edge.of(entry.getKey(), neighbor));
                }
            }
        }
        // An immutable copy, so callers cannot change the edge set later used for counting.
        return Set.copyOf(result);
    }

    private static int componentCount(RoadGraph graph) {
        return componentCount(graph, graph.cells());
    }

    /**
     * Each round starts a search from the smallest still-unseen cell, which keeps the result
     * deterministic, and removes everything that search reaches; the rounds counted equal the
     * number of components.
     */
    private static int componentCount(RoadGraph graph, Set<GridPos> subset) {
        int components = 0;
        Set<GridPos> unseen = new HashSet<>(subset);
        while (!unseen.isEmpty()) {
            GridPos start = unseen.stream().min(GridPos::compareTo).orElseThrow();
            Set<GridPos> seen = traverseSubset(graph, start, subset);
            unseen.removeAll(seen);
            components++;
        }
        return components;
    }

    /**
     * Breadth-first search that follows stored directions but visits only cells in the subset; a
     * start outside the subset returns an empty set.
     */
    private static Set<GridPos> traverseSubset(RoadGraph graph,
                                               GridPos start,
                                               Set<GridPos> subset) {
        var seen = new LinkedHashSet<GridPos>();
        var queue = new ArrayDeque<GridPos>();
        if (subset.contains(start)) {
            queue.add(start);
        }
        while (!queue.isEmpty()) {
            GridPos cell = queue.removeFirst();
            // A cell can be queued twice before it is first visited, so repeats are dropped here.
            if (!seen.add(cell)) {
                continue;
            }
            for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of())) {
                GridPos neighbor = cell.offset(direction);
                if (subset.contains(neighbor) && !seen.contains(neighbor)) {
                    queue.addLast(neighbor);
                }
            }
        }
        return seen;
    }

    /**
     * Returns null when no single cardinal step joins the cells, which callers report as
     * non-adjacent.
     */
    private static CardinalDirection directionBetween(GridPos first, GridPos second) {
        for (CardinalDirection direction : CardinalDirection.values()) {
            if (first.offset(direction).equals(second)) {
                return direction;
            }
        }
        return null;
    }

    private static void add(List<Issue> issues, Code code, String message) {
        issues.add(new Issue(code, message));
    }

    /**
     * Undirected graph edge identified by its two cells, stored in sorted order.
     */
    private record Edge(GridPos first, GridPos second) {
        // Orders the endpoints so both traversal directions yield the same edge.
        private static Edge of(GridPos first, GridPos second) {
            return first.compareTo(second) <= 0 ? new Edge(first, second) : new Edge(second, first);
        }
    }

    /**
     * The values an access segment must match, rebuilt from the asset and placement geometry.
     */
    private record ExpectedConnector(
            String connectorId,
            RoadNetworkPlan.BlockPoint point,
            CardinalDirection side,
            int width,
            String connectionCategory) {
    }

    /** Audit result exposing both machine metrics and human-readable failures. */
    public record Report(Metrics metrics, List<Issue> issues) {
        /**
         * Issues are copied into an immutable list, and null is treated as no issues.
         */
        public Report {
            Objects.requireNonNull(metrics, "metrics");
            issues = issues == null ? List.of() : List.copyOf(issues);
        }

        /**
         * A report is valid only when no issue was recorded, regardless of the metrics.
         */
        public boolean valid() {
            return issues.isEmpty();
        }

        /**
         * Throws with the complete issue list in the message, for callers that must not continue
         * on a broken network.
         */
        public void requireValid() {
            if (!valid()) {
                throw new IllegalStateException("road-network audit failed: " + issues);
            }
        }
    }

    /** Topology and access counts of one audit. */
    public record Metrics(
            int candidateCells,
            int resolvedCells,
            int prunedCandidateCells,
            int resolvedEdges,
            int connectedComponents,
            int reciprocalEdgeErrors,
            int mainCells,
            int secondaryCells,
            int endpointCells,
            int publicSegments,
            int accessSegments,
            int buildingPlacements) {
    }

    /**
     * Aggregate of audit metrics. A report supplies both its metrics and issues,
     * so a valid report contributes zero issues by construction.
     */
    public record Aggregate(
            int reportCount,
            int validReports,
            long issueCount,
            long candidateCells,
            long resolvedCells,
            long prunedCandidateCells,
            long publicSegments,
            long accessSegments,
            int maximumConnectedComponents,
            int minimumResolvedCells,
            int maximumResolvedCells) {

        /**
         * The averages are 0 when no reports were summarized, so they never divide by zero.
         */
        public double averageResolvedCells() {
            return reportCount == 0 ? 0.0D : (double) resolvedCells / reportCount;
        }

        public double averagePrunedCandidateCells() {
            return reportCount == 0 ? 0.0D : (double) prunedCandidateCells / reportCount;
        }

        public double averageAccessSegments() {
            return reportCount == 0 ? 0.0D : (double) accessSegments / reportCount;
        }
    }

    /** Issue code plus a descriptive message. */
    public record Issue(Code code, String message) {
        /**
         * Every issue must carry a non-blank message; a blank text fails with
         * IllegalArgumentException.
         */
        public Issue {
            Objects.requireNonNull(code, "code");
            if (message == null || message.isBlank()) {
                throw new IllegalArgumentException("audit issue message is required");
            }
        }
    }

    /**
     * One constant per audit rule; reports sort issues by these names, so renaming a constant
     * changes report order.
     */
    public enum Code {
        CANDIDATE_GRAPH_DISCONNECTED,
        CANDIDATE_EDGE_TARGET_MISSING,
        CANDIDATE_EDGE_NOT_RECIPROCAL,
        RESOLVED_GRAPH_DISCONNECTED,
        RESOLVED_EDGE_TARGET_MISSING,
        RESOLVED_EDGE_NOT_RECIPROCAL,
        RESOLVED_CELL_OUTSIDE_CANDIDATE,
        CELL_CLASS_MISSING,
        CELL_CLASS_OUTSIDE_RESOLVED_GRAPH,
        PUBLIC_CELL_CLASSIFIED_AS_ACCESS,
        PUBLIC_SEGMENT_NOT_IN_RESOLVED_GRAPH,
        PUBLIC_SEGMENT_CELL_MISSING,
        PUBLIC_SEGMENT_NOT_ADJACENT,
        PUBLIC_SEGMENT_HIERARCHY_MISMATCH,
        PUBLIC_SEGMENT_AFFECTED_CELLS_MISMATCH,
        PUBLIC_SEGMENT_BLOCK_COORDINATE_MISMATCH,
        PUBLIC_SEGMENT_WIDTH_MISMATCH,
        PUBLIC_EDGE_SEGMENT_COUNT,
        LEAF_ENDPOINT_ROLE_MISSING,
        ENDPOINT_ROLE_ON_NON_LEAF,
        CITY_ENTRANCE_COUNT,
        OFFICIAL_ENTRANCE_ROLE_MISMATCH,
        OUTBOUND_ENDPOINT_COUNT,
        MAIN_HIERARCHY_EMPTY,
        MAIN_HIERARCHY_MISSES_ENTRANCE,
        MAIN_HIERARCHY_DISCONNECTED,
        MAIN_HIERARCHY_BRANCH,
        OUTBOUND_ENDPOINT_NOT_MAIN,
        DUPLICATE_BUILDING_PLOT_ID,
        DUPLICATE_BUILDING_ASSET_ID,
        BUILDING_ACCESS_COUNT,
        ACCESS_WITHOUT_BUILDING,
        ACCESS_ROAD_CELL_NOT_RESOLVED,
        ACCESS_BUILDING_ID_MISMATCH,
        ACCESS_LOT_CELL_MISMATCH,
        ACCESS_ROAD_CELL_MISMATCH,
        ACCESS_DIRECTION_MISMATCH,
        ACCESS_SURFACE_MISSES_CONNECTOR,
        ACCESS_SURFACE_MISSES_PUBLIC_JUNCTION,
        ACCESS_HEIGHT_PROFILE_INCOMPLETE,
        BUILDING_ASSET_MISSING,
        ACCESS_CONNECTOR_COORDINATE_MISMATCH,
        ACCESS_CONNECTOR_ID_MISMATCH,
        AUTHORED_CONNECTOR_FRONTAGE_MISMATCH,
        ACCESS_CONNECTION_CATEGORY_MISMATCH,
        ACCESS_WIDTH_MISMATCH,
        ACCESS_CONNECTOR_RESOLUTION_FAILED,
        BUILDING_LOT_INVARIANT
    }
}
