/*
 * Holds four SHA-256 hex fingerprints for the worldgen provider authority and enforces that the
 * provider fingerprint equals a domain-prefixed hash of the other three. fromContributors builds a
 * record by computing that aggregate. capture reads the live connector registry, road placement
 * sources and external adapter registry, and builds the record from their fingerprints. It then
 * cross-checks the result against the aggregate produced by the runtime catalog compatibility
 * code. requireCatalog ties a compiled catalog to these bindings by requiring it to be
 * worldgen-bound and to carry the same provider fingerprint.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.morau.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeCatalogCompatibility;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorPlacementSources;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiPlanningAdapterRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

public record V9CatalogAuthorityBindings(
        String providerFingerprint,
        String connectorFingerprint,
        String roadSourceFingerprint,
        String externalAdapterFingerprint) {

    /**
     * Hashed before the contributors, so the aggregate is computed over different input than a
     * plain SHA-256 of the same three values.
     */
    private static final byte[] DOMAIN =
            "DTC-WORLDGEN-PROVIDERS\0FORMAT-1\0"
                    .getBytes(StandardCharsets.UTF_8);
    /**
     * Used with String.matches, which must match the whole string: exactly 64 lowercase hex
     * characters. Uppercase hex or a 63-character value is rejected.
     */
    private static final String SHA256_PATTERN = "[0-9a-f]{64}";
    private static final HexFormat HEX = HexFormat.of();

    public V9CatalogAuthorityBindings {
        providerFingerprint = requireHash(providerFingerprint,
                "provider fingerprint");
        connectorFingerprint = requireHash(connectorFingerprint,
                "connector fingerprint");
        roadSourceFingerprint = requireHash(roadSourceFingerprint,
                "road-source fingerprint");
        externalAdapterFingerprint = requireHash(externalAdapterFingerprint,
                "external-adapter fingerprint");
        // Recomputing here means no record can exist whose provider fingerprint is not the
        // aggregate of its own three contributors, whichever factory or direct constructor call
        // created it.
        String expected = aggregateFingerprint(connectorFingerprint,
                roadSourceFingerprint, externalAdapterFingerprint);
        if (!providerFingerprint.equals(expected)) {
            throw new IllegalArgumentException(
                    "provider fingerprint differs from its three contributors");
        }
    }

    /** Derives the aggregate provider fingerprint from the three contributor fingerprints. */
    public static V9CatalogAuthorityBindings fromContributors(
            String connectorFingerprint, String roadSourceFingerprint,
            String externalAdapterFingerprint) {
        // aggregateFingerprint validates the three inputs itself, and the constructor then
        // validates them and recomputes the aggregate again.
        String aggregate = aggregateFingerprint(connectorFingerprint,
                roadSourceFingerprint, externalAdapterFingerprint);
        return new V9CatalogAuthorityBindings(
                aggregate, connectorFingerprint, roadSourceFingerprint,
                externalAdapterFingerprint);
    }

    public static V9CatalogAuthorityBindings capture(
            CompiledWorldgenCatalog catalog) {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        // freeze() is called on the global connector registry, and the returned registry is the
        // one whose fingerprint is used.
        DtcStructureConnectorProviderRegistry connectorProviders =
                DtcStructureConnectorProviderRegistry.global().freeze();
        RoadConnectorPlacementSources.Snapshot roadSources =
                RoadConnectorPlacementSources.get().snapshot();
        ExternalPoiPlanningAdapterRegistry.Snapshot externalAdapters =
                ExternalPoiPlanningAdapterRegistry
                        .get().snapshotAuthority();
        V9CatalogAuthorityBindings captured = fromContributors(
                connectorProviders.fingerprint(),
                roadSources.fingerprint(),
                externalAdapters.fingerprint());
        // The same three sources are hashed a second time by RuntimeCatalogCompatibility. If the
        // two aggregates disagree, capture fails before the catalog is checked.
        String existingAggregate = RuntimeCatalogCompatibility
                .providerFingerprint(connectorProviders, roadSources,
                        externalAdapters);
        if (!existingAggregate.equals(captured.providerFingerprint())) {
            throw new IllegalStateException(
                    "v9 provider aggregate differs from runtime catalog "
                            + "contract");
        }
        // The catalog check comes last, so a catalog mismatch is only reported once the aggregate
        // itself is consistent.
        captured.requireCatalog(catalog);
        return captured;
    }

    public void requireCatalog(CompiledWorldgenCatalog catalog) {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        // A catalog that is not worldgen-bound is rejected even if its provider fingerprint
        // matches.
        if (!catalog.compatibility().worldgenBound()
                || !providerFingerprint.equals(
                        catalog.compatibility().providerFingerprint())) {
            throw new IllegalArgumentException(
                    "compiled catalog provider authority differs");
        }
    }

    public static String aggregateFingerprint(
            String connectorFingerprint, String roadSourceFingerprint,
            String externalAdapterFingerprint) {
        connectorFingerprint = requireHash(connectorFingerprint,
                "connector fingerprint");
        roadSourceFingerprint = requireHash(roadSourceFingerprint,
                "road-source fingerprint");
        externalAdapterFingerprint = requireHash(externalAdapterFingerprint,
                "external-adapter fingerprint");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The order is fixed as domain, connector, road source, then external adapter;
            // swapping any two contributors gives a different aggregate.
            digest.update(DOMAIN);
            update(digest, connectorFingerprint);
            update(digest, roadSourceFingerprint);
            update(digest, externalAdapterFingerprint);
            // The 32-byte digest becomes 64 lowercase hex characters, so the result itself
            // satisfies SHA256_PATTERN.
            return HEX.formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(
                    "SHA-256 is unavailable", impossible);
        }
    }

    private static String requireHash(String value, String field) {
        // A null value is reported with the same message as a malformed one.
        if (value == null || !value.matches(SHA256_PATTERN)) {
            throw new IllegalArgumentException(
                    field + " must be a lowercase SHA-256 value");
        }
        return value;
    }

    // Writes a big-endian length prefix before the UTF-8 bytes.
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // For a valid 64-character fingerprint, the prefix bytes are 0x00, 0x00, 0x00, 0x40,
        // followed by the 64 ASCII bytes of the hex string.
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }
}
