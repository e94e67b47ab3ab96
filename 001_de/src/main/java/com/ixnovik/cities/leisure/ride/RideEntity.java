package com.ixnovik.cities.leisure.ride;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * An invisible entity anchored to a playground block that a player rides. It moves with the
 * rider's keys ({@link RiderInput}) through {@link #motion}, and goes away once its rider has
 * left or its block is gone.
 */
public abstract class RideEntity extends Entity {
    private BlockPos anchor = BlockPos.ZERO;
    /** The ride's swing, tilt, turn or bounce, advanced by {@link #advance}. */
    protected float motion;
    protected float motionO;

    protected RideEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Places the ride at its block, at the seat height above the block's floor. */
    public void anchorAt(BlockPos pos, double seatHeight) {
        this.anchor = pos.immutable();
        setPos(pos.getX() + 0.5, pos.getY() + seatHeight, pos.getZ() + 0.5);
    }

    public BlockPos anchor() {
        return anchor;
    }

    /** The ride's motion value between the last two ticks. */
    public float motion(float partialTick) {
        return motionO + (motion - motionO) * partialTick;
    }

    /** One tick of movement from the rider's keys. */
    protected abstract void advance(Input input);

    /** Called by the game once a tick. */
    public void tick() {
        tickCount++;
        if (!level().isClientSide() && (getPassengers().isEmpty() || level().getBlockState(anchor).isAir())) {
            discard();
            return;
        }
        motionO = motion;
        advance(RiderInput.of(getPassengers().isEmpty() ? null : getPassengers().get(0)));
    }

    /** The ride syncs and saves nothing of its own, and cannot be hurt. */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
