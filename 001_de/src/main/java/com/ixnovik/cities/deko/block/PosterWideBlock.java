/*
 * Wide poster: it hands WallPosterBlock its own six numbers and picks motifs from the wide
 * property, variants 0 to 49.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A wide landscape poster. */
public class PosterWideBlock extends WallPosterBlock {
    public PosterWideBlock(BlockBehaviour.Properties properties) {
        super(properties, 0, 4, 15, 16, 12, 16);
    }

    @Override
    IntegerProperty variant() {
        return PosterProps.WIDE_VARIANT;
    }
}
