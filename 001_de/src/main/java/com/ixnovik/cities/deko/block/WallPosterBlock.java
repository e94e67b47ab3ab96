/*
 * Base of wall posters that turn with their facing and carry a motif property chosen by each
 * subclass. The subclass passes its outline as boxes written for north, which are turned once into
 * four shapes, and it supplies the property through variant(). getStateForPlacement sets only the
 * facing and keeps the default motif value.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A paper poster flat against the wall behind it, showing one motif of its variant property. The
 * motif comes from the placing item's block-state component; the front faces the player.
 */
abstract class WallPosterBlock extends HorizontalDirectionalBlock {
    /**
     * Indexed by the facing's 2D data value, as ShapeUtil.facings builds it.
     */
    private final VoxelShape[] shapes;

    WallPosterBlock(BlockBehaviour.Properties properties, double... northBoxes) {
        super(properties);
        this.shapes = ShapeUtil.facings(northBoxes);
        // variant() is called here and in createBlockStateDefinition, so it must return the same
        // property each time.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(variant(), 0));
    }

    /** The motif property; a static constant, since the state definition is built in the constructor. */
    abstract IntegerProperty variant();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, variant());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back towards the player: placing while looking east gives a poster
        // facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
