/*
 * Supplies per-column terrain facts to the city-first planner: an implementer answers
 * single-column queries, and the default rectangle walk calls that query on a stride grid and
 * hands each non-null result to a sink. Each column is an immutable record whose constructor
 * rejects heights and support depths outside the build range, so a sink only ever receives
 * in-range columns.
 */
package de.quavero.settlements.runtime.worldgen.cityfirstv1.planner;

import java.util.Objects;

/**
 * Bounded one-pass terrain input for the city-first planner.
 *
 * <p>This value type has no Minecraft dependency.
 */
@FunctionalInterface
public interface CityFirstTerrainSamplerV1 {
    /** One column query. */
    ColumnV1 sample(int worldX, int worldZ);

    /** Visits every stride-aligned column of the inclusive rectangle, x-major. */
    default void sampleRectangle(int minX, int minZ, int maxX, int maxZ, int strideBlocks,
                                 ColumnSinkV1 sink) {
        Objects.requireNonNull(sink, "terrain column sink");
        // Extents are computed as long so that a rectangle spanning most of the int range cannot
        // overflow before the divisibility check.
        long width = (long) maxX - (long) minX;
        long depth = (long) maxZ - (long) minZ;
        // Exact divisibility makes the stepping loops land exactly on maxX and maxZ, so the
        // equality breaks always stop; e.g. minX 0, maxX 8, stride 4 visits 0, 4, 8, while maxX 9
        // is rejected.
        if (width < 0 || depth < 0 || strideBlocks <= 0
                || width % strideBlocks != 0 || depth % strideBlocks != 0) {
            throw new IllegalArgumentException("terrain rectangle is not exactly divisible");
        }
        // The loops test for the edge after visiting a column, so both max edges are included and
        // a zero-size rectangle (min equal to max) still yields one column.
        for (int x = minX; ; x = Math.addExact(x, strideBlocks)) {
            for (int z = minZ; ; z = Math.addExact(z, strideBlocks)) {
                // A null sample throws here, after the earlier columns have already reached the
                // sink.
                sink.accept(x, z, Objects.requireNonNull(sample(x, z), "terrain sample"));
                if (z == maxZ) {
                    break;
                }
            }
            if (x == maxX) {
                return;
            }
        }
    }

    @FunctionalInterface
    interface ColumnSinkV1 {
        void accept(int worldX, int worldZ, ColumnV1 column);
    }

    enum HydrologyV1 { DRY, SHALLOW_WATER, RIVER, OCEAN, LAVA, UNKNOWN }

    /**
     * Immutable facts for one x/z footprint column.
     *
     * @param supportDepth support depth below surfaceY, bounded by the build height
     */
    record ColumnV1(int surfaceY, int minBuildY, int maxBuildYExclusive,
                    HydrologyV1 hydrology, boolean stableSurface, boolean protectedColumn,
                    int supportDepth) {
        public ColumnV1 {
            // For example, minBuildY -64 and maxBuildYExclusive 320 admit surfaceY from -64 to
            // 319.
            if (minBuildY >= maxBuildYExclusive || surfaceY < minBuildY || surfaceY >= maxBuildYExclusive) {
                throw new IllegalArgumentException("terrain column lies outside build height");
            }
            Objects.requireNonNull(hydrology, "hydrology");
            // With the same range, supportDepth may be 0 to 384.
            if (supportDepth < 0 || supportDepth > maxBuildYExclusive - minBuildY) {
                throw new IllegalArgumentException("terrain support depth outside build height");
            }
        }

        /**
         * Columns built with this constructor get a support depth of 0.
         */
        public ColumnV1(int surfaceY, int minBuildY, int maxBuildYExclusive,
                        HydrologyV1 hydrology, boolean stableSurface, boolean protectedColumn) {
            this(surfaceY, minBuildY, maxBuildYExclusive, hydrology, stableSurface,
                    protectedColumn, 0);
        }

        /**
         * SHALLOW_WATER, UNKNOWN or any other non-DRY hydrology fails this test, as do unstable or
         * protected columns.
         */
        public boolean dryAndWritable() {
            return hydrology == HydrologyV1.DRY && stableSurface && !protectedColumn;
        }
    }
}
