/*
 * Describes one world's coarse terrain source and condenses it into a single SHA-256 root. The
 * compact constructor rejects a null dimension, bad roots and an empty height range.
 * canonicalRootSha256 feeds the schema string and then every field, in declaration order, into one
 * digest.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;

/**
 * The coarse terrain source of one world: seed, dimension, height range, and the roots of the
 * generator, its settings and the cell classifier. Its canonical root hashes all of them.
 */
public record SourceDescriptor(
        long worldSeed,
        String dimensionId,
        int minimumY,
        int maximumYExclusive,
        String generatorRootSha256,
        String settingsRootSha256,
        String classifierRootSha256) {
    /**
     * This is hashed first, so changing it changes every root computed here.
     */
    public static final String SCHEMA = "dtc-cities:coarse-terrain-source:v2";

    public SourceDescriptor {
        Objects.requireNonNull(dimensionId, "dimension id");
        ExactTerrainSourceDescriptor.requireSha256(generatorRootSha256, "generator root");
        ExactTerrainSourceDescriptor.requireSha256(settingsRootSha256, "settings root");
        ExactTerrainSourceDescriptor.requireSha256(classifierRootSha256, "classifier root");
        // The upper bound is exclusive, so equal bounds such as 64 and 64 leave no height and are
        // rejected.
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("Coarse terrain source has an empty height range");
        }
    }

    public String canonicalRootSha256() {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        ExactTerrainSourceDescriptor.put(digest, SCHEMA);
        // The seed goes in as decimal text, so a negative seed's minus sign is hashed too.
        ExactTerrainSourceDescriptor.put(digest, Long.toString(worldSeed));
        ExactTerrainSourceDescriptor.put(digest, dimensionId);
        ExactTerrainSourceDescriptor.put(digest, minimumY);
        ExactTerrainSourceDescriptor.put(digest, maximumYExclusive);
        ExactTerrainSourceDescriptor.put(digest, generatorRootSha256);
        ExactTerrainSourceDescriptor.put(digest, settingsRootSha256);
        ExactTerrainSourceDescriptor.put(digest, classifierRootSha256);
        // Returns the lower-case hex of the 32-byte digest, which is 64 characters.
        return HexFormat.of().formatHex(digest.digest());
    }
}
