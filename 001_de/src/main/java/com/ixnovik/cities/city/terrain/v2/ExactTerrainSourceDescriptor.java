/*
 * Describes the terrain source a capture reads and checks that its roots and height range are well
 * formed. It also provides the SHA-256 helpers that every v2 root uses: a fresh digest per call,
 * ints as four big-endian bytes, and strings as a byte length followed by UTF-8 bytes.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * The exact terrain source a capture reads: the world it is bound to, the source root that names
 * the carver inventory, the classifier root, and the natural stage the terrain is taken at. Also
 * holds the length-prefixed hashing the v2 roots share.
 */
public record ExactTerrainSourceDescriptor(
        long worldSeed,
        String dimensionId,
        int minimumY,
        int maximumYExclusive,
        String sourceRootSha256,
        String classifierRootSha256,
        NaturalStage stage) {

    public ExactTerrainSourceDescriptor {
        Objects.requireNonNull(dimensionId, "dimension id");
        // Both roots must be exactly 64 lowercase hex characters.
        requireSha256(sourceRootSha256, "exact source root");
        requireSha256(classifierRootSha256, "classifier root");
        Objects.requireNonNull(stage, "natural stage");
        // Equal bounds count as an empty range and are rejected.
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("Exact terrain source has an empty height range");
        }
    }

    public static MessageDigest sha256() {
        try {
            // Returns a new digest on every call, since a MessageDigest carries state and each
            // root must start empty.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException("JVM does not provide SHA-256", exception);
        }
    }

    /** Hashes the UTF-8 bytes after their length, so "ab"+"c" and "a"+"bc" differ. */
    public static void put(MessageDigest digest, String value) {
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix is the byte count, not the character count, so "é" is prefixed with 2.
        put(digest, bytes.length);
        digest.update(bytes);
    }

    /** Hashes the value big-endian. */
    public static void put(MessageDigest digest, int value) {
        // Writes four bytes, so 1 becomes 00 00 00 01.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    static String requireSha256(String value, String name) {
        // The regex must match the whole value, so uppercase or 63-character input fails. The
        // value is returned so callers can check inline.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not a lowercase SHA-256 digest");
        }
        return value;
    }
}
