// Stand-in for the core mod b7_core (see README: stubs/): the environmental protections a player can hold.
package de.morau.dtccore.api;

public enum ProtectionType {
    SMOKE_FILTER,
    HEAT_PROTECTION,
    COLD_PROTECTION,
    RADIATION_PROTECTION
}
