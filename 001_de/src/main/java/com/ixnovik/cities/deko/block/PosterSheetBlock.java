/*
 * A poster block that hands WallPosterBlock its own six fixed numbers and the sheet variant
 * property.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A single sheet at the edge of the wall. */
public class PosterSheetBlock extends WallPosterBlock {
    /**
     * Built from the one-argument constructor, since the numbers below never change.
     */
    public static final MapCodec<PosterSheetBlock> CODEC = simpleCodec(PosterSheetBlock::new);

    public PosterSheetBlock(BlockBehaviour.Properties properties) {
        // Only the properties vary between registrations; the six numbers are the same for every
        // instance.
        super(properties, 3, 2, 15, 13, 14, 16);
    }

    @Override
    protected MapCodec<? extends WallPosterBlock> codec() {
        return CODEC;
    }

    @Override
    IntegerProperty variant() {
        return PosterProps.SHEET_VARIANT;
    }
}
