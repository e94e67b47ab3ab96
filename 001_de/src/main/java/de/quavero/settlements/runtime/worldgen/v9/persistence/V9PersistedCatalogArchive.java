/*
 * Builds and parses a self-checking binary archive that holds a catalog manifest and eleven raw
 * family payloads, written in sorted stable-id order. create validates the family map against the
 * required ids and the limits, computes the exact encoded size in advance, checks each payload
 * against its manifest hash, then encodes and appends a SHA-256 trailer. decode checks that
 * trailer, walks the layout with Reader, re-checks each family hash, and copies the payload slices
 * out. Both paths end in the private constructor, which keeps the full encoding and its hex
 * SHA-256. Accessors return copies of the byte arrays.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.quavero.settlements.runtime.reload.DtcCatalogFamily;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Canonical in-memory archive containing the exactly eleven canonically ordered private catalog families and their manifest.
 */
public final class V9PersistedCatalogArchive {
    public static final int CANONICAL_FORMAT_VERSION = 1;
    public static final int REQUIRED_FAMILY_COUNT = 11;
    /**
     * Length of a SHA-256 digest. The digest of everything before it is stored as the last 32
     * bytes of every encoding.
     */
    public static final int INTEGRITY_BYTES = 32;

    /**
     * Upper bounds for any Limits instance. DEFAULT_LIMITS uses all of them, and its entry-count
     * cap equals the required family count, so the defaults never reject a complete archive on
     * count alone.
     */
    public static final int HARD_MAX_TOTAL_BYTES = 64 * 1024 * 1024;
    public static final int HARD_MAX_FAMILY_BYTES = 8 * 1024 * 1024;
    public static final int HARD_MAX_ENTRY_COUNT = REQUIRED_FAMILY_COUNT;
    public static final int HARD_MAX_STRING_BYTES = 256;
    public static final Limits DEFAULT_LIMITS = new Limits(
            HARD_MAX_TOTAL_BYTES, HARD_MAX_FAMILY_BYTES, HARD_MAX_ENTRY_COUNT, HARD_MAX_STRING_BYTES);

    /**
     * Written as the first length-prefixed text of every encoding and compared exactly on decode.
     * It is 32 UTF-8 bytes, which fixedEncodedSize accounts for.
     */
    private static final String CANONICAL_DOMAIN = "DTC-V9-PERSISTED-CATALOG-ARCHIVE";
    private static final byte[] DOMAIN_BYTES = CANONICAL_DOMAIN.getBytes(StandardCharsets.UTF_8);
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Sorted ids define both the order families are encoded in and the position-by-position check
     * in preflightDecode.
     */
    private static final List<String> REQUIRED_STABLE_IDS = requiredStableIds();
    private static final Set<String> REQUIRED_STABLE_ID_SET = Set.copyOf(REQUIRED_STABLE_IDS);

    private final V9CatalogBundleManifest manifest;
    private final List<FamilyPayload> families;
    private final List<String> familyStableIds;
    /**
     * Includes the trailing integrity digest. sha256 below is the hex digest of this whole array,
     * trailer included.
     */
    private final byte[] canonicalBytes;
    private final String sha256;

    private V9PersistedCatalogArchive(
            V9CatalogBundleManifest manifest,
            List<FamilyPayload> families,
            byte[] canonicalBytes) {
        this.manifest = manifest;
        this.families = List.copyOf(families);
        this.familyStableIds = this.families.stream().map(FamilyPayload::stableId).toList();
        this.canonicalBytes = canonicalBytes;
        this.sha256 = sha256(canonicalBytes);
    }

    public static V9PersistedCatalogArchive create(
            V9CatalogBundleManifest manifest, Map<String, byte[]> rawFamilyBytes) {
        return create(manifest, rawFamilyBytes, DEFAULT_LIMITS);
    }

    public static V9PersistedCatalogArchive create(
            V9CatalogBundleManifest manifest, Map<String, byte[]> rawFamilyBytes, Limits limits) {
        Objects.requireNonNull(manifest, "v9 catalog manifest");
        Objects.requireNonNull(rawFamilyBytes, "raw catalog family bytes");
        // Reassigned so the rest of the method works on the checked reference.
        limits = Objects.requireNonNull(limits, "v9 archive limits");
        requireTextWithin(CANONICAL_DOMAIN, limits.maxStringBytes(), "archive domain");
        manifest.requireWithinStringLimit(limits.maxStringBytes());
        // The configured cap is checked before the exact count. For example, with maxEntryCount 5
        // and eleven entries, the cap message is thrown rather than the count message.
        if (rawFamilyBytes.size() > limits.maxEntryCount()) {
            throw new IllegalArgumentException("catalog family entry count exceeds its cap");
        }
        if (rawFamilyBytes.size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalArgumentException(
                    "v9 catalog archive requires exactly eleven family entries");
        }
        // Set equality rejects any unknown id. Together with the size check, it also means no
        // required id is absent.
        if (!rawFamilyBytes.keySet().equals(REQUIRED_STABLE_ID_SET)) {
            throw new IllegalArgumentException(
                    "catalog family archive is incomplete or contains an unknown family");
        }

        byte[] manifestBytes = manifest.canonicalBytes();
        List<InputFamily> inputFamilies = new ArrayList<>(REQUIRED_FAMILY_COUNT);
        // Starts from the header and trailer size. The loop then adds each entry's two
        // length-prefixed fields, failing as soon as the running total passes the cap.
        long expectedSize = fixedEncodedSize(manifestBytes.length);
        for (String stableId : REQUIRED_STABLE_IDS) {
            requireTextWithin(stableId, limits.maxStringBytes(), "catalog family stable id");
            byte[] rawBytes = rawFamilyBytes.get(stableId);
            // The key can be present with a null value, so this is a separate check from the
            // key-set test.
            if (rawBytes == null) {
                throw new IllegalArgumentException("catalog family bytes are missing: " + stableId);
            }
            if (rawBytes.length > limits.maxFamilyBytes()) {
                throw new IllegalArgumentException(
                        "catalog family exceeds its byte cap: " + stableId);
            }
            // Each entry costs 4 + idBytes + 4 + payloadBytes. For example, a 10-byte id with a
            // 1000-byte payload adds 1018.
            expectedSize = addSize(expectedSize, Math.addExact(4,
                    stableId.getBytes(StandardCharsets.UTF_8).length), limits.maxTotalBytes());
            expectedSize = addSize(expectedSize, Math.addExact(4, rawBytes.length),
                    limits.maxTotalBytes());
            inputFamilies.add(new InputFamily(stableId, rawBytes));
        }
        if (expectedSize > limits.maxTotalBytes()) {
            throw new IllegalArgumentException("v9 catalog archive exceeds its total byte cap");
        }

        List<FamilyPayload> ownedFamilies = new ArrayList<>(REQUIRED_FAMILY_COUNT);
        for (InputFamily inputFamily : inputFamilies) {
            // Cloning before hashing means the hash is checked on exactly the bytes that are
            // stored and encoded, not on a caller array that could change afterwards.
            byte[] ownedBytes = inputFamily.rawBytes().clone();
            requireFamilyHash(manifest, inputFamily.stableId(), ownedBytes);
            ownedFamilies.add(new FamilyPayload(inputFamily.stableId(), ownedBytes));
        }

        // toIntExact cannot overflow here, because expectedSize has already been held to
        // maxTotalBytes, which is an int.
        byte[] encoded = encodeCanonical(manifestBytes, ownedFamilies, Math.toIntExact(expectedSize));
        return new V9PersistedCatalogArchive(manifest, ownedFamilies, encoded);
    }

    public static V9PersistedCatalogArchive decode(byte[] encoded) {
        return decode(encoded, DEFAULT_LIMITS);
    }

    public static V9PersistedCatalogArchive decode(byte[] encoded, Limits limits) {
        Objects.requireNonNull(encoded, "encoded v9 catalog archive");
        limits = Objects.requireNonNull(limits, "v9 archive limits");
        if (encoded.length > limits.maxTotalBytes()) {
            throw new IllegalArgumentException("v9 catalog archive exceeds its total byte cap");
        }
        // A valid archive needs at least one payload byte in front of the 32-byte trailer, so a
        // length of 32 or less is rejected.
        if (encoded.length <= INTEGRITY_BYTES) {
            throw new IllegalArgumentException("v9 catalog archive is truncated");
        }
        int payloadLength = encoded.length - INTEGRITY_BYTES;

        // Validate the caller's array before copying it, so invalid input is rejected without
        // allocating an owned copy.
        requireIntegrity(encoded, payloadLength);
        // This first pass only validates the caller's array. Its parsed layout is discarded.
        preflightDecode(encoded, payloadLength, limits);

        // Validate the owned copy again so concurrent caller mutations cannot change what is decoded.
        byte[] ownedEncoding = encoded.clone();
        requireIntegrity(ownedEncoding, payloadLength);
        DecodedLayout layout = preflightDecode(ownedEncoding, payloadLength, limits);

        // Slices are copied from the owned encoding, so each FamilyPayload gets its own array,
        // separate from canonicalBytes.
        List<FamilyPayload> families = new ArrayList<>(layout.slices().size());
        for (FamilySlice slice : layout.slices()) {
            families.add(new FamilyPayload(slice.stableId(), Arrays.copyOfRange(ownedEncoding,
                    slice.offset(), Math.addExact(slice.offset(), slice.length()))));
        }
        return new V9PersistedCatalogArchive(layout.manifest(), families, ownedEncoding);
    }

    /**
     * Parses the fields in the same order encodeCanonical writes them: domain, version, manifest,
     * count, then id/payload pairs. Every family hash is checked against the decoded manifest
     * before anything is returned.
     */
    private static DecodedLayout preflightDecode(
            byte[] encoded, int payloadLength, Limits limits) {
        Reader reader = new Reader(encoded, payloadLength);
        String domain = reader.readText(limits.maxStringBytes(), "archive domain");
        if (!CANONICAL_DOMAIN.equals(domain)) {
            throw new IllegalArgumentException("unknown v9 catalog archive domain");
        }
        int formatVersion = reader.readInt("archive format version");
        if (formatVersion != CANONICAL_FORMAT_VERSION) {
            throw new IllegalArgumentException("unsupported v9 catalog archive format: " + formatVersion);
        }

        // The manifest length has a fixed 32768-byte ceiling that does not come from Limits.
        int manifestLength = reader.readLength(32768, "catalog manifest");
        byte[] manifestBytes = reader.readBytes(manifestLength, "catalog manifest");
        V9CatalogBundleManifest manifest = V9CatalogBundleManifest.decode(
                manifestBytes, limits.maxStringBytes());

        int entryCount = reader.readInt("catalog family entry count");
        // A negative count read from the wire is rejected here, before the exact-count check.
        if (entryCount < 0 || entryCount > limits.maxEntryCount()) {
            throw new IllegalArgumentException("catalog family entry count exceeds its cap");
        }
        if (entryCount != REQUIRED_FAMILY_COUNT) {
            throw new IllegalArgumentException(
                    "v9 catalog archive requires exactly eleven family entries");
        }

        List<FamilySlice> slices = new ArrayList<>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            String stableId = reader.readText(limits.maxStringBytes(), "catalog family stable id");
            // Comparing by index against the sorted list rejects duplicates, unknown ids and
            // out-of-order families with one test.
            if (!stableId.equals(REQUIRED_STABLE_IDS.get(index))) {
                throw new IllegalArgumentException(
                        "catalog families are duplicate, unknown or noncanonical");
            }
            int familyLength = reader.readLength(limits.maxFamilyBytes(),
                    "catalog family " + stableId);
            // The payload is skipped rather than copied. It is hashed in place, and decode copies
            // it later from the offset recorded in the slice.
            int offset = reader.skip(familyLength, "catalog family " + stableId);
            String actualHash = sha256(encoded, offset, familyLength);
            if (!actualHash.equals(manifest.familyHash(stableId))) {
                throw new IllegalArgumentException(
                        "catalog family hash differs: " + stableId);
            }
            slices.add(new FamilySlice(stableId, offset, familyLength));
        }
        // The entries must end exactly where the trailer begins. The Reader limit already stops
        // reads from entering the trailer.
        if (reader.remaining() != 0) {
            throw new IllegalArgumentException("v9 catalog archive contains trailing payload bytes");
        }

        return new DecodedLayout(manifest, List.copyOf(slices));
    }

    public V9CatalogBundleManifest manifest() {
        return manifest;
    }

    public List<String> familyStableIds() {
        return familyStableIds;
    }

    /**
     * Linear search over the eleven families. It returns a fresh clone, so callers cannot alter
     * the stored payload.
     */
    public byte[] familyBytes(String stableId) {
        Objects.requireNonNull(stableId, "catalog family stable id");
        for (FamilyPayload family : families) {
            if (family.stableId().equals(stableId)) {
                return family.rawBytes().clone();
            }
        }
        throw new IllegalArgumentException("unknown catalog family: " + stableId);
    }

    /**
     * Insertion order follows the sorted family order. The map is unmodifiable, and each value is
     * a fresh clone.
     */
    public Map<String, byte[]> familyBytes() {
        LinkedHashMap<String, byte[]> copy = new LinkedHashMap<>();
        for (FamilyPayload family : families) {
            copy.put(family.stableId(), family.rawBytes().clone());
        }
        return Collections.unmodifiableMap(copy);
    }

    public byte[] canonicalBytes() {
        return canonicalBytes.clone();
    }

    public String sha256() {
        return sha256;
    }

    /**
     * exactSize must be the value computed by fixedEncodedSize plus the entry sizes. A smaller
     * size makes a put overflow the buffer, and a larger size is caught by the hasRemaining check.
     */
    private static byte[] encodeCanonical(
            byte[] manifestBytes, List<FamilyPayload> families, int exactSize) {
        ByteBuffer output = ByteBuffer.allocate(exactSize).order(ByteOrder.BIG_ENDIAN);
        putText(output, CANONICAL_DOMAIN);
        output.putInt(CANONICAL_FORMAT_VERSION);
        putBytes(output, manifestBytes);
        output.putInt(families.size());
        for (FamilyPayload family : families) {
            putText(output, family.stableId());
            putBytes(output, family.rawBytes());
        }
        int payloadLength = output.position();
        // The digest covers only the bytes written so far (everything except the trailer),
        // matching what requireIntegrity recomputes on decode.
        byte[] integrity = sha256Bytes(output.array(), 0, payloadLength);
        output.put(integrity);
        if (output.hasRemaining()) {
            throw new IllegalStateException("v9 catalog archive size preflight differed");
        }
        return output.array();
    }

    /**
     * Sums trailer 32, domain prefix and bytes 4+32, version 4, manifest prefix and bytes
     * 4+manifestLength, and the entry count 4. For a 1000-byte manifest: 32+36+4+1004+4 = 1080.
     */
    private static long fixedEncodedSize(int manifestLength) {
        long size = INTEGRITY_BYTES;
        size = Math.addExact(size, 4L + DOMAIN_BYTES.length);
        size = Math.addExact(size, 4L);
        size = Math.addExact(size, 4L + manifestLength);
        return Math.addExact(size, 4L);
    }

    /**
     * Converts both arithmetic overflow and exceeding the cap into IllegalArgumentException, so
     * callers see a single exception type for oversize input.
     */
    private static long addSize(long current, long addition, int maxTotalBytes) {
        try {
            long result = Math.addExact(current, addition);
            if (result > maxTotalBytes) {
                throw new IllegalArgumentException(
                        "v9 catalog archive exceeds its total byte cap");
            }
            return result;
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("v9 catalog archive size overflow", overflow);
        }
    }

    private static void requireFamilyHash(
            V9CatalogBundleManifest manifest, String stableId, byte[] rawBytes) {
        if (!sha256(rawBytes, 0, rawBytes.length).equals(manifest.familyHash(stableId))) {
            throw new IllegalArgumentException(
                    "catalog family hash differs: " + stableId);
        }
    }

    private static void requireIntegrity(byte[] encoded, int payloadLength) {
        byte[] actual = sha256Bytes(encoded, 0, payloadLength);
        byte[] expected = Arrays.copyOfRange(encoded, payloadLength, encoded.length);
        // MessageDigest.isEqual compares the recomputed digest with the stored trailer, which is
        // the last 32 bytes.
        if (!MessageDigest.isEqual(actual, expected)) {
            throw new IllegalArgumentException("v9 catalog archive integrity hash differs");
        }
    }

    private static void putText(ByteBuffer output, String value) {
        putBytes(output, value.getBytes(StandardCharsets.UTF_8));
    }

    private static void putBytes(ByteBuffer output, byte[] value) {
        output.putInt(value.length);
        output.put(value);
    }

    /**
     * Measures UTF-8 bytes, not characters, so a multi-byte character counts more than once toward
     * the cap.
     */
    private static void requireTextWithin(String value, int maxBytes, String field) {
        if (value.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IllegalArgumentException(field + " exceeds its byte cap");
        }
    }

    private static String sha256(byte[] bytes) {
        return HEX.formatHex(sha256Bytes(bytes, 0, bytes.length));
    }

    private static String sha256(byte[] bytes, int offset, int length) {
        return HEX.formatHex(sha256Bytes(bytes, offset, length));
    }

    /**
     * A new MessageDigest is obtained per call, so no digest state is shared between calls.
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

    /**
     * Runs during static initialization. If the enum does not yield eleven distinct ids, the
     * IllegalStateException surfaces as a class initialization failure.
     */
    private static List<String> requiredStableIds() {
        List<String> stableIds = Arrays.stream(DtcCatalogFamily.values())
                .map(DtcCatalogFamily::stableId)
                .sorted()
                .toList();
        if (stableIds.size() != REQUIRED_FAMILY_COUNT
                || new HashSet<>(stableIds).size() != REQUIRED_FAMILY_COUNT) {
            throw new IllegalStateException(
                    "v9 archive schema requires exactly eleven unique catalog families");
        }
        return stableIds;
    }

    public record Limits(
            int maxTotalBytes,
            int maxFamilyBytes,
            int maxEntryCount,
            int maxStringBytes) {
        /**
         * Each cap must lie in 1 to its hard maximum. Zero, negative and over-hard values are all
         * rejected when a Limits is constructed.
         */
        public Limits {
            if (maxTotalBytes < 1 || maxTotalBytes > HARD_MAX_TOTAL_BYTES) {
                throw new IllegalArgumentException("invalid v9 archive total-byte cap");
            }
            if (maxFamilyBytes < 1 || maxFamilyBytes > HARD_MAX_FAMILY_BYTES) {
                throw new IllegalArgumentException("invalid v9 archive family-byte cap");
            }
            if (maxEntryCount < 1 || maxEntryCount > HARD_MAX_ENTRY_COUNT) {
                throw new IllegalArgumentException("invalid v9 archive entry-count cap");
            }
            if (maxStringBytes < 1 || maxStringBytes > HARD_MAX_STRING_BYTES) {
                throw new IllegalArgumentException("invalid v9 archive string-byte cap");
            }
        }
    }

    /**
     * Holds the caller's array until all size checks pass. Only then is it cloned into a
     * FamilyPayload.
     */
    private record InputFamily(String stableId, byte[] rawBytes) {}

    private record FamilyPayload(String stableId, byte[] rawBytes) {}

    /**
     * Offset and length point into the encoded array that preflightDecode read from.
     */
    private record FamilySlice(String stableId, int offset, int length) {}

    private record DecodedLayout(V9CatalogBundleManifest manifest, List<FamilySlice> slices) {}

    /**
     * A big-endian cursor over bytes[0, limit). decode passes the payload length as the limit, so
     * no read reaches the integrity trailer.
     */
    private static final class Reader {
        private final byte[] bytes;
        private final int limit;
        private int position;

        private Reader(byte[] bytes, int limit) {
            this.bytes = bytes;
            this.limit = limit;
        }

        private int readInt(String field) {
            requireRemaining(4, field);
            // Masking with 0xff undoes sign extension of each byte before it is shifted into
            // place.
            int value = ((bytes[position] & 0xff) << 24)
                    | ((bytes[position + 1] & 0xff) << 16)
                    | ((bytes[position + 2] & 0xff) << 8)
                    | (bytes[position + 3] & 0xff);
            position += 4;
            return value;
        }

        /**
         * Checks the length against the cap first, then against the bytes left. A huge length
         * reports "exceeds its byte cap", while a modest one past the end reports "is truncated".
         */
        private int readLength(int maximum, String field) {
            int length = readInt(field + " length");
            if (length < 0 || length > maximum) {
                throw new IllegalArgumentException(field + " exceeds its byte cap");
            }
            if (length > remaining()) {
                throw new IllegalArgumentException(field + " is truncated");
            }
            return length;
        }

        private String readText(int maximum, String field) {
            int length = readLength(maximum, field);
            int offset = skip(length, field);
            byte[] textBytes = Arrays.copyOfRange(bytes, offset, offset + length);
            String value = new String(textBytes, StandardCharsets.UTF_8);
            // Re-encoding must reproduce the exact bytes. Malformed sequences decode to
            // replacement characters that re-encode differently, so they are rejected.
            if (!Arrays.equals(textBytes, value.getBytes(StandardCharsets.UTF_8))) {
                throw new IllegalArgumentException(field + " is not canonical UTF-8");
            }
            return value;
        }

        private byte[] readBytes(int length, String field) {
            int offset = skip(length, field);
            return Arrays.copyOfRange(bytes, offset, offset + length);
        }

        /**
         * Returns the start offset of the skipped region and advances past it.
         */
        private int skip(int length, String field) {
            requireRemaining(length, field);
            int offset = position;
            position += length;
            return offset;
        }

        private int remaining() {
            return limit - position;
        }

        private void requireRemaining(int required, String field) {
            // A negative request is treated as truncation, which guards skip against moving
            // position backwards.
            if (required < 0 || required > remaining()) {
                throw new IllegalArgumentException(field + " is truncated");
            }
        }
    }
}
