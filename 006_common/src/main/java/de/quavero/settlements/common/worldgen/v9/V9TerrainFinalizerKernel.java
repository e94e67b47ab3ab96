/*
 * Walks each operation of a chunk slice over its Y range and chunk-local X/Z ranges, writes the
 * resolved material into blocks that do not already hold it, and counts the blocks visited and
 * changed. The chunk is reached only through MutableChunk, which supplies the chunk coordinates,
 * height bounds, and material lookup and storage.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.util.Objects;

/**
 * Applies already compiled terrain-finalizer work to a single chunk. Operations
 * are applied in slice order; this kernel never sorts them and only writes
 * through chunk-local coordinates.
 */
public final class V9TerrainFinalizerKernel {
    public static final int FORMAT_VERSION = 1;
    public static final String STAGE_REVISION_ROOT =
            V9WorldTerrainProtectionIndexCompiler.COMPILER_REVISION_HASH;

    private V9TerrainFinalizerKernel() {
    }

    public static <M> ApplyResult apply(
            V9WorldTerrainProtectionIndexCompiler.ChunkSlice slice,
            MutableChunk<M> chunk
    ) {
        Objects.requireNonNull(slice, "terrain finalizer slice");
        Objects.requireNonNull(chunk, "terrain finalizer chunk");
        // A slice for a different chunk is refused before any block is written.
        if (slice.chunkX() != chunk.chunkX() || slice.chunkZ() != chunk.chunkZ()) {
            throw new IllegalArgumentException("terrain finalizer slice belongs to another chunk");
        }
        long visited = 0L;
        long changed = 0L;
        for (V9WorldTerrainProtectionIndexCompiler.ChunkOperation operation : slice.operations()) {
            V9WorldTerrainProtectionIndexCompiler.Box bounds = operation.worldBounds();
            // For example, with bounds -64 and 320, a maxY of 320 throws. The writes already made
            // by earlier operations stay in the chunk.
            if (bounds.minY() < chunk.minimumY() || bounds.maxY() >= chunk.maximumYExclusive()) {
                throw new IllegalStateException("terrain finalizer operation escaped chunk height");
            }
            // The material is resolved once per operation, not once per block; a null result
            // throws NullPointerException.
            M material = Objects.requireNonNull(
                    chunk.resolveMaterial(operation.materialId()),
                    "terrain finalizer resolved null material");
            // Y runs outermost, then Z, then X. Where ranges overlap, a later operation overwrites
            // an earlier one.
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int localZ = operation.localMinZ(); localZ <= operation.localMaxZ(); localZ++) {
                    for (int localX = operation.localMinX(); localX <= operation.localMaxX(); localX++) {
                        visited = Math.addExact(visited, 1L);
                        // A block is written and counted as changed only when it differs, so
                        // changedBlocks is at most visitedBlocks.
                        if (!chunk.hasMaterial(localX, y, localZ, material)) {
                            chunk.setMaterial(localX, y, localZ, material);
                            changed = Math.addExact(changed, 1L);
                        }
                    }
                }
            }
        }
        return new ApplyResult(visited, changed);
    }

    public interface MutableChunk<M> {
        int chunkX();

        int chunkZ();

        int minimumY();

        int maximumYExclusive();

        M resolveMaterial(String materialId);

        boolean hasMaterial(int localX, int y, int localZ, M material);

        void setMaterial(int localX, int y, int localZ, M material);
    }

    public record ApplyResult(
            long visitedBlocks,
            long changedBlocks
    ) {
        private static final ApplyResult EMPTY = new ApplyResult(0L, 0L);

        /**
         * Enforces 0 ≤ changedBlocks ≤ visitedBlocks for every result, including ones built
         * outside apply.
         */
        public ApplyResult {
            if (visitedBlocks < 0L
                    || changedBlocks < 0L
                    || changedBlocks > visitedBlocks) {
                throw new IllegalArgumentException("terrain finalizer counters are malformed");
            }
        }

        public static ApplyResult empty() {
            return EMPTY;
        }
    }
}
