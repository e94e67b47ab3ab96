/*
 * Describes one rectangular city area to be flattened to a fixed surface height, tagged with a
 * kind whose priority breaks ties between regions at equal distance. The nested Rect supplies the
 * inclusive x/z geometry: containment, overlap, distance, centers, shifting, growing and bounding
 * several rects.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import java.util.List;
import java.util.Objects;

/** One flattened area of a city: a road, lot or POI surface at a target height. */
public record TerrainRegion(String id, Kind kind, Rect bounds, int targetSurfaceY) {
    public TerrainRegion {
        // Null and blank ids are both rejected; targetSurfaceY is accepted as given.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("terrain region needs an id");
        }
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(bounds, "bounds");
    }

    /** On equal distance the region with the higher priority sets the column height. */
    public int priority() {
        return kind.priority();
    }

    public enum Kind {
        /**
         * ROAD outranks LOT, which outranks POI.
         */
        ROAD(2),
        LOT(1),
        POI(0);

        private final int priority;

        Kind(int priority) {
            this.priority = priority;
        }

        public int priority() {
            return priority;
        }
    }

    /** An inclusive block rectangle in the x/z plane. */
    public record Rect(int minX, int minZ, int maxX, int maxZ) {
        public Rect {
            // Equal min and max are allowed, so Rect(5, 5, 5, 5) is a single column.
            if (maxX < minX || maxZ < minZ) {
                throw new IllegalArgumentException("terrain rect has max below min");
            }
        }

        /** The smallest rect covering every given rect; the list must not be empty. */
        public static Rect enclosing(List<Rect> rects) {
            if (rects == null || rects.isEmpty()) {
                throw new IllegalArgumentException("no rects to enclose");
            }
            // The extreme start values are replaced by the first rect; e.g. (0, 0, 3, 3) and (2,
            // -1, 5, 1) give (0, -1, 5, 3).
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (Rect rect : rects) {
                minX = Math.min(minX, rect.minX);
                minZ = Math.min(minZ, rect.minZ);
                maxX = Math.max(maxX, rect.maxX);
                maxZ = Math.max(maxZ, rect.maxZ);
            }
            return new Rect(minX, minZ, maxX, maxZ);
        }

        public Rect moved(int dx, int dz) {
            // addExact throws ArithmeticException instead of wrapping when a shift passes the int
            // range.
            return new Rect(Math.addExact(minX, dx), Math.addExact(minZ, dz),
                    Math.addExact(maxX, dx), Math.addExact(maxZ, dz));
        }

        public Rect expanded(int margin) {
            // A negative margin shrinks the rect, and the constructor throws once min passes max,
            // e.g. (0, 0, 1, 1) with margin -1.
            return new Rect(minX - margin, minZ - margin, maxX + margin, maxZ + margin);
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public boolean intersects(Rect other) {
            // Bounds are inclusive, so rects that only share an edge column count as intersecting.
            return other.minX <= maxX && other.maxX >= minX && other.minZ <= maxZ && other.maxZ >= minZ;
        }

        /** Squared distance from a block column to the nearest column of this rect; 0 inside. */
        public long squaredDistance(int x, int z) {
            // The long casts keep the subtraction from overflowing; column (10, 2) against (0, 0,
            // 3, 3) gives dx 7 and dz 0, so 49.
            long dx = x < minX ? (long) minX - x : x > maxX ? (long) x - maxX : 0L;
            long dz = z < minZ ? (long) minZ - z : z > maxZ ? (long) z - maxZ : 0L;
            return dx * dx + dz * dz;
        }

        public int centerX() {
            // floorDiv rounds down, so minX -3 and maxX 0 give -2, not -1.
            return Math.floorDiv(minX + maxX, 2);
        }

        public int centerZ() {
            return Math.floorDiv(minZ + maxZ, 2);
        }
    }
}
