/*
 * Swings like a damped pendulum. The angle pulls the velocity back towards the middle, the key
 * that matches the direction of travel pumps it, and the angle is kept within ±60 degrees.
 */
package com.ixnovik.cities.leisure.ride;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;

/** The swing: forward and back pump it higher, it settles slowly otherwise. */
public class SwingEntity extends RideEntity {
    /** Largest swing angle in degrees. */
    static final float MAX_ANGLE = 60F;
    private float velocity;

    public SwingEntity(EntityType<? extends SwingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void advance(Input input) {
        // A pendulum: pulled back to the middle, pumped in the direction of travel, damped.
        velocity -= motion * 0.02F;
        // At rest only forward counts, since velocity 0 takes the forward branch. The first pumped
        // tick gives a velocity of 0.147 and an angle of 0.147.
        if (input.forward() && velocity >= 0 || input.backward() && velocity < 0) {
            velocity += Math.signum(velocity == 0 ? 1 : velocity) * 0.15F;
        }
        velocity *= 0.98F;
        motion = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, motion + velocity));
    }
}
