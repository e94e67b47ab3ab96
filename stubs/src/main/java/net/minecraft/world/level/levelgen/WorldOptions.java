// Stand-in for the game's class (see README: stubs/): the seed of a world.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    public boolean isOldCustomizedWorld() {
        // Always false here; the game's class checks for legacy custom options.
        return false;
    }
}
