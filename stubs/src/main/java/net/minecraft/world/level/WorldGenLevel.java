// Stand-in for the game's interface (see README: stubs/): the level view world generation writes through.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    /** A level written directly (no generation region) may be written anywhere. */
    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }
}
