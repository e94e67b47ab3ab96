/*
 * Computes a SHA-256 hex digest that ties an asset definition's canonical bytes to the exact set
 * of structure payloads it declares. compute first requires the parts to be unique by path and by
 * index, and the supplied map to hold exactly the declared paths. It then hashes a fixed prefix,
 * the framed definition bytes and the part count. After that it takes each part in index order,
 * checks that part's bytes against its declared sha256, and hashes its index, framed path and
 * framed bytes. Visiting parts by sorted index means neither declaration order nor map order
 * changes the result.
 */
package de.quavero.settlements.common.crypto;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.StructurePart;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Canonical format-1 asset hash over the canonical definition bytes plus declared structure bytes.
 */
public final class ContentHash {
    /**
     * A fixed leading tag keeps this digest distinct from SHA-256 taken over the same bytes for
     * any other purpose.
     */
    private static final byte[] DOMAIN =
            "DTC-CONTENT-HASH\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8);
    private static final HexFormat HEX = HexFormat.of();

    private ContentHash() {}

    public static String compute(AssetDefinition definition, Map<String, byte[]> partsByBundlePath) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(partsByBundlePath, "partsByBundlePath");

        List<StructurePart> parts = definition.structureParts().stream()
                .sorted(Comparator.comparingInt(StructurePart::index))
                .toList();
        Set<String> expectedPaths = new HashSet<>();
        Set<Integer> expectedIndices = new HashSet<>();
        for (StructurePart part : parts) {
            if (part == null || !expectedPaths.add(part.bundlePath())
                    || !expectedIndices.add(part.index())) {
                throw new IllegalArgumentException(
                        "content hash requires unique, non-null structure parts");
            }
        }
        // Set equality rejects both extra and missing payloads: declared {a,b} with a map holding
        // {a,b,c} fails.
        if (!expectedPaths.equals(partsByBundlePath.keySet())) {
            throw new IllegalArgumentException(
                    "content hash payload does not exactly match declared structure parts");
        }

        MessageDigest digest = digest();
        digest.update(DOMAIN);
        updateFramed(digest, canonicalDefinitionBytes(definition));
        // The count and the length prefixes keep the boundaries unambiguous, so parts "ab" and "c"
        // hash differently from "a" and "bc".
        updateInt(digest, parts.size());
        for (StructurePart part : parts) {
            // This catches a declared key that is present in the map but has a null value.
            byte[] bytes = Objects.requireNonNull(
                    partsByBundlePath.get(part.bundlePath()),
                    "structure bytes for " + part.bundlePath());
            if (!Hashing.matches(bytes, part.sha256())) {
                throw new IllegalArgumentException("structure hash mismatch: " + part.bundlePath());
            }
            updateInt(digest, part.index());
            updateFramed(digest, part.bundlePath().getBytes(StandardCharsets.UTF_8));
            updateFramed(digest, bytes);
        }
        // A 32-byte digest becomes 64 lowercase hex characters.
        return HEX.formatHex(digest.digest());
    }

    /** Canonical definition bytes as encoded by {@link DtcJson} for content hashing. */
    public static byte[] canonicalDefinitionBytes(AssetDefinition definition) {
        return DtcJson.encodeAssetDefinitionForContentHash(Objects.requireNonNull(definition, "definition"));
    }

    private static void updateFramed(MessageDigest digest, byte[] value) {
        // Every variable-length field is preceded by its byte length as a 4-byte integer.
        updateInt(digest, value.length);
        digest.update(value);
    }

    private static void updateInt(MessageDigest digest, int value) {
        // The value is written big-endian: 258 becomes bytes 00 00 01 02.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
