// Stand-in for the mod loader (see README: stubs/): the tint of a fluid, alone or at a position.
package de.calsator.neofab.neoforge.client.fluid;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface FluidTintSource {
    /** The tint without a world (items, buckets). */
    int color(FluidState state);

    /** The tint at a position; by default the one without a world. */
    default int colorInWorld(FluidState state, BlockState block, BlockAndTintGetter level, BlockPos pos) {
        return color(state);
    }
}
