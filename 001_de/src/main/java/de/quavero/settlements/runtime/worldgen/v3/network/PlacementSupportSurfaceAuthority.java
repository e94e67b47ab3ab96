/*
 * Reports a placement-support surface height for each block column; by default the probe simply
 * returns that same height.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

interface PlacementSupportSurfaceAuthority {
    long placementSupportSurfaceY(int blockX, int blockZ);

    default long placementSupportProbe(int blockX, int blockZ) {
        return placementSupportSurfaceY(blockX, blockZ);
    }
}
