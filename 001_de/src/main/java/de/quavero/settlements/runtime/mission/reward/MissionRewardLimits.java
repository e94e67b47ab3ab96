/*
 * Holds shared numeric bounds, plus the helpers that validate identifiers, revisions and digests
 * and build SHA-256 fingerprints. A caller hands sha256 an Encoder, which writes through the text,
 * uuid and bytes helpers and through DataOutputStream primitives. All of these write big-endian
 * and length-prefixed data, and the caller gets back the digest as an immutable Bytes value.
 */
package de.quavero.settlements.runtime.mission.reward;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Reward limits, checked revisions, digest identities and stable binary encoding.
 */
public final class MissionRewardLimits {

    public static final int SCHEMA = 1;
    public static final int MISSION_CONTRACT = 3;
    public static final int OPEN_SLOTS = 2;
    public static final int CHOICES = 5;
    public static final int MAX_RESOURCE_BYTES = 256;
    public static final int MAX_COMPONENT_BYTES = 65_536;
    public static final int MAX_ENVELOPE_BYTES = 262_144;
    /**
     * This value bounds money totals and currency attempts in MissionPhysicalProgress.
     */
    public static final int MAX_NEW_MONEY = 500;
    public static final long MAX_BASE_XP = 1_000_000_000L;
    public static final String MONEY_ID = "b7_core:dollars";

    private MissionRewardLimits() {}

    public static String resourceId(String value) {
        Objects.requireNonNull(value, "resource id");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Both the UTF-8 length and the namespace:path pattern must pass, so uppercase letters or
        // a missing colon are rejected.
        if (bytes.length > MAX_RESOURCE_BYTES || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Invalid bounded resource id");
        return value;
    }

    public static long nextRevision(long current) {
        if (current < 0) throw new IllegalArgumentException("Negative revision");
        // Math.incrementExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to
        // a negative revision.
        return Math.incrementExact(current);
    }

    public static void expectedRevision(long actual, long expected) {
        // A negative expected value fails even when it equals the actual one.
        if (expected < 0 || actual != expected) throw new IllegalStateException("Stale receipt revision");
    }

    /** Checks that a value is an exact 32-byte SHA-256 digest. */
    public static Bytes digest(Bytes value) {
        Objects.requireNonNull(value, "digest");
        if (value.size() != 32) throw new IllegalArgumentException("SHA-256 must be 32 bytes");
        return value;
    }

    static void text(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The byte-length prefix keeps adjacent strings from running together in the hash input.
        out.writeInt(bytes.length); out.write(bytes);
    }
    static void uuid(DataOutputStream out, UUID value) throws IOException {
        // A UUID is written as 16 bytes, most significant half first.
        out.writeLong(value.getMostSignificantBits()); out.writeLong(value.getLeastSignificantBits());
    }
    static void bytes(DataOutputStream out, Bytes value) throws IOException { out.writeInt(value.size()); out.write(value.copy()); }

    static Bytes sha256(Encoder encoder) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The null stream discards the bytes, so only the digest sees them. Closing the stream
            // through try-with-resources flushes every write before digest() is read.
            try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                encoder.write(out);
            }
            return new Bytes(digest.digest());
        } catch (IOException | NoSuchAlgorithmException impossible) {
            // Only an encoder that throws IOException, or a runtime without SHA-256, lands here,
            // and both cases are rethrown unchecked.
            throw new IllegalStateException("Cannot encode receipt identity", impossible);
        }
    }

    @FunctionalInterface interface Encoder { void write(DataOutputStream out) throws IOException; }

    /** Defensively copied binary value. */
    public static final class Bytes {
        private final byte[] value;

        /**
         * The array is cloned on the way in, and copy() clones on the way out, so later changes to
         * a caller's array cannot alter the value. Equality and hashing compare the contents.
         */
        public Bytes(byte[] value) { this.value = Objects.requireNonNull(value).clone(); }
        public int size() { return value.length; }
        public byte[] copy() { return value.clone(); }
        @Override public boolean equals(Object other) { return other instanceof Bytes bytes && Arrays.equals(value, bytes.value); }
        @Override public int hashCode() { return Arrays.hashCode(value); }
    }
}
