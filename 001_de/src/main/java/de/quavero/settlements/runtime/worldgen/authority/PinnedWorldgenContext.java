/*
 * Bundles one DTC analysis epoch (its hashes, compiled catalog, runtime bundle and family
 * fingerprints) with snapshots of the connector-provider, road-placement and external POI
 * registries into one immutable value. pin reads the three global registries at call time and
 * hands them, with the epoch's own catalog and bundle, to the canonical constructor. The
 * constructor accepts the value only if all three hashes are well-formed, the catalog agrees with
 * the bundle, and the providers' fingerprint equals the one compiled into the catalog.
 * runtimeAssets and templateIds then read from the bundle.
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.morau.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeCatalogCompatibility;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorPlacementSources;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiPlanningAdapterRegistry;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** Complete immutable authority bound to one DTC runtime epoch and its compiled catalog. */
public record PinnedWorldgenContext(
        String epochHash,
        String catalogHash,
        String sourceCatalogHash,
        CompiledWorldgenCatalog catalog,
        DtcRuntimeCatalogBundle bundle,
        Map<DtcCatalogFamily, String> familyFingerprints,
        DtcStructureConnectorProviderRegistry connectorProviders,
        RoadConnectorPlacementSources.Snapshot roadPlacementSources,
        ExternalPoiPlanningAdapterRegistry.Snapshot externalPoiAdapters) {
    /**
     * Hashes are checked first, so a null or malformed hash fails with IllegalArgumentException
     * before the equals calls below could hit it.
     */
    public PinnedWorldgenContext {
        epochHash = requireHash(epochHash, "epoch hash");
        catalogHash = requireHash(catalogHash, "catalog hash");
        sourceCatalogHash = requireHash(sourceCatalogHash, "source catalog hash");
        catalog = Objects.requireNonNull(catalog, "compiled worldgen catalog");
        bundle = Objects.requireNonNull(bundle, "runtime catalog bundle");
        // Map.copyOf throws NullPointerException on a null map, key or value, and yields an
        // unmodifiable map that later changes to the caller's map cannot reach.
        familyFingerprints = Map.copyOf(familyFingerprints);
        connectorProviders = Objects.requireNonNull(connectorProviders, "connector providers");
        roadPlacementSources = Objects.requireNonNull(roadPlacementSources, "road placement sources");
        externalPoiAdapters = Objects.requireNonNull(externalPoiAdapters, "external POI adapters");
        // Identity cross-check: a catalog reporting 12 buildings paired with a bundle holding 11
        // building definitions is rejected. When called from pin, the hashes come from the catalog
        // itself, so only the counts and the provider check can fail.
        if (!catalogHash.equals(catalog.catalogHash())
                || !sourceCatalogHash.equals(catalog.sourceCatalogHash())
                || catalog.buildingCount() != bundle.runtimeAssets().buildingDefinitions().size()
                || catalog.roadCount() != bundle.runtimeAssets().roadDefinitions().size()) {
            throw new IllegalArgumentException("pinned catalog identity differs from payload");
        }
        // The fingerprint is recomputed from the three snapshots passed in; a provider set whose
        // fingerprint differs from the one recorded in the compiled catalog is refused rather than
        // paired with it.
        String providers = RuntimeCatalogCompatibility.providerFingerprint(
                connectorProviders, roadPlacementSources, externalPoiAdapters);
        if (!providers.equals(catalog.compatibility().providerFingerprint())) {
            throw new IllegalArgumentException("pinned provider authority differs from compiled catalog");
        }
    }

    /** Captures all live runtime authorities for one immutable DTC epoch. */
    public static PinnedWorldgenContext pin(DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(epoch, "DTC analysis epoch");
        // Registry state is read here, when pin runs, and not taken from the epoch; the
        // constructor then checks it against the catalog's compiled fingerprint.
        DtcStructureConnectorProviderRegistry connectorProviders =
                DtcStructureConnectorProviderRegistry.global().freeze();
        RoadConnectorPlacementSources.Snapshot roadPlacementSources =
                RoadConnectorPlacementSources.get().snapshot();
        ExternalPoiPlanningAdapterRegistry.Snapshot externalPoiAdapters =
                ExternalPoiPlanningAdapterRegistry.get().snapshotAuthority();
        // Reuse the catalog and bundle that the epoch already analyzed.
        return new PinnedWorldgenContext(
                epoch.epochHash(),
                epoch.catalog().catalogHash(),
                epoch.catalog().sourceCatalogHash(),
                epoch.catalog(),
                epoch.bundle(),
                epoch.familyFingerprints(),
                connectorProviders,
                roadPlacementSources,
                externalPoiAdapters);
    }

    public RuntimeAssetCatalog.Snapshot runtimeAssets() {
        return bundle.runtimeAssets();
    }

    /**
     * Collects the structure parts of planner buildings and planner roads, parses each template
     * id, then removes duplicates and sorts. Two parts naming the same template yield one entry,
     * and the result order does not depend on asset order.
     */
    public List<Identifier> templateIds() {
        RuntimeAssetCatalog.Snapshot runtimeAssets = runtimeAssets();
        return Stream.concat(
                        runtimeAssets.plannerBuildings().stream()
                                .flatMap(asset -> asset.structureParts().stream()),
                        runtimeAssets.plannerRoads().stream()
                                .flatMap(asset -> asset.structureParts().stream()))
                .map(part -> Identifier.parse(part.templateId()))
                .distinct()
                .sorted()
                .toList();
    }

    private static String requireHash(String value, String label) {
        // Requires exactly 64 lowercase hex characters: uppercase hex or a 63-character value is
        // rejected, and null gets the same exception instead of a NullPointerException.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid " + label);
        }
        return value;
    }
}
