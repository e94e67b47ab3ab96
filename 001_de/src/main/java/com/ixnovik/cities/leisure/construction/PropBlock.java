package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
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
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decorative prop that faces the player who placed it. Its shape is given for a prop facing
 * north, in {@code /16}, and turned with the facing.
 */
public class PropBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<PropBlock> CODEC = simpleCodec(PropBlock::of);

    /** Indexed by {@link Direction#get2DDataValue()}. */
    private final VoxelShape[] shapes;

    protected PropBlock(BlockBehaviour.Properties properties, VoxelShape[] shapes) {
        super(properties);
        this.shapes = shapes;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    /** A plain prop from boxes of six numbers each (minX, minY, minZ, maxX, maxY, maxZ). */
    public static PropBlock of(BlockBehaviour.Properties properties, double... boxes) {
        return new PropBlock(properties, ShapeUtil.facings(boxes));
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
        // The front turns towards the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }
}
