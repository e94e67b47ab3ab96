/*
 * A low, irregular pile made of four overlapping boxes, used for both outline and collision. It
 * has an empty occlusion shape and is never pathfindable.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RubbleBlock extends Block {
    /**
     * The union is built once. Its tallest box reaches 6.5 of 16 pixels, so the pile stays under
     * half a block.
     */
    private static final VoxelShape SHAPE = Shapes.or(
        Block.box(0.5D, 0.0D, 2.0D, 10.5D, 4.0D, 11.5D),
        Block.box(6.0D, 0.0D, 1.0D, 15.5D, 6.5D, 12.5D),
        Block.box(8.0D, 0.0D, 8.0D, 16.0D, 3.5D, 16.0D),
        Block.box(1.0D, 0.0D, 10.0D, 8.5D, 2.5D, 16.0D)
    );

    public RubbleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state,
                                  BlockGetter level,
                                  BlockPos position,
                                  CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state,
                                           BlockGetter level,
                                           BlockPos position,
                                           CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // Empty occlusion keeps the partial pile from culling the faces of the blocks next to it.
        return Shapes.empty();
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Pathfinding treats the pile as blocked even though it is low.
        return false;
    }
}
