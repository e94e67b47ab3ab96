package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    record RoadBuild(WorldBlueprintV3.RoadGraphSpec graph, WorldBlueprintV3.EntranceSpec entrance,
                     WorldBlueprintV3.Bounds builtBounds, Map<String, WorldBlueprintV3.Point> plotEntrances,
                     List<WorldBlueprintV3.BridgeSpec> bridges) {
        RoadBuild {
            // Copying makes the bridge list unmodifiable and fails fast on a null list or a null
            // element, so a RoadBuild never shares a list its caller can still change.
            bridges = List.copyOf(bridges);
        }
    }

    /**
     * Checks that the emitted C3 city matches the expected abstract city in identity, entrance,
     * bounds, districts, lots and horizontal road graph.
     */
    private static void requireC3AbstractCityReplay(WorldBlueprintV3.CitySpec emitted,
                                                    WorldBlueprintV3.CitySpec expected) {
        // The district counts must be equal here, because the loop below indexes the emitted list
        // with the expected list's indices.
        boolean same = emitted.id().equals(expected.id())
                && emitted.zone() == expected.zone()
                && emitted.center().equals(expected.center())
                && emitted.traderCount() == expected.traderCount()
                && emitted.hasFutureLargePoiSocket() == expected.hasFutureLargePoiSocket()
                && emitted.officialEntrance().equals(expected.officialEntrance())
                && emitted.builtBounds().equals(expected.builtBounds())
                && emitted.districts().size() == expected.districts().size();
        if (!same) {
            throw new IllegalStateException(
                    "C3 abstract city differs from its translated sealed template");
        }
        // Districts are matched by position, so the emitted order must equal the expected order,
        // not just the set of ids.
        for (int i = 0; i < expected.districts().size(); i++) {
            WorldBlueprintV3.DistrictSpec a = expected.districts().get(i);
            WorldBlueprintV3.DistrictSpec b = emitted.districts().get(i);
            if (!a.id().equals(b.id()) || !a.bounds().equals(b.bounds())
                    || !a.plots().equals(b.plots())) {
                throw new IllegalStateException(
                        "C3 abstract district/lot projection drifted: " + a.id());
            }
        }
        // A zero delta means the emitted graph must reproduce the expected center lines exactly.
        requireTranslatedHorizontalRoadGraph(expected.roadGraph(), emitted.roadGraph(), 0, 0);
    }

    /**
     * Copies every sealed path with its center line translated by the given delta and its
     * trailing lists left empty. Path ids must be unique.
     */
    private static Map<String, WorldBlueprintV3.RoadPath> translatedC3HorizontalPaths(
            WorldBlueprintV3.RoadGraphSpec expected, int deltaX, int deltaZ) {
        Objects.requireNonNull(expected, "sealed C3 horizontal road graph");
        Map<String, WorldBlueprintV3.RoadPath> translated = new HashMap<>();
        for (WorldBlueprintV3.RoadPath path : expected.paths()) {
            // The three trailing lists are always replaced with empty lists; only the center line
            // carries over translated geometry.
            WorldBlueprintV3.RoadPath instance = new WorldBlueprintV3.RoadPath(path.id(),
                    path.fromNodeId(), path.toNodeId(), path.roadClass(), path.widthBlocks(),
                    path.materialProfile(),
                    path.centerLine().stream()
                            .map(point -> translated(point, deltaX, deltaZ)).toList(),
                    path.technicalStraight(), path.plannedStraight(), List.of(), List.of(),
                    List.of());
            // put returns the earlier mapping when an id repeats, so a duplicate id is rejected
            // instead of silently overwriting a path.
            if (translated.put(instance.id(), instance) != null) {
                throw new IllegalStateException(
                        "sealed C3 horizontal graph contains duplicate path ids");
            }
        }
        // The returned map is unmodifiable and has no iteration order.
        return Map.copyOf(translated);
    }

    private static WorldBlueprintV3.RoadPath requireSealedHorizontalPath(
            Map<String, WorldBlueprintV3.RoadPath> paths, String pathId) {
        WorldBlueprintV3.RoadPath sealed = paths.get(pathId);
        // A missing path id is an error rather than a null return.
        if (sealed == null) {
            throw new IllegalStateException("sealed C3 horizontal graph lacks path " + pathId);
        }
        return sealed;
    }

    static WorldBlueprintV3.RoadPath requireSealedAccessPath(
            Map<String, WorldBlueprintV3.RoadPath> actual, String pathId,
            String expectedFrom, String expectedTo,
            WorldBlueprintV3.RoadClass expectedClass, int expectedWidth,
            String expectedMaterial, WorldBlueprintV3.Point expectedStart,
            WorldBlueprintV3.Point expectedEnd) {
        WorldBlueprintV3.RoadPath sealed = requireSealedHorizontalPath(actual, pathId);
        WorldBlueprintV3.RoadPath expected = WorldBlueprintV3Factory.buildingAccessPath(pathId,
                expectedFrom, expectedTo, expectedClass, expectedWidth, expectedMaterial,
                expectedStart, expectedEnd);
        // The sealed path must equal the factory-built access path in every record component.
        if (!sealed.equals(expected)) {
            throw new IllegalStateException("sealed C3 access identity/category/class/width/"
                    + "material/geometry drifted: " + pathId);
        }
        return sealed;
    }

    private static void requireTranslatedHorizontalRoadGraph(
            WorldBlueprintV3.RoadGraphSpec sealed, WorldBlueprintV3.RoadGraphSpec emitted,
            int deltaX, int deltaZ) {
        // The path counts must match before the indexed loop below, which reads both lists by the
        // same index. Paths are therefore compared by position, so a reordered but otherwise equal
        // graph is rejected.
        if (sealed.planVersion() != emitted.planVersion()
                || !sealed.districtNodeIds().equals(emitted.districtNodeIds())
                || !sealed.plotNodeIds().equals(emitted.plotNodeIds())
                || sealed.paths().size() != emitted.paths().size()) {
            throw new IllegalStateException(
                    "C3 horizontal road graph identity replay drifted");
        }
        for (int i = 0; i < sealed.paths().size(); i++) {
            WorldBlueprintV3.RoadPath expected = sealed.paths().get(i);
            WorldBlueprintV3.RoadPath actual = emitted.paths().get(i);
            // The expected line is shifted by the delta before comparison. For example, (10, -5)
            // with delta (100, 20) must appear as (110, 15). Math.addExact throws
            // ArithmeticException rather than wrapping on int overflow.
            List<WorldBlueprintV3.Point> line = expected.centerLine().stream()
                    .map(point -> translated(point, deltaX, deltaZ)).toList();
            // Only the fields listed here are compared, not record equality. A path that differs
            // only in a field outside this list passes.
            if (!expected.id().equals(actual.id())
                    || !expected.fromNodeId().equals(actual.fromNodeId())
                    || !expected.toNodeId().equals(actual.toNodeId())
                    || expected.roadClass() != actual.roadClass()
                    || expected.widthBlocks() != actual.widthBlocks()
                    || !expected.materialProfile().equals(actual.materialProfile())
                    || expected.technicalStraight() != actual.technicalStraight()
                    || expected.plannedStraight() != actual.plannedStraight()
                    || !line.equals(actual.centerLine())
                    || !expected.flatRanges().equals(actual.flatRanges())) {
                throw new IllegalStateException(
                        "C3 horizontal road path replay drifted: " + expected.id()
                                + "; " + horizontalRoadPathDrift(expected, actual, line));
            }
        }
    }

    /**
     * Reports only the first difference, checked in this order: from node, to node, first
     * differing center point, center line length, flat ranges. Differences in id, class, width,
     * material or the straight flags all fall through to the generic message.
     */
    private static String horizontalRoadPathDrift(WorldBlueprintV3.RoadPath expected,
                                                  WorldBlueprintV3.RoadPath actual,
                                                  List<WorldBlueprintV3.Point> translatedLine) {
        if (!expected.fromNodeId().equals(actual.fromNodeId())) {
            return "from_node=" + expected.fromNodeId() + "->" + actual.fromNodeId();
        }
        if (!expected.toNodeId().equals(actual.toNodeId())) {
            return "to_node=" + expected.toNodeId() + "->" + actual.toNodeId();
        }
        // The shared prefix is scanned first, so a differing point is reported before a length
        // mismatch. For example, lines of 5 and 4 points whose first 4 agree yield
        // "center_line_size=5->4".
        int common = Math.min(translatedLine.size(), actual.centerLine().size());
        for (int i = 0; i < common; i++) {
            if (!translatedLine.get(i).equals(actual.centerLine().get(i))) {
                return "center_line[" + i + "]=" + translatedLine.get(i)
                        + "->" + actual.centerLine().get(i);
            }
        }
        if (translatedLine.size() != actual.centerLine().size()) {
            return "center_line_size=" + translatedLine.size() + "->" + actual.centerLine().size();
        }
        if (!expected.flatRanges().equals(actual.flatRanges())) {
            return "flat_ranges=" + expected.flatRanges() + "->" + actual.flatRanges();
        }
        return "non-geometric metadata";
    }

    private static WorldBlueprintV3.Point translated(WorldBlueprintV3.Point point, int deltaX, int deltaZ) {
        return new WorldBlueprintV3.Point(Math.addExact(point.x(), deltaX), Math.addExact(point.z(), deltaZ));
    }

    private static WorldBlueprintV3.Bounds translated(WorldBlueprintV3.Bounds bounds, int deltaX, int deltaZ) {
        return new WorldBlueprintV3.Bounds(Math.addExact(bounds.minX(), deltaX), Math.addExact(bounds.minZ(), deltaZ),
                Math.addExact(bounds.maxX(), deltaX), Math.addExact(bounds.maxZ(), deltaZ));
    }

    /**
     * Returns the persisted base Y of every district, ordered as in the settlement's layout.
     * Each layout district must have exactly one persisted height and no extra heights may exist.
     */
    private static Map<String, Integer> persistedDistrictBaseYs(SettlementPlan settlement,
                                                                WorldBlueprintV3.CitySpec city) {
        Map<String, Integer> persisted = new HashMap<>();
        for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
            // A repeated district id in the persisted city is rejected before any lookup by id.
            if (persisted.put(district.id(), district.baseY()) != null) {
                throw new IllegalStateException("persisted V3 city contains duplicate district heights");
            }
        }
        LinkedHashMap<String, Integer> ordered = new LinkedHashMap<>();
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            Integer baseY = persisted.get(district.id());
            // Every district in the layout must have a persisted height.
            if (baseY == null) {
                throw new IllegalStateException("persisted V3 city lacks district height "
                        + district.id());
            }
            ordered.put(district.id(), baseY);
        }
        // Every layout id was already found above. A size mismatch therefore means the persisted
        // city holds ids the layout lacks.
        if (ordered.size() != persisted.size()) {
            throw new IllegalStateException("persisted V3 city contains an unknown district height");
        }
        return Map.copyOf(ordered);
    }

    private static RoadBuild curvedRoadGraph(long seed, WorldBlueprintV3.CitySpec city,
                                             SettlementPlan settlement, int originX, int originZ,
                                             Map<String, TerrainRegion.Rect> lots, int originY,
                                             Map<GridPos, Integer> cellHeights,
                                             int seaLevel, boolean bridgeRequested,
                                             boolean includeSidewalks,
                                             boolean halfBlockRoadGeometry) {
        // Takes id, zone and entrance direction from the persisted city and passes false, an empty
        // map and null for the trailing arguments.
        return curvedRoadGraph(seed, city.id(), city.zone(),
                city.officialEntrance().outward(), settlement, originX, originZ, lots, originY,
                cellHeights, seaLevel, bridgeRequested, includeSidewalks, halfBlockRoadGeometry,
                false, Map.of(), null);
    }

    static RoadBuild c3LocalRoadGeometry(
            long seed, String cityId, MacroZone zone, WorldBlueprintV3.Direction entranceOutward,
            SettlementPlan settlement, int originX, int originZ,
            Map<String, TerrainRegion.Rect> lots, int originY, boolean includeSidewalks,
            boolean halfBlockRoadGeometry) {
        // Local geometry runs without terrain input: empty cell heights, sea level 63 and no
        // bridge. The other overload passes false for the flag that this one sets to true.
        return curvedRoadGraph(seed, cityId, zone, entranceOutward, settlement, originX, originZ,
                lots, originY, Map.of(), 63, false, includeSidewalks, halfBlockRoadGeometry,
                true, Map.of(), null);
    }

}
