/*
 * Plans a settlement's public roads. It starts from a candidate grid graph of road cells and keeps
 * only the cells needed to link a seeded entrance to every building connector, then labels main
 * and secondary roads, endpoint roles and per-connector access strips. plan validates its inputs
 * and resolves each building's connectors to road cells. It grows the kept set by running a
 * turn-penalised cheapest-path search from each terminal to the cells already kept, then takes the
 * induced subgraph. Next it builds access segments, checks that no access strip crosses another
 * plot's property, picks a trade-route exit and marks the entrance-to-exit path as main road.
 * Plots, terminals, cells and directions are sorted throughout, and the entrance index is derived
 * from the seed, so the same inputs give the same plan.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.BuildingPlacementLayout;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

/** Reduces a candidate road lattice to the public road graph that reaches every building connector. */
public final class RoadNetworkPlanner {
    /**
     * Mixed with the settlement seed when indexing entrance candidates, so a given seed and
     * candidate graph always pick the same entrance.
     */
    private static final long ENTRANCE_SALT = 4994021749060158277L;

    /**
     * Convenience overload that plans without reserving an entrance beside a free open dead end.
     */
    public PlanningResult plan(long settlementSeed, RoadGraph candidateGraph,
                               List<BuildingPlacement> buildings,
                               List<RuntimeBuildingAsset> assets,
                               RoadModels.RoadProfile profile) {
        return plan(settlementSeed, candidateGraph, buildings, assets, profile, false);
    }

    /**
     * Passes layout version 8 on to placement validation; the package-private overload below lets
     * callers in this package choose another version.
     */
    public PlanningResult plan(long settlementSeed, RoadGraph candidateGraph,
                               List<BuildingPlacement> buildings,
                               List<RuntimeBuildingAsset> assets,
                               RoadModels.RoadProfile profile,
                               boolean reserveV2Entrance) {
        return plan(settlementSeed, candidateGraph, buildings, assets, profile,
                reserveV2Entrance, 8);
    }

    /**
     * Runs planning in a fixed order: validate, resolve connectors to road cells, grow the kept
     * cell set from the entrance, induce the final graph, build and clearance-check access
     * segments, then classify roads and endpoints. Any inconsistency throws instead of returning a
     * partial plan.
     */
    PlanningResult plan(long settlementSeed, RoadGraph candidateGraph,
                        List<BuildingPlacement> buildings,
                        List<RuntimeBuildingAsset> assets,
                        RoadModels.RoadProfile profile,
                        boolean reserveV2Entrance,
                        int materializedLayoutVersion) {
        Objects.requireNonNull(candidateGraph, "candidateGraph");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(profile, "profile");
        // An empty candidate graph is rejected up front; later steps take minimum cells and
        // entrance candidates with orElseThrow and would fail less clearly.
        if (candidateGraph.cells().isEmpty()) {
            throw new IllegalArgumentException("candidate road graph is empty");
        }
        // Every edge must be mirrored by its neighbour and all cells must be reachable, otherwise
        // a terminal could search a part of the lattice that never meets the entrance.
        validateReciprocalConnected(candidateGraph);
        BuildingLotOccupancy.validatePlacements(
                buildings, assets, candidateGraph, profile, materializedLayoutVersion);
        // Placements look assets up by id, so ids must be unique; a repeated id throws rather than
        // letting the later asset silently replace the earlier one.
        Map<String, RuntimeBuildingAsset> byId = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            if (byId.put(asset.id(), asset) != null) {
                throw new IllegalArgumentException(
                        "duplicate building planner asset: " + asset.id());
            }
        }

        // Plots are processed in plot-id order so connector ordinals, segment ids and tie-breaks
        // do not depend on the caller's list order.
        List<BuildingPlacement> orderedBuildings = buildings.stream()
                .sorted(Comparator.comparing(placement -> placement.plot().id()))
                .toList();
        // Retreat distances keyed by plot id; a plot missing from the map is treated as retreat 0
        // below.
        Map<String, Integer> frontageRetreats =
                BuildingPlacementLayout.frontageRetreats(
                        orderedBuildings, assets, profile);
        // Resolve every connector first; the final graph is grown once around
        // the complete deterministic terminal set, not one house at a time.
        List<ConnectorAssignment> connectorAssignments = new ArrayList<>();
        // Insertion-ordered and deduplicated: connectors that land on the same road cell
        // contribute a single routing terminal.
        LinkedHashSet<GridPos> mandatoryRoadCells = new LinkedHashSet<>();
        for (BuildingPlacement placement : orderedBuildings) {
            RuntimeBuildingAsset asset = byId.get(placement.buildingAssetId());
            if (asset == null) {
                throw new IllegalStateException(
                        "missing building planner asset " + placement.buildingAssetId());
            }
            List<ResolvedConnector> connectors = resolveConnectors(
                    asset, placement, profile,
                    frontageRetreats.getOrDefault(placement.plot().id(), 0));
            // Connector index 0 is the primary connector. Its road cell is the plot cell stepped
            // once toward the frontage, while secondary connectors search the lattice for a
            // corridor in line with their side.
            for (int connectorIndex = 0; connectorIndex < connectors.size(); connectorIndex++) {
                ResolvedConnector connector = connectors.get(connectorIndex);
                GridPos roadCell = connectorIndex == 0
                        ? placement.plot().cell().offset(placement.plot().frontage())
                        : roadCellForConnector(
                                candidateGraph, connector.position(), connector.side(), profile)
                                .orElseThrow(() -> new IllegalStateException(
                                        "connector " + connector.connectorId()
                                                + " of " + asset.id()
                                                + " has no aligned public-road corridor"));
                // Either way of choosing a road cell can name a cell outside the lattice, for
                // example the frontage neighbour of a plot at the grid edge, so membership is
                // checked before the cell becomes a terminal.
                if (!candidateGraph.cells().contains(roadCell)) {
                    throw new IllegalStateException(
                            "plot " + placement.plot().id()
                                    + " has no candidate public-road cell at " + roadCell);
                }
                connectorAssignments.add(new ConnectorAssignment(
                        placement, asset, connector, roadCell, connectorIndex == 0));
                mandatoryRoadCells.add(roadCell);
            }
        }

        // The entrance seeds the accepted set, so the first terminal routes to the entrance and
        // later terminals may join any cell already accepted.
        GridPos candidateEntrance = selectCandidateEntrance(
                candidateGraph, settlementSeed, orderedBuildings, reserveV2Entrance);
        LinkedHashSet<GridPos> accepted = new LinkedHashSet<>();
        accepted.add(candidateEntrance);
        // Caps search pops per terminal at sixteen per candidate cell and never fewer than 64; for
        // example 10 cells give 160 and 3 cells give 64.
        int expansionBudget = Math.max(64, candidateGraph.cells().size() * 16);
        // Terminals are routed in GridPos order rather than plot order, so the grown network
        // depends only on the set of terminal cells. Each route stops at the first accepted cell
        // it reaches, so later routes can branch off earlier ones.
        for (GridPos terminal : mandatoryRoadCells.stream().sorted().toList()) {
            Route route = routeToNetwork(
                    candidateGraph, terminal, accepted, expansionBudget);
            accepted.addAll(route.cells());
        }

        // Keeps only accepted cells and only edges between two accepted cells; the following check
        // confirms that the routes joined everything to the entrance.
        RoadGraph graph = inducedGraph(candidateGraph, accepted);
        validateReciprocalConnected(graph);
        List<RoadNetworkPlan.AccessSegment> accessSegments = new ArrayList<>();
        // The ordinal runs across all buildings, so segment ids are numbered access_0000,
        // access_0001 and onward in plot order, then connector order.
        int ordinal = 0;
        for (ConnectorAssignment assignment : connectorAssignments) {
            accessSegments.add(accessSegment(ordinal++, assignment, graph, profile));
        }
        // Runs only after all access segments exist, because the check needs their surface
        // rectangles.
        validateAccessClearance(
                orderedBuildings, byId, profile, frontageRetreats, accessSegments);

        GridPos entrance = candidateEntrance;
        // Road cells of trader terminals. Only primary connectors get the TRADER role, so each
        // trader building adds at most one cell.
        Set<GridPos> traderRoadCells = accessSegments.stream()
                .filter(segment -> segment.terminalRoles()
                        .contains(RoadNetworkPlan.TerminalRole.TRADER))
                .map(RoadNetworkPlan.AccessSegment::roadCell).collect(Collectors.toUnmodifiableSet());
        // The exit is the leaf whose path from the entrance passes the most trader road cells; the
        // main road is then exactly that one shortest path.
        GridPos routeExit = selectRouteExit(graph, entrance, traderRoadCells);
        LinkedHashSet<GridPos> mainCells = new LinkedHashSet<>(
                shortestPath(graph, entrance, routeExit));
        Map<GridPos, RoadNetworkPlan.EndpointRole> endpoints = new LinkedHashMap<>();
        for (GridPos cell : graph.cells().stream().sorted().toList()) {
            // Only dead ends and isolated cells become endpoints; cells with two or more
            // connections are skipped.
            if (graph.connections().getOrDefault(cell, Set.of()).size() > 1) continue;
            if (cell.equals(entrance)) {
                endpoints.put(cell, RoadNetworkPlan.EndpointRole.CITY_ENTRANCE);
            } else if (!routeExit.equals(entrance) && cell.equals(routeExit)) {
                endpoints.put(cell, RoadNetworkPlan.EndpointRole.TRADE_ROUTE_EXIT);
            } else {
                endpoints.put(cell, RoadNetworkPlan.EndpointRole.TURNAROUND);
            }
        }
        // The entrance can have several connections, for instance when no boundary leaf existed
        // and any cell could be chosen; this still records it as the city entrance.
        endpoints.putIfAbsent(entrance, RoadNetworkPlan.EndpointRole.CITY_ENTRANCE);
        // Outward faces away from the entrance's first connection, which for a dead end is its
        // only one; an isolated single cell has none and defaults to NORTH.
        CardinalDirection entranceOutward = graph.connections()
                .getOrDefault(entrance, Set.of()).stream().findFirst()
                .map(CardinalDirection::opposite).orElse(CardinalDirection.NORTH);

        Map<GridPos, RoadNetworkPlan.RoadClass> classes = new LinkedHashMap<>();
        graph.cells().stream().sorted().forEach(cell -> classes.put(
                cell, mainCells.contains(cell)
                ? RoadNetworkPlan.RoadClass.MAIN : RoadNetworkPlan.RoadClass.SECONDARY));
        // The full corridor is road plus both sidewalks; addExact throws ArithmeticException
        // instead of wrapping on overflow.
        int corridorWidth = Math.addExact(profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        RoadNetworkPlan network = new RoadNetworkPlan(
                entrance, entranceOutward, classes, endpoints,
                RoadNetworkPlan.publicSegments(
                        graph, classes, profile.gridCellSize(),
                        profile.roadWidth(), profile.surfaceY()),
                accessSegments, profile.roadWidth(), corridorWidth,
                profile.connectorWidth());
        return new PlanningResult(graph, network);
    }

    /**
     * Rebuilds each plot's property bounds from the same origin and retreat that resolveConnectors
     * used, then requires that no access strip overlaps the property of any other plot. A strip
     * may overlap its own plot's property, since it has to reach that building.
     */
    private static void validateAccessClearance(
            List<BuildingPlacement> placements,
            Map<String, RuntimeBuildingAsset> assetsById,
            RoadModels.RoadProfile profile,
            Map<String, Integer> frontageRetreats,
            List<RoadNetworkPlan.AccessSegment> accessSegments) {
        Map<String, Geometry.Bounds> propertyByPlot = new LinkedHashMap<>();
        for (BuildingPlacement placement : placements) {
            RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
            int cellMinX = Math.multiplyExact(
                    placement.plot().cell().x(), profile.gridCellSize());
            int cellMinZ = Math.multiplyExact(
                    placement.plot().cell().z(), profile.gridCellSize());
            Geometry.BlockPosition targetOrigin = PlacementGeometry.roadAdjacentBuildingOrigin(
                    cellMinX, 0, cellMinZ, profile.gridCellSize(),
                    asset, placement, profile);
            // The retreat must match the one applied to connectors, or the property tested here
            // and the connector positions would disagree.
            targetOrigin = BuildingPlacementLayout.retreat(targetOrigin,
                    placement.plot().frontage(),
                    frontageRetreats.getOrDefault(placement.plot().id(), 0));
            propertyByPlot.put(placement.plot().id(), asset.resolvePropertyBounds(
                    targetOrigin, placement.rotation(), placement.mirror()));
        }
        // Checks every segment against every other plot, so the cost grows with segments times
        // plots; the first overlap found throws.
        for (RoadNetworkPlan.AccessSegment access : accessSegments) {
            for (Map.Entry<String, Geometry.Bounds> entry : propertyByPlot.entrySet()) {
                if (entry.getKey().equals(access.plotId())) continue;
                boolean blocked = accessIntersectsProperty(
                        access.surfaceRectangles(), entry.getValue());
                if (blocked) {
                    throw new IllegalStateException(
                            "blocked entrance " + access.segmentId()
                                    + " for " + access.buildingAssetId()
                                    + " intersects property of plot " + entry.getKey());
                }
            }
        }
    }

    /** Complete world-space access surface of every connector of a placed asset. */
    static List<RoadNetworkPlan.BlockRect> accessSurfaceRectangles(
            RuntimeBuildingAsset asset,
            BuildingPlacement placement,
            RoadGraph candidateGraph,
            RoadModels.RoadProfile profile) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(candidateGraph, "candidateGraph");
        Objects.requireNonNull(profile, "profile");
        // Uses a frontage retreat of 0 and the candidate graph, so the rectangles describe an
        // unretreated placement against the whole lattice rather than a finished plan.
        List<ResolvedConnector> connectors = resolveConnectors(
                asset, placement, profile, 0);
        ArrayList<RoadNetworkPlan.BlockRect> result = new ArrayList<>();
        for (int connectorIndex = 0; connectorIndex < connectors.size(); connectorIndex++) {
            ResolvedConnector connector = connectors.get(connectorIndex);
            GridPos roadCell = connectorIndex == 0
                    ? placement.plot().cell().offset(placement.plot().frontage())
                    : roadCellForConnector(
                            candidateGraph, connector.position(), connector.side(), profile)
                            .orElseThrow(() -> new IllegalStateException(
                                    "connector " + connector.connectorId()
                                            + " of " + asset.id()
                                            + " has no aligned public-road corridor"));
            ConnectorAssignment assignment = new ConnectorAssignment(
                    placement, asset, connector, roadCell, connectorIndex == 0);
            // The connector index serves as the ordinal, so segment ids restart on each call. Only
            // the rectangles are kept, but the profile, surface and width checks in accessSegment
            // still run and may throw.
            result.addAll(accessSegment(
                    connectorIndex, assignment, candidateGraph, profile).surfaceRectangles());
        }
        return List.copyOf(result);
    }

    /** Inclusive XZ rectangle intersection. */
    static boolean accessIntersectsProperty(
            List<RoadNetworkPlan.BlockRect> accessRectangles,
            Geometry.Bounds propertyBounds) {
        // An empty rectangle list never intersects; the Y coordinates of the bounds play no part.
        return accessRectangles.stream().anyMatch(rectangle ->
                horizontalIntersects(rectangle, propertyBounds));
    }

    /** Horizontal Minecraft bounds for only drivable and walkable public cells. */
    static Geometry.Bounds publicRoadBounds(RoadGraph graph, RoadModels.RoadProfile profile) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(profile, "profile");
        // Builds the XZ hull of the road surfaces. Each connected cell contributes its centred
        // corridor square plus one arm per connection running to the cell edge; an isolated cell
        // contributes only its square.
        if (graph.cells().isEmpty()) {
            throw new IllegalArgumentException("public road hull requires a non-empty graph");
        }
        int grid = profile.gridCellSize();
        int corridorWidth = Math.addExact(profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(),
                        profile.sidewalkWidthRight()));
        // The corridor is centred in the cell with the lower margin rounded down: grid 16 and
        // corridor 8 cover offsets 4 to 11, and corridor 7 covers offsets 4 to 10.
        int corridorMin = (grid - corridorWidth) / 2;
        int corridorMax = corridorMin + corridorWidth - 1;
        int minimumX = Integer.MAX_VALUE;
        int minimumZ = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        int maximumZ = Integer.MIN_VALUE;
        for (GridPos cell : graph.cells()) {
            int cellMinX = Math.multiplyExact(cell.x(), grid);
            int cellMinZ = Math.multiplyExact(cell.z(), grid);
            Set<CardinalDirection> connections =
                    graph.connections().getOrDefault(cell, Set.of());
            if (connections.isEmpty()) {
                minimumX = Math.min(minimumX, cellMinX + corridorMin);
                minimumZ = Math.min(minimumZ, cellMinZ + corridorMin);
                maximumX = Math.max(maximumX, cellMinX + corridorMax);
                maximumZ = Math.max(maximumZ, cellMinZ + corridorMax);
                continue;
            }
            // Arms extend only along the connection axis: WEST reaches x offset 0 and EAST offset
            // grid-1, while NORTH reaches z offset 0 and SOUTH grid-1, so north means smaller Z.
            for (CardinalDirection direction : connections) {
                int armMinX = switch (direction) {
                    case NORTH, SOUTH, EAST -> cellMinX + corridorMin;
                    case WEST -> cellMinX;
                };
                int armMaxX = switch (direction) {
                    case NORTH, SOUTH, WEST -> cellMinX + corridorMax;
                    case EAST -> cellMinX + grid - 1;
                };
                int armMinZ = switch (direction) {
                    case NORTH -> cellMinZ;
                    case SOUTH, EAST, WEST -> cellMinZ + corridorMin;
                };
                int armMaxZ = switch (direction) {
                    case NORTH, EAST, WEST -> cellMinZ + corridorMax;
                    case SOUTH -> cellMinZ + grid - 1;
                };
                minimumX = Math.min(minimumX, armMinX);
                minimumZ = Math.min(minimumZ, armMinZ);
                maximumX = Math.max(maximumX, armMaxX);
                maximumZ = Math.max(maximumZ, armMaxZ);
            }
        }
        // Both corners sit at the profile surface Y, giving a flat hull.
        return new Geometry.Bounds(
                new Geometry.BlockPosition(minimumX, profile.surfaceY(), minimumZ),
                new Geometry.BlockPosition(maximumX, profile.surfaceY(), maximumZ));
    }

    private static boolean horizontalIntersects(
            RoadNetworkPlan.BlockRect rectangle, Geometry.Bounds bounds) {
        // Both ranges are inclusive, so rectangles that only touch count as overlapping; a
        // rectangle with maxX 10 intersects bounds whose min x is 10.
        return rectangle.maxX() >= bounds.min().x()
                && bounds.max().x() >= rectangle.minX()
                && rectangle.maxZ() >= bounds.min().z()
                && bounds.max().z() >= rectangle.minZ();
    }

    /**
     * Turns one connector assignment into an access segment. It validates the connector against
     * the final graph and the road profile, derives the strip width from the connection category,
     * computes the strip geometry and assigns terminal roles.
     */
    private static RoadNetworkPlan.AccessSegment accessSegment(
            int ordinal, ConnectorAssignment assignment,
            RoadGraph graph, RoadModels.RoadProfile profile) {
        BuildingPlacement placement = assignment.placement();
        RuntimeBuildingAsset asset = assignment.asset();
        Plot plot = placement.plot();
        GridPos roadCell = assignment.roadCell();
        // The road cell was a routing terminal, so it is normally present; this guards against the
        // final graph having dropped it.
        if (!graph.cells().contains(roadCell)) {
            throw new IllegalStateException("final graph does not reach plot " + plot.id());
        }
        ResolvedConnector resolved = assignment.connector();
        // Only the primary connector must face the plot frontage; secondary connectors may face
        // any side.
        if (assignment.primary() && resolved.side() != plot.frontage()) {
            throw new IllegalStateException(
                    "connector " + resolved.connectorId() + " of " + asset.id()
                            + " faces " + resolved.side()
                            + " but plot " + plot.id() + " requires " + plot.frontage());
        }
        // A blank required profile accepts any road profile.
        if (!resolved.requiredProfile().isBlank()
                && !resolved.requiredProfile().equals(profile.profileId())) {
            throw new IllegalStateException(
                    "connector " + resolved.connectorId() + " of " + asset.id()
                            + " requires road profile " + resolved.requiredProfile()
                            + " instead of " + profile.profileId());
        }
        // Both height samples below assume the connector surface equals the road surface, so any
        // mismatch throws here.
        if (resolved.surfaceY() != profile.surfaceY()) {
            throw new IllegalStateException(
                    "connector " + resolved.connectorId() + " of " + asset.id()
                            + " has walkable surface_y " + resolved.surfaceY()
                            + " but public road profile uses " + profile.surfaceY());
        }
        String category = normalizeConnectionCategory(resolved.connectionCategory());
        int authoredWidth = resolved.connectorWidth();
        // A non-positive authored width falls back to the profile's connector width.
        int inheritedWidth = authoredWidth > 0
                ? authoredWidth : profile.connectorWidth();
        int width = switch (category) {
            case "roadway" -> inheritedWidth;
            // Sidewalk widths are clamped to 2..4, so an inherited 6 becomes 4 and an inherited 1
            // becomes 2.
            case "sidewalk" -> Math.max(2, Math.min(4, inheritedWidth));
            // Path connectors ignore the fallback width and must author 1 or 2 themselves, so a
            // path connector without an authored width (0) throws.
            case "path" -> {
                if (authoredWidth < 1 || authoredWidth > 2) {
                    throw new IllegalStateException("path connector "
                            + resolved.connectorId() + " of " + asset.id()
                            + " must explicitly use width 1 or 2, not " + authoredWidth);
                }
                yield authoredWidth;
            }
            default -> throw new IllegalStateException(
                    "unsupported connection category '" + category + "' for " + asset.id());
        };
        // The strip runs from the connector to the near corridor edge of the road cell, using the
        // connector's side as the direction toward the road.
        AccessGeometry geometry = accessGeometry(roadCell, resolved.position(),
                resolved.side(), width, profile);
        // Every segment serves a building; all other roles go only to the primary connector.
        EnumSet<RoadNetworkPlan.TerminalRole> roles = EnumSet.of(RoadNetworkPlan.TerminalRole.BUILDING);
        if (assignment.primary() && asset.hasRallyAnchor()) {
            roles.add(RoadNetworkPlan.TerminalRole.RALLY_POINT);
        }
        if (assignment.primary() && asset.missionCapable()) {
            roles.add(RoadNetworkPlan.TerminalRole.MISSION_POI);
        }
        // Only a trader anchor or the trader category makes a trader terminal;
        // commercial, medical and military buildings are public buildings only.
        if (assignment.primary() && (asset.hasTraderAnchor()
                || asset.category() == BuildingCategory.TRADER)) {
            // A trader terminal is also a public building.
            roles.add(RoadNetworkPlan.TerminalRole.TRADER);
            roles.add(RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING);
        } else if (assignment.primary() && (asset.category() == BuildingCategory.COMMERCIAL
                || asset.category() == BuildingCategory.MEDICAL
                || asset.category() == BuildingCategory.MILITARY)) {
            roles.add(RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING);
        }
        RoadNetworkPlan.BlockPoint connector = new RoadNetworkPlan.BlockPoint(
                resolved.position().x(), resolved.surfaceY(), resolved.position().z());
        // Walks inward from the road cell to find the plot cell that the access strip enters.
        GridPos lotCell = lotCellForConnector(placement, roadCell, resolved.side());
        // The height samples run from the public junction to the connector, and the surface check
        // above makes them equal.
        return new RoadNetworkPlan.AccessSegment(
                "access_" + String.format(Locale.ROOT, "%04d", ordinal),
                plot.id(), asset.id(), resolved.connectorId(), roadCell, lotCell,
                resolved.side(), width, category, geometry.publicJunction(), connector,
                geometry.rectangles(),
                List.of(
                        new RoadNetworkPlan.HeightSample(geometry.publicJunction(), profile.surfaceY()),
                        new RoadNetworkPlan.HeightSample(connector, resolved.surfaceY())),
                roles);
    }

    /**
     * Missing or blank categories default to roadway; anything else is trimmed and lower-cased, so
     * " Path " becomes "path".
     */
    private static String normalizeConnectionCategory(String category) {
        return category == null || category.isBlank()
                ? "roadway"
                : category.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the first occupied cell reached by walking from the public-road
     * cell toward the building.
     */
    static GridPos lotCellForConnector(BuildingPlacement placement,
                                              GridPos roadCell,
                                              CardinalDirection directionToRoad) {
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(roadCell, "roadCell");
        Objects.requireNonNull(directionToRoad, "directionToRoad");
        Set<GridPos> occupied = placement.occupiedCells();
        // Limits the walk to the largest Manhattan distance from the road cell to any occupied
        // cell, since no straight step beyond that can reach the property. An empty occupied set
        // makes orElseThrow throw NoSuchElementException.
        int maximumDistance = occupied.stream().mapToInt(cell ->
                Math.abs(cell.x() - roadCell.x()) + Math.abs(cell.z() - roadCell.z()))
                .max().orElseThrow();
        GridPos cursor = roadCell;
        // directionToRoad points from the building toward the road, so the walk goes the opposite
        // way.
        CardinalDirection inward = directionToRoad.opposite();
        for (int distance = 1; distance <= maximumDistance; distance++) {
            cursor = cursor.offset(inward);
            if (occupied.contains(cursor)) return cursor;
        }
        // Reached when the straight line from the road cell misses every occupied cell of the
        // plot.
        throw new IllegalStateException(
                "connector from road cell " + roadCell
                        + " does not reach occupied property of plot "
                        + placement.plot().id()
                        + " while walking " + inward);
    }

    private static ResolvedConnector resolveConnector(
            RuntimeBuildingAsset asset, BuildingPlacement placement,
            Geometry.BlockPosition targetOrigin, RoadModels.RoadProfile profile) {
        BuildingRoadConnector connector = asset.roadConnector();
        if (connector.authored()) {
            BuildingRoadConnector.Transformed transformed = asset.resolveRoadConnector(
                    targetOrigin, placement.rotation(), placement.mirror());
            return new ResolvedConnector(
                    transformed.connectorId(), transformed.position(), transformed.side(),
                    transformed.roadSurfaceY(), transformed.requiredLotWidth(),
                    transformed.requiredRoadProfile(), transformed.connectorWidth(),
                    transformed.connectionCategory());
        }
        // Without an authored connector, a default one sits on the property edge facing the plot
        // frontage, centred along that edge at the profile surface Y.
        Geometry.Bounds property = asset.resolvePropertyBounds(
                targetOrigin, placement.rotation(), placement.mirror());
        CardinalDirection side = placement.plot().frontage();
        // The midpoint rounds toward the minimum: x from 10 to 20 gives 15, and x from 10 to 21
        // also gives 15.
        int x = property.min().x() + (property.max().x() - property.min().x()) / 2;
        int z = property.min().z() + (property.max().z() - property.min().z()) / 2;
        // The coordinate across the frontage is then moved onto the property edge: NORTH uses min
        // z, SOUTH max z, EAST max x and WEST min x.
        switch (side) {case NORTH -> z = property.min().z(); case SOUTH -> z = property.max().z();
            case EAST -> x = property.max().x(); case WEST -> x = property.min().x();}
        // Using the profile's own id as the required profile and the profile surface Y lets the
        // default connector pass the profile and surface checks in accessSegment.
        return new ResolvedConnector("", new Geometry.BlockPosition(x, profile.surfaceY(), z), side,
                profile.surfaceY(), connector.requiredLotWidth(),
                profile.profileId(), connector.connectorWidth(),
                connector.connectionCategory());
    }

    /**
     * Places the asset at the same origin the building itself uses, next to the road in its plot
     * cell and moved back by the frontage retreat, then resolves its connectors against that
     * origin. Callers treat the first connector in the returned list as primary.
     */
    private static List<ResolvedConnector> resolveConnectors(
            RuntimeBuildingAsset asset, BuildingPlacement placement,
            RoadModels.RoadProfile profile, int frontageRetreat) {
        int cellMinX = Math.multiplyExact(
                placement.plot().cell().x(), profile.gridCellSize());
        int cellMinZ = Math.multiplyExact(
                placement.plot().cell().z(), profile.gridCellSize());
        Geometry.BlockPosition targetOrigin = PlacementGeometry.roadAdjacentBuildingOrigin(
                cellMinX, 0, cellMinZ, profile.gridCellSize(),
                asset, placement, profile);
        targetOrigin = BuildingPlacementLayout.retreat(targetOrigin,
                placement.plot().frontage(), frontageRetreat);
        // An asset without an authored connector gets exactly one default connector.
        if (!asset.roadConnector().authored()) {
            return List.of(resolveConnector(asset, placement, targetOrigin, profile));
        }
        ArrayList<ResolvedConnector> result = new ArrayList<>(
                asset.roadConnectors().size());
        for (BuildingRoadConnector.Transformed transformed :
                asset.resolveRoadConnectors(
                        targetOrigin, placement.rotation(), placement.mirror())) {
            result.add(new ResolvedConnector(
                    transformed.connectorId(), transformed.position(), transformed.side(),
                    transformed.roadSurfaceY(), transformed.requiredLotWidth(),
                    transformed.requiredRoadProfile(), transformed.connectorWidth(),
                    transformed.connectionCategory()));
        }
        return List.copyOf(result);
    }

    /** Finds the nearest public-road cell whose corridor lies in the connector direction. */
    public static Optional<GridPos> roadCellForConnector(
            RoadGraph graph, Geometry.BlockPosition connector,
            CardinalDirection side, RoadModels.RoadProfile profile) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(connector, "connector");
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(profile, "profile");
        int grid = profile.gridCellSize();
        int corridorWidth = Math.addExact(profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        int corridorMin = (grid - corridorWidth) / 2;
        int corridorMax = corridorMin + corridorWidth - 1;
        GridPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        // For each cell, the connector must lie within the corridor's span across the side, and
        // the corridor must lie strictly beyond it in that direction. The gap in blocks is the
        // distance; cells that fail either test get Integer.MAX_VALUE.
        for (GridPos cell : graph.cells()) {
            int minimumX = Math.addExact(Math.multiplyExact(cell.x(), grid), corridorMin);
            int maximumX = Math.addExact(Math.multiplyExact(cell.x(), grid), corridorMax);
            int minimumZ = Math.addExact(Math.multiplyExact(cell.z(), grid), corridorMin);
            int maximumZ = Math.addExact(Math.multiplyExact(cell.z(), grid), corridorMax);
            int distance = switch (side) {
                // With connector z 40 and a corridor whose maximum Z is 27, the NORTH distance is
                // 40 - 27 = 13.
                case NORTH -> connector.x() >= minimumX && connector.x() <= maximumX
                        && maximumZ < connector.z() ? connector.z() - maximumZ : Integer.MAX_VALUE;
                case SOUTH -> connector.x() >= minimumX && connector.x() <= maximumX
                        && minimumZ > connector.z() ? minimumZ - connector.z() : Integer.MAX_VALUE;
                case EAST -> connector.z() >= minimumZ && connector.z() <= maximumZ
                        && minimumX > connector.x() ? minimumX - connector.x() : Integer.MAX_VALUE;
                case WEST -> connector.z() >= minimumZ && connector.z() <= maximumZ
                        && maximumX < connector.x() ? connector.x() - maximumX : Integer.MAX_VALUE;
            };
            // Ties go to the smaller cell. Integer.MAX_VALUE never beats the initial value, so if
            // no corridor lines up the result is empty.
            if (distance < bestDistance || (distance == bestDistance
                    && best != null && cell.compareTo(best) < 0)) {
                best = cell;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    private static AccessGeometry accessGeometry(
            GridPos roadCell, Geometry.BlockPosition connector,
            CardinalDirection directionToRoad, int width, RoadModels.RoadProfile profile) {
        // Builds one rectangle of the given width centred on the connector, stretching from the
        // connector to the corridor edge of the road cell nearest the building, and places the
        // junction where the strip meets that edge.
        int grid = profile.gridCellSize();
        int corridor = Math.addExact(profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        int corridorMin = (grid - corridor) / 2;
        int corridorMax = corridorMin + corridor - 1;
        int roadMinX = Math.multiplyExact(roadCell.x(), grid);
        int roadMinZ = Math.multiplyExact(roadCell.z(), grid);
        List<RoadNetworkPlan.BlockRect> rectangles = new ArrayList<>(1);
        RoadNetworkPlan.BlockPoint junction;
        switch (directionToRoad) {
            case NORTH -> {
                // The road lies north (smaller Z), so its near edge is the corridor's maximum Z;
                // with grid 16, corridor offsets 4..11 and road cell z 2, publicZ is 32 + 11 = 43.
                int publicZ = roadMinZ + corridorMax;
                // Min and max order the span, so the rectangle stays well formed even if the
                // connector already lies past the corridor edge.
                rectangles.add(new RoadNetworkPlan.BlockRect(firstCentered(connector.x(), width),
                        Math.min(publicZ, connector.z()),
                        lastCentered(connector.x(), width),
                        Math.max(publicZ, connector.z())));
                junction = new RoadNetworkPlan.BlockPoint(connector.x(), profile.surfaceY(), publicZ);
            }
            case SOUTH -> {
                // The road lies south, so its near edge is the corridor's minimum Z.
                int publicZ = roadMinZ + corridorMin;
                rectangles.add(new RoadNetworkPlan.BlockRect(firstCentered(connector.x(), width),
                        Math.min(publicZ, connector.z()),
                        lastCentered(connector.x(), width),
                        Math.max(publicZ, connector.z())));
                junction = new RoadNetworkPlan.BlockPoint(connector.x(), profile.surfaceY(), publicZ);
            }
            case EAST -> {
                // The road lies east, so its near edge is the corridor's minimum X.
                int publicX = roadMinX + corridorMin;
                rectangles.add(new RoadNetworkPlan.BlockRect(Math.min(publicX, connector.x()),
                        firstCentered(connector.z(), width),
                        Math.max(publicX, connector.x()),
                        lastCentered(connector.z(), width)));
                junction = new RoadNetworkPlan.BlockPoint(publicX, profile.surfaceY(), connector.z());
            }
            case WEST -> {
                // The road lies west, so its near edge is the corridor's maximum X.
                int publicX = roadMinX + corridorMax;
                rectangles.add(new RoadNetworkPlan.BlockRect(Math.min(publicX, connector.x()),
                        firstCentered(connector.z(), width),
                        Math.max(publicX, connector.x()),
                        lastCentered(connector.z(), width)));
                junction = new RoadNetworkPlan.BlockPoint(publicX, profile.surfaceY(), connector.z());
            }
            default -> throw new AssertionError(directionToRoad);
        }
        return new AccessGeometry(junction, List.copyOf(rectangles));
    }

    private static int firstCentered(int center, int width) {
        // Odd widths centre exactly, and even widths put the extra block on the positive side:
        // centre 10 with width 3 gives 9..11, width 2 gives 10..11 and width 1 gives 10..10.
        return center - (width - 1) / 2;
    }

    private static int lastCentered(int center, int width) {
        return firstCentered(center, width) + width - 1;
    }

    // Cell just beyond the open end of the default entrance, if that entrance
    // is a dead end with exactly one connection.
    static Optional<GridPos> reservedV2PlotCell(RoadGraph graph, long seed) {
        // Takes the entrance that plan would choose with no buildings and no reservation, which is
        // the candidate at the seeded index itself.
        GridPos entrance = selectCandidateEntrance(graph, seed, List.of(), false);
        Set<CardinalDirection> connections = graph.connections().getOrDefault(entrance, Set.of());
        // Only a dead end has a single open end to reserve; any other entrance reserves nothing.
        if (connections.size() != 1) return Optional.empty();
        return Optional.of(entrance.offset(connections.iterator().next().opposite()));
    }

    private static GridPos selectCandidateEntrance(
            RoadGraph graph, long seed,
            List<BuildingPlacement> buildings, boolean reserveV2Entrance) {
        // Bounding box of all cells, used to keep only leaves that open toward the outside of the
        // grid.
        int minimumX = graph.cells().stream().mapToInt(GridPos::x).min().orElseThrow();
        int maximumX = graph.cells().stream().mapToInt(GridPos::x).max().orElseThrow();
        int minimumZ = graph.cells().stream().mapToInt(GridPos::z).min().orElseThrow();
        int maximumZ = graph.cells().stream().mapToInt(GridPos::z).max().orElseThrow();
        // Candidate leaves are isolated cells and dead ends whose outward side, opposite their
        // only connection, lies on the matching boundary; a dead end connected SOUTH at minimum Z
        // opens NORTH and qualifies. The list is sorted so its order is stable.
        List<GridPos> leaves = graph.connections().entrySet().stream()
                .filter(entry -> entry.getValue().size() <= 1)
                .filter(entry -> entry.getValue().isEmpty()
                        || entry.getValue().stream().findFirst().map(connection -> {
                            CardinalDirection outward = connection.opposite();
                            return switch (outward) {
                                case NORTH -> entry.getKey().z() == minimumZ;
                                case SOUTH -> entry.getKey().z() == maximumZ;
                                case EAST -> entry.getKey().x() == maximumX;
                                case WEST -> entry.getKey().x() == minimumX;
                            };
                        }).orElse(true))
                .map(Map.Entry::getKey)
                .sorted().toList();
        // If no leaf qualifies, every cell is a candidate.
        List<GridPos> candidates = leaves.isEmpty()
                ? graph.cells().stream().sorted().toList() : leaves;
        // The unsigned remainder keeps the index within 0..size-1 even when the derived value is
        // negative as a signed long.
        int index = (int) Long.remainderUnsigned(
                DeterministicRandom.derive(seed, ENTRANCE_SALT), candidates.size());
        // With reservation on, scans cyclically from the seeded index for a dead end whose outward
        // neighbour is not any building's plot cell, so that neighbour stays free. Isolated cells
        // never qualify, and if nothing qualifies the seeded candidate is used.
        if (reserveV2Entrance) {
            Set<GridPos> buildingCells = buildings.stream()
                    .map(placement -> placement.plot().cell())
                    .collect(Collectors.toUnmodifiableSet());
            for (int offset = 0; offset < candidates.size(); offset++) {
                GridPos cell = candidates.get((index + offset) % candidates.size());
                Set<CardinalDirection> connections = graph.connections().getOrDefault(cell, Set.of());
                if (connections.size() == 1) {
                    CardinalDirection outward = connections.iterator().next().opposite();
                    if (!buildingCells.contains(cell.offset(outward))) return cell;
                }
            }
        }
        return candidates.get(index);
    }

    private static Route routeToNetwork(
            RoadGraph graph, GridPos start, Set<GridPos> accepted, int expansionBudget) {
        // A terminal already in the network is its own route and needs no search.
        if (accepted.contains(start)) return new Route(List.of(start), 0);
        // Ties are broken by cost, then cell, then incoming direction with null first, so the pop
        // order, and therefore the route, is deterministic.
        Comparator<SearchState> comparator = Comparator.comparingInt(SearchState::cost)
                .thenComparing(SearchState::cell)
                .thenComparingInt(state -> state.incoming() == null ? -1 : state.incoming().ordinal());
        PriorityQueue<SearchState> open = new PriorityQueue<>(comparator);
        // States are keyed by cell and arrival direction so that turn penalties are priced
        // correctly. best holds the cheapest known cost per state, and parents holds the state
        // each one was reached from.
        Map<StateKey, Integer> best = new HashMap<>();
        Map<StateKey, StateKey> parents = new HashMap<>();
        SearchState initial = new SearchState(start, null, 0);
        open.add(initial);
        best.put(new StateKey(start, null), 0);
        StateKey goal = null;
        int expansions = 0;
        // Every pop counts against the budget, including stale ones, so the loop ends after at
        // most expansionBudget pops.
        while (!open.isEmpty() && expansions++ < expansionBudget) {
            SearchState current = open.remove();
            StateKey currentKey = new StateKey(current.cell(), current.incoming());
            // Skips queue entries that a cheaper push for the same state has superseded.
            if (current.cost() != best.getOrDefault(currentKey, Integer.MAX_VALUE)) continue;
            // The goal test runs on pop, not on push, so the first accepted cell removed is the
            // cheapest one to reach.
            if (accepted.contains(current.cell())) {
                goal = currentKey;
                break;
            }
            for (CardinalDirection direction : graph.connections()
                    .getOrDefault(current.cell(), Set.of()).stream()
                    .sorted(Comparator.comparingInt(Enum::ordinal)).toList()) {
                GridPos next = current.cell().offset(direction);
                // Changing direction costs 2 extra; the first step from the terminal has no
                // incoming direction and is never penalised.
                int turnPenalty = current.incoming() != null
                        && current.incoming() != direction ? 2 : 0;
                // Stepping onto an already accepted cell costs one less, which nudges routes
                // toward sharing existing road.
                int reuseDiscount = accepted.contains(next) ? -1 : 0;
                // A straight step costs 10, a turn 12 and a straight step onto accepted road 9, so
                // two straight steps ending on the network cost 10 + 9 = 19. No step costs less
                // than 9, so costs only grow along a path.
                int cost = Math.addExact(current.cost(), 10 + turnPenalty + reuseDiscount);
                StateKey nextKey = new StateKey(next, direction);
                if (cost >= best.getOrDefault(nextKey, Integer.MAX_VALUE)) continue;
                best.put(nextKey, cost);
                parents.put(nextKey, currentKey);
                open.add(new SearchState(next, direction, cost));
            }
        }
        // Thrown both when the lattice offers no way to the network and when the budget runs out
        // first.
        if (goal == null) {
            throw new IllegalStateException(
                    "bounded road search could not connect " + start
                            + " within " + expansionBudget + " expansions");
        }
        // Follows parents back from the goal until the start state, which has no parent. The route
        // runs from the terminal to the accepted cell it met, both included.
        ArrayList<GridPos> reverse = new ArrayList<>();
        for (StateKey cursor = goal; cursor != null; cursor = parents.get(cursor)) {
            reverse.add(cursor.cell());
        }
        Collections.reverse(reverse);
        return new Route(List.copyOf(reverse), expansions);
    }

    private static RoadGraph inducedGraph(RoadGraph source, Set<GridPos> cells) {
        // Restricts the source to the given cells and drops any connection whose neighbour lies
        // outside them. Cells are inserted in sorted order, and a cell left without neighbours
        // keeps an empty set.
        Map<GridPos, Set<CardinalDirection>> result = new LinkedHashMap<>();
        cells.stream().sorted().forEach(cell -> {
            EnumSet<CardinalDirection> connections = EnumSet.noneOf(CardinalDirection.class);
            for (CardinalDirection direction : source.connections().getOrDefault(cell, Set.of())) {
                if (cells.contains(cell.offset(direction))) connections.add(direction);
            }
            result.put(cell, connections);
        });
        return new RoadGraph(result);
    }

    private static void validateReciprocalConnected(RoadGraph graph) {
        // First requires every connection to be mirrored by the neighbour, then walks
        // breadth-first from the smallest cell and requires every cell to be reached. The graph
        // must be non-empty, because the start cell comes from orElseThrow.
        for (Map.Entry<GridPos, Set<CardinalDirection>> entry : graph.connections().entrySet()) {
            for (CardinalDirection direction : entry.getValue()) {
                GridPos neighbor = entry.getKey().offset(direction);
                if (!graph.connections().getOrDefault(neighbor, Set.of()).contains(direction.opposite())) {
                    throw new IllegalArgumentException(
                            "non-reciprocal road edge " + entry.getKey() + " -> " + neighbor);
                }
            }
        }
        Set<GridPos> visited = new HashSet<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        GridPos start = graph.cells().stream().min(GridPos::compareTo).orElseThrow();
        visited.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            GridPos cell = queue.removeFirst();
            for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of())) {
                GridPos next = cell.offset(direction);
                if (visited.add(next)) queue.addLast(next);
            }
        }
        if (visited.size() != graph.cells().size()) {
            throw new IllegalArgumentException(
                    "candidate road graph has " + (graph.cells().size() - visited.size())
                            + " disconnected cells");
        }
    }

    private static GridPos farthest(RoadGraph graph, GridPos start) {
        Map<GridPos, Integer> distance = distances(graph, start);
        return distance.entrySet().stream()
                .max(Comparator.<Map.Entry<GridPos, Integer>>comparingInt(Map.Entry::getValue)
                        .thenComparing(Map.Entry::getKey))
                .orElseThrow().getKey();
    }

    private static GridPos selectRouteExit(
            RoadGraph graph, GridPos entrance, Set<GridPos> traderRoadCells) {
        // Hop distances from the entrance, used as the second sort key.
        Map<GridPos, Integer> entranceDistances = distances(graph, entrance);
        // Among dead ends and isolated cells other than the entrance, picks the one whose entrance
        // path covers the most trader road cells, then the farthest by hops, then the greatest
        // cell in natural order. With no other leaf, the entrance itself is returned.
        return graph.connections().entrySet().stream()
                .filter(entry -> entry.getValue().size() <= 1)
                .map(Map.Entry::getKey)
                .filter(cell -> !cell.equals(entrance))
                .max(Comparator
                        .comparingInt((GridPos cell) -> {
                            // Runs one shortest-path search per compared leaf and counts the
                            // trader road cells on that path.
                            Set<GridPos> path = Set.copyOf(shortestPath(graph, entrance, cell));
                            return (int) traderRoadCells.stream()
                                    .filter(path::contains).count();
                        })
                        .thenComparingInt(entranceDistances::get)
                        .thenComparing(Comparator.naturalOrder()))
                .orElse(entrance);
    }

    private static Map<GridPos, Integer> distances(RoadGraph graph, GridPos start) {
        // Breadth-first hop counts from start. putIfAbsent keeps only the first, shortest
        // distance, and unreachable cells are left out.
        Map<GridPos, Integer> distance = new HashMap<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        distance.put(start, 0);
        queue.add(start);
        while (!queue.isEmpty()) {
            GridPos cell = queue.removeFirst();
            for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of())) {
                GridPos next = cell.offset(direction);
                if (distance.putIfAbsent(next, distance.get(cell) + 1) == null) queue.addLast(next);
            }
        }
        return distance;
    }

    private static List<GridPos> shortestPath(RoadGraph graph, GridPos start, GridPos goal) {
        // Breadth-first search that stops as soon as the goal is discovered. Directions are
        // expanded in enum order, so among equally short paths the same one is always returned.
        if (start.equals(goal)) return List.of(start);
        Map<GridPos, GridPos> parents = new HashMap<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        parents.put(start, null);
        queue.add(start);
        while (!queue.isEmpty() && !parents.containsKey(goal)) {
            GridPos cell = queue.removeFirst();
            for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of()).stream()
                    .sorted(Comparator.comparingInt(Enum::ordinal)).toList()) {
                GridPos next = cell.offset(direction);
                if (!parents.containsKey(next)) {
                    parents.put(next, cell);
                    queue.addLast(next);
                }
            }
        }
        // Thrown when the goal cannot be reached from start.
        if (!parents.containsKey(goal)) throw new IllegalStateException("road graph path disappeared");
        ArrayList<GridPos> reverse = new ArrayList<>();
        for (GridPos cursor = goal; cursor != null; cursor = parents.get(cursor)) reverse.add(cursor);
        Collections.reverse(reverse);
        return List.copyOf(reverse);
    }

    /** Result carrying the public road graph and the road network plan. */
    public record PlanningResult(RoadGraph graph, RoadNetworkPlan network) {
        public PlanningResult {
            Objects.requireNonNull(graph, "graph");
            Objects.requireNonNull(network, "network");
        }
    }

    /**
     * A queued search entry holding the accumulated route cost to reach cell while arriving by
     * incoming, which is null for the terminal.
     */
    private record SearchState(GridPos cell, CardinalDirection incoming, int cost) {}
    /**
     * Identifies a search state without its cost, so best and parents hold one entry per cell and
     * heading.
     */
    private record StateKey(GridPos cell, CardinalDirection incoming) {}
    private record Route(List<GridPos> cells, int expansions) {}
    /**
     * The public-road end of an access strip together with the strip's surface rectangles.
     */
    private record AccessGeometry(RoadNetworkPlan.BlockPoint publicJunction, List<RoadNetworkPlan.BlockRect> rectangles) {}

    /**
     * Ties a resolved connector to its building and chosen road cell. primary marks the connector
     * at index 0, which alone must face the frontage and can carry roles beyond BUILDING.
     */
    private record ConnectorAssignment(
            BuildingPlacement placement, RuntimeBuildingAsset asset,
            ResolvedConnector connector, GridPos roadCell, boolean primary) {}

    /**
     * Connector in world coordinates after placement. side is the direction from the connector
     * toward the road, and a connectorWidth of 0 or less means the profile width is used.
     */
    private record ResolvedConnector(
            String connectorId, Geometry.BlockPosition position, CardinalDirection side,
            int surfaceY, int requiredLotWidth, String requiredProfile,
            int connectorWidth, String connectionCategory) {}
}
