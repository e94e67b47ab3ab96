package de.quavero.settlements.runtime.api;

import net.minecraft.core.BlockPos;

/** Inclusive block bounds in world coordinates. */
public record BlockBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public BlockBox {
        // An inverted axis would make every containment test fail silently, so it is rejected.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("block box minimum exceeds maximum");
        }
    }

    /** Both ends are inclusive on every axis. */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean contains(BlockPos position) {
        return contains(position.getX(), position.getY(), position.getZ());
    }

    public boolean contains(WorldPoint point) {
        return contains(point.x(), point.y(), point.z());
    }

    /** Touching boxes intersect, because both bounds are inclusive. */
    public boolean intersects(BlockBox other) {
        return minX <= other.maxX && maxX >= other.minX && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }
}
