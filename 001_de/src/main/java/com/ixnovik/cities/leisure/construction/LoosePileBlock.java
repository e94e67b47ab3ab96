/*
 * A heap block with one fixed, stepped shape. Its MATERIAL state, SAND by default, changes nothing
 * in the shape, and the block has no facing or axis.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A loose heap of sand, gravel or rubble, stepped like a mound. */
public class LoosePileBlock extends Block {
    /**
     * Three layers, each narrower than the one below: 16 wide and 4 high, then 12 wide up to 8,
     * then 6 wide up to 11.
     */
    private static final VoxelShape SHAPE = ShapeUtil.shape(
            0, 0, 0, 16, 4, 16,
            2, 4, 2, 14, 8, 14,
            5, 8, 5, 11, 11, 11);

    public LoosePileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ConstructionProperties.MATERIAL,
                ConstructionProperties.PileMaterial.SAND));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // MATERIAL is the only property, so every pile state has the same set of values.
        builder.add(ConstructionProperties.MATERIAL);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is returned for every material and position; it is built once in the
        // static field.
        return SHAPE;
    }
}
