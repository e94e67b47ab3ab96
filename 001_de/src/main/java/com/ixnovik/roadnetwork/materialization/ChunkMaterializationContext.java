/*
 * Requires a dimension and a chunk. matches compares only a slice's dimension and chunk, ignoring
 * the seed and the firstGeneration flag, and returns false for a null slice.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.Objects;

/**
 * The generation a chunk is materialized in: which world, dimension and chunk, and whether the chunk
 * was generated fresh (first generation) in this session.
 */
public record ChunkMaterializationContext(
        long worldSeed,
        String dimension,
        ChunkKey chunk,
        boolean firstGeneration
) {
    public ChunkMaterializationContext {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
    }

    public boolean matches(PreparedChunkSlice slice) {
        return slice != null && dimension.equals(slice.dimension()) && chunk.equals(slice.chunk());
    }
}
