/*
 * Builds, serializes and strictly parses a fixed-shape identity record made of one SHA-256 hash
 * per catalog family plus seven more SHA-256 values. The constructor validates every hash, puts
 * the family entries into sorted stable-id order and ties the runtime-assets entry to the compiled
 * catalog hash. It then encodes everything as length-prefixed UTF-8 strings, appends a SHA-256
 * trailer over that payload and hashes the whole result. Decoding checks the trailer first, then
 * reads fields in the same order, rebuilds the object through the constructor and requires that
 * re-encoding yields exactly the input bytes.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.quavero.settlements.runtime.reload.DtcCatalogFamily;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable v9 catalog-bundle identity.
 *
 * <p>The manifest contains one canonical, length-delimited hash for every fixed DTC
 * catalog family.  The {@link DtcCatalogFamily#RUNTIME_ASSETS} family hash must be equal to the
 * compiled catalog hash.  Callers supply the already-computed epoch/catalog and provider
 * fingerprints; this value validates their exact SHA-256 syntax.</p>
 */
public final class V9CatalogBundleManifest {

    /** The only manifest layout currently accepted by the archive schema. */
    public static final int CANONICAL_FORMAT_VERSION = 1;
    /** The fixed number of DTC catalog families that must be present. */
    public static final int REQUIRED_FAMILY_COUNT = 11;

    /** Hard per-string cap used by the production codec and archive schema. */
    public static final int HARD_MAX_STRING_BYTES = 256;
    /** Compile-time ceiling for the manifest payload plus its SHA-256 trailer. */
    public static final int HARD_MAX_CANONICAL_BYTES = 32768;
    /** Appended integrity-hash length. */
    public static final int INTEGRITY_BYTES = 32;

    /**
     * Written first in every payload and checked on decode. At 30 ASCII bytes it encodes as 34
     * bytes including its length prefix.
     */
    private static final String CANONICAL_DOMAIN = "DTC-V9-CATALOG-BUNDLE-MANIFEST";
    /**
     * Used with String.matches, which must match the whole string, so a value passes only if it
     * has exactly 64 lowercase hex characters.
     */
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";
    /**
     * Lowercase formatter, so the hex produced by sha256() matches the same lowercase form that
     * requireSha256 demands of inputs.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Must be initialized before the set below. If the family enum does not yield exactly eleven
     * unique ids, requiredStableIds throws while the class is being initialized, so the class
     * cannot be used.
     */
    private static final List<String> REQUIRED_STABLE_IDS = requiredStableIds();
    private static final Set<String> REQUIRED_STABLE_ID_SET = Set.copyOf(REQUIRED_STABLE_IDS);

    /**
     * Always eleven entries in REQUIRED_STABLE_IDS order, held as an unmodifiable list.
     */
    private final List<FamilyHash> familyHashes;
    private final String epochHash;
    private final String catalogHash;
    private final String sourceCatalogHash;
    private final String providerFingerprint;
    private final String connectorFingerprint;
    private final String roadSourceFingerprint;
    private final String externalAdapterFingerprint;
    /**
     * Payload followed by the 32-byte trailer; it is never handed out directly, only as a clone.
     */
    private final byte[] canonicalBytes;
    /**
     * Hex digest of canonicalBytes including the trailer, so it differs from the trailer value
     * itself.
     */
    private final String sha256;

    /**
     * Creates a manifest from independently supplied provider identities and family hashes.
     *
     * @param familyHashes exactly one hash for every required family; input order is irrelevant
     * @param epochHash lowercase 64-character SHA-256 of the v9 catalog epoch identity
     * @param catalogHash compiled catalog fingerprint
     * @param sourceCatalogHash source-catalog fingerprint
     * @param providerFingerprint resource-provider fingerprint
     * @param connectorFingerprint semantic-connector catalog fingerprint
     * @param roadSourceFingerprint road-source catalog fingerprint
     * @param externalAdapterFingerprint external-adapter catalog fingerprint
     * @throws IllegalArgumentException for a missing/extra/duplicate family, a null family collection,
     *         a malformed hash, or a runtime-assets hash that differs from the compiled catalog hash
     */
    public V9CatalogBundleManifest(
            List<FamilyHash> familyHashes,
            String epochHash,
            String catalogHash,
            String sourceCatalogHash,
            String providerFingerprint,
            String connectorFingerprint,
            String roadSourceFingerprint,
            String externalAdapterFingerprint) {
        // Must be assigned before the runtime-assets check below, because familyHash() scans this
        // field.
        this.familyHashes = canonicalFamilyHashes(familyHashes);
        this.epochHash = requireSha256(epochHash, "catalog epoch hash");
        this.catalogHash = requireSha256(catalogHash, "compiled catalog hash");
        this.sourceCatalogHash = requireSha256(sourceCatalogHash, "source catalog hash");
        this.providerFingerprint = requireSha256(providerFingerprint, "provider fingerprint");
        this.connectorFingerprint = requireSha256(connectorFingerprint, "connector fingerprint");
        this.roadSourceFingerprint = requireSha256(roadSourceFingerprint, "road-source fingerprint");
        this.externalAdapterFingerprint = requireSha256(externalAdapterFingerprint, "external-adapter fingerprint");
        // The runtime-assets entry and the compiled catalog hash must be the same string. Both are
        // already confirmed as lowercase hex, so plain equality is enough.
        if (!familyHash(DtcCatalogFamily.RUNTIME_ASSETS.stableId()).equals(this.catalogHash)) {
            throw new IllegalArgumentException("compiled catalog hash differs from runtime-assets family hash");
        }
        // Family hashes and the other values are 64 bytes, and stable ids are limited to 256
        // characters of ASCII by FamilyHash. This pass applies the production cap to every encoded
        // string.
        requireWithinStringLimit(HARD_MAX_STRING_BYTES);
        // Runs only after every field is assigned, because encodeCanonical reads all of them.
        this.canonicalBytes = encodeCanonical();
        // Example: eleven 10-byte stable ids give a payload of 34 + 8 + 11 × 82 + 7 × 68 = 1420
        // bytes, or 1452 with the trailer. Even eleven 256-byte ids stay far below the cap.
        if (canonicalBytes.length > HARD_MAX_CANONICAL_BYTES) {
            throw new IllegalArgumentException("v9 catalog manifest exceeds its hard byte cap");
        }
        this.sha256 = sha256(canonicalBytes);
    }

    /** Returns all family hashes in lexicographic stable-id order. */
    public List<FamilyHash> familyHashes() {
        // The list is unmodifiable, so callers can read it but not alter the manifest.
        return familyHashes;
    }

    /**
     * Returns one recorded family hash.
     *
     * @throws IllegalArgumentException for an unknown family identifier
     */
    public String familyHash(String stableId) {
        // Linear scan over the eleven sorted entries. A null id fails here before any comparison
        // is made.
        Objects.requireNonNull(stableId, "catalog family stable id");
        for (FamilyHash familyHash : familyHashes) {
            if (familyHash.stableId().equals(stableId)) {
                return familyHash.sha256();
            }
        }
        throw new IllegalArgumentException("unknown catalog family: " + stableId);
    }

    /**
     * Every value below matched the lowercase SHA-256 pattern at construction.
     */
    public String epochHash() { return epochHash; }
    public String catalogHash() { return catalogHash; }
    public String sourceCatalogHash() { return sourceCatalogHash; }
    public String providerFingerprint() { return providerFingerprint; }
    public String connectorFingerprint() { return connectorFingerprint; }
    public String roadSourceFingerprint() { return roadSourceFingerprint; }
    public String externalAdapterFingerprint() { return externalAdapterFingerprint; }

    /** Returns a defensive copy of the exact canonical manifest bytes. */
    public byte[] canonicalBytes() { return canonicalBytes.clone(); }

    /** Returns the SHA-256 hash of the canonical manifest bytes, including its integrity trailer. */
    public String sha256() { return sha256; }

    /**
     * Strictly decodes a canonical manifest, using the production archive string cap.
     *
     * @throws IllegalArgumentException for invalid, missing, duplicate, unknown, truncated, trailing,
     *         noncanonical, corrupt or oversized input
     * @throws NullPointerException for a null payload
     */
    public static V9CatalogBundleManifest decode(byte[] encoded) {
        // Delegates with the production cap of 256 bytes per string.
        return decode(encoded, HARD_MAX_STRING_BYTES);
    }

    /**
     * Lets package code decode with a tighter per-string cap, which must be between 1 and 256.
     */
    static V9CatalogBundleManifest decode(byte[] encoded, int maxStringBytes) {
        requireStringLimit(maxStringBytes);
        Objects.requireNonNull(encoded, "encoded v9 catalog manifest");
        if (encoded.length > HARD_MAX_CANONICAL_BYTES) {
            throw new IllegalArgumentException("v9 catalog manifest exceeds its hard byte cap");
        }
        // Requires at least one payload byte ahead of the 32-byte trailer; an input of exactly 32
        // bytes is rejected.
        if (encoded.length <= INTEGRITY_BYTES) {
            throw new IllegalArgumentException("v9 catalog manifest is truncated");
        }
        int payloadLength = encoded.length - INTEGRITY_BYTES;
        // The trailer is verified before any parsing, so a corrupted payload fails here instead of
        // at a later field check.
        requireIntegrity(encoded, payloadLength, "v9 catalog manifest");

        try {
            // The stream is bounded to the payload, so available() and reads never reach into the
            // trailer.
            ByteArrayInputStream source = new ByteArrayInputStream(encoded, 0, payloadLength);
            DataInputStream input = new DataInputStream(source);
            String domain = readText(input, source, maxStringBytes, "manifest domain");
            if (!CANONICAL_DOMAIN.equals(domain)) {
                throw new IllegalArgumentException("unknown v9 catalog manifest domain");
            }
            int formatVersion = input.readInt();
            if (formatVersion != CANONICAL_FORMAT_VERSION) {
                throw new IllegalArgumentException("unsupported v9 catalog manifest format: " + formatVersion);
            }
            // A negative or too-large count is rejected before the exact-count check, and each
            // case has its own message.
            int familyCount = input.readInt();
            if (familyCount < 0 || familyCount > REQUIRED_FAMILY_COUNT) {
                throw new IllegalArgumentException("v9 catalog manifest family count exceeds its hard cap");
            }
            if (familyCount != REQUIRED_FAMILY_COUNT) {
                throw new IllegalArgumentException("v9 catalog manifest must contain exactly eleven families");
            }

            ArrayList<FamilyHash> familyHashes = new ArrayList<>(familyCount);
            for (int index = 0; index < familyCount; index++) {
                String stableId = readText(
                        input,
                        source,
                        maxStringBytes,
                        "catalog family stable id");
                // A positional comparison against the sorted id list rejects a duplicate, unknown
                // or out-of-order id with one check.
                if (!stableId.equals(REQUIRED_STABLE_IDS.get(index))) {
                    // Families must appear exactly once, in canonical order.
                    throw new IllegalArgumentException("catalog families are duplicate, unknown or noncanonical");
                }
                familyHashes.add(new FamilyHash(
                        stableId,
                        readText(input, source, maxStringBytes, "catalog family hash")));
            }

            // Java evaluates the arguments left to right, so the seven readText calls consume the
            // fields in wire order. The constructor then checks the hex format and the
            // runtime-assets equality again.
            V9CatalogBundleManifest decoded = new V9CatalogBundleManifest(
                    familyHashes,
                    readText(input, source, maxStringBytes, "catalog epoch hash"),
                    readText(input, source, maxStringBytes, "compiled catalog hash"),
                    readText(input, source, maxStringBytes, "source catalog hash"),
                    readText(input, source, maxStringBytes, "provider fingerprint"),
                    readText(input, source, maxStringBytes, "connector fingerprint"),
                    readText(input, source, maxStringBytes, "road-source fingerprint"),
                    readText(input, source, maxStringBytes, "external-adapter fingerprint"));
            // Any payload bytes left after the last field are rejected, even if they are covered
            // by a valid trailer.
            if (source.available() != 0) {
                throw new IllegalArgumentException("v9 catalog manifest contains trailing payload bytes");
            }
            // Re-encoding must reproduce the input byte for byte, trailer included. Any input that
            // parses but is not in the form this class would write is therefore refused.
            if (!MessageDigest.isEqual(encoded, decoded.canonicalBytes)) {
                throw new IllegalArgumentException("v9 catalog manifest is not canonically encoded");
            }
            // Checks the stored strings, including the constant domain, against the caller's cap,
            // which may be below the 256-byte cap the constructor used.
            decoded.requireWithinStringLimit(maxStringBytes);
            return decoded;
        } catch (IOException malformed) {
            // readInt and similar calls throw EOFException when the payload ends mid-field, and
            // that is reported here as truncation.
            throw new IllegalArgumentException("v9 catalog manifest is truncated or corrupt", malformed);
        }
    }

    /**
     * Measures UTF-8 byte lengths of exactly the strings that encodeCanonical writes, in the same
     * order.
     */
    void requireWithinStringLimit(int maxStringBytes) {
        requireStringLimit(maxStringBytes);
        requireEncodedLength(CANONICAL_DOMAIN, maxStringBytes, "manifest domain");
        for (FamilyHash familyHash : familyHashes) {
            requireEncodedLength(familyHash.stableId(), maxStringBytes, "catalog family stable id");
            requireEncodedLength(familyHash.sha256(), maxStringBytes, "catalog family hash");
        }
        requireEncodedLength(epochHash, maxStringBytes, "catalog epoch hash");
        requireEncodedLength(catalogHash, maxStringBytes, "compiled catalog hash");
        requireEncodedLength(sourceCatalogHash, maxStringBytes, "source catalog hash");
        requireEncodedLength(providerFingerprint, maxStringBytes, "provider fingerprint");
        requireEncodedLength(connectorFingerprint, maxStringBytes, "connector fingerprint");
        requireEncodedLength(roadSourceFingerprint, maxStringBytes, "road-source fingerprint");
        requireEncodedLength(externalAdapterFingerprint, maxStringBytes, "external-adapter fingerprint");
    }

    private byte[] encodeCanonical() {
        try {
            // Initial 2 KiB capacity; the buffer grows if the payload is larger.
            ByteArrayOutputStream payload = new ByteArrayOutputStream(2 * 1024);
            // Closing the DataOutputStream flushes it, so toByteArray is called only after this
            // block ends.
            try (DataOutputStream output = new DataOutputStream(payload)) {
                writeText(output, CANONICAL_DOMAIN);
                output.writeInt(CANONICAL_FORMAT_VERSION);
                output.writeInt(familyHashes.size());
                for (FamilyHash familyHash : familyHashes) {
                    writeText(output, familyHash.stableId());
                    writeText(output, familyHash.sha256());
                }
                writeText(output, epochHash);
                writeText(output, catalogHash);
                writeText(output, sourceCatalogHash);
                writeText(output, providerFingerprint);
                writeText(output, connectorFingerprint);
                writeText(output, roadSourceFingerprint);
                writeText(output, externalAdapterFingerprint);
            }
            byte[] payloadBytes = payload.toByteArray();
            // addExact turns an int overflow into ArithmeticException, which is mapped to
            // IllegalArgumentException below.
            int totalLength = Math.addExact(payloadBytes.length, INTEGRITY_BYTES);
            if (totalLength > HARD_MAX_CANONICAL_BYTES) {
                throw new IllegalArgumentException("v9 catalog manifest exceeds its hard byte cap");
            }
            // copyOf zero-pads the array to the full length. The next two lines replace those 32
            // zero bytes with the payload digest.
            byte[] encoded = Arrays.copyOf(payloadBytes, totalLength);
            byte[] integrity = sha256Bytes(payloadBytes, 0, payloadBytes.length);
            System.arraycopy(integrity, 0, encoded, payloadBytes.length, integrity.length);
            return encoded;
        } catch (IOException impossible) {
            // In-memory streams do not fail in practice, so an IOException here is reported as an
            // internal state error rather than bad input.
            throw new IllegalStateException("in-memory manifest encoding failed", impossible);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("v9 catalog manifest size overflow", overflow);
        }
    }

    /**
     * Input order does not matter; the result always follows REQUIRED_STABLE_IDS order.
     */
    private static List<FamilyHash> canonicalFamilyHashes(List<FamilyHash> source) {
        if (source == null || source.size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalArgumentException("v9 catalog manifest requires exactly eleven family hashes");
        }
        Map<String, FamilyHash> byStableId = new HashMap<>();
        for (FamilyHash familyHash : source) {
            if (familyHash == null) {
                throw new IllegalArgumentException("catalog family hash must not be null");
            }
            // putIfAbsent returns the earlier entry when an id repeats, which marks a duplicate.
            if (byStableId.putIfAbsent(familyHash.stableId(), familyHash) != null) {
                throw new IllegalArgumentException("duplicate catalog family: " + familyHash.stableId());
            }
        }
        // With eleven distinct keys, set equality rejects any unknown id and therefore any missing
        // one as well.
        if (!byStableId.keySet().equals(REQUIRED_STABLE_ID_SET)) {
            throw new IllegalArgumentException("catalog family bundle is incomplete or contains an unknown family");
        }
        ArrayList<FamilyHash> canonical = new ArrayList<>(REQUIRED_FAMILY_COUNT);
        for (String stableId : REQUIRED_STABLE_IDS) {
            canonical.add(byStableId.get(stableId));
        }
        // Every lookup above found a value, because the key sets are equal. List.copyOf makes the
        // result unmodifiable.
        return List.copyOf(canonical);
    }

    /**
     * Sorting uses natural String order, so the wire order depends only on the id text.
     */
    private static List<String> requiredStableIds() {
        // Lexicographic order is a canonical wire order that is independent of declaration order.
        List<String> stableIds = Arrays.stream(DtcCatalogFamily.values())
                .map(DtcCatalogFamily::stableId)
                .sorted()
                .toList();
        // Checks both the count and uniqueness of the enum's ids, because two constants could
        // share one stable id.
        if (stableIds.size() != REQUIRED_FAMILY_COUNT
                || new HashSet<>(stableIds).size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalStateException("v9 archive schema requires exactly eleven unique catalog families");
        }
        return stableIds;
    }

    /**
     * Reads a 4-byte big-endian length, then that many bytes, and accepts only UTF-8 that survives
     * a round trip.
     */
    private static String readText(
            DataInputStream input,
            ByteArrayInputStream source,
            int maxStringBytes,
            String field) throws IOException {
        int length = input.readInt();
        // The negative-length test matters because the prefix is a signed int.
        if (length < 0 || length > maxStringBytes) {
            throw new IllegalArgumentException(field + " exceeds its byte cap");
        }
        // Checked before reading, so a large claimed length fails right away instead of being read
        // short.
        if (length > source.available()) {
            throw new IllegalArgumentException(field + " is truncated");
        }
        byte[] bytes = input.readNBytes(length);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Malformed sequences decode to replacement characters that re-encode differently, so any
        // non-canonical UTF-8 fails this comparison.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException(field + " is not canonical UTF-8");
        }
        return value;
    }

    /**
     * Mirror of readText with no cap check; the constructor enforces size limits before encoding.
     */
    private static void writeText(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * The null test comes first, so a null value is reported as IllegalArgumentException rather
     * than NullPointerException.
     */
    private static String requireSha256(String value, String field) {
        if (value == null || !value.matches(SHA256_PATTERN)) {
            throw new IllegalArgumentException(field + " must be a lowercase SHA-256 value");
        }
        return value;
    }

    /**
     * Counts encoded UTF-8 bytes rather than chars, matching what writeText actually writes.
     */
    private static void requireEncodedLength(String value, int maxStringBytes, String field) {
        if (value.getBytes(StandardCharsets.UTF_8).length > maxStringBytes) {
            throw new IllegalArgumentException(field + " exceeds its byte cap");
        }
    }

    /**
     * Accepts caps from 1 to 256; zero, negative and larger values are rejected.
     */
    private static void requireStringLimit(int maxStringBytes) {
        if (maxStringBytes < 1 || maxStringBytes > HARD_MAX_STRING_BYTES) {
            throw new IllegalArgumentException("invalid v9 manifest string-byte cap");
        }
    }

    /**
     * Compares a fresh digest of the payload with the trailing 32 bytes.
     */
    private static void requireIntegrity(byte[] encoded, int payloadLength, String field) {
        byte[] actual = sha256Bytes(encoded, 0, payloadLength);
        byte[] expected = Arrays.copyOfRange(encoded, payloadLength, encoded.length);
        if (!MessageDigest.isEqual(actual, expected)) {
            throw new IllegalArgumentException(field + " integrity hash differs");
        }
    }

    /**
     * Returns 64 lowercase hex characters.
     */
    private static String sha256(byte[] bytes) {
        return HEX.formatHex(sha256Bytes(bytes, 0, bytes.length));
    }

    /**
     * Uses a new MessageDigest for each call, so no digest state is shared between calls or
     * threads.
     */
    private static byte[] sha256Bytes(byte[] bytes, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** One catalog family and its lowercase SHA-256 hash. */
    public record FamilyHash(String stableId, String sha256) {
        /**
         * Compact constructor: the regex allows only lowercase ASCII letters, digits and
         * underscores and needs at least one character, so the length limit is also a byte limit.
         */
        public FamilyHash {
            if (stableId == null
                    || stableId.length() > HARD_MAX_STRING_BYTES
                    || !stableId.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("catalog family stable id is invalid");
            }
            // Reassigns the component so the stored hash is the validated value.
            sha256 = requireSha256(sha256, "catalog family hash");
        }
    }
}
