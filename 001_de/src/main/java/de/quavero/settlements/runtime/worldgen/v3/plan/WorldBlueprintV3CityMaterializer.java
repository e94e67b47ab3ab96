package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.C3FleetCatalogAuthority;
import de.quavero.settlements.runtime.worldgen.v3.network.C3LocalPlaceCatalog;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.terrain.WorldBlueprintTerrainSampler;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Turns V3 planning data into materialized cities and a routing blueprint.
 */
public final class WorldBlueprintV3CityMaterializer {

    private static final long SETTLEMENT_SALT = 6211413122324124748L;

    private static final long ROAD_CURVE_SALT = 6211413053872952901L;

    private static final long BRIDGE_SALT = 6211413049527059527L;

    private static final int CITY_TRANSITION_AND_PROTECTION = 208;

    private static final int C3_LOCATION_INLAND_HALO = 384;

    private static final int LEGACY_CITY_TERRAIN_TRANSITION_BLOCKS = 112;

    static record DistrictRange(int minimum, int maximum) {
        /**
         * District counts must satisfy 1 <= minimum <= maximum <= 12.
         */
        DistrictRange {
            if (minimum < 1 || maximum < minimum || maximum > 12) {
                throw new IllegalArgumentException("invalid C3 district range");
            }
        }
    }

    private static final int MAXIMUM_LAYOUT_VARIANTS = 64;

    private static final int C3_REPLAY_TEMPLATE_FIRST_AIR_Y = 64;

    private static final int C3_REPLAY_LOCAL_TRANSITION_BLOCKS = 48;

    private static final String C3_ROAD_MATERIAL = "minecraft:polished_andesite";

    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    /** Site failure carrying the rejection reason reported for the C3 fleet. */
    private static final class C3SiteMaterializationFailure extends IllegalStateException {
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason, String message) {
            this(reason, message, null);
        }

        private C3SiteMaterializationFailure(
                C3FleetMaterializationRejection.Reason reason,
                String message,
                Throwable cause) {
            super(message, cause);
            this.reason = Objects.requireNonNull(reason, "C3 site rejection reason"); //$NON-NLS-1$
        }

        private C3FleetMaterializationRejection.Reason reason() {
            return reason;
        }
    }

    private record MaterializedCity(
            WorldBlueprintV3.CitySpec citySpec,
            WorldBlueprintV3.CityMaterializationSpec replay,
            CityPlan cityPlan,
            SettlementStructureBuilder.BuildResult build,
            List<WorldBlueprintV3.BridgeSpec> bridges) {

        /**
         * Bridges are copied so the record stays immutable. A null list or a null element throws
         * here.
         */
        private MaterializedCity {
            bridges = List.copyOf(bridges);
        }
    }

    private WorldBlueprintV3CityMaterializer() {
    }

    public static PreparedFleet prepare(
            WorldBlueprintV3 planning,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            int seaLevel) {
        // The four-argument overload passes no terrain oracle, so it rejects generator version 8
        // up front, because current C3 materialization needs the generator-native oracle.
        if (planning != null && planning.versions().generatorVersion() == 8) {
            throw new IllegalArgumentException("current C3 materialization requires the generator-native terrain oracle"); //$NON-NLS-1$
        }
        return prepare(planning, dimensionId, assets, seaLevel, null);
    }

    public static PreparedFleet prepare(
            WorldBlueprintV3 planning,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            int seaLevel,
            TerrainOracle nativeTerrain) {
        return prepareInternal(planning, dimensionId, assets, seaLevel, nativeTerrain, null);
    }

    /**
     * Materializes a fresh current C3 fleet from transient catalogs; any other generator version is
     * rejected.
     */
    public static PreparedFleet prepare(
            WorldBlueprintV3 planning,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            int seaLevel,
            TerrainOracle nativeTerrain,
            C3FleetCatalogAuthority catalogAuthority) {
        Objects.requireNonNull(planning, "V3 planning blueprint"); //$NON-NLS-1$
        Objects.requireNonNull(catalogAuthority, "transient C3 fleet catalog authority"); //$NON-NLS-1$
        // A catalog authority is accepted only for generator version 8. Older fleets always
        // rebuild their replay catalogs from the asset snapshot instead.
        if (planning.versions().generatorVersion() != 8) {
            throw new IllegalArgumentException(
                    "transient catalog authority is valid only for a fresh current C3 fleet");
        }
        return prepareInternal(planning, dimensionId, assets, seaLevel, nativeTerrain, catalogAuthority);
    }

    private static PreparedFleet prepareInternal(
            WorldBlueprintV3 planning,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            int seaLevel,
            TerrainOracle nativeTerrain,
            C3FleetCatalogAuthority catalogAuthority) {
        Objects.requireNonNull(planning, "V3 planning blueprint"); //$NON-NLS-1$
        Objects.requireNonNull(assets, "runtime assets"); //$NON-NLS-1$
        if (planning.stage() != WorldBlueprintV3.BlueprintStage.PLANNING) {
            throw new IllegalArgumentException("V3 city materialization requires PLANNING stage"); //$NON-NLS-1$
        }
        // Generator version 8 requires both a regional fleet and a native terrain oracle. Without
        // them it would fall back to the blueprint sampler and materialize against different
        // heights.
        if (planning.versions().generatorVersion() == 8
                && (planning.regionalPlans().isEmpty() || nativeTerrain == null)) {
            throw new IllegalArgumentException(
                    "current C3 materialization requires a refined regional fleet and the generator-native terrain oracle"); //$NON-NLS-1$
        }
        if (dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException("V3 materialization dimension is required"); //$NON-NLS-1$
        }
        if (!assets.materializationReady() || assets.plannerBuildings().isEmpty()
                || assets.plannerRoads().isEmpty()) {
            throw new IllegalStateException("V3 runtime assets are not materialization-ready: " //$NON-NLS-1$
                    + assets.materializationReadiness().blockingReasons());
        }
        // Legacy layout versions get an adapted asset snapshot. The catalog hash below is taken
        // after this swap, so it describes the adapted assets.
        if (FrozenLegacyCityAssetCatalog.supports(planning.versions().cityLayoutVersion())) {
            assets = FrozenLegacyCityAssetCatalog.adapt(
                    assets, planning.versions().cityLayoutVersion());
        }
        var config = assets.worldgenConfiguration();
        var roadProfile = assets.roadProfile(config.roadProfile()).orElseThrow(
                () -> new IllegalStateException("missing V3 road profile " + config.roadProfile())); //$NON-NLS-1$
        var assetCatalogHash = assetCatalogHash(assets);
        NaturalHeightView natural;
        // Without regional plans, heights come from the blueprint sampler. With regional plans, a
        // native oracle is mandatory whatever the generator version, and a null oracle fails here.
        if (planning.regionalPlans().isEmpty()) {
            var sampler = new WorldBlueprintTerrainSampler(planning, seaLevel);
            natural = sampler::naturalLandFirstAirY;
        } else {
            natural = nativeHeightView(Objects.requireNonNull(
                    nativeTerrain, "generator-native C3 terrain oracle")); //$NON-NLS-1$
        }
        var plans = new ArrayList<CityPlan>(planning.cities().size());
        var builds = new ArrayList<SettlementStructureBuilder.BuildResult>(planning.cities().size());
        var cities = new ArrayList<WorldBlueprintV3.CitySpec>(planning.cities().size());
        var replay = new ArrayList<WorldBlueprintV3.CityMaterializationSpec>(planning.cities().size());
        var bridges = new ArrayList<WorldBlueprintV3.BridgeSpec>();
        var primaryTraderOutposts = new ArrayList<WorldBlueprintV3.PrimaryTraderOutpostSpec>(
                planning.primaryTraderOutpostDrafts().size());
        var outpostDrafts = new LinkedHashMap<String, WorldBlueprintV3.PrimaryTraderOutpostDraft>();
        // Drafts are keyed by outpost city id. A second draft for the same city is rejected
        // instead of silently replacing the first.
        for (var draft : planning.primaryTraderOutpostDrafts()) {
            if (outpostDrafts.put(draft.outpostCityId(), draft) != null) {
                throw new IllegalStateException("duplicate primary-outpost draft city");
            }
        }
        var evaluatedVariants = 0;
        var bridgeSelection = CityWorldV3Math.mix64(
                planning.worldSeed() ^ 0x56335f4252494447L);
        // Any terrain profile other than 3 uses parity mode. In that mode every city whose index
        // parity matches c1BridgeParity gets a bridge, not just one city.
        var c1 = planning.versions().terrainProfileVersion() != 3;
        // Bit 0 of the mixed seed decides whether any single city gets a bridge at all. If it
        // does, bits 8 and up pick that city's index, and -1 means no city is chosen.
        var bridgeCityOrdinal = (bridgeSelection & 1L) == 0L
                ? Math.floorMod((int) (bridgeSelection >>> 8), planning.cities().size())
                : -1;
        var c1BridgeParity = Math.floorMod((int) (bridgeSelection >>> 16), 2);
        var dynamicNetwork = !planning.regionalPlans().isEmpty();
        // A regional fleet is accepted only when every plan has plan version 5 and is sealed. One
        // stale or unsealed plan rejects the whole fleet.
        if (dynamicNetwork
                && planning.regionalPlans().stream().anyMatch(
                        plan -> plan.planVersion() != 5 || !plan.sealed())) {
            throw new IllegalArgumentException(
                    "current C3 materialization requires a fully sealed v3 regional fleet");
        }
        // Legacy fleets need no catalogs. C3 fleets use the authority's catalogs when one is
        // given, and otherwise rebuild them from the assets.
        var c3Catalogs = !dynamicNetwork ? Map.<MacroZone, C3LocalPlaceCatalog>of()
                : catalogAuthority == null
                        ? c3ReplayCatalogs(planning, assets)
                        : c3AuthorityCatalogs(planning, assetCatalogHash, catalogAuthority);
        // Legacy fleets try a bounded number of layout variants per city; C3 fleets replay their sealed template.
        for (int index = 0; index < planning.cities().size(); index++) {
            var reserve = planning.cities().get(index);
            // In legacy mode the seed depends only on the world seed and the zone progression
            // index. C3 mode also folds in the city id hash and its list index, so cities sharing
            // a zone get distinct seeds.
            var settlementSeed = CityWorldV3Math.mix64(planning.worldSeed() ^ SETTLEMENT_SALT
                    ^ reserve.zone().progressionIndex() * -7046029254386353131L
                    ^ (!dynamicNetwork ? 0L
                            : reserve.id().hashCode() * -3335678366873096957L
                                    ^ index * -7723592293110705685L));
            MaterializedCity selected = null;
            var lastFailure = "none";
            if (!dynamicNetwork) {
                // The search starts at a seed-chosen variant and wraps around, so all 64 are tried
                // at most once. For example, a first variant of 60 tries 60 to 63 and then 0 to
                // 59.
                int firstVariant = Math.floorMod((int) CityWorldV3Math.mix64(settlementSeed), MAXIMUM_LAYOUT_VARIANTS);
                for (int attempt = 0; attempt < MAXIMUM_LAYOUT_VARIANTS; attempt++) {
                    int variant = Math.floorMod(firstVariant + attempt, MAXIMUM_LAYOUT_VARIANTS);
                    // This counts every attempted variant, including the ones that failed.
                    evaluatedVariants++;
                    try {
                        var settlement = new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(settlementSeed, roadProfile,
                                assets.plannerRoads(), assets.plannerBuildings(), config::settlementRules,
                                variant, planning.versions().cityLayoutVersion()).plan();
                        // The bridge flag follows the mode chosen above: index parity in parity
                        // mode, otherwise only the single selected ordinal.
                        selected = materializeCity(planning, reserve, settlement, variant, dimensionId,
                                assets, assetCatalogHash, natural, seaLevel,
                                c1 ? (index & 1) == c1BridgeParity
                                        : index == bridgeCityOrdinal,
                                null, null, null);
                        break;
                    } catch (IllegalArgumentException | IllegalStateException exception) {
                        lastFailure = Objects.requireNonNullElse(exception.getMessage(),
                                exception.getClass().getSimpleName());
                    }
                }
            } else {
                // Replay runs outside the try, so template drift or missing authority propagates
                // unchanged. Only site failures are wrapped as fleet rejections.
                var c3 = replayC3Template(planning, reserve, c3Catalogs);
                evaluatedVariants++;
                try {
                    // C3 cities reuse their sealed template plan, pass the district count in the
                    // variant slot, and never get a bridge.
                    selected = materializeCity(planning, reserve, c3.template().settlementPlan(),
                            c3.evidence().districtCount(), dimensionId, assets, assetCatalogHash,
                            natural, seaLevel, false, null, null, c3);
                } catch (C3SiteMaterializationFailure exception) {
                    throw new C3FleetMaterializationRejection(reserve.zone(), reserve.id(), c3.ordinal(),
                            reserve.center(), exception.reason(), exception.getMessage(), exception);
                }
            }
            // A null result means every legacy variant failed. The message then reports the last
            // recorded failure.
            if (selected == null) {
                throw new IllegalStateException("V3 failed to materialize " + reserve.zone()
                        + (dynamicNetwork ? " with bounded C3 role layouts: " : " after 64 bounded layout variants: ")
                        + lastFailure);
            }
            plans.add(selected.cityPlan());
            builds.add(selected.build());
            cities.add(selected.citySpec());
            replay.add(selected.replay());
            bridges.addAll(selected.bridges());
            // Outpost drafts are matched by the materialized city id, and such a city must have
            // produced a trader.
            var outpostDraft = outpostDrafts.get(selected.citySpec().id());
            if (outpostDraft != null) {
                var trader = selected.replay().trader();
                if (trader == null) {
                    throw new IllegalStateException("primary-outpost TOTAL1 materialization lacks its trader");
                }
                var replayPayload = WorldBlueprintV3CityReplayPayload.requireCurrent(selected.replay());
                WorldBlueprintV3.PrimaryTraderRoadEdgeSpec exactRoad;
                try {
                    exactRoad = materializePrimaryTraderRoadEdge(outpostDraft.roadEdgeDraft());
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    // Ordinal 1 is the primary trader outpost position in a version 5 regional
                    // plan.
                    throw new C3FleetMaterializationRejection(reserve.zone(), reserve.id(), 1, reserve.center(),
                            C3FleetMaterializationRejection.Reason.GATEWAY_PROFILE_UNSOLVABLE,
                            "C3_PRIMARY_OUTPOST_ROAD_PROFILE_UNSOLVABLE: city=" + reserve.id(), exception);
                }
                primaryTraderOutposts.add(
                        outpostDraft.captureFinal(
                                selected.citySpec(), trader.traderUuid(), exactRoad,
                                WorldBlueprintV3.PrimaryTraderOutpostExactReceipts.terrainHash(
                                        replayPayload.terrainRegions()), replayPayload.buildMetadataHash()));
            }
        }
        // Results are frozen into immutable lists before the fleet-wide outpost check and routing
        // use them.
        var frozenCities = List.copyOf(cities);
        var frozenReplay = List.copyOf(replay);
        var frozenPlans = List.copyOf(plans);
        var frozenBuilds = List.copyOf(builds);
        var frozenBridges = List.copyOf(bridges);
        var frozenPrimaryTraderOutposts = List.copyOf(primaryTraderOutposts);
        if (!planning.primaryTraderOutpostDrafts().isEmpty()) {
            // The first city serves as the spawn reference for the primary-outpost fleet check.
            WorldBlueprintV3.requirePrimaryTraderOutpostFleet(frozenCities, frozenPrimaryTraderOutposts,
                    PreparedFleet.spawn(frozenCities.getFirst()));
        }
        var routingBlueprint = PreparedFleet.createRoutingBlueprint(planning, frozenCities, frozenBridges);
        return new PreparedFleet(planning, frozenCities, frozenReplay, frozenPlans, frozenBuilds,
                frozenBridges, evaluatedVariants, frozenPrimaryTraderOutposts, routingBlueprint);
    }

    /**
     * The plot count must lie within the role's contract range. Capitals and large trader towns
     * get two district ranges, and the capital's ranges overlap at 6 and 7.
     */
    static List<DistrictRange> c3DistrictRanges(
            RegionalSettlementPlan.LocationRole role,
            int plotCount) {
        Objects.requireNonNull(role, "C3 location role"); //$NON-NLS-1$
        if (plotCount < role.minimumPlots() || plotCount > role.maximumPlots()) {
            throw new IllegalArgumentException("C3 plot count differs from role contract"); //$NON-NLS-1$
        }
        return switch (role) {
            case HAMLET -> List.of(new DistrictRange(1, 2));
            case VILLAGE -> List.of(new DistrictRange(2, 3));
            case TRADER_TOWN -> plotCount < 18
                    ? List.of(new DistrictRange(2, 5))
                    : List.of(new DistrictRange(3, 4), new DistrictRange(2, 5));
            case SMALL_TOWN -> List.of(new DistrictRange(2, 5));
            case CAPITAL -> List.of(new DistrictRange(4, 7), new DistrictRange(6, 12));
        };
    }

    private static C3TemplateReplay replayC3Template(WorldBlueprintV3 authority,
            WorldBlueprintV3.CitySpec reserve,
            Map<MacroZone, C3LocalPlaceCatalog> catalogs) {
        if (!CityWorldV3Versions.usesC3GenerationContracts(authority.versions().generatorVersion())
                || authority.regionalPlans().isEmpty()) {
            throw new IllegalArgumentException("C3 template replay requires a regional C3 fleet"); //$NON-NLS-1$
        }
        RegionalSettlementPlan plan = null;
        RegionalSettlementPlan.Location location = null;
        var ordinal = -1;
        var expectedPlanVersion = expectedC3RegionalPlanVersion(authority);
        // Every regional plan must carry the expected version and be sealed, even plans that do
        // not hold this city.
        for (var candidate : authority.regionalPlans()) {
            if (candidate.planVersion() != expectedPlanVersion || !candidate.sealed()) {
                throw new IllegalArgumentException("C3 template replay rejects an unsealed regional plan");
            }
            for (int index = 0; index < candidate.locations().size(); index++) {
                var current = candidate.locations().get(index);
                if (!current.id().equals(reserve.id())) {
                    continue;
                }
                // A city id must appear in exactly one location across all plans. Its ordinal is
                // the index within the owning plan's location list.
                if (location != null) {
                    throw new IllegalStateException("C3 city id occurs in more than one regional location " + reserve.id());
                }
                plan = candidate;
                location = current;
                ordinal = index;
            }
        }
        if (plan == null || location == null || ordinal < 0) {
            throw new IllegalStateException("C3 city has no unique regional template authority " + reserve.id());
        }
        // The reserve must agree with its sealed location on seed, zone and exact center. Any
        // trader role must match a trader count of one, and a future large-POI socket must match
        // the capital role.
        if (plan.worldSeed() != authority.worldSeed()
                || plan.zone() != reserve.zone()
                || location.center().x() != reserve.center().x()
                || location.center().z() != reserve.center().z()
                || (location.traderRole() != RegionalSettlementPlan.TraderRole.NONE) != (reserve.traderCount() == 1)
                || reserve.hasFutureLargePoiSocket() != (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)) {
            throw new IllegalStateException("C3 abstract city differs from its sealed regional location " + reserve.id());
        }
        var catalog = Objects.requireNonNull(catalogs.get(plan.zone()),
                "C3 replay catalog for " + plan.zone().serializedName()); //$NON-NLS-1$
        var template = catalog.replay(ordinal, location);
        var evidence = location.localLayoutEvidence().orElseThrow(() ->
                new IllegalStateException("C3 location lacks local-layout evidence " + reserve.id()));
        // The replayed template must reproduce the location's identity, evidence, gateway and
        // envelope. Its asset hash must equal both the evidence hash and the catalog hash.
        if (!template.identity().locationId().equals(location.id())
                || template.identity().worldSeed() != authority.worldSeed()
                || template.identity().zone() != plan.zone()
                || template.identity().ordinal() != ordinal
                || template.identity().role() != location.role()
                || template.identity().traderRole() != location.traderRole()
                || template.identity().plotCount() != location.plotCount()
                || !template.evidence().equals(evidence)
                || !template.gateway().equals(location.gateway().orElseThrow())
                || !template.envelope().equals(location.localPlaceEnvelope().orElseThrow())
                || !template.assetCatalogHash().equals(evidence.assetCatalogHash())
                || !template.assetCatalogHash().equals(catalog.assetCatalogHash())) {
            throw new IllegalStateException("C3 sealed local template replay drifted: city=" + reserve.id());
        }
        // The primary trader outpost exists only in version 5 plans, at ordinal 1. The template's
        // own flag must agree.
        final var primaryTrader = plan.planVersion() == 5 && ordinal == 1;
        if (primaryTrader != C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(template)) {
            throw new IllegalStateException(
                    "C3 TOTAL1 projection identity drifted: city=" + reserve.id());
        }
        // Version 4 plans use the legacy abstraction. The city rebuilt from the template must then
        // equal the reserve.
        final var replayedCity = primaryTrader
                ? C3LocalPlaceTemplatePlanner.abstractPrimaryTraderOutpostCity(template, location)
                : plan.planVersion() == 4
                        ? C3LocalPlaceTemplatePlanner.abstractLegacyCity(template, location)
                        : C3LocalPlaceTemplatePlanner.abstractCity(template, location);
        requireC3AbstractCityReplay(reserve, replayedCity);
        return new C3TemplateReplay(plan, location, ordinal, evidence, template);
    }

    /** Returns the regional plan version expected for this blueprint's C3 generator version. */
    private static int expectedC3RegionalPlanVersion(WorldBlueprintV3 authority) {
        var generatorVersion = Objects.requireNonNull(authority, "C3 blueprint authority") //$NON-NLS-1$
                .versions().generatorVersion();
        // Generator 8 expects plan version 5, and generators 6 and 7 expect version 4. Any other
        // generator is rejected.
        if (generatorVersion == 8) {
            return 5;
        }
        if (generatorVersion == 6 || generatorVersion == 7) {
            return 4;
        }
        throw new IllegalArgumentException("regional plan replay requires a supported C3 generator identity");
    }

    private static boolean usesFrozenLegacyC3Assets(int generatorVersion) {
        return generatorVersion == 6 || generatorVersion == 7;
    }

    /** Rebuilds one replay catalog per regional zone and checks it against the current asset hash. */
    private static Map<MacroZone, C3LocalPlaceCatalog> c3ReplayCatalogs(WorldBlueprintV3 authority,
            RuntimeAssetCatalog.Snapshot assets) {
        // One catalog is built per zone. A repeated zone or an asset hash that differs from the
        // current snapshot rejects the whole set.
        var catalogs = new LinkedHashMap<MacroZone, C3LocalPlaceCatalog>();
        var expectedAssetHash = assetCatalogHash(assets);
        for (var plan : authority.regionalPlans()) {
            var catalog = C3LocalPlaceCatalog.createForReplay(
                    plan.planVersion(), authority.worldSeed(), plan.zone(), plan.locations(), assets);
            if (!catalog.assetCatalogHash().equals(expectedAssetHash)
                    || catalogs.put(plan.zone(), catalog) != null) {
                throw new IllegalStateException("C3 replay catalog differs from its regional authority");
            }
        }
        return Map.copyOf(catalogs);
    }

}
