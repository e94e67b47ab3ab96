/*
 * A rideable swing seat made of three boxes: the plank from height 6 to 8, and two thin chains
 * rising from it to the top.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The seat of a swing hanging on its chains; riding it starts the swing. */
public class SwingSeatBlock extends FacingShapeBlock implements Rideable {
    public SwingSeatBlock(BlockBehaviour.Properties properties) {
        super(properties, 2, 6, 5, 14, 8, 11, 2, 8, 7, 3, 16, 9, 13, 8, 7, 14, 16, 9);
    }

    @Override
    public double seatHeight() {
        return 0.4;
    }
}
