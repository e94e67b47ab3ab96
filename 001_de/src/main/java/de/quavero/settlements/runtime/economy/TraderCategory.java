/*
 * Fixed set of stock categories; declaration order is also the order of category groups in a
 * snapshot's EnumMap.
 */
package de.quavero.settlements.runtime.economy;

import java.util.Locale;

/** Stock category of a catalog entry; the serialized name is the lowercase JSON value. */
public enum TraderCategory {
    FOOD,
    DRINK,
    MEDICINE,
    TOOL,
    WEAPON,
    ARMOR,
    FURNITURE;

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Accepts the serialized name in any case; a blank or unknown value is rejected. */
    public static TraderCategory parse(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("trader category is required");
        }
        // Example: " Food " strips and uppercases to FOOD; "fruit" makes valueOf throw
        // IllegalArgumentException.
        return valueOf(value.strip().toUpperCase(Locale.ROOT));
    }
}
