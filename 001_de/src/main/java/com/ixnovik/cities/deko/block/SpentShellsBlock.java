/*
 * A decor block lying as a one-pixel layer over the whole floor of its cell, with an integer
 * property holding one of three patterns. Placement is refused unless something other than air
 * lies below, and every pattern shares the same outline.
 */
package com.ixnovik.cities.deko.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Spent cartridge cases scattered on the ground; three scatter patterns. */
public class SpentShellsBlock extends Block {
    /**
     * Inclusive range, so the values are 0, 1 and 2.
     */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);
    /**
     * Full 16 by 16 footprint, 1/16 of a block tall.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public SpentShellsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(VARIANT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VARIANT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs ground to lie on.
        return !level.getBlockState(pos.below()).isAir();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The default state is checked against the clicked position; returning null makes the
        // placing item give up, so nothing is put over air.
        return canSurvive(defaultBlockState(), context.getLevel(), context.getClickedPos()) ? defaultBlockState() : null;
    }
}
