// Stand-in for the game's interface (see README: stubs/): block reads plus biome tints and light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    int getBlockTint(BlockPos pos, ColorResolver resolver);

    default int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is always full and block light is only the block's own emission, never spread,
        // unlike the game's light engine.
        return layer == LightLayer.SKY ? 15 : getLightEmission(pos);
    }

    default boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= 15;
    }
}
