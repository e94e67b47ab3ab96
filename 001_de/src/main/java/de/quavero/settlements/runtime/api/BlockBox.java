/*
 * Immutable inclusive 3D block bounds with containment tests, a floor-rounded centre and a
 * horizontal distance. The constructor rejects inverted axes, so every instance has min <= max on
 * each axis.
 */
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

    /**
     * Only the coordinates are tested; the point's dimension is ignored here, and WorldTraderArea
     * adds that check.
     */
    public boolean contains(WorldPoint point) {
        return contains(point.x(), point.y(), point.z());
    }

    /** Integer midpoint on each axis, rounded toward the minimum. */
    public BlockPos center() {
        // Example: x from -3 to 0 gives floorDiv(-3, 2) = -2, where plain division would give -1.
        return new BlockPos(Math.floorDiv(minX + maxX, 2), Math.floorDiv(minY + maxY, 2),
                Math.floorDiv(minZ + maxZ, 2));
    }

    /**
     * Squared horizontal distance from the position to the nearest column of the box; zero when
     * the position lies above, below or inside the box.
     */
    public long horizontalDistanceSquared(BlockPos position) {
        // Long arithmetic keeps differences of extreme coordinates from overflowing. Example: a
        // box spanning x 0..10 gives dx 3 for x 13 and dx 0 for x 5.
        long dx = Math.max(0L, Math.max((long) minX - position.getX(), (long) position.getX() - maxX));
        long dz = Math.max(0L, Math.max((long) minZ - position.getZ(), (long) position.getZ() - maxZ));
        return dx * dx + dz * dz;
    }
}
