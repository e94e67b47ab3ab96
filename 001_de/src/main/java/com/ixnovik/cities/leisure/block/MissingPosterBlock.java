/*
 * A 10 by 12 sheet, 1/16 thick, against the back (the south side when facing north), turned with
 * the facing.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A paper "missing" poster on the wall behind it. */
public class MissingPosterBlock extends FacingShapeBlock {
    public MissingPosterBlock(BlockBehaviour.Properties properties) {
        super(properties, 3, 2, 15, 13, 14, 16);
    }

}
