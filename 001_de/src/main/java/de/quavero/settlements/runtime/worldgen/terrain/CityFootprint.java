/*
 * Turns a settlement plan into a flat list of rectangular terrain regions plus one rectangle
 * enclosing them all. build validates building placements first, then adds road arms per planned
 * road cell, one lot region and an optional POI region per building, and finally access-road
 * regions from addAccessRegions. addAccessRegions also returns links from each access segment's
 * road cell to its owning plot cell. The record constructor copies the regions, rejects an empty
 * footprint or a non-positive grid size, and sorts the links by segment id.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.RoadPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.BuildingPlacementLayout;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Compilation of one settlement plan into road, lot, POI, and access regions.
 */
public record CityFootprint(
    List<RegionSpec> regions, TerrainRegion.Rect bounds,
    int gridCellSize,
    List<AccessHeightLink> accessHeightLinks
) {

    public CityFootprint {
        // List.copyOf throws on a null list or a null element and returns an immutable copy.
        regions = List.copyOf(regions);
        if (regions.isEmpty()) throw new IllegalArgumentException("city footprint is empty");
        Objects.requireNonNull(bounds, "bounds");
        if (gridCellSize <= 0) throw new IllegalArgumentException("grid cell size must be positive");
        // Null links mean none; otherwise they are sorted by segment id so stored order does not
        // depend on plan order, and toList returns an unmodifiable list.
        accessHeightLinks = accessHeightLinks == null ? List.of() : accessHeightLinks.stream()
            .sorted(Comparator.comparing(AccessHeightLink::segmentId))
            .toList();
    }

    /**
     * For callers without access segments; the same as passing an empty link list.
     */
    public CityFootprint(
        List<RegionSpec> regions, TerrainRegion.Rect bounds,
        int gridCellSize
    ) {
        this(regions, bounds, gridCellSize, List.of());
    }

    public static CityFootprint build(
        SettlementPlan plan,
        RuntimeAssetCatalog.Snapshot assets, int lotSizeBlocks
    ) {
        // Rejects a non-positive lot size before any lookup.
        if (lotSizeBlocks <= 0) {
            throw new IllegalArgumentException("legacy lot size must be positive");
        }
        List<RegionSpec> regions = new ArrayList<>();
        int grid = plan.gridCellSize();
        // The profile fixes the corridor width and feeds placement validation and origin math, so
        // a missing profile stops the build.
        RoadModels.RoadProfile profile = assets.roadProfiles().get(plan.roadProfile());
        if (profile == null) throw new IllegalStateException("missing road profile " + plan.roadProfile());
        // Placements are validated before any region is built, so an invalid plan fails without
        // partial output.
        BuildingLotOccupancy.validatePlacements(
            plan.buildings(), assets.plannerBuildings(),
            plan.roadGraph(), profile,
            plan.materializedLayoutVersion()
        );

        // A road region covers the road surface plus both sidewalks, centered
        // in its grid cell. Cells without connections get a single center region.
        int corridorWidth = Math.addExact(profile.roadWidth(), Math.addExact(
            profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        // Centers the corridor in the cell, with integer division putting an odd leftover block on
        // the max side. Example: grid 16, road 5, sidewalks 2 and 2 give width 9, corridorMin 3
        // and corridorMax 11, leaving 3 blocks before and 4 after.
        int corridorMin = (grid - corridorWidth) / 2;
        int corridorMax = corridorMin + corridorWidth - 1;
        // Computed once for all buildings and looked up by plot id below; a plot absent from the
        // map retreats 0 blocks.
        var frontageRetreats = BuildingPlacementLayout.frontageRetreats(
            plan.buildings(), assets.plannerBuildings(), profile);
        for (RoadPlacement road : plan.roads()) {
            // Cell origin in blocks; multiplyExact throws on overflow rather than wrapping.
            int minX = Math.multiplyExact(road.cell().x(), grid);
            int minZ = Math.multiplyExact(road.cell().z(), grid);
            var connections = plan.roadGraph().connections().get(road.cell());
            // A road cell with no graph entry or an empty set gets only the corridor square at the
            // cell center.
            if (connections == null || connections.isEmpty()) {
                regions.add(roadRegion(road.cell(), "center",
                    minX + corridorMin, minZ + corridorMin,
                    minX + corridorMax, minZ + corridorMax));
                continue;
            }
            for (CardinalDirection direction : connections) {
                // Each arm runs from the center square to the cell edge in its direction, so a
                // cell's arms overlap in that square. Example: grid 16, cell (2,1), corridor
                // 3..11: north spans x 35..43, z 16..27; east spans x 35..47, z 19..27.
                TerrainRegion.Rect arm = switch (direction) {
                case NORTH -> new TerrainRegion.Rect(minX + corridorMin, minZ,
                    minX + corridorMax, minZ + corridorMax);
                    case EAST -> new TerrainRegion.Rect(minX + corridorMin, minZ + corridorMin,
                        minX + grid - 1, minZ + corridorMax);
                    case SOUTH -> new TerrainRegion.Rect(minX + corridorMin, minZ + corridorMin,
                        minX + corridorMax, minZ + grid - 1);
                    case WEST -> new TerrainRegion.Rect(minX, minZ + corridorMin,
                        minX + corridorMax, minZ + corridorMax);
                };
                // Id is road:x:z plus the lowercased direction, e.g. road:2:1:north.
                regions.add(new RegionSpec("road:" + road.cell().x() + ":" + road.cell().z() + ":"
                    + direction.name().toLowerCase(Locale.ROOT), TerrainRegion.Kind.ROAD, arm, road.cell(), false));
            }
        }
        for (var placement : plan.buildings()) {
            BuildingDefinition definition = assets.buildingDefinitions().get(placement.buildingAssetId());
            if (definition == null) throw new IllegalStateException("missing building definition " + placement.buildingAssetId());
            var transform = new AssetTransform(placement.rotation(), placement.mirror());
            int cellX = Math.multiplyExact(placement.plot().cell().x(), grid);
            int cellZ = Math.multiplyExact(placement.plot().cell().z(), grid);
            // Origin starts at the plot cell's corner at y 0, placed against the road on the
            // frontage side, then is moved back by the plot's retreat.
            var origin = PlacementGeometry.roadAdjacentBuildingOrigin(
                cellX, 0, cellZ, grid, definition, transform,
                placement.plot().frontage(), profile
            );
            origin = BuildingPlacementLayout.retreat(
                origin, placement.plot().frontage(),
                frontageRetreats.getOrDefault(placement.plot().id(), 0)
            );
            // Property, model and mission bounds are each mapped from the definition's coordinates
            // around its origin onto the placed origin with the same rotation and mirror.
            var propertyBounds = CoordinateTransform.transformAround(
                definition.propertyBounds(), definition.origin(), origin, transform);
            var property = rect(propertyBounds);
            var modelBounds = CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), origin, transform);
            // The lot covers the union of property and model bounds, so a model overhanging its
            // property still lies inside the lot; rect drops the y extent.
            var lot = enclosing(property, rect(modelBounds));
            var lotCell = placement.plot().cell();
            // Only lot regions request full column validation; road, POI and access regions pass
            // false.
            regions.add(new RegionSpec("lot:" + placement.plot().id(), TerrainRegion.Kind.LOT, lot, lotCell, true));
            var mission = CoordinateTransform.transformAround(definition.missionBounds(),
                definition.origin(), origin, transform);
            var missionRect = rect(mission);
            // Testing the two corners suffices for axis-aligned rectangles: both inside means the
            // whole mission rectangle is inside.
            if (!lot.contains(missionRect.minX(), missionRect.minZ())
                    || !lot.contains(missionRect.maxX(), missionRect.maxZ())) {
                // Mission bounds reaching outside the lot get their own POI region.
                regions.add(new RegionSpec("poi:" + placement.plot().id(),
                    TerrainRegion.Kind.POI, missionRect, lotCell, false));
            }
        }
        // Access segments add road regions and link each road cell to its lot cell.
        var accessHeights = addAccessRegions(plan, regions);

        // Bounds are taken after access regions are added, so access surfaces outside other
        // regions widen the footprint.
        TerrainRegion.Rect bounds = TerrainRegion.Rect.enclosing(regions
            .stream().map(RegionSpec::bounds).toList());
        return new CityFootprint(regions, bounds, grid, accessHeights);
    }

    /**
     * Appends access regions to the caller's list in place and returns the matching links; with no
     * access segments it returns at once, without checking placements for duplicate plots.
     */
    static List<AccessHeightLink> addAccessRegions(
        SettlementPlan plan, List<RegionSpec> regions
    ) {
        RoadNetworkPlan roadNetwork = plan.roadNetwork();
        if (roadNetwork.accessSegments().isEmpty()) {
            return List.of();
        }
        Set<GridPos> publicRoadCells = plan.roadGraph().cells();
        // A second placement for the same plot throws instead of replacing the first.
        Map<String, BuildingPlacement> placementByPlot = new HashMap<>();
        for (BuildingPlacement placement : plan.buildings()) {
            BuildingPlacement previous = placementByPlot.put(
                placement.plot().id(), placement
            );
            if (previous != null) {
                throw new IllegalStateException("duplicate building placement for plot "
                    + placement.plot().id());
            }
        }
        List<AccessHeightLink> links = new ArrayList<>(
            roadNetwork.accessSegments().size()
        );
        // Each segment must name an existing public road cell, an existing plot, the asset placed
        // on that plot, and a lot cell among that plot's occupied cells. The first failed check
        // throws; regions from earlier segments stay in the list.
        for (RoadNetworkPlan.AccessSegment access : roadNetwork.accessSegments()) {
            if (!publicRoadCells.contains(access.roadCell())) {
                throw new IllegalStateException("access " + access.segmentId()
                    + " references missing public road cell " + access.roadCell());
            }
            BuildingPlacement owner = placementByPlot.get(access.plotId());
            if (owner == null) {
                throw new IllegalStateException("access " + access.segmentId()
                    + " references missing building plot " + access.plotId());
            }
            if (!owner.buildingAssetId().equals(access.buildingAssetId())) {
                throw new IllegalStateException("access " + access.segmentId()
                    + " asset " + access.buildingAssetId()
                    + " does not own plot " + access.plotId());
            }
            if (!owner.occupiedCells().contains(access.lotCell())) {
                throw new IllegalStateException("access " + access.segmentId()
                    + " references lot cell " + access.lotCell()
                    + " outside its owning plot " + access.plotId());
            }
            // One ROAD region per surface rectangle, e.g. the second rectangle of segment s gets
            // id access:s:1; its height cell is the road cell.
            for (int rectangleIndex = 0;
                    rectangleIndex < access.surfaceRectangles().size();
                    rectangleIndex++) {
                RoadNetworkPlan.BlockRect rectangle = access.surfaceRectangles()
                    .get(rectangleIndex);
                regions.add(new RegionSpec(
                    "access:" + access.segmentId() + ":" + rectangleIndex,
                    TerrainRegion.Kind.ROAD,
                    new TerrainRegion.Rect(
                        rectangle.minX(),
                        rectangle.minZ(),
                        rectangle.maxX(),
                        rectangle.maxZ()
                    ),
                    access.roadCell(),
                    false
                ));
            }
            // The link stores the owning plot's cell, which can differ from access.lotCell when
            // the plot occupies several cells.
            links.add(new AccessHeightLink(
                access.segmentId(), access.roadCell(), owner.plot().cell()
            ));
        }
        // Returned in segment order; the constructor later sorts by segment id.
        return List.copyOf(links);
    }

    /**
     * Id prefix shows the source (road:, lot:, poi:, access:); heightCell is the grid cell the
     * region is tied to, and fullColumnValidation is true only for lots built here.
     */
    public record RegionSpec(
        String id,
        TerrainRegion.Kind kind, TerrainRegion.Rect bounds, GridPos heightCell,
        boolean fullColumnValidation
    ) {

    }

    public record AccessHeightLink(
        String segmentId, GridPos roadCell, GridPos lotCell
    ) {

        /**
         * Rejects a null or blank id and null cells.
         */
        public AccessHeightLink {
            if (segmentId == null || segmentId.isBlank()) {
                throw new IllegalArgumentException("access height link needs a segment id");
            }
            Objects.requireNonNull(roadCell, "roadCell");
            Objects.requireNonNull(lotCell, "lotCell");
        }
    }

    private static RegionSpec roadRegion(GridPos cell, String suffix, int minX,
                                         int minZ, int maxX, int maxZ) {
        return new RegionSpec("road:" + cell.x() + ":" + cell.z() + ":" + suffix, TerrainRegion.Kind.ROAD,
            new TerrainRegion.Rect(minX, minZ, maxX, maxZ), cell, false);
    }

    /**
     * Projects bounds onto the XZ plane; y is dropped.
     */
    private static TerrainRegion.Rect rect(Geometry.Bounds bounds) {
        return new TerrainRegion.Rect(bounds.min().x(), bounds.min().z(),
            bounds.max().x(), bounds.max().z());
    }

    /**
     * Smallest rectangle covering both inputs.
     */
    private static TerrainRegion.Rect enclosing(TerrainRegion.Rect first, TerrainRegion.Rect second) {
        return new TerrainRegion.Rect(Math.min(first.minX(), second.minX()),
            Math.min(first.minZ(), second.minZ()),
            Math.max(first.maxX(), second.maxX()), Math.max(first.maxZ(), second.maxZ()));
    }
}
