/*
 * Describes an editor project for one asset: normalized id, normalized anchor and dependency lists
 * and metadata map, and a lowercased content hash. Bounds, origin and timestamps are stored
 * unchecked.
 */
package de.quavero.settlements.common.model;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Project metadata for an editable asset. */
public record EditorProjectMetadata(int schemaVersion, AssetType projectType, String assetId,
        Geometry.Bounds selectionBounds, Geometry.Bounds propertyBounds, Geometry.Bounds missionBounds,
        Geometry.BlockPosition origin,
        List<String> anchorIds, List<String> dependencies, Map<String, String> projectMetadata,
        Instant createdAt, Instant updatedAt, String contentHash) {
    public EditorProjectMetadata {
        assetId = ModelSupport.text(assetId);
        anchorIds = ModelSupport.sortedStrings(anchorIds);
        dependencies = ModelSupport.sortedStrings(dependencies);
        projectMetadata = ModelSupport.sortedMap(projectMetadata);
        // Locale.ROOT keeps the lowercasing independent of the default locale, so an uppercase and
        // a lowercase spelling of the same hash are stored identically.
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
    }
}
