/*
 * Rocks the spring rider. Forward and back each add 1.2 to its velocity, the spring pulls back by
 * a fifth of the tilt, the result is damped to 85%, and the tilt stays within ±25.
 */
package com.ixnovik.cities.leisure.ride;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;

/** The spring rider: forward and back rock it on its spring, which springs back to upright. */
public class SpringRiderEntity extends RideEntity {
    static final float MAX_ROCK = 25F;
    private float velocity;

    public SpringRiderEntity(EntityType<? extends SpringRiderEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void advance(Input input) {
        if (input.forward()) velocity += 1.2F;
        if (input.backward()) velocity -= 1.2F;
        // The spring pulls back towards upright, and damps.
        velocity = (velocity - motion * 0.2F) * 0.85F;
        motion = Math.max(-MAX_ROCK, Math.min(MAX_ROCK, motion + velocity));
    }
}
