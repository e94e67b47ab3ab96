// Stand-in for the game's class (see README: stubs/): a chunk's carving mask; only its Filter (which cells a carver may cut) is used here.
package net.minecraft.world.level.chunk;

public class CarvingMask {
    public interface Filter {
        boolean test(int x, int y, int z);
    }
}
