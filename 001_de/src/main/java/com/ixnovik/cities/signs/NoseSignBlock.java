/*
 * A sign whose north box is a thin edgewise panel from z 2 to 16, set at right angles to the wall.
 */
package com.ixnovik.cities.signs;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A nose sign: a double-sided panel sticking out from the wall behind it on a bracket. */
public class NoseSignBlock extends SignBlock {
    public NoseSignBlock(BlockBehaviour.Properties properties) {
        super(properties, 7, 2, 2, 9, 14, 16);
    }
}
