// Stand-in for the mod loader (see README: stubs/): listener order on a bus, first to last.
package de.calsator.neofab.bus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
