/*
 * A column block with a fixed outline that doesn't depend on its state.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An advertising column (Litfasssaeule) with its round cap. */
public class AdvertisingColumnBlock extends Block {
    /**
     * Two boxes: a 12-wide shaft from y 0 to 14 and a 14-wide cap from y 14 to 16, both centred,
     * so no per-facing shapes are needed.
     */
    private static final VoxelShape SHAPE = ShapeUtil.shape(2, 0, 2, 14, 14, 14, 1, 14, 1, 15, 16, 15);

    public AdvertisingColumnBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
