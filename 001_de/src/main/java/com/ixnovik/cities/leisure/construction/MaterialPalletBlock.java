/*
 * A pallet prop whose LOAD state chooses between two shapes: the bare slab when EMPTY, and
 * otherwise PropBlock's facing shape of slab plus load box. New pallets start EMPTY.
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

/** A wooden pallet, bare or loaded with cement sacks, blocks, pipes or a wrapped load. */
public class MaterialPalletBlock extends PropBlock {
    /** The bare pallet is a low slab; a load fills most of the block. */
    private static final VoxelShape BARE = ShapeUtil.shape(0, 0, 0, 16, 3, 16);

    public MaterialPalletBlock(BlockBehaviour.Properties properties) {
        // The load box stands one unit in from each side and runs from height 3 to 13 on top of
        // the slab.
        super(properties, ShapeUtil.facings(
                0, 0, 0, 16, 3, 16,
                1, 3, 1, 15, 13, 15));
        registerDefaultState(defaultBlockState().setValue(ConstructionProperties.LOAD,
                ConstructionProperties.PalletLoad.EMPTY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps PropBlock's own properties alongside LOAD.
        super.createBlockStateDefinition(builder);
        builder.add(ConstructionProperties.LOAD);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For example, EMPTY gives BARE, 3 high, while CEMENT gives the super shape, 13 high. BARE
        // needs no facing because the slab covers the whole footprint.
        return state.getValue(ConstructionProperties.LOAD) == ConstructionProperties.PalletLoad.EMPTY
                ? BARE : super.getShape(state, level, pos, context);
    }
}
