// Stand-in for the mod loader (see README: stubs/): the base of events about one entity.
package de.calsator.neofab.neoforge.event.entity;

import net.neoforged.bus.api.Event;

import net.minecraft.world.entity.Entity;

public abstract class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
