/*
 * Groups the value records and enums for local asset geometry. Records check their rules in
 * compact constructors, so a constructed Offset, Orientation, Dimensions or Bounds always holds
 * finite values, positive sizes or a minimum no greater than its maximum. Bounds builds on
 * BlockPosition and yields Dimensions. Facing gives unit steps per axis. QuarterRotation derives
 * its turn count and inverse from declaration order, so reordering its constants changes results.
 */
package de.quavero.settlements.common.model;

import java.util.Comparator;
import java.util.Objects;

/** Local asset geometry: block positions, inclusive bounds, sizes, facings and rotations. */
public final class Geometry {
    private Geometry() {
    }

    /** Integer block position. Natural order is x, then y, then z. */
    public record BlockPosition(int x, int y, int z) implements Comparable<BlockPosition> {
        /**
         * Built once and shared by all instances; the order is lexicographic, so (0,5,9) sorts
         * before (1,0,0).
         */
        private static final Comparator<BlockPosition> ORDER = Comparator.comparingInt(BlockPosition::x)
                .thenComparingInt(BlockPosition::y)
                .thenComparingInt(BlockPosition::z);

        @Override
        public int compareTo(BlockPosition other) {
            return ORDER.compare(this, other);
        }
    }

    /** Sub-block offset, e.g. an entity position inside its block. */
    public record Offset(double x, double y, double z) {
        public Offset {
            // NaN and infinities are rejected here, so sixteenths() always works on finite values.
            ModelSupport.requireFinite(x, "x");
            ModelSupport.requireFinite(y, "y");
            ModelSupport.requireFinite(z, "z");
        }

        /** True when every axis is a whole number of sixteenths of a block. */
        public boolean isSixteenthAligned() {
            return sixteenths(x) && sixteenths(y) && sixteenths(z);
        }

        private static boolean sixteenths(double value) {
            // Multiplying by 16 is exact in binary floating point. So 0.0625 scales to 1.0 and
            // passes, while 0.1 scales to about 1.6 and fails.
            double scaled = value * 16.0D;
            return scaled == Math.rint(scaled);
        }
    }

    /** A block position plus an offset inside it. */
    public record PrecisePosition(BlockPosition blockPosition, Offset offset) {
        public PrecisePosition {
            Objects.requireNonNull(blockPosition, "blockPosition");
            Objects.requireNonNull(offset, "offset");
        }
    }

    /** Entity orientation in degrees. */
    public record Orientation(double bodyYaw, double headYaw, double pitch) {
        public Orientation {
            ModelSupport.requireFinite(bodyYaw, "bodyYaw");
            ModelSupport.requireFinite(headYaw, "headYaw");
            ModelSupport.requireFinite(pitch, "pitch");
        }
    }

    /** Block counts along x (width), y (height) and z (depth); every axis at least one. */
    public record Dimensions(int width, int height, int depth) {
        public Dimensions {
            // Zero is rejected too, so an empty box cannot be described; 3x0x2 throws.
            if (width <= 0 || height <= 0 || depth <= 0) {
                throw new IllegalArgumentException("dimensions must be positive: " + width + "x" + height + "x" + depth);
            }
        }
    }

    /** Inclusive block box; min must not exceed max on any axis. */
    public record Bounds(BlockPosition min, BlockPosition max) {
        public Bounds {
            Objects.requireNonNull(min, "min");
            Objects.requireNonNull(max, "max");
            // Equal min and max is allowed and describes a single block.
            if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
                throw new IllegalArgumentException("bounds minimum exceeds maximum: " + min + " " + max);
            }
        }

        /** Smallest bounds holding both corners, whatever their order. */
        public static Bounds enclosing(BlockPosition first, BlockPosition second) {
            // Example: corners (5,0,2) and (1,3,7) give min (1,0,2) and max (5,3,7).
            return new Bounds(
                    new BlockPosition(Math.min(first.x(), second.x()), Math.min(first.y(), second.y()),
                            Math.min(first.z(), second.z())),
                    new BlockPosition(Math.max(first.x(), second.x()), Math.max(first.y(), second.y()),
                            Math.max(first.z(), second.z())));
        }

        public boolean contains(BlockPosition position) {
            // A null position gives false instead of throwing; the edges are inclusive.
            return position != null
                    && position.x() >= min.x() && position.x() <= max.x()
                    && position.y() >= min.y() && position.y() <= max.y()
                    && position.z() >= min.z() && position.z() <= max.z();
        }

        public boolean contains(Bounds other) {
            // Testing both corners is enough because boxes are convex; a null other gives false.
            return other != null && contains(other.min()) && contains(other.max());
        }

        public Dimensions dimensions() {
            // Subtracting in long avoids int overflow, and toIntExact throws ArithmeticException
            // if the span still exceeds int. Example: min x Integer.MIN_VALUE and max x 0 spans
            // 2^31 and throws, while min x 2 and max x 4 gives width 3.
            return new Dimensions(
                    Math.toIntExact((long) max.x() - min.x() + 1),
                    Math.toIntExact((long) max.y() - min.y() + 1),
                    Math.toIntExact((long) max.z() - min.z() + 1));
        }
    }

    /** Block face direction; the four horizontal ones step on x or z. */
    public enum Facing {
        NORTH(0, 0, -1),
        EAST(1, 0, 0),
        SOUTH(0, 0, 1),
        WEST(-1, 0, 0),
        UP(0, 1, 0),
        DOWN(0, -1, 0);

        /**
         * stepY has no accessor and is read only by horizontal().
         */
        private final int stepX;
        private final int stepY;
        private final int stepZ;

        Facing(int stepX, int stepY, int stepZ) {
            this.stepX = stepX;
            this.stepY = stepY;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }

        /**
         * True for NORTH, EAST, SOUTH and WEST, false for UP and DOWN.
         */
        public boolean horizontal() {
            return stepY == 0;
        }
    }

    /** Clockwise quarter turns, declared in turning order from NORTH (0) to WEST (3). */
    public enum QuarterRotation {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        public int quarterTurnsClockwise() {
            // The ordinal is the turn count, so NORTH is 0 turns and WEST is 3.
            return ordinal();
        }

        /** The rotation that undoes this one, e.g. EAST gives WEST. */
        public QuarterRotation inverse() {
            // (4 - ordinal) % 4 maps EAST (1) to 3, which is WEST. NORTH maps 4 % 4 = 0 to itself,
            // and SOUTH maps 2 to itself.
            return values()[(4 - ordinal()) % 4];
        }
    }
}
