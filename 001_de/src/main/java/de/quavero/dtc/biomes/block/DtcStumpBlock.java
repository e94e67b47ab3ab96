/*
 * Defines a block whose states carry one boolean flag, registered in createBlockStateDefinition
 * and defaulted to false in the constructor.
 */
package de.quavero.dtc.biomes.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Stump block with a single {@code natural} block state flag, false by default.
 */
public final class DtcStumpBlock extends Block {

    public static final BooleanProperty NATURAL = BooleanProperty.create("natural");

    public DtcStumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The superclass constructor has already built stateDefinition by this point, so NATURAL
        // exists and setValue can use it.
        registerDefaultState(stateDefinition.any().setValue(NATURAL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NATURAL);
    }
}
