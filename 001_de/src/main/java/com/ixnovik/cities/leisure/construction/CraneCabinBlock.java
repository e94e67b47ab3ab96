/*
 * A full-cube crane cabin prop that also creates a CraneCabinBlockEntity for every placed block.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The crane driver's cabin with its block entity (the cabin box). */
public class CraneCabinBlock extends PropBlock implements EntityBlock {
    public CraneCabinBlock(BlockBehaviour.Properties properties) {
        // A single full-cube box, which looks the same whichever way it is turned.
        super(properties, ShapeUtil.facings(0, 0, 0, 16, 16, 16));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each call makes a new entity bound to the given position and state.
        return new CraneCabinBlockEntity(pos, state);
    }
}
