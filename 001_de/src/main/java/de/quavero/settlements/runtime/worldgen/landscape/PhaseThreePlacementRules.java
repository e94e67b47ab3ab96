/*
 * Offers two checks on already chosen positions: whether a square around a column fits inside one
 * chunk, and whether a structure standing on the ground fits within the build height.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

import net.minecraft.world.level.ChunkPos;

/**
 * Stateless deterministic placement predicates over already materialized column values.
 */
public final class PhaseThreePlacementRules {
    private PhaseThreePlacementRules() {}

    /** A square footprint must lie completely inside the center chunk's XZ rectangle. */
    public static boolean insideCenterChunk(ChunkPos center, int x, int z, int radius) {
        if (radius < 0) throw new IllegalArgumentException("radius must not be negative");
        // The square spans 2*radius+1 blocks; in chunk 0 (X 0 to 15), x 2 with radius 2 fits but x
        // 1 does not.
        return x - radius >= center.getMinBlockX()
                && x + radius <= center.getMaxBlockX()
                && z - radius >= center.getMinBlockZ()
                && z + radius <= center.getMaxBlockZ();
    }

    public static boolean insideBuildHeight(int minimumBuildY, int maximumBuildY, int groundY, int maximumStructureHeight) {
        if (maximumBuildY <= minimumBuildY || maximumStructureHeight < 0) {
            throw new IllegalArgumentException("invalid build-height bounds");
        }
        // The ground must sit at least four blocks above the minimum, and the structure top must
        // stay strictly below the maximum.
        return groundY > minimumBuildY + 3 && groundY + maximumStructureHeight < maximumBuildY;
    }
}
