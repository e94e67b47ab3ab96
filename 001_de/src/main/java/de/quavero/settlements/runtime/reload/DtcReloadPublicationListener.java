/*
 * Reload listener that turns the results of the per-family DTC reload listeners into a staged
 * reload candidate, and publishes those listeners' identifiers as its predecessors. prepare runs
 * first: it records the generation vector from the current global analysis and captures non-asset
 * family source bytes from the resource manager. apply reads the runtime analysis, builds the
 * catalog bundle, and requires every generation to have advanced and every cross-family contract
 * to hold. Without a compiled catalog it marks the legacy epoch unavailable and stops. Otherwise
 * it checks compiled worldgen, assembles the family sources and authority bindings into a
 * candidate, and stages it in the epoch store bound to the initial server resources.
 */
package de.quavero.settlements.runtime.reload;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorReloadListener;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionReloadListener;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleReloadListener;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Reload listener that validates the reloaded DTC catalogs and stages a complete reload
 * candidate for loader promotion. {@code prepare} captures the pre-reload generations
 * and non-asset sources; {@code apply} validates and stages.
 */
public final class DtcReloadPublicationListener
        extends SimplePreparableReloadListener<DtcReloadPublicationListener.Prepared> {
    public static final Identifier LISTENER_ID = DtcSettlements.id("reload_candidate_publication");

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Built once when the class initializes and immutable afterwards.
     */
    private static final Map<DtcCatalogFamily, Identifier> PREDECESSORS = predecessors();

    /**
     * Typed as Object so the package-private constructors accept any owner; the public constructor
     * passes the ReloadableServerResources instance.
     */
    private final Object initialRuntimeOwner;
    private final Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis;
    private final DtcAnalysisEpochStore epochStore;
    /**
     * Injectable bundle capture; the other constructors pass DtcRuntimeCatalogBundle::capture.
     */
    private final Function<RuntimeAssetCatalog.AnalysisSnapshot, DtcRuntimeCatalogBundle> runtimeBundle;

    public DtcReloadPublicationListener(ReloadableServerResources initialRuntimeOwner) {
        // Binds to the global runtime asset catalog and epoch store once, at construction.
        this(initialRuntimeOwner, RuntimeAssetCatalog.get()::analysis, DtcAnalysisEpochStore.get());
    }

    DtcReloadPublicationListener(Object initialRuntimeOwner,
            Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis,
            DtcAnalysisEpochStore epochStore) {
        this(initialRuntimeOwner, runtimeAnalysis, epochStore, DtcRuntimeCatalogBundle::capture);
    }

    DtcReloadPublicationListener(Object initialRuntimeOwner,
            Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis,
            DtcAnalysisEpochStore epochStore,
            Function<RuntimeAssetCatalog.AnalysisSnapshot, DtcRuntimeCatalogBundle> runtimeBundle) {
        this.initialRuntimeOwner = Objects.requireNonNull(initialRuntimeOwner, "ReloadableServerResources owner");
        this.runtimeAnalysis = Objects.requireNonNull(runtimeAnalysis, "runtime analysis supplier");
        this.epochStore = Objects.requireNonNull(epochStore, "analysis epoch store");
        this.runtimeBundle = Objects.requireNonNull(runtimeBundle, "runtime bundle capture");
    }

    /** Predecessor listener identifiers in family declaration order. */
    public static List<Identifier> predecessorIds() {
        // The list follows DtcCatalogFamily declaration order, not the map's iteration order.
        return java.util.Arrays.stream(DtcCatalogFamily.values())
                .map(PREDECESSORS::get).toList();
    }

    /** Predecessor listener identifier for every DTC family. */
    public static Map<DtcCatalogFamily, Identifier> predecessorByFamily() {
        return PREDECESSORS;
    }

    @Override
    protected Prepared prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Generations come from the global RuntimeAssetCatalog rather than the injected supplier,
        // and are taken here, before apply, so they form the pre-reload baseline.
        return new Prepared(DtcReloadCatalogState.generations(),
                DtcReloadResourceFingerprints.capture(manager));
    }

    @Override
    protected void apply(Prepared prepared, ResourceManager manager, ProfilerFiller profiler) {
        // Both the supplier and the bundle function must return non-null values, or apply fails
        // before any validation.
        RuntimeAssetCatalog.AnalysisSnapshot analysis =
                Objects.requireNonNull(runtimeAnalysis.get(), "prepared runtime analysis");
        DtcRuntimeCatalogBundle bundle = Objects.requireNonNull(
                runtimeBundle.apply(analysis), "prepared runtime catalog bundle");
        // Validation runs before anything is staged, so an exception here aborts apply with no
        // epoch change.
        DtcReloadCatalogState.validateAnalysis(prepared.beforeReload(), bundle);
        CompiledWorldgenCatalog catalog = analysis.compiledCatalog();
        // A missing compiled catalog is accepted only when the runtime assets are not
        // materialization-ready; a ready analysis without a catalog is treated as inconsistent and
        // throws.
        if (catalog == null) {
            if (analysis.runtimeAssets().materializationReady()) {
                throw new IllegalStateException(
                        "materialization-ready runtime analysis has no compiled catalog");
            }
            // The number of readiness blockers is passed both to the epoch store and to the log
            // message.
            int blockerCount = analysis.runtimeAssets().materializationReadiness()
                    .blockingReasons().size();
            epochStore.markLegacyEpochUnavailable(manager,
                    analysis.runtimeAssets().generation(), blockerCount);
            LOGGER.warn("Skipping legacy DTC epoch staging because runtime assets have {} "
                            + "readiness blocker(s); parsed definitions remain available for "
                            + "independent per-asset consumers", blockerCount);
            // Returns without building or staging a candidate.
            return;
        }
        DtcReloadCatalogState.validateCompiledWorldgen(catalog, bundle);
        DtcReloadFamilySources familySources = DtcReloadFamilySources
                .complete(prepared.nonAssetSources(), catalog.encoded());
        V9CatalogAuthorityBindings authorityBindings = V9CatalogAuthorityBindings.capture(catalog);
        DtcReloadCandidate candidate = new DtcReloadCandidate(
                catalog, bundle, familySources, authorityBindings);
        DtcAnalysisEpochStore.StagedEpoch staged =
                epochStore.stageForPromotionAndBindInitialRuntimeOwner(
                        manager, initialRuntimeOwner, candidate, null);
        LOGGER.info("Staged complete DTC reload candidate for loader promotion:"
                        + " epochHash={}, catalogHash={}, families={}",
                staged.epochHash(), catalog.catalogHash(),
                staged.familyFingerprints().size());
    }

    /**
     * Carries the prepare results into apply; both parts are required.
     */
    record Prepared(DtcReloadCatalogState.Generations beforeReload,
            DtcReloadResourceFingerprints.Captured nonAssetSources) {
        Prepared {
            Objects.requireNonNull(beforeReload, "pre-reload generations");
            Objects.requireNonNull(nonAssetSources, "captured non-asset sources");
        }
    }

    /**
     * One listener identifier per family. Map.copyOf rejects null keys or values and makes the
     * result immutable.
     */
    private static Map<DtcCatalogFamily, Identifier> predecessors() {
        EnumMap<DtcCatalogFamily, Identifier> result = new EnumMap<>(DtcCatalogFamily.class);
        result.put(DtcCatalogFamily.BIOME_PROGRESSION, BiomeProgressionReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.RUNTIME_ASSETS, DtcSettlements.ASSET_RELOAD_LISTENER_ID);
        result.put(DtcCatalogFamily.TRADER_CATALOG, DtcSettlements.TRADER_CATALOG_RELOAD_LISTENER_ID);
        result.put(DtcCatalogFamily.LOOT_DATA, LootDataReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.LOOT_OBJECT_PROFILES, LootObjectProfileReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.PHASE_FIVE_LOOT_POLICY, PhaseFiveLootPolicyReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.PHASE_FOUR_DECOR, PhaseFourDecorReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.PHASE_FIVE_DECOR, PhaseFiveDecorReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.PHASE_FOUR_VEHICLES, PhaseFourVehicleReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.ROAD_CONNECTORS, RoadConnectorReloadListener.LISTENER_ID);
        result.put(DtcCatalogFamily.EXTERNAL_POI_CONNECTIONS,
                ExternalPoiConnectionReloadListener.LISTENER_ID);
        return Map.copyOf(result);
    }
}
