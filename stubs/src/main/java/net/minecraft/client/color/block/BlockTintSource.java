// Stand-in for the game's class (see README: stubs/): gives a block its tint colour, alone or at a position.
package net.minecraft.client.color.block;

import java.util.Set;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return color(state);
    }

    /** The block state properties the colour depends on. */
    default Set<Property<?>> relevantProperties() {
        return Set.of();
    }
}
