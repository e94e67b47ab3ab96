/*
 * Makes the wheelbarrow prop from a body box 10 wide, 8 high and 14 deep, plus a small 2-by-4
 * piece at the north edge, all turned with the facing. A FILL property starts at EMPTY.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A wheelbarrow, empty or filled with sand, bricks or rubble. */
public class WheelbarrowBlock extends PropBlock {
    public WheelbarrowBlock(BlockBehaviour.Properties properties) {
        super(properties, ShapeUtil.facings(
                3, 0, 1, 13, 8, 15,
                7, 0, 0, 9, 4, 1));
        registerDefaultState(defaultBlockState().setValue(ConstructionProperties.FILL,
                ConstructionProperties.BarrowFill.EMPTY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Super adds FACING first. FILL never changes the shape.
        super.createBlockStateDefinition(builder);
        builder.add(ConstructionProperties.FILL);
    }
}
