/*
 * Pairs a dimension id string with block coordinates and converts to and from Minecraft's
 * BlockPos.
 */
package de.quavero.settlements.runtime.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Dimension-qualified block coordinate. */
public record WorldPoint(String dimension, int x, int y, int z) {
    public WorldPoint {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
    }

    /**
     * The dimension text comes from the level's resource key identifier.
     */
    public static WorldPoint of(ServerLevel level, BlockPos position) {
        return new WorldPoint(level.dimension().identifier().toString(), position.getX(), position.getY(),
                position.getZ());
    }

    /**
     * The dimension is dropped, so callers must pair the result with the matching level.
     */
    public BlockPos blockPos() {
        return new BlockPos(x, y, z);
    }
}
