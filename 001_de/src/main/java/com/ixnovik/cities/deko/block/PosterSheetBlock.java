/*
 * Edge-sheet poster: it hands WallPosterBlock its own six numbers and uses the sheet motif
 * property, variants 0 to 55.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A single sheet at the edge of the wall. */
public class PosterSheetBlock extends WallPosterBlock {
    public PosterSheetBlock(BlockBehaviour.Properties properties) {
        super(properties, 3, 2, 15, 13, 14, 16);
    }

    @Override
    IntegerProperty variant() {
        return PosterProps.SHEET_VARIANT;
    }
}
