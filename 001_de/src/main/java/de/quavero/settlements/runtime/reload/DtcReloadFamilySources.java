/*
 * Holds the raw reload bytes of each DTC catalog family together with a lowercase hex SHA-256
 * digest of each. create checks that the family set is exact, enforces per-family and total size
 * caps, and verifies the canonical resource encoding for all families except runtime assets. It
 * then clones every array, checks each clone again and hashes it, so later changes to the caller's
 * arrays cannot affect the stored bytes or digests. complete supplies the runtime-asset family
 * from compiled catalog bytes and delegates to create. Accessors return copies of the bytes, and
 * Limits keeps the configured caps within the hard constants.
 */
package de.quavero.settlements.runtime.reload;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Immutable, size-capped reload source bytes for every DTC catalog family, each with a
 * SHA-256 fingerprint.
 */
public final class DtcReloadFamilySources {
    /**
     * The total cap is 64 MiB, which is 67,108,864 bytes. Limits never allows a total cap above
     * this.
     */
    public static final int HARD_MAX_TOTAL_BYTES = 64 * 1024 * 1024;
    /**
     * The per-family cap is 8 MiB, which is 8,388,608 bytes.
     */
    public static final int HARD_MAX_FAMILY_BYTES = 8 * 1024 * 1024;
    /**
     * These two caps are carried in Limits and passed to the resource-family encoding check; they
     * bound the number of entries and the length of identifiers in bytes.
     */
    public static final int HARD_MAX_RESOURCE_ENTRIES = 65_536;
    public static final int HARD_MAX_RESOURCE_ID_BYTES = 1_024;
    /**
     * The default limits are exactly the hard maxima.
     */
    public static final Limits DEFAULT_LIMITS =
            new Limits(HARD_MAX_TOTAL_BYTES, HARD_MAX_FAMILY_BYTES,
                    HARD_MAX_RESOURCE_ENTRIES, HARD_MAX_RESOURCE_ID_BYTES);
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Used for an exact key-set comparison, so both missing and unexpected families are rejected.
     */
    private static final Set<DtcCatalogFamily> REQUIRED_FAMILIES =
            Set.of(DtcCatalogFamily.values());

    /**
     * Holds private clones made by create; callers only ever receive further copies.
     */
    private final EnumMap<DtcCatalogFamily, byte[]> familyBytes;
    /**
     * An immutable copy, so it can be returned directly by familyFingerprints().
     */
    private final Map<DtcCatalogFamily, String> familyFingerprints;

    private DtcReloadFamilySources(EnumMap<DtcCatalogFamily, byte[]> familyBytes,
            Map<DtcCatalogFamily, String> familyFingerprints) {
        this.familyBytes = familyBytes;
        this.familyFingerprints = familyFingerprints;
    }

    /**
     * Builds a complete reload archive under the default hard byte caps.
     */
    public static DtcReloadFamilySources create(Map<DtcCatalogFamily, byte[]> source) {
        return create(source, DEFAULT_LIMITS);
    }

    /**
     * Encodes resource entries as a canonical family archive entry.
     */
    public static byte[] encodeResourceFamily(DtcCatalogFamily family,
            Map<Identifier, byte[]> entries) {
        return DtcReloadResourceFingerprints.encodeFamily(family, entries);
    }

    /**
     * Builds a complete, immutable family archive from copies of the caller arrays; any
     * invalid family rejects the whole archive.
     */
    public static DtcReloadFamilySources create(Map<DtcCatalogFamily, byte[]> source,
            Limits limits) {
        Objects.requireNonNull(source, "reload family source bytes");
        limits = Objects.requireNonNull(limits, "reload family source limits");
        // Requires the same number of keys and an equal key set.
        if (source.size() != DtcCatalogFamily.values().length
                || !source.keySet().equals(REQUIRED_FAMILIES)) {
            throw new IllegalArgumentException("reload source archive requires exactly eleven known families");
        }
        EnumMap<DtcCatalogFamily, byte[]> references = new EnumMap<>(DtcCatalogFamily.class);
        long totalBytes = 0L;
        // Iterates in declaration order, so when several families are invalid, the first one in
        // that order is reported.
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            byte[] bytes = Objects.requireNonNull(source.get(family),
                    "reload family bytes " + family.stableId());
            if (bytes.length == 0) {
                throw new IllegalArgumentException("reload family is empty: " + family.stableId());
            }
            if (bytes.length > limits.maxFamilyBytes()) {
                throw new IllegalArgumentException(
                        "reload family exceeds its byte cap: " + family.stableId());
            }
            // The running total is kept in a long with overflow checked. With the default caps,
            // eight full 8 MiB families reach exactly 64 MiB and pass, and a ninth non-empty
            // family fails.
            totalBytes = addSize(totalBytes, bytes.length);
            if (totalBytes > limits.maxTotalBytes()) {
                throw new IllegalArgumentException(
                        "reload source archive exceeds its total byte cap");
            }
            // Runtime-asset bytes are not checked against the resource-family encoding; every
            // other family must already be canonical.
            if (family != DtcCatalogFamily.RUNTIME_ASSETS) {
                DtcReloadResourceFingerprints.requireCanonicalFamily(family, bytes, limits);
            }
            references.put(family, bytes);
        }
        // In this second pass each array is cloned and the clone is checked again. A caller array
        // changed after the first pass therefore cannot slip through, and each hash is taken from
        // the exact bytes that are stored.
        EnumMap<DtcCatalogFamily, byte[]> owned = new EnumMap<>(DtcCatalogFamily.class);
        EnumMap<DtcCatalogFamily, String> hashes = new EnumMap<>(DtcCatalogFamily.class);
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            byte[] copy = references.get(family).clone();
            if (family != DtcCatalogFamily.RUNTIME_ASSETS) {
                DtcReloadResourceFingerprints.requireCanonicalFamily(family, copy, limits);
            }
            owned.put(family, copy);
            hashes.put(family, sha256(copy));
        }
        return new DtcReloadFamilySources(owned, Map.copyOf(hashes));
    }

    /** Completes the captured non-asset sources with the compiled runtime-asset bytes. */
    static DtcReloadFamilySources complete(
            DtcReloadResourceFingerprints.Captured nonAssetSources, byte[] compiledRuntimeAssets) {
        Objects.requireNonNull(nonAssetSources, "captured non-asset sources");
        // The map returned by the captured sources is modified here by adding the runtime-asset
        // entry, and create then validates the completed map as a whole.
        EnumMap<DtcCatalogFamily, byte[]> complete = nonAssetSources.familyBytes();
        complete.put(DtcCatalogFamily.RUNTIME_ASSETS,
                Objects.requireNonNull(compiledRuntimeAssets, "compiled runtime-asset bytes"));
        return create(complete);
    }

    /** Returns a defensive copy of one family's canonical reload bytes. */
    public byte[] familyBytes(DtcCatalogFamily family) {
        // Every family is present after create, so get finds an array; the clone keeps callers
        // from changing the stored bytes.
        return familyBytes.get(Objects.requireNonNull(family, "catalog family")).clone();
    }

    /** Returns defensive copies of every family's canonical reload bytes. */
    public EnumMap<DtcCatalogFamily, byte[]> familyBytes() {
        EnumMap<DtcCatalogFamily, byte[]> copy = new EnumMap<>(DtcCatalogFamily.class);
        familyBytes.forEach((family, bytes) -> copy.put(family, bytes.clone()));
        return copy;
    }

    /**
     * Returns the 64-character lowercase hex form of the family's 32-byte SHA-256 digest.
     */
    public String familyFingerprint(DtcCatalogFamily family) {
        return familyFingerprints.get(Objects.requireNonNull(family, "catalog family"));
    }

    /**
     * Decodes one resource-derived family into resource entries.
     */
    public Map<Identifier, byte[]> resourceEntries(DtcCatalogFamily family) {
        // Decoding works on a fresh copy, so the decoder cannot change the stored bytes.
        return DtcReloadResourceFingerprints.decodeFamily(
                Objects.requireNonNull(family, "catalog family"), familyBytes(family));
    }

    /**
     * Returned without copying because the map was made immutable by Map.copyOf in create.
     */
    public Map<DtcCatalogFamily, String> familyFingerprints() {
        return familyFingerprints;
    }

    private static long addSize(long current, int addition) {
        try {
            // Overflow is reported as IllegalArgumentException, the same type as the other archive
            // faults.
            return Math.addExact(current, (long) addition);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("reload source archive size overflow", overflow);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // A new MessageDigest is obtained on each call, so no digest state is shared. Every
            // Java platform must provide SHA-256, so the catch is not expected to run.
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    public record Limits(int maxTotalBytes, int maxFamilyBytes, int maxResourceEntries,
            int maxResourceIdBytes) {
        /**
         * Each cap must lie between 1 and its hard maximum; zero, negative or larger values throw.
         */
        public Limits {
            if (maxTotalBytes < 1 || maxTotalBytes > HARD_MAX_TOTAL_BYTES) {
                throw new IllegalArgumentException("invalid reload source total-byte cap");
            }
            if (maxFamilyBytes < 1 || maxFamilyBytes > HARD_MAX_FAMILY_BYTES) {
                throw new IllegalArgumentException("invalid reload source family-byte cap");
            }
            if (maxResourceEntries < 1 || maxResourceEntries > HARD_MAX_RESOURCE_ENTRIES) {
                throw new IllegalArgumentException("invalid reload source resource-count cap");
            }
            if (maxResourceIdBytes < 1 || maxResourceIdBytes > HARD_MAX_RESOURCE_ID_BYTES) {
                throw new IllegalArgumentException("invalid reload source identifier-byte cap");
            }
        }
    }
}
