// Stand-in for the game's class (see README: stubs/): what hurt an entity.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causingEntity;

    /**
     * msgId is ignored in this stub, so no damage kind is kept; the game's source records its
     * damage type.
     */
    public DamageSource(String msgId, Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }
}
