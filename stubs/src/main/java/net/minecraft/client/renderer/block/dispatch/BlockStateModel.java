// Stand-in for the game's class (see README: stubs/): the model of a block state; it hands out the parts to draw,
// chosen with the given random source.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    default void collectParts(@Nullable BlockAndTintGetter level, @Nullable BlockPos pos, BlockState state,
            RandomSource random, List<BlockStateModelPart> output) {
        collectParts(random, output);
    }

    /** A key equal for positions that get the same geometry; null when none can be given. */
    default @Nullable Object createGeometryKey(@Nullable BlockAndTintGetter level, @Nullable BlockPos pos,
            BlockState state, RandomSource random) {
        return null;
    }
}
