/*
 * Describes an asset bundle: which entries hold the source structure, editor metadata, runtime
 * definition, structure parts and the validation and dependency reports, plus the asset's id,
 * type, dependencies and content hash. The compact constructor normalizes the text, list, hash and
 * status fields whenever the record is built.
 */
package de.quavero.settlements.common.model;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

public record AssetManifest(
        int schemaVersion,
        String assetId,
        AssetType assetType,
        String sourceStructurePath,
        String editorMetadataPath,
        String runtimeDefinitionPath,
        List<StructurePart> runtimeStructures,
        String validationReportPath,
        String dependencyReportPath,
        List<String> dependencies,
        Instant createdAt,
        String contentHash,
        ValidationStatus validationStatus
) {
    public AssetManifest {
        assetId = ModelSupport.text(assetId);
        sourceStructurePath = ModelSupport.text(sourceStructurePath);
        editorMetadataPath = ModelSupport.text(editorMetadataPath);
        runtimeDefinitionPath = ModelSupport.text(runtimeDefinitionPath);
        runtimeStructures = ModelSupport.list(runtimeStructures);
        validationReportPath = ModelSupport.text(validationReportPath);
        dependencyReportPath = ModelSupport.text(dependencyReportPath);
        // Dependencies are stored sorted, so their input order affects neither equality nor
        // serialized output.
        dependencies = ModelSupport.sortedStrings(dependencies);
        // Lowercased with Locale.ROOT, so the stored hash does not depend on the host's default
        // locale.
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
        // A missing status becomes UNKNOWN rather than staying null.
        validationStatus = validationStatus == null ? ValidationStatus.UNKNOWN : validationStatus;
    }
}
