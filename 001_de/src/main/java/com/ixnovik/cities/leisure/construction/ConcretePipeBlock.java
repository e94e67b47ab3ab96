/*
 * A concrete pipe that reuses AxisPropBlock's axis handling and supplies four X-axis slabs 3 units
 * thick, which leave a 10 by 10 hollow through the block.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A large concrete pipe lying along one axis: a hollow ring open at both ends. */
public class ConcretePipeBlock extends AxisPropBlock {
    public ConcretePipeBlock(BlockBehaviour.Properties properties) {
        // Floor, roof and both walls of the ring, running along X.
        super(properties,
                0, 0, 0, 16, 3, 16,
                0, 13, 0, 16, 16, 16,
                0, 3, 0, 16, 13, 3,
                0, 3, 13, 16, 13, 16);
    }
}
