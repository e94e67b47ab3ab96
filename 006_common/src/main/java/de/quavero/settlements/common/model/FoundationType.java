/*
 * Enum of foundation fill modes with no data attached.
 */
package de.quavero.settlements.common.model;

/** How the ground below a building is filled; CUSTOM lists its own positions. */
public enum FoundationType {
    NONE,
    FOOTPRINT_FILL,
    CUSTOM
}
