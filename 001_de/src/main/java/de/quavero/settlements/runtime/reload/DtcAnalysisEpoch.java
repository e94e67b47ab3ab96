/*
 * Builds one validated catalogue epoch. The record's compact constructor rejects any combination
 * of sequence, hash, compiled catalog, runtime bundle and family sources that disagree, so a
 * constructed instance is internally consistent.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable, fully prepared catalogue generation using a logical-family source projection.
 */
public record DtcAnalysisEpoch(
        long sequence,
        String epochHash,
        CompiledWorldgenCatalog catalog,
        DtcRuntimeCatalogBundle bundle,
        DtcReloadFamilySources familySources,
        V9CatalogAuthorityBindings catalogAuthorityBindings) {
    public DtcAnalysisEpoch {
        if (sequence < 1L) throw new IllegalArgumentException("epoch sequence must be positive");
        // The hash must be exactly 64 lowercase hex characters; uppercase letters or a shorter
        // digest are rejected.
        if (epochHash == null || !epochHash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("invalid DTC epoch hash");
        // The null checks come first so the count comparisons never dereference null. The
        // catalog's building and road counts must match the sizes of the bundle's definition
        // lists.
        if (catalog == null
                || bundle == null
                || catalog.buildingCount() != bundle.runtimeAssets().buildingDefinitions().size()
                || catalog.roadCount() != bundle.runtimeAssets().roadDefinitions().size()) {
            throw new IllegalArgumentException("DTC epoch catalog/runtime projection mismatch");
        }
        // Reassigning the parameters stores the checked values in the record fields.
        familySources = Objects.requireNonNull(familySources, "reload family sources");
        catalogAuthorityBindings = Objects.requireNonNull(
                catalogAuthorityBindings, "v9 catalog authority bindings");
        // The runtime-assets family is the catalog's own source: its fingerprint must equal
        // catalogHash and its bytes must equal the encoded catalog.
        if (!familySources.familyFingerprint(DtcCatalogFamily.RUNTIME_ASSETS).equals(catalog.catalogHash())
                || !MessageDigest.isEqual(familySources.familyBytes(DtcCatalogFamily.RUNTIME_ASSETS), catalog.encoded())) {
            throw new IllegalArgumentException("DTC epoch runtime-assets source differs from compiled catalog");
        }
        catalogAuthorityBindings.requireCatalog(catalog);
    }

    public RuntimeAssetCatalog.Snapshot runtimeAssets() { return bundle.runtimeAssets(); }
    public Map<DtcCatalogFamily, String> familyFingerprints() { return familySources.familyFingerprints(); }
}
