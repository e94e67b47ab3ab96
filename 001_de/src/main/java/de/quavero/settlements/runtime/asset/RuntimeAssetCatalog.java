/*
 * Singleton exposing two views of runtime building and road assets. The live view is read from the
 * epoch store's current live candidate. The analysis view is held in an atomic reference and
 * swapped whole by the package-private replaceAnalysis. Snapshot is an immutable record: it copies
 * its collections, fills defaults for a missing configuration or readiness, and reconciles planner
 * buildings with their definitions. AnalysisSnapshot pairs a snapshot with its compiled catalog
 * and refuses pairs whose counts disagree while the snapshot is ready.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** Runtime view over the building and road asset definitions. */
public final class RuntimeAssetCatalog {
    /**
     * Must be declared before INSTANCE, because static fields initialise in textual order and
     * INSTANCE's field initialiser reads BOOTSTRAP. Otherwise AnalysisSnapshot would receive null
     * and throw.
     */
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final RuntimeAssetCatalog INSTANCE = new RuntimeAssetCatalog();
    /**
     * Starts with the empty snapshot and no compiled catalog, a pairing AnalysisSnapshot accepts
     * because the count check is skipped when the catalog is null.
     */
    private final AtomicReference<AnalysisSnapshot> analysis = new AtomicReference<>(
            new AnalysisSnapshot(BOOTSTRAP, null));

    private RuntimeAssetCatalog() {}

    public static RuntimeAssetCatalog get() { return INSTANCE; }

    /** Returns the live candidate's assets; empty bootstrap while no live candidate exists. */
    public Snapshot snapshot() {
        // The store is queried on every call rather than cached here, so two calls may return
        // different snapshots.
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        return live == null ? BOOTSTRAP : live.runtimeAssets();
    }

    /** Returns the analysis view; it is bootstrap-empty until an analysis is published. */
    public Snapshot analysisSnapshot() {
        return analysis.get().runtimeAssets();
    }

    /** Returns the runtime assets together with the compiled catalog published alongside them. */
    public AnalysisSnapshot analysis() {
        return analysis.get();
    }

    /**
     * Both values are replaced in one set, so readers never pair one snapshot with another's
     * catalog. If the AnalysisSnapshot constructor throws, the previous pair stays in place.
     */
    void replaceAnalysis(Snapshot replacement, CompiledWorldgenCatalog compiledCatalog) {
        analysis.set(new AnalysisSnapshot(replacement, compiledCatalog));
    }

    /** Runtime assets paired with the compiled catalog they were published with. */
    public record AnalysisSnapshot(Snapshot runtimeAssets, CompiledWorldgenCatalog compiledCatalog) {
        public AnalysisSnapshot {
            runtimeAssets = Objects.requireNonNull(runtimeAssets, "runtime assets");
            // Only counts are compared, not ids. Example: a ready snapshot with 12 building
            // definitions and a catalog reporting 11 buildings throws, while the same pair with a
            // blocked snapshot is accepted.
            if (compiledCatalog != null && runtimeAssets.materializationReady()
                    && (compiledCatalog.buildingCount() != runtimeAssets.buildingDefinitions().size()
                            || compiledCatalog.roadCount() != runtimeAssets.roadDefinitions().size())) {
                throw new IllegalArgumentException("compiled catalog differs from runtime asset analysis");
            }
        }
    }

    public record Snapshot(Map<String, BuildingDefinition> buildingDefinitions,
                           Map<String, RoadDefinition> roadDefinitions,
                           Map<String, RoadModels.RoadProfile> roadProfiles,
                           List<RuntimeBuildingAsset> plannerBuildings,
                           List<RuntimeRoadAsset> plannerRoads,
                           RuntimeWorldgenConfiguration worldgenConfiguration,
                           long generation,
                           RuntimeAssetReadiness materializationReadiness) {
        public Snapshot {
            // The copy is kept in a local because the reassigned parameter is not effectively
            // final and so cannot be captured by the lambda below.
            Map<String, BuildingDefinition> authoritativeDefinitions = Map.copyOf(buildingDefinitions);
            buildingDefinitions = authoritativeDefinitions;
            roadDefinitions = Map.copyOf(roadDefinitions);
            roadProfiles = Map.copyOf(roadProfiles);
            // Each planner building is reconciled against the copied definition with the same id.
            // The stream's toList result is unmodifiable, like the copied collections.
            plannerBuildings = plannerBuildings.stream()
                    .map(asset -> authoritativeBuilding(asset, authoritativeDefinitions.get(asset.id())))
                    .toList();
            plannerRoads = List.copyOf(plannerRoads);
            worldgenConfiguration = worldgenConfiguration == null
                    ? RuntimeWorldgenConfiguration.fallback() : worldgenConfiguration;
            // A missing readiness counts as blocked, so a snapshot built with the full constructor
            // is ready only when readiness is passed explicitly.
            materializationReadiness = materializationReadiness == null
                    ? RuntimeAssetReadiness.blocked("runtime asset readiness was not evaluated")
                    : materializationReadiness;
        }

        public Snapshot(Map<String, BuildingDefinition> buildingDefinitions,
                        Map<String, RoadDefinition> roadDefinitions,
                        Map<String, RoadModels.RoadProfile> roadProfiles,
                        List<RuntimeBuildingAsset> plannerBuildings,
                        List<RuntimeRoadAsset> plannerRoads,
                        RuntimeWorldgenConfiguration worldgenConfiguration,
                        long generation) {
            // The seven-argument form always marks the snapshot ready with no blocking reasons.
            this(buildingDefinitions, roadDefinitions, roadProfiles, plannerBuildings, plannerRoads,
                worldgenConfiguration, generation, RuntimeAssetReadiness.ready());
        }

        /**
         * The bootstrap snapshot has generation 0 and one blocking reason, so materializationReady
         * is false until a real snapshot replaces it.
         */
        static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), Map.of(), List.of(), List.of(),
                    RuntimeWorldgenConfiguration.fallback(), 0L,
                    RuntimeAssetReadiness.blocked("runtime assets have not completed a verified reload"));
        }

        /** True when no blocking reasons remain. */
        public boolean materializationReady() {
            return materializationReadiness.materializationReady();
        }

        public Optional<BuildingDefinition> building(String canonicalId) {
            return Optional.ofNullable(buildingDefinitions.get(canonicalId));
        }

        public Optional<RoadDefinition> road(String canonicalId) { return Optional.ofNullable(roadDefinitions.get(canonicalId)); }

        public Optional<RoadModels.RoadProfile> roadProfile(String profileId) {
            return Optional.ofNullable(roadProfiles.get(profileId));
        }

        /**
         * Replaces the planner asset's geometry and edge metadata with the values derived from its definition,
         * unless the asset already carries an authored connector with matching edge spans and catalog policy.
         */
        private static RuntimeBuildingAsset authoritativeBuilding(
                RuntimeBuildingAsset asset,
                BuildingDefinition definition) {
            // Assets with no matching definition, or whose definition has no road frontage, pass
            // through unchanged.
            if (definition == null || definition.roadFrontage() == null) {
                return asset;
            }
            RuntimeBuildingAsset exact = AssetAdapters.building(definition);
            // The authored asset is kept only when its connector is authored and its edge spans
            // and catalog policy equal the ones derived from the definition.
            if (asset.roadConnector().authored()
                    && asset.propertyEdgeSpans().equals(exact.propertyEdgeSpans())
                    && asset.catalogPolicy().equals(exact.catalogPolicy())) {
                return asset;
            }
            // The rebuilt asset keeps the selection fields and structure parts from the planner
            // asset. It takes size, bounds, origin, ground level, connectors, anchors, mission
            // flag, city group, edge spans and policy from the definition-derived asset.
            return new RuntimeBuildingAsset(
                    asset.id(),
                    asset.category(),
                    asset.weight(),
                    asset.maxPerSettlement(),
                    asset.allowedSettlementSizes(),
                    asset.allowedRotations(),
                    asset.allowMirror(),
                    exact.widthBlocks(),
                    exact.depthBlocks(),
                    exact.propertyBounds(),
                    exact.modelBounds(),
                    exact.missionBounds(),
                    exact.origin(),
                    exact.groundLevel(),
                    exact.roadConnector(),
                    exact.hasRallyAnchor(),
                    exact.hasTraderAnchor(),
                    exact.missionCapable(),
                    asset.structureParts(),
                    exact.cityGroup(),
                    exact.roadConnectors(),
                    exact.propertyEdgeSpans(),
                    exact.catalogPolicy());
        }
    }
}
