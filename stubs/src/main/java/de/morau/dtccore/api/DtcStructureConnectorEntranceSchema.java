// Stand-in for the core mod b7_core (see README: stubs/): how a connector definition finds the
// entrance of its structure.
package de.morau.dtccore.api;

import java.util.Objects;

public record DtcStructureConnectorEntranceSchema(Resolution resolution) {
    public enum Resolution {
        NONE,
        TEMPLATE_MARKER,
        FIXED_OFFSET
    }

    public DtcStructureConnectorEntranceSchema {
        Objects.requireNonNull(resolution, "resolution");
    }
}
