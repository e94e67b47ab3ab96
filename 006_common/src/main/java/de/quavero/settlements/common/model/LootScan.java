/*
 * Holds the result of a loot scan, with both hashes lowercased and the id and reason lists
 * normalized.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Locale;

/** Result of scanning the authored source for loot objects. */
public record LootScan(int schemaVersion, boolean completed, Status status, int objectCount,
        String registryFingerprint, String contentHash, List<String> unsupportedRegistryIds,
        List<String> reviewReasons) {
    /**
     * Outcome of a scan; REVIEW_REQUIRED is also what a missing status becomes.
     */
    public enum Status {
        COMPLETE,
        REVIEW_REQUIRED
    }

    public LootScan {
        // completed, objectCount and status are not cross-checked, so a scan can be marked
        // completed and still require review.
        status = status == null ? Status.REVIEW_REQUIRED : status;
        registryFingerprint = ModelSupport.text(registryFingerprint).toLowerCase(Locale.ROOT);
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
        unsupportedRegistryIds = ModelSupport.sortedStrings(unsupportedRegistryIds);
        reviewReasons = ModelSupport.sortedStrings(reviewReasons);
    }
}
