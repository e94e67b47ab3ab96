// Stand-in for the core mod b7_core (see README: stubs/): the five danger zones of the world.
package de.morau.dtccore.api;

public enum DangerZone {
    START_FOREST,
    BURNT_FOREST,
    DESERT,
    SNOW,
    RADIOACTIVE
}
