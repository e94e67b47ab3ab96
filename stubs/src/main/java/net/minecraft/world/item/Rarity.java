// Stand-in for the game's enum (see README: stubs/): how rare an item is shown.
package net.minecraft.world.item;

import java.util.Locale;

/**
 * Unlike the game's enum, these constants carry no text colour.
 */
public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
