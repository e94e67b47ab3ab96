// Stand-in for the mod loader (see README: stubs/): posted before a living entity takes damage; cancelling prevents it.
package de.calsator.neofab.neoforge.event.entity.living;

import net.neoforged.bus.api.ICancellableEvent;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        // The amount is dropped; NeoForge's event lets listeners read and change it through
        // getAmount and setAmount.
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }
}
