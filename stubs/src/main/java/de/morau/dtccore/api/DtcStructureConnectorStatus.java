// Stand-in for the core mod b7_core (see README: stubs/): planning status of a connector target.
package de.morau.dtccore.api;

public enum DtcStructureConnectorStatus {
    DTC_REQUIRED_TARGET(false),
    PENDING(false),
    CONNECTED(true),
    CONNECTED_EXISTING_ROAD(true),
    UNREACHABLE(false),
    SKIPPED(false);

    private final boolean connected;

    DtcStructureConnectorStatus(boolean connected) {
        this.connected = connected;
    }

    /** True when the target has a road connection. */
    public boolean connected() {
        return connected;
    }
}
