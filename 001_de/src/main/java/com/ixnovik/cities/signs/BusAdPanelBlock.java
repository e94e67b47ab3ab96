/*
 * A sign with a five-advert motif property, which starts blank, and a single panel shape.
 */
package com.ixnovik.cities.signs;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** The advertising panel of a bus shelter; {@link #MOTIF} 0 is blank, 1 to 5 the adverts. */
public class BusAdPanelBlock extends SignBlock {
    public static final IntegerProperty MOTIF = IntegerProperty.create("motif", 0, 5);

    public BusAdPanelBlock(BlockBehaviour.Properties properties) {
        // One box 16 wide and 16 tall but only 4/16 deep, between z 6 and 10, so the panel stands
        // in the middle of the block rather than against a wall.
        super(properties, 0, 0, 6, 16, 16, 10);
        registerDefaultState(defaultBlockState().setValue(MOTIF, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(MOTIF);
    }
}
