/*
 * Spins the carousel. The rider's side keys change a signed speed, friction removes 3% of it each
 * tick, and the angle advances by the speed. The % keeps the sign, so a reverse spin gives
 * negative angles below 360 in size.
 */
package com.ixnovik.cities.leisure.ride;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;

/** The carousel: left and right spin it up, friction slows it down; motion is its turn angle. */
public class CarouselEntity extends RideEntity {
    static final float MAX_SPEED = 12F;
    private float speed;

    public CarouselEntity(EntityType<? extends CarouselEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void advance(Input input) {
        if (input.left()) speed = Math.max(-MAX_SPEED, speed - 0.5F);
        if (input.right()) speed = Math.min(MAX_SPEED, speed + 0.5F);
        // Held right from rest, the speed settles at 12 × 0.97 = 11.64 degrees a tick.
        speed *= 0.97F;
        motion = (motion + speed) % 360F;
    }
}
