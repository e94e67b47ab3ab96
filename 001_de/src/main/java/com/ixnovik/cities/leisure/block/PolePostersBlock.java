/*
 * A block with no state of its own whose outline is a single centred column, the same in every
 * case.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A street pole papered with posters all round. */
public class PolePostersBlock extends Block {
    /**
     * A 6 by 6 column centred in the cell, x and z 5 to 11, full height; being square, it needs no
     * facing.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);

    public PolePostersBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
