// Stand-in for the game's interface (see README: stubs/): something placed into the world during decoration.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The type parameter stands for the feature's configuration, which the parts' features do not use. */
public interface Feature<C> {
    MapCodec<? extends Feature<C>> codec();

    /**
     * Unlike the game's, this takes no configuration.
     */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
