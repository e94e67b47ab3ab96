/*
 * Validates a gateway at construction: both ids must be non-null and the width must lie in 1 to 32
 * inclusive, or the constructor throws with the fixed message GATEWAY_WIDTH_OUT_OF_RANGE.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.Objects;

/**
 * A city gateway that a road may connect to, verified to lie on a flat stretch: the road meets the
 * city edge at (blockX, surfaceY, blockZ) with the given width. {@code firstExternal} marks the
 * gateway where the first road from outside enters the city.
 */
public record VerifiedFlatGatewayProfile(
        String cityId,
        String gatewayId,
        int blockX,
        int surfaceY,
        int blockZ,
        int widthBlocks,
        boolean firstExternal
) {
    public VerifiedFlatGatewayProfile {
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(gatewayId, "gatewayId");
        if (widthBlocks < 1 || widthBlocks > 32) {
            throw new IllegalArgumentException("GATEWAY_WIDTH_OUT_OF_RANGE");
        }
    }

    public ChunkKey chunk() {
        // Only blockX and blockZ are used, so surfaceY plays no part; block x -1, z 40 lies in
        // chunk -1,2.
        return ChunkKey.ofBlock(blockX, blockZ);
    }
}
