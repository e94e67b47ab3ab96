// Stand-in for the core mod b7_core (see README: stubs/): whether a structure must, may or must
// not be connected.
package de.morau.dtccore.api;

public enum DtcStructureConnectorTargetPolicy {
    REQUIRED,
    OPTIONAL,
    EXCLUDED
}
