// Stand-in for the core mod b7_core (see README: stubs/): kinds of structures a connector serves.
package de.morau.dtccore.api;

public enum DtcStructureConnectorCategory {
    SETTLEMENT,
    POI,
    DUNGEON,
    LANDMARK,
    OTHER
}
