/*
 * Summarizes one bundle import: normalized asset id, hash and targets, normalized structure-target
 * and dependency lists, and a validation status.
 */
package de.quavero.settlements.common.model;

import java.util.List;

/** Summary of an asset bundle import. */
public record ImportReport(int reportSchemaVersion, String assetId, AssetType assetType,
        String sourceBundleSha256, String definitionTarget, List<String> structureTargets,
        List<String> dependencies, ValidationStatus validationStatus) {
    public ImportReport {
        assetId = ModelSupport.text(assetId);
        sourceBundleSha256 = ModelSupport.text(sourceBundleSha256);
        definitionTarget = ModelSupport.text(definitionTarget);
        structureTargets = ModelSupport.sortedStrings(structureTargets);
        dependencies = ModelSupport.sortedStrings(dependencies);
        // A missing status becomes UNKNOWN; unlike DependencyReport, it is not derived from the
        // other components.
        validationStatus = validationStatus == null ? ValidationStatus.UNKNOWN : validationStatus;
    }
}
