package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.C3FleetCatalogAuthority;
import de.quavero.settlements.runtime.worldgen.v3.network.C3LocalPlaceCatalog;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.terrain.WorldBlueprintTerrainSampler;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Rebuilds city plans and structure builds from a persisted V3 blueprint by replaying each city,
 * then checks the result against what was persisted. Any difference throws, so a restore either
 * reproduces the blueprint exactly or fails.
 */
public final class WorldBlueprintV3CityMaterializer {

    /**
     * Result of a restore. The compact constructor copies the lists, and a null outpost list
     * becomes empty.
     */
    public record RestoredFleet(WorldBlueprintV3 blueprint, List<CityPlan> cityPlans,
            List<SettlementStructureBuilder.BuildResult> builds,
            List<RestoredPrimaryTraderOutpost> primaryTraderOutposts) {
        /**
         * For fleets without primary trader outposts.
         */
        public RestoredFleet(WorldBlueprintV3 blueprint, List<CityPlan> cityPlans,
                List<SettlementStructureBuilder.BuildResult> builds) {
            this(blueprint, cityPlans, builds, List.of());
        }

        /**
         * List.copyOf throws on a null list or null element, so cityPlans and builds must be
         * non-null.
         */
        public RestoredFleet {
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            primaryTraderOutposts = primaryTraderOutposts == null
                    ? List.of()
                    : List.copyOf(primaryTraderOutposts);
        }
    }

    /**
     * Regional location backing one v8 city. Zone, location and evidence are required, and the
     * ordinal must not be negative.
     */
    private record V8RegionalReplayAuthority(MacroZone zone, int ordinal,
            RegionalSettlementPlan.Location location, LocalLayoutEvidence evidence) {
        private V8RegionalReplayAuthority {
            Objects.requireNonNull(zone, "v8 replay regional zone");
            Objects.requireNonNull(location, "v8 replay regional location");
            Objects.requireNonNull(evidence, "v8 replay regional evidence");
            if (ordinal < 0) {
                throw new IllegalArgumentException("negative v8 regional location ordinal");
            }
        }
    }

    /**
     * Output of one city materialization together with the bridges produced for it.
     */
    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,
            WorldBlueprintV3.CityMaterializationSpec replay, CityPlan cityPlan,
            SettlementStructureBuilder.BuildResult build, List<WorldBlueprintV3.BridgeSpec> bridges) {
        private MaterializedCity {
            bridges = List.copyOf(bridges);
        }
    }

    /**
     * Builds per-zone catalogs from a transient authority, which must share the blueprint's seed
     * and the given asset hash.
     */
    private static Map<MacroZone, C3LocalPlaceCatalog> c3AuthorityCatalogs(WorldBlueprintV3 authority,
            String assetCatalogHash, C3FleetCatalogAuthority transientAuthority) {
        Objects.requireNonNull(transientAuthority, "transient C3 fleet catalog authority");
        List<RegionalSettlementPlan> regionalPlans = authority.regionalPlans();
        if (authority.worldSeed() != transientAuthority.worldSeed()
                || !assetCatalogHash.equals(transientAuthority.assetCatalogHash())) {
            throw new IllegalStateException("C3 transient catalog authority differs from the fleet seed or assets");
        }
        // Needs exactly one plan per MacroZone, listed in progression order. Every plan must share
        // the blueprint seed, be plan version 5 and be sealed.
        if (regionalPlans.size() != MacroZone.values().length
                || !regionalPlans.stream().map(RegionalSettlementPlan::zone).toList()
                        .equals(MacroZone.progressionOrder())
                || regionalPlans.stream().anyMatch(plan -> plan.worldSeed() != authority.worldSeed()
                        || plan.planVersion() != 5 || !plan.sealed())) {
            throw new IllegalStateException("C3 transient catalog authority requires five ordered sealed plans");
        }
        LinkedHashMap<MacroZone, C3LocalPlaceCatalog> catalogs = new LinkedHashMap<>();
        for (RegionalSettlementPlan plan : regionalPlans) {
            C3LocalPlaceCatalog catalog = transientAuthority.catalog(plan.zone());
            // Each catalog must match the seed, zone and asset hash, and must support at least as
            // many targets as the plan has locations.
            if (catalog.worldSeed() != authority.worldSeed()
                    || catalog.zone() != plan.zone()
                    || !catalog.assetCatalogHash().equals(assetCatalogHash)
                    || catalog.maximumSupportedTargetCount() < plan.locations().size()
                    || catalogs.put(plan.zone(), catalog) != null) {
                throw new IllegalStateException(
                        "C3 transient catalog authority has a mismatched or short prefix: zone="
                                + plan.zone().serializedName());
            }
        }
        return Map.copyOf(catalogs);
    }

    /**
     * Every persisted field must equal the freshly replayed template. The city UUID is derived
     * again rather than read back, and layoutVariant is compared against the evidence's district
     * count.
     */
    private static void requirePersistedC3Replay(WorldBlueprintV3.CityMaterializationSpec expected,
            C3TemplateReplay actual) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = actual.template();
        LocalLayoutEvidence evidence = actual.evidence();
        WorldBlueprintV3.Point actualOrigin = actual.worldOrigin();
        // Name-based UUID from the world seed and location id, so the same seed and location
        // always give the same city UUID. Changing the prefix or the separators would change every
        // persisted city UUID.
        String cityUuid = UUID.nameUUIDFromBytes(("dtc-city-v3:" + actual.plan().worldSeed()
                + ":" + actual.location().id()).getBytes(StandardCharsets.UTF_8)).toString();
        if (!expected.cityId().equals(actual.location().id())
                || !expected.cityUuid().equals(cityUuid)
                || !expected.settlementUuid()
                        .equals(template.settlementPlan().settlementId().toString())
                || expected.settlementSeed() != evidence.layoutSeed()
                || expected.layoutVariant() != evidence.districtCount()
                || expected.layoutVersion() != evidence.layoutVersion()
                || !expected.assetCatalogHash().equals(evidence.assetCatalogHash())
                || !expected.settlementPlanHash().equals(evidence.settlementPlanHash())
                || !expected.worldOrigin().equals(actualOrigin)
                || !expected.buildings().equals(buildingSpecs(template.settlementPlan()))) {
            throw new IllegalStateException(
                    "persisted C3 materialization differs from its sealed local template: city="
                            + expected.cityId());
        }
    }

    /**
     * Generator version 8 is dispatched before any asset adaptation, so the v8 path gets the
     * snapshot unchanged. For other versions, frozen legacy layouts take precedence over legacy C3
     * adaptation.
     */
    public static RestoredFleet restore(WorldBlueprintV3 authority, String dimension,
            RuntimeAssetCatalog.Snapshot assets, int seaLevel) {
        if (authority == null || !authority.persistable()) {
            throw new IllegalArgumentException("only a final V3 blueprint can be restored");
        }
        if (authority.versions().generatorVersion() == 8) {
            return restoreCurrentV8FromReplay(authority, dimension, assets);
        }
        boolean c3 = CityWorldV3Versions.usesC3GenerationContracts(
                authority.versions().generatorVersion());
        if (FrozenLegacyCityAssetCatalog.supports(authority.versions().cityLayoutVersion())) {
            assets = FrozenLegacyCityAssetCatalog.adapt(assets,
                    authority.versions().cityLayoutVersion());
        } else if (usesFrozenLegacyC3Assets(authority.versions().generatorVersion())) {
            assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        }
        // -1 is never compared, because the check below short-circuits when c3 is false.
        int expectedPlanVersion = c3 ? expectedC3RegionalPlanVersion(authority) : -1;
        if (c3 && (authority.regionalPlans().isEmpty()
                || authority.regionalPlans().stream().anyMatch(plan -> plan.planVersion()
                        != expectedPlanVersion || !plan.sealed()))) {
            throw new IllegalArgumentException(
                    "C3 restore requires the identity-matched sealed regional fleet");
        }
        Map<MacroZone, C3LocalPlaceCatalog> c3Catalogs = c3
                ? c3ReplayCatalogs(authority, assets)
                : Map.of();
        // The hash is taken after adaptation, so it is compared in the form the persisted cities
        // recorded.
        String assetCatalogHash = assetCatalogHash(assets);
        ArrayList<CityPlan> plans = new ArrayList<>(authority.cities().size());
        ArrayList<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(authority.cities().size());
        // cityMaterializations is read at the same index as cities, so both lists must line up
        // entry for entry.
        for (int index = 0; index < authority.cities().size(); index++) {
            WorldBlueprintV3.CityMaterializationSpec replay = authority.cityMaterializations().get(index);
            if (!replay.assetCatalogHash().equals(assetCatalogHash)) {
                throw new IllegalStateException("persisted V3 asset catalog hash differs; city=" + replay.cityId());
            }
            C3TemplateReplay c3Replay = null;
            SettlementPlan settlement;
            // Without regional plans the legacy planner is rerun from the persisted seed, variant
            // and version. A configured road profile that is missing throws from orElseThrow.
            if (authority.regionalPlans().isEmpty()) {
                RuntimeWorldgenConfiguration configuration = assets.worldgenConfiguration();
                RoadModels.RoadProfile profile = assets.roadProfile(configuration.roadProfile()).orElseThrow();
                settlement = new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(
                        replay.settlementSeed(), profile, assets.plannerRoads(), assets.plannerBuildings(),
                        configuration::settlementRules, replay.layoutVariant(), replay.layoutVersion()).plan();
            } else {
                // The C3 template is checked against the persisted spec before its settlement plan
                // is used.
                c3Replay = replayC3Template(authority, authority.cities().get(index), c3Catalogs);
                requirePersistedC3Replay(replay, c3Replay);
                settlement = c3Replay.template().settlementPlan();
            }
            WorldBlueprintV3.CitySpec spec = authority.cities().get(index);
            int layoutVariant = replay.layoutVariant();
            // Legacy blueprints without regional plans sample the persisted terrain; C3 fleets use the height-only view.
            NaturalHeightView heightView = !authority.regionalPlans().isEmpty()
                    ? persistedC3HeightOnlyView()
                    : new WorldBlueprintTerrainSampler(authority, seaLevel)
                            ::naturalLandFirstAirY;
            // The bridge flag is true only when some persisted bridge names this city.
            MaterializedCity actual = materializeCity(authority, spec, settlement, layoutVariant,
                    dimension, assets, assetCatalogHash, heightView,
                    seaLevel,
                    authority.bridges().stream().anyMatch(bridge -> bridge.cityId().equals(replay.cityId())),
                    replay.worldOrigin(), authority.cities().get(index), c3Replay);
            List<WorldBlueprintV3.BridgeSpec> expectedBridges = authority.bridges().stream()
                    .filter(bridge -> bridge.cityId().equals(replay.cityId()))
                    .toList();
            // The message lists per-field equality flags and both official_access paths so a drift
            // can be located. Buildings are shown only by hash code.
            if (!actual.replay().equals(replay)
                    || !actual.citySpec().equals(authority.cities().get(index))
                    || !actual.bridges().equals(expectedBridges)) {
                throw new IllegalStateException("persisted V3 city replay drifted: " + replay.cityId()
                        + "; replayEqual=" + actual.replay().equals(replay)
                        + "; cityEqual=" + actual.citySpec().equals(authority.cities().get(index))
                        + "; bridgesEqual=" + actual.bridges().equals(expectedBridges)
                        + "; expectedPlanHash=" + replay.settlementPlanHash()
                        + "; actualPlanHash=" + actual.replay().settlementPlanHash()
                        + "; expectedOrigin=" + replay.worldOrigin()
                        + "; actualOrigin=" + actual.replay().worldOrigin()
                        + "; expectedBuildings=" + replay.buildings().hashCode()
                        + "; actualBuildings=" + actual.replay().buildings().hashCode()
                        + "; centerEqual=" + actual.citySpec().center()
                                .equals(authority.cities().get(index).center())
                        + "; districtsEqual=" + actual.citySpec().districts()
                                .equals(authority.cities().get(index).districts())
                        + "; roadsEqual=" + actual.citySpec().roadGraph()
                                .equals(authority.cities().get(index).roadGraph())
                        + "; entranceEqual=" + actual.citySpec().officialEntrance()
                                .equals(authority.cities().get(index).officialEntrance())
                        + "; boundsEqual=" + actual.citySpec().builtBounds()
                                .equals(authority.cities().get(index).builtBounds())
                        + "; earthworkEqual=" + actual.citySpec().earthwork()
                                .equals(authority.cities().get(index).earthwork())
                        + "; expectedOfficialRoad="
                                + authority.cities().get(index).roadGraph().paths().stream()
                                        .filter(path -> path.id().equals("official_access")).findFirst().orElse(null)
                        + "; actualOfficialRoad="
                                + actual.citySpec().roadGraph().paths().stream()
                                        .filter(path -> path.id().equals("official_access")).findFirst().orElse(null));
            }
            plans.add(actual.cityPlan());
            builds.add(actual.build());
        }
        // This path restores no primary trader outposts.
        return new RestoredFleet(authority, List.copyOf(plans), List.copyOf(builds));
    }

    /**
     * The v8 path restores plans from the persisted payloads instead of re-planning. It needs the
     * exact blueprint id, layout version 8, a non-blank dimension, and ready assets with non-empty
     * planner roads and buildings.
     */
    private static RestoredFleet restoreCurrentV8FromReplay(WorldBlueprintV3 authority, String dimension,
            RuntimeAssetCatalog.Snapshot assets) {
        if (!"b7_settlements:city_world_v3_c3_lazy_v2".equals(authority.blueprintId())
                || authority.versions().cityLayoutVersion() != 8) {
            throw new IllegalArgumentException(
                    "current-v8 replay requires its exact persisted version identity");
        }
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("current-v8 replay dimension is required");
        }
        Objects.requireNonNull(assets, "current-v8 replay runtime assets");
        if (!assets.materializationReady() || assets.plannerBuildings().isEmpty()
                || assets.plannerRoads().isEmpty()) {
            throw new IllegalStateException("current-v8 replay assets are not materialization-ready: "
                    + assets.materializationReadiness().blockingReasons());
        }
        String assetCatalogHash = assetCatalogHash(assets);
        // Fleet-wide checks run before any city is restored, so a bad fleet fails without partial
        // work.
        Map<String, V8RegionalReplayAuthority> regionalAuthorities =
                requireCurrentV8RegionalFleet(authority);
        requireUniqueV8ReplayIds(authority.cityMaterializations());
        List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primaryTraderOutposts =
                authority.primaryTraderOutposts();
        WorldBlueprintV3.requirePrimaryTraderOutpostFleet(authority.cities(), primaryTraderOutposts,
                authority.startSpawn());
        // Maps city id to its index in cities. A repeated id keeps the later index.
        LinkedHashMap<String, Integer> buildIndexByCityId = new LinkedHashMap<>();
        for (int index = 0; index < authority.cities().size(); index++) {
            buildIndexByCityId.put(authority.cities().get(index).id(), index);
        }
        ArrayList<RestoredPrimaryTraderOutpost> restoredPrimaryTraderOutposts =
                new ArrayList<>(primaryTraderOutposts.size());
        // Each outpost must resolve both its owning city and its outpost city. The outpost's
        // regional location must be ordinal 1 and its replay must carry a trader with the same
        // trader UUID.
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec primaryTraderOutpost
                : primaryTraderOutposts) {
            Integer owningIndex = buildIndexByCityId.get(primaryTraderOutpost.identity()
                    .owningCityId());
            Integer outpostIndex = buildIndexByCityId.get(primaryTraderOutpost.identity()
                    .outpostCityId());
            if (owningIndex == null || outpostIndex == null) {
                throw new IllegalStateException(
                        "current-v8 replay lacks a primary-outpost CitySpec binding");
            }
            WorldBlueprintV3.CitySpec owningCity = authority.cities().get(owningIndex);
            WorldBlueprintV3.CitySpec outpostSpec = authority.cities().get(outpostIndex);
            WorldBlueprintV3.CityMaterializationSpec outpostReplay =
                    authority.cityMaterializations().get(outpostIndex);
            WorldBlueprintV3CityReplayPayload outpostPayload =
                    WorldBlueprintV3CityReplayPayload.requireCurrent(outpostReplay);
            V8RegionalReplayAuthority outpostRegional =
                    regionalAuthorities.get(primaryTraderOutpost.identity().outpostCityId());
            if (outpostRegional == null || outpostRegional.ordinal() != 1
                    || outpostReplay.trader() == null
                    || !primaryTraderOutpost.identity().traderUuid()
                            .equals(outpostReplay.trader().traderUuid())) {
                throw new IllegalStateException(
                        "current-v8 primary outpost differs from its TOTAL1 trader build");
            }
            outpostPayload.requireCity(authority.worldSeed(), outpostSpec, outpostReplay);
            requireCurrentV8PrimaryTraderOutpostBinding(owningCity, outpostSpec,
                    authority.startSpawn(), primaryTraderOutpost);
            requireCurrentV8PrimaryTraderOutpostReplayBinding(primaryTraderOutpost,
                    outpostReplay, outpostPayload, outpostRegional);
            restoredPrimaryTraderOutposts.add(restorePinnedPrimaryTraderOutpost(
                    primaryTraderOutpost, outpostSpec, outpostIndex, dimension));
        }
        // First pass: validate every payload and regional binding and restore all plans. No
        // structure is built until every city has passed.
        ArrayList<CityPlan> plans = new ArrayList<>(authority.cities().size());
        ArrayList<WorldBlueprintV3CityReplayPayload> payloads = new ArrayList<>(authority.cities().size());
        for (int index = 0; index < authority.cities().size(); index++) {
            WorldBlueprintV3.CitySpec city = authority.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay = authority.cityMaterializations().get(index);
            if (!replay.assetCatalogHash().equals(assetCatalogHash)) {
                throw new IllegalStateException(
                        "current-v8 replay asset catalog hash differs; city=" + replay.cityId());
            }
            WorldBlueprintV3CityReplayPayload payload =
                    WorldBlueprintV3CityReplayPayload.requireCurrent(replay);
            payload.requireCity(authority.worldSeed(), city, replay);
            V8RegionalReplayAuthority regional = regionalAuthorities.get(city.id());
            if (regional == null) {
                throw new IllegalStateException(
                        "current-v8 replay lacks a matching sealed regional location: " + city.id());
            }
            requireCurrentV8RegionalBinding(authority.worldSeed(), city, replay, payload, regional);
            plans.add(payload.restoreCityPlan(authority.worldSeed(), dimension, city, replay));
            payloads.add(payload);
        }
        // Second pass: build each plan and check that its POIs pair one-to-one, by index, with the
        // plan's buildings.
        ArrayList<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(plans.size());
        for (int index = 0; index < plans.size(); index++) {
            CityPlan plan = plans.get(index);
            WorldBlueprintV3.CitySpec city = authority.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay = authority.cityMaterializations().get(index);
            SettlementStructureBuilder.BuildResult build = new SettlementStructureBuilder().build(
                    plan, dimension, assets);
            payloads.get(index).requireBuildMetadata(build);
            SettlementPlan settlement = plan.settlementPlan();
            // Index pairing below is only valid when the counts are equal.
            if (build.pois().size() != settlement.buildings().size()) {
                throw new IllegalStateException(
                        "current-v8 replay produced no exact building mapping; city=" + replay.cityId());
            }
            // -1 means no trader. A second trader POI in the same city throws.
            int traderIndex = -1;
            for (int buildingIndex = 0; buildingIndex < build.pois().size(); buildingIndex++) {
                PoiRecord poi = build.pois().get(buildingIndex);
                BuildingPlacement placement = settlement.buildings().get(buildingIndex);
                if (!poi.settlementUuid().equals(settlement.settlementId())
                        || !poi.buildingId().equals(placement.buildingAssetId())
                        || !poi.dimension().equals(dimension)
                        || poi.quarterTurnsClockwise() != placement.rotation().quarterTurnsClockwise()
                        || poi.mirror() != placement.mirror()
                        || poi.generationSeed() != placement.placementSeed()) {
                    throw new IllegalStateException(
                            "current-v8 replay building result differs from payload; city=" + replay.cityId());
                }
                if (poi.traderAnchor() != null) {
                    if (traderIndex >= 0) {
                        throw new IllegalStateException(
                                "current-v8 replay produced two traders; city=" + replay.cityId());
                    }
                    traderIndex = buildingIndex;
                }
            }
            // Rebuild the trader spec from the built POI so it can be compared with the persisted
            // one. The anchor's x/z become the Point and y is kept separately.
            WorldBlueprintV3.TraderSpec actualTrader = null;
            if (traderIndex >= 0) {
                PoiRecord traderPoi = build.pois().get(traderIndex);
                BuildingPlacement placement = settlement.buildings().get(traderIndex);
                WorldPoint anchor = traderPoi.traderAnchor().position();
                actualTrader = new WorldBlueprintV3.TraderSpec(traderPoi.poiUuid().toString(),
                        placement.buildingAssetId(), placement.plot().id(),
                        new WorldBlueprintV3.Point(anchor.x(), anchor.z()), anchor.y());
            }
            // The persisted traderCount must be 1 exactly when a trader was built, otherwise 0.
            // Settlement metadata must match the plan, with poiUuids in the same order as the
            // POIs.
            if (!Objects.equals(replay.trader(), actualTrader)
                    || city.traderCount() != (actualTrader == null ? 0 : 1)
                    || !build.settlement().settlementUuid().equals(settlement.settlementId())
                    || build.settlement().generationSeed() != settlement.seed()
                    || !build.settlement().dimension().equals(dimension)
                    || !build.settlement().poiUuids().equals(
                            build.pois().stream().map(PoiRecord::poiUuid).toList())
                    || !Objects.equals(build.settlement().traderPoiUuid(), actualTrader == null
                            ? null : UUID.fromString(actualTrader.traderUuid()))) {
                throw new IllegalStateException(
                        "current-v8 replay build metadata differs from FINAL authority; city=" + replay.cityId());
            }
            builds.add(build);
        }
        return new RestoredFleet(authority, List.copyOf(plans), List.copyOf(builds),
                restoredPrimaryTraderOutposts);
    }

    /**
     * Height of the first air block at a column within a zone. Legacy restores back this with the
     * persisted terrain sampler.
     */
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

}
