/*
 * Places one stump block at the given position when that spot and the block beneath it qualify,
 * choosing the stump type from the biome there. A position resting on thin snow is moved down into
 * the snow layer. The spot and the block above must hold no solid block or fluid. The support must
 * be a listed natural block with a sturdy top face.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port262.PortBlocks;
import de.quavero.dtc.biomes.DtcBiomeKeys;
import de.quavero.dtc.biomes.DtcStumpRegistries;
import de.quavero.dtc.biomes.block.DtcStumpBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class DtcRareStumpFeature implements Feature<Void> {
    public static final MapCodec<DtcRareStumpFeature> CODEC = MapCodec.unit(DtcRareStumpFeature::new);

    @Override
    public MapCodec<DtcRareStumpFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(
            WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos pos) {
        // If the position is air over a snow layer of at most two, the stump replaces that snow;
        // for example air at y 70 over two layers at y 69 moves the target to y 69.
        BlockPos target = pos;
        BlockState current = level.getBlockState(target);
        if (current.isAir() && isThinSnow(level.getBlockState(target.below()))) {
            target = target.below();
            current = level.getBlockState(target);
        }
        // && binds tighter than ||, so the first clause rejects a target that is neither air nor
        // thin snow; the rest require no fluid at the target or above it, air above, and a
        // writable target.
        if (!current.isAir() && !isThinSnow(current)
                || !level.getFluidState(target).isEmpty()
                || !level.getBlockState(target.above()).isAir()
                || !level.getFluidState(target.above()).isEmpty()
                || !level.ensureCanWrite(target)) {
            return false;
        }
        BlockPos supportPos = target.below();
        BlockState support = level.getBlockState(supportPos);
        if (!isNaturalSupport(support)
                || !support.getFluidState().isEmpty()
                || !support.isFaceSturdy(level, supportPos, Direction.UP)) {
            return false;
        }

        // The biome is read at the possibly lowered target; desert and any biome outside the four
        // checked keys place nothing.
        Holder<Biome> biome = level.getBiome(target);
        Block stump;
        if (biome.is(DtcBiomeKeys.PINE_FOREST)) {
            stump = DtcStumpRegistries.PINE_STUMP.get();
        } else if (biome.is(DtcBiomeKeys.BURNT_FOREST)) {
            stump = DtcStumpRegistries.BURNT_STUMP.get();
        } else if (biome.is(DtcBiomeKeys.SNOW)) {
            stump = DtcStumpRegistries.SNOW_STUMP.get();
        } else if (biome.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            stump = DtcStumpRegistries.WASTELAND_STUMP.get();
        } else {
            return false;
        }
        // Every placed stump has NATURAL set to true, and the method returns whatever setBlock
        // reports.
        return level.setBlock(
                target,
                stump.defaultBlockState().setValue(DtcStumpBlock.NATURAL, true),
                Block.UPDATE_CLIENTS);
    }

    /**
     * Snow with 1 or 2 layers counts as thin; 3 or more does not.
     */
    static boolean isThinSnow(BlockState state) {
        return state.is(Blocks.SNOW) && state.getValue(SnowLayerBlock.LAYERS) <= 2;
    }

    static boolean isNaturalSupport(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.STONE)
                || state.is(Blocks.TUFF)
                || state.is(Blocks.BASALT)
                || state.is(Blocks.BLACKSTONE)
                || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.TERRACOTTA)
                || state.is(PortBlocks.BROWN_TERRACOTTA)
                || state.is(PortBlocks.GRAY_TERRACOTTA)
                || state.is(PortBlocks.ORANGE_TERRACOTTA)
                || state.is(Blocks.RED_SAND)
                || state.is(Blocks.SNOW_BLOCK);
    }
}
