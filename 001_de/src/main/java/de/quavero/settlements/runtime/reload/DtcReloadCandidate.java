/*
 * Bundles a compiled worldgen catalog with its runtime catalog bundle, family sources and v9
 * authority bindings, and rejects any mismatch between them at construction. The epoch hash that
 * the store uses to detect an unchanged live epoch is derived from the catalog hash and from every
 * family's id and fingerprint. Worldgen readiness is not checked at construction; callers check it
 * separately through requireWorldgenReady.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;

/**
 * A reload candidate: compiled worldgen catalog, runtime catalog bundle, family
 * sources and v9 authority bindings, checked for consistency on construction.
 */
public record DtcReloadCandidate(
        CompiledWorldgenCatalog catalog,
        DtcRuntimeCatalogBundle bundle,
        DtcReloadFamilySources familySources,
        V9CatalogAuthorityBindings catalogAuthorityBindings) {

    /**
     * Hashed first in every epoch digest, so the result depends on this format label as well as on
     * the catalog data.
     */
    private static final byte[] DOMAIN =
            "DTC-RUNTIME-EPOCH\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8);
    private static final HexFormat HEX = HexFormat.of();

    public DtcReloadCandidate {
        catalog = Objects.requireNonNull(catalog, "compiled worldgen catalog");
        bundle = Objects.requireNonNull(bundle, "runtime catalog bundle");
        familySources = Objects.requireNonNull(familySources, "reload family sources");
        catalogAuthorityBindings = Objects.requireNonNull(
                catalogAuthorityBindings, "v9 catalog authority bindings");
        RuntimeAssetCatalog.Snapshot runtimeAssets = bundle.runtimeAssets();
        // Building and road counts must match exactly, and materialization must be ready; any
        // difference throws IllegalArgumentException.
        if (!runtimeAssets.materializationReady()
                || catalog.buildingCount() != runtimeAssets.buildingDefinitions().size()
                || catalog.roadCount() != runtimeAssets.roadDefinitions().size()) {
            throw new IllegalArgumentException(
                    "runtime assets differ from compiled worldgen catalog");
        }
        // A mismatch from the source projection is rethrown as IllegalArgumentException, so every
        // consistency failure in this constructor has the same exception type.
        try {
            DtcReloadCatalogState.validateCompiledRuntimeAssets(catalog, runtimeAssets);
        } catch (IllegalStateException mismatch) {
            throw new IllegalArgumentException(
                    "runtime assets differ from compiled worldgen source projection",
                    mismatch);
        }
        // The runtime-assets family must carry the catalog hash as its fingerprint and exactly the
        // catalog's encoded bytes.
        if (!familySources.familyFingerprint(DtcCatalogFamily.RUNTIME_ASSETS)
                .equals(catalog.catalogHash())
                || !java.security.MessageDigest.isEqual(
                familySources.familyBytes(DtcCatalogFamily.RUNTIME_ASSETS),
                catalog.encoded())) {
            throw new IllegalArgumentException(
                    "runtime-assets family differs from compiled catalog");
        }
        // The v9 authority bindings must belong to the same compiled catalog.
        catalogAuthorityBindings.requireCatalog(catalog);
    }

    /**
     * Captures the current runtime catalog bundle at call time and replaces only its runtime
     * assets, so two calls with equal arguments can produce different bundles.
     */
    public DtcReloadCandidate(
            CompiledWorldgenCatalog catalog,
            RuntimeAssetCatalog.Snapshot runtimeAssets,
            DtcReloadFamilySources familySources,
            V9CatalogAuthorityBindings catalogAuthorityBindings) {
        this(
                catalog,
                DtcRuntimeCatalogBundle.captureCurrent()
                        .withRuntimeAssets(runtimeAssets),
                familySources,
                catalogAuthorityBindings);
    }

    public Map<DtcCatalogFamily, String> familyFingerprints() {
        return familySources.familyFingerprints();
    }

    public RuntimeAssetCatalog.Snapshot runtimeAssets() {
        return bundle.runtimeAssets();
    }

    /**
     * Checked by the epoch store during candidate validation before a stage is created.
     */
    public void requireWorldgenReady() {
        if (!catalog.worldgenReady()) {
            throw new IllegalStateException(
                    "compiled catalog is not bound and payload-complete");
        }
    }

    /**
     * Recomputed on every call and never cached. Families are hashed in enum declaration order, so
     * reordering or adding DtcCatalogFamily constants changes every epoch hash.
     */
    public String epochHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            update(digest, catalog.catalogHash());
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                update(digest, family.stableId());
                update(digest, familySources.familyFingerprint(family));
            }
            return HEX.formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    // Big-endian length prefix keeps the boundaries between hashed strings unambiguous.
    private static void update(MessageDigest digest, String value) {
        // For example, "ab" is hashed as 0x00 0x00 0x00 0x02 followed by its two bytes, so the
        // pairs ("ab", "c") and ("a", "bc") produce different digests.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }
}
