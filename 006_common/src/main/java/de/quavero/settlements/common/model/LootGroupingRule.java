/*
 * Enum of three grouping rules with no data or behaviour.
 */
package de.quavero.settlements.common.model;

/** How the blocks of one loot node belong together. */
public enum LootGroupingRule {
    SINGLE_BLOCK,
    FIXED_COMPONENTS,
    VEHICLE_COMPONENTS
}
