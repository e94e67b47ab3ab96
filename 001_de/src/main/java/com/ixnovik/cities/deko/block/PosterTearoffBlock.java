/*
 * A poster block that gives WallPosterBlock its fixed numbers and the tear-off variant property.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A small poster with tear-off strips at its foot. */
public class PosterTearoffBlock extends WallPosterBlock {
    public static final MapCodec<PosterTearoffBlock> CODEC = simpleCodec(PosterTearoffBlock::new);

    public PosterTearoffBlock(BlockBehaviour.Properties properties) {
        // Properties are the only input from outside; the six numbers stay the same for every
        // instance.
        super(properties, 4, 3, 15, 12, 13, 16);
    }

    @Override
    protected MapCodec<? extends WallPosterBlock> codec() {
        return CODEC;
    }

    @Override
    IntegerProperty variant() {
        // PosterPoleBlock returns this same property.
        return PosterProps.TEAROFF_VARIANT;
    }
}
