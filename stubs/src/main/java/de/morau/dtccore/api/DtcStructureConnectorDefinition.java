// Stand-in for the core mod b7_core (see README: stubs/): one connector definition of a provider:
// which structure ids it covers ("ns:path" exactly, or "ns:*" for a namespace), when it is placed,
// the separation it demands and how its entrance is found.
package de.morau.dtccore.api;

import java.util.List;
import java.util.Objects;

public record DtcStructureConnectorDefinition(String definitionId, List<String> structureIds,
        PlacementPhase placementPhase, int minimumSeparationBlocks, DtcStructureConnectorEntranceSchema entranceSchema) {
    public enum PlacementPhase {
        PREPLAN(true),
        POST_GENERATION(false);

        private final boolean preplanCapable;

        PlacementPhase(boolean preplanCapable) {
            this.preplanCapable = preplanCapable;
        }

        public boolean preplanCapable() {
            return preplanCapable;
        }
    }

    public DtcStructureConnectorDefinition {
        Objects.requireNonNull(definitionId, "definitionId");
        structureIds = List.copyOf(structureIds);
        Objects.requireNonNull(placementPhase, "placementPhase");
        Objects.requireNonNull(entranceSchema, "entranceSchema");
        if (minimumSeparationBlocks < 0) {
            throw new IllegalArgumentException("separation must not be negative");
        }
    }

    public boolean matchesStructureId(String structureId) {
        if (structureId == null) {
            return false;
        }
        for (String pattern : structureIds) {
            if (pattern.endsWith(":*") ? structureId.startsWith(pattern.substring(0, pattern.length() - 1))
                    : pattern.equals(structureId)) {
                return true;
            }
        }
        return false;
    }
}
