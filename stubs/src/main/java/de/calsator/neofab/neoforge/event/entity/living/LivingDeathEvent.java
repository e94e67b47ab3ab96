// Stand-in for the mod loader (see README: stubs/): posted when a living entity dies; cancelling keeps it alive.
package de.calsator.neofab.neoforge.event.entity.living;

import net.neoforged.bus.api.ICancellableEvent;

import net.minecraft.world.entity.LivingEntity;

public class LivingDeathEvent extends LivingEvent implements ICancellableEvent {
    public LivingDeathEvent(LivingEntity entity) {
        super(entity);
    }
}
