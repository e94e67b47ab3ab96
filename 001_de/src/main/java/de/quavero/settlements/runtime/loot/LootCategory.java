/*
 * Fixed set of loot categories with case-insensitive parsing, so "Rotten_Food" becomes
 * ROTTEN_FOOD, while jsonName gives back the lower-case form. Null or unknown text throws
 * IllegalArgumentException naming the problem.
 */
package de.quavero.settlements.runtime.loot;

import java.util.Locale;

public enum LootCategory {
    FOOD, ROTTEN_FOOD, DRINK, MEDICINE, TOOL, WEAPON, AMMUNITION, ARMOR,
    MATERIAL, SCRAP, JUNK, PAPER, PERSONAL, CLOTHING, SEED,
    EMPTY_CONTAINER, FUEL, BATTERY, CURRENCY, FURNITURE;

    public static LootCategory parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("loot category is missing");
        }
        try {
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown loot category " + value, exception);
        }
    }

    public String jsonName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
