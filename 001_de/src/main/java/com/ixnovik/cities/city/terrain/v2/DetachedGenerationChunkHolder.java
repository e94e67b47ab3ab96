/*
 * Wraps one non-null chunk and hands back the same instance from detachedChunk.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

import net.minecraft.world.level.chunk.ChunkAccess;

/** Holds one chunk of a detached capture; it belongs to no level and is never saved. */
public final class DetachedGenerationChunkHolder {
    private final ChunkAccess chunk;

    public DetachedGenerationChunkHolder(ChunkAccess chunk) {
        this.chunk = Objects.requireNonNull(chunk, "detached chunk");
    }

    public ChunkAccess detachedChunk() {
        return chunk;
    }
}
