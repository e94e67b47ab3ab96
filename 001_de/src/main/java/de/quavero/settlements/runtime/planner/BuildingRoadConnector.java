/*
 * Describes where a building meets the street in the building's local coordinates, and maps that
 * into placed coordinates. The compact constructor turns null strings into empty ones and freezes
 * the allowed rotations as an EnumSet copy. The legacy factory builds an unauthored connector at
 * the origin. transform and transformAround pass the rotation and mirror to CoordinateTransform,
 * turning both the position and the side. They shift the road surface height by the same vertical
 * offset as the origins and return a Transformed snapshot.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Street frontage metadata of a building. The plot-local position and side are transformed
 * by the quarter rotation and mirror of the placement.
 */
public record BuildingRoadConnector(
        String connectorId,
        Geometry.BlockPosition localPosition,
        CardinalDirection localSide,
        int roadSurfaceY,
        int requiredLotWidth,
        int distanceToRoadEdge,
        String requiredRoadProfile,
        Set<Geometry.QuarterRotation> allowedRotations,
        int connectorWidth,
        String connectionCategory) {

    /**
     * Position and side are mandatory. The three string components become "" rather than null, so
     * authored() and the string accessors never face null.
     */
    public BuildingRoadConnector {
        localPosition = Objects.requireNonNull(localPosition, "localPosition");
        connectorId = connectorId == null ? "" : connectorId;
        localSide = Objects.requireNonNull(localSide, "localSide");
        requiredRoadProfile = requiredRoadProfile == null ? "" : requiredRoadProfile;
        allowedRotations = immutableRotations(allowedRotations);
        connectionCategory = connectionCategory == null ? "" : connectionCategory;
    }

    /**
     * Leaves connectorWidth at 0 and connectionCategory empty.
     */
    public BuildingRoadConnector(String connectorId, Geometry.BlockPosition localPosition,
            CardinalDirection localSide, int roadSurfaceY, int requiredLotWidth,
            int distanceToRoadEdge, String requiredRoadProfile,
            Set<Geometry.QuarterRotation> allowedRotations) {
        this(connectorId, localPosition, localSide, roadSurfaceY, requiredLotWidth,
                distanceToRoadEdge, requiredRoadProfile, allowedRotations, 0, "");
    }

    /** Unauthored connector at the local origin; defaults to NORTH side and rotation. */
    public static BuildingRoadConnector legacy(String requiredRoadProfile,
            CardinalDirection localSide, Set<Geometry.QuarterRotation> allowedRotations,
            int requiredLotWidth) {
        // Null or empty rotations fall back to NORTH only. Passing an empty set through would
        // leave allowedRotations empty, and allows() would then reject every rotation.
        Set<Geometry.QuarterRotation> rotations = allowedRotations == null
                || allowedRotations.isEmpty()
                ? Set.of(Geometry.QuarterRotation.NORTH) : allowedRotations;
        // The empty id makes authored() false. The road surface height and road-edge distance are
        // 0.
        return new BuildingRoadConnector("", new Geometry.BlockPosition(0, 0, 0),
                localSide == null ? CardinalDirection.NORTH : localSide, 0, requiredLotWidth, 0,
                requiredRoadProfile, rotations);
    }

    /**
     * Legacy connectors carry "" and read as not authored; a whitespace-only id counts the same.
     */
    public boolean authored() {
        return !connectorId.isBlank();
    }

    /**
     * A null rotation yields false instead of throwing.
     */
    public boolean allows(Geometry.QuarterRotation rotation) {
        return rotation != null && allowedRotations.contains(rotation);
    }

    public Transformed transform(Geometry.QuarterRotation rotation, boolean mirror) {
        // With both origins at zero the position turns about the local origin, and roadSurfaceY
        // passes through unchanged (delta = roadSurfaceY − 0, added to 0).
        return transformAround(new Geometry.BlockPosition(0, 0, 0),
                new Geometry.BlockPosition(0, 0, 0), rotation, mirror);
    }

    public Transformed transformAround(Geometry.BlockPosition sourceOrigin,
            Geometry.BlockPosition targetOrigin, Geometry.QuarterRotation rotation,
            boolean mirror) {
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        var assetTransform = new AssetTransform(
                Objects.requireNonNull(rotation, "rotation"), mirror);
        Geometry.BlockPosition position = CoordinateTransform.transformAround(localPosition,
                sourceOrigin, targetOrigin, assetTransform);
        // Sides cross between CardinalDirection and Geometry.Facing by enum constant name, so
        // valueOf throws IllegalArgumentException if a name has no match in the other enum.
        Geometry.Facing side = CoordinateTransform.transform(
                Geometry.Facing.valueOf(localSide.name()), assetTransform);
        // The road height keeps its offset from the origin. For example, roadSurfaceY 64, source y
        // 60 and target y 70 give a delta of 4 and a result of 74. The exact arithmetic throws
        // ArithmeticException on int overflow instead of wrapping.
        int yDelta = Math.subtractExact(roadSurfaceY, sourceOrigin.y());
        int resolvedRoadSurfaceY = Math.addExact(targetOrigin.y(), yDelta);
        return new Transformed(connectorId, position, CardinalDirection.valueOf(side.name()),
                resolvedRoadSurfaceY, requiredLotWidth, distanceToRoadEdge, requiredRoadProfile,
                connectorWidth, connectionCategory);
    }

    private static Set<Geometry.QuarterRotation> immutableRotations(
            Set<Geometry.QuarterRotation> rotations) {
        if (rotations == null || rotations.isEmpty()) {
            return Set.of();
        }
        // The empty check above is required because EnumSet.copyOf throws IllegalArgumentException
        // for an empty collection that is not itself an EnumSet. A null element makes it throw
        // NullPointerException.
        EnumSet<Geometry.QuarterRotation> copied = EnumSet.copyOf(rotations);
        return Collections.unmodifiableSet(copied);
    }

    /**
     * Placed-space result; it drops allowedRotations because the orientation is already fixed.
     */
    public record Transformed(String connectorId, Geometry.BlockPosition position,
            CardinalDirection side, int roadSurfaceY, int requiredLotWidth,
            int distanceToRoadEdge, String requiredRoadProfile,
            int connectorWidth, String connectionCategory) {
        /**
         * Applies the same null-to-empty rule as the outer record, since Transformed can also be
         * built directly.
         */
        public Transformed {
            connectorId = connectorId == null ? "" : connectorId;
            position = Objects.requireNonNull(position, "position");
            side = Objects.requireNonNull(side, "side");
            requiredRoadProfile = requiredRoadProfile == null ? "" : requiredRoadProfile;
            connectionCategory = connectionCategory == null ? "" : connectionCategory;
        }
    }
}
