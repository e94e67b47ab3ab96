package de.quavero.settlements.runtime.registry;

import de.morau.dtccore.blockhp.DamageStage;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Visible damage of a special door: closed, a small hole, or a large opening. */
public enum DoorDamageState implements StringRepresentable {
    INTACT,
    SMALL,
    LARGE;

    /**
     * Up to 40 % of the hit points lost keeps the door intact, a medium stage opens a small hole
     * and a heavy or critical stage a large one.
     */
    public static DoorDamageState from(DamageStage stage) {
        if (stage == null) {
            return INTACT;
        }
        return switch (stage) {
            case NONE, LIGHT -> INTACT;
            case MEDIUM -> SMALL;
            case HEAVY, CRITICAL -> LARGE;
        };
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
