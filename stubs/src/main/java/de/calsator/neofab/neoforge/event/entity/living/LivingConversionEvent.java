// Stand-in for the mod loader (see README: stubs/): posted before a living entity turns into another type (Pre: cancelling stops it).
package de.calsator.neofab.neoforge.event.entity.living;

import net.neoforged.bus.api.ICancellableEvent;

import net.minecraft.world.entity.LivingEntity;

public abstract class LivingConversionEvent extends LivingEvent {
    protected LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Pre extends LivingConversionEvent implements ICancellableEvent {
        public Pre(LivingEntity entity) {
            super(entity);
        }
    }
}
