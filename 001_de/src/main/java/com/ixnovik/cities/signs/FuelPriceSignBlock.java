/*
 * A sign shaped as a 4/16 square post up to height 6, with a panel covering the rest.
 */
package com.ixnovik.cities.signs;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The tall price sign of a filling station, on its post. */
public class FuelPriceSignBlock extends SignBlock {
    public FuelPriceSignBlock(BlockBehaviour.Properties properties) {
        super(properties, 6, 0, 6, 10, 6, 10, 1, 6, 6, 15, 16, 10);
    }
}
