// Stand-in for the core mod b7_core (see README: stubs/): a mod that provides connector definitions.
package de.morau.dtccore.api;

import java.util.List;
import java.util.Objects;

public record DtcStructureConnectorProviderDefinition(String providerId,
        List<DtcStructureConnectorDefinition> connectorDefinitions) {
    public DtcStructureConnectorProviderDefinition {
        Objects.requireNonNull(providerId, "providerId");
        connectorDefinitions = List.copyOf(connectorDefinitions);
    }
}
