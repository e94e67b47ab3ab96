/*
 * Moves a rider down a chute of facing blocks. Each tick it reads the block it is in, steps 0.25
 * along that block's facing and 0.25 down, and adds 0.25 to motion. Reaching a block with no
 * horizontal facing ends the ride on the server.
 */
package com.ixnovik.cities.leisure.ride;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ride down a slide chute: it runs down the chute's facing, one block down per block forward,
 * and ends (dropping its rider) where the chute ends. Motion counts the blocks slid.
 */
public class SlideRideEntity extends RideEntity {
    /** Blocks travelled per tick. */
    static final double SPEED = 0.25;

    public SlideRideEntity(EntityType<? extends SlideRideEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void advance(Input input) {
        BlockState chute = level().getBlockState(blockPosition());
        // Any block state with a horizontal FACING counts as chute. The client only stops here,
        // while the server discards the ride.
        if (!chute.hasProperty(HorizontalDirectionalBlock.FACING)) {
            // Off the end of the chute.
            if (!level().isClientSide()) discard();
            return;
        }
        Direction down = chute.getValue(HorizontalDirectionalBlock.FACING);
        setPos(getX() + down.getStepX() * SPEED, getY() - SPEED, getZ() + down.getStepZ() * SPEED);
        // Four ticks slide the ride one block forward and one block down, adding 1 to motion.
        motion += (float) SPEED;
    }

    @Override
    public void tick() {
        // The slide ride leaves its anchor block, so it only needs a rider.
        tickCount++;
        if (!level().isClientSide() && getPassengers().isEmpty()) {
            discard();
            return;
        }
        motionO = motion;
        advance(RiderInput.of(getPassengers().isEmpty() ? null : getPassengers().get(0)));
    }
}
