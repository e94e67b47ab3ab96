/*
 * Enum of road module shapes with no data or behaviour attached.
 */
package de.quavero.settlements.common.model;

/** Road module shapes; RoadValidator checks each against its connected edges. */
public enum RoadModuleType {
    STRAIGHT,
    CORNER,
    T_JUNCTION,
    CROSS,
    DEAD_END,
    END_CAP,
    PARKING,
    ALLEY,
    PLAZA
}
