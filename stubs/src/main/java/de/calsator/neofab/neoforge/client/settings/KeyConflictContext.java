// Stand-in for the mod loader (see README: stubs/): where a key mapping is active, for deciding which mappings conflict.
package de.calsator.neofab.neoforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL, GUI, IN_GAME
}
