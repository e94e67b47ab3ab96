/*
 * Validates a placement request for the single pinned template part against the constants and
 * geometry in LegacyTraderEnclosureContract, and rejects any field that differs. The compact
 * constructor recomputes the world bounds and chunk slices from origin and rotation, compares them
 * with what the caller supplied, then stores the recomputed slice list. fingerprint() hashes the
 * whole record through LegacyPartMigrationFingerprint, and LegacyPartMigrationState keeps that
 * hash and compares it again in matches.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Pinned-template identity and exact placement request for a legacy part. */
public record LegacyPartMigrationDescriptor(
        LegacyPartMigrationKey key,
        String logicalAssetId,
        String templateId,
        String templateSha256,
        WorldPoint origin,
        BlockBox worldBounds,
        Geometry.QuarterRotation rotation,
        boolean mirror,
        int templateWidth,
        int templateHeight,
        int templateDepth,
        int expectedBlockCount,
        long placementSeed,
        List<Long> expectedChunkSlices
) {
    public LegacyPartMigrationDescriptor {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(worldBounds, "worldBounds");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(expectedChunkSlices, "expectedChunkSlices");

        // Null strings fail here with IllegalArgumentException rather than NullPointerException,
        // because requireExact calls equals on the constant, not on the argument.
        requireExact(key.migrationId(), LegacyTraderEnclosureContract.MIGRATION_ID, "migrationId");
        requireExact(logicalAssetId, LegacyTraderEnclosureContract.LOGICAL_ASSET_ID, "logicalAssetId");
        requireExact(templateId, LegacyTraderEnclosureContract.TEMPLATE_ID, "templateId");
        requireExact(templateSha256, LegacyTraderEnclosureContract.TEMPLATE_SHA256, "templateSha256");
        if (mirror) {
            throw new IllegalArgumentException("haendler1/part_1 does not permit mirroring");
        }
        if (templateWidth != LegacyTraderEnclosureContract.TEMPLATE_WIDTH
                || templateHeight != LegacyTraderEnclosureContract.TEMPLATE_HEIGHT
                || templateDepth != LegacyTraderEnclosureContract.TEMPLATE_DEPTH) {
            throw new IllegalArgumentException("haendler1/part_1 dimensions must be exactly 44x3x44");
        }
        if (expectedBlockCount != LegacyTraderEnclosureContract.EXPECTED_BLOCK_COUNT) {
            throw new IllegalArgumentException("haendler1/part_1 must contain exactly 508 blocks");
        }

        // Bounds are not trusted from the caller: they are recomputed from origin and rotation and
        // must equal the supplied box exactly.
        BlockBox requiredBounds = LegacyTraderEnclosureContract
                .expectedWorldBounds(origin, rotation);
        if (!requiredBounds.equals(worldBounds)) {
            throw new IllegalArgumentException(
                    "worldBounds do not match the pinned transformed supplement");
        }
        List<Long> requiredSlices = LegacyTraderEnclosureContract
                .expectedChunkSlices(origin, rotation);
        // Checked before the set comparison, because set equality alone would accept a list like
        // [a, a, b] in place of [a, b].
        if (new HashSet<>(expectedChunkSlices).size() != expectedChunkSlices.size()) {
            throw new IllegalArgumentException("expectedChunkSlices must not contain duplicates");
        }
        if (!new HashSet<>(requiredSlices).equals(new HashSet<>(expectedChunkSlices))) {
            throw new IllegalArgumentException(
                    "expectedChunkSlices do not match the 508 transformed blocks");
        }
        // Reassigning the component stores the contract's ascending, de-duplicated list, so a
        // caller passing [b, a] ends up with [a, b]. The fingerprint and
        // LegacyPartMigrationState.matches then see one order regardless of input order.
        expectedChunkSlices = requiredSlices;
    }

    public LegacyPartMigrationFingerprint fingerprint() {
        return LegacyPartMigrationFingerprint.of(this);
    }

    /**
     * Calls equals on the expected constant so that a null actual value yields false and the named
     * IllegalArgumentException.
     */
    private static void requireExact(String actual, String expected, String name) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException(name + " must be exactly " + expected);
        }
    }
}
