/*
 * Describes a horizontal run of blocks along one side of a property's bounds as an inclusive
 * tangent range plus an inward inset, and turns it into concrete block positions. The constructor
 * checks only the span's own shape. validateAgainst checks it against a given bounds, and
 * startPosition and endPosition call it before computing a point. transformAround moves both
 * endpoints and the side through a rotation and optional mirror. It then orders the endpoints so
 * that the resulting Transformed record, which checks axis and order again, always has start at
 * the smaller coordinate.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.Objects;

/** Exact horizontal property edge selected by a bounded building adaptation marker. */
public record PropertyEdgeSpan(CardinalDirection side, int start, int end, int inset) {
    public static final String MARKER_TYPE = "property_edge_span";
    public static final String ENCODING = "edge-offset-v1";
    public static final int MINIMUM_RUN_LENGTH = 5;
    public static final int MAXIMUM_INSET = 4;
    /**
     * Orders by side ordinal, then start, end and inset, so two spans compare equal only when all
     * four components match.
     */
    public static final Comparator<PropertyEdgeSpan> CANONICAL_ORDER = Comparator.comparingInt(
            (PropertyEdgeSpan span) -> span.side().ordinal())
            .thenComparingInt(PropertyEdgeSpan::start)
            .thenComparingInt(PropertyEdgeSpan::end)
            .thenComparingInt(PropertyEdgeSpan::inset);

    public PropertyEdgeSpan {
        Objects.requireNonNull(side, "side");
        // The run is inclusive: start 2 and end 6 give five blocks, the minimum, while end 5 is
        // rejected. Because end is checked against start first, end - start is never negative
        // here.
        if (start < 0 || end < start || end - start + 1 < MINIMUM_RUN_LENGTH) {
            throw new IllegalArgumentException(
                    "property edge span must be a non-negative inclusive run of at least five blocks");
        }
        if (inset < 0 || inset > MAXIMUM_INSET) {
            throw new IllegalArgumentException("property edge inset must be between zero and four blocks");
        }
    }

    public int length() {
        // With start 0 and end Integer.MAX_VALUE the +1 overflows, and addExact throws
        // ArithmeticException instead of returning a negative length.
        return Math.addExact(Math.subtractExact(end, start), 1);
    }

    public void validateAgainst(Geometry.Bounds propertyBounds) {
        Objects.requireNonNull(propertyBounds, "propertyBounds");
        Geometry.Dimensions dimensions = propertyBounds.dimensions();
        // North and south spans run along x, so the tangent is limited by width and the inset by
        // depth. East and west spans swap the two.
        int tangentLength = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? dimensions.width() : dimensions.depth();
        int inwardLength = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? dimensions.depth() : dimensions.width();
        // Start needs no check here because the constructor guarantees 0 <= start <= end. Example:
        // width 10 allows end up to 9, and an inset must be below the inward dimension.
        if (end >= tangentLength || inset >= inwardLength) {
            throw new IllegalArgumentException("property edge span lies outside the property bounds");
        }
    }

    public Geometry.BlockPosition startPosition(Geometry.Bounds propertyBounds, int localY) {
        // Each position call validates again, so transformAround checks the bounds twice, once per
        // endpoint.
        validateAgainst(propertyBounds);
        return point(propertyBounds, start, localY);
    }

    public Geometry.BlockPosition endPosition(Geometry.Bounds propertyBounds, int localY) {
        validateAgainst(propertyBounds);
        return point(propertyBounds, end, localY);
    }

    public Transformed transformAround(
            Geometry.Bounds propertyBounds,
            Geometry.BlockPosition sourceOrigin,
            Geometry.BlockPosition targetOrigin,
            Geometry.QuarterRotation rotation,
            boolean mirror,
            int localY) {
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        AssetTransform transform = new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirror);
        Geometry.BlockPosition first = CoordinateTransform.transformAround(
                startPosition(propertyBounds, localY), sourceOrigin, targetOrigin, transform);
        Geometry.BlockPosition second = CoordinateTransform.transformAround(
                endPosition(propertyBounds, localY), sourceOrigin, targetOrigin, transform);
        // The side goes through Geometry.Facing by constant name and comes back the same way, so
        // both enums must share the NORTH/SOUTH/EAST/WEST names or valueOf throws
        // IllegalArgumentException.
        Geometry.Facing transformedFacing =
                CoordinateTransform.transform(Geometry.Facing.valueOf(side.name()), transform);
        CardinalDirection transformedSide = CardinalDirection.valueOf(transformedFacing.name());
        // After rotation or mirroring the first endpoint can land past the second. Example: a
        // transformed north span with first.x 8 and second.x 4 is returned with start x 4 and end
        // x 8, which is what Transformed's ordering check requires.
        boolean reverse = transformedSide == CardinalDirection.NORTH
                || transformedSide == CardinalDirection.SOUTH ? first.x() > second.x() : first.z() > second.z();
        return new Transformed(transformedSide, reverse ? second : first, reverse ? first : second, inset);
    }

    /**
     * The tangent always counts from min x or min z. The inset counts inward from min z (north),
     * max z (south), max x (east) or min x (west). Example: bounds from (0,_,0) to (9,_,9), east
     * side, inset 1, tangent 3 gives (8, localY, 3).
     */
    private Geometry.BlockPosition point(Geometry.Bounds propertyBounds, int tangent, int localY) {
        return switch (side) {
            case NORTH -> new Geometry.BlockPosition(
                    Math.addExact(propertyBounds.min().x(), tangent), localY,
                    Math.addExact(propertyBounds.min().z(), inset));
            case SOUTH -> new Geometry.BlockPosition(
                    Math.addExact(propertyBounds.min().x(), tangent), localY,
                    Math.subtractExact(propertyBounds.max().z(), inset));
            case EAST -> new Geometry.BlockPosition(
                    Math.subtractExact(propertyBounds.max().x(), inset), localY,
                    Math.addExact(propertyBounds.min().z(), tangent));
            case WEST -> new Geometry.BlockPosition(
                    Math.addExact(propertyBounds.min().x(), inset), localY,
                    Math.addExact(propertyBounds.min().z(), tangent));
        };
    }

    /**
     * World-space form of a span. The constructor checks only the axis, the order and the inset
     * range, not the five-block minimum.
     */
    public record Transformed(CardinalDirection side, Geometry.BlockPosition start, Geometry.BlockPosition end,
            int inset) {
        public Transformed {
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            if (start.y() != end.y()) {
                throw new IllegalArgumentException("transformed property edge span must be horizontal");
            }
            // The fixed coordinate (z for north/south, x for east/west) must be shared, and start
            // must not exceed end along the running axis.
            boolean validAxis = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                    ? start.z() == end.z() && start.x() <= end.x()
                    : start.x() == end.x() && start.z() <= end.z();
            if (!validAxis || inset < 0 || inset > MAXIMUM_INSET) {
                throw new IllegalArgumentException("invalid transformed property edge span");
            }
        }

        /**
         * Example: a north span from x 4 to x 8 has length 8 - 4 + 1 = 5.
         */
        public int length() {
            return side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                    ? Math.addExact(Math.subtractExact(end.x(), start.x()), 1)
                    : Math.addExact(Math.subtractExact(end.z(), start.z()), 1);
        }
    }
}
