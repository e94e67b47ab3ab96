/*
 * Tall poster: it hands WallPosterBlock its own six numbers and picks motifs from the tall
 * property, variants 0 to 49.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A tall portrait poster. */
public class PosterTallBlock extends WallPosterBlock {
    public PosterTallBlock(BlockBehaviour.Properties properties) {
        super(properties, 4, 0, 15, 12, 16, 16);
    }

    @Override
    IntegerProperty variant() {
        return PosterProps.TALL_VARIANT;
    }
}
