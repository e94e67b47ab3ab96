// Stand-in for the core mod b7_core (see README: stubs/): ways a structure may be joined to a road.
package de.morau.dtccore.api;

public enum DtcStructureConnectorConnectionType {
    ROAD,
    PATH,
    BRIDGE
}
