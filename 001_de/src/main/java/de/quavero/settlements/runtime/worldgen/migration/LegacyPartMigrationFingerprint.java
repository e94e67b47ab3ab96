/*
 * Hashes every component of a LegacyPartMigrationDescriptor into one SHA-256 value, so a stored
 * migration state can detect any change to the placement request. The components are written in a
 * fixed order into a length-prefixed text, encoded as UTF-8, digested, and rendered as lowercase
 * hex.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Stable SHA-256 identity for every aspect of a pinned migration placement request. */
public record LegacyPartMigrationFingerprint(String sha256) {
    /**
     * Accepts only 64 lowercase hex digits, which is the form HexFormat.of() gives for a 32-byte
     * SHA-256 digest. Uppercase or shorter strings loaded from elsewhere are rejected.
     */
    public LegacyPartMigrationFingerprint {
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("fingerprint must be a lowercase SHA-256 value");
        }
    }

    public static LegacyPartMigrationFingerprint of(
            LegacyPartMigrationDescriptor descriptor) {
        // The field order below defines the hash. Reordering, adding or removing a field changes
        // every fingerprint, so previously stored states would stop matching their descriptors.
        StringBuilder canonical = new StringBuilder(512);
        append(canonical, descriptor.key().settlementUuid().toString());
        append(canonical, descriptor.key().migrationId());
        append(canonical, descriptor.logicalAssetId());
        append(canonical, descriptor.templateId());
        append(canonical, descriptor.templateSha256());
        append(canonical, descriptor.origin().dimension());
        append(canonical, descriptor.origin().x());
        append(canonical, descriptor.origin().y());
        append(canonical, descriptor.origin().z());
        append(canonical, descriptor.worldBounds().minX());
        append(canonical, descriptor.worldBounds().minY());
        append(canonical, descriptor.worldBounds().minZ());
        append(canonical, descriptor.worldBounds().maxX());
        append(canonical, descriptor.worldBounds().maxY());
        append(canonical, descriptor.worldBounds().maxZ());
        append(canonical, descriptor.rotation().name());
        append(canonical, descriptor.mirror());
        append(canonical, descriptor.templateWidth());
        append(canonical, descriptor.templateHeight());
        append(canonical, descriptor.templateDepth());
        append(canonical, descriptor.expectedBlockCount());
        append(canonical, descriptor.placementSeed());
        // Slices are hashed in list order. The descriptor always holds them sorted, so the same
        // slice set gives the same hash.
        for (long chunk : descriptor.expectedChunkSlices()) {
            append(canonical, chunk);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return new LegacyPartMigrationFingerprint(HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java SE platform must provide SHA-256, so this path is not expected in
            // practice.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /** Length-prefixed canonical form prevents delimiter ambiguity across fields. */
    private static void append(StringBuilder output, Object value) {
        String text = String.valueOf(value);
        // Each value becomes its length, a colon, the text and a semicolon. For example "abc"
        // becomes "3:abc;", and the long 42 becomes "2:42;". Because of the length prefix, a field
        // containing ';' cannot be mistaken for two fields.
        output.append(text.length()).append(':').append(text).append(';');
    }
}
