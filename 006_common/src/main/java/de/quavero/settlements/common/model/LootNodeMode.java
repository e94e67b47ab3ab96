/*
 * Enum of two interaction modes with no data attached.
 */
package de.quavero.settlements.common.model;

/** Interaction mode of a loot node. */
public enum LootNodeMode {
    FREE_LOOT,
    VENDING_SHOP
}
