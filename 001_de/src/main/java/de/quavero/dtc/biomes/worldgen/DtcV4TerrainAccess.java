package de.quavero.dtc.biomes.worldgen;

/** Small exported facade for V4-specific worldgen passes that run outside the package. */
public final class DtcV4TerrainAccess {
    private DtcV4TerrainAccess() {
    }

    /** Exterior ground height as computed by the gentle terrain model. */
    public static int exteriorGroundY(long seed, int blockX, int blockZ, double urbanInfluence) {
        return DtcV4GentleTerrain.exteriorGroundY(seed, blockX, blockZ, urbanInfluence);
    }
}
