/*
 * Validates and derives where a building's property lands relative to the exact road grid. The
 * resolve overloads turn a plot, rotation and mirror flag into a road-adjacent origin. They
 * transform the asset's property envelope and connectors, check each connector against the road
 * graph and profile, and return the grid cells the property privately occupies. validatePlacements
 * replays resolve over a whole planner result, comparing recomputed occupancy with persisted cells
 * and rejecting duplicate plots, over-used assets and overlapping properties. Cell sets returned
 * here are sorted by GridPos order and unmodifiable, so they compare equal whatever the input
 * order.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;
import de.quavero.settlements.runtime.planner.RoadNetworkPlanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Transforms structure coverage, while building lots remain exact road-grid cells.
 */
public final class BuildingLotOccupancy {
    private BuildingLotOccupancy() {
    }

    /**
     * Resolves the transformed property envelope against the selected profile and exact road graph.
     */
    public static Resolved resolve(
            RuntimeBuildingAsset asset,
            BuildingPlacement placement,
            RoadGraph roadGraph,
            RoadModels.RoadProfile profile
    ) {
        Objects.requireNonNull(placement, "placement");
        // Delegates with the placement's own plot, rotation and mirror flag; the asset, road graph
        // and profile are null-checked by the other overload.
        return resolve(asset, placement.plot(), placement.rotation(), placement.mirror(), roadGraph, profile);
    }

    /**
     * Resolves a placement candidate from its plot, rotation and mirror flag.
     */
    public static Resolved resolve(
            RuntimeBuildingAsset asset,
            Plot plot,
            QuarterRotation rotation,
            boolean mirror,
            RoadGraph roadGraph,
            RoadModels.RoadProfile profile
    ) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(plot, "plot");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(roadGraph, "roadGraph");
        Objects.requireNonNull(profile, "profile");
        // A plot must be exactly one square road-grid cell; for example, with a 16-block grid a 16
        // by 32 plot is rejected before any geometry runs.
        if (plot.widthBlocks() != profile.gridCellSize() || plot.depthBlocks() != profile.gridCellSize()) {
            throw new IllegalArgumentException(
                    "plot " + plot.id() + " does not use road-profile grid " + profile.gridCellSize()
            );
        }
        int grid = profile.gridCellSize();
        // Converts cell coordinates to the cell's minimum block corner, and multiplyExact throws
        // ArithmeticException instead of wrapping for huge cell indices; for example, cell x -3 on
        // grid 16 gives block x -48.
        int cellMinX = Math.multiplyExact(plot.cell().x(), grid);
        int cellMinZ = Math.multiplyExact(plot.cell().z(), grid);
        // The origin is computed at y 0, so only the horizontal position is derived from the plot.
        BlockPosition targetOrigin = PlacementGeometry.roadAdjacentBuildingOrigin(
                cellMinX,
                0,
                cellMinZ,
                grid,
                asset,
                plot,
                rotation,
                mirror,
                profile
        );
        Bounds property = asset.resolvePropertyBounds(targetOrigin, rotation, mirror);
        // Every grid cell the transformed property touches, road cells included; road cells are
        // stripped later to get private occupancy.
        Set<GridPos> propertyCells = cellsIntersecting(property, grid);
        // The road cell directly in front of the plot on its frontage side.
        GridPos primaryRoadCell = plot.cell().offset(plot.frontage());
        LinkedHashSet<GridPos> connectorRoadCells = new LinkedHashSet<>();

        // Assets without an authored road connector fall back to the plot's frontage cell.
        if (!asset.roadConnector().authored()) {
            connectorRoadCells.add(primaryRoadCell);
        } else {
            List<BuildingRoadConnector.Transformed> transformedConnectors =
                    asset.resolveRoadConnectors(targetOrigin, rotation, mirror);
            // Transformed connectors are paired with authored ones by index, so the two lists must
            // line up one to one.
            if (transformedConnectors.size() != asset.roadConnectors().size()) {
                throw new IllegalStateException("road connector snapshot drifted for " + asset.id());
            }
            for (int index = 0; index < transformedConnectors.size(); index++) {
                BuildingRoadConnector authored = asset.roadConnectors().get(index);
                BuildingRoadConnector.Transformed connector = transformedConnectors.get(index);
                // The rotation check uses the authored connector, and any single connector that
                // forbids the rotation rejects the whole placement.
                if (!authored.allows(rotation)) {
                    throw new IllegalStateException(
                            "connector " + connector.connectorId()
                                    + " of " + asset.id()
                                    + " disallows rotation " + rotation
                    );
                }
                // A blank required profile means the connector accepts any road profile.
                if (!connector.requiredRoadProfile().isBlank()
                        && !connector.requiredRoadProfile().equals(profile.profileId())) {
                    throw new IllegalStateException(
                            "connector " + connector.connectorId()
                                    + " of " + asset.id()
                                    + " requires road profile " + connector.requiredRoadProfile()
                    );
                }
                // North- and south-facing connectors run along the property's width, and east- and
                // west-facing ones run along its depth; for example, an east connector on a
                // property 12 wide and 9 deep gets a span of 9.
                int frontageSpan = connector.side() == CardinalDirection.NORTH
                        || connector.side() == CardinalDirection.SOUTH
                        ? property.dimensions().width()
                        : property.dimensions().depth();
                if (connector.requiredLotWidth() > frontageSpan) {
                    throw new IllegalStateException(
                            "connector " + connector.connectorId()
                                    + " of " + asset.id()
                                    + " requires frontage width " + connector.requiredLotWidth()
                                    + " but transformed property provides " + frontageSpan
                    );
                }
                // The planner must find a road cell aligned with the connector's transformed
                // position and side, or the placement fails.
                GridPos connectorRoadCell = RoadNetworkPlanner.roadCellForConnector(
                        roadGraph,
                        connector.position(),
                        connector.side(),
                        profile
                ).orElseThrow(() -> new IllegalStateException(
                        "connector " + connector.connectorId() + " of " + asset.id()
                                + " has no aligned public-road corridor"
                ));
                // The first connector is treated as primary: it must face the plot's frontage and
                // reach exactly the frontage road cell, while later connectors may reach other
                // road cells.
                if (index == 0 && (!connectorRoadCell.equals(primaryRoadCell)
                        || connector.side() != plot.frontage())) {
                    throw new IllegalStateException(
                            "primary connector " + connector.connectorId()
                                    + " of " + asset.id()
                                    + " does not resolve to plot frontage " + plot.id()
                    );
                }
                connectorRoadCells.add(connectorRoadCell);
            }
        }

        // Private occupancy is the property's cells minus any road-graph cells, sorted so it can
        // be compared with persisted occupancy by plain equality.
        LinkedHashSet<GridPos> privateCells = new LinkedHashSet<>(propertyCells);
        privateCells.removeAll(roadGraph.cells());
        Set<GridPos> occupiedCells = immutableOrdered(privateCells);
        // The plot's own cell must survive the road subtraction, which ensures the property really
        // covers the lot it was planned on.
        if (!occupiedCells.contains(plot.cell())) {
            throw new IllegalStateException(
                    "property of " + asset.id()
                            + " does not occupy its road-facing anchor " + plot.cell()
                            + "; property=" + property
            );
        }
        // Road cells removed from occupancy may still be partly covered by the property, so this
        // checks that the property stays off their actual corridor strips.
        requireClearOfRoadCorridors(asset.id(), property, propertyCells, roadGraph, profile);
        return new Resolved(targetOrigin, property, occupiedCells);
    }

    /**
     * Validates a complete planner result against the current materialized layout version.
     */
    public static void validatePlacements(
            List<BuildingPlacement> placements,
            List<RuntimeBuildingAsset> assets,
            RoadGraph roadGraph,
            RoadModels.RoadProfile profile
    ) {
        // Defaults to materialized layout version 8, the only version accepted besides those the
        // frozen legacy catalog supports.
        validatePlacements(placements, assets, roadGraph, profile, 8);
    }

    /**
     * Validates persisted placements for the requested materialized layout version.
     */
    public static void validatePlacements(
            List<BuildingPlacement> placements,
            List<RuntimeBuildingAsset> assets,
            RoadGraph roadGraph,
            RoadModels.RoadProfile profile,
            int materializedLayoutVersion
    ) {
        Objects.requireNonNull(placements, "placements");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(roadGraph, "roadGraph");
        Objects.requireNonNull(profile, "profile");
        boolean frozenLegacy =
                FrozenLegacyCityAssetCatalog.supports(materializedLayoutVersion);
        if (materializedLayoutVersion != 8 && !frozenLegacy) {
            throw new IllegalArgumentException(
                    "unsupported materialized layout version " + materializedLayoutVersion
            );
        }
        // Legacy versions first require the asset list to match the catalog's planner projection.
        if (frozenLegacy) {
            FrozenLegacyCityAssetCatalog.requirePlannerProjection(assets);
        }
        // Asset ids must be unique; a duplicate throws before any placement is examined.
        Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            if (assetsById.put(asset.id(), asset) != null) {
                throw new IllegalArgumentException(
                        "duplicate building planner asset " + asset.id()
                );
            }
        }
        HashSet<String> selectedAssetIds = new HashSet<>();
        Map<String, Integer> selectedAssetUses = new HashMap<>();
        HashSet<String> selectedPlotIds = new HashSet<>();
        List<AcceptedProperty> acceptedProperties = new ArrayList<>(placements.size());
        // Placements are processed in plot-id order, so validation and the first error it reports
        // do not depend on the order of the input list.
        for (BuildingPlacement placement : placements.stream()
                .sorted(Comparator.comparing(value -> value.plot().id()))
                .toList()) {
            // Legacy layouts may reuse an asset across plots, but the per-settlement cap below
            // still applies in both modes.
            if (!selectedAssetIds.add(placement.buildingAssetId()) && !frozenLegacy) {
                throw new IllegalStateException(
                        "building asset selected more than once: "
                                + placement.buildingAssetId()
                );
            }
            if (!selectedPlotIds.add(placement.plot().id())) {
                throw new IllegalStateException(
                        "multiple buildings use plot " + placement.plot().id()
                );
            }
            RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
            if (asset == null) {
                throw new IllegalStateException(
                        "missing building planner asset " + placement.buildingAssetId()
                );
            }
            // merge counts uses per asset id; for example, with maxPerSettlement 2, the third
            // placement of the same asset reaches 3 and throws.
            int uses = selectedAssetUses.merge(asset.id(), 1, Integer::sum);
            if (uses > asset.maxPerSettlement()) {
                throw new IllegalStateException(
                        "building asset exceeds max_per_settlement: "
                                + asset.id() + " " + uses + "/" + asset.maxPerSettlement()
                );
            }
            Resolved resolved = resolve(asset, placement, roadGraph, profile);
            // Persisted cells must equal freshly resolved ones, so any change in road graph,
            // profile or asset geometry that alters coverage since the cells were persisted fails
            // here.
            if (!resolved.occupiedCells().equals(placement.occupiedCells())) {
                throw new IllegalStateException(
                        "persisted occupied cells drifted for plot "
                                + placement.plot().id()
                                + ": " + placement.occupiedCells()
                                + " != " + resolved.occupiedCells()
                );
            }
            // Each new property is compared with every property accepted before it, so cost grows
            // quadratically with the number of placements; bounds that merely touch count as
            // overlap.
            for (AcceptedProperty accepted : acceptedProperties) {
                if (horizontalIntersects(accepted.bounds(), resolved.propertyBounds())) {
                    throw new IllegalStateException(
                            "property of plot " + placement.plot().id()
                                    + " intersects property of plot " + accepted.plotId()
                    );
                }
            }
            // Only properties that passed every check are recorded for later overlap tests.
            acceptedProperties.add(new AcceptedProperty(placement.plot().id(), resolved.propertyBounds()));
        }
    }

    /**
     * Returns every lot intersected by horizontal bounds, sorted in grid-position order.
     */
    public static Set<GridPos> cellsIntersecting(Bounds bounds, int gridCellSize) {
        Objects.requireNonNull(bounds, "bounds");
        if (gridCellSize <= 0) {
            throw new IllegalArgumentException("grid cell size must be positive");
        }
        // floorDiv rounds toward negative infinity, so negative coordinates land in the right cell
        // and the inclusive max is handled; for example, grid 16 with x from -1 to 17 yields cells
        // -1 through 1, three columns.
        int minimumX = Math.floorDiv(bounds.min().x(), gridCellSize);
        int maximumX = Math.floorDiv(bounds.max().x(), gridCellSize);
        int minimumZ = Math.floorDiv(bounds.min().z(), gridCellSize);
        int maximumZ = Math.floorDiv(bounds.max().z(), gridCellSize);
        // Computed in long with multiplyExact so huge bounds cannot wrap before the cap check.
        long cellCount = Math.multiplyExact(
                (long) maximumX - minimumX + 1L,
                (long) maximumZ - minimumZ + 1L
        );
        // Caps enumeration at 16384 cells; for example, an area of 129 by 128 cells (16512) is
        // rejected.
        if (cellCount > 16384L) {
            throw new IllegalArgumentException(
                    "building property occupies too many grid cells: " + cellCount
            );
        }
        // After the cap the count fits an int capacity.
        ArrayList<GridPos> ordered = new ArrayList<>((int) cellCount);
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                ordered.add(new GridPos(x, z));
            }
        }
        // immutableOrdered re-sorts by GridPos ordering, which need not match this x-then-z loop
        // order.
        return immutableOrdered(ordered);
    }

    /**
     * Packs x into the high 32 bits and z, masked to unsigned, into the low 32 bits, giving one
     * distinct long per cell; without the mask a negative z would sign-extend over x. For example,
     * (1, -1) becomes 0x1_FFFF_FFFF.
     */
    public static long cellKey(GridPos cell) {
        Objects.requireNonNull(cell, "cell");
        return ((long) cell.x() << 32) ^ (cell.z() & 0xFFFF_FFFFL);
    }

    /**
     * Tests the property bounds against the paved-and-sidewalk corridor of each road cell the
     * property overlaps, not against whole road cells.
     */
    private static void requireClearOfRoadCorridors(
            String assetId,
            Bounds property,
            Set<GridPos> propertyCells,
            RoadGraph roadGraph,
            RoadModels.RoadProfile profile
    ) {
        int grid = profile.gridCellSize();
        // The corridor width is the road plus both sidewalks, centred in the cell; for example,
        // grid 16, road 4 and sidewalks 1 and 1 give width 6, corridorMin 5 and corridorMax 10.
        int corridorWidth = Math.addExact(
                profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight())
        );
        int corridorMin = (grid - corridorWidth) / 2;
        int corridorMax = corridorMin + corridorWidth - 1;
        for (GridPos roadCell : propertyCells) {
            // Cells absent from the connection map are not road cells and are skipped.
            Set<CardinalDirection> connections = roadGraph.connections().get(roadCell);
            if (connections == null) {
                continue;
            }
            int cellMinX = Math.multiplyExact(roadCell.x(), grid);
            int cellMinZ = Math.multiplyExact(roadCell.z(), grid);
            // A road cell with no connections only blocks its centred square, for example blocks 5
            // to 10 on both axes within the cell.
            if (connections.isEmpty()) {
                requireNoIntersection(
                        assetId,
                        property,
                        roadCell,
                        cellMinX + corridorMin,
                        cellMinZ + corridorMin,
                        cellMinX + corridorMax,
                        cellMinZ + corridorMax
                );
                continue;
            }
            // Each connection adds an arm from the centre square to the cell edge on that side:
            // NORTH and WEST reach the cell's minimum z and x, and SOUTH and EAST reach its
            // maximum. Arms combine, so a cell connected north and south is blocked across its
            // full z extent within the corridor columns.
            for (CardinalDirection direction : connections) {
                switch (direction) {
                    case NORTH -> requireNoIntersection(
                            assetId,
                            property,
                            roadCell,
                            cellMinX + corridorMin,
                            cellMinZ,
                            cellMinX + corridorMax,
                            cellMinZ + corridorMax
                    );
                    case SOUTH -> requireNoIntersection(
                            assetId,
                            property,
                            roadCell,
                            cellMinX + corridorMin,
                            cellMinZ + corridorMin,
                            cellMinX + corridorMax,
                            cellMinZ + grid - 1
                    );
                    case EAST -> requireNoIntersection(
                            assetId,
                            property,
                            roadCell,
                            cellMinX + corridorMin,
                            cellMinZ + corridorMin,
                            cellMinX + grid - 1,
                            cellMinZ + corridorMax
                    );
                    case WEST -> requireNoIntersection(
                            assetId,
                            property,
                            roadCell,
                            cellMinX,
                            cellMinZ + corridorMin,
                            cellMinX + corridorMax,
                            cellMinZ + corridorMax
                    );
                }
            }
        }
    }

    private static void requireNoIntersection(
            String assetId,
            Bounds property,
            GridPos roadCell,
            int minimumX,
            int minimumZ,
            int maximumX,
            int maximumZ
    ) {
        // Inclusive overlap on x and z only: sharing a single block coordinate counts as
        // intersection, and the vertical extent is ignored.
        if (property.max().x() >= minimumX
                && maximumX >= property.min().x()
                && property.max().z() >= minimumZ
                && maximumZ >= property.min().z()) {
            throw new IllegalStateException(
                    "property of " + assetId
                            + " intersects public-road corridor at " + roadCell
            );
        }
    }

    /**
     * Same inclusive x/z test as requireNoIntersection; for example, max x 15 overlaps min x 15
     * but not min x 16.
     */
    private static boolean horizontalIntersects(Bounds first, Bounds second) {
        return first.max().x() >= second.min().x()
                && second.max().x() >= first.min().x()
                && first.max().z() >= second.min().z()
                && second.max().z() >= first.min().z();
    }

    /**
     * Sorts by GridPos natural order and collapses duplicates, so equal cell collections always
     * produce equal sets that iterate identically.
     */
    private static Set<GridPos> immutableOrdered(Iterable<GridPos> source) {
        ArrayList<GridPos> ordered = new ArrayList<>();
        source.forEach(ordered::add);
        ordered.sort(GridPos::compareTo);
        return Collections.unmodifiableSet(new LinkedHashSet<>(ordered));
    }

    /**
     * Result of resolve: the building origin, the transformed property bounds and the privately
     * occupied cells.
     */
    public record Resolved(BlockPosition targetOrigin, Bounds propertyBounds, Set<GridPos> occupiedCells) {
        public Resolved {
            Objects.requireNonNull(targetOrigin, "targetOrigin");
            Objects.requireNonNull(propertyBounds, "propertyBounds");
            // The compact constructor copies, sorts and wraps occupiedCells, so later changes to
            // the caller's collection do not reach the record and the order is canonical.
            occupiedCells = immutableOrdered(
                    Objects.requireNonNull(occupiedCells, "occupiedCells")
            );
            // Empty occupancy is rejected here as well, apart from resolve's anchor check.
            if (occupiedCells.isEmpty()) {
                throw new IllegalArgumentException("building lot occupancy is empty");
            }
        }
    }

    /**
     * Keeps the plot id with its bounds so overlap errors can name the conflicting plot.
     */
    private record AcceptedProperty(String plotId, Bounds bounds) {
    }
}
