/*
 * A rideable beam 6 high along x, z 6 to 10 for north; the rider sits 0.5 above the floor on a
 * SEESAW ride.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** One end of a seesaw; riding it rocks the seesaw. */
public class SeesawBlock extends FacingShapeBlock implements Rideable {
    public SeesawBlock(BlockBehaviour.Properties properties) {
        super(properties, 0, 0, 6, 16, 6, 10);
    }

    @Override
    public double seatHeight() {
        return 0.5;
    }
}
