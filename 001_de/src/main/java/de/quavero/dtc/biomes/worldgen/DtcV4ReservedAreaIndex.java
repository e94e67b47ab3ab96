/*
 * Answers, for a point or a rectangle of block columns, the exact squared distance to the nearest
 * reserved area, and whether a rectangle touches any area. The constructor builds a bounding-box
 * tree once. Each node stores the union of its areas' bounds, leaves hold up to eight areas, and
 * inner nodes split their areas in half by centre along the longer axis. Queries visit the nearer
 * child first and skip any node whose box is no closer than the best distance found so far.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/** Immutable nearest-rectangle index with exact distances. */
final class DtcV4ReservedAreaIndex {
    /**
     * Sets the most areas a leaf can hold. Larger leaves give a shallower tree but more exact
     * checks in each leaf visited.
     */
    private static final int LEAF_SIZE = 8;

    private final Node root;

    DtcV4ReservedAreaIndex(Collection<DtcV4CityTerrainPlan.ReservedArea> source) {
        DtcV4CityTerrainPlan.ReservedArea[] areas =
                source.toArray(DtcV4CityTerrainPlan.ReservedArea[]::new);
        if (areas.length == 0) {
            // With no areas there would be no root node to query, so construction rejects an empty
            // collection.
            throw new IllegalArgumentException("V4 environment requires at least one footprint");
        }
        root = build(areas, 0, areas.length);
    }

    long squaredDistanceTo(int blockX, int blockZ) {
        // Starts the search with Long.MAX_VALUE as the bound so the root is searched. The result
        // is the squared distance in blocks, and it is 0 inside an area.
        return root.nearestPoint(blockX, blockZ, Long.MAX_VALUE);
    }

    long squaredDistanceTo(int minX, int minZ, int maxX, int maxZ) {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("queried footprint bounds are inverted");
        }
        return root.nearestBounds(minX, minZ, maxX, maxZ, Long.MAX_VALUE);
    }

    boolean intersects(int minX, int minZ, int maxX, int maxZ) {
        // Bounds are inclusive. A query spanning 0..10 on X shares column 10 with an area spanning
        // 10..20, so they intersect. A query spanning 0..9 has gap 1 and does not intersect.
        return squaredDistanceTo(minX, minZ, maxX, maxZ) == 0L;
    }

    private static Node build(
            DtcV4CityTerrainPlan.ReservedArea[] areas, int from, int to) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int index = from; index < to; index++) {
            DtcV4CityTerrainPlan.ReservedArea area = areas[index];
            minX = Math.min(minX, area.minBlockX());
            minZ = Math.min(minZ, area.minBlockZ());
            maxX = Math.max(maxX, area.maxBlockX());
            maxZ = Math.max(maxZ, area.maxBlockZ());
        }
        if (to - from <= LEAF_SIZE) {
            return new Node(minX, minZ, maxX, maxZ, null, null,
                    Arrays.copyOfRange(areas, from, to));
        }

        // Split along the longer axis by rectangle center.
        boolean splitX = (long) maxX - minX >= (long) maxZ - minZ;
        Comparator<DtcV4CityTerrainPlan.ReservedArea> comparator = splitX
                ? Comparator.comparingLong(area -> (long) area.minBlockX() + area.maxBlockX())
                : Comparator.comparingLong(area -> (long) area.minBlockZ() + area.maxBlockZ());
        Arrays.sort(areas, from, to, comparator);
        // Halving by count keeps the tree balanced. For 20 areas the split gives 10 and 10, and
        // each 10 splits into two leaves of 5.
        int middle = from + (to - from) / 2;
        return new Node(minX, minZ, maxX, maxZ,
                build(areas, from, middle), build(areas, middle, to), null);
    }

    private static long axisDistance(int coordinate, int minimum, int maximum) {
        // Measures the distance along one axis from a coordinate to an inclusive range. Against
        // 10..20, the coordinate 5 gives 5 and 15 gives 0.
        if (coordinate < minimum) {
            return (long) minimum - coordinate;
        }
        if (coordinate > maximum) {
            return (long) coordinate - maximum;
        }
        return 0L;
    }

    private static long axisGap(int firstMin, int firstMax, int secondMin, int secondMax) {
        // Measures the gap between two inclusive ranges. Ranges that share any column give 0, and
        // 0..9 against 10..20 gives 1.
        if (firstMax < secondMin) {
            return (long) secondMin - firstMax;
        }
        if (secondMax < firstMin) {
            return (long) firstMin - secondMax;
        }
        return 0L;
    }

    private static long squared(long dx, long dz) {
        // Exact arithmetic throws ArithmeticException instead of wrapping if a squared gap, or the
        // sum of the two, exceeds the long range.
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    private static final class Node {
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        private final Node first;
        private final Node second;
        /**
         * This is non-null only for leaves. Inner nodes use first and second instead.
         */
        private final DtcV4CityTerrainPlan.ReservedArea[] leaf;

        private Node(
                int minX,
                int minZ,
                int maxX,
                int maxZ,
                Node first,
                Node second,
                DtcV4CityTerrainPlan.ReservedArea[] leaf) {
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.first = first;
            this.second = second;
            this.leaf = leaf;
        }

        private long nearestPoint(int x, int z, long best) {
            long nodeDistance = squared(axisDistance(x, minX, maxX),
                    axisDistance(z, minZ, maxZ));
            // The node box encloses all its areas, so its distance is a lower bound. If that bound
            // cannot beat best, no area below this node can either.
            if (nodeDistance >= best) {
                return best;
            }
            if (leaf != null) {
                for (DtcV4CityTerrainPlan.ReservedArea area : leaf) {
                    best = Math.min(best, squared(
                            axisDistance(x, area.minBlockX(), area.maxBlockX()),
                            axisDistance(z, area.minBlockZ(), area.maxBlockZ())));
                }
                return best;
            }

            long firstDistance = first.boundsDistanceToPoint(x, z);
            long secondDistance = second.boundsDistanceToPoint(x, z);
            // Visiting the nearer child first lowers best early, so the check above more often
            // skips the farther child.
            if (firstDistance <= secondDistance) {
                best = first.nearestPoint(x, z, best);
                return second.nearestPoint(x, z, best);
            }
            best = second.nearestPoint(x, z, best);
            return first.nearestPoint(x, z, best);
        }

        private long nearestBounds(
                int queryMinX,
                int queryMinZ,
                int queryMaxX,
                int queryMaxZ,
                long best) {
            long nodeDistance = boundsDistanceToBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ);
            // Applies the same pruning and child order as nearestPoint, using gaps between
            // rectangles instead of distances to a point.
            if (nodeDistance >= best) {
                return best;
            }
            if (leaf != null) {
                for (DtcV4CityTerrainPlan.ReservedArea area : leaf) {
                    best = Math.min(best, squared(
                            axisGap(queryMinX, queryMaxX, area.minBlockX(), area.maxBlockX()),
                            axisGap(queryMinZ, queryMaxZ, area.minBlockZ(), area.maxBlockZ())));
                }
                return best;
            }

            long firstDistance = first.boundsDistanceToBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ);
            long secondDistance = second.boundsDistanceToBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ);
            if (firstDistance <= secondDistance) {
                best = first.nearestBounds(
                        queryMinX, queryMinZ, queryMaxX, queryMaxZ, best);
                return second.nearestBounds(
                        queryMinX, queryMinZ, queryMaxX, queryMaxZ, best);
            }
            best = second.nearestBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ, best);
            return first.nearestBounds(
                    queryMinX, queryMinZ, queryMaxX, queryMaxZ, best);
        }

        private long boundsDistanceToPoint(int x, int z) {
            return squared(axisDistance(x, minX, maxX), axisDistance(z, minZ, maxZ));
        }

        private long boundsDistanceToBounds(
                int queryMinX, int queryMinZ, int queryMaxX, int queryMaxZ) {
            return squared(axisGap(queryMinX, queryMaxX, minX, maxX),
                    axisGap(queryMinZ, queryMaxZ, minZ, maxZ));
        }
    }
}
