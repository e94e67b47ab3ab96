/*
 * A poster block whose six fixed numbers and tear-off variant property are all it adds to
 * WallPosterBlock.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A metal pole standing free, with a tear-off poster wrapped around it. */
public class PosterPoleBlock extends WallPosterBlock {
    /**
     * simpleCodec needs a constructor that takes properties alone, which works because the numbers
     * are fixed below.
     */
    public static final MapCodec<PosterPoleBlock> CODEC = simpleCodec(PosterPoleBlock::new);

    public PosterPoleBlock(BlockBehaviour.Properties properties) {
        super(properties, 6, 0, 6, 10, 16, 10);
    }

    @Override
    protected MapCodec<? extends WallPosterBlock> codec() {
        return CODEC;
    }

    @Override
    IntegerProperty variant() {
        // The same property that PosterTearoffBlock uses.
        return PosterProps.TEAROFF_VARIANT;
    }
}
