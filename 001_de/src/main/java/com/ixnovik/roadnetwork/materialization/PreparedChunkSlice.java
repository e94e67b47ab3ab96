/*
 * The constructor rejects null identifiers, copies both lists into unmodifiable ones and checks
 * each write's x and z against the chunk. This means a slice can never hold a write for a
 * neighbouring chunk.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;
import java.util.Objects;

/**
 * The part of a road plan that falls into one chunk: its writes in plan order, and the tunnel portal
 * groups it takes part in. The root hash identifies the slice content.
 */
public record PreparedChunkSlice(
        String dimension,
        ChunkKey chunk,
        String rootSha256,
        String protectionMaskRootSha256,
        boolean vehicleCapable,
        List<PreparedBlockWrite> writes,
        List<PreparedTunnelPortalConstructionGroup> tunnelConstructionGroups
) {
    public PreparedChunkSlice {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(rootSha256, "rootSha256");
        Objects.requireNonNull(protectionMaskRootSha256, "protectionMaskRootSha256");
        writes = List.copyOf(writes);
        tunnelConstructionGroups = List.copyOf(tunnelConstructionGroups);
        // Y is not checked. A write at block x 16 in chunk 0 throws
        // CHUNK_SLICE_WRITE_OUTSIDE_CHUNK, because 16 >> 4 is 1.
        for (PreparedBlockWrite write : writes) {
            if (!chunk.containsBlock(write.x(), write.z())) {
                throw new IllegalArgumentException("CHUNK_SLICE_WRITE_OUTSIDE_CHUNK");
            }
        }
    }
}
