// Stand-in for the game's class (see README: stubs/): a square border around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class WorldBorder {
    /**
     * The size never changes and the centre stays at the origin here, unlike the game's border,
     * which can be moved and resized.
     */
    private double size = 5.9999968E7;

    public double getMinX() {
        return -size / 2;
    }

    public double getMaxX() {
        return size / 2;
    }

    public double getMinZ() {
        return -size / 2;
    }

    public double getMaxZ() {
        return size / 2;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ());
    }
}
