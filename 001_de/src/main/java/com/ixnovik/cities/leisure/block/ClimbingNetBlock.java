/*
 * A single full-height panel, 2 thick, running across x for north, which becomes a panel across z
 * when facing east or west.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A rope climbing net standing in the block's middle. */
public class ClimbingNetBlock extends FacingShapeBlock {
    public ClimbingNetBlock(BlockBehaviour.Properties properties) {
        super(properties, 0, 0, 7, 16, 16, 9);
    }

}
