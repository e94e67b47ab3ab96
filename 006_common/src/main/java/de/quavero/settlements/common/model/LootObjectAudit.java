/*
 * Explains why an authored source block was taken as lootable, storing identifiers and hashes in a
 * single letter case so that audits compare by value. Every text component is normalized and
 * lowercased with Locale.ROOT, except blockEntityRule, which is uppercased.
 */
package de.quavero.settlements.common.model;

import java.util.Locale;

/** Reason an authored source block is recognised as lootable. */
public record LootObjectAudit(int schemaVersion, String sourceBlockId, String category, String profileId,
        String blockEntityRule, String blockEntityType, boolean multiBlock, Geometry.BlockPosition masterPosition,
        String interactionSide, String hitboxProfile, String buildingContentHash, String registryFingerprint) {
    /**
     * schemaVersion, multiBlock and masterPosition are stored as given; masterPosition is not null
     * checked.
     */
    public LootObjectAudit {
        sourceBlockId = ModelSupport.text(sourceBlockId).toLowerCase(Locale.ROOT);
        category = ModelSupport.text(category).toLowerCase(Locale.ROOT);
        profileId = ModelSupport.text(profileId).toLowerCase(Locale.ROOT);
        blockEntityRule = ModelSupport.text(blockEntityRule).toUpperCase(Locale.ROOT);
        blockEntityType = ModelSupport.text(blockEntityType).toLowerCase(Locale.ROOT);
        interactionSide = ModelSupport.text(interactionSide).toLowerCase(Locale.ROOT);
        hitboxProfile = ModelSupport.text(hitboxProfile).toLowerCase(Locale.ROOT);
        buildingContentHash = ModelSupport.text(buildingContentHash).toLowerCase(Locale.ROOT);
        registryFingerprint = ModelSupport.text(registryFingerprint).toLowerCase(Locale.ROOT);
    }
}
