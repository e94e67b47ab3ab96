/*
 * Gives the sleeping bag's block entity a colour by reading it from the block at its own position.
 * The colour therefore lives only in the block, and the entity stores nothing.
 */
package com.ixnovik.cities.leisure.blockentity;

import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.block.SleepingBagBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a sleeping bag; its renderer draws the bag in the bag's colour. */
public class SleepingBagBlockEntity extends BlockEntity {
    public SleepingBagBlockEntity(BlockPos pos, BlockState state) {
        super(LeisureBlockEntities.SLEEPING_BAG.get(), pos, state);
    }

    public DyeColor getColor() {
        // Falls back to green when the entity's state belongs to some other block.
        return getBlockState().getBlock() instanceof SleepingBagBlock bag ? bag.getColor() : DyeColor.GREEN;
    }
}
