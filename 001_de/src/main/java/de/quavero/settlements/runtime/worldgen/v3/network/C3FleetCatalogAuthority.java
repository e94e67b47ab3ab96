/*
 * Bundles one local-place catalog per macro zone into a single fleet-wide view, checked when built
 * to follow the progression order and to share one world seed and asset catalog hash. Because
 * every entry is verified to agree, the seed and hash accessors read the first catalog, and zone
 * lookups rely on list position matching the progression order.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;
import java.util.Objects;

public record C3FleetCatalogAuthority(List<C3LocalPlaceCatalog> catalogs) {
    public C3FleetCatalogAuthority {
        // A null argument becomes an empty list, so it fails the size check below with the same
        // exception as a short list.
        catalogs = catalogs == null ? List.of() : List.copyOf(catalogs);
        if (catalogs.size() != MacroZone.values().length
                || catalogs.stream().anyMatch(Objects::isNull)
                || !catalogs.stream()
                        .map(C3LocalPlaceCatalog::zone)
                        .toList()
                        .equals(MacroZone.progressionOrder())) {
            throw new IllegalArgumentException(
                    "C3 fleet catalog authority requires five ordered progression zones");
        }
        // The first entry serves as the reference; every other catalog must match its seed and
        // hash exactly.
        long worldSeed = catalogs.getFirst().worldSeed();
        String assetCatalogHash = catalogs.getFirst().assetCatalogHash();
        if (catalogs.stream().anyMatch(catalog ->
                catalog.worldSeed() != worldSeed
                        || !catalog.assetCatalogHash().equals(assetCatalogHash))) {
            throw new IllegalArgumentException(
                    "C3 fleet catalog authority spans multiple seeds or asset hashes");
        }
    }

    public long worldSeed() {
        return catalogs.getFirst().worldSeed();
    }

    public String assetCatalogHash() {
        return catalogs.getFirst().assetCatalogHash();
    }

    public C3LocalPlaceCatalog catalog(MacroZone zone) {
        Objects.requireNonNull(zone, "C3 fleet catalog authority zone");
        // The constructor proved that list position equals progression position, so this index
        // addresses the zone's own catalog directly.
        int index = MacroZone.progressionOrder().indexOf(zone);
        if (index < 0) {
            throw new IllegalArgumentException("unknown C3 progression zone " + zone);
        }
        return catalogs.get(index);
    }
}
