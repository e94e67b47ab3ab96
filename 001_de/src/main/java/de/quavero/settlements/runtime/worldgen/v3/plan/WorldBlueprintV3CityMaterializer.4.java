package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class WorldBlueprintV3CityMaterializer {
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,
                                    WorldBlueprintV3.CityMaterializationSpec replay,
                                    CityPlan cityPlan,
                                    SettlementStructureBuilder.BuildResult build,
                                    List<WorldBlueprintV3.BridgeSpec> bridges) {
        /**
         * The copy keeps the bridge list immutable whatever list the caller passes in.
         */
        private MaterializedCity {
            bridges = List.copyOf(bridges);
        }
    }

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

    record LocalRoadFootprintSegment(WorldBlueprintV3.RoadPath path, int segmentIndex,
                                     TerrainRegion.Rect bounds) {
        /**
         * The segment index must lie between 1 and centreLine size minus 1, so the path needs at
         * least two centre-line points.
         */
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

    private static MaterializedCity materializeCity(
            WorldBlueprintV3 authority,
            WorldBlueprintV3.CitySpec reserve,
            SettlementPlan settlement,
            int layoutVariant,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            String assetHash,
            NaturalHeightView natural,
            int seaLevel,
            boolean bridgeRequested,
            WorldBlueprintV3.Point persistedOrigin,
            WorldBlueprintV3.CitySpec persistedCity,
            C3TemplateReplay c3Replay
    ) {
        // A regional network and a sealed C3 replay must come together: a replay without regional
        // plans fails, and so do regional plans without a replay.
        boolean dynamicNetwork = !authority.regionalPlans().isEmpty();
        if (dynamicNetwork != (c3Replay != null)) {
            throw new IllegalStateException("C3 materialization requires exactly one sealed template replay");
        }
        // A replay must be materialized from exactly the inputs it was sealed with. Here the
        // layout variant has to equal the sealed district count.
        if (c3Replay != null
                && (!settlement.equals(c3Replay.template().settlementPlan())
                || layoutVariant != c3Replay.evidence().districtCount()
                || !assetHash.equals(c3Replay.evidence().assetCatalogHash()))) {
            throw new IllegalStateException("C3 materializer input differs from its sealed local template");
        }
        // Bridge choices are fixed in the template, so a C3 replay cannot request one at
        // materialization time.
        if (c3Replay != null && bridgeRequested) {
            throw new IllegalStateException(
                    "sealed C3 local template does not authorize a replay-time bridge choice");
        }
        int blockSize = assets.worldgenConfiguration().terrainRules().lotSizeBlocks();
        CityFootprint footprint = CityFootprint.build(settlement, assets, blockSize);
        var snappedSpawn = c3Replay == null ? null : c3Replay.worldOrigin();
        if (snappedSpawn != null && persistedOrigin != null
                && !snappedSpawn.equals(persistedOrigin)) {
            throw new IllegalStateException("persisted C3 world origin differs from local-layout evidence");
        }
        // The origin is chosen in this order: the replay origin, then the persisted origin, then a
        // footprint centred on the reserve. For example, reserve centre x 1000 and footprint
        // centre x 40 give originX 960.
        int originX = snappedSpawn != null ? snappedSpawn.x() : persistedOrigin == null
                ? reserve.center().x() - footprint.bounds().centerX() : persistedOrigin.x();
        int originZ = snappedSpawn != null ? snappedSpawn.z() : persistedOrigin == null
                ? reserve.center().z() - footprint.bounds().centerZ() : persistedOrigin.z();
        // A persisted city keeps its stored base height instead of sampling the terrain again.
        int baseY = persistedCity == null
                ? natural.firstAirY(reserve.center().x(), reserve.center().z(), reserve.zone())
                : persistedCity.baseY();
        // A replay is only valid on the surface height it was sealed against.
        if (c3Replay != null
                && baseY != c3Replay.location().surfaceY()) {
            throw new IllegalStateException(
                    "C3 materializer base height differs from sealed native location evidence");
        }
        boolean c3 = CityWorldV3Versions.usesC3GenerationContracts(authority.versions().generatorVersion());
        Map<String, TerrainRegion.Rect> lotBoundsById = new HashMap<>();
        // Road regions are skipped because roads come from the road graph below. Lot ids are keyed
        // without their "lot:" prefix, in world coordinates.
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect moved = region.bounds().moved(originX, originZ);
            if (region.id().startsWith("lot:")) {
                lotBoundsById.put(region.id().substring("lot:".length()), moved);
            }
        }
        Map<String, Integer> districtHeights = persistedCity == null
                ? districtBaseYs(authority.worldSeed(), settlement, originX, originZ,
                baseY, reserve.zone(), natural, c3)
                : persistedDistrictBaseYs(settlement, persistedCity);
        Map<GridPos, Integer> cellHeightMap = cellHeights(
                settlement, districtHeights, footprint,
                authority.versions().cityLayoutVersion() == 8);
        ArrayList<TerrainRegion> regions = new ArrayList<>();
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect moved = region.bounds().moved(originX, originZ);
            // Regions whose height cell has no entry sit at baseY.
            int height = cellHeightMap.getOrDefault(region.heightCell(), baseY);
            regions.add(new TerrainRegion(region.id(), region.kind(), moved, height));
        }
        boolean sidewalks = authority.versions().terrainProfileVersion() != 3;
        // A persisted C3 city keeps its stored road graph; otherwise the graph is built here.
        RoadBuild roadBuild;
        if (c3Replay != null && persistedCity != null) {
            HashMap<String, WorldBlueprintV3.Point> pinnedEntrances = new HashMap<>();
            for (WorldBlueprintV3.DistrictSpec persistedDistrict : persistedCity.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : persistedDistrict.plots()) {
                    // Plot ids must be unique across all districts, or one entrance would silently
                    // replace another.
                    if (pinnedEntrances.put(plot.id(), plot.entrance()) != null) {
                        throw new IllegalStateException(
                                "persisted C3 city repeats plot entrance " + plot.id());
                    }
                }
            }
            roadBuild = new RoadBuild(persistedCity.roadGraph(),
                    persistedCity.officialEntrance(),
                    persistedCity.builtBounds(), Map.copyOf(pinnedEntrances), List.of());
        } else if (c3Replay == null) {
            roadBuild = curvedRoadGraph(authority.worldSeed(), reserve, settlement, originX, originZ,
                    lotBoundsById, baseY, cellHeightMap, seaLevel, bridgeRequested,
                    sidewalks, c3);
        } else {
            // The replay road graph uses the template's gateway direction and translated local
            // paths. A bridge is never requested here.
            roadBuild = curvedRoadGraph(authority.worldSeed(), reserve.id(), reserve.zone(),
                    c3Replay.template().materializerGateway().outward(), settlement, originX, originZ,
                    lotBoundsById, baseY, cellHeightMap, seaLevel, false, sidewalks, c3,
                    true, translatedC3HorizontalPaths(
                            c3Replay.template().localRoadGraph(),
                            c3Replay.location().center().x(), c3Replay.location().center().z()),
                    c3Replay.location().routeAnchor().orElseThrow().naturalFirstAirY());
        }
        // Every C3 result, whether newly built or persisted, must match the sealed template once
        // translated to the location centre.
        if (c3Replay != null) {
            requireC3HorizontalReplay(c3Replay, footprint, lotBoundsById, roadBuild);
            if (persistedCity != null) {
                requireTranslatedHorizontalRoadGraph(c3Replay.template().localRoadGraph(),
                        persistedCity.roadGraph(),
                        c3Replay.location().center().x(), c3Replay.location().center().z());
                if (!persistedCity.officialEntrance().equals(roadBuild.entrance())
                        || !persistedCity.builtBounds().equals(roadBuild.builtBounds())) {
                    throw new IllegalStateException("persisted C3 gateway or built bounds drifted from its template");
                }
                requirePersistedC3GatewayRoadHeights(
                        c3Replay.location().id(), persistedCity.roadGraph(),
                        persistedCity.roadGraph(), c3Replay.location().routeAnchor().orElseThrow().naturalFirstAirY());
            }
        }
        // Road terrain is added after lots and gets one region per centre-line segment, at that
        // segment's height.
        for (LocalRoadFootprintSegment footprintSegment : c3LocalRoadFootprint(
                roadBuild.graph(), sidewalks)) {
            regions.add(new TerrainRegion(
                    "v3-road:" + footprintSegment.path().id() + ":" + footprintSegment.segmentIndex(),
                    TerrainRegion.Kind.ROAD,
                    footprintSegment.bounds(),
                    roadSegmentFirstAirY(
                            footprintSegment.path(), footprintSegment.segmentIndex(), baseY)));
        }
        if (c3Replay != null
                && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(c3Replay.template())) {
            List<TerrainRegion.Rect> infill = primaryTraderOutpostCoreInfill(
                    c3Replay.location().localPlaceEnvelope().orElseThrow(),
                    c3Replay.location().center().x(), c3Replay.location().center().z(), regions,
                    roadBuild.entrance().point());
            // Pads sit at baseY, and their ids carry the location id and pad index so they stay
            // unique.
            for (int index = 0; index < infill.size(); index++) {
                regions.add(new TerrainRegion("v3-primary-outpost-pad:"
                        + c3Replay.location().id() + ":" + index, TerrainRegion.Kind.LOT,
                        infill.get(index), baseY));
            }
        }
        // Name-based UUID: the same world seed and reserve id always give the same city UUID.
        UUID cityUuid = UUID.nameUUIDFromBytes(("dtc-city-v3:" + authority.worldSeed()
                + ":" + reserve.id()).getBytes(StandardCharsets.UTF_8));
        CityPlan cityPlan = new CityPlan(cityUuid, settlement.seed(), dimensionId, settlement,
                new BlockPos(originX, baseY, originZ), regions, 0,
                30, authority.versions().cityLayoutVersion() == 3 ? 10 : 20,
                cellHeightMap, CityPlan.TerrainMode.BLUEPRINT_V3,
                new CityPlan.Diagnostics(1, 0, 0L, 0, List.of(
                        "city_world_v3=true", "density_terrain_authority=true",
                        "curved_road_graph=" + roadBuild.graph().paths().size(),
                        "legacy_grid_road_templates=disabled")));
        SettlementStructureBuilder.BuildResult build = new SettlementStructureBuilder()
                .build(cityPlan, dimensionId, assets);
        // At most one building may provide a trader anchor.
        int traderIndex = -1;
        for (int index = 0; index < build.pois().size(); index++) {
            if (build.pois().get(index).traderAnchor() == null) {
                continue;
            }
            if (traderIndex >= 0) {
                throw new IllegalStateException("V3 city has two traders");
            }
            traderIndex = index;
        }
        // POIs must map one-to-one, by index, onto settlement buildings. This is what lets
        // traderIndex also select the trader's building.
        if (build.pois().size() != settlement.buildings().size()) {
            throw new IllegalStateException("V3 location has no exact building replay mapping");
        }
        // A trader exists exactly when the reserve asks for one.
        boolean traderRequired = reserve.traderCount() == 1;
        if (traderRequired != traderIndex >= 0) {
            throw new IllegalStateException(traderRequired
                    ? "V3 trader location has no exact trader replay mapping"
                    : "V3 non-trader location unexpectedly selected a trader");
        }
        List<WorldBlueprintV3.BuildingSpec> plannedBuildings = buildingSpecs(settlement);
        WorldBlueprintV3.TraderSpec trader = null;
        if (traderIndex >= 0) {
            PoiRecord poi = build.pois().get(traderIndex);
            BuildingPlacement traderBuilding = settlement.buildings().get(traderIndex);
            WorldPoint traderPoint = poi.traderAnchor().position();
            trader = new WorldBlueprintV3.TraderSpec(poi.poiUuid().toString(),
                    traderBuilding.buildingAssetId(), traderBuilding.plot().id(),
                    new WorldBlueprintV3.Point(traderPoint.x(), traderPoint.z()), traderPoint.y());
        }
        // C3 reuses the sealed plan hash so that the replay refers to the sealed evidence.
        String replayPlanHash = c3Replay == null
                ? settlementPlanHash(settlement) : c3Replay.evidence().settlementPlanHash();
        WorldBlueprintV3.CityMaterializationSpec cityReplay =
                new WorldBlueprintV3.CityMaterializationSpec(reserve.id(), cityUuid.toString(),
                        settlement.settlementId().toString(), settlement.seed(), layoutVariant,
                        authority.versions().cityLayoutVersion(), assetHash,
                        replayPlanHash,
                        new WorldBlueprintV3.Point(originX, originZ), plannedBuildings, trader);
        WorldBlueprintV3.CityMaterializationSpec finalReplay = cityReplay;
        WorldBlueprintV3.Bounds built = roadBuild.builtBounds();
        // The certified bounds add a margin around the built bounds. This margin is larger for a
        // regional network.
        int reserved = dynamicNetwork ? 384 : 208;
        WorldBlueprintV3.Bounds certified = built.expand(reserved);
        // A network city is checked against its sealed envelope instead of macrozone containment.
        if (dynamicNetwork) {
            requireC3LocalPlaceEnvelope(c3Replay.location(), regions);
        } else if (!authority.zoneTopology().conservativelyContains(reserve.zone(),
                certified.minX(), certified.minZ(), certified.maxX(), certified.maxZ())) {
            throw new IllegalStateException("materialized city leaves its certified macrozone");
        }
        ArrayList<WorldBlueprintV3.DistrictSpec> districtSpecs = districts(
                settlement, originX, originZ, districtHeights, lotBoundsById, roadBuild.plotEntrances());
        // Earthwork is measured only for new cities; a persisted city keeps its stored measure.
        WorldBlueprintV3.EarthworkSpec earthwork = persistedCity == null
                ? measureEarthwork(reserve.zone(), built, districtSpecs, roadBuild.graph(), natural,
                (authority.versions().terrainProfileVersion() == 6 ? 48 : 112), dynamicNetwork)
                : persistedCity.earthwork();
        // The network keeps the reserve centre; otherwise the centre is the midpoint of the built
        // bounds. For example, minX 100 and maxX 205 give 152.
        WorldBlueprintV3.CitySpec city = new WorldBlueprintV3.CitySpec(
                reserve.id(), reserve.zone(), dynamicNetwork ? reserve.center()
                : new WorldBlueprintV3.Point(
                built.minX() + (built.maxX() - built.minX()) / 2,
                built.minZ() + (built.maxZ() - built.minZ()) / 2),
                baseY, districtSpecs, roadBuild.graph(), roadBuild.entrance(), built,
                certified, earthwork, reserve.traderCount(), reserve.hasFutureLargePoiSocket());
        // Generator version 8 adds a captured replay payload. All other fields are carried over
        // unchanged.
        if (authority.versions().generatorVersion() == 8) {
            WorldBlueprintV3CityReplayPayload payload = WorldBlueprintV3CityReplayPayload.capture(
                    settlement, regions, cellHeightMap, cityReplay, city, build);
            finalReplay = new WorldBlueprintV3.CityMaterializationSpec(
                    cityReplay.cityId(), cityReplay.cityUuid(), cityReplay.settlementUuid(),
                    cityReplay.settlementSeed(), cityReplay.layoutVariant(), cityReplay.layoutVersion(),
                    cityReplay.assetCatalogHash(), cityReplay.settlementPlanHash(),
                    cityReplay.worldOrigin(), cityReplay.buildings(), cityReplay.trader(), payload);
        }
        return new MaterializedCity(city, finalReplay, cityPlan, build, roadBuild.bridges());
    }

    /**
     * Fills the holes in the sealed BUILT_CORE rows that no materialized region covers, so the
     * outpost core has no gaps. Each BUILT_CORE row span is placed in world space around the
     * centre, and every uncovered run in it becomes a one-block-deep LOT pad. Rows that are fully
     * covered add nothing, and the result is immutable.
     */
    static List<TerrainRegion.Rect> primaryTraderOutpostCoreInfill(LocalPlaceEnvelope envelope,
                                                                     int centerX, int centerZ,
                                                                     List<TerrainRegion> regions,
                                                                     WorldBlueprintV3.Point gateway) {
        envelope = Objects.requireNonNull(envelope, "primary outpost sealed envelope");
        // The regions list is copied, so the scan works on a fixed snapshot.
        regions = List.copyOf(Objects.requireNonNull(regions, "primary outpost materialized regions"));
        gateway = Objects.requireNonNull(gateway, "primary outpost gateway");
        ArrayList<TerrainRegion.Rect> infill = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
            if (!span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                continue;
            }
            int z = Math.addExact(centerZ, span.z());
            int minX = Math.addExact(centerX, span.minX());
            int maxX = Math.addExact(centerX, span.maxX());
            ArrayList<int[]> covered = new ArrayList<>();
            for (TerrainRegion region : regions) {
                TerrainRegion.Rect bounds = region.bounds();
                if (z >= bounds.minZ() && z <= bounds.maxZ()
                        && bounds.maxX() >= minX && bounds.minX() <= maxX) {
                    covered.add(new int[]{
                            Math.max(minX, bounds.minX()),
                            Math.min(maxX, bounds.maxX())});
                }
            }
            // The gateway block counts as covered even when no region reaches it, so it never gets
            // a pad.
            if (gateway.z() == z && gateway.x() >= minX && gateway.x() <= maxX) {
                covered.add(new int[]{gateway.x(), gateway.x()});
            }
            // The gap sweep needs the intervals ordered by their start.
            covered.sort(Comparator.comparingInt(interval -> interval[0]));
            // Kept as a long because interval[1] + 1 can go past Integer.MAX_VALUE. For a row x
            // 0..9 with covered [2,4] and [3,6], the gaps are [0,1] and [7,9]; taking the max also
            // handles nested or overlapping intervals.
            long nextMissingX = minX;
            for (int[] interval : covered) {
                if (interval[0] > nextMissingX) {
                    infill.add(new TerrainRegion.Rect(
                            Math.toIntExact(nextMissingX), z,
                            Math.subtractExact(interval[0], 1), z));
                }
                nextMissingX = Math.max(nextMissingX, Math.addExact(interval[1], 1L));
                // Once the sweep passes maxX, later intervals cannot open a gap inside the row.
                if (nextMissingX > maxX) {
                    break;
                }
            }
            if (nextMissingX <= maxX) {
                infill.add(new TerrainRegion.Rect(
                        Math.toIntExact(nextMissingX), z, maxX, z));
            }
        }
        return List.copyOf(infill);
    }

    /**
     * Rebuilds the terrain union as row spans relative to the location centre and requires it to
     * equal the sealed envelope's BUILT_CORE rows. Every region, including roads and pads, counts
     * toward the union.
     */
    private static void requireC3LocalPlaceEnvelope(RegionalSettlementPlan.Location location,
                                                    List<TerrainRegion> regions) {
        int centerX = location.center().x();
        int centerZ = location.center().z();
        ArrayList<LocalPlaceEnvelope.RowSpan> actualSpans = new ArrayList<>();
        for (TerrainRegion region : regions) {
            TerrainRegion.Rect bounds = region.bounds();
            // Stops on reaching maxZ instead of stepping past it.
            for (int worldZ = bounds.minZ(); ; worldZ++) {
                actualSpans.add(LocalPlaceEnvelope.RowSpan.of(
                        Math.subtractExact(worldZ, centerZ),
                        Math.subtractExact(bounds.minX(), centerX),
                        Math.subtractExact(bounds.maxX(), centerX),
                        LocalPlaceEnvelope.Category.BUILT_CORE));
                if (worldZ == bounds.maxZ()) {
                    break;
                }
            }
        }
        // The gateway point is already relative, so it is added without subtracting the centre.
        RegionalSettlementPlan.Point gateway = location.gateway().orElseThrow().relativePoint();
        actualSpans.add(LocalPlaceEnvelope.RowSpan.of(gateway.z(), gateway.x(), gateway.x(),
                LocalPlaceEnvelope.Category.BUILT_CORE));
        LocalPlaceEnvelope actual = new LocalPlaceEnvelope(actualSpans);
        ArrayList<LocalPlaceEnvelope.RowSpan> sealedSpans = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan span : location.localPlaceEnvelope().orElseThrow().rowSpans()) {
            if (span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                // Sealed spans are reduced to BUILT_CORE alone, so other categories on the same
                // span do not affect equality.
                sealedSpans.add(LocalPlaceEnvelope.RowSpan.of(
                        span.z(), span.minX(), span.maxX(), LocalPlaceEnvelope.Category.BUILT_CORE));
            }
        }
        if (!actual.equals(new LocalPlaceEnvelope(sealedSpans))) {
            throw new IllegalStateException(
                    "C3 materialized terrain union differs from its sealed BUILT_CORE");
        }
    }

    /**
     * Fails on any drift between the sealed template and what was just built. This covers
     * footprint, lots, road graph, gateway, built bounds and plot entrances. Everything except the
     * footprint is compared after translating by the location centre.
     */
    private static void requireC3HorizontalReplay(C3TemplateReplay replay,
                                                  CityFootprint actualFootprint,
                                                  Map<String, TerrainRegion.Rect> actualLots,
                                                  RoadBuild actualRoads) {
        var template = replay.template();
        int dx = replay.location().center().x();
        int dz = replay.location().center().z();
        if (!actualFootprint.equals(template.footprint())) {
            throw new IllegalStateException("C3 horizontal footprint replay drifted");
        }
        HashMap<String, TerrainRegion.Rect> expectedLots = new HashMap<>();
        for (CityFootprint.RegionSpec region : template.footprint().regions()) {
            if (region.kind() == TerrainRegion.Kind.LOT && region.id().startsWith("lot:")) {
                // Expected lots are moved by the template origin plus the centre offset, to match
                // the world-space lot map built in materializeCity.
                expectedLots.put(region.id().substring("lot:".length()), region.bounds().moved(
                        Math.addExact(template.originX(), dx),
                        Math.addExact(template.originZ(), dz)));
            }
        }
        if (!Map.copyOf(expectedLots).equals(actualLots)) {
            throw new IllegalStateException("C3 horizontal lot replay drifted");
        }
        requireTranslatedHorizontalRoadGraph(template.localRoadGraph(), actualRoads.graph(), dx, dz);
        WorldBlueprintV3.EntranceSpec expectedEntrance = new WorldBlueprintV3.EntranceSpec(
                translated(template.materializerGateway().point(), dx, dz),
                template.materializerGateway().outward(), template.materializerGateway().axis());
        HashMap<String, WorldBlueprintV3.Point> expectedPlotEntrances = new HashMap<>();
        template.plotEntrances().forEach((plotId, point) -> expectedPlotEntrances.put(
                plotId, translated(point, dx, dz)));
        if (!expectedEntrance.equals(actualRoads.entrance())
                || !translated(template.builtBounds(), dx, dz).equals(actualRoads.builtBounds())
                || !Map.copyOf(expectedPlotEntrances).equals(actualRoads.plotEntrances())) {
            throw new IllegalStateException(
                    "C3 horizontal gateway, bounds or plot entrances replay drifted");
        }
    }

}
