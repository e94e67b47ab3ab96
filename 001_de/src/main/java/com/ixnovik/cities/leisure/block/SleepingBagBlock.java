/*
 * Defines a sleeping bag block in one dye colour that players can ride and that carries a block
 * entity. The colour is fixed when the block is built, and SleepingBagBlockEntity reads it back
 * through getColor, so nothing about the colour has to be saved per position.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.blockentity.SleepingBagBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A sleeping bag on the ground, in one colour; a player can lie down on it with the sit key. */
public class SleepingBagBlock extends FacingShapeBlock implements EntityBlock, Rideable {
    private final DyeColor color;

    public SleepingBagBlock(DyeColor color, BlockBehaviour.Properties properties) {
        // The six numbers describe one box from 0,0,0 to 16,3,16: the whole footprint, three units
        // high.
        super(properties, 0, 0, 0, 16, 3, 16);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }

    @Override
    public double seatHeight() {
        // 0.1 is the lowest seat of these rides (swing 0.4, slide 0.6, spring rider 0.7), which
        // suits a bag only three units high.
        return 0.1;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SleepingBagBlockEntity(pos, state);
    }
}
