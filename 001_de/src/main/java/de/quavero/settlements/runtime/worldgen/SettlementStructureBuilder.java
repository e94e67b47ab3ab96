/*
 * Turns a planned settlement into world-space structure placements, POI records and a settlement
 * record, without touching the world itself. Both public build methods funnel into one private
 * build that looks up assets by id and places roads, then buildings. It then checks the trader POI
 * count against the plan's layout version and grows one bounding box over everything placed. The
 * BuildResult it returns feeds two later steps: commitMetadata registers its POIs and then its
 * settlement through the API, and resolveTemplates pairs each placement with a template from
 * StructureTemplateCache. The injected metadata builder is the only state kept between calls.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class SettlementStructureBuilder {
    /**
     * Produces exactly one PoiRecord per building placement; the no-argument constructor supplies
     * a default instance.
     */
    private final PoiMetadataBuilder metadataBuilder;

    public SettlementStructureBuilder() {
        this(new PoiMetadataBuilder());
    }

    public SettlementStructureBuilder(PoiMetadataBuilder metadataBuilder) {
        this.metadataBuilder = metadataBuilder;
    }

    public BuildResult build(
            SettlementPlan plan,
            BlockPos worldOrigin,
            String dimension,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        // A null city plan makes every ground plane use worldOrigin's Y, keeps road placement on,
        // and leaves the road plan descriptor null.
        return build(plan, worldOrigin, dimension, assets, null);
    }

    public BuildResult build(
            CityPlan cityPlan,
            String dimension,
            RuntimeAssetCatalog.Snapshot assets
    ) {
        // The city plan supplies both the settlement plan and the origin, and its presence enables
        // per-cell topSolidY heights and road plan metadata.
        return build(cityPlan.settlementPlan(), cityPlan.worldOrigin(), dimension, assets, cityPlan);
    }

    private BuildResult build(
            SettlementPlan plan,
            BlockPos worldOrigin,
            String dimension,
            RuntimeAssetCatalog.Snapshot assets,
            CityPlan cityPlan
    ) {
        // Later assets with an already-seen id replace earlier ones, because the maps are filled
        // with plain put calls.
        Map<String, RuntimeRoadAsset> plannerRoads = byRoadId(assets.plannerRoads());
        Map<String, RuntimeBuildingAsset> plannerBuildings = byBuildingId(assets.plannerBuildings());
        // The profile can be absent from the snapshot; then lot validation and frontage retreats
        // are skipped, and buildings are centred in their cells instead of placed against a road.
        RoadModels.RoadProfile roadProfile = assets.roadProfiles().get(plan.roadProfile());
        if (roadProfile != null) {
            // Runs before any placement or POI is produced, so it sees the plan exactly as given.
            BuildingLotOccupancy.validatePlacements(
                    plan.buildings(),
                    assets.plannerBuildings(),
                    plan.roadGraph(),
                    roadProfile,
                    plan.materializedLayoutVersion()
            );
        }
        // Retreats are keyed by plot id; a plot missing from this map is treated below as a
        // retreat of 0.
        Map<String, Integer> frontageRetreats = roadProfile == null
                ? Map.of()
                : BuildingPlacementLayout.frontageRetreats(
                        plan.buildings(),
                        assets.plannerBuildings(),
                        roadProfile
                );
        List<StructurePlacement> placements = new ArrayList<>();
        List<PoiRecord> pois = new ArrayList<>();
        // Counts buildings whose definition declares any trader anchor, to be compared after the
        // loop with the trader POIs actually produced.
        int selectedTraderBuildings = 0;

        // In BLUEPRINT_V3 terrain mode no road placements are emitted, but road-graph cells still
        // widen the settlement bounds later.
        if (cityPlan == null || cityPlan.terrainMode() != CityPlan.TerrainMode.BLUEPRINT_V3) {
            for (RoadPlacement road : plan.roads()) {
                RuntimeRoadAsset asset = required(plannerRoads, road.roadAssetId(), "ROAD planner asset");
                RoadDefinition definition = required(assets.roadDefinitions(), road.roadAssetId(), "ROAD definition");
                int groundPlaneY = cityPlan == null
                        ? worldOrigin.getY()
                        : cityPlan.topSolidY(road.cell());
                // The cell's minimum corner in world space, e.g. origin x 100, cell x 3 and cell
                // size 16 give x 148; the Y is the ground plane, not a cell offset.
                Geometry.BlockPosition cell = gridOrigin(
                        worldOrigin, road.cell().x(), road.cell().z(), plan.gridCellSize(), groundPlaneY
                );
                AssetTransform transform = new AssetTransform(road.rotation(), false);
                // Roads are aligned by their minimum corner to the cell, so addParts is given
                // (0,0,0) as the source origin rather than a definition origin.
                Geometry.BlockPosition target = PlacementGeometry.minAlignedRoadOrigin(
                        cell.x(), groundPlaneY, cell.z(), definition, transform
                );
                addParts(
                        placements,
                        StructurePlacement.Kind.ROAD,
                        road.roadAssetId(),
                        asset.structureParts(),
                        definition.structureParts().stream().map(part -> part.bounds()).toList(),
                        new Geometry.BlockPosition(0, 0, 0),
                        target,
                        transform,
                        road.placementSeed()
                );
            }
        }
        // Buildings are handled in plan order, and each one appends its parts and exactly one POI,
        // so pois lines up with plan.buildings().
        for (BuildingPlacement building : plan.buildings()) {
            RuntimeBuildingAsset asset = required(plannerBuildings, building.buildingAssetId(), "BUILDING planner asset");
            BuildingDefinition definition = required(
                    assets.buildingDefinitions(),
                    building.buildingAssetId(),
                    "BUILDING definition"
            );
            if (!definition.traderAnchors().isEmpty()) {
                selectedTraderBuildings++;
            }
            int groundPlaneY = cityPlan == null
                    ? worldOrigin.getY()
                    : cityPlan.topSolidY(building.plot().cell());
            AssetTransform transform = new AssetTransform(building.rotation(), building.mirror());
            Geometry.BlockPosition cell = gridOrigin(
                    worldOrigin,
                    building.plot().cell().x(),
                    building.plot().cell().z(),
                    plan.gridCellSize(),
                    groundPlaneY
            );
            Geometry.BlockPosition target;
            if (roadProfile == null) {
                target = PlacementGeometry.centeredBuildingOrigin(
                        cell.x(), groundPlaneY, cell.z(), plan.gridCellSize(), definition, transform
                );
            } else {
                // The building is first placed against its frontage road, then pushed back from
                // that frontage by the plot's retreat distance.
                target = PlacementGeometry.roadAdjacentBuildingOrigin(
                        cell.x(),
                        groundPlaneY,
                        cell.z(),
                        plan.gridCellSize(),
                        definition,
                        transform,
                        building.plot().frontage(),
                        roadProfile
                );
                target = BuildingPlacementLayout.retreat(
                        target,
                        building.plot().frontage(),
                        frontageRetreats.getOrDefault(building.plot().id(), 0)
                );
            }
            addParts(
                    placements,
                    StructurePlacement.Kind.BUILDING,
                    building.buildingAssetId(),
                    asset.structureParts(),
                    definition.structureParts().stream().map(part -> part.bounds()).toList(),
                    definition.origin(),
                    target,
                    transform,
                    building.placementSeed()
            );
            // The POI is built from the same target and transform as the parts, so its position
            // and orientation match the placed structure.
            pois.add(metadataBuilder.build(
                    plan.settlementId(),
                    building.plot().id(),
                    dimension,
                    definition,
                    target,
                    transform,
                    building.placementSeed()
            ));
        }
        // A POI counts as a trader POI only when its traderAnchor is non-null.
        List<PoiRecord> traderPois = pois.stream().filter(poi -> poi.traderAnchor() != null).toList();
        // Layout version 8 allows zero or one trader building, and the anchors must yield exactly
        // one POI per selected building. Any other version requires exactly one trader POI for
        // every size except OUTPOST, and leaves outposts unchecked.
        if (plan.cityLayout().layoutVersion() == 8) {
            if (selectedTraderBuildings > 1) {
                throw new IllegalStateException(plan.actualSize() + " C3 plan selects "
                        + selectedTraderBuildings + " trader buildings; at most one is allowed");
            }
            if (traderPois.size() != selectedTraderBuildings) {
                throw new IllegalStateException(plan.actualSize() + " C3 plan selected "
                        + selectedTraderBuildings + " trader buildings but produced "
                        + traderPois.size() + " transformed trader POIs");
            }
        } else if (plan.actualSize() != SettlementSize.OUTPOST && traderPois.size() != 1) {
            throw new IllegalStateException(plan.actualSize()
                    + " plan must have exactly one transformed trader POI, found " + traderPois.size());
        }
        // The first trader POI's id when there is one, otherwise null, which is the normal outcome
        // for a version-8 plan or outpost without a trader.
        UUID traderPoi = traderPois.isEmpty() ? null : traderPois.getFirst().poiUuid();
        RoadPlanDescriptor roadPlan = cityPlan == null
                ? null
                : RoadPlanMetadataBuilder.build(cityPlan, dimension);
        // Bounds are computed only now, because they depend on every POI and placement produced
        // above.
        SettlementRecord settlement = new SettlementRecord(
                plan.settlementId(),
                plan.actualSize(),
                dimension,
                settlementBounds(plan, worldOrigin, pois, placements),
                plan.seed(),
                pois.stream().map(PoiRecord::poiUuid).toList(),
                traderPoi,
                roadPlan
        );
        return new BuildResult(placements, pois, settlement);
    }

    public void commitMetadata(SettlementApi api, BuildResult result) {
        // POIs are registered before the settlement record that lists their ids.
        result.pois().forEach(api::registerPoi);
        api.registerSettlement(result.settlement());
    }

    public List<ResolvedPlacement> resolveTemplates(
            StructureTemplateManager manager,
            BuildResult result
    ) {
        // The result keeps placement order, one ResolvedPlacement per placement, and each template
        // comes from the shared StructureTemplateCache.
        return result.placements().stream()
                .map(placement -> new ResolvedPlacement(
                        placement, StructureTemplateCache.get().find(manager, placement.templateId())
                ))
                .toList();
    }

    /**
     * Same as the other overload, except that the catalog hash is passed to the cache lookup along
     * with the manager.
     */
    public List<ResolvedPlacement> resolveTemplates(
            String catalogHash,
            StructureTemplateManager manager,
            BuildResult result
    ) {
        return result.placements().stream()
                .map(placement -> new ResolvedPlacement(
                        placement, StructureTemplateCache.get().find(catalogHash, manager, placement.templateId())
                ))
                .toList();
    }

    /**
     * Template parts and definition part bounds are paired by index. Each part's minimum corner
     * and full bounds are moved from the source origin to the target origin under the transform,
     * and the transform's rotation and mirror flag are mapped to Minecraft values. Each part gets
     * its own seed, the asset seed XOR the part index, e.g. seed 10 gives 10, 11 and 8 for parts
     * 0, 1 and 2.
     */
    private static void addParts(
            List<StructurePlacement> output,
            StructurePlacement.Kind kind,
            String assetId,
            List<TemplatePart> templateParts,
            List<Geometry.Bounds> sourcePartBounds,
            Geometry.BlockPosition sourceAssetOrigin,
            Geometry.BlockPosition targetAssetOrigin,
            AssetTransform transform,
            long seed
    ) {
        // Pairing is positional, so unequal counts would attach bounds to the wrong template; the
        // build fails here instead.
        if (templateParts.size() != sourcePartBounds.size()) {
            throw new IllegalStateException(assetId + " template/definition part count differs");
        }
        for (int index = 0; index < templateParts.size(); index++) {
            TemplatePart part = templateParts.get(index);
            Geometry.Bounds sourceBounds = sourcePartBounds.get(index);
            // The template is anchored at the transformed minimum corner of its source bounds,
            // while the box below holds the whole transformed part.
            Geometry.BlockPosition transformedPartOrigin = CoordinateTransform.transformAround(
                    sourceBounds.min(),
                    sourceAssetOrigin,
                    targetAssetOrigin,
                    transform
            );
            Geometry.Bounds transformedBounds = CoordinateTransform.transformAround(
                    sourceBounds,
                    sourceAssetOrigin,
                    targetAssetOrigin,
                    transform
            );
            output.add(new StructurePlacement(
                    kind, assetId, Identifier.parse(part.templateId()),
                    new BlockPos(transformedPartOrigin.x(), transformedPartOrigin.y(), transformedPartOrigin.z()),
                    new BlockBox(
                            transformedBounds.min().x(), transformedBounds.min().y(), transformedBounds.min().z(),
                            transformedBounds.max().x(), transformedBounds.max().y(), transformedBounds.max().z()
                    ), minecraftRotation(transform.rotation()), transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                    seed ^ index
            ));
        }
    }

    /**
     * Uses exact arithmetic, so an out-of-range cell index or size throws ArithmeticException
     * instead of wrapping, e.g. cell z -2 with size 16 and origin z 40 gives 8.
     */
    private static Geometry.BlockPosition gridOrigin(
            BlockPos origin,
            int cellX,
            int cellZ,
            int cellSize,
            int surfaceY
    ) {
        return new Geometry.BlockPosition(
                Math.addExact(origin.getX(), Math.multiplyExact(cellX, cellSize)),
                surfaceY,
                Math.addExact(origin.getZ(), Math.multiplyExact(cellZ, cellSize))
        );
    }

    /**
     * Maps the four quarter turns, counted from NORTH, to Minecraft rotations; WEST is a quarter
     * turn counterclockwise.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Starts from a box at the origin that is two blocks tall in Y, then widens it to cover each
     * road-graph cell's full square, each POI's property bounds and each placement's world bounds.
     * The result therefore always contains the origin, even when nothing was placed.
     */
    private static BlockBox settlementBounds(
            SettlementPlan plan, BlockPos origin, List<PoiRecord> pois, List<StructurePlacement> placements
    ) {
        int minX = origin.getX();
        int minY = origin.getY();
        int minZ = origin.getZ();
        int maxX = origin.getX();
        int maxY = origin.getY() + 1;
        int maxZ = origin.getZ();
        // Each road cell spans cellSize blocks from its corner, e.g. cell x -2 with size 16 and
        // origin x 0 covers x -32 to -17.
        for (GridPos road : plan.roadGraph().cells()) {
            int x = origin.getX() + road.x() * plan.gridCellSize();
            int z = origin.getZ() + road.z() * plan.gridCellSize();
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x + plan.gridCellSize() - 1);
            maxZ = Math.max(maxZ, z + plan.gridCellSize() - 1);
        }
        for (PoiRecord poi : pois) {
            minX = Math.min(minX, poi.propertyBounds().minX());
            minY = Math.min(minY, poi.propertyBounds().minY());
            minZ = Math.min(minZ, poi.propertyBounds().minZ());
            maxX = Math.max(maxX, poi.propertyBounds().maxX());
            maxY = Math.max(maxY, poi.propertyBounds().maxY());
            maxZ = Math.max(maxZ, poi.propertyBounds().maxZ());
        }
        for (StructurePlacement placement : placements) {
            minX = Math.min(minX, placement.worldBounds().minX());
            minY = Math.min(minY, placement.worldBounds().minY());
            minZ = Math.min(minZ, placement.worldBounds().minZ());
            maxX = Math.max(maxX, placement.worldBounds().maxX());
            maxY = Math.max(maxY, placement.worldBounds().maxY());
            maxZ = Math.max(maxZ, placement.worldBounds().maxZ());
        }
        return new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static Map<String, RuntimeRoadAsset> byRoadId(List<RuntimeRoadAsset> assets) {
        Map<String, RuntimeRoadAsset> result = new HashMap<>();
        assets.forEach(asset -> result.put(asset.id(), asset));
        return result;
    }

    private static Map<String, RuntimeBuildingAsset> byBuildingId(List<RuntimeBuildingAsset> assets) {
        Map<String, RuntimeBuildingAsset> result = new HashMap<>();
        assets.forEach(asset -> result.put(asset.id(), asset));
        return result;
    }

    /**
     * Throws an IllegalStateException naming the kind and id when the id is absent or mapped to
     * null, so the build stops at the first missing asset.
     */
    private static <T> T required(Map<String, T> map, String id, String type) {
        T value = map.get(id);
        if (value == null) {
            throw new IllegalStateException(type + " is missing: " + id);
        }
        return value;
    }

    /**
     * Holds everything a build produced; the placement and POI lists are unmodifiable copies, so
     * later changes to the builder's working lists cannot affect it.
     */
    public record BuildResult(
            List<StructurePlacement> placements,
            List<PoiRecord> pois,
            SettlementRecord settlement
    ) {
        public BuildResult {
            placements = List.copyOf(placements);
            pois = List.copyOf(pois);
        }
    }

    /**
     * Pairs a placement with the template found for its template id, kept as an Optional.
     */
    public record ResolvedPlacement(
            StructurePlacement placement,
            Optional<StructureTemplate> template
    ) {
    }
}
