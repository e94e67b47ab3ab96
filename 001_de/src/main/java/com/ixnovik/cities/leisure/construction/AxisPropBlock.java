/*
 * A base block for props that lie along X or Z. It builds its shapes once from boxes written for
 * X, keeps the axis in the block state and picks the matching shape for each state. It also sets
 * the axis on placement and swaps it on quarter turns, so subclasses only supply boxes.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A prop that lies along one horizontal axis; its boxes are written for the X axis, in
 * {@code /16}.
 */
public class AxisPropBlock extends Block {
    /** Index 0 for the X axis, 1 for Z. */
    private final VoxelShape[] shapes;

    public AxisPropBlock(BlockBehaviour.Properties properties, double... boxes) {
        super(properties);
        // getShape reads indices 0 and 1 of this array, so rotations must give at least two
        // shapes, the X one first.
        this.shapes = ShapeUtil.rotations(boxes);
        // X is the default, matching the direction in which the boxes are written.
        registerDefaultState(defaultBlockState().setValue(ConstructionProperties.AXIS, Direction.Axis.X));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Subclasses that add properties of their own must call this too, or AXIS would be missing
        // from their states.
        builder.add(ConstructionProperties.AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any axis other than X picks the Z shape; the property only allows X and Z.
        return shapes[state.getValue(ConstructionProperties.AXIS) == Direction.Axis.X ? 0 : 1];
    }

    /**
     * For example, a player looking north gets east, so the prop runs along X.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Runs across the player's view, like the construction fence.
        return defaultBlockState().setValue(ConstructionProperties.AXIS,
                context.getHorizontalDirection().getClockWise().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Shares ConstructionProperties' rotation, so fences, pipes and beams all turn the same
        // way.
        return ConstructionProperties.rotateAxis(state, rotation);
    }
}
