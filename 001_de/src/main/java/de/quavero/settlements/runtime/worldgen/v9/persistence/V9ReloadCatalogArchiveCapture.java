/*
 * Pairs a catalog manifest with the persisted archive built from it. capture takes an analysis
 * epoch's hash, catalog, family sources and bindings and passes them to create. create checks the
 * runtime-assets family against the compiled catalog, then builds a manifest from each family's
 * fingerprint plus the catalog and binding fingerprints, and encodes the archive from the raw
 * family bytes. The record constructor rejects a manifest whose canonical bytes differ from the
 * archive's manifest.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;
import de.quavero.settlements.runtime.reload.DtcReloadFamilySources;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** A candidate DTC bundle and its canonical archive projection. */
public record V9ReloadCatalogArchiveCapture(
        V9CatalogBundleManifest manifest, V9PersistedCatalogArchive archive) {

    public V9ReloadCatalogArchiveCapture {
        Objects.requireNonNull(manifest, "v9 catalog manifest");
        Objects.requireNonNull(archive, "v9 catalog archive");
        // The manifests are compared by canonical bytes, not by reference, so an equal manifest
        // decoded separately is accepted.
        if (!MessageDigest.isEqual(manifest.canonicalBytes(), archive.manifest().canonicalBytes())) {
            throw new IllegalArgumentException("v9 catalog archive manifest differs from its capture");
        }
    }

    /** Captures the catalog source families of an analysis epoch. */
    public static V9ReloadCatalogArchiveCapture capture(DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(epoch, "DTC analysis epoch");
        return create(epoch.epochHash(), epoch.catalog(), epoch.familySources(),
                epoch.catalogAuthorityBindings());
    }

    public static V9ReloadCatalogArchiveCapture create(
            String epochHash,
            CompiledWorldgenCatalog catalog,
            DtcReloadFamilySources sources,
            V9CatalogAuthorityBindings bindings) {
        // Null is rejected before matching. The pattern requires exactly 64 lowercase hex
        // characters, so uppercase hex or a 63-character value fails.
        if (epochHash == null || !epochHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("catalog epoch hash must be a lowercase SHA-256 value");
        }
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        sources = Objects.requireNonNull(sources, "reload family sources");
        bindings = Objects.requireNonNull(bindings, "v9 catalog authority bindings");
        // These catalog and binding checks run before any source bytes are read or compared.
        catalog.requireWorldgenReady();
        bindings.requireCatalog(catalog);
        // The retained runtime-assets bytes must equal the compiled catalog and verify against its hash.
        byte[] compiledBytes = catalog.encoded();
        byte[] retainedRuntimeBytes = sources.familyBytes(DtcCatalogFamily.RUNTIME_ASSETS);
        // Capture fails if either the bytes differ or the stored fingerprint differs from the
        // catalog hash.
        if (!MessageDigest.isEqual(compiledBytes, retainedRuntimeBytes)
                || !sources.familyFingerprint(DtcCatalogFamily.RUNTIME_ASSETS)
                .equals(catalog.catalogHash())) {
            throw new IllegalArgumentException("retained runtime-assets source differs from compiled catalog");
        }
        // The result is not kept. The call serves only as a check on the retained bytes, using the
        // catalog hash.
        CompiledWorldgenCatalog.readVerified(retainedRuntimeBytes, catalog.catalogHash());

        List<V9CatalogBundleManifest.FamilyHash> familyHashes = new ArrayList<>(
                DtcCatalogFamily.values().length);
        LinkedHashMap<String, byte[]> rawFamilies = new LinkedHashMap<>();
        // Iterates in enum order. The archive re-sorts families by stable id, so this map's order
        // does not affect the encoding.
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            familyHashes.add(new V9CatalogBundleManifest.FamilyHash(family.stableId(),
                    sources.familyFingerprint(family)));
            rawFamilies.put(family.stableId(), sources.familyBytes(family));
        }
        V9CatalogBundleManifest manifest = new V9CatalogBundleManifest(
                familyHashes, epochHash, catalog.catalogHash(), catalog.sourceCatalogHash(),
                bindings.providerFingerprint(), bindings.connectorFingerprint(),
                bindings.roadSourceFingerprint(), bindings.externalAdapterFingerprint());
        // create recomputes each family's SHA-256 hex and compares it with the manifest entry, so
        // any fingerprint that is not that digest makes capture fail here.
        V9PersistedCatalogArchive archive = V9PersistedCatalogArchive.create(manifest, rawFamilies);
        return new V9ReloadCatalogArchiveCapture(manifest, archive);
    }
}
