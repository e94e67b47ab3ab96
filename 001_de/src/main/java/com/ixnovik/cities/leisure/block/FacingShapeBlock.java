/*
 * A block with only a horizontal FACING property whose shape is built per instance from boxes
 * given for north. The constructor turns those boxes into one shape per direction through
 * ShapeUtil.facings. getShape looks up the current facing in that array, and placement turns the
 * front toward the player.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A leisure block facing the player who placed it, its shape written for north in {@code /16}
 * and turned with the facing.
 */
public class FacingShapeBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<FacingShapeBlock> CODEC = simpleCodec(FacingShapeBlock::new);

    /**
     * Kept per instance, so each registered block can carry its own shape; indexed by
     * get2DDataValue, where south is 0, west 1, north 2 and east 3.
     */
    private final VoxelShape[] shapes;

    /**
     * northBoxes go to ShapeUtil.facings in the same way PropBlock.of passes its boxes, six
     * numbers per box.
     */
    public FacingShapeBlock(BlockBehaviour.Properties properties, double... northBoxes) {
        super(properties);
        this.shapes = ShapeUtil.facings(northBoxes);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking east places the block facing west, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
