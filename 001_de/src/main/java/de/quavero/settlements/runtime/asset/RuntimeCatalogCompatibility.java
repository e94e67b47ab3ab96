/*
 * Records the running game version name and data version, the loader version, and two SHA-256
 * fingerprints for a compiled worldgen catalog. The registry fingerprint covers every registry key
 * and every element id in it. The provider fingerprint combines the fingerprints of three provider
 * snapshots. Both hashes are built with the same length-prefixed encoding helpers, so equal inputs
 * always produce the same hex string.
 */
package de.quavero.settlements.runtime.asset;

import de.calsator.neofab.fml.ModList;
import de.morau.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorPlacementSources;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiPlanningAdapterRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import net.minecraft.SharedConstants;
import net.minecraft.WorldVersion;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** Captures the game, loader, registry and provider identity recorded for a compiled worldgen catalog. */
public final class RuntimeCatalogCompatibility {
    private static final HexFormat HEX = HexFormat.of();

    private RuntimeCatalogCompatibility() {
    }

    /** Captures game, loader, data version, registry and provider identities. */
    public static CompiledWorldgenCatalog.CatalogCompatibility capture(HolderLookup.Provider registryLookup) {
        Objects.requireNonNull(registryLookup, "registry lookup");
        WorldVersion gameVersion = SharedConstants.getCurrentVersion();
        // If no mod container with id "neoforge" is loaded, this throws IllegalStateException, so
        // capture fails instead of recording a blank loader version.
        String neoForgeVersion = ModList.get().getModContainerById("neoforge")
            .orElseThrow(() -> new IllegalStateException("NeoForge mod container is unavailable"))
            .getModInfo()
            .getVersion()
            .toString();
        return new CompiledWorldgenCatalog.CatalogCompatibility(
            gameVersion.name(),
            neoForgeVersion,
            gameVersion.dataVersion().version(),
            registryFingerprint(registryLookup),
            providerFingerprint()
        );
    }

    static String registryFingerprint(HolderLookup.Provider registryLookup) {
        MessageDigest digest = digest();
        // The tag and format label keep this hash apart from the provider hash. Changing either
        // one changes every registry fingerprint.
        digest.update("DTC-REGISTRY-IDENTITY\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8));
        // Registries are sorted by identifier string, so the result does not depend on the order
        // in which the provider lists them.
        List<ResourceKey<? extends Registry<?>>> registries = registryLookup.listRegistryKeys()
            .sorted(Comparator.comparing(registryKey -> registryKey.identifier().toString()))
            .toList();
        // Each registry's id and its element ids are preceded by their counts and byte lengths.
        // This keeps boundaries unambiguous, so the id lists "ab","c" and "a","bc" hash
        // differently.
        updateInt(digest, registries.size());
        for (ResourceKey<? extends Registry<?>> key : registries) {
            update(digest, key.identifier().toString());
            // The key was just listed by the same provider. A missing lookup is therefore treated
            // as an inconsistent state, not skipped.
            HolderLookup.RegistryLookup<?> lookup = registryLookup.lookup(key)
                .orElseThrow(() -> new IllegalStateException(
                    "registry lookup disappeared: " + key.identifier()
                ));
            ArrayList<String> ids = new ArrayList<>();
            lookup.listElementIds().forEach(id -> ids.add(id.identifier().toString()));
            // Element ids are sorted for the same order independence as the registry keys.
            ids.sort(String::compareTo);
            updateInt(digest, ids.size());
            ids.forEach(id -> update(digest, id));
        }
        return HEX.formatHex(digest.digest());
    }

    static String providerFingerprint() {
        DtcStructureConnectorProviderRegistry connectorProviders =
            DtcStructureConnectorProviderRegistry.global().freeze();
        return providerFingerprint(
            connectorProviders,
            RoadConnectorPlacementSources.get().snapshot(),
            ExternalPoiPlanningAdapterRegistry.get().snapshotAuthority()
        );
    }

    public static String providerFingerprint(
        DtcStructureConnectorProviderRegistry connectorProviders,
        RoadConnectorPlacementSources.Snapshot roadSources,
        ExternalPoiPlanningAdapterRegistry.Snapshot externalPoiAdapters
    ) {
        Objects.requireNonNull(connectorProviders, "connector providers");
        Objects.requireNonNull(roadSources, "road placement sources");
        Objects.requireNonNull(externalPoiAdapters, "external POI adapters");
        MessageDigest digest = digest();
        // The three parts are fed in a fixed order: connectors, road sources, POI adapters.
        // Reordering them changes the result even when the inputs are the same.
        digest.update("DTC-WORLDGEN-PROVIDERS\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8));
        update(digest, connectorProviders.fingerprint());
        update(digest, roadSources.fingerprint());
        update(digest, externalPoiAdapters.fingerprint());
        return HEX.formatHex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** Feeds a length-prefixed UTF-8 string into the digest. */
    private static void update(MessageDigest digest, String value) {
        // For example, "ab" is fed as the bytes 00 00 00 02 followed by 61 62.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        updateInt(digest, bytes.length);
        digest.update(bytes);
    }

    /** Feeds the value as four big-endian bytes. */
    private static void updateInt(MessageDigest digest, int value) {
        // Unsigned shifts with a byte cast take each 8-bit slice from the high end down. For
        // example, 258 becomes 00 00 01 02.
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }
}
