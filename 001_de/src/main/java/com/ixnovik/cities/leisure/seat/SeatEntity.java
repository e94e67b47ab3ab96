package com.ixnovik.cities.leisure.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The invisible entity a player sits on while seated on a seat block. It goes away once the
 * player gets up or the seat block is gone.
 */
public class SeatEntity extends Entity {
    private BlockPos seat = BlockPos.ZERO;

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
    }

    /** Places the seat on its block at the given sitting height. */
    public void placeOn(BlockPos pos, double height) {
        this.seat = pos.immutable();
        setPos(pos.getX() + 0.5, pos.getY() + height, pos.getZ() + 0.5);
    }

    public BlockPos seat() {
        return seat;
    }

    /** Called by the game once a tick. */
    public void tick() {
        tickCount++;
        if (!level().isClientSide() && (getPassengers().isEmpty() || level().getBlockState(seat).isAir())) {
            discard();
        }
    }

    /** The seat syncs and saves nothing of its own, and cannot be hurt. */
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
