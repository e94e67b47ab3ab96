// Stand-in for the game's class (see README: stubs/): a box of block positions sampled together.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) {
    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    /** The buffer index of a block, or -1 when it lies outside the volume. */
    public int indexOfBlock(int x, int y, int z) {
        int dx = x - minX;
        int dy = y - minY;
        int dz = z - minZ;
        if (dx < 0 || dy < 0 || dz < 0 || dx >= sizeX || dy >= sizeY || dz >= sizeZ) return -1;
        return (dy * sizeZ + dz) * sizeX + dx;
    }
}
