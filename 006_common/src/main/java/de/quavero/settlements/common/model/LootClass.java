/*
 * Flat enum of loot object classes; the constants carry no data, so each class is identified only
 * by its name and ordinal.
 */
package de.quavero.settlements.common.model;

/** Loot object classes of authored loot nodes (same constants as the runtime loot classes). */
public enum LootClass {
    FRIDGE, FREEZER, KITCHEN_CABINET, PANTRY, MEDICINE_CABINET,
    WARDROBE, LOCKER, DESK, BAG, BACKPACK, DUFFEL_BAG, TRASH_BAG,
    TRASH_BIN, DUMPSTER, TOILET, SINK, CAN_PROP, BOTTLE_PROP,
    DRINK_COOLER, DRINK_DISPENSER, DRINK_VENDING_MACHINE_SHOP,
    WOODEN_CRATE, TOOL_CRATE, FOOD_CRATE, MEDICAL_CRATE, MILITARY_CRATE,
    VEHICLE, SAFE, CASH_REGISTER;
}
