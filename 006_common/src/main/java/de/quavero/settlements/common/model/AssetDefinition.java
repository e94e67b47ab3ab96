/*
 * Sealed to BuildingDefinition and RoadDefinition, so a switch over an AssetDefinition can cover
 * every kind without a default branch.
 */
package de.quavero.settlements.common.model;

import java.util.List;

/** Common view of the two runtime asset kinds. */
public sealed interface AssetDefinition permits BuildingDefinition, RoadDefinition {
    int schemaVersion();

    String assetId();

    AssetType assetType();

    String displayName();

    List<String> dependencyMods();

    List<StructurePart> structureParts();

    ValidationStatus validationStatus();

    String contentHash();
}
