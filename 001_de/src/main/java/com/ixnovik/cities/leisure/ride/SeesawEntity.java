/*
 * Tilts the seesaw up 4 degrees a tick while jump is held and lets it sink 2 degrees a tick
 * otherwise, always within ±20.
 */
package com.ixnovik.cities.leisure.ride;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;

/** The seesaw: jumping pushes the rider's end up, gravity brings it down again. */
public class SeesawEntity extends RideEntity {
    /** Largest tilt in degrees. */
    static final float MAX_TILT = 20F;

    public SeesawEntity(EntityType<? extends SeesawEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void advance(Input input) {
        // From full down, ten jump ticks reach full up, and twenty free ticks bring it back down.
        motion = input.jump() ? Math.min(MAX_TILT, motion + 4F) : Math.max(-MAX_TILT, motion - 2F);
    }
}
