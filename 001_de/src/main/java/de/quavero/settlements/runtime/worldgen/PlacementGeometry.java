/*
 * Computes the world origin at which a settlement asset must be placed so that its transformed
 * footprint lands in a grid cell. The placement calculations first transform the asset's bounds
 * around the zero origin to find where the footprint's minimum corner ends up. They then subtract
 * that corner from the wanted corner to get the origin. Road pieces are aligned to the cell's
 * minimum corner and buildings are centred in their cell. Road-adjacent buildings are centred,
 * pushed against the road corridor of the neighbouring cell, pulled back to touch their own cell,
 * and optionally slid so that a connector lies in the corridor. Most sums use Math's exact
 * operations, so overflow there throws ArithmeticException instead of wrapping.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.Plot;

import java.util.List;
import java.util.Objects;

/**
 * Stateless static helpers; every result is a block position for the asset's origin, not for its
 * footprint corner.
 */
public final class PlacementGeometry {
    /**
     * Reference origin used when transforming bounds, so that a transformed minimum can be read
     * directly as an offset from the origin.
     */
    private static final Geometry.BlockPosition ZERO = new Geometry.BlockPosition(0, 0, 0);

    private PlacementGeometry() {
    }

    /**
     * Gives the origin at which the union of all transformed parts has its minimum x and z at the
     * desired values; Y is passed through unchanged. For example, with desired min x 100 and a
     * smallest transformed part min x of -3, the origin x is 103.
     */
    public static Geometry.BlockPosition minAlignedAssetOrigin(
            int desiredMinX,
            int targetOriginY,
            int desiredMinZ,
            List<Geometry.Bounds> sourcePartBounds,
            Geometry.BlockPosition sourceAssetOrigin,
            AssetTransform transform) {
        Objects.requireNonNull(sourcePartBounds, "sourcePartBounds");
        Objects.requireNonNull(sourceAssetOrigin, "sourceAssetOrigin");
        Objects.requireNonNull(transform, "transform");
        // With no parts, the minimum would stay at Integer.MAX_VALUE and the subtraction would
        // give a meaningless origin, so empty input is rejected.
        if (sourcePartBounds.isEmpty()) {
            throw new IllegalArgumentException("sourcePartBounds must contain at least one part");
        }

        // Start at MAX_VALUE so that the first part always sets the running minimum.
        int transformedMinX = Integer.MAX_VALUE;
        int transformedMinZ = Integer.MAX_VALUE;
        for (Geometry.Bounds sourceBounds : sourcePartBounds) {
            Geometry.Bounds transformed = CoordinateTransform.transformAround(
                    Objects.requireNonNull(sourceBounds, "sourcePartBounds entry"),
                    sourceAssetOrigin,
                    ZERO,
                    transform);
            transformedMinX = Math.min(transformedMinX, transformed.min().x());
            transformedMinZ = Math.min(transformedMinZ, transformed.min().z());
        }

        // Subtracting the footprint's offset from the origin moves the whole union so that its
        // minimum corner sits on the desired corner.
        return new Geometry.BlockPosition(
                Math.subtractExact(desiredMinX, transformedMinX),
                targetOriginY,
                Math.subtractExact(desiredMinZ, transformedMinZ));
    }

    /**
     * Road parts are measured against the zero origin rather than an authored asset origin, and
     * the ground plane is used directly as the origin Y.
     */
    public static Geometry.BlockPosition minAlignedRoadOrigin(
            int cellMinX,
            int groundPlaneY,
            int cellMinZ,
            RoadDefinition definition,
            AssetTransform transform) {
        Objects.requireNonNull(definition, "definition");
        return minAlignedAssetOrigin(
                cellMinX,
                groundPlaneY,
                cellMinZ,
                definition.structureParts().stream().map(part -> part.bounds()).toList(),
                ZERO,
                transform);
    }

    /**
     * Centres the transformed property bounds in one cell and rejects buildings that are wider or
     * deeper than the cell. A null definition fails on its first use, since there is no explicit
     * check.
     */
    public static Geometry.BlockPosition centeredBuildingOrigin(
            int cellMinX,
            int groundPlaneY,
            int cellMinZ,
            int gridCellSize,
            BuildingDefinition definition,
            AssetTransform transform) {
        Geometry.Bounds atZero = CoordinateTransform.transformAround(
                definition.propertyBounds(), definition.origin(), new Geometry.BlockPosition(0, 0, 0), transform);
        Geometry.Dimensions dimensions = atZero.dimensions();
        if (dimensions.width() > gridCellSize || dimensions.depth() > gridCellSize) {
            throw new IllegalArgumentException(
                    definition.assetId() + " does not fit the " + gridCellSize + " block lot");
        }
        // Integer division floors the leftover space, so an odd remainder puts the extra block on
        // the max side: in a 16-block cell, a width of 7 gives an offset of 4, covering columns 4
        // to 10.
        int desiredMinX = Math.addExact(cellMinX, (gridCellSize - dimensions.width()) / 2);
        int desiredMinZ = Math.addExact(cellMinZ, (gridCellSize - dimensions.depth()) / 2);
        // Moves the origin down by the authored ground level's height above the origin, so the
        // ground level lands on the plane. For example, plane 64, ground level 3 and origin y 1
        // give 62.
        int targetY = Math.subtractExact(groundPlaneY, Math.subtractExact(definition.groundLevel(), definition.origin().y()));
        return new Geometry.BlockPosition(
                Math.subtractExact(desiredMinX, atZero.min().x()),
                targetY,
                Math.subtractExact(desiredMinZ, atZero.min().z()));
    }

    /**
     * Uses the definition's road frontage position as the connector, or no connector when none is
     * set, in which case no lateral slide happens.
     */
    public static Geometry.BlockPosition roadAdjacentBuildingOrigin(
            int cellMinX,
            int groundPlaneY,
            int cellMinZ,
            int gridCellSize,
            BuildingDefinition definition,
            AssetTransform transform,
            CardinalDirection frontage,
            RoadModels.RoadProfile profile) {
        Objects.requireNonNull(definition, "definition");
        return roadAdjacentBuildingOrigin(
                cellMinX,
                groundPlaneY,
                cellMinZ,
                gridCellSize,
                definition.propertyBounds(),
                definition.origin(),
                definition.groundLevel(),
                definition.assetId(),
                transform,
                frontage,
                profile,
                definition.roadFrontage() == null ? null : definition.roadFrontage().position());
    }

    /**
     * Builds the transform from the placement's rotation and mirror and takes the frontage from
     * its plot; the connector is used only when it is marked authored.
     */
    public static Geometry.BlockPosition roadAdjacentBuildingOrigin(
            int cellMinX,
            int groundPlaneY,
            int cellMinZ,
            int gridCellSize,
            RuntimeBuildingAsset asset,
            BuildingPlacement placement,
            RoadModels.RoadProfile profile) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(placement, "placement");
        return roadAdjacentBuildingOrigin(
                cellMinX,
                groundPlaneY,
                cellMinZ,
                gridCellSize,
                asset.propertyBounds(),
                asset.origin(),
                asset.groundLevel(),
                asset.id(),
                new AssetTransform(placement.rotation(), placement.mirror()),
                placement.plot().frontage(),
                profile,
                asset.roadConnector().authored() ? asset.roadConnector().localPosition() : null);
    }

    /**
     * Same as the placement variant, but with the rotation and mirror passed in separately; a null
     * rotation is rejected.
     */
    public static Geometry.BlockPosition roadAdjacentBuildingOrigin(
            int cellMinX,
            int groundPlaneY,
            int cellMinZ,
            int gridCellSize,
            RuntimeBuildingAsset asset,
            Plot plot,
            Geometry.QuarterRotation rotation,
            boolean mirror,
            RoadModels.RoadProfile profile) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(plot, "plot");
        return roadAdjacentBuildingOrigin(
                cellMinX,
                groundPlaneY,
                cellMinZ,
                gridCellSize,
                asset.propertyBounds(),
                asset.origin(),
                asset.groundLevel(),
                asset.id(),
                new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirror),
                plot.frontage(),
                profile,
                asset.roadConnector().authored() ? asset.roadConnector().localPosition() : null);
    }

    private static Geometry.BlockPosition roadAdjacentBuildingOrigin(
            int cellMinX,
            int groundPlaneY,
            int cellMinZ,
            int gridCellSize,
            Geometry.Bounds propertyBounds,
            Geometry.BlockPosition sourceOrigin,
            int groundLevel,
            String assetId,
            AssetTransform transform,
            CardinalDirection frontage,
            RoadModels.RoadProfile profile,
            Geometry.BlockPosition primaryConnectorPosition) {
        Objects.requireNonNull(propertyBounds, "propertyBounds");
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(transform, "transform");
        Objects.requireNonNull(frontage, "frontage");
        Objects.requireNonNull(profile, "profile");
        // Corridor offsets below are relative to a cell, so a profile built for a different cell
        // size would misplace the building.
        if (profile.gridCellSize() != gridCellSize) {
            throw new IllegalArgumentException("road profile grid does not match settlement grid");
        }

        Geometry.Bounds atZero = CoordinateTransform.transformAround(
                propertyBounds, sourceOrigin, ZERO, transform);
        Geometry.Dimensions dimensions = atZero.dimensions();
        // Unlike centeredBuildingOrigin, there is no size check here; a footprint larger than the
        // cell gives a negative offset, which Java division truncates toward zero.
        int desiredMinX = Math.addExact(cellMinX, (gridCellSize - dimensions.width()) / 2);
        int desiredMinZ = Math.addExact(cellMinZ, (gridCellSize - dimensions.depth()) / 2);
        int targetY = Math.subtractExact(groundPlaneY, Math.subtractExact(groundLevel, sourceOrigin.y()));
        Geometry.BlockPosition centered = new Geometry.BlockPosition(
                Math.subtractExact(desiredMinX, atZero.min().x()),
                targetY,
                Math.subtractExact(desiredMinZ, atZero.min().z()));

        // Property bounds in world space at the centred origin, which the frontage shift is
        // measured against.
        Geometry.Bounds centeredProperty = CoordinateTransform.transformAround(
                propertyBounds, sourceOrigin, centered, transform);
        int corridorWidth = Math.addExact(
                profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        // Corridor limits are offsets inside the road cell, centred like the building. For
        // example, cell 16, road 5 and sidewalks 2 and 2 give width 9, so the corridor runs from 3
        // to 11.
        int corridorMin = (gridCellSize - corridorWidth) / 2;
        int corridorMax = corridorMin + corridorWidth - 1;
        // Min corner of the neighbouring cell one step in the frontage direction, where the road
        // corridor lies.
        int roadCellMinX = Math.addExact(cellMinX, Math.multiplyExact(frontage.stepX(), gridCellSize));
        int roadCellMinZ = Math.addExact(cellMinZ, Math.multiplyExact(frontage.stepZ(), gridCellSize));

        // Push the property edge facing the road right up against the road corridor in the neighbouring cell.
        int shiftX = 0;
        int shiftZ = 0;
        // Only the axis facing the road moves. For NORTH, with roadCellMinZ 16 and corridor 3 to
        // 11, the property's min z becomes 28, one block past the corridor's far edge. Frontage
        // values without a case keep a zero shift.
        switch (frontage) {
            case NORTH -> shiftZ = Math.subtractExact(Math.addExact(roadCellMinZ, corridorMax + 1),
                    centeredProperty.min().z());
            case SOUTH -> shiftZ = Math.subtractExact(Math.addExact(roadCellMinZ, corridorMin - 1),
                    centeredProperty.max().z());
            case EAST -> shiftX = Math.subtractExact(Math.addExact(roadCellMinX, corridorMin - 1),
                    centeredProperty.max().x());
            case WEST -> shiftX = Math.subtractExact(Math.addExact(roadCellMinX, corridorMax + 1),
                    centeredProperty.min().x());
            default -> {
            }
        }

        Geometry.BlockPosition roadAdjacent = new Geometry.BlockPosition(
                Math.addExact(centered.x(), shiftX),
                centered.y(),
                Math.addExact(centered.z(), shiftZ));
        Geometry.Bounds roadAdjacentProperty = CoordinateTransform.transformAround(
                propertyBounds, sourceOrigin, roadAdjacent, transform);
        // Pull the property back so that it still overlaps its own cell.
        int anchorMaximumX = Math.addExact(cellMinX, gridCellSize - 1);
        int anchorMaximumZ = Math.addExact(cellMinZ, gridCellSize - 1);
        int anchorShiftX = switch (frontage) {
            // If the property's min x lies beyond the cell's last column, shift it back so that
            // min x equals that column; otherwise leave it.
            case EAST -> roadAdjacentProperty.min().x() > anchorMaximumX
                    ? anchorMaximumX - roadAdjacentProperty.min().x()
                    : 0;
            case WEST -> roadAdjacentProperty.max().x() < cellMinX
                    ? cellMinX - roadAdjacentProperty.max().x()
                    : 0;
            default -> 0;
        };
        int anchorShiftZ = switch (frontage) {
            // Same rule on the z axis: a max z above the cell's first row is pulled back to equal
            // that row.
            case NORTH -> roadAdjacentProperty.max().z() < cellMinZ
                    ? cellMinZ - roadAdjacentProperty.max().z()
                    : 0;
            case SOUTH -> roadAdjacentProperty.min().z() > anchorMaximumZ
                    ? anchorMaximumZ - roadAdjacentProperty.min().z()
                    : 0;
            default -> 0;
        };
        Geometry.BlockPosition direct = new Geometry.BlockPosition(
                Math.addExact(roadAdjacent.x(), anchorShiftX),
                roadAdjacent.y(),
                Math.addExact(roadAdjacent.z(), anchorShiftZ));
        // Without a connector, the result is the pushed and anchored origin.
        if (primaryConnectorPosition == null) {
            return direct;
        }
        // Slide the building along the road so its connector lies within the corridor.
        Geometry.BlockPosition connector = CoordinateTransform.transformAround(
                primaryConnectorPosition, sourceOrigin, direct, transform);
        int lateralShiftX = 0;
        int lateralShiftZ = 0;
        // North or south frontage means the road runs along x, so the slide moves along x; every
        // other frontage slides along z. The slide never moves the building toward or away from
        // the road.
        if (frontage == CardinalDirection.NORTH || frontage == CardinalDirection.SOUTH) {
            int minimum = Math.addExact(roadCellMinX, corridorMin);
            int maximum = Math.addExact(roadCellMinX, corridorMax);
            // The shift is zero when the connector is already in the corridor; otherwise it moves
            // the connector to the nearest corridor edge.
            lateralShiftX = Math.subtractExact(clamp(connector.x(), minimum, maximum), connector.x());
        } else {
            int minimum = Math.addExact(roadCellMinZ, corridorMin);
            int maximum = Math.addExact(roadCellMinZ, corridorMax);
            lateralShiftZ = Math.subtractExact(clamp(connector.z(), minimum, maximum), connector.z());
        }
        return new Geometry.BlockPosition(
                Math.addExact(direct.x(), lateralShiftX),
                direct.y(),
                Math.addExact(direct.z(), lateralShiftZ));
    }

    /**
     * Restricts value to the range from minimum to maximum; if minimum is greater than maximum, it
     * returns minimum.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
