/*
 * A full floor layer 0.25/16 thin; turning a full square gives the same outline for every facing.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A painted arrow on the floor pointing the way it faces. */
public class FloorArrowBlock extends FacingShapeBlock {
    public FloorArrowBlock(BlockBehaviour.Properties properties) {
        super(properties, 0, 0, 0, 16, 0.25, 16);
    }

}
