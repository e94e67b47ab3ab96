/*
 * A rideable spring rider with a single box, x 4 to 12, z 2 to 14 and 14 high, and a seat height
 * of 0.7.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A spring rider figure on its spring; riding it rocks the figure. */
public class SpringRiderBlock extends FacingShapeBlock implements Rideable {
    public SpringRiderBlock(BlockBehaviour.Properties properties) {
        super(properties, 4, 0, 2, 12, 14, 14);
    }

    @Override
    public double seatHeight() {
        return 0.7;
    }
}
