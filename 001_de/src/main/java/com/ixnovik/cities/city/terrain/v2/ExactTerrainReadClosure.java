/*
 * Validates and stores every column's read intervals against the source's height range. Columns
 * are stored in sorted order, so the coverage box and the SHA-256 root do not depend on the order
 * of the input map. The root feeds the preflight plan and the captured source.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Every cell an exact read needs, as Y intervals per column, bound to the source it reads from.
 * Intervals of a column are ascending and disjoint. The root hashes the source and every interval.
 */
public record ExactTerrainReadClosure(
        ExactTerrainSourceDescriptor sourceDescriptor,
        Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> columns) {
    /**
     * Hashed first into every root, so changing this string changes every root.
     */
    public static final String SCHEMA = "dtc-cities:exact-terrain-read-closure:v2";

    public ExactTerrainReadClosure {
        Objects.requireNonNull(sourceDescriptor, "source descriptor");
        // A null map throws NullPointerException and an empty one throws IllegalArgumentException.
        if (Objects.requireNonNull(columns, "columns").isEmpty()) {
            throw new IllegalArgumentException("Exact terrain read closure is empty");
        }
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.YInterval>> sorted = new TreeMap<>();
        columns.forEach((position, intervals) -> {
            List<ExactTerrainPatch.YInterval> list = new ArrayList<>(intervals);
            if (list.isEmpty()) {
                throw new IllegalArgumentException("Exact terrain read column has no interval");
            }
            for (int i = 0; i < list.size(); i++) {
                var interval = list.get(i);
                // Each interval must lie inside the source's height range and start at or after
                // the previous interval's exclusive end. For example, [0,10) then [10,20) passes
                // because touching is allowed. [0,10) then [5,20) fails, and descending input
                // fails too.
                if (interval.minimumY() < sourceDescriptor.minimumY()
                        || interval.maximumYExclusive() > sourceDescriptor.maximumYExclusive()
                        || (i > 0 && list.get(i - 1).maximumYExclusive() > interval.minimumY())) {
                    throw new IllegalArgumentException(
                            "Exact terrain read interval leaves the source or overlaps at " + position);
                }
            }
            // Each interval list is stored as an unmodifiable copy under its sorted position.
            sorted.put(position, List.copyOf(list));
        });
        columns = Collections.unmodifiableSortedMap(sorted);
    }

    /** The box around every read cell, with the number of columns and cells. */
    public record Coverage(int minimumX, int minimumZ, int maximumX, int maximumZ,
            int minimumY, int maximumYExclusive, int columnCount, long cellCount) {
    }

    public Coverage coverage() {
        // The sentinels never reach the result, because the constructor guarantees at least one
        // column with at least one interval.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        long cells = 0L;
        for (var entry : columns.entrySet()) {
            minX = Math.min(minX, entry.getKey().x());
            minZ = Math.min(minZ, entry.getKey().z());
            maxX = Math.max(maxX, entry.getKey().x());
            maxZ = Math.max(maxZ, entry.getKey().z());
            for (var interval : entry.getValue()) {
                minY = Math.min(minY, interval.minimumY());
                maxY = Math.max(maxY, interval.maximumYExclusive());
                // The cell total is summed in long. The box spans the extreme columns, which need
                // not fill it.
                cells += interval.cellCount();
            }
        }
        return new Coverage(minX, minZ, maxX, maxZ, minY, maxY, columns.size(), cells);
    }

    /**
     * Hashes fields in a fixed order: schema, source root, classifier root, stage name, column
     * count, then for each column its x, z, interval count and the bounds of each interval. Every
     * field is length-prefixed or fixed-width.
     */
    public String rootSha256() {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA);
        ExactTerrainSourceDescriptor.put(digest, sourceDescriptor.sourceRootSha256());
        ExactTerrainSourceDescriptor.put(digest, sourceDescriptor.classifierRootSha256());
        ExactTerrainSourceDescriptor.put(digest, sourceDescriptor.stage().name());
        // The counts mark where each column and each interval list ends, so different groupings
        // cannot produce the same byte stream.
        ExactTerrainSourceDescriptor.put(digest, columns.size());
        for (var entry : columns.entrySet()) {
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().x());
            ExactTerrainSourceDescriptor.put(digest, entry.getKey().z());
            ExactTerrainSourceDescriptor.put(digest, entry.getValue().size());
            for (var interval : entry.getValue()) {
                ExactTerrainSourceDescriptor.put(digest, interval.minimumY());
                ExactTerrainSourceDescriptor.put(digest, interval.maximumYExclusive());
            }
        }
        // Produces lowercase hex, which requireSha256 accepts.
        return HexFormat.of().formatHex(digest.digest());
    }
}
