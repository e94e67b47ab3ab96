/*
 * A poster block that gives WallPosterBlock fixed numbers of its own and the wide variant
 * property.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A wide landscape poster. */
public class PosterWideBlock extends WallPosterBlock {
    /**
     * simpleCodec binds the one-argument constructor, which fills in the numbers below.
     */
    public static final MapCodec<PosterWideBlock> CODEC = simpleCodec(PosterWideBlock::new);

    public PosterWideBlock(BlockBehaviour.Properties properties) {
        // These six numbers are fixed, so every wide poster shares them.
        super(properties, 0, 4, 15, 16, 12, 16);
    }

    @Override
    protected MapCodec<? extends WallPosterBlock> codec() {
        return CODEC;
    }

    @Override
    IntegerProperty variant() {
        return PosterProps.WIDE_VARIANT;
    }
}
