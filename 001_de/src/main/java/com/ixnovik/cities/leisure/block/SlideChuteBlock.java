/*
 * A rideable slide chute shaped from two boxes: a half-high base over the whole footprint, and a
 * full-height part over z 8 to 16.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A slide chute running down to the front; riding it slides the rider down. */
public class SlideChuteBlock extends FacingShapeBlock implements Rideable {
    public SlideChuteBlock(BlockBehaviour.Properties properties) {
        super(properties, 0, 0, 0, 16, 8, 16, 0, 8, 8, 16, 16, 16);
    }

    @Override
    public double seatHeight() {
        return 0.6;
    }
}
