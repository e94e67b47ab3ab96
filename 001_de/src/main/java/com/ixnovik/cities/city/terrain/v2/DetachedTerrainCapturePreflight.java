/*
 * Checks a read closure and turns it into a Plan without generating anything. It groups the
 * columns by chunk in sorted order, caps the number of chunks, and checks each chunk's halo
 * against the world border. Any failure throws IllegalArgumentException before a single target is
 * returned.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.world.level.ChunkPos;

/**
 * Checks a read closure before any generation and splits it into one target per chunk, each with
 * the columns it must read. Chunks whose generation halo would leave the world are refused.
 */
final class DetachedTerrainCapturePreflight {
    /** Radius in chunks of the detached cache around a target. */
    static final int HALO_RADIUS_CHUNKS = 8;
    /** The world border in chunks (30,000,000 blocks). */
    static final int MAX_CHUNK_COORDINATE = 1_875_000;
    /**
     * The most distinct chunks one closure may touch, so 65 throws.
     */
    static final int MAX_TARGET_CHUNKS = 64;

    private DetachedTerrainCapturePreflight() {
    }

    /**
     * One column together with its copied list of Y intervals to read.
     */
    record ColumnWork(ExactTerrainPatch.ColumnPosition position, List<ExactTerrainPatch.YInterval> intervals) {
        ColumnWork {
            Objects.requireNonNull(position, "column position");
            intervals = List.copyOf(intervals);
        }
    }

    /**
     * One chunk to generate, with every column of the closure that lies in it.
     */
    record TargetWork(ChunkPos chunk, List<ColumnWork> columns) {
        TargetWork {
            Objects.requireNonNull(chunk, "target chunk");
            columns = List.copyOf(columns);
        }
    }

    /**
     * The finished plan: the closure's descriptor and root plus the targets in chunk order.
     */
    record Plan(ExactTerrainSourceDescriptor sourceDescriptor, String readClosureRootSha256, List<TargetWork> targets) {
        Plan {
            Objects.requireNonNull(sourceDescriptor, "source descriptor");
            Objects.requireNonNull(readClosureRootSha256, "read closure root");
            targets = List.copyOf(targets);
        }
    }

    static Plan plan(ExactTerrainReadClosure closure) {
        Objects.requireNonNull(closure, "read closure");
        // Chunks in z-major then x order, so the targets run in a fixed order.
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ColumnWork>> byChunk = new TreeMap<>();
        // Reuses ColumnPosition to hold chunk coordinates. floorDiv maps x=-1 to chunk -1, x=15 to
        // 0 and x=16 to 1. Columns keep the closure's sorted order within each chunk.
        closure.columns().forEach((position, intervals) -> byChunk
                .computeIfAbsent(new ExactTerrainPatch.ColumnPosition(position.chunkX(), position.chunkZ()),
                        ignored -> new ArrayList<>())
                .add(new ColumnWork(position, intervals)));
        // The count is checked before any halo check.
        if (byChunk.size() > MAX_TARGET_CHUNKS) {
            throw new IllegalArgumentException("Exact terrain read closure spans more than "
                    + MAX_TARGET_CHUNKS + " chunks");
        }
        List<TargetWork> targets = new ArrayList<>(byChunk.size());
        byChunk.forEach((chunk, columns) -> {
            // The first chunk that fails throws, so no partial plan is ever returned.
            requireValidHalo(chunk.x(), chunk.z());
            targets.add(new TargetWork(new ChunkPos(chunk.x(), chunk.z()), columns));
        });
        // The root is recomputed from the closure at this point.
        return new Plan(closure.sourceDescriptor(), closure.rootSha256(), targets);
    }

    /** Throws unless the whole halo of the chunk lies inside the world border. */
    static void requireValidHalo(int chunkX, int chunkZ) {
        // The long cast keeps Math.abs(Integer.MIN_VALUE) from overflowing. For example,
        // chunkX=1_874_992 passes at exactly 1_875_000, while 1_874_993 fails.
        if (Math.abs((long) chunkX) + HALO_RADIUS_CHUNKS > MAX_CHUNK_COORDINATE
                || Math.abs((long) chunkZ) + HALO_RADIUS_CHUNKS > MAX_CHUNK_COORDINATE) {
            throw new IllegalArgumentException("Detached capture halo leaves the world at chunk "
                    + chunkX + "," + chunkZ);
        }
    }
}
