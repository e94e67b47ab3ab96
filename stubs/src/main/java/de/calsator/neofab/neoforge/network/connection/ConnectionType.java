// Stand-in for the mod loader (see README: stubs/): what the other side of a connection runs.
package de.calsator.neofab.neoforge.network.connection;

public enum ConnectionType {
    OTHER, NEOFORGE
}
