/*
 * Gives a block one outline, built from boxes in sixteenths and shared by every state, so
 * placement and state changes never alter it.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one fixed shape that does not turn, given in {@code /16}. */
public class ShapedBlock extends Block {
    private final VoxelShape shape;

    public ShapedBlock(BlockBehaviour.Properties properties, double... boxes) {
        super(properties);
        // Built once here, so getShape returns the same object on every call with no work per
        // call.
        this.shape = ShapeUtil.shape(boxes);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }
}
