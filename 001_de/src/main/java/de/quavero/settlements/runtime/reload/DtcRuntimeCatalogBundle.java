/*
 * Holds one snapshot per catalog family, eleven in all including runtime assets, so the whole set
 * can be passed around as one value. capture takes the runtime asset snapshot from a supplied
 * analysis and each other snapshot from its catalog's singleton, captureCurrent does the same
 * using the runtime asset catalog's current analysis, and withRuntimeAssets swaps in only the
 * asset snapshot. generation maps a family to the generation number of its snapshot.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootDataSnapshot;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyCatalog;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorCatalog;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorCatalog;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorCatalog;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionCatalog;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleCatalog;

import java.util.Objects;

public record DtcRuntimeCatalogBundle(
        BiomeProgressionCatalog.Snapshot biomeProgression,
        RuntimeAssetCatalog.Snapshot runtimeAssets,
        TraderCatalog.Snapshot traderCatalog,
        LootDataSnapshot lootData,
        LootObjectProfileCatalog.Snapshot lootObjectProfiles,
        PhaseFiveLootPolicyCatalog.Snapshot phaseFiveLootPolicy,
        PhaseFourDecorCatalog.Snapshot phaseFourDecor,
        PhaseFiveDecorCatalog.Snapshot phaseFiveDecor,
        PhaseFourVehicleCatalog.Snapshot phaseFourVehicles,
        RoadConnectorCatalog.Snapshot roadConnectors,
        ExternalPoiConnectionCatalog.Snapshot externalPoiConnections) {
    /**
     * Every component is required; a null snapshot fails here, including a null replacement passed
     * to withRuntimeAssets.
     */
    public DtcRuntimeCatalogBundle {
        biomeProgression = Objects.requireNonNull(biomeProgression, "biome progression snapshot");
        runtimeAssets = Objects.requireNonNull(runtimeAssets, "runtime asset snapshot");
        traderCatalog = Objects.requireNonNull(traderCatalog, "trader catalog snapshot");
        lootData = Objects.requireNonNull(lootData, "loot data snapshot");
        lootObjectProfiles =
                Objects.requireNonNull(lootObjectProfiles, "loot object-profile snapshot");
        phaseFiveLootPolicy =
                Objects.requireNonNull(phaseFiveLootPolicy, "Phase-5 loot-policy snapshot");
        phaseFourDecor = Objects.requireNonNull(phaseFourDecor, "Phase-4 decor snapshot");
        phaseFiveDecor = Objects.requireNonNull(phaseFiveDecor, "Phase-5 decor snapshot");
        phaseFourVehicles = Objects.requireNonNull(phaseFourVehicles, "Phase-4 vehicle snapshot");
        roadConnectors = Objects.requireNonNull(roadConnectors, "road-connector snapshot");
        externalPoiConnections =
                Objects.requireNonNull(externalPoiConnections, "external-POI snapshot");
    }

    /**
     * Each non-asset snapshot is read from its catalog during this call, one after another; only
     * the asset snapshot comes from the caller's analysis.
     */
    public static DtcRuntimeCatalogBundle capture(
            RuntimeAssetCatalog.AnalysisSnapshot runtimeAnalysis) {
        Objects.requireNonNull(runtimeAnalysis, "runtime asset analysis");
        return new DtcRuntimeCatalogBundle(
                BiomeProgressionCatalog.get().analysisSnapshot(),
                runtimeAnalysis.runtimeAssets(),
                TraderCatalog.get().analysisSnapshot(),
                LootDataCatalog.get().analysisSnapshot(),
                LootObjectProfileCatalog.get().analysisSnapshot(),
                PhaseFiveLootPolicyCatalog.get().analysisSnapshot(),
                PhaseFourDecorCatalog.get().analysisSnapshot(),
                PhaseFiveDecorCatalog.get().analysisSnapshot(),
                PhaseFourVehicleCatalog.get().analysisSnapshot(),
                RoadConnectorCatalog.get().analysisSnapshot(),
                ExternalPoiConnectionCatalog.get().analysisSnapshot());
    }

    /**
     * Same as capture, using whatever analysis the runtime asset catalog holds now.
     */
    static DtcRuntimeCatalogBundle captureCurrent() {
        return capture(RuntimeAssetCatalog.get().analysis());
    }

    /**
     * Reuses every other snapshot unchanged, so generation returns the same value as before for
     * all families but RUNTIME_ASSETS.
     */
    DtcRuntimeCatalogBundle withRuntimeAssets(RuntimeAssetCatalog.Snapshot replacement) {
        return new DtcRuntimeCatalogBundle(
                this.biomeProgression,
                replacement,
                this.traderCatalog,
                this.lootData,
                this.lootObjectProfiles,
                this.phaseFiveLootPolicy,
                this.phaseFourDecor,
                this.phaseFiveDecor,
                this.phaseFourVehicles,
                this.roadConnectors,
                this.externalPoiConnections);
    }

    /**
     * The switch has no default, so adding a family constant fails to compile until it gets a case
     * here.
     */
    public long generation(DtcCatalogFamily family) {
        return switch (Objects.requireNonNull(family, "catalog family")) {
            case BIOME_PROGRESSION -> this.biomeProgression.generation();
            case RUNTIME_ASSETS -> this.runtimeAssets.generation();
            case TRADER_CATALOG -> this.traderCatalog.generation();
            case LOOT_DATA -> this.lootData.generation();
            case LOOT_OBJECT_PROFILES -> this.lootObjectProfiles.generation();
            case PHASE_FIVE_LOOT_POLICY -> this.phaseFiveLootPolicy.generation();
            case PHASE_FOUR_DECOR -> this.phaseFourDecor.generation();
            case PHASE_FIVE_DECOR -> this.phaseFiveDecor.generation();
            case PHASE_FOUR_VEHICLES -> this.phaseFourVehicles.generation();
            case ROAD_CONNECTORS -> this.roadConnectors.generation();
            case EXTERNAL_POI_CONNECTIONS -> this.externalPoiConnections.generation();
        };
    }
}
