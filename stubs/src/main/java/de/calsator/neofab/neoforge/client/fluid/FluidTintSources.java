// Stand-in for the mod loader (see README: stubs/): the game's own fluid tints.
package de.calsator.neofab.neoforge.client.fluid;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class FluidTintSources {
    /** The game's default water colour, used where there is no biome. */
    private static final int DEFAULT_WATER = 0xFF3F76E4;
    private static final ColorResolver WATER_COLOR = (biome, x, z) -> biome.getWaterColor();

    private FluidTintSources() {
    }

    /** Water: the biome's water colour at a position, the default colour elsewhere. */
    public static FluidTintSource water() {
        return new FluidTintSource() {
            @Override
            public int color(FluidState state) {
                return DEFAULT_WATER;
            }

            @Override
            public int colorInWorld(FluidState state, BlockState block, BlockAndTintGetter level, BlockPos pos) {
                return 0xFF000000 | level.getBlockTint(pos, WATER_COLOR);
            }
        };
    }
}
