/*
 * Defines a decoration block whose outline is one fixed shape for every state and position. The
 * solid flag chosen at construction decides both collision, which is the shape or nothing, and
 * pathfinding, where only non-solid blocks count as passable. The empty occlusion shape keeps the
 * faces of neighbouring blocks drawn. Its only state property is the horizontal facing, which
 * defaults to north and is not set anywhere in this class.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decoration block with a fixed outline. A solid block collides with its outline; any other
 * block can be walked through. Neither hides its neighbours' faces. Each faces a horizontal
 * direction, which loot objects and vehicle parts read.
 */
public class StaticDecorBlock extends Block {
    private final VoxelShape shape;
    private final boolean solid;

    public StaticDecorBlock(BlockBehaviour.Properties properties, VoxelShape shape, boolean solid) {
        super(properties);
        this.shape = shape;
        this.solid = solid;
        // The Block constructor builds the state definition through createBlockStateDefinition, so
        // the facing property already exists when this default is set.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {
        return shape;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position,
                                           CollisionContext context) {
        // A non-solid block keeps its outline for targeting but lets entities move through it.
        return solid ? shape : Shapes.empty();
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        return Shapes.empty();
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mirrors the collision choice: paths may be planned through exactly the blocks that have
        // no collision shape.
        return !solid;
    }
}
