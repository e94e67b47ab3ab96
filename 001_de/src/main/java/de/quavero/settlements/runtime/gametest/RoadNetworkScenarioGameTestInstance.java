/*
 * Runs one of twelve road-network planning scenarios as a game test, choosing the scenario from
 * the enum passed at construction and running its body inside succeedIf, so the helper assertions
 * decide the result. Most scenarios build a small candidate RoadGraph with the graph helpers
 * (lineGraph, radialGraph, obstacleDetour), create building assets and placements with building,
 * placementForRoadCell, leafBuildings and distinctFixture, and plan with a fixed seed and the
 * shared PROFILE. They then pass the result through assertValid, an audit of connectivity and one
 * access per building, before making their own checks. The lot-height scenario instead tests
 * CitySurfaceHeightNormalizer on a hand-built footprint and never calls the planner.
 */
package de.quavero.settlements.runtime.gametest;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;
import de.quavero.settlements.runtime.planner.RoadNetworkAudit;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.RoadNetworkPlanner;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;

/**
 * Game test instance whose checks come from the overridden run rather than from a registered test
 * function.
 */
final class RoadNetworkScenarioGameTestInstance extends FunctionGameTestInstance {
    /**
     * Road profile shared by every scenario. Its id is copied into each created connector, and its
     * grid cell size sets lot size and the conversion from grid cells to block coordinates.
     */
    private static final RoadModels.RoadProfile PROFILE = new RoadModels.RoadProfile(
            "gametest_road_16", 16, 6, 2, 2, 1, 0, 2, 3);

    /**
     * Chosen once in the constructor. It selects the single scenario body that run executes.
     */
    private final Scenario scenario;

    /**
     * The builtin always-pass function only satisfies the superclass constructor; the scenario
     * logic lives in run.
     */
    RoadNetworkScenarioGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> testData, Scenario scenario) {
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
        this.scenario = scenario;
    }

    @Override
    public void run(GameTestHelper helper) {
        helper.succeedIf(() -> {
            switch (scenario) {
                case SINGLE_HOUSE -> singleHouse(helper);
                case SHARED_SECONDARY_ROAD -> sharedSecondaryRoad(helper);
                case ROTATION_AND_MIRROR -> rotationAndMirror(helper);
                case TRADER_AND_RALLY -> traderAndRally(helper);
                case MULTIPLE_CHUNK_BOUNDARIES -> multipleChunkBoundaries(helper);
                case T_JUNCTION -> tJunction(helper);
                case CROSS_JUNCTION -> crossJunction(helper);
                case PLANNED_TURNAROUND -> plannedTurnaround(helper);
                case DIFFERENT_LOT_HEIGHTS -> differentLotHeights(helper);
                case OBSTACLE_ROUTING -> obstacleRouting(helper);
                case AT_LEAST_25_BUILDINGS -> atLeastTwentyFiveBuildings(helper);
                case FUTURE_EXPORTED_CONNECTOR -> futureExportedConnector(helper);
            }
        });
    }

    /**
     * Smallest case: one isolated road cell and one house whose lot sits west of it, so it must
     * produce exactly one access that keeps the authored connector id.
     */
    private static void singleHouse(GameTestHelper helper) {
        RoadGraph candidate = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset house = building("gametest:single_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "single_front_door");
        // With WEST as the outward direction, the frontage is EAST, so rotationFromEastTo gives
        // QuarterRotation.values()[0] and the connector keeps its authored facing.
        BuildingPlacement placement = placementForRoadCell(house, "single_plot", new GridPos(0, 0),
                CardinalDirection.WEST);

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                11L, candidate, List.of(placement), List.of(house), PROFILE);
        assertValid(helper, candidate, result, List.of(placement), List.of(house));
        helper.assertValueEqual(result.network().accessSegments().size(), 1,
                "single house needs exactly one finalized access");
        helper.assertValueEqual(result.network().accessSegments().getFirst().connectorId(), "single_front_door",
                "single house exact connector id");
    }

    /**
     * Two houses attach to the same road cell from different sides. Two support houses on the x =
     * -2 and x = 2 cells keep the side arms in use.
     */
    private static void sharedSecondaryRoad(GameTestHelper helper) {
        RoadGraph candidate = radialGraph(Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2));
        RuntimeBuildingAsset house = building("gametest:shared_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "shared_front_door");
        GridPos sharedRoadCell = new GridPos(0, -2);
        DistinctFixture fixture = distinctFixture(house, List.of(
                placementForRoadCell(house, "shared_north_plot", sharedRoadCell, CardinalDirection.NORTH),
                placementForRoadCell(house, "shared_east_plot", sharedRoadCell, CardinalDirection.EAST),
                placementForRoadCell(house, "west_support_plot", new GridPos(-2, 0), CardinalDirection.WEST),
                placementForRoadCell(house, "east_support_plot", new GridPos(2, 0), CardinalDirection.EAST)));
        List<BuildingPlacement> buildings = fixture.placements();

        // Both buildings request the shared cell. Search deterministic seeds for a plan that classifies it
        // as a secondary road, then check both accesses use that single cell.
        RoadNetworkPlanner planner = new RoadNetworkPlanner();
        // Stays null unless one of the 256 seeds classifies the shared cell as SECONDARY.
        RoadNetworkPlanner.PlanningResult selected = null;
        // The seeds are tried in order from 0 and the first match wins, so the chosen plan is the
        // same on every run.
        for (long seed = 0L; seed < 256L; seed++) {
            RoadNetworkPlanner.PlanningResult candidateResult = planner.plan(
                    seed, candidate, buildings, fixture.assets(), PROFILE);
            if (candidateResult.network().cellClasses().get(sharedRoadCell) == RoadNetworkPlan.RoadClass.SECONDARY) {
                selected = candidateResult;
                break;
            }
        }
        // Checked before assertValid so that a failed search reports this message instead of
        // dereferencing a null result.
        helper.assertTrue(selected != null,
                "a deterministic seed must classify the shared branch as a secondary road");
        assertValid(helper, candidate, selected, buildings, fixture.assets());
        // Only accesses that land on the shared cell are counted. Exactly two means both houses
        // reached the road through that one cell.
        List<RoadNetworkPlan.AccessSegment> sharedAccesses = selected.network().accessSegments().stream()
                .filter(access -> access.roadCell().equals(sharedRoadCell))
                .toList();
        helper.assertValueEqual(sharedAccesses.size(), 2,
                "two houses must reuse one secondary public-road cell");
        helper.assertValueEqual(sharedAccesses.stream()
                        .map(RoadNetworkPlan.AccessSegment::roadCell)
                        .distinct()
                        .count(), 1L,
                "shared secondary road must not be duplicated per building");
    }

    /**
     * Plans one house once for each mirror flag and each QuarterRotation. For each plan it checks
     * that the access ends at the exact block where the transformed connector resolves.
     */
    private static void rotationAndMirror(GameTestHelper helper) {
        RoadGraph candidate = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset house = building("gametest:transform_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "transform_front_door");
        Set<RoadNetworkPlan.BlockPoint> resolved = new HashSet<>();
        RoadNetworkPlanner planner = new RoadNetworkPlanner();
        // The outer loop covers the unmirrored and the mirrored variant, so mirror and rotation
        // are tested in every combination.
        for (boolean mirror : List.of(false, true)) {
            for (Geometry.QuarterRotation rotation : Geometry.QuarterRotation.values()) {
                // The side the connector faces after the transform is the lot frontage. The lot is
                // placed on the opposite side of road cell (0,0), so the frontage points back at
                // the road.
                CardinalDirection frontage = house.roadConnector().transform(rotation, mirror).side();
                GridPos lotCell = new GridPos(0, 0).offset(frontage.opposite());
                // Plot ids include the mirror flag and rotation name, so each of the eight runs
                // has its own plot id.
                BuildingPlacement placement = new BuildingPlacement(house.id(),
                        new Plot("transform_" + mirror + '_' + rotation.name(), lotCell,
                                frontage, 16, 16), rotation, mirror, 19L);
                RoadNetworkPlanner.PlanningResult result = planner.plan(
                        19L, candidate, List.of(placement), List.of(house), PROFILE);
                assertValid(helper, candidate, result, List.of(placement), List.of(house));
                // Grid cell times cell size gives the block corner of the lot. With a cell size of
                // s, lot cell (-1,0) becomes block x = -s, z = 0, at y 0.
                Geometry.BlockPosition target = PlacementGeometry.roadAdjacentBuildingOrigin(
                        lotCell.x() * PROFILE.gridCellSize(), 0, lotCell.z() * PROFILE.gridCellSize(),
                        PROFILE.gridCellSize(), house, placement, PROFILE);
                // The connector is resolved independently through the asset from the same origin,
                // rotation and mirror. The planner's result is then compared against it.
                BuildingRoadConnector.Transformed transformed =
                        house.resolveRoadConnector(target, rotation, mirror);
                RoadNetworkPlan.BlockPoint expected = new RoadNetworkPlan.BlockPoint(
                        transformed.position().x(), transformed.roadSurfaceY(), transformed.position().z());
                RoadNetworkPlan.AccessSegment access = result.network().accessSegments().getFirst();
                // The planner must keep the exact transformed block point, including the road
                // surface height.
                helper.assertValueEqual(access.connector(), expected,
                        "rotation/mirror must retain the exact transformed connector");
                // Equality of the point is not enough: at least one surface rectangle of the
                // access must cover its x and z.
                helper.assertTrue(access.surfaceRectangles().stream().anyMatch(rectangle ->
                                rectangle.contains(expected.x(), expected.z())),
                        "rotation/mirror access must physically reach the connector");
                // Collected in a set, so results that resolve to the same block count only once.
                resolved.add(expected);
            }
        }
        // Eight distinct points means no rotation and mirror combination resolved to the same
        // connector block as another.
        helper.assertValueEqual(resolved.size(), 8,
                "asymmetric connector must prove all four rotations with and without mirroring");
    }

    /**
     * The trader asset sets the rally, trader and mission flags and uses the roadway category. The
     * test checks that the planner carries all the implied terminal roles onto the single access.
     */
    private static void traderAndRally(GameTestHelper helper) {
        RoadGraph candidate = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset trader = building("gametest:trader_rally", BuildingCategory.TRADER,
                true, true, true, 3, "roadway", "trader_public_door");
        BuildingPlacement placement = placementForRoadCell(trader, "trader_plot", new GridPos(0, 0),
                CardinalDirection.WEST);

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                41L, candidate, List.of(placement), List.of(trader), PROFILE);
        assertValid(helper, candidate, result, List.of(placement), List.of(trader));
        Set<RoadNetworkPlan.TerminalRole> roles = result.network().accessSegments().getFirst().terminalRoles();
        helper.assertTrue(roles.containsAll(Set.of(
                        RoadNetworkPlan.TerminalRole.BUILDING,
                        RoadNetworkPlan.TerminalRole.TRADER,
                        RoadNetworkPlan.TerminalRole.RALLY_POINT,
                        RoadNetworkPlan.TerminalRole.MISSION_POI,
                        RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING)),
                "trader access must retain trader, rally, mission and public terminal roles");
    }

    /**
     * A straight line from x = -3 to x = 4 gives 8 cells joined by 7 links. Houses at both ends
     * force the plan to use the whole line.
     */
    private static void multipleChunkBoundaries(GameTestHelper helper) {
        RoadGraph candidate = lineGraph(-3, 4, 0);
        RuntimeBuildingAsset house = building("gametest:chunk_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "chunk_front_door");
        DistinctFixture fixture = distinctFixture(house, List.of(
                placementForRoadCell(house, "chunk_west", new GridPos(-3, 0), CardinalDirection.WEST),
                placementForRoadCell(house, "chunk_east", new GridPos(4, 0), CardinalDirection.EAST)));
        List<BuildingPlacement> buildings = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                71L, candidate, buildings, fixture.assets(), PROFILE);
        assertValid(helper, candidate, result, buildings, fixture.assets());

        // Chunk keys are stored as "x:z" strings in a set, so a chunk reached by several segments
        // or rectangles is counted once.
        Set<String> touchedChunks = new LinkedHashSet<>();
        // Counts public segments whose start and end fall in different chunks.
        long crossingSegments = 0L;
        for (RoadNetworkPlan.PublicSegment segment : result.network().publicSegments()) {
            // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 and block 15
            // to chunk 0. Plain division would put -1 in chunk 0.
            int startChunkX = Math.floorDiv(segment.start().x(), 16);
            int startChunkZ = Math.floorDiv(segment.start().z(), 16);
            int endChunkX = Math.floorDiv(segment.end().x(), 16);
            int endChunkZ = Math.floorDiv(segment.end().z(), 16);
            touchedChunks.add(startChunkX + ":" + startChunkZ);
            touchedChunks.add(endChunkX + ":" + endChunkZ);
            if (startChunkX != endChunkX || startChunkZ != endChunkZ) {
                crossingSegments++;
            }
        }
        // Access rectangles add every chunk their block span covers. For example, minX 10 and maxX
        // 20 add chunks 0 and 1.
        for (RoadNetworkPlan.AccessSegment access : result.network().accessSegments()) {
            for (RoadNetworkPlan.BlockRect rectangle : access.surfaceRectangles()) {
                for (int chunkX = Math.floorDiv(rectangle.minX(), 16);
                     chunkX <= Math.floorDiv(rectangle.maxX(), 16); chunkX++) {
                    for (int chunkZ = Math.floorDiv(rectangle.minZ(), 16);
                         chunkZ <= Math.floorDiv(rectangle.maxZ(), 16); chunkZ++) {
                        touchedChunks.add(chunkX + ":" + chunkZ);
                    }
                }
            }
        }
        // At least 7 crossing segments and at least 8 touched chunks are required. These counts
        // match the 7 links and 8 cells of the candidate line.
        helper.assertTrue(crossingSegments >= 7L,
                "global road plan must explicitly cross all seven internal chunk borders");
        helper.assertTrue(touchedChunks.size() >= 8,
                "public and access geometry must span at least eight real chunk coordinates");
    }

    /**
     * Three arms of length 2 meet at the centre. Houses beyond each arm tip keep all three arms
     * needed, so the centre should stay the only cell with three connections.
     */
    private static void tJunction(GameTestHelper helper) {
        RoadGraph candidate = radialGraph(Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2));
        RuntimeBuildingAsset house = building("gametest:t_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "t_front_door");
        DistinctFixture fixture = distinctFixture(house, leafBuildings(house, Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2), "t"));
        List<BuildingPlacement> buildings = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                101L, candidate, buildings, fixture.assets(), PROFILE);
        assertValid(helper, candidate, result, buildings, fixture.assets());
        // Counts resolved cells with exactly three connections. Any second such cell, or none,
        // fails the test.
        helper.assertValueEqual(result.graph().connections().values().stream()
                .filter(connections -> connections.size() == 3)
                .count(), 1L, "resolved network must retain one physical T-junction");
    }

    /**
     * One arm of length 2 for every CardinalDirection, with a house beyond each tip. Exactly one
     * resolved cell may have four connections.
     */
    private static void crossJunction(GameTestHelper helper) {
        Map<CardinalDirection, Integer> arms = new EnumMap<>(CardinalDirection.class);
        for (CardinalDirection direction : CardinalDirection.values()) {
            arms.put(direction, 2);
        }
        RoadGraph candidate = radialGraph(arms);
        RuntimeBuildingAsset house = building("gametest:cross_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "cross_front_door");
        DistinctFixture fixture = distinctFixture(house, leafBuildings(house, arms, "cross"));
        List<BuildingPlacement> buildings = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                131L, candidate, buildings, fixture.assets(), PROFILE);
        assertValid(helper, candidate, result, buildings, fixture.assets());
        helper.assertValueEqual(result.graph().connections().values().stream()
                .filter(connections -> connections.size() == 4)
                .count(), 1L, "resolved network must retain one physical cross junction");
    }

    /**
     * Same shape as the T-junction, but the east arm is 3 cells long. The test needs at least one
     * TURNAROUND endpoint role.
     */
    private static void plannedTurnaround(GameTestHelper helper) {
        Map<CardinalDirection, Integer> arms = Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 3,
                CardinalDirection.WEST, 2);
        RoadGraph candidate = radialGraph(arms);
        RuntimeBuildingAsset house = building("gametest:turnaround_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "turnaround_front_door");
        DistinctFixture fixture = distinctFixture(house, leafBuildings(house, arms, "turnaround"));
        List<BuildingPlacement> buildings = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                151L, candidate, buildings, fixture.assets(), PROFILE);
        assertValid(helper, candidate, result, buildings, fixture.assets());
        long turnarounds = result.network().endpointRoles().values().stream()
                .filter(role -> role == RoadNetworkPlan.EndpointRole.TURNAROUND)
                .count();
        helper.assertTrue(turnarounds >= 1L,
                "third retained branch must be classified as a planned turnaround");
        // Every cell labelled TURNAROUND must have at most one connection in the resolved graph,
        // so the label appears only on a dead end.
        result.network().endpointRoles().forEach((cell, role) -> {
            if (role == RoadNetworkPlan.EndpointRole.TURNAROUND) {
                helper.assertTrue(result.graph().connections().get(cell).size() <= 1,
                        "turnaround role may only label a real graph endpoint");
            }
        });
    }

    /**
     * A road region is linked to one lot by an AccessHeightLink, and a second lot has no link.
     * Start heights are 70, 76 and 82.
     */
    private static void differentLotHeights(GameTestHelper helper) {
        GridPos road = new GridPos(0, 0);
        GridPos linkedLot = new GridPos(1, 0);
        GridPos unrelatedLot = new GridPos(4, 0);
        CityFootprint footprint = new CityFootprint(List.of(
                new CityFootprint.RegionSpec("road", TerrainRegion.Kind.ROAD,
                        new TerrainRegion.Rect(0, 0, 2, 2), road, false),
                new CityFootprint.RegionSpec("linked_lot", TerrainRegion.Kind.LOT,
                        new TerrainRegion.Rect(3, 0, 5, 2), linkedLot, true),
                new CityFootprint.RegionSpec("unrelated_lot", TerrainRegion.Kind.LOT,
                        new TerrainRegion.Rect(12, 0, 14, 2), unrelatedLot, true)),
                new TerrainRegion.Rect(0, 0, 14, 2), 16,
                List.of(new CityFootprint.AccessHeightLink("front_access", road, linkedLot)));
        // Heights are keyed by each region's grid cell. The map is read back after normalize, so
        // the assertions depend on normalize writing into it.
        Map<GridPos, Integer> surfaces = new LinkedHashMap<>();
        surfaces.put(road, 70);
        surfaces.put(linkedLot, 76);
        surfaces.put(unrelatedLot, 82);

        CitySurfaceHeightNormalizer.normalize(footprint, surfaces);

        // Expected after normalizing: the road keeps 70, the linked lot drops from 76 to the
        // road's 70, and the unlinked lot keeps 82.
        helper.assertValueEqual(surfaces.get(road), 70, "public road remains the authoritative access height");
        helper.assertValueEqual(surfaces.get(linkedLot), 70,
                "linked lot must share the exact public-road first-air height");
        helper.assertValueEqual(surfaces.get(unrelatedLot), 82,
                "unrelated V10 city surface must retain its independent terrain-following plane");
    }

    /**
     * The candidate graph routes from (-2,0) through the z = -1 row to (2,0) and never contains
     * the centre cell (0,0). The plan must still connect houses on both sides.
     */
    private static void obstacleRouting(GameTestHelper helper) {
        GridPos blocked = new GridPos(0, 0);
        RoadGraph candidate = obstacleDetour();
        RuntimeBuildingAsset house = building("gametest:obstacle_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "obstacle_front_door");
        GridPos west = new GridPos(-2, 0);
        GridPos east = new GridPos(2, 0);
        DistinctFixture fixture = distinctFixture(house, List.of(
                placementForRoadCell(house, "obstacle_west", west, CardinalDirection.WEST),
                placementForRoadCell(house, "obstacle_east", east, CardinalDirection.EAST)));
        List<BuildingPlacement> buildings = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                181L, candidate, buildings, fixture.assets(), PROFILE);
        assertValid(helper, candidate, result, buildings, fixture.assets());
        // The blocked cell must be absent from the candidate graph as well as the resolved one, so
        // a candidate that already crosses it fails here.
        helper.assertTrue(!candidate.cells().contains(blocked)
                        && !result.graph().cells().contains(blocked),
                "blocked centre cell must never enter candidate or resolved geometry");
        // Connectivity is checked by a breadth-first search over the resolved graph's connections,
        // separate from the audit.
        helper.assertTrue(pathExists(result.graph(), west, east),
                "bounded deterministic routing must connect both sides around the obstacle");
        // Any cell off z = 0 shows that the route uses the detour row.
        helper.assertTrue(result.graph().cells().stream().anyMatch(cell -> cell.z() != 0),
                "obstacle route must use a real north or south detour");
    }

    /**
     * A line from x = 0 to x = 24 gives 25 road cells, with one house per cell, all with lots on
     * the north side.
     */
    private static void atLeastTwentyFiveBuildings(GameTestHelper helper) {
        RoadGraph candidate = lineGraph(0, 24, 0);
        RuntimeBuildingAsset house = building("gametest:dense_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "dense_front_door");
        List<BuildingPlacement> buildings = new ArrayList<>();
        for (int x = 0; x < 25; x++) {
            buildings.add(placementForRoadCell(house, "dense_" + x, new GridPos(x, 0),
                    CardinalDirection.NORTH));
        }
        // Rebinds buildings to the copies whose ids are distinct. The planner and audit then
        // receive placements and assets that match index by index.
        DistinctFixture fixture = distinctFixture(house, buildings);
        buildings = fixture.placements();
        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                211L, candidate, buildings, fixture.assets(), PROFILE);
        assertValid(helper, candidate, result, buildings, fixture.assets());
        helper.assertValueEqual(buildings.size(), 25,
                "large scenario must contain at least twenty-five buildings");
        // Every house must get an access and every one of the 25 cells must survive. Because each
        // cell has a house, none of them is optional.
        helper.assertValueEqual(result.network().accessSegments().size(), 25,
                "every one of twenty-five buildings needs one finalized access");
        helper.assertValueEqual(result.graph().cells().size(), 25,
                "all mandatory public-road cells must survive finalization");
    }

    /**
     * The asset uses a namespaced id outside the gametest namespace, the medical category, a
     * 2-wide connector and the "path" category. The test checks that these declared values reach
     * the finished access unchanged.
     */
    private static void futureExportedConnector(GameTestHelper helper) {
        RoadGraph candidate = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset future = building("future_pack:clinic_export_2030",
                BuildingCategory.MEDICAL, true, false, true, 2, "path",
                "road_connector_front_2030");
        BuildingPlacement placement = placementForRoadCell(future, "future_export_plot", new GridPos(0, 0),
                CardinalDirection.SOUTH);

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner().plan(
                241L, candidate, List.of(placement), List.of(future), PROFILE);
        assertValid(helper, candidate, result, List.of(placement), List.of(future));
        RoadNetworkPlan.AccessSegment access = result.network().accessSegments().getFirst();
        // Checks the connector is flagged as authored on the asset itself, independently of the
        // plan.
        helper.assertTrue(future.roadConnector().authored(),
                "future exported fixture must use an authored ROAD_CONNECTOR, not legacy fallback");
        helper.assertValueEqual(access.connectorId(), "road_connector_front_2030",
                "future export connector id must survive runtime planning");
        helper.assertValueEqual(access.width(), 2,
                "future export connector width must survive runtime planning");
        helper.assertValueEqual(access.connectionCategory(), "path",
                "future export connection category must survive runtime planning");
        helper.assertTrue(access.terminalRoles().containsAll(Set.of(
                        RoadNetworkPlan.TerminalRole.BUILDING,
                        RoadNetworkPlan.TerminalRole.RALLY_POINT,
                        RoadNetworkPlan.TerminalRole.MISSION_POI,
                        RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING)),
                "future medical export must retain its declared terminal semantics");
    }

    /**
     * Creates an asset with fixed bounds and a single east-facing connector. Only the id,
     * category, anchor flags, connector width, connection category and connector id vary between
     * scenarios.
     */
    private static RuntimeBuildingAsset building(String id, BuildingCategory category,
            boolean rally, boolean trader, boolean mission,
            int connectorWidth, String connectionCategory, String connectorId) {
        // Width 9 and depth 8 match the inclusive span of the bounds: x from -2 to 6 is 9 blocks,
        // and z from -3 to 4 is 8.
        return new RuntimeBuildingAsset(id, category, 1, 64,
                EnumSet.allOf(SettlementSize.class),
                EnumSet.allOf(Geometry.QuarterRotation.class), true,
                9, 8, new Geometry.Bounds(new Geometry.BlockPosition(-2, 0, -3),
                new Geometry.BlockPosition(6, 4, 4)),
                new Geometry.BlockPosition(1, 1, -1), 1,
                new BuildingRoadConnector(connectorId,
                        new Geometry.BlockPosition(6, 1, 2), CardinalDirection.EAST,
                        1, 8, 2, PROFILE.profileId(),
                        EnumSet.allOf(Geometry.QuarterRotation.class), connectorWidth, connectionCategory),
                rally, trader, mission, List.of());
    }

    /**
     * Creates a placement whose lot is one grid cell from roadCell in the lotOutward direction.
     * The building is rotated so that its connector faces roadCell.
     */
    private static BuildingPlacement placementForRoadCell(RuntimeBuildingAsset asset, String plotId,
            GridPos roadCell, CardinalDirection lotOutward) {
        // The authored connector faces east; rotate it so the frontage points back at the road cell.
        CardinalDirection frontage = lotOutward.opposite();
        // Example: roadCell (0,0) with lotOutward NORTH gives lot cell (0,0).offset(NORTH) and
        // frontage SOUTH. The plot is one cell by one cell in size, placement seed 7, with no
        // mirroring.
        return new BuildingPlacement(asset.id(), new Plot(plotId, roadCell.offset(lotOutward), frontage,
                PROFILE.gridCellSize(), PROFILE.gridCellSize()), rotationFromEastTo(frontage), false, 7L);
    }

    /**
     * Creates one placement beyond the tip of each arm: the road cell is direction step times arm
     * length, and the lot lies one step further out.
     */
    private static List<BuildingPlacement> leafBuildings(RuntimeBuildingAsset asset,
            Map<CardinalDirection, Integer> arms, String prefix) {
        // Map.of gives no fixed iteration order, so entries are sorted by direction to make the
        // placement order and plot ids deterministic.
        return arms.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> placementForRoadCell(asset, prefix + '_'
                                + entry.getKey().name().toLowerCase(Locale.ROOT),
                        new GridPos(entry.getKey().stepX() * entry.getValue(),
                                entry.getKey().stepZ() * entry.getValue()),
                        entry.getKey()))
                .toList();
    }

    /**
     * Copies the prototype once per placement under the id prototype id + "_lot_" + index. Each
     * placement is rebound to its copy, so no two placements share an asset id.
     */
    private static DistinctFixture distinctFixture(RuntimeBuildingAsset prototype,
            List<BuildingPlacement> placements) {
        ArrayList<RuntimeBuildingAsset> assets = new ArrayList<>(placements.size());
        ArrayList<BuildingPlacement> distinct = new ArrayList<>(placements.size());
        for (int index = 0; index < placements.size(); index++) {
            BuildingPlacement placement = placements.get(index);
            // Every field except the id is copied from the prototype, so the copies differ only in
            // identity.
            RuntimeBuildingAsset asset = new RuntimeBuildingAsset(prototype.id() + "_lot_" + index,
                    prototype.category(), prototype.weight(), prototype.maxPerSettlement(),
                    prototype.allowedSettlementSizes(), prototype.allowedRotations(),
                    prototype.allowMirror(), prototype.widthBlocks(), prototype.depthBlocks(),
                    prototype.propertyBounds(), prototype.origin(), prototype.groundLevel(),
                    prototype.roadConnector(), prototype.hasRallyAnchor(), prototype.hasTraderAnchor(),
                    prototype.missionCapable(), prototype.structureParts(), prototype.cityGroup(),
                    prototype.roadConnectors());
            assets.add(asset);
            // The plot, rotation, mirror, seed and occupied cells are carried over unchanged; only
            // the asset id is replaced.
            distinct.add(new BuildingPlacement(asset.id(), placement.plot(),
                    placement.rotation(), placement.mirror(), placement.placementSeed(),
                    placement.occupiedCells()));
        }
        // Returns immutable copies in which placement i refers to asset i.
        return new DistinctFixture(List.copyOf(distinct), List.copyOf(assets));
    }

    /**
     * Pairs the placements with the assets they reference, in matching order.
     */
    private record DistinctFixture(List<BuildingPlacement> placements,
                                   List<RuntimeBuildingAsset> assets) {
    }

    /**
     * Turns the ordinal distance from EAST into a QuarterRotation index modulo 4. This assumes
     * CardinalDirection ordinals follow the order of QuarterRotation values.
     */
    private static Geometry.QuarterRotation rotationFromEastTo(CardinalDirection frontage) {
        // Example: a frontage whose ordinal is one below EAST's gives floorMod(-1, 4) = 3, so the
        // last value is chosen.
        return Geometry.QuarterRotation.values()[Math.floorMod(
                frontage.ordinal() - CardinalDirection.EAST.ordinal(), 4)];
    }

    /**
     * Creates a straight east-west chain of cells from minimum to maximum inclusive, all at the
     * given z.
     */
    private static RoadGraph lineGraph(int minimum, int maximum, int z) {
        Map<GridPos, EnumSet<CardinalDirection>> graph = new LinkedHashMap<>();
        for (int x = minimum; x <= maximum; x++) {
            // putIfAbsent keeps the cell when minimum equals maximum. It also avoids replacing the
            // set connect already created for this cell as the previous cell's neighbour.
            graph.putIfAbsent(new GridPos(x, z), EnumSet.noneOf(CardinalDirection.class));
            if (x > minimum) {
                // Links each cell to its western neighbour, which gets EAST while this cell gets
                // WEST. Cells -3 to 4 therefore produce 7 links.
                connect(graph, new GridPos(x - 1, z), new GridPos(x, z), CardinalDirection.EAST);
            }
        }
        return immutableGraph(graph);
    }

    /**
     * Creates a star of straight arms from (0,0), one per map entry, each as many cells long as
     * its value.
     */
    private static RoadGraph radialGraph(Map<CardinalDirection, Integer> arms) {
        Map<GridPos, EnumSet<CardinalDirection>> graph = new LinkedHashMap<>();
        GridPos center = new GridPos(0, 0);
        // The centre is added first, so an empty map or zero-length arms still yield a one-cell
        // graph.
        graph.put(center, EnumSet.noneOf(CardinalDirection.class));
        // Sorting the arms makes the map's insertion order deterministic.
        arms.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // Each arm starts from the centre and advances one cell at a time, linking
                    // each new cell back to the one before it.
                    GridPos previous = center;
                    for (int step = 1; step <= entry.getValue(); step++) {
                        GridPos next = new GridPos(center.x() + entry.getKey().stepX() * step,
                                center.z() + entry.getKey().stepZ() * step);
                        connect(graph, previous, next, entry.getKey());
                        previous = next;
                    }
                });
        return immutableGraph(graph);
    }

    /**
     * Creates a fixed U-shaped route from (-2,0) up to z = -1, east along that row to x = 2, and
     * back down to (2,0), avoiding (0,0).
     */
    private static RoadGraph obstacleDetour() {
        Map<GridPos, EnumSet<CardinalDirection>> graph = new LinkedHashMap<>();
        List<GridPos> route = List.of(
                new GridPos(-2, 0), new GridPos(-2, -1), new GridPos(-1, -1),
                new GridPos(0, -1), new GridPos(1, -1), new GridPos(2, -1), new GridPos(2, 0));
        // Consecutive cells must be adjacent, or direction throws and graph construction fails.
        for (int index = 0; index < route.size() - 1; index++) {
            GridPos first = route.get(index);
            GridPos second = route.get(index + 1);
            connect(graph, first, second, direction(first, second));
        }
        return immutableGraph(graph);
    }

    /**
     * Finds the direction in which first steps onto second by trying each CardinalDirection in
     * turn.
     */
    private static CardinalDirection direction(GridPos first, GridPos second) {
        for (CardinalDirection direction : CardinalDirection.values()) {
            if (first.offset(direction).equals(second)) {
                return direction;
            }
        }
        // Reached only when no single step joins the two cells, such as diagonal or identical
        // cells.
        throw new IllegalArgumentException("cells are not adjacent: " + first + " / " + second);
    }

    /**
     * Adds the link in both directions: first gets direction and second gets its opposite, so
     * every connection is recorded on both ends.
     */
    private static void connect(Map<GridPos, EnumSet<CardinalDirection>> graph,
            GridPos first, GridPos second, CardinalDirection direction) {
        // computeIfAbsent creates an empty set for a cell not yet in the graph before the
        // direction is added.
        graph.computeIfAbsent(first, ignored -> EnumSet.noneOf(CardinalDirection.class)).add(direction);
        graph.computeIfAbsent(second, ignored -> EnumSet.noneOf(CardinalDirection.class))
                .add(direction.opposite());
    }

    /**
     * Changes the map's value type to Set for the RoadGraph constructor while keeping insertion
     * order. The EnumSet values themselves are passed through unchanged.
     */
    private static RoadGraph immutableGraph(Map<GridPos, EnumSet<CardinalDirection>> graph) {
        Map<GridPos, Set<CardinalDirection>> immutable = new LinkedHashMap<>();
        graph.forEach(immutable::put);
        return new RoadGraph(immutable);
    }

    /**
     * Breadth-first search over a graph's direction sets. It returns true as soon as the target is
     * taken off the queue, and immediately when start equals target.
     */
    private static boolean pathExists(RoadGraph graph, GridPos start, GridPos target) {
        Set<GridPos> visited = new HashSet<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        visited.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            GridPos cell = queue.removeFirst();
            if (cell.equals(target)) {
                return true;
            }
            // A cell with no entry in the graph has no exits, so a path through an unknown cell
            // ends there.
            for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of())) {
                GridPos next = cell.offset(direction);
                // Cells are marked visited when queued, so each cell is queued at most once and
                // the search ends on graphs with cycles.
                if (visited.add(next)) {
                    queue.addLast(next);
                }
            }
        }
        return false;
    }

    /**
     * Checks that apply to every planner scenario: the audit must pass, the resolved roads must
     * form one connected component, and there must be one finalized access per placement.
     */
    private static void assertValid(GameTestHelper helper, RoadGraph candidate,
            RoadNetworkPlanner.PlanningResult result, List<BuildingPlacement> buildings,
            List<RuntimeBuildingAsset> assets) {
        RoadNetworkAudit.Report audit = RoadNetworkAudit.inspect(
                candidate, result.graph(), result.network(), buildings, assets, PROFILE);
        // The audit's issue list is included in the failure message, so a failing run shows what
        // the audit rejected.
        helper.assertTrue(audit.valid(), "road audit: " + audit.issues());
        helper.assertValueEqual(audit.metrics().connectedComponents(), 1,
                "resolved road graph component count");
        helper.assertValueEqual(audit.metrics().accessSegments(), buildings.size(),
                "one finalized access per selected building");
    }

    /**
     * One constant per scenario body in run. Each carries its own lowercase id string, and the
     * twelve ids are all distinct.
     */
    enum Scenario {
        SINGLE_HOUSE("single_house"),
        SHARED_SECONDARY_ROAD("shared_secondary_road"),
        ROTATION_AND_MIRROR("rotation_and_mirror"),
        TRADER_AND_RALLY("trader_and_rally"),
        MULTIPLE_CHUNK_BOUNDARIES("multiple_chunk_boundaries"),
        T_JUNCTION("t_junction"),
        CROSS_JUNCTION("cross_junction"),
        PLANNED_TURNAROUND("planned_turnaround"),
        DIFFERENT_LOT_HEIGHTS("different_lot_heights"),
        OBSTACLE_ROUTING("obstacle_routing"),
        AT_LEAST_25_BUILDINGS("at_least_25_buildings"),
        FUTURE_EXPORTED_CONNECTOR("future_exported_connector");

        private final String id;

        Scenario(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }
    }
}
