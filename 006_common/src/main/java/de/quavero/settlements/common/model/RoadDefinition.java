/*
 * Defines one road module asset: its profile, the cells it occupies, the connectors on each of its
 * four edges, placement limits and the structure parts that build it. The compact constructor
 * normalizes text, lists, the rotation set and the lowercased hash, and requires a finite weight.
 * The city size bounds and occupied cell counts are stored unchecked, so the minimum may exceed
 * the maximum. As an AssetDefinition, it reports roadId as its asset id and ROAD as its type.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public record RoadDefinition(int schemaVersion, String roadId, String displayName,
    RoadModuleType moduleType, String roadProfile, int occupiedCellsX, int occupiedCellsZ,
    List<RoadModels.RoadConnector> connectorsNorth, List<RoadModels.RoadConnector> connectorsEast,
    List<RoadModels.RoadConnector> connectorsSouth, List<RoadModels.RoadConnector> connectorsWest,
    String variantGroup, double weight, SettlementSize minimumCitySize,
    SettlementSize maximumCitySize, Set<Geometry.QuarterRotation> allowedRotations,
    List<String> dependencyMods, List<StructurePart> structureParts,
    ValidationStatus validationStatus, String contentHash) implements AssetDefinition {

    public RoadDefinition {
        roadId = ModelSupport.text(roadId);
        displayName = ModelSupport.text(displayName);
        roadProfile = ModelSupport.text(roadProfile);
        connectorsNorth = ModelSupport.list(connectorsNorth);
        connectorsEast = ModelSupport.list(connectorsEast);
        connectorsSouth = ModelSupport.list(connectorsSouth);
        connectorsWest = ModelSupport.list(connectorsWest);
        variantGroup = ModelSupport.text(variantGroup);
        ModelSupport.requireFinite(weight, "weight");
        allowedRotations = ModelSupport.enumSet(allowedRotations, Geometry.QuarterRotation.class);
        dependencyMods = ModelSupport.sortedStrings(dependencyMods);
        structureParts = ModelSupport.list(structureParts);
        // A missing status becomes UNKNOWN instead of being derived from the connectors or parts.
        validationStatus = validationStatus == null ? ValidationStatus.UNKNOWN : validationStatus;
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
    }

    @Override public String assetId() { return roadId; }
    @Override public AssetType assetType() { return AssetType.ROAD; }

    /**
     * Counts the edges that have at least one connector, from 0 to 4; the number of connectors on
     * an edge does not matter. For example, two north connectors, one south and none east or west
     * give 2.
     */
    public int connectedEdgeCount() {
        int result = 0;
        if (!connectorsNorth.isEmpty()) {
            result++;
        }
        if (!connectorsEast.isEmpty()) {
            result++;
        }
        if (!connectorsSouth.isEmpty()) {
            result++;
        }
        if (!connectorsWest.isEmpty()) {
            result++;
        }
        return result;
    }
}
