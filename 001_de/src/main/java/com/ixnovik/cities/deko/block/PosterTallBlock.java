/*
 * A poster block that differs from the other WallPosterBlock subclasses only in its six fixed
 * numbers and in using the tall variant property.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A tall portrait poster. */
public class PosterTallBlock extends WallPosterBlock {
    /**
     * The codec works from properties alone because the constructor supplies the fixed numbers
     * itself.
     */
    public static final MapCodec<PosterTallBlock> CODEC = simpleCodec(PosterTallBlock::new);

    public PosterTallBlock(BlockBehaviour.Properties properties) {
        super(properties, 4, 0, 15, 12, 16, 16);
    }

    @Override
    protected MapCodec<? extends WallPosterBlock> codec() {
        return CODEC;
    }

    @Override
    IntegerProperty variant() {
        return PosterProps.TALL_VARIANT;
    }
}
