// Stand-in for the game's class (see README: stubs/): freezes surface water and lays snow where the biome is cold.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public class SnowAndFreezeFeature implements Feature<Object> {
    public static final MapCodec<SnowAndFreezeFeature> CODEC = MapCodec.unit(SnowAndFreezeFeature::new);

    @Override
    public MapCodec<SnowAndFreezeFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        int minX = origin.getX() & ~15;
        int minZ = origin.getZ() & ~15;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, minX + x, minZ + z);
                BlockPos top = new BlockPos(minX + x, surface, minZ + z);
                BlockPos below = top.below();
                Biome biome = level.getBiome(top).value();
                // Only temperature is checked; the game also needs low block light, freezes only
                // water sources, lays snow only where it survives and marks the block below snowy.
                if (!biome.coldEnoughToSnow(top, level.getSeaLevel())) continue;
                if (level.getBlockState(below).is(Blocks.WATER)) {
                    level.setBlock(below, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
                } else if (level.getBlockState(top).isAir() && level.getBlockState(below).isSolid()) {
                    level.setBlock(top, Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }
}
