// Stand-in for the game's class (see README: stubs/): which cells of a chunk a carver already cut.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

public class CarvingMask {
    private final int minY;
    private final BitSet mask;

    public CarvingMask(int height, int minY) {
        this.minY = minY;
        this.mask = new BitSet(256 * height);
    }

    private int index(int x, int y, int z) {
        return x & 15 | (z & 15) << 4 | (y - minY) << 8;
    }

    public void set(int x, int y, int z) {
        mask.set(index(x, y, z));
    }

    public interface Filter {
        boolean test(int x, int y, int z);
    }
}
