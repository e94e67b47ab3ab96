package de.quavero.settlements.runtime.worldgen.v3.plan;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static helpers that turn a settlement plan and road graph into V3 blueprint geometry: district
 * specs, local road footprints, and bridge curves and decks.
 */
public final class WorldBlueprintV3CityMaterializer {

    @FunctionalInterface private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    record LocalRoadFootprintSegment(
        WorldBlueprintV3.RoadPath path,
        int segmentIndex,
        TerrainRegion.Rect bounds
    ) {
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            // segmentIndex names the segment ending at centerLine point segmentIndex, so it runs
            // from 1 to size - 1.
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

    /**
     * Rebuilds the source road as a detour around the crossing. It leaves from with a 4-block
     * sideways offset, runs 8 blocks straight into safeFrom, crosses to safeTo, runs 8 blocks
     * straight out and offsets back into to. Example: from (0,0), to (100,0), safeFrom (40,0),
     * safeTo (60,0) and upstream true give (0,0), (16,4), (32,0), (40,0), (60,0), (68,0), (84,-4),
     * (100,0).
     */
    private static WorldBlueprintV3.RoadPath bridgeCurve(
        WorldBlueprintV3.RoadPath source,
        WorldBlueprintV3.Point from,
        WorldBlueprintV3.Point to,
        WorldBlueprintV3.Point safeFrom,
        WorldBlueprintV3.Point safeTo,
        long worldSeed,
        boolean recorded
    ) {
        // Endpoints that share z are treated as an east-west crossing and anything else as
        // north-south. axis is the travel sign; it is 0 when from equals to, which collapses the
        // straight runs onto the banks.
        boolean horizontal = from.z() == to.z();
        int axis = horizontal
            ? Integer.signum(to.x() - from.x())
            : Integer.signum(to.z() - from.z());
        // The side depends only on the world seed, so every curve in one world bends the same way.
        boolean upstream = (CityWorldV3Math.mix64(worldSeed ^ 0x56335f4355525645L) & 1L) == 0L;
        int lateral = upstream ? 4 : -4;
        WorldBlueprintV3.Point safeFromCurve = horizontal
            ? new WorldBlueprintV3.Point(safeFrom.x() - axis * 8, safeFrom.z())
            : new WorldBlueprintV3.Point(safeFrom.x(), safeFrom.z() - axis * 8);
        WorldBlueprintV3.Point safeToCurve = horizontal
            ? new WorldBlueprintV3.Point(safeTo.x() + axis * 8, safeTo.z())
            : new WorldBlueprintV3.Point(safeTo.x(), safeTo.z() + axis * 8);
        WorldBlueprintV3.Point entry = horizontal
            ? new WorldBlueprintV3.Point(
                from.x() + (safeFromCurve.x() - from.x()) / 2,
                from.z() + lateral)
            : new WorldBlueprintV3.Point(
                from.x() + lateral,
                from.z() + (safeFromCurve.z() - from.z()) / 2);
        WorldBlueprintV3.Point exit = horizontal
            ? new WorldBlueprintV3.Point(
                safeToCurve.x() + (to.x() - safeToCurve.x()) / 2,
                to.z() - lateral)
            : new WorldBlueprintV3.Point(
                to.x() - lateral,
                safeToCurve.z() + (to.z() - safeToCurve.z()) / 2);
        // Sideways offset, straight approach, both banks, straight departure, offset back.
        ArrayList<WorldBlueprintV3.Point> controls = new ArrayList<>(8);
        // addDistinct drops a point equal to the previous one, so coinciding controls never form
        // zero-length segments.
        addDistinct(controls, from);
        addDistinct(controls, entry);
        addDistinct(controls, safeFromCurve);
        addDistinct(controls, safeFrom);
        addDistinct(controls, safeTo);
        addDistinct(controls, safeToCurve);
        addDistinct(controls, exit);
        addDistinct(controls, to);
        WorldBlueprintV3.RoadPath curvedRoad = new WorldBlueprintV3.RoadPath(
            source.id(),
            source.fromNodeId(),
            source.toNodeId(),
            source.roadClass(),
            source.widthBlocks(),
            source.materialProfile(),
            controls);
        if (recorded) {
            // A recorded source must hold one half-Y sample per horizontal block plus the end
            // point, but only its first and last samples carry over as the curve's end heights.
            if (source.surfaceHalfYProfile().size() != source.horizontalBlocks() + 1) {
                throw new IllegalStateException(
                    "C3 bridge source road has no dense halfY profile");
            }
            return withC3BridgeRoadHeights(
                curvedRoad,
                source.surfaceHalfYProfile().getFirst(),
                source.surfaceHalfYProfile().getLast(),
                safeFrom,
                safeTo);
        }
        // An unrecorded source falls back to its first-air profile, and only the end values of
        // that profile carry over.
        if (source.firstAirYProfile().isEmpty()) {
            throw new IllegalStateException("bridge source road has no persisted heights");
        }
        int firstY = source.firstAirYProfile().getFirst();
        int lastY = source.firstAirYProfile().getLast();
        return withRoadHeights(curvedRoad, firstY, lastY, false);
    }

    private static CityHydrologyPlan.Bridge bridgeGeometry(
        String cityId,
        WorldBlueprintV3.RoadPath mainRoad,
        WorldBlueprintV3.Point bankA,
        WorldBlueprintV3.Point bankB,
        int seaLevel,
        int width,
        long worldSeed
    ) {
        boolean horizontal = bankA.z() == bankB.z();
        int startAxis = horizontal ? Math.min(bankA.x(), bankB.x()) : Math.min(bankA.z(), bankB.z());
        int endAxis = horizontal ? Math.max(bankA.x(), bankB.x()) : Math.max(bankA.z(), bankB.z());
        int center = horizontal ? bankA.z() : bankA.x();
        int sidewalk = 2;
        int deckWidth = mainRoad.widthBlocks() + sidewalk * 2;
        // The deck is the road width plus a 2-block sidewalk on each side, centered on the bank
        // line, and an even width puts the extra block on the max side. Width 5 gives deckWidth 9,
        // which covers 96..104 at center 100; deckWidth 8 covers 97..104.
        int minCross = center - (deckWidth - 1) / 2;
        int maxCross = minCross + deckWidth - 1;
        TerrainRegion.Rect deck = horizontal
            ? new TerrainRegion.Rect(startAxis, minCross, endAxis, maxCross)
            : new TerrainRegion.Rect(minCross, startAxis, maxCross, endAxis);
        TerrainRegion.Rect water = horizontal
            ? new TerrainRegion.Rect(startAxis + 1, minCross, endAxis - 1, maxCross)
            : new TerrainRegion.Rect(minCross, startAxis + 1, maxCross, endAxis - 1);
        // The approach strip is at most three blocks wide and centered the same way, so width 5 at
        // center 100 gives 99..101.
        int lanes = Math.min(3, mainRoad.widthBlocks());
        int laneMin = center - (lanes - 1) / 2;
        int laneMax = laneMin + lanes - 1;
        TerrainRegion.Rect approach = horizontal
            ? new TerrainRegion.Rect(startAxis, laneMin, endAxis, laneMax)
            : new TerrainRegion.Rect(laneMin, startAxis, laneMax, endAxis);
        // Both banks must be exact control points; when a point repeats, indexOf picks the first
        // match.
        int firstRoadPoint = mainRoad.centerLine().indexOf(bankA);
        int lastRoadPoint = mainRoad.centerLine().indexOf(bankB);
        if (firstRoadPoint < 0 || lastRoadPoint < 0) {
            throw new IllegalStateException("bridge banks lack persisted road heights");
        }
        int startY;
        int rise;
        // With a half-Y profile both banks must sit at the same even half-Y, so the deck is flat
        // and whole-block: half-Y 140 gives Y 70 and rise 0. floorDiv keeps negative heights
        // right, so -6 gives -3.
        if (!mainRoad.surfaceHalfYProfile().isEmpty()) {
            int startHalfY = mainRoad.controlPointSurfaceHalfY(firstRoadPoint);
            int endHalfY = mainRoad.controlPointSurfaceHalfY(lastRoadPoint);
            if (startHalfY != endHalfY || Math.floorMod(startHalfY, 2) != 0) {
                throw new IllegalStateException(
                    "C3 bridge deck must be one flat full-block halfY landing");
            }
            startY = Math.floorDiv(startHalfY, 2);
            rise = 0;
        } else {
            if (mainRoad.firstAirYProfile().isEmpty()) {
                throw new IllegalStateException("bridge banks lack persisted road heights");
            }
            // The first-air profile is indexed by control point. The deck takes the higher bank
            // and rise records the gap, so banks at 64 and 67 give startY 67 and rise 3.
            int startBankY = mainRoad.firstAirYProfile().get(firstRoadPoint);
            int endBankY = mainRoad.firstAirYProfile().get(lastRoadPoint);
            startY = Math.max(startBankY, endBankY);
            rise = Math.abs(startBankY - endBankY);
        }
        // The bed sits at most 30 below the deck but never below seaLevel - 9. Deck 70 at sea
        // level 63 gives max(40, 54) = 54. Footings stop 3 below the deck.
        int bed = Math.max(startY - 30, seaLevel - 9);
        int foundationTop = startY - 3;
        // Each 10 blocks of width adds one pier, with at least one, spaced evenly between the
        // banks. Banks at 0 and 40 with width 40 give 4 piers at 8, 16, 24 and 32.
        int pierCount = Math.max(1, width / 10);
        List<CityHydrologyPlan.Pier> piers = new ArrayList<>(pierCount);
        for (int index = 0; index < pierCount; index++) {
            int axis = startAxis + (index + 1) * (endAxis - startAxis) / (pierCount + 1);
            // Each pier has two columns, each one block inside a deck edge.
            int leftCross = minCross + 1;
            int rightCross = maxCross - 1;
            CityHydrologyPlan.SupportColumn first = horizontal
                ? new CityHydrologyPlan.SupportColumn(axis, leftCross, bed, foundationTop)
                : new CityHydrologyPlan.SupportColumn(leftCross, axis, bed, foundationTop);
            CityHydrologyPlan.SupportColumn second = horizontal
                ? new CityHydrologyPlan.SupportColumn(axis, rightCross, bed, foundationTop)
                : new CityHydrologyPlan.SupportColumn(rightCross, axis, bed, foundationTop);
            piers.add(new CityHydrologyPlan.Pier(axis, List.of(first, second)));
        }
        // The style comes from the seed's high 32 bits, so every bridge in a world shares it.
        // floorMod keeps the index non-negative, and reordering BridgeStyle changes which style a
        // seed gets.
        CityHydrologyPlan.BridgeStyle style = CityHydrologyPlan.BridgeStyle.values()[
            Math.floorMod(
                (int) (worldSeed >>> 32),
                CityHydrologyPlan.BridgeStyle.values().length)
        ];
        // The direction points from bankA toward bankB.
        CardinalDirection axis = horizontal
            ? bankA.x() < bankB.x() ? CardinalDirection.EAST : CardinalDirection.WEST
            : bankA.z() < bankB.z() ? CardinalDirection.SOUTH : CardinalDirection.NORTH;
        String bridgeId = "v3_bridge_" + cityId + "_" + mainRoad.id();
        return new CityHydrologyPlan.Bridge(
            bridgeId,
            mainRoad.id(),
            style,
            axis,
            deck,
            deck,
            water,
            approach,
            startY,
            width,
            rise,
            mainRoad.widthBlocks(),
            sidewalk,
            piers,
            "b7_settlements:city_asphalt_v2",
            "b7_settlements:city_sidewalk_v2",
            "minecraft:iron_bars",
            List.of(
                "minecraft:stone_bricks",
                "minecraft:cracked_stone_bricks",
                "minecraft:mossy_stone_bricks",
                "minecraft:polished_andesite"),
            "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
    }

    /**
     * Each lot is grown by margin on every side.
     */
    private static boolean intersectsAnyLot(
        WorldBlueprintV3.Bounds bridge,
        Map<String, TerrainRegion.Rect> lots,
        int margin
    ) {
        for (TerrainRegion.Rect lot : lots.values()) {
            if (rectanglesIntersect(
                bridge.minX(),
                bridge.minZ(),
                bridge.maxX(),
                bridge.maxZ(),
                lot.minX() - margin,
                lot.minZ() - margin,
                lot.maxX() + margin,
                lot.maxZ() + margin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Roads are skipped by list index, not by id. Each segment is tested as its axis-aligned box
     * grown by the rounded-up half width plus margin, which over-covers diagonal segments.
     */
    private static boolean intersectsOtherRoad(
        List<WorldBlueprintV3.RoadPath> roads,
        int currentRoad,
        WorldBlueprintV3.Bounds bridge,
        int margin
    ) {
        for (int index = 0; index < roads.size(); index++) {
            if (index == currentRoad) {
                continue;
            }
            WorldBlueprintV3.RoadPath road = roads.get(index);
            int halfWidth = (road.widthBlocks() + 1) / 2 + margin;
            for (int segment = 1; segment < road.centerLine().size(); segment++) {
                WorldBlueprintV3.Point a = road.centerLine().get(segment - 1);
                WorldBlueprintV3.Point b = road.centerLine().get(segment);
                if (rectanglesIntersect(
                    bridge.minX(),
                    bridge.minZ(),
                    bridge.maxX(),
                    bridge.maxZ(),
                    Math.min(a.x(), b.x()) - halfWidth,
                    Math.min(a.z(), b.z()) - halfWidth,
                    Math.max(a.x(), b.x()) + halfWidth,
                    Math.max(a.z(), b.z()) + halfWidth)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All bounds are inclusive, so rectangles that share only an edge or corner intersect.
     */
    private static boolean rectanglesIntersect(
        int leftMinX, int leftMinZ, int leftMaxX, int leftMaxZ,
        int rightMinX, int rightMinZ, int rightMaxX, int rightMaxZ
    ) {
        return leftMinX <= rightMaxX
            && leftMaxX >= rightMinX
            && leftMinZ <= rightMaxZ
            && leftMaxZ >= rightMinZ;
    }

    private static void addDistinct(
        ArrayList<WorldBlueprintV3.Point> points,
        WorldBlueprintV3.Point point
    ) {
        if (points.isEmpty() || !points.getLast().equals(point)) {
            points.add(point);
        }
    }

    /**
     * A cell without a building is skipped, yet the kept plots must still equal maximumBuildings
     * or planning fails.
     */
    private static ArrayList<WorldBlueprintV3.DistrictSpec> districts(
        SettlementPlan settlement,
        int originX,
        int originZ,
        Map<String, Integer> baseYs,
        Map<String, TerrainRegion.Rect> lots,
        Map<String, WorldBlueprintV3.Point> entrances
    ) {
        ArrayList<WorldBlueprintV3.DistrictSpec> result = new ArrayList<>();
        Map<GridPos, BuildingPlacement> byCell = new HashMap<>();
        // When two buildings share a plot cell, the later one wins.
        settlement.buildings().forEach(building -> byCell.put(building.plot().cell(), building));
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            ArrayList<WorldBlueprintV3.PlotSpec> plots = new ArrayList<>();
            // Sorting gives plots an order independent of the cell collection's iteration order,
            // which requires GridPos to be comparable.
            for (GridPos cell : district.plotCells().stream().sorted().toList()) {
                BuildingPlacement placement = byCell.get(cell);
                if (placement == null) {
                    continue;
                }
                TerrainRegion.Rect footprint = lots.get(placement.plot().id());
                plots.add(new WorldBlueprintV3.PlotSpec(
                    placement.plot().id(),
                    blueprintBounds(footprint),
                    entrances.get(placement.plot().id())));
            }
            if (plots.size() != district.maximumBuildings()) {
                throw new IllegalStateException(
                    "V3 district building count drifted: "
                        + district.id()
                        + "="
                        + plots.size()
                        + "/"
                        + district.maximumBuildings());
            }
            WorldBlueprintV3.Bounds bounds = enclosing(
                plots.stream().map(WorldBlueprintV3.PlotSpec::bounds).toList());
            // Every district id needs a base height; a missing one fails with a
            // NullPointerException.
            result.add(new WorldBlueprintV3.DistrictSpec(
                district.id(),
                Objects.requireNonNull(baseYs.get(district.id()), "missing V3 district height"),
                bounds,
                plots));
        }
        return result;
    }

    /** District plots and bounds with every district placed at the given planning base height. */
    static List<WorldBlueprintV3.DistrictSpec> c3DistrictGeometry(
        SettlementPlan settlement,
        int originX,
        int originZ,
        Map<String, TerrainRegion.Rect> lots,
        Map<String, WorldBlueprintV3.Point> entrances,
        int planningBaseY
    ) {
        Objects.requireNonNull(settlement, "C3 district settlement plan");
        LinkedHashMap<String, Integer> temporaryBaseYs = new LinkedHashMap<>();
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            temporaryBaseYs.put(district.id(), planningBaseY);
        }
        // Map.copyOf rejects null keys and values, so every lot and entrance entry must be
        // non-null.
        return List.copyOf(districts(
            settlement,
            originX,
            originZ,
            temporaryBaseYs,
            Map.copyOf(lots),
            Map.copyOf(entrances)));
    }

    /**
     * One footprint rectangle per road segment, widened by the road's half width and optionally
     * its sidewalks; building access paths contribute their exact surface rectangle instead.
     */
    static List<LocalRoadFootprintSegment> c3LocalRoadFootprint(
        WorldBlueprintV3.RoadGraphSpec roadGraph,
        boolean footpath
    ) {
        Objects.requireNonNull(roadGraph, "C3 local road graph");
        ArrayList<LocalRoadFootprintSegment> footprint = new ArrayList<>();
        for (WorldBlueprintV3.RoadPath path : roadGraph.paths()) {
            // An access path adds exactly one segment, index 1, with its surface rectangle, and
            // sidewalk widening never applies to it.
            if (buildingAccessPath(path)) {
                footprint.add(new LocalRoadFootprintSegment(
                    path,
                    1,
                    buildingAccessSurfaceBounds(path)));
                continue;
            }
            // The half width rounds up, so width 4 gives 2 and width 5 gives 3. Sidewalks are
            // added only when footpath is true. Exact arithmetic throws on overflow instead of
            // wrapping.
            int halfWidth = (path.widthBlocks() + 1) / 2
                + (footpath ? path.roadClass().citySidewalkBlocksPerSide() : 0);
            // Segment i spans centerline points i-1 and i, so a path with fewer than two points
            // adds nothing.
            for (int index = 1; index < path.centerLine().size(); index++) {
                WorldBlueprintV3.Point a = path.centerLine().get(index - 1);
                WorldBlueprintV3.Point b = path.centerLine().get(index);
                footprint.add(new LocalRoadFootprintSegment(
                    path,
                    index,
                    new TerrainRegion.Rect(
                        Math.subtractExact(Math.min(a.x(), b.x()), halfWidth),
                        Math.subtractExact(Math.min(a.z(), b.z()), halfWidth),
                        Math.addExact(Math.max(a.x(), b.x()), halfWidth),
                        Math.addExact(Math.max(a.z(), b.z()), halfWidth))));
            }
        }
        return List.copyOf(footprint);
    }

    static boolean buildingAccessPath(WorldBlueprintV3.RoadPath road) {
        return road.id().startsWith("access_")
            && (road.roadClass() == WorldBlueprintV3.RoadClass.LOCAL
                || road.roadClass() == WorldBlueprintV3.RoadClass.FOOTPATH)
            && (road.technicalStraight() || road.plannedStraight());
    }

    /** Surface rectangle of a straight cardinal building access, centered across its centerline. */
    static TerrainRegion.Rect buildingAccessSurfaceBounds(WorldBlueprintV3.RoadPath road) {
        // Only a two-point access that runs along one axis with non-zero length is accepted. The
        // width is laid across the centerline and the length covers both end points: x 10 from z 5
        // to z 20 with width 4 gives 9..12 by 5..20.
        if (!buildingAccessPath(road)
            || road.centerLine().size() != 2) {
            throw new IllegalArgumentException("building access requires one persisted straight");
        }
        WorldBlueprintV3.Point from = road.centerLine().getFirst();
        WorldBlueprintV3.Point to = road.centerLine().getLast();
        if (from.x() == to.x() && from.z() != to.z()) {
            int minX = firstCentered(from.x(), road.widthBlocks());
            int maxX = minX + road.widthBlocks() - 1;
            return new TerrainRegion.Rect(
                minX,
                Math.min(from.z(), to.z()),
                maxX,
                Math.max(from.z(), to.z()));
        }
        if (from.z() == to.z() && from.x() != to.x()) {
            int minZ = firstCentered(from.z(), road.widthBlocks());
            int maxZ = minZ + road.widthBlocks() - 1;
            return new TerrainRegion.Rect(
                Math.min(from.x(), to.x()),
                minZ,
                Math.max(from.x(), to.x()),
                maxZ);
        }
        throw new IllegalArgumentException("building access must remain cardinal");
    }

    /**
     * An even width puts the extra block on the max side. At 10, width 3 starts at 9 and covers
     * 9..11, and width 4 also starts at 9 and covers 9..12.
     */
    private static int firstCentered(int coordinate, int width) {
        return coordinate - (width - 1) / 2;
    }

    /**
     * MAIN stays at cityBaseY, while other districts follow the natural height at their cell
     * centroid plus a seed-driven relief. The allowed span depends on layoutVersion, and unknown
     * versions fail.
     */
    private static Map<String, Integer> districtBaseYs(
        long worldSeed,
        SettlementPlan settlement,
        int originX,
        int originZ,
        int cityBaseY,
        MacroZone zone,
        NaturalHeightView terrain,
        boolean halfGridRelief
    ) {
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> desired = new LinkedHashMap<>();
        int maximumDistrictSpan = switch (settlement.cityLayout().layoutVersion()) {
            case 2 -> 6;
            case 3 -> 10;
            case 4 -> halfGridRelief ? 10 : 1;
            case 8 -> 10;
            default -> throw new IllegalArgumentException("unsupported district height contract");
        };
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            // Long sums keep large coordinate totals from overflowing before averaging.
            long totalX = 0L;
            long totalZ = 0L;
            int samples = 0;
            for (GridPos cell : district.roadCells()) {
                WorldBlueprintV3.Point point = worldCellCenter(
                    cell, settlement.gridCellSize(), originX, originZ);
                totalX += point.x();
                totalZ += point.z();
                samples++;
            }
            for (GridPos cell : district.plotCells()) {
                WorldBlueprintV3.Point point = worldCellCenter(
                    cell, settlement.gridCellSize(), originX, originZ);
                totalX += point.x();
                totalZ += point.z();
                samples++;
            }
            if (samples == 0) {
                throw new IllegalStateException("V3 district has no terrain cells");
            }
            int centerX = (int) Math.round((double) totalX / samples);
            int centerZ = (int) Math.round((double) totalZ / samples);
            int naturalY = terrain.firstAirY(centerX, centerZ, zone);
            // floorMod yields 0..2, so relief is -1, 0 or +1. String.hashCode is fixed by Java, so
            // a given seed gives the same relief on every run.
            int relief = settlement.cityLayout().layoutVersion() == 8
                    ? 0
                    : Math.floorMod(
                        (int) CityWorldV3Math.mix64(
                            worldSeed
                                ^ district.id().hashCode()
                                ^ 0x4449535452494354L),
                        3) - 1;
            int local = district.role() == CityDistrictLayout.DistrictRole.MAIN
                ? cityBaseY
                : naturalY + relief;
            desired.put(district.id(), local);
        }
        // Version 8 requires half-block roads and returns before the window clamp and the
        // connector check below.
        if (settlement.cityLayout().layoutVersion() == 8) {
            if (!halfGridRelief) {
                throw new IllegalStateException("C3 district layout requires half-block roads");
            }
            return c3ConnectorLocalDistrictHeights(settlement, cityBaseY, desired);
        }
        // Version 2 uses a fixed window starting at cityBaseY - 3, so base 64 with span 6 allows
        // 61..67.
        int lowerY = settlement.cityLayout().layoutVersion() == 2
            ? cityBaseY - 3
            : optimalDistrictHeightWindow(
                cityBaseY, maximumDistrictSpan, desired.values());
        int upperY = lowerY + maximumDistrictSpan;
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            // MAIN is exempt from the clamp, and the others are pulled into the window: desired 70
            // in 61..67 becomes 67.
            int local = district.role() == CityDistrictLayout.DistrictRole.MAIN
                ? cityBaseY
                : clamp(desired.get(district.id()), lowerY, upperY);
            result.put(district.id(), local);
        }
        // Every connector must accept the height gap between its districts, with 10 passed when
        // roads are half-block and 8 otherwise. A connector naming an unknown district fails on
        // unboxing.
        for (CityDistrictLayout.Connector connector : settlement.cityLayout().connectors()) {
            int fromLocal = result.get(connector.fromDistrictId());
            int toLocal = result.get(connector.toDistrictId());
            int localDelta = Math.abs(fromLocal - toLocal);
            int maximumHorizontal = halfGridRelief ? 10 : 8;
            if (!connector.supportsHeightDelta(
                localDelta,
                settlement.gridCellSize(),
                maximumHorizontal)) {
                throw new IllegalStateException(
                    "V3 district relief exceeds its persisted road run: "
                        + connector.id());
            }
        }
        // The copy is unmodifiable and does not keep district order.
        return Map.copyOf(result);
    }

}
