/*
 * A rideable carousel: a full plate 4 high with a 2-wide post in the centre, seated 0.3 above the
 * floor; LeisureActions spawns a CAROUSEL ride for it.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A hand-driven playground carousel; riding it turns the carousel. */
public class CarouselBlock extends FacingShapeBlock implements Rideable {
    public CarouselBlock(BlockBehaviour.Properties properties) {
        super(properties, 0, 0, 0, 16, 4, 16, 7, 4, 7, 9, 16, 9);
    }

    @Override
    public double seatHeight() {
        return 0.3;
    }
}
