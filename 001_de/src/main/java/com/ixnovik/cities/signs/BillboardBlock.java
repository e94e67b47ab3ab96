/*
 * Extends the sign base with a motif property from 0 to 12 and starts every billboard blank.
 */
package com.ixnovik.cities.signs;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A free-standing billboard on its post; {@link #MOTIF} 0 is blank, 1 to 12 the posters. */
public class BillboardBlock extends SignBlock {
    public static final IntegerProperty MOTIF = IntegerProperty.create("motif", 0, 12);

    public BillboardBlock(BlockBehaviour.Properties properties) {
        // The twelve numbers are read in groups of six as north boxes in /16: a thin post from
        // 7,0,7 to 9,8,9 and a full-width panel from 0,8,6 to 16,16,10.
        this(properties, new double[]{7, 0, 7, 9, 8, 9, 0, 8, 6, 16, 16, 10});
    }

    BillboardBlock(BlockBehaviour.Properties properties, double[] northBoxes) {
        super(properties, northBoxes);
        // This works because createBlockStateDefinition below has already added MOTIF when the
        // block constructor built the state definition.
        registerDefaultState(defaultBlockState().setValue(MOTIF, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Calling super first keeps FACING and WEAR, which the base class's shape lookup and
        // placement need.
        builder.add(MOTIF);
    }
}
