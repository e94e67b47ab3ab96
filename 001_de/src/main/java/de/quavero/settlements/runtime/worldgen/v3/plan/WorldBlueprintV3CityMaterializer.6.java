package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorldBlueprintV3CityMaterializer {
    record RoadBuild(
        WorldBlueprintV3.RoadGraphSpec graph,
        WorldBlueprintV3.EntranceSpec entrance,
        WorldBlueprintV3.Bounds builtBounds,
        Map<String, WorldBlueprintV3.Point> plotEntrances,
        List<WorldBlueprintV3.BridgeSpec> bridges
    ) {
        RoadBuild {
            bridges = List.copyOf(bridges);
        }
    }

    private record BridgeCandidate(
        int pathIndex,
        WorldBlueprintV3.RoadPath path,
        WorldBlueprintV3.Point start,
        WorldBlueprintV3.Point end,
        int lengthBlocks
    ) {
    }

    private static RoadBuild curvedRoadGraph(
        long worldSeed,
        String locationId,
        MacroZone zone,
        WorldBlueprintV3.Direction outward,
        SettlementPlan settlement,
        int originX,
        int originZ,
        Map<String, TerrainRegion.Rect> lots,
        int baseY,
        Map<GridPos, Integer> cellHeights,
        int seaLevel,
        boolean bridgeRequested,
        boolean includeSidewalks,
        boolean halfBlockRoads,
        boolean connectedDistrictRepresentatives,
        Map<String, WorldBlueprintV3.RoadPath> sealedHorizontalPaths,
        Integer officialGatewayFirstAirY
    ) {
        if (locationId == null || locationId.isBlank()) {
            throw new IllegalArgumentException("C3 local-road location id is required");
        }
        java.util.Objects.requireNonNull(zone, "C3 local-road macro zone");
        java.util.Objects.requireNonNull(outward, "C3 local-road outward direction");
        sealedHorizontalPaths =
                Map.copyOf(
                        java.util.Objects.requireNonNull(
                                sealedHorizontalPaths,
                                "sealed C3 horizontal paths"));
        // Sealed horizontal paths are accepted only for native C3 replay: connected
        // representatives, half-block roads, no bridge, and a gateway first-air Y. Bridge
        // selection and the no-bridge fallback rebuild paths from the factory, so they could not
        // reproduce a sealed set.
        if (!sealedHorizontalPaths.isEmpty()
                && (!connectedDistrictRepresentatives
                        || !halfBlockRoads
                        || bridgeRequested
                        || officialGatewayFirstAirY == null)) {
            throw new IllegalArgumentException(
                    "sealed horizontal paths are restricted to native C3 replay");
        }
        boolean nativeC3Materialization = officialGatewayFirstAirY != null;
        CityDistrictLayout layout = settlement.cityLayout();
        // These stay immutable empty sets unless connected mode fills them.
        Set<GridPos> publicEndpointCells = connectedDistrictRepresentatives ? new HashSet<>() : Set.of();
        Set<GridPos> accessEndpointCells = connectedDistrictRepresentatives ? new HashSet<>() : Set.of();
        if (connectedDistrictRepresentatives) {
            for (RoadNetworkPlan.PublicSegment segment
                : settlement.roadNetwork().publicSegments()) {
                publicEndpointCells.add(segment.startCell());
                publicEndpointCells.add(segment.endCell());
            }
            for (RoadNetworkPlan.AccessSegment segment
                : settlement.roadNetwork().accessSegments()) {
                accessEndpointCells.add(segment.roadCell());
            }
        }
        Map<GridPos, String> nodeByCell = new HashMap<>();
        Map<String, WorldBlueprintV3.Point> districtHubs = new HashMap<>();
        Set<GridPos> assignedDistrictCells = connectedDistrictRepresentatives ? new HashSet<>() : Set.of();
        ArrayList<String> districtIds = new ArrayList<>();
        for (CityDistrictLayout.District district : layout.districts()) {
            // Outside connected mode, the smallest road cell is used. A district with no road
            // cells throws.
            GridPos representative = connectedDistrictRepresentatives
                    ? districtRepresentative(
                            district,
                            publicEndpointCells,
                            accessEndpointCells,
                            settlement.roadNetwork().officialEntrance(),
                            assignedDistrictCells)
                    : district.roadCells().stream().sorted().findFirst().orElseThrow();
            // Each district needs its own node cell, because nodeByCell holds one id per cell.
            if (connectedDistrictRepresentatives && !assignedDistrictCells.add(representative)) {
                throw new IllegalStateException(
                        "C3 districts share their only emitted local-road endpoint");
            }
            nodeByCell.put(representative, district.id());
            districtIds.add(district.id());
            districtHubs.put(
                    district.id(),
                    worldCellCenter(representative, settlement.gridCellSize(), originX, originZ));
        }
        // Road cells that are not district representatives become junction nodes. putIfAbsent
        // keeps district ids. Example: cell (3, -2) becomes "junction_3_-2".
        settlement.roadGraph().cells().stream().sorted().forEach(cell ->
                nodeByCell.putIfAbsent(cell, "junction_" + cell.x() + "_" + cell.z()));
        ArrayList<WorldBlueprintV3.RoadPath> paths = new ArrayList<>();
        ArrayList<BridgeCandidate> bridgeCandidates = new ArrayList<>();
        int publicRoadOrdinal = 0;
        for (RoadNetworkPlan.PublicSegment segment : settlement.roadNetwork().publicSegments()) {
            WorldBlueprintV3.Point from = worldPoint(segment.start(), originX, originZ);
            WorldBlueprintV3.Point to = worldPoint(segment.end(), originX, originZ);
            String pathId = "public_" + segment.segmentId();
            boolean cardinal = from.x() == to.x() || from.z() == to.z();
            // The ordinal advances only for cardinal segments, and only when sidewalks are on,
            // because of short-circuit evaluation. Cardinal segments 0, 3, 6 and so on are built
            // straight; all others are curved.
            boolean plannedStraight = includeSidewalks && cardinal
                    && publicRoadOrdinal++ % 3 == 0;
            WorldBlueprintV3.RoadClass roadClass = segment.roadClass() == RoadNetworkPlan.RoadClass.MAIN
                    ? WorldBlueprintV3.RoadClass.PRIMARY
                    : WorldBlueprintV3.RoadClass.SECONDARY;
            int roadWidth = oddWidth(segment.width());
            WorldBlueprintV3.RoadPath horizontal = sealedHorizontalPaths.isEmpty()
                ? plannedStraight
                        ? WorldBlueprintV3Factory.straightRoadPath(
                                pathId,
                                nodeByCell.get(segment.startCell()),
                                nodeByCell.get(segment.endCell()),
                                roadClass,
                                roadWidth,
                                materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                                from,
                                to)
                        : WorldBlueprintV3Factory.curvedPath(
                                pathId,
                                nodeByCell.get(segment.startCell()),
                                nodeByCell.get(segment.endCell()),
                                roadClass,
                                roadWidth,
                                materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                                from,
                                to,
                                worldSeed
                                        ^ 0x56335F4355525645L
                                        ^ segment.segmentId().hashCode())
                : requireSealedHorizontalPath(sealedHorizontalPaths, pathId);
            WorldBlueprintV3.RoadPath path = withTerrainBoundRoadHeights(
                    locationId,
                    nativeC3Materialization,
                    horizontal,
                    cellHeights.getOrDefault(segment.startCell(), baseY),
                    cellHeights.getOrDefault(segment.endCell(), baseY),
                    halfBlockRoads);
            // The index is taken before add so that selectBridge can later replace this exact
            // entry.
            int pathIndex = paths.size();
            paths.add(path);
            // Only axis-aligned segments can carry a bridge, so for them this Manhattan length is
            // the straight length. Example: (0,0) to (0,60) gives 60, which qualifies if the width
            // is at least 5.
            if (from.x() != to.x() && from.z() != to.z()) {
                continue;
            }
            int length = Math.abs(to.x() - from.x()) + Math.abs(to.z() - from.z());
            if (length >= 48 && path.widthBlocks() >= 5) {
                bridgeCandidates.add(
                    new BridgeCandidate(pathIndex, path, from, to, length));
            }
        }
        Map<String, RoadNetworkPlan.AccessSegment> primaryAccessByPlot = new HashMap<>();
        for (RoadNetworkPlan.AccessSegment access : settlement.roadNetwork().accessSegments()) {
            // The first access segment per plot defines that plot's entrance. Later segments still
            // emit paths.
            primaryAccessByPlot.putIfAbsent(access.plotId(), access);
            WorldBlueprintV3.Point from = worldPoint(access.publicJunction(), originX, originZ);
            WorldBlueprintV3.Point exact = worldPoint(access.connector(), originX, originZ);
            String roadNode = nodeByCell.get(access.roadCell());
            String pathId = "access_" + access.segmentId();
            // Matched case-insensitively; connectionCategory must not be null.
            boolean footpath = access.connectionCategory().equalsIgnoreCase("path");
            WorldBlueprintV3.RoadClass accessClass =
                    footpath ? WorldBlueprintV3.RoadClass.FOOTPATH : WorldBlueprintV3.RoadClass.LOCAL;
            int accessWidth = footpath ? exactFootpathWidth(access) : exactAccessWidth(access);
            String accessMaterial = footpath
                    ? "minecraft:coarse_dirt"
                    : materialProfile(halfBlockRoads, "b7_settlements:road/local_damaged");
            WorldBlueprintV3.RoadPath accessPath = sealedHorizontalPaths.isEmpty()
                ? WorldBlueprintV3Factory.buildingAccessPath(
                        pathId,
                        roadNode,
                        access.plotId(),
                        accessClass,
                        accessWidth,
                        accessMaterial,
                        from,
                        exact)
                : requireSealedAccessPath(
                        sealedHorizontalPaths,
                        pathId,
                        roadNode,
                        access.plotId(),
                        accessClass,
                        accessWidth,
                        accessMaterial,
                        from,
                        exact);
            paths.add(withTerrainBoundRoadHeights(
                    locationId,
                    nativeC3Materialization,
                    accessPath,
                    cellHeights.getOrDefault(access.roadCell(), baseY),
                    cellHeights.getOrDefault(access.lotCell(), baseY),
                    halfBlockRoads));
        }
        WorldBlueprintV3.Bounds base = unionBounds(lots.values(), paths, includeSidewalks);
        // The entrance sits on the base edge facing outward, at the official entrance cell center
        // clamped into the base bounds.
        int perpendicular = outward.axis() == WorldBlueprintV3.Axis.X
            ? clamp(
                    worldCellCenter(
                            settlement.roadNetwork().officialEntrance(),
                            settlement.gridCellSize(),
                            originX,
                            originZ).z(),
                base.minZ(),
                base.maxZ())
            : clamp(
                    worldCellCenter(
                            settlement.roadNetwork().officialEntrance(),
                            settlement.gridCellSize(),
                            originX,
                            originZ).x(),
                base.minX(),
                base.maxX());
        WorldBlueprintV3.Point entrance = switch (outward) {
            case NORTH -> new WorldBlueprintV3.Point(perpendicular, base.minZ());
            case EAST -> new WorldBlueprintV3.Point(base.maxX(), perpendicular);
            case SOUTH -> new WorldBlueprintV3.Point(perpendicular, base.maxZ());
            case WEST -> new WorldBlueprintV3.Point(base.minX(), perpendicular);
        };
        int officialWidth = 7;
        // For width 7 this gives 4.
        int radius = (officialWidth + 1) / 2;
        WorldBlueprintV3.Point officialStart = worldCellCenter(
                settlement.roadNetwork().officialEntrance(),
                settlement.gridCellSize(),
                originX,
                originZ);
        // Without a bridge, the official access ends one radius (4 blocks) inside the outward
        // edge. With a bridge it runs 96 blocks past the edge, and its cross coordinate is snapped
        // to officialStart so the path is axis-aligned and can become a bridge candidate. Example:
        // outward EAST, entrance x 200 gives end x 196 without a bridge and x 296 with one.
        int bridgeApproachExtension = bridgeRequested ? 96 : -radius;
        int centerEndX = entrance.x() + outward.stepX() * bridgeApproachExtension;
        int centerEndZ = entrance.z() + outward.stepZ() * bridgeApproachExtension;
        if (bridgeRequested) {
            if (outward.axis() == WorldBlueprintV3.Axis.X) {
                centerEndZ = officialStart.z();
            } else {
                centerEndX = officialStart.x();
            }
        }
        WorldBlueprintV3.Point centerEnd = new WorldBlueprintV3.Point(centerEndX, centerEndZ);
        int officialY = cellHeights.getOrDefault(
                settlement.roadNetwork().officialEntrance(),
                baseY);
        WorldBlueprintV3.RoadPath horizontalOfficialAccess = sealedHorizontalPaths.isEmpty()
                ? WorldBlueprintV3Factory.curvedPath(
                        "official_access",
                        nodeByCell.get(settlement.roadNetwork().officialEntrance()),
                        "official_entrance",
                        WorldBlueprintV3.RoadClass.SECONDARY,
                        officialWidth,
                        materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                        officialStart,
                        centerEnd,
                        worldSeed ^ 0x56335F4355525645L ^ 0x4F4646494349414CL)
                : requireSealedHorizontalPath(sealedHorizontalPaths, "official_access");
        // With a gateway first-air Y, C3 gateway heights apply; otherwise the road is flat at
        // officialY.
        WorldBlueprintV3.RoadPath officialAccess = officialGatewayFirstAirY == null
                ? withRoadHeights(
                        horizontalOfficialAccess,
                        officialY,
                        officialY,
                        halfBlockRoads)
                : withC3GatewayRoadHeights(
                        locationId,
                        horizontalOfficialAccess,
                        officialY,
                        officialGatewayFirstAirY);
        // Kept for bridge replacement or for the no-bridge rewrite below.
        int officialPathIndex = paths.size();
        paths.add(officialAccess);
        // The official access needs 64 blocks rather than 48 and has no width test, since it is
        // always 7 wide.
        if (bridgeRequested && (officialStart.x() == centerEnd.x() || officialStart.z() == centerEnd.z())) {
            int length = Math.abs(centerEnd.x() - officialStart.x())
                    + Math.abs(centerEnd.z() - officialStart.z());
            if (length >= 64) {
                bridgeCandidates.add(
                        new BridgeCandidate(
                                officialPathIndex,
                                officialAccess,
                                officialStart,
                                centerEnd,
                                length));
            }
        }
        List<WorldBlueprintV3.BridgeSpec> bridges = bridgeRequested
                ? selectBridge(
                        worldSeed,
                        locationId,
                        zone,
                        paths,
                        bridgeCandidates,
                        lots,
                        seaLevel,
                        halfBlockRoads)
                : List.of();
        // A bridge was requested but no candidate fit. The official access is rebuilt with the
        // same seed so it ends inside the edge again instead of overhanging 96 blocks. Sealed mode
        // never requests bridges, so this factory rebuild cannot replace a sealed path.
        if (bridgeRequested && bridges.isEmpty()) {
            WorldBlueprintV3.Point normalEnd = new WorldBlueprintV3.Point(
                    entrance.x() - outward.stepX() * radius,
                    entrance.z() - outward.stepZ() * radius);
            paths.set(
                    officialPathIndex,
                    withRoadHeights(WorldBlueprintV3Factory.curvedPath(
                            "official_access",
                            nodeByCell.get(settlement.roadNetwork().officialEntrance()),
                            "official_entrance",
                            WorldBlueprintV3.RoadClass.SECONDARY,
                            officialWidth,
                            materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                            officialStart,
                            normalEnd,
                            worldSeed ^ 0x56335F4355525645L ^ 0x4F4646494349414CL),
                            officialY,
                            officialY,
                            halfBlockRoads));
        }
        // One sealed path must exist for each emitted path. This check compares only the counts,
        // so a leftover sealed entry that no path id requested still fails here.
        if (!sealedHorizontalPaths.isEmpty() && sealedHorizontalPaths.size() != paths.size()) {
            throw new IllegalStateException(
                    "sealed C3 horizontal road-path set differs from materialization");
        }
        // Bounds are recomputed after bridge or fallback changes. The entrance is then moved back
        // onto the outward edge, with its cross coordinate clamped inside the final bounds.
        WorldBlueprintV3.Bounds built = unionBounds(lots.values(), paths, includeSidewalks);
        entrance = switch (outward) {
            case NORTH -> new WorldBlueprintV3.Point(clamp(entrance.x(), built.minX(), built.maxX()), built.minZ());
            case EAST -> new WorldBlueprintV3.Point(built.maxX(), clamp(entrance.z(), built.minZ(), built.maxZ()));
            case SOUTH -> new WorldBlueprintV3.Point(clamp(entrance.x(), built.minX(), built.maxX()), built.maxZ());
            case WEST -> new WorldBlueprintV3.Point(built.minX(), clamp(entrance.z(), built.minZ(), built.maxZ()));
        };
        ArrayList<String> plotIds = settlement.buildings().stream()
                .map(building -> building.plot().id())
                .sorted()
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        // Appended after sorting, so it is always the last plot id.
        plotIds.add("official_entrance");
        Map<String, WorldBlueprintV3.Point> plotEntrances = new HashMap<>();
        for (BuildingPlacement building : settlement.buildings()) {
            // Every building must have at least one access segment, otherwise this throws.
            RoadNetworkPlan.AccessSegment access =
                    java.util.Objects.requireNonNull(
                            primaryAccessByPlot.get(building.plot().id()),
                            "missing V3 building access");
            plotEntrances.put(
                building.plot().id(),
                projectToEdge(
                    worldPoint(access.connector(), originX, originZ),
                    lots.get(building.plot().id())));
        }
        return new RoadBuild(
                new WorldBlueprintV3.RoadGraphSpec(2, districtIds, plotIds, paths),
                new WorldBlueprintV3.EntranceSpec(entrance, outward, outward.axis()),
                built,
                Map.copyOf(plotEntrances),
                bridges);
    }

    /**
     * Preference order: an unassigned public-segment endpoint (smallest by GridPos order), then
     * the official entrance if it lies in this district and is unassigned, then an unassigned
     * access endpoint. If none remain, this throws.
     */
    private static GridPos districtRepresentative(
        CityDistrictLayout.District district,
        Set<GridPos> publicEndpointCells,
        Set<GridPos> accessEndpointCells,
        GridPos officialEntrance,
        Set<GridPos> alreadyAssigned
    ) {
        return district.roadCells().stream()
                .filter(publicEndpointCells::contains)
                .filter(cell -> !alreadyAssigned.contains(cell))
                .sorted()
                .findFirst()
                .or(() -> district.roadCells().contains(officialEntrance)
                        && !alreadyAssigned.contains(officialEntrance)
                        ? java.util.Optional.of(officialEntrance)
                        : java.util.Optional.empty())
                .or(() -> district.roadCells().stream()
                        .filter(accessEndpointCells::contains)
                        .filter(cell -> !alreadyAssigned.contains(cell))
                        .sorted()
                        .findFirst())
                .orElseThrow(() -> new IllegalStateException(
                        "C3 district has no emitted local-road endpoint: "
                                + district.id()));
    }

    private static List<WorldBlueprintV3.BridgeSpec> selectBridge(
        long worldSeed,
        String locationId,
        MacroZone zone,
        ArrayList<WorldBlueprintV3.RoadPath> paths,
        ArrayList<BridgeCandidate> candidates,
        Map<String, TerrainRegion.Rect> lots,
        int seaLevel,
        boolean halfBlockRoads
    ) {
        // Sorting by path id makes the first feasible bridge deterministic for a given seed,
        // regardless of insertion order.
        candidates.sort(Comparator.comparing(candidate -> candidate.path().id()));
        for (BridgeCandidate candidate : candidates) {
            long mixed = CityWorldV3Math.mix64(
                    worldSeed
                            ^ 0x56335F4252494447L
                            ^ zone.progressionIndex() * 0x9E3779B97F4A7C15L
                            ^ candidate.path().id().hashCode());
            // waterSpan is between 12 and 20. A candidate must be at least waterSpan + 28 long, so
            // a span of 20 needs a road of 48 or more blocks.
            int waterSpan = 12 + Math.floorMod((int) mixed, 9);
            if (candidate.lengthBlocks() < waterSpan + 28) {
                continue;
            }
            boolean alongX = candidate.start().z() == candidate.end().z();
            int firstAxis = alongX ? candidate.start().x() : candidate.start().z();
            int secondAxis = alongX ? candidate.end().x() : candidate.end().z();
            int direction = Integer.signum(secondAxis - firstAxis);
            // Integer division truncates toward zero. Example: a road from x 0 to x 60 with
            // waterSpan 15 gives centerAxis 30, bankMinimum 22 and bankMaximum 38.
            int centerAxis = firstAxis + (secondAxis - firstAxis) / 2;
            int bankMinimum = centerAxis - waterSpan / 2 - 1;
            int bankMaximum = bankMinimum + waterSpan + 1;
            int crossCenter = alongX ? candidate.start().z() : candidate.start().x();
            // riverHalfLength is between 30 and 44 and extends across the road. Along the road,
            // the corridor reaches 6 blocks past each bank.
            int riverHalfLength = 30 + Math.floorMod((int) (mixed >>> 16), 15);
            WorldBlueprintV3.Bounds waterCorridor = alongX
                    ? new WorldBlueprintV3.Bounds(
                            bankMinimum - 6,
                            crossCenter - riverHalfLength,
                            bankMaximum + 6,
                            crossCenter + riverHalfLength)
                    : new WorldBlueprintV3.Bounds(
                            crossCenter - riverHalfLength,
                            bankMinimum - 6,
                            crossCenter + riverHalfLength,
                            bankMaximum + 6);
            // The corridor is rejected if it comes near any lot (margin 3) or any road other than
            // the candidate itself (margin 2). The candidate is excluded by its index.
            if (intersectsAnyLot(waterCorridor, lots, 3)
                    || intersectsOtherRoad(paths, candidate.pathIndex(), waterCorridor, 2)) {
                continue;
            }
            // Banks are ordered by travel direction, so firstBank is always the one reached first
            // from candidate.start().
            WorldBlueprintV3.Point firstBank = alongX
                    ? new WorldBlueprintV3.Point(direction > 0 ? bankMinimum : bankMaximum, crossCenter)
                    : new WorldBlueprintV3.Point(crossCenter, direction > 0 ? bankMinimum : bankMaximum);
            WorldBlueprintV3.Point secondBank = alongX
                    ? new WorldBlueprintV3.Point(direction > 0 ? bankMaximum : bankMinimum, crossCenter)
                    : new WorldBlueprintV3.Point(crossCenter, direction > 0 ? bankMaximum : bankMinimum);
            WorldBlueprintV3.RoadPath bridgePath;
            // A grade that bridgeCurve cannot build only rejects this candidate; the loop moves on
            // to the next one.
            try {
                bridgePath = bridgeCurve(
                        candidate.path(),
                        candidate.start(),
                        candidate.end(),
                        firstBank,
                        secondBank,
                        mixed,
                        halfBlockRoads);
            } catch (IllegalArgumentException | IllegalStateException infeasibleGrade) {
                continue;
            }
            CityHydrologyPlan.Bridge geometry = bridgeGeometry(
                    locationId,
                    bridgePath,
                    firstBank,
                    secondBank,
                    seaLevel,
                    waterSpan,
                    mixed);
            long channelSalt = CityWorldV3Math.mix64(mixed ^ 0x4348414E4E454CL);
            // A zero salt is replaced with a fixed non-zero value, so BridgeSpec never receives 0
            // as its channel salt.
            if (channelSalt == 0L) {
                channelSalt = 7640891576956012809L;
            }
            WorldBlueprintV3.BridgeSpec selected = new WorldBlueprintV3.BridgeSpec(
                    geometry.id(),
                    locationId,
                    bridgePath.id(),
                    waterCorridor,
                    channelSalt,
                    geometry);
            // The chosen bridge replaces its road in the caller's list in place, and at most one
            // bridge is ever returned. The candidates list is also sorted in place.
            paths.set(candidate.pathIndex(), bridgePath);
            return List.of(selected);
        }
        return List.of();
    }
}
