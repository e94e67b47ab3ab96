/*
 * Immutable road records: a network-wide profile, the cross-section signature of a road edge, and
 * a connector that ties an offset on an edge to a profile and a signature.
 */
package de.quavero.settlements.common.model;

import java.util.List;

/** Road profile and connector metadata. */
public final class RoadModels {
    /**
     * The private constructor means the class cannot be instantiated from outside; it only serves
     * as a namespace for the records.
     */
    private RoadModels() {
    }

    /** Road-network dimensions independent from one lot or module. */
    public record RoadProfile(String profileId, int gridCellSize, int roadWidth,
            int sidewalkWidthLeft, int sidewalkWidthRight, int curbHeight, int surfaceY,
            int lotSetback, int connectorWidth) {
        /**
         * Only profileId is normalized. Widths, heights, setbacks and surfaceY are stored as
         * given, including zero or negative values.
         */
        public RoadProfile {
            profileId = ModelSupport.text(profileId);
        }
    }

    /** Cross-section signature of a road edge. */
    public record RoadEdgeSignature(int surfaceY, int roadWidth, int sidewalkWidthLeft,
            int sidewalkWidthRight, int curbHeight, int connectorCenter, int freeHeight,
            List<String> roadMaterials, List<String> sidewalkMaterials, List<String> curbMaterials,
            boolean overhangingBlockEntities, boolean incompatibleFluids) {
        public RoadEdgeSignature {
            // The material lists go through ModelSupport.sortedStrings before the record's
            // generated equals compares them, so the input order is not what decides whether two
            // signatures match.
            roadMaterials = ModelSupport.sortedStrings(roadMaterials);
            sidewalkMaterials = ModelSupport.sortedStrings(sidewalkMaterials);
            curbMaterials = ModelSupport.sortedStrings(curbMaterials);
        }
    }

    /** Location where a road edge connects to a compatible road. */
    public record RoadConnector(String connectorId, int centerOffset, int width, int surfaceY,
            int freeHeight, String roadProfile, RoadEdgeSignature edgeSignature) {
        /**
         * edgeSignature is not null checked, and centerOffset, width and freeHeight are stored
         * unchecked.
         */
        public RoadConnector {
            connectorId = ModelSupport.text(connectorId);
            roadProfile = ModelSupport.text(roadProfile);
        }
    }
}
