/*
 * Turns a planning-stage V3 world blueprint into concrete cities, and checks that a persisted
 * fleet replays to exactly the same result. The prepare path first picks a natural-height source.
 * For each planned city it then either tries up to 64 seeded legacy layout variants or replays one
 * sealed C3 template from the regional plans. Every attempt goes through materializeCity, which
 * places the footprint, derives district and cell heights, builds the road graph and any bridge,
 * runs the structure builder and records a replay spec. Restore reruns that pipeline with
 * persisted origins and heights and demands equality; for generator version 8 it instead rebuilds
 * city plans from stored payloads and cross-checks them against sealed regional evidence.
 * PreparedFleet holds the index-aligned per-city results and derives the routing and final
 * blueprints from them.
 */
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
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.worldgen.v3.network.C3RegionalRoleSchedule;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalRouteAnchor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import java.util.Comparator;
import java.util.HashMap;
import net.minecraft.core.BlockPos;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.worldgen.road.profile.HalfBlockRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import java.util.Collection;
import java.util.Arrays;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;

/**
 * Turns V3 planning data into materialized cities and a routing blueprint.
 */
public final class WorldBlueprintV3CityMaterializer {

    /**
     * XORed into the world seed together with the zone progression index to derive each city's
     * settlement seed. For C3 fleets the city id hash and list index are mixed in as well. The
     * whole value then goes through CityWorldV3Math.mix64, so neighbouring zones and cities get
     * unrelated seeds.
     */
    private static final long SETTLEMENT_SALT = 6211413122324124748L;

    private static final long ROAD_CURVE_SALT = 6211413053872952901L;

    private static final long BRIDGE_SALT = 6211413049527059527L;

    /**
     * Margin in blocks added on every side of a legacy city's built bounds to form its certified
     * bounds. The expanded rectangle must still lie conservatively inside the city's own
     * macrozone, or materializeCity rejects the layout and the variant loop tries the next one.
     */
    private static final int CITY_TRANSITION_AND_PROTECTION = 208;

    /**
     * Margin used instead of the legacy one whenever the blueprint has regional plans. The
     * expanded rectangle is still stored as the city's certified bounds. A C3 city is not tested
     * against the zone topology; it is tested against its sealed local envelope.
     */
    private static final int C3_LOCATION_INLAND_HALO = 384;

    /**
     * Transition ring width passed to measureEarthwork for every terrain profile version except 6.
     * The ring's columns are charged at one third of the mean direct earthwork, so a wider ring
     * raises the cumulative total but never the maximum delta.
     */
    private static final int LEGACY_CITY_TERRAIN_TRANSITION_BLOCKS = 112;

    /**
     * Inclusive range of allowed district counts for a C3 location role. The compact constructor
     * rejects a minimum below 1, a maximum below the minimum and a maximum above 12, so every
     * range produced by c3DistrictRanges stays within 1..12.
     */
    static record DistrictRange(int minimum, int maximum) {
        DistrictRange {
            if (minimum < 1 || maximum < minimum || maximum > 12) {
                throw new IllegalArgumentException("invalid C3 district range");
            }
        }
    }

    /**
     * Number of layout variants a legacy city may try. The search starts at a seed-derived variant
     * and wraps modulo this value, so each variant is tried at most once per city and the worst
     * case runs the planner 64 times.
     */
    private static final int MAXIMUM_LAYOUT_VARIANTS = 64;

    private static final int C3_REPLAY_TEMPLATE_FIRST_AIR_Y = 64;

    /**
     * Transition ring width that measureEarthwork uses when the blueprint's terrain profile
     * version is 6; all other profiles use the legacy width.
     */
    private static final int C3_REPLAY_LOCAL_TRANSITION_BLOCKS = 48;

    private static final String C3_ROAD_MATERIAL = "minecraft:polished_andesite";

    /**
     * Supplies the first air Y of a world column inside a macrozone. Preparation binds it either
     * to the blueprint terrain sampler or to a caching view of the native oracle. Restoring a C3
     * fleet binds it to a view that always throws, so every height there must come from persisted
     * data.
     */
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    /** Site failure carrying the rejection reason reported for the C3 fleet. */
    private static final class C3SiteMaterializationFailure extends IllegalStateException {
        /**
         * Rejection category that prepareInternal hands to C3FleetMaterializationRejection when it
         * catches this failure in the C3 branch; the constructor guarantees it is never null.
         */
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

    /**
     * Everything one materializeCity call produces for a single city: the blueprint city spec, its
     * replay record, the terrain plan, the structure build result and at most one bridge.
     * prepareInternal splits these fields into parallel per-city lists, and restore compares them
     * against persisted values.
     */
    private record MaterializedCity(
            WorldBlueprintV3.CitySpec citySpec,
            WorldBlueprintV3.CityMaterializationSpec replay,
            CityPlan cityPlan,
            SettlementStructureBuilder.BuildResult build,
            List<WorldBlueprintV3.BridgeSpec> bridges) {

        private MaterializedCity {
            // Copies the bridge list, so later changes to the caller's list cannot alter the
            // record.
            bridges = List.copyOf(bridges);
        }
    }

    /**
     * Only static entry points are offered; no instance is ever created.
     */
    private WorldBlueprintV3CityMaterializer() {
    }

    /**
     * Entry point without a native terrain oracle. Generator version 8 blueprints are rejected
     * here, because current C3 materialization samples heights from that oracle. A null blueprint
     * is not caught here; it reaches prepareInternal, which fails on its null check.
     */
    public static PreparedFleet prepare(
            WorldBlueprintV3 planning,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            int seaLevel) {
        if (planning != null && planning.versions().generatorVersion() == 8) {
            throw new IllegalArgumentException("current C3 materialization requires the generator-native terrain oracle"); //$NON-NLS-1$
        }
        return prepare(planning, dimensionId, assets, seaLevel, null);
    }

    /**
     * Entry point without a transient catalog authority. When the blueprint has regional plans,
     * the C3 catalogs are rebuilt from the assets by c3ReplayCatalogs, and each one must hash to
     * the same asset catalog as the snapshot.
     */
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
        // Transient catalogs are accepted only for generator version 8. Any other version is
        // rejected before assets or terrain are touched.
        if (planning.versions().generatorVersion() != 8) {
            throw new IllegalArgumentException(
                    "transient catalog authority is valid only for a fresh current C3 fleet");
        }
        return prepareInternal(planning, dimensionId, assets, seaLevel, nativeTerrain, catalogAuthority);
    }

    /**
     * Shared body of the prepare overloads. It validates stage, versions and assets, then
     * materializes one city per planned reserve in list order. Cities named in outpost drafts get
     * primary-outpost receipts attached, after which the parallel lists are frozen and the routing
     * blueprint is derived. Any failure that escapes the per-city handling aborts the whole fleet,
     * so a partial fleet is never returned.
     */
    private static PreparedFleet prepareInternal(
            WorldBlueprintV3 planning,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            int seaLevel,
            TerrainOracle nativeTerrain,
            C3FleetCatalogAuthority catalogAuthority) {
        Objects.requireNonNull(planning, "V3 planning blueprint"); //$NON-NLS-1$
        Objects.requireNonNull(assets, "runtime assets"); //$NON-NLS-1$
        // Only PLANNING blueprints are materialized here; persisted final blueprints go through
        // restore instead.
        if (planning.stage() != WorldBlueprintV3.BlueprintStage.PLANNING) {
            throw new IllegalArgumentException("V3 city materialization requires PLANNING stage"); //$NON-NLS-1$
        }
        // A version 8 blueprint needs both its refined regional plans and the native oracle,
        // because its city heights come from the oracle rather than from the blueprint terrain
        // sampler.
        if (planning.versions().generatorVersion() == 8
                && (planning.regionalPlans().isEmpty() || nativeTerrain == null)) {
            throw new IllegalArgumentException(
                    "current C3 materialization requires a refined regional fleet and the generator-native terrain oracle"); //$NON-NLS-1$
        }
        if (dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException("V3 materialization dimension is required"); //$NON-NLS-1$
        }
        // Materialization needs a ready snapshot with at least one planner building and one
        // planner road. The snapshot's own blocking reasons are included in the error so the
        // missing assets can be found.
        if (!assets.materializationReady() || assets.plannerBuildings().isEmpty()
                || assets.plannerRoads().isEmpty()) {
            throw new IllegalStateException("V3 runtime assets are not materialization-ready: " //$NON-NLS-1$
                    + assets.materializationReadiness().blockingReasons());
        }
        // Layout versions supported by the frozen legacy catalog are materialized against adapted
        // assets. The asset hash below is taken after this swap, so it describes the catalog
        // actually used, and restore applies the same adaptation before comparing.
        if (FrozenLegacyCityAssetCatalog.supports(planning.versions().cityLayoutVersion())) {
            assets = FrozenLegacyCityAssetCatalog.adapt(
                    assets, planning.versions().cityLayoutVersion());
        }
        var config = assets.worldgenConfiguration();
        // The configured road profile must exist in the snapshot. Its absence fails the whole
        // fleet at once instead of failing each layout variant in turn.
        var roadProfile = assets.roadProfile(config.roadProfile()).orElseThrow(
                () -> new IllegalStateException("missing V3 road profile " + config.roadProfile())); //$NON-NLS-1$
        // Stored in every city's replay spec and compared again on restore, so any change to
        // building, road or profile assets after preparation makes that restore fail.
        var assetCatalogHash = assetCatalogHash(assets);
        NaturalHeightView natural;
        // Without regional plans, heights come from the blueprint terrain sampler. With them, the
        // native oracle is wrapped in a caching view that rejects water, lava, ocean and unstable
        // columns as site failures.
        if (planning.regionalPlans().isEmpty()) {
            var sampler = new WorldBlueprintTerrainSampler(planning, seaLevel);
            natural = sampler::naturalLandFirstAirY;
        } else {
            natural = nativeHeightView(Objects.requireNonNull(
                    nativeTerrain, "generator-native C3 terrain oracle")); //$NON-NLS-1$
        }
        // These lists stay index-aligned with planning.cities(): each loop iteration appends
        // exactly one entry to each list, or throws.
        var plans = new ArrayList<CityPlan>(planning.cities().size());
        var builds = new ArrayList<SettlementStructureBuilder.BuildResult>(planning.cities().size());
        var cities = new ArrayList<WorldBlueprintV3.CitySpec>(planning.cities().size());
        var replay = new ArrayList<WorldBlueprintV3.CityMaterializationSpec>(planning.cities().size());
        var bridges = new ArrayList<WorldBlueprintV3.BridgeSpec>();
        var primaryTraderOutposts = new ArrayList<WorldBlueprintV3.PrimaryTraderOutpostSpec>(
                planning.primaryTraderOutpostDrafts().size());
        // Outpost drafts keyed by outpost city id, in draft order. A second draft for the same
        // city is rejected, so each city receives at most one outpost receipt.
        var outpostDrafts = new LinkedHashMap<String, WorldBlueprintV3.PrimaryTraderOutpostDraft>();
        for (var draft : planning.primaryTraderOutpostDrafts()) {
            if (outpostDrafts.put(draft.outpostCityId(), draft) != null) {
                throw new IllegalStateException("duplicate primary-outpost draft city");
            }
        }
        // Counts each legacy attempt, whether it failed or not, plus one per C3 city.
        // PreparedFleet requires the count to be at least the number of cities, and finish stores
        // it in the blueprint diagnostics.
        var evaluatedVariants = 0;
        // One mixed value drives bridge placement. Bit 0 decides whether a single city gets a
        // bridge, bits from 8 up choose that city's index, and bits from 16 up choose an index
        // parity for terrain profiles other than version 3. Example: with bit 0 clear, five cities
        // and (int) (bridgeSelection >>> 8) equal to 12, city index 2 requests a bridge.
        var bridgeSelection = CityWorldV3Math.mix64(
                planning.worldSeed() ^ 0x56335f4252494447L);
        // For terrain profile versions other than 3, every city whose index parity equals
        // c1BridgeParity requests a bridge; parity 1 selects indices 1 and 3 of five. For version
        // 3, at most the single city picked by bridgeCityOrdinal does.
        var c1 = planning.versions().terrainProfileVersion() != 3;
        var bridgeCityOrdinal = (bridgeSelection & 1L) == 0L
                ? Math.floorMod((int) (bridgeSelection >>> 8), planning.cities().size())
                : -1;
        var c1BridgeParity = Math.floorMod((int) (bridgeSelection >>> 16), 2);
        // Regional plans switch the loop to C3 template replay. All of them must be plan version 5
        // and sealed, whatever the generator version.
        var dynamicNetwork = !planning.regionalPlans().isEmpty();
        if (dynamicNetwork
                && planning.regionalPlans().stream().anyMatch(
                        plan -> plan.planVersion() != 5 || !plan.sealed())) {
            throw new IllegalArgumentException(
                    "current C3 materialization requires a fully sealed v3 regional fleet");
        }
        // Legacy fleets need no catalogs. C3 fleets take them either from the supplied transient
        // authority or by rebuilding each zone's replay catalog from the assets; both paths check
        // the asset hash.
        var c3Catalogs = !dynamicNetwork ? Map.<MacroZone, C3LocalPlaceCatalog>of()
                : catalogAuthority == null
                        ? c3ReplayCatalogs(planning, assets)
                        : c3AuthorityCatalogs(planning, assetCatalogHash, catalogAuthority);
        // Legacy fleets try a bounded number of layout variants per city; C3 fleets replay their sealed template.
        for (int index = 0; index < planning.cities().size(); index++) {
            var reserve = planning.cities().get(index);
            // Legacy seeds depend only on the world seed, this salt and the zone progression
            // index. C3 seeds also mix in the city id hash and the list index, so several cities
            // sharing a zone receive different seeds.
            var settlementSeed = CityWorldV3Math.mix64(planning.worldSeed() ^ SETTLEMENT_SALT
                    ^ reserve.zone().progressionIndex() * -7046029254386353131L
                    ^ (!dynamicNetwork ? 0L
                            : reserve.id().hashCode() * -3335678366873096957L
                                    ^ index * -7723592293110705685L));
            MaterializedCity selected = null;
            var lastFailure = "none";
            if (!dynamicNetwork) {
                // Starting variant derived from the settlement seed. Variants then advance with
                // wraparound: a start of 62 tries 62, 63, 0, 1 and so on, until one succeeds or
                // all 64 have been tried.
                int firstVariant = Math.floorMod((int) CityWorldV3Math.mix64(settlementSeed), MAXIMUM_LAYOUT_VARIANTS);
                for (int attempt = 0; attempt < MAXIMUM_LAYOUT_VARIANTS; attempt++) {
                    int variant = Math.floorMod(firstVariant + attempt, MAXIMUM_LAYOUT_VARIANTS);
                    evaluatedVariants++;
                    // Planner and materializer failures are both swallowed here and only the
                    // latest message is kept. The city fails only after every variant has failed.
                    try {
                        var settlement = new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(settlementSeed, roadProfile,
                                assets.plannerRoads(), assets.plannerBuildings(), config::settlementRules,
                                variant, planning.versions().cityLayoutVersion()).plan();
                        // A bridge is requested by index parity for terrain profiles other than
                        // version 3, and by the single chosen ordinal for version 3. The persisted
                        // origin, persisted city and C3 replay are all absent during preparation,
                        // so heights are sampled fresh.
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
                // A C3 city gets exactly one attempt with its sealed template. The layout variant
                // recorded for it is the evidence's district count, not a variant index.
                var c3 = replayC3Template(planning, reserve, c3Catalogs);
                evaluatedVariants++;
                try {
                    selected = materializeCity(planning, reserve, c3.template().settlementPlan(),
                            c3.evidence().districtCount(), dimensionId, assets, assetCatalogHash,
                            natural, seaLevel, false, null, null, c3);
                } catch (C3SiteMaterializationFailure exception) {
                    // A site failure becomes a fleet rejection carrying the zone, city id,
                    // location ordinal, center, reason and message; any other exception propagates
                    // unchanged and aborts preparation.
                    throw new C3FleetMaterializationRejection(reserve.zone(), reserve.id(), c3.ordinal(),
                            reserve.center(), exception.reason(), exception.getMessage(), exception);
                }
            }
            // Reachable only when every legacy variant failed, since the C3 branch either assigns
            // a city or throws. The message includes the last recorded failure.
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
            // A city named by an outpost draft must have built a trader. Its current replay
            // payload supplies the terrain and build-metadata hashes captured into the outpost
            // receipt, so requireCurrent must accept the replay first.
            var outpostDraft = outpostDrafts.get(selected.citySpec().id());
            if (outpostDraft != null) {
                var trader = selected.replay().trader();
                if (trader == null) {
                    throw new IllegalStateException("primary-outpost TOTAL1 materialization lacks its trader");
                }
                var replayPayload = WorldBlueprintV3CityReplayPayload.requireCurrent(selected.replay());
                WorldBlueprintV3.PrimaryTraderRoadEdgeSpec exactRoad;
                try {
                    // A failure to profile the outpost road edge is reported as a gateway-profile
                    // rejection at location ordinal 1, with the city id in the message and the
                    // original exception as cause.
                    exactRoad = materializePrimaryTraderRoadEdge(outpostDraft.roadEdgeDraft());
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    throw new C3FleetMaterializationRejection(reserve.zone(), reserve.id(), 1, reserve.center(),
                            C3FleetMaterializationRejection.Reason.GATEWAY_PROFILE_UNSOLVABLE,
                            "C3_PRIMARY_OUTPOST_ROAD_PROFILE_UNSOLVABLE: city=" + reserve.id(), exception);
                }
                // captureFinal binds the draft to the final city spec, the trader UUID, the exact
                // road edge, the terrain hash of the payload's regions and the payload's
                // build-metadata hash.
                primaryTraderOutposts.add(
                        outpostDraft.captureFinal(
                                selected.citySpec(), trader.traderUuid(), exactRoad,
                                WorldBlueprintV3.PrimaryTraderOutpostExactReceipts.terrainHash(
                                        replayPayload.terrainRegions()), replayPayload.buildMetadataHash()));
            }
        }
        // Immutable snapshots shared by the outpost check, the routing blueprint and the returned
        // fleet, so all three see the same lists.
        var frozenCities = List.copyOf(cities);
        var frozenReplay = List.copyOf(replay);
        var frozenPlans = List.copyOf(plans);
        var frozenBuilds = List.copyOf(builds);
        var frozenBridges = List.copyOf(bridges);
        var frozenPrimaryTraderOutposts = List.copyOf(primaryTraderOutposts);
        // When drafts exist, the complete outpost set is validated against all cities and against
        // the spawn derived from the first city, the same spawn PreparedFleet and finish use.
        if (!planning.primaryTraderOutpostDrafts().isEmpty()) {
            WorldBlueprintV3.requirePrimaryTraderOutpostFleet(frozenCities, frozenPrimaryTraderOutposts,
                    PreparedFleet.spawn(frozenCities.getFirst()));
        }
        // Built from the first city's spawn, with every city's earthwork reset to the planning
        // value; PreparedFleet's constructor checks it again against the same cities and bridges.
        var routingBlueprint = PreparedFleet.createRoutingBlueprint(planning, frozenCities, frozenBridges);
        return new PreparedFleet(planning, frozenCities, frozenReplay, frozenPlans, frozenBuilds,
                frozenBridges, evaluatedVariants, frozenPrimaryTraderOutposts, routingBlueprint);
    }

    /**
     * Allowed district-count ranges for a C3 role at a given plot count; the plot count must lie
     * within the role's own minimum and maximum. Trader towns switch at 18 plots: 17 plots allow
     * only 2..5 districts, while 18 or more give 3..4 followed by 2..5. Capitals always get 4..7
     * followed by 6..12.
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

    /**
     * Locates the single regional location whose id equals the reserve id, and checks that plan,
     * location, catalog template and evidence agree on every identity field. It then rebuilds the
     * abstract city from the template and requires it to match the reserve. The returned replay is
     * what both materializeCity and requirePersistedC3Replay consume.
     */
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
        // Every plan must carry the plan version implied by the generator version and be sealed,
        // even plans that do not contain this city.
        for (var candidate : authority.regionalPlans()) {
            if (candidate.planVersion() != expectedPlanVersion || !candidate.sealed()) {
                throw new IllegalArgumentException("C3 template replay rejects an unsealed regional plan");
            }
            for (int index = 0; index < candidate.locations().size(); index++) {
                var current = candidate.locations().get(index);
                if (!current.id().equals(reserve.id())) {
                    continue;
                }
                // A city id found in two locations, whether in one plan or in different plans, is
                // rejected instead of being resolved by order.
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
        // The reserve must match its sealed location: same world seed, same zone and center, a
        // trader exactly when the trader role is not NONE, and a future large POI socket exactly
        // for capitals.
        if (plan.worldSeed() != authority.worldSeed()
                || plan.zone() != reserve.zone()
                || location.center().x() != reserve.center().x()
                || location.center().z() != reserve.center().z()
                || (location.traderRole() != RegionalSettlementPlan.TraderRole.NONE) != (reserve.traderCount() == 1)
                || reserve.hasFutureLargePoiSocket() != (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)) {
            throw new IllegalStateException("C3 abstract city differs from its sealed regional location " + reserve.id());
        }
        // Throws NullPointerException, naming the zone, when no catalog was built for the plan's
        // zone.
        var catalog = Objects.requireNonNull(catalogs.get(plan.zone()),
                "C3 replay catalog for " + plan.zone().serializedName()); //$NON-NLS-1$
        // The catalog replays the template by the location's ordinal within its plan, so the
        // ordinal found above must be the sealed one.
        var template = catalog.replay(ordinal, location);
        var evidence = location.localLayoutEvidence().orElseThrow(() ->
                new IllegalStateException("C3 location lacks local-layout evidence " + reserve.id()));
        // Template identity, evidence, gateway, envelope and both asset hashes must all equal the
        // sealed location and the catalog. Any difference means the template no longer reproduces
        // what was sealed.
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
        // Plan version 5 reserves ordinal 1 for the primary trader outpost, and the template
        // planner's own classification of the template must agree.
        final var primaryTrader = plan.planVersion() == 5 && ordinal == 1;
        if (primaryTrader != C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(template)) {
            throw new IllegalStateException(
                    "C3 TOTAL1 projection identity drifted: city=" + reserve.id());
        }
        // Outpost templates, version 4 plans and all other plans each use their own abstract-city
        // projection.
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
        // Generator version 8 expects plan version 5, versions 6 and 7 expect plan version 4, and
        // any other generator version throws.
        if (generatorVersion == 8) {
            return 5;
        }
        if (generatorVersion == 6 || generatorVersion == 7) {
            return 4;
        }
        throw new IllegalArgumentException("regional plan replay requires a supported C3 generator identity");
    }

    /**
     * Generator versions 6 and 7 restore against the frozen legacy C3 asset adaptation, unless the
     * layout version already uses the frozen legacy catalog.
     */
    private static boolean usesFrozenLegacyC3Assets(int generatorVersion) {
        return generatorVersion == 6 || generatorVersion == 7;
    }

    /** Rebuilds one replay catalog per regional zone and checks it against the current asset hash. */
    private static Map<MacroZone, C3LocalPlaceCatalog> c3ReplayCatalogs(WorldBlueprintV3 authority,
            RuntimeAssetCatalog.Snapshot assets) {
        // One replay catalog per regional plan, keyed by zone in plan order. A catalog whose asset
        // hash differs from the current assets, or a second plan for an already seen zone, fails
        // the whole rebuild.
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

    /**
     * Result of restore: the blueprint itself plus index-aligned city plans and builds. Primary
     * outposts are filled only on the generator version 8 path.
     */
    public record RestoredFleet(WorldBlueprintV3 blueprint, List<CityPlan> cityPlans,
            List<SettlementStructureBuilder.BuildResult> builds,
            List<RestoredPrimaryTraderOutpost> primaryTraderOutposts) {
        /**
         * Used by the non-version-8 restore path, which restores no primary outposts.
         */
        public RestoredFleet(WorldBlueprintV3 blueprint, List<CityPlan> cityPlans,
                List<SettlementStructureBuilder.BuildResult> builds) {
            this(blueprint, cityPlans, builds, List.of());
        }

        /**
         * Copies the lists so the record is immutable, and treats a null outpost list as empty.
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
     * What a version 8 restore knows about a city from the regional fleet: its zone, its ordinal
     * inside that zone's plan, the sealed location and that location's layout evidence.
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
     * Accepts transient catalogs only if they share the fleet's seed and asset hash, and the plans
     * are exactly one per macrozone in progression order, each sealed at version 5 with the
     * fleet's seed. Each zone's catalog must also match and support at least as many targets as
     * its plan has locations.
     */
    private static Map<MacroZone, C3LocalPlaceCatalog> c3AuthorityCatalogs(WorldBlueprintV3 authority,
            String assetCatalogHash, C3FleetCatalogAuthority transientAuthority) {
        Objects.requireNonNull(transientAuthority, "transient C3 fleet catalog authority");
        List<RegionalSettlementPlan> regionalPlans = authority.regionalPlans();
        if (authority.worldSeed() != transientAuthority.worldSeed()
                || !assetCatalogHash.equals(transientAuthority.assetCatalogHash())) {
            throw new IllegalStateException("C3 transient catalog authority differs from the fleet seed or assets");
        }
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
     * Requires a persisted C3 replay spec to equal what the sealed template yields now: city id,
     * name-based city UUID, settlement UUID, evidence seed, district count as layout variant,
     * layout version, asset and plan hashes, world origin and sorted building specs.
     */
    private static void requirePersistedC3Replay(WorldBlueprintV3.CityMaterializationSpec expected,
            C3TemplateReplay actual) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = actual.template();
        LocalLayoutEvidence evidence = actual.evidence();
        WorldBlueprintV3.Point actualOrigin = actual.worldOrigin();
        // Uses the same name-based UUID construction as materializeCity, from the plan's world
        // seed and the location id, so persisted and recomputed ids agree whenever both seeds
        // agree.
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
     * Restores a final blueprint. Version 8 fleets are rebuilt from persisted payloads. Older
     * fleets rerun the planner or template replay, then materializeCity with persisted origins,
     * heights and road graphs; every city must reproduce its stored replay spec, city spec and
     * bridges exactly.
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
        // Frozen legacy layout adaptation takes precedence; the legacy C3 adaptation applies only
        // to generator versions 6 and 7 whose layout version the frozen catalog does not support.
        if (FrozenLegacyCityAssetCatalog.supports(authority.versions().cityLayoutVersion())) {
            assets = FrozenLegacyCityAssetCatalog.adapt(assets,
                    authority.versions().cityLayoutVersion());
        } else if (usesFrozenLegacyC3Assets(authority.versions().generatorVersion())) {
            assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        }
        // The -1 is never compared, because the plan check below runs only for C3 fleets.
        int expectedPlanVersion = c3 ? expectedC3RegionalPlanVersion(authority) : -1;
        if (c3 && (authority.regionalPlans().isEmpty()
                || authority.regionalPlans().stream().anyMatch(plan -> plan.planVersion()
                        != expectedPlanVersion || !plan.sealed()))) {
            throw new IllegalArgumentException(
                    "C3 restore requires the identity-matched sealed regional fleet");
        }
        // Replay catalogs are rebuilt only for C3 fleets, after asset adaptation, and each must
        // match the adapted asset hash.
        Map<MacroZone, C3LocalPlaceCatalog> c3Catalogs = c3
                ? c3ReplayCatalogs(authority, assets)
                : Map.of();
        String assetCatalogHash = assetCatalogHash(assets);
        ArrayList<CityPlan> plans = new ArrayList<>(authority.cities().size());
        ArrayList<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(authority.cities().size());
        for (int index = 0; index < authority.cities().size(); index++) {
            // Persisted materializations are read at the same index as their cities.
            WorldBlueprintV3.CityMaterializationSpec replay = authority.cityMaterializations().get(index);
            // A changed asset catalog makes restore fail for this city before any planning work is
            // done.
            if (!replay.assetCatalogHash().equals(assetCatalogHash)) {
                throw new IllegalStateException("persisted V3 asset catalog hash differs; city=" + replay.cityId());
            }
            C3TemplateReplay c3Replay = null;
            SettlementPlan settlement;
            // Legacy cities rerun the frozen planner with the persisted seed, layout variant and
            // layout version, which must yield the same plan as at preparation.
            if (authority.regionalPlans().isEmpty()) {
                RuntimeWorldgenConfiguration configuration = assets.worldgenConfiguration();
                RoadModels.RoadProfile profile = assets.roadProfile(configuration.roadProfile()).orElseThrow();
                settlement = new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(
                        replay.settlementSeed(), profile, assets.plannerRoads(), assets.plannerBuildings(),
                        configuration::settlementRules, replay.layoutVariant(), replay.layoutVersion()).plan();
            } else {
                // C3 cities replay their sealed template, and the persisted replay spec must match
                // it before materialization begins.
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
            // The bridge flag is true when any persisted bridge names this city. For a C3 city
            // that flag makes materializeCity throw, because sealed templates carry no bridges.
            MaterializedCity actual = materializeCity(authority, spec, settlement, layoutVariant,
                    dimension, assets, assetCatalogHash, heightView,
                    seaLevel,
                    authority.bridges().stream().anyMatch(bridge -> bridge.cityId().equals(replay.cityId())),
                    replay.worldOrigin(), authority.cities().get(index), c3Replay);
            // This city's persisted bridges, in blueprint order, which the rebuilt bridges must
            // equal element by element.
            List<WorldBlueprintV3.BridgeSpec> expectedBridges = authority.bridges().stream()
                    .filter(bridge -> bridge.cityId().equals(replay.cityId()))
                    .toList();
            // On any mismatch the message reports each sub-comparison and both official access
            // paths, to show which part drifted.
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
        // Non-version-8 restores carry no primary outposts.
        return new RestoredFleet(authority, List.copyOf(plans), List.copyOf(builds));
    }

    /**
     * Restores a generator version 8 fleet without rerunning the planner. Persisted payloads are
     * checked against the sealed regional fleet and the outpost receipts, turned back into city
     * plans, and then built again. Each build's POIs, trader and settlement record must match the
     * payload exactly.
     */
    private static RestoredFleet restoreCurrentV8FromReplay(WorldBlueprintV3 authority, String dimension,
            RuntimeAssetCatalog.Snapshot assets) {
        // Requires the exact blueprint id and layout version 8 that this format is recorded under.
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
        // Maps every sealed location id to its regional authority and requires a one-to-one match
        // with the city ids.
        Map<String, V8RegionalReplayAuthority> regionalAuthorities =
                requireCurrentV8RegionalFleet(authority);
        // City ids, city UUIDs, settlement UUIDs and trader UUIDs must each be unique across all
        // materializations.
        requireUniqueV8ReplayIds(authority.cityMaterializations());
        List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primaryTraderOutposts =
                authority.primaryTraderOutposts();
        WorldBlueprintV3.requirePrimaryTraderOutpostFleet(authority.cities(), primaryTraderOutposts,
                authority.startSpawn());
        // City id to list index; the same index serves as the materialization index and the build
        // index of each outpost.
        LinkedHashMap<String, Integer> buildIndexByCityId = new LinkedHashMap<>();
        for (int index = 0; index < authority.cities().size(); index++) {
            buildIndexByCityId.put(authority.cities().get(index).id(), index);
        }
        ArrayList<RestoredPrimaryTraderOutpost> restoredPrimaryTraderOutposts =
                new ArrayList<>(primaryTraderOutposts.size());
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec primaryTraderOutpost
                : primaryTraderOutposts) {
            Integer owningIndex = buildIndexByCityId.get(primaryTraderOutpost.identity()
                    .owningCityId());
            Integer outpostIndex = buildIndexByCityId.get(primaryTraderOutpost.identity()
                    .outpostCityId());
            // Both the owning city and the outpost city named by an outpost must be cities of this
            // blueprint.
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
            // The outpost's regional location must be ordinal 1, and the persisted trader UUID
            // must equal the one in the outpost identity.
            if (outpostRegional == null || outpostRegional.ordinal() != 1
                    || outpostReplay.trader() == null
                    || !primaryTraderOutpost.identity().traderUuid()
                            .equals(outpostReplay.trader().traderUuid())) {
                throw new IllegalStateException(
                        "current-v8 primary outpost differs from its TOTAL1 trader build");
            }
            // Payload, outpost binding and replay binding are all checked before the outpost is
            // recorded.
            outpostPayload.requireCity(authority.worldSeed(), outpostSpec, outpostReplay);
            requireCurrentV8PrimaryTraderOutpostBinding(owningCity, outpostSpec,
                    authority.startSpawn(), primaryTraderOutpost);
            requireCurrentV8PrimaryTraderOutpostReplayBinding(primaryTraderOutpost,
                    outpostReplay, outpostPayload, outpostRegional);
            restoredPrimaryTraderOutposts.add(restorePinnedPrimaryTraderOutpost(
                    primaryTraderOutpost, outpostSpec, outpostIndex, dimension));
        }
        // Each city's payload is validated and bound to its regional authority before its plan is
        // restored. All plans are restored before any structure is built.
        ArrayList<CityPlan> plans = new ArrayList<>(authority.cities().size());
        ArrayList<WorldBlueprintV3CityReplayPayload> payloads = new ArrayList<>(authority.cities().size());
        for (int index = 0; index < authority.cities().size(); index++) {
            WorldBlueprintV3.CitySpec city = authority.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay = authority.cityMaterializations().get(index);
            // A changed asset catalog stops restore for this city before its payload is read.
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
        // Builds every restored plan and checks the result against the payload's build metadata,
        // and against the settlement buildings by index.
        ArrayList<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(plans.size());
        for (int index = 0; index < plans.size(); index++) {
            CityPlan plan = plans.get(index);
            WorldBlueprintV3.CitySpec city = authority.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay = authority.cityMaterializations().get(index);
            SettlementStructureBuilder.BuildResult build = new SettlementStructureBuilder().build(
                    plan, dimension, assets);
            payloads.get(index).requireBuildMetadata(build);
            SettlementPlan settlement = plan.settlementPlan();
            // POIs and buildings are paired by index, so their counts must match.
            if (build.pois().size() != settlement.buildings().size()) {
                throw new IllegalStateException(
                        "current-v8 replay produced no exact building mapping; city=" + replay.cityId());
            }
            int traderIndex = -1;
            // Each POI must carry the settlement id, asset id, dimension, rotation, mirror flag
            // and placement seed of the building at the same index. At most one POI may have a
            // trader anchor.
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
            // Rebuilds the trader spec from the trader POI the same way materializeCity does, so
            // it can be compared with the persisted spec by equals.
            WorldBlueprintV3.TraderSpec actualTrader = null;
            if (traderIndex >= 0) {
                PoiRecord traderPoi = build.pois().get(traderIndex);
                BuildingPlacement placement = settlement.buildings().get(traderIndex);
                WorldPoint anchor = traderPoi.traderAnchor().position();
                actualTrader = new WorldBlueprintV3.TraderSpec(traderPoi.poiUuid().toString(),
                        placement.buildingAssetId(), placement.plot().id(),
                        new WorldBlueprintV3.Point(anchor.x(), anchor.z()), anchor.y());
            }
            // Trader spec, trader count and the build's settlement record (UUID, seed, dimension,
            // POI order and trader POI UUID) must all agree with the payload's settlement.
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
     * Horizontal gateway length in blocks; it enters the template hash text, so changing it
     * changes every expected version 8 template hash.
     */
    private static final int C3_GATEWAY_HORIZONTAL_BLOCKS = 48;

    /**
     * Checks a persisted primary outpost against its owning city and outpost city: ids, zones, a
     * trader UUID already in canonical text form, a gateway on the owner's edge for the CITY_EDGE
     * tier, bounds, entrance, trader count, road edge ids and gap, vehicle eligibility, every
     * sub-record present and a known receipt status. Geometry is then checked against the spawn.
     */
    static void requireCurrentV8PrimaryTraderOutpostBinding(
            WorldBlueprintV3.CitySpec owner,
            WorldBlueprintV3.CitySpec outpostCity,
            WorldBlueprintV3.SpawnSpec startSpawn,
            WorldBlueprintV3.PrimaryTraderOutpostSpec outpost) {
        owner = Objects.requireNonNull(owner, "current-v8 primary outpost owner");
        outpostCity = Objects.requireNonNull(outpostCity, "current-v8 primary outpost CitySpec");
        startSpawn = Objects.requireNonNull(startSpawn, "current-v8 primary outpost spawn");
        outpost = Objects.requireNonNull(outpost, "current-v8 primary outpost authority");
        if (!outpost.identity().outpostCityId().equals(outpostCity.id())
                || !outpost.identity().owningCityId().equals(owner.id())
                || outpost.identity().zone() != owner.zone()
                || outpost.identity().zone() != outpostCity.zone()
                || !UUID.fromString(outpost.identity().traderUuid()).toString()
                        .equals(outpost.identity().traderUuid())
                || (outpost.gatewaySelectionTier()
                        == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                        && !owner.builtBounds().onEdge(outpost.cityTraderGateway().point()))
                || !outpostCity.builtBounds().equals(outpost.builtBounds())
                || !outpostCity.officialEntrance().equals(outpost.entrance())
                || outpostCity.traderCount() != 1
                || !outpost.roadEdge().owningCityId().equals(owner.id())
                || !outpost.roadEdge().outpostCityId().equals(outpostCity.id())
                || outpost.roadEdge().shortestBoundsGapBlocks()
                        != owner.builtBounds().gap(outpost.builtBounds())
                || !outpost.roadEdge().vehicleEligible()
                || outpost.cityTraderGateway() == null
                || outpost.reservedOutpostEnvelope() == null
                || outpost.roadEdge().gatewayRoadEnvelope() == null
                || outpost.entrance() == null
                || outpost.gateway() == null
                || outpost.templateBinding() == null
                || outpost.exactReceipts() == null
                || outpost.exactReceipts().status()
                        == WorldBlueprintV3.PrimaryTraderOutpostExactReceiptStatus.UNKNOWN) {
            throw new IllegalArgumentException(
                    "current-v8 primary outpost binding differs from FINAL CitySpec");
        }
        // Geometry of owner, outpost and spawn is checked separately once the identity fields
        // agree.
        WorldBlueprintV3.requirePrimaryTraderOutpostGeometry(
                owner, outpostCity, startSpawn, outpost);
    }

    /**
     * Ties the outpost receipts to the version 8 replay: ordinal and id, PRIMARY trader role,
     * trader UUID, asset and template hashes, gateway and envelope, the envelope certificate hash
     * as hydrology hash, terrain and build-metadata hashes from the payload, and the road edge
     * hash.
     */
    private static void requireCurrentV8PrimaryTraderOutpostReplayBinding(
            WorldBlueprintV3.PrimaryTraderOutpostSpec outpost,
            WorldBlueprintV3.CityMaterializationSpec materialization,
            WorldBlueprintV3CityReplayPayload payload,
            V8RegionalReplayAuthority regional) {
        RegionalSettlementPlan.Location location = regional.location();
        LocalLayoutEvidence evidence = regional.evidence();
        LocalEnvelopeCertificate certificate = location.localEnvelopeCertificate().orElseThrow();
        if (regional.ordinal() != outpost.identity().totalPlaceOrdinal()
                || !location.id().equals(outpost.identity().outpostCityId())
                || location.traderRole() != RegionalSettlementPlan.TraderRole.PRIMARY
                || materialization.trader() == null
                || !materialization.trader().traderUuid().equals(outpost.identity().traderUuid())
                || !materialization.assetCatalogHash()
                        .equals(outpost.templateBinding().assetCatalogHash())
                || !evidence.templateHash().equals(outpost.templateBinding().templateHash())
                || !location.gateway().orElseThrow().equals(outpost.gateway())
                || !location.localPlaceEnvelope().orElseThrow()
                        .equals(outpost.reservedOutpostEnvelope())
                || !certificate.certificateHash().equals(outpost.exactReceipts().hydrologyHash())
                || !WorldBlueprintV3.PrimaryTraderOutpostExactReceipts.terrainHash(
                        payload.terrainRegions()).equals(outpost.exactReceipts().terrainHash())
                || !payload.buildMetadataHash().equals(outpost.exactReceipts().buildMetadataHash())
                || !outpost.roadEdge().edgeHash().equals(outpost.exactReceipts().roadEdgeHash())) {
            throw new IllegalStateException(
                    "current-v8 primary outpost differs from its replay payload or receipts");
        }
    }

    /**
     * Validates the outpost's city binding, a non-negative build index and a non-blank dimension
     * before creating the restored outpost record.
     */
    static RestoredPrimaryTraderOutpost restorePinnedPrimaryTraderOutpost(
            WorldBlueprintV3.PrimaryTraderOutpostSpec outpost,
            WorldBlueprintV3.CitySpec outpostCity,
            int cityBuildIndex,
            String dimensionId) {
        outpost = Objects.requireNonNull(outpost, "pinned primary outpost authority");
        outpostCity = Objects.requireNonNull(outpostCity, "pinned primary outpost CitySpec");
        if (!outpost.identity().outpostCityId().equals(outpostCity.id())
                || cityBuildIndex < 0
                || dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException(
                    "pinned primary outpost does not resolve an existing city build");
        }
        return new RestoredPrimaryTraderOutpost(
                outpost, outpostCity, cityBuildIndex, dimensionId);
    }

    /**
     * Requires one regional plan per macrozone in progression order, each at version 5 with the
     * blueprint's seed and sealed, and every location sealed with layout evidence. Location ids
     * must be unique across plans, and as a set must equal the unique city ids.
     */
    private static Map<String, V8RegionalReplayAuthority> requireCurrentV8RegionalFleet(
            WorldBlueprintV3 persisted) {
        List<RegionalSettlementPlan> regionalPlans = persisted.regionalPlans();
        List<MacroZone> progression = MacroZone.progressionOrder();
        if (regionalPlans.size() != progression.size()
                || !regionalPlans.stream().map(RegionalSettlementPlan::zone).toList()
                        .equals(progression)) {
            throw new IllegalStateException(
                    "current-v8 replay requires five ordered regional plans");
        }
        LinkedHashMap<String, V8RegionalReplayAuthority> authorities = new LinkedHashMap<>();
        for (RegionalSettlementPlan plan : regionalPlans) {
            if (plan.planVersion() != 5
                    || plan.worldSeed() != persisted.worldSeed()
                    || !plan.sealed()) {
                throw new IllegalStateException(
                        "current-v8 replay regional plan is not the sealed current authority: "
                                + plan.zone());
            }
            for (int ordinal = 0; ordinal < plan.locations().size(); ordinal++) {
                RegionalSettlementPlan.Location location = plan.locations().get(ordinal);
                LocalLayoutEvidence evidence = location.localLayoutEvidence().orElseThrow(() ->
                        new IllegalStateException(
                                "current-v8 replay location lacks local-layout evidence: "
                                        + location.id()));
                if (!location.sealed()) {
                    throw new IllegalStateException(
                            "current-v8 replay location is not fully sealed: " + location.id());
                }
                V8RegionalReplayAuthority previous = authorities.put(location.id(),
                        new V8RegionalReplayAuthority(plan.zone(), ordinal, location, evidence));
                if (previous != null) {
                    throw new IllegalStateException(
                            "current-v8 replay repeats a regional city id: " + location.id());
                }
            }
        }
        Set<String> cityIds = persisted.cities().stream()
                .map(WorldBlueprintV3.CitySpec::id).collect(Collectors.toSet());
        // A duplicate city id shrinks the set and fails the size test; the key-set test then
        // demands exactly the same ids on both sides.
        if (cityIds.size() != persisted.cities().size() || !authorities.keySet().equals(cityIds)) {
            throw new IllegalStateException(
                    "current-v8 replay regional locations and FINAL cities are not bijective");
        }
        return Map.copyOf(authorities);
    }

    /**
     * Rejects the first repeated city id, city UUID, settlement UUID or trader UUID.
     * Materializations without a trader are skipped for the last check.
     */
    static void requireUniqueV8ReplayIds(
            List<WorldBlueprintV3.CityMaterializationSpec> materializations) {
        Objects.requireNonNull(materializations, "current-v8 replay materializations");
        HashSet<String> cityIds = new HashSet<>();
        HashSet<String> cityUuids = new HashSet<>();
        HashSet<String> settlementUuids = new HashSet<>();
        HashSet<String> traderUuids = new HashSet<>();
        for (WorldBlueprintV3.CityMaterializationSpec materialization : materializations) {
            Objects.requireNonNull(materialization, "current-v8 replay materialization");
            if (!cityIds.add(materialization.cityId())) {
                throw new IllegalStateException(
                        "current-v8 replay repeats a city id: " + materialization.cityId());
            }
            if (!cityUuids.add(materialization.cityUuid())) {
                throw new IllegalStateException(
                        "current-v8 replay repeats a city UUID: " + materialization.cityUuid());
            }
            if (!settlementUuids.add(materialization.settlementUuid())) {
                throw new IllegalStateException(
                        "current-v8 replay repeats a settlement UUID: "
                                + materialization.settlementUuid());
            }
            if (materialization.trader() != null
                    && !traderUuids.add(materialization.trader().traderUuid())) {
                throw new IllegalStateException(
                        "current-v8 replay repeats a trader UUID: "
                                + materialization.trader().traderUuid());
            }
        }
    }

    /**
     * Recomputes what a version 8 city must look like from its sealed location and evidence:
     * gateway point and direction, entrance, settlement size and id, world origin, plan hash,
     * layout variant ordinal, template hash and local road graph hash. The city spec,
     * materialization and payload settlement must match all of them, and the envelope and gateway
     * road heights are checked last.
     */
    private static void requireCurrentV8RegionalBinding(
            long worldSeed,
            WorldBlueprintV3.CitySpec city,
            WorldBlueprintV3.CityMaterializationSpec materialization,
            WorldBlueprintV3CityReplayPayload payload,
            V8RegionalReplayAuthority regional) {
        RegionalSettlementPlan.Location location = regional.location();
        LocalLayoutEvidence evidence = regional.evidence();
        SettlementPlan settlement = payload.settlementPlan();
        LocalPlaceGateway exactGateway = location.gateway().orElseThrow();
        RegionalRouteAnchor routeAnchor = location.routeAnchor().orElseThrow();
        // Gateway world point is the location center plus the gateway's relative point; center
        // (100, -40) with relative (12, 0) gives (112, -40). addExact throws on overflow.
        WorldBlueprintV3.Point expectedGatewayPoint = new WorldBlueprintV3.Point(
                Math.addExact(location.center().x(), exactGateway.relativePoint().x()),
                Math.addExact(location.center().z(), exactGateway.relativePoint().z()));
        // Converts the gateway's outward direction into the blueprint direction with the same
        // name.
        WorldBlueprintV3.Direction expectedGatewayOutward = switch (exactGateway.outward()) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
        WorldBlueprintV3.EntranceSpec expectedEntrance = new WorldBlueprintV3.EntranceSpec(
                expectedGatewayPoint, expectedGatewayOutward, expectedGatewayOutward.axis());
        int districtCount = city.districts().size();
        int plotCount = city.districts().stream().mapToInt(district -> district.plots().size()).sum();
        boolean traderRequired = location.traderRole() != RegionalSettlementPlan.TraderRole.NONE;
        // A primary outpost is a HAMLET with a PRIMARY trader role at a total ordinal that
        // C3RegionalRoleSchedule marks as the outpost for plan version 5.
        boolean primaryTraderOutpost = C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(
                        5, regional.zone(), regional.ordinal())
                && location.role() == RegionalSettlementPlan.LocationRole.HAMLET
                && location.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY;
        // Outposts are sized as towns despite their hamlet role. Other roles map capital to city,
        // hamlet to outpost and every remaining role to town.
        SettlementSize expectedSize = primaryTraderOutpost ? SettlementSize.TOWN : switch (location.role()) {
            case CAPITAL -> SettlementSize.CITY;
            case TRADER_TOWN, SMALL_TOWN, VILLAGE -> SettlementSize.TOWN;
            case HAMLET -> SettlementSize.OUTPOST;
        };
        // The settlement id is derived from the layout seed and the expected size, so a wrong size
        // also shows up as a wrong id.
        UUID expectedSettlementId = SettlementPlan.deterministicId(
                evidence.layoutSeed(), expectedSize);
        WorldBlueprintV3.Point expectedOrigin = new WorldBlueprintV3.Point(
                Math.addExact(location.center().x(), evidence.worldOriginOffset().x()),
                Math.addExact(location.center().z(), evidence.worldOriginOffset().z()));
        String planHash = settlementPlanHash(settlement);
        String expectedRoleNote = "C3 local layout role=" + location.role().serializedName();
        // Decoded from the evidence's variant string; -1 marks an unrecognized name and fails the
        // check below.
        int layoutVariantOrdinal = currentV8LayoutVariantOrdinal(
                evidence.layoutVariant(), location, districtCount, primaryTraderOutpost);
        // Recomputed from the same fields the template hash was sealed from, using this city's
        // future-socket flag.
        String expectedTemplateHash = currentV8TemplateHash(
                worldSeed, regional, layoutVariantOrdinal, city);
        if (!location.id().equals(city.id())
                || !location.id().equals(materialization.cityId())
                || regional.zone() != city.zone()
                || !city.center().equals(new WorldBlueprintV3.Point(
                        location.center().x(), location.center().z()))
                || city.baseY() != location.surfaceY()
                || location.plotCount() != plotCount
                || plotCount != settlement.buildings().size()
                || plotCount != materialization.buildings().size()
                || traderRequired != (city.traderCount() == 1)
                || traderRequired != (materialization.trader() != null)
                || city.hasFutureLargePoiSocket()
                        != (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)
                || settlement.requestedSize() != expectedSize
                || settlement.actualSize() != expectedSize
                || !settlement.notes().contains(expectedRoleNote)
                || !settlement.settlementId().equals(expectedSettlementId)
                || !settlement.settlementId().toString().equals(materialization.settlementUuid())
                || settlement.seed() != evidence.layoutSeed()
                || settlement.seed() != materialization.settlementSeed()
                || evidence.layoutVersion() != materialization.layoutVersion()
                || evidence.layoutVersion() != settlement.materializedLayoutVersion()
                || evidence.districtCount() != districtCount
                || districtCount != materialization.layoutVariant()
                || districtCount != settlement.cityLayout().districts().size()
                || layoutVariantOrdinal < 0
                || !evidence.assetCatalogHash().equals(materialization.assetCatalogHash())
                || !evidence.settlementPlanHash().equals(planHash)
                || !evidence.settlementPlanHash().equals(materialization.settlementPlanHash())
                || !evidence.templateHash().equals(expectedTemplateHash)
                || !expectedOrigin.equals(materialization.worldOrigin())
                || !expectedEntrance.equals(city.officialEntrance())
                || routeAnchor.worldPoint().x() != expectedGatewayPoint.x()
                || routeAnchor.worldPoint().z() != expectedGatewayPoint.z()
                || !evidence.localRoadGraphHash().equals(
                        currentV8LocalRoadGraphHash(city, location.center()))) {
            throw new IllegalStateException(
                    "current-v8 FINAL city differs from sealed regional evidence: city="
                            + city.id()
                            + "; world_seed=" + worldSeed
                            + "; layout_variant_ordinal=" + layoutVariantOrdinal
                            + "; evidence_template_hash=" + evidence.templateHash()
                            + "; expected_template_hash=" + expectedTemplateHash
                            + "; evidence_road_hash=" + evidence.localRoadGraphHash()
                            + "; expected_road_hash=" + currentV8LocalRoadGraphHash(
                                    city, location.center())
                            + "; evidence_plan_hash=" + evidence.settlementPlanHash()
                            + "; actual_plan_hash=" + planHash
                            + "; expected_origin=" + expectedOrigin
                            + "; actual_origin=" + materialization.worldOrigin()
                            + "; expected_entrance=" + expectedEntrance
                            + "; actual_entrance=" + city.officialEntrance()
                            + "; expected_size=" + expectedSize
                            + "; requested_size=" + settlement.requestedSize()
                            + "; actual_size=" + settlement.actualSize()
                            + "; location_id=" + location.id()
                            + "; materialization_id=" + materialization.cityId()
                            + "; location_center=" + location.center()
                            + "; city_center=" + city.center()
                            + "; location_y=" + location.surfaceY()
                            + "; city_y=" + city.baseY()
                            + "; location_plots=" + location.plotCount()
                            + "; city_plots=" + plotCount
                            + "; settlement_plots=" + settlement.plots().size()
                            + "; settlement_buildings=" + settlement.buildings().size()
                            + "; replay_buildings=" + materialization.buildings().size()
                            + "; trader_required=" + traderRequired
                            + "; city_traders=" + city.traderCount()
                            + "; replay_trader=" + (materialization.trader() != null)
                            + "; city_future_socket=" + city.hasFutureLargePoiSocket()
                            + "; expected_future_socket="
                            + (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)
                            + "; expected_role_note=" + expectedRoleNote
                            + "; settlement_notes=" + settlement.notes()
                            + "; expected_settlement_id=" + expectedSettlementId
                            + "; settlement_id=" + settlement.settlementId()
                            + "; replay_settlement_id=" + materialization.settlementUuid()
                            + "; evidence_seed=" + evidence.layoutSeed()
                            + "; settlement_seed=" + settlement.seed()
                            + "; replay_seed=" + materialization.settlementSeed()
                            + "; evidence_layout_version=" + evidence.layoutVersion()
                            + "; settlement_layout_version="
                            + settlement.materializedLayoutVersion()
                            + "; replay_layout_version=" + materialization.layoutVersion()
                            + "; evidence_districts=" + evidence.districtCount()
                            + "; city_districts=" + districtCount
                            + "; replay_layout_variant=" + materialization.layoutVariant()
                            + "; settlement_districts=" + settlement.cityLayout().districts().size()
                            + "; evidence_assets=" + evidence.assetCatalogHash()
                            + "; replay_assets=" + materialization.assetCatalogHash()
                            + "; route_anchor=" + routeAnchor.worldPoint()
                            + "; expected_gateway=" + expectedGatewayPoint);
        }
        // The persisted terrain regions must cover exactly the sealed BUILT_CORE rows.
        requireC3LocalPlaceEnvelope(location, payload.terrainRegions());
        // Checks the official access endpoints stored in the city's road graph against the route
        // anchor's natural first air Y.
        requirePersistedC3GatewayRoadHeights(
                city.id(), city.roadGraph(), city.roadGraph(), routeAnchor.naturalFirstAirY());
    }

    /**
     * Parses a layout variant name. The base is c3/, then the role path, plot count and district
     * count. An exact match gives 0, and a fallback suffix from 1 to 31 gives that number.
     * Example: with role path R, 6 plots and 2 districts the base is c3/R/plots_6/districts_2;
     * suffix /fallback_3 yields 3, while /fallback_32 or a non-numeric suffix yields -1.
     */
    private static int currentV8LayoutVariantOrdinal(
            String actual,
            RegionalSettlementPlan.Location location,
            int districtCount,
            boolean primaryTraderOutpost) {
        String rolePath = primaryTraderOutpost
                ? "primary_trader_outpost" : location.role().serializedName();
        String base = "c3/" + rolePath
                + "/plots_" + location.plotCount()
                + "/districts_" + districtCount;
        if (base.equals(actual)) {
            return 0;
        }
        String fallback = base + "/fallback_";
        if (!actual.startsWith(fallback)) {
            return -1;
        }
        try {
            int ordinal = Integer.parseInt(actual.substring(fallback.length()));
            return ordinal >= 1 && ordinal <= 31 ? ordinal : -1;
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }

    /**
     * Joins the sealed identity fields with | in a fixed order and hashes the UTF-8 bytes.
     * Changing the order or any field changes every expected template hash and makes version 8
     * restore fail.
     */
    private static String currentV8TemplateHash(
            long worldSeed,
            V8RegionalReplayAuthority regional,
            int layoutVariantOrdinal,
            WorldBlueprintV3.CitySpec city) {
        RegionalSettlementPlan.Location location = regional.location();
        LocalLayoutEvidence evidence = regional.evidence();
        LocalPlaceGateway gateway = location.gateway().orElseThrow();
        // True only for the capital of the starting forest zone.
        boolean startCorridor = regional.zone() == MacroZone.START_FOREST
                && location.role() == RegionalSettlementPlan.LocationRole.CAPITAL;
        String stable = evidence.schemaVersion()
                + "|" + worldSeed
                + "|" + regional.zone().serializedName()
                + "|" + regional.ordinal()
                + "|" + location.role().serializedName()
                + "|" + location.traderRole().serializedName()
                + "|" + location.id()
                + "|" + evidence.layoutSeed()
                + "|" + location.plotCount()
                + "|" + layoutVariantOrdinal
                + "|" + evidence.districtCount()
                + "|" + evidence.layoutVersion()
                + "|" + evidence.worldOriginOffset().x() + "," + evidence.worldOriginOffset().z()
                + "|" + evidence.assetCatalogHash()
                + "|" + evidence.settlementPlanHash()
                + "|" + evidence.localRoadGraphHash()
                + "|" + evidence.envelopeHash()
                + "|" + gateway.relativePoint().x() + "," + gateway.relativePoint().z()
                + "|" + gateway.outward().serializedName()
                + "|" + C3_GATEWAY_HORIZONTAL_BLOCKS
                + "|" + startCorridor
                + "|" + city.hasFutureLargePoiSocket();
        return CityWorldV3Math.sha256(stable.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hashes the city's road graph in location-relative form. Center lines are shifted by the
     * location center. The list argument before the last one is filled with 128 repeated
     * horizontalBlocks + 1 times, the one before that is left empty, and flat ranges are kept. The
     * source path's values for those two lists therefore never reach the hash, and the world
     * position cancels out.
     */
    private static String currentV8LocalRoadGraphHash(
            WorldBlueprintV3.CitySpec city, RegionalSettlementPlan.Point center) {
        List<WorldBlueprintV3.RoadPath> localPaths = city.roadGraph().paths().stream()
                .map(path -> new WorldBlueprintV3.RoadPath(
                        path.id(),
                        path.fromNodeId(),
                        path.toNodeId(),
                        path.roadClass(),
                        path.widthBlocks(),
                        path.materialProfile(),
                        path.centerLine().stream()
                                .map(point -> new WorldBlueprintV3.Point(
                                        Math.subtractExact(point.x(), center.x()),
                                        Math.subtractExact(point.z(), center.z())))
                                .toList(),
                        path.technicalStraight(),
                        path.plannedStraight(),
                        List.of(),
                        Collections.nCopies(
                                path.horizontalBlocks() + 1,
                                Math.multiplyExact(64, 2)),
                        path.flatRanges()))
                .toList();
        WorldBlueprintV3.RoadGraphSpec local = new WorldBlueprintV3.RoadGraphSpec(
                city.roadGraph().planVersion(),
                city.roadGraph().districtNodeIds(),
                city.roadGraph().plotNodeIds(),
                localPaths);
        // Encodes the graph with its codec through CityWorldV3Math.canonicalBytes before hashing,
        // so the hash depends on the encoded form rather than on object identity.
        return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(
                WorldBlueprintV3.RoadGraphSpec.CODEC, local));
    }

    /**
     * Result of road planning for one city: the road graph, the official entrance, the built
     * bounds, plot entrance points by plot id and any selected bridge.
     */
    record RoadBuild(
            WorldBlueprintV3.RoadGraphSpec graph,
            WorldBlueprintV3.EntranceSpec entrance,
            WorldBlueprintV3.Bounds builtBounds,
            Map<String, WorldBlueprintV3.Point> plotEntrances,
            List<WorldBlueprintV3.BridgeSpec> bridges
    ) {
        RoadBuild {
            bridges = List.copyOf(bridges);
        }
    }

    /**
     * Footprint rectangle of one road segment. segmentIndex names the segment that ends at that
     * center-line point, so it ranges from 1 to the center-line size minus 1.
     */
    record LocalRoadFootprintSegment(WorldBlueprintV3.RoadPath path, int segmentIndex,
                                     TerrainRegion.Rect bounds) {
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

    /**
     * Turns one settlement plan into a placed city. The order of steps matters: origin and base
     * height, lot bounds, district and cell heights, terrain regions, the road graph, C3 replay
     * checks, road regions, outpost infill, the structure build, trader extraction, certification,
     * district specs and earthwork. A persisted origin and city make the call a replay that reads
     * stored heights and road graphs instead of sampling terrain.
     */
    private static MaterializedCity materializeCity(
            WorldBlueprintV3 authority,
            WorldBlueprintV3.CitySpec reserve,
            SettlementPlan settlement,
            int layoutVariant,
            String dimensionId,
            RuntimeAssetCatalog.Snapshot assets,
            String assetHash,
            NaturalHeightView natural,
            int seaLevel,
            boolean bridgeRequested,
            WorldBlueprintV3.Point persistedOrigin,
            WorldBlueprintV3.CitySpec persistedCity,
            C3TemplateReplay c3Replay
    ) {
        boolean dynamicNetwork = !authority.regionalPlans().isEmpty();
        // A C3 replay is required exactly when the blueprint has regional plans, and forbidden
        // otherwise.
        if (dynamicNetwork != (c3Replay != null)) {
            throw new IllegalStateException("C3 materialization requires exactly one sealed template replay");
        }
        // The settlement, layout variant and asset hash passed in must be those of the sealed
        // template.
        if (c3Replay != null
                && (!settlement.equals(c3Replay.template().settlementPlan())
                || layoutVariant != c3Replay.evidence().districtCount()
                || !assetHash.equals(c3Replay.evidence().assetCatalogHash()))) {
            throw new IllegalStateException("C3 materializer input differs from its sealed local template");
        }
        // Sealed C3 templates carry no bridges, so a bridge request is an error rather than being
        // silently ignored.
        if (c3Replay != null && bridgeRequested) {
            throw new IllegalStateException(
                    "sealed C3 local template does not authorize a replay-time bridge choice");
        }
        int blockSize = assets.worldgenConfiguration().terrainRules().lotSizeBlocks();
        // Footprint in settlement-local coordinates; lot and region bounds are moved by the origin
        // below.
        CityFootprint footprint = CityFootprint.build(settlement, assets, blockSize);
        var snappedSpawn = c3Replay == null ? null : c3Replay.worldOrigin();
        if (snappedSpawn != null && persistedOrigin != null
                && !snappedSpawn.equals(persistedOrigin)) {
            throw new IllegalStateException("persisted C3 world origin differs from local-layout evidence");
        }
        // A C3 origin is the location center plus the evidence offset. Otherwise a persisted
        // origin is reused, or the footprint is centered on the reserve: reserve center (1000,
        // 500) with footprint center (40, 32) gives origin (960, 468).
        int originX = snappedSpawn != null ? snappedSpawn.x() : persistedOrigin == null
                ? reserve.center().x() - footprint.bounds().centerX() : persistedOrigin.x();
        int originZ = snappedSpawn != null ? snappedSpawn.z() : persistedOrigin == null
                ? reserve.center().z() - footprint.bounds().centerZ() : persistedOrigin.z();
        // Fresh materialization samples natural terrain at the reserve center; a replay reuses the
        // persisted base Y and never samples here.
        int baseY = persistedCity == null
                ? natural.firstAirY(reserve.center().x(), reserve.center().z(), reserve.zone())
                : persistedCity.baseY();
        // A C3 base height must equal the sealed location's surface Y, so the oracle sample has to
        // agree with the evidence.
        if (c3Replay != null
                && baseY != c3Replay.location().surfaceY()) {
            throw new IllegalStateException(
                    "C3 materializer base height differs from sealed native location evidence");
        }
        boolean c3 = CityWorldV3Versions.usesC3GenerationContracts(authority.versions().generatorVersion());
        // World-space lot rectangles keyed by plot id without the lot: prefix. Road regions are
        // skipped, because roads come from the road graph later.
        Map<String, TerrainRegion.Rect> lotBoundsById = new HashMap<>();
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect moved = region.bounds().moved(originX, originZ);
            if (region.id().startsWith("lot:")) {
                lotBoundsById.put(region.id().substring("lot:".length()), moved);
            }
        }
        // Fresh cities derive district heights from terrain; persisted cities reuse their stored
        // district heights in layout order.
        Map<String, Integer> districtHeights = persistedCity == null
                ? districtBaseYs(authority.worldSeed(), settlement, originX, originZ,
                baseY, reserve.zone(), natural, c3)
                : persistedDistrictBaseYs(settlement, persistedCity);
        // Layout version 8 additionally normalizes surface heights through
        // CitySurfaceHeightNormalizer.
        Map<GridPos, Integer> cellHeightMap = cellHeights(
                settlement, districtHeights, footprint,
                authority.versions().cityLayoutVersion() == 8);
        // Each non-road footprint region takes the height of its height cell, or the city base
        // when that cell has no height.
        ArrayList<TerrainRegion> regions = new ArrayList<>();
        for (CityFootprint.RegionSpec region : footprint.regions()) {
            if (region.kind() == TerrainRegion.Kind.ROAD) {
                continue;
            }
            TerrainRegion.Rect moved = region.bounds().moved(originX, originZ);
            int height = cellHeightMap.getOrDefault(region.heightCell(), baseY);
            regions.add(new TerrainRegion(region.id(), region.kind(), moved, height));
        }
        // Sidewalks widen road footprints and bounds for every terrain profile except version 3.
        boolean sidewalks = authority.versions().terrainProfileVersion() != 3;
        // A persisted C3 city keeps its stored road graph; otherwise the graph is built here.
        RoadBuild roadBuild;
        // A persisted C3 city reuses its stored graph, entrance, bounds and plot entrances; the
        // template still checks them below. A plot id seen twice across districts is rejected.
        if (c3Replay != null && persistedCity != null) {
            HashMap<String, WorldBlueprintV3.Point> pinnedEntrances = new HashMap<>();
            for (WorldBlueprintV3.DistrictSpec persistedDistrict : persistedCity.districts()) {
                for (WorldBlueprintV3.PlotSpec plot : persistedDistrict.plots()) {
                    if (pinnedEntrances.put(plot.id(), plot.entrance()) != null) {
                        throw new IllegalStateException(
                                "persisted C3 city repeats plot entrance " + plot.id());
                    }
                }
            }
            roadBuild = new RoadBuild(persistedCity.roadGraph(),
                    persistedCity.officialEntrance(),
                    persistedCity.builtBounds(), Map.copyOf(pinnedEntrances), List.of());
        } else if (c3Replay == null) {
            // Legacy cities build their road graph from scratch, with a bridge when one was
            // requested.
            roadBuild = curvedRoadGraph(authority.worldSeed(), reserve, settlement, originX, originZ,
                    lotBoundsById, baseY, cellHeightMap, seaLevel, bridgeRequested,
                    sidewalks, c3);
        } else {
            // During C3 preparation the graph is rebuilt from the sealed horizontal paths,
            // translated to the location center, with the official access planned toward the route
            // anchor's natural first air Y.
            roadBuild = curvedRoadGraph(authority.worldSeed(), reserve.id(), reserve.zone(),
                    c3Replay.template().materializerGateway().outward(), settlement, originX, originZ,
                    lotBoundsById, baseY, cellHeightMap, seaLevel, false, sidewalks, c3,
                    true, translatedC3HorizontalPaths(
                            c3Replay.template().localRoadGraph(),
                            c3Replay.location().center().x(), c3Replay.location().center().z()),
                    c3Replay.location().routeAnchor().orElseThrow().naturalFirstAirY());
        }
        // Every C3 result must reproduce the template's footprint, lots, road geometry, entrance,
        // bounds and plot entrances. A persisted city also has its stored graph and official
        // access endpoints compared.
        if (c3Replay != null) {
            requireC3HorizontalReplay(c3Replay, footprint, lotBoundsById, roadBuild);
            if (persistedCity != null) {
                requireTranslatedHorizontalRoadGraph(c3Replay.template().localRoadGraph(),
                        persistedCity.roadGraph(),
                        c3Replay.location().center().x(), c3Replay.location().center().z());
                if (!persistedCity.officialEntrance().equals(roadBuild.entrance())
                        || !persistedCity.builtBounds().equals(roadBuild.builtBounds())) {
                    throw new IllegalStateException("persisted C3 gateway or built bounds drifted from its template");
                }
                requirePersistedC3GatewayRoadHeights(
                        c3Replay.location().id(), persistedCity.roadGraph(),
                        persistedCity.roadGraph(), c3Replay.location().routeAnchor().orElseThrow().naturalFirstAirY());
            }
        }
        // Road regions come from the final graph, one per segment, at the average first air Y of
        // the segment's ends.
        for (LocalRoadFootprintSegment footprintSegment : c3LocalRoadFootprint(
                roadBuild.graph(), sidewalks)) {
            regions.add(new TerrainRegion(
                    "v3-road:" + footprintSegment.path().id() + ":" + footprintSegment.segmentIndex(),
                    TerrainRegion.Kind.ROAD,
                    footprintSegment.bounds(),
                    roadSegmentFirstAirY(
                            footprintSegment.path(), footprintSegment.segmentIndex(), baseY)));
        }
        // A primary trader outpost fills the gaps in its sealed BUILT_CORE rows with single-row
        // lot pads at base height, so the union of regions can pass the envelope check below.
        if (c3Replay != null
                && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(c3Replay.template())) {
            List<TerrainRegion.Rect> infill = primaryTraderOutpostCoreInfill(
                    c3Replay.location().localPlaceEnvelope().orElseThrow(),
                    c3Replay.location().center().x(), c3Replay.location().center().z(), regions,
                    roadBuild.entrance().point());
            for (int index = 0; index < infill.size(); index++) {
                regions.add(new TerrainRegion("v3-primary-outpost-pad:"
                        + c3Replay.location().id() + ":" + index, TerrainRegion.Kind.LOT,
                        infill.get(index), baseY));
            }
        }
        // Name-based UUID from the world seed and city id; it is stable across runs and is the one
        // requirePersistedC3Replay expects.
        UUID cityUuid = UUID.nameUUIDFromBytes(("dtc-city-v3:" + authority.worldSeed()
                + ":" + reserve.id()).getBytes(StandardCharsets.UTF_8));
        // Terrain plan with its origin at (originX, baseY, originZ), all non-road and road regions
        // and the cell heights, marked with the BLUEPRINT_V3 terrain mode and fixed diagnostic
        // notes.
        CityPlan cityPlan = new CityPlan(cityUuid, settlement.seed(), dimensionId, settlement,
                new BlockPos(originX, baseY, originZ), regions, 0,
                30, authority.versions().cityLayoutVersion() == 3 ? 10 : 20,
                cellHeightMap, CityPlan.TerrainMode.BLUEPRINT_V3,
                new CityPlan.Diagnostics(1, 0, 0L, 0, List.of(
                        "city_world_v3=true", "density_terrain_authority=true",
                        "curved_road_graph=" + roadBuild.graph().paths().size(),
                        "legacy_grid_road_templates=disabled")));
        SettlementStructureBuilder.BuildResult build = new SettlementStructureBuilder()
                .build(cityPlan, dimensionId, assets);
        // At most one POI may carry a trader anchor, and its index is also the trader building's
        // index.
        int traderIndex = -1;
        for (int index = 0; index < build.pois().size(); index++) {
            if (build.pois().get(index).traderAnchor() == null) {
                continue;
            }
            if (traderIndex >= 0) {
                throw new IllegalStateException("V3 city has two traders");
            }
            traderIndex = index;
        }
        // POIs map to buildings by index, so a count mismatch leaves no exact replay mapping.
        if (build.pois().size() != settlement.buildings().size()) {
            throw new IllegalStateException("V3 location has no exact building replay mapping");
        }
        // A trader must appear exactly when the reserve calls for one.
        boolean traderRequired = reserve.traderCount() == 1;
        if (traderRequired != traderIndex >= 0) {
            throw new IllegalStateException(traderRequired
                    ? "V3 trader location has no exact trader replay mapping"
                    : "V3 non-trader location unexpectedly selected a trader");
        }
        List<WorldBlueprintV3.BuildingSpec> plannedBuildings = buildingSpecs(settlement);
        WorldBlueprintV3.TraderSpec trader = null;
        if (traderIndex >= 0) {
            PoiRecord poi = build.pois().get(traderIndex);
            BuildingPlacement traderBuilding = settlement.buildings().get(traderIndex);
            WorldPoint traderPoint = poi.traderAnchor().position();
            // The trader spec records the POI UUID, the building asset, the plot and the anchor
            // position.
            trader = new WorldBlueprintV3.TraderSpec(poi.poiUuid().toString(),
                    traderBuilding.buildingAssetId(), traderBuilding.plot().id(),
                    new WorldBlueprintV3.Point(traderPoint.x(), traderPoint.z()), traderPoint.y());
        }
        // C3 keeps the sealed evidence hash; legacy cities hash the plan they have just built.
        String replayPlanHash = c3Replay == null
                ? settlementPlanHash(settlement) : c3Replay.evidence().settlementPlanHash();
        WorldBlueprintV3.CityMaterializationSpec cityReplay =
                new WorldBlueprintV3.CityMaterializationSpec(reserve.id(), cityUuid.toString(),
                        settlement.settlementId().toString(), settlement.seed(), layoutVariant,
                        authority.versions().cityLayoutVersion(), assetHash,
                        replayPlanHash,
                        new WorldBlueprintV3.Point(originX, originZ), plannedBuildings, trader);
        WorldBlueprintV3.CityMaterializationSpec finalReplay = cityReplay;
        WorldBlueprintV3.Bounds built = roadBuild.builtBounds();
        // Certified bounds extend the built bounds by the C3 halo or by the legacy protection
        // margin. C3 cities are then checked against their sealed envelope instead of the zone
        // topology.
        int reserved = dynamicNetwork ? C3_LOCATION_INLAND_HALO : CITY_TRANSITION_AND_PROTECTION;
        WorldBlueprintV3.Bounds certified = built.expand(reserved);
        if (dynamicNetwork) {
            requireC3LocalPlaceEnvelope(c3Replay.location(), regions);
        } else if (!authority.zoneTopology().conservativelyContains(reserve.zone(),
                certified.minX(), certified.minZ(), certified.maxX(), certified.maxZ())) {
            throw new IllegalStateException("materialized city leaves its certified macrozone");
        }
        // District specs combine the district heights, the lot rectangles and the plot entrances
        // gathered above.
        ArrayList<WorldBlueprintV3.DistrictSpec> districtSpecs = districts(
                settlement, originX, originZ, districtHeights, lotBoundsById, roadBuild.plotEntrances());
        // Fresh cities measure earthwork against natural terrain; persisted cities reuse the
        // stored value without sampling.
        WorldBlueprintV3.EarthworkSpec earthwork = persistedCity == null
                ? measureEarthwork(reserve.zone(), built, districtSpecs, roadBuild.graph(), natural,
                (authority.versions().terrainProfileVersion() == 6 ? C3_REPLAY_LOCAL_TRANSITION_BLOCKS : LEGACY_CITY_TERRAIN_TRANSITION_BLOCKS), dynamicNetwork)
                : persistedCity.earthwork();
        // C3 cities keep the reserve center. Legacy centers are the midpoint of the built bounds
        // rounded down: x from 100 to 203 gives 151.
        WorldBlueprintV3.CitySpec city = new WorldBlueprintV3.CitySpec(
                reserve.id(), reserve.zone(), dynamicNetwork ? reserve.center()
                : new WorldBlueprintV3.Point(
                built.minX() + (built.maxX() - built.minX()) / 2,
                built.minZ() + (built.maxZ() - built.minZ()) / 2),
                baseY, districtSpecs, roadBuild.graph(), roadBuild.entrance(), built,
                certified, earthwork, reserve.traderCount(), reserve.hasFutureLargePoiSocket());
        // Version 8 replay records carry a payload capturing the plan, regions, cell heights, city
        // spec and build, which restore later reads instead of rerunning the planner.
        if (authority.versions().generatorVersion() == 8) {
            WorldBlueprintV3CityReplayPayload payload = WorldBlueprintV3CityReplayPayload.capture(
                    settlement, regions, cellHeightMap, cityReplay, city, build);
            finalReplay = new WorldBlueprintV3.CityMaterializationSpec(
                    cityReplay.cityId(), cityReplay.cityUuid(), cityReplay.settlementUuid(),
                    cityReplay.settlementSeed(), cityReplay.layoutVariant(), cityReplay.layoutVersion(),
                    cityReplay.assetCatalogHash(), cityReplay.settlementPlanHash(),
                    cityReplay.worldOrigin(), cityReplay.buildings(), cityReplay.trader(), payload);
        }
        return new MaterializedCity(city, finalReplay, cityPlan, build, roadBuild.bridges());
    }

    /**
     * Fills each BUILT_CORE row of a sealed envelope wherever no region or gateway point covers
     * it, emitting one-row rectangles. Example: a row spanning x 0..20 with regions covering 3..7
     * and 10..20 yields pads 0..2 and 8..9. nextMissingX is a long, so an interval ending at
     * Integer.MAX_VALUE cannot overflow.
     */
    static List<TerrainRegion.Rect> primaryTraderOutpostCoreInfill(LocalPlaceEnvelope envelope,
                                                                     int centerX, int centerZ,
                                                                     List<TerrainRegion> regions,
                                                                     WorldBlueprintV3.Point gateway) {
        envelope = Objects.requireNonNull(envelope, "primary outpost sealed envelope");
        regions = List.copyOf(Objects.requireNonNull(regions, "primary outpost materialized regions"));
        gateway = Objects.requireNonNull(gateway, "primary outpost gateway");
        ArrayList<TerrainRegion.Rect> infill = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
            if (!span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                continue;
            }
            int z = Math.addExact(centerZ, span.z());
            int minX = Math.addExact(centerX, span.minX());
            int maxX = Math.addExact(centerX, span.maxX());
            ArrayList<int[]> covered = new ArrayList<>();
            for (TerrainRegion region : regions) {
                TerrainRegion.Rect bounds = region.bounds();
                if (z >= bounds.minZ() && z <= bounds.maxZ()
                        && bounds.maxX() >= minX && bounds.minX() <= maxX) {
                    covered.add(new int[]{
                            Math.max(minX, bounds.minX()),
                            Math.min(maxX, bounds.maxX())});
                }
            }
            // The gateway block counts as covered when it lies in this row.
            if (gateway.z() == z && gateway.x() >= minX && gateway.x() <= maxX) {
                covered.add(new int[]{gateway.x(), gateway.x()});
            }
            // Intervals are swept by start; an overlap only pushes nextMissingX further.
            covered.sort(Comparator.comparingInt(interval -> interval[0]));
            long nextMissingX = minX;
            for (int[] interval : covered) {
                if (interval[0] > nextMissingX) {
                    infill.add(new TerrainRegion.Rect(
                            Math.toIntExact(nextMissingX), z,
                            Math.subtractExact(interval[0], 1), z));
                }
                nextMissingX = Math.max(nextMissingX, Math.addExact(interval[1], 1L));
                if (nextMissingX > maxX) {
                    break;
                }
            }
            // Remainder of the row after the last covering interval.
            if (nextMissingX <= maxX) {
                infill.add(new TerrainRegion.Rect(
                        Math.toIntExact(nextMissingX), z, maxX, z));
            }
        }
        return List.copyOf(infill);
    }

    /**
     * Converts every region into one BUILT_CORE row span per Z row relative to the location
     * center, and adds the gateway point. The result is compared with the sealed envelope's
     * BUILT_CORE spans with other categories stripped, so the materialized regions have to match
     * the sealed core.
     */
    private static void requireC3LocalPlaceEnvelope(RegionalSettlementPlan.Location location,
                                                    List<TerrainRegion> regions) {
        int centerX = location.center().x();
        int centerZ = location.center().z();
        ArrayList<LocalPlaceEnvelope.RowSpan> actualSpans = new ArrayList<>();
        for (TerrainRegion region : regions) {
            TerrainRegion.Rect bounds = region.bounds();
            // Stops on reaching maxZ instead of stepping past it.
            for (int worldZ = bounds.minZ(); ; worldZ++) {
                actualSpans.add(LocalPlaceEnvelope.RowSpan.of(
                        Math.subtractExact(worldZ, centerZ),
                        Math.subtractExact(bounds.minX(), centerX),
                        Math.subtractExact(bounds.maxX(), centerX),
                        LocalPlaceEnvelope.Category.BUILT_CORE));
                if (worldZ == bounds.maxZ()) {
                    break;
                }
            }
        }
        RegionalSettlementPlan.Point gateway = location.gateway().orElseThrow().relativePoint();
        actualSpans.add(LocalPlaceEnvelope.RowSpan.of(gateway.z(), gateway.x(), gateway.x(),
                LocalPlaceEnvelope.Category.BUILT_CORE));
        LocalPlaceEnvelope actual = new LocalPlaceEnvelope(actualSpans);
        ArrayList<LocalPlaceEnvelope.RowSpan> sealedSpans = new ArrayList<>();
        for (LocalPlaceEnvelope.RowSpan span : location.localPlaceEnvelope().orElseThrow().rowSpans()) {
            if (span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)) {
                sealedSpans.add(LocalPlaceEnvelope.RowSpan.of(
                        span.z(), span.minX(), span.maxX(), LocalPlaceEnvelope.Category.BUILT_CORE));
            }
        }
        if (!actual.equals(new LocalPlaceEnvelope(sealedSpans))) {
            throw new IllegalStateException(
                    "C3 materialized terrain union differs from its sealed BUILT_CORE");
        }
    }

    /**
     * Checks a C3 materialization against its template in horizontal terms: footprint equality,
     * lot rectangles moved by the template origin plus the location center, the road graph
     * translated by the center, the entrance, built bounds and plot entrances.
     */
    private static void requireC3HorizontalReplay(C3TemplateReplay replay,
                                                  CityFootprint actualFootprint,
                                                  Map<String, TerrainRegion.Rect> actualLots,
                                                  RoadBuild actualRoads) {
        var template = replay.template();
        int dx = replay.location().center().x();
        int dz = replay.location().center().z();
        if (!actualFootprint.equals(template.footprint())) {
            throw new IllegalStateException("C3 horizontal footprint replay drifted");
        }
        HashMap<String, TerrainRegion.Rect> expectedLots = new HashMap<>();
        for (CityFootprint.RegionSpec region : template.footprint().regions()) {
            if (region.kind() == TerrainRegion.Kind.LOT && region.id().startsWith("lot:")) {
                // Expected lots are moved by the template origin plus the location center, which
                // should equal the origin materializeCity used.
                expectedLots.put(region.id().substring("lot:".length()), region.bounds().moved(
                        Math.addExact(template.originX(), dx),
                        Math.addExact(template.originZ(), dz)));
            }
        }
        if (!Map.copyOf(expectedLots).equals(actualLots)) {
            throw new IllegalStateException("C3 horizontal lot replay drifted");
        }
        requireTranslatedHorizontalRoadGraph(template.localRoadGraph(), actualRoads.graph(), dx, dz);
        WorldBlueprintV3.EntranceSpec expectedEntrance = new WorldBlueprintV3.EntranceSpec(
                translated(template.materializerGateway().point(), dx, dz),
                template.materializerGateway().outward(), template.materializerGateway().axis());
        HashMap<String, WorldBlueprintV3.Point> expectedPlotEntrances = new HashMap<>();
        template.plotEntrances().forEach((plotId, point) -> expectedPlotEntrances.put(
                plotId, translated(point, dx, dz)));
        if (!expectedEntrance.equals(actualRoads.entrance())
                || !translated(template.builtBounds(), dx, dz).equals(actualRoads.builtBounds())
                || !Map.copyOf(expectedPlotEntrances).equals(actualRoads.plotEntrances())) {
            throw new IllegalStateException(
                    "C3 horizontal gateway, bounds or plot entrances replay drifted");
        }
    }

    /**
     * Checks that the emitted C3 city matches the expected abstract city in identity, entrance,
     * bounds, districts, lots and horizontal road graph.
     */
    private static void requireC3AbstractCityReplay(WorldBlueprintV3.CitySpec emitted,
                                                    WorldBlueprintV3.CitySpec expected) {
        // Identity and geometry are compared field by field first; district lists are then
        // compared one by one, so the message can name the drifting district.
        boolean same = emitted.id().equals(expected.id())
                && emitted.zone() == expected.zone()
                && emitted.center().equals(expected.center())
                && emitted.traderCount() == expected.traderCount()
                && emitted.hasFutureLargePoiSocket() == expected.hasFutureLargePoiSocket()
                && emitted.officialEntrance().equals(expected.officialEntrance())
                && emitted.builtBounds().equals(expected.builtBounds())
                && emitted.districts().size() == expected.districts().size();
        if (!same) {
            throw new IllegalStateException(
                    "C3 abstract city differs from its translated sealed template");
        }
        for (int i = 0; i < expected.districts().size(); i++) {
            WorldBlueprintV3.DistrictSpec a = expected.districts().get(i);
            WorldBlueprintV3.DistrictSpec b = emitted.districts().get(i);
            if (!a.id().equals(b.id()) || !a.bounds().equals(b.bounds())
                    || !a.plots().equals(b.plots())) {
                throw new IllegalStateException(
                        "C3 abstract district/lot projection drifted: " + a.id());
            }
        }
        // The road graphs are compared without translation, since both cities are already in world
        // coordinates.
        requireTranslatedHorizontalRoadGraph(expected.roadGraph(), emitted.roadGraph(), 0, 0);
    }

    /**
     * Copies every sealed path with its center line translated by the given delta and its
     * trailing lists left empty. Path ids must be unique.
     */
    private static Map<String, WorldBlueprintV3.RoadPath> translatedC3HorizontalPaths(
            WorldBlueprintV3.RoadGraphSpec expected, int deltaX, int deltaZ) {
        Objects.requireNonNull(expected, "sealed C3 horizontal road graph");
        Map<String, WorldBlueprintV3.RoadPath> translated = new HashMap<>();
        for (WorldBlueprintV3.RoadPath path : expected.paths()) {
            WorldBlueprintV3.RoadPath instance = new WorldBlueprintV3.RoadPath(path.id(),
                    path.fromNodeId(), path.toNodeId(), path.roadClass(), path.widthBlocks(),
                    path.materialProfile(),
                    path.centerLine().stream()
                            .map(point -> translated(point, deltaX, deltaZ)).toList(),
                    path.technicalStraight(), path.plannedStraight(), List.of(), List.of(),
                    List.of());
            if (translated.put(instance.id(), instance) != null) {
                throw new IllegalStateException(
                        "sealed C3 horizontal graph contains duplicate path ids");
            }
        }
        return Map.copyOf(translated);
    }

    /**
     * A missing sealed path fails the replay instead of falling back to generated geometry.
     */
    private static WorldBlueprintV3.RoadPath requireSealedHorizontalPath(
            Map<String, WorldBlueprintV3.RoadPath> paths, String pathId) {
        WorldBlueprintV3.RoadPath sealed = paths.get(pathId);
        if (sealed == null) {
            throw new IllegalStateException("sealed C3 horizontal graph lacks path " + pathId);
        }
        return sealed;
    }

    /**
     * Rebuilds the access path from the current inputs through the factory and requires it to
     * equal the sealed path. Class, width, material, endpoints and nodes of every access are
     * therefore fixed by the template.
     */
    static WorldBlueprintV3.RoadPath requireSealedAccessPath(
            Map<String, WorldBlueprintV3.RoadPath> actual, String pathId,
            String expectedFrom, String expectedTo,
            WorldBlueprintV3.RoadClass expectedClass, int expectedWidth,
            String expectedMaterial, WorldBlueprintV3.Point expectedStart,
            WorldBlueprintV3.Point expectedEnd) {
        WorldBlueprintV3.RoadPath sealed = requireSealedHorizontalPath(actual, pathId);
        WorldBlueprintV3.RoadPath expected = WorldBlueprintV3Factory.buildingAccessPath(pathId,
                expectedFrom, expectedTo, expectedClass, expectedWidth, expectedMaterial,
                expectedStart, expectedEnd);
        if (!sealed.equals(expected)) {
            throw new IllegalStateException("sealed C3 access identity/category/class/width/"
                    + "material/geometry drifted: " + pathId);
        }
        return sealed;
    }

    /**
     * Compares two graphs while ignoring height profiles: plan version, district and plot node
     * ids, then path by path in list order: id, nodes, class, width, material, straight flags,
     * translated center line and flat ranges.
     */
    private static void requireTranslatedHorizontalRoadGraph(
            WorldBlueprintV3.RoadGraphSpec sealed, WorldBlueprintV3.RoadGraphSpec emitted,
            int deltaX, int deltaZ) {
        if (sealed.planVersion() != emitted.planVersion()
                || !sealed.districtNodeIds().equals(emitted.districtNodeIds())
                || !sealed.plotNodeIds().equals(emitted.plotNodeIds())
                || sealed.paths().size() != emitted.paths().size()) {
            throw new IllegalStateException(
                    "C3 horizontal road graph identity replay drifted");
        }
        for (int i = 0; i < sealed.paths().size(); i++) {
            WorldBlueprintV3.RoadPath expected = sealed.paths().get(i);
            WorldBlueprintV3.RoadPath actual = emitted.paths().get(i);
            List<WorldBlueprintV3.Point> line = expected.centerLine().stream()
                    .map(point -> translated(point, deltaX, deltaZ)).toList();
            if (!expected.id().equals(actual.id())
                    || !expected.fromNodeId().equals(actual.fromNodeId())
                    || !expected.toNodeId().equals(actual.toNodeId())
                    || expected.roadClass() != actual.roadClass()
                    || expected.widthBlocks() != actual.widthBlocks()
                    || !expected.materialProfile().equals(actual.materialProfile())
                    || expected.technicalStraight() != actual.technicalStraight()
                    || expected.plannedStraight() != actual.plannedStraight()
                    || !line.equals(actual.centerLine())
                    || !expected.flatRanges().equals(actual.flatRanges())) {
                throw new IllegalStateException(
                        "C3 horizontal road path replay drifted: " + expected.id()
                                + "; " + horizontalRoadPathDrift(expected, actual, line));
            }
        }
    }

    /**
     * Returns the first difference found for the error message, checking nodes, center-line
     * points, center-line length and flat ranges in that order.
     */
    private static String horizontalRoadPathDrift(WorldBlueprintV3.RoadPath expected,
                                                  WorldBlueprintV3.RoadPath actual,
                                                  List<WorldBlueprintV3.Point> translatedLine) {
        if (!expected.fromNodeId().equals(actual.fromNodeId())) {
            return "from_node=" + expected.fromNodeId() + "->" + actual.fromNodeId();
        }
        if (!expected.toNodeId().equals(actual.toNodeId())) {
            return "to_node=" + expected.toNodeId() + "->" + actual.toNodeId();
        }
        int common = Math.min(translatedLine.size(), actual.centerLine().size());
        for (int i = 0; i < common; i++) {
            if (!translatedLine.get(i).equals(actual.centerLine().get(i))) {
                return "center_line[" + i + "]=" + translatedLine.get(i)
                        + "->" + actual.centerLine().get(i);
            }
        }
        if (translatedLine.size() != actual.centerLine().size()) {
            return "center_line_size=" + translatedLine.size() + "->" + actual.centerLine().size();
        }
        if (!expected.flatRanges().equals(actual.flatRanges())) {
            return "flat_ranges=" + expected.flatRanges() + "->" + actual.flatRanges();
        }
        return "non-geometric metadata";
    }

    /**
     * addExact throws ArithmeticException instead of wrapping on overflow.
     */
    private static WorldBlueprintV3.Point translated(WorldBlueprintV3.Point point, int deltaX, int deltaZ) {
        return new WorldBlueprintV3.Point(Math.addExact(point.x(), deltaX), Math.addExact(point.z(), deltaZ));
    }

    private static WorldBlueprintV3.Bounds translated(WorldBlueprintV3.Bounds bounds, int deltaX, int deltaZ) {
        return new WorldBlueprintV3.Bounds(Math.addExact(bounds.minX(), deltaX), Math.addExact(bounds.minZ(), deltaZ),
                Math.addExact(bounds.maxX(), deltaX), Math.addExact(bounds.maxZ(), deltaZ));
    }

    /**
     * Returns the persisted base Y of every district, ordered as in the settlement's layout.
     * Each layout district must have exactly one persisted height and no extra heights may exist.
     */
    private static Map<String, Integer> persistedDistrictBaseYs(SettlementPlan settlement,
                                                                WorldBlueprintV3.CitySpec city) {
        // Stored heights by district id; a repeated id is rejected.
        Map<String, Integer> persisted = new HashMap<>();
        for (WorldBlueprintV3.DistrictSpec district : city.districts()) {
            if (persisted.put(district.id(), district.baseY()) != null) {
                throw new IllegalStateException("persisted V3 city contains duplicate district heights");
            }
        }
        // Reordered into the layout's district order. A layout district without a stored height,
        // or a stored height for an unknown district, is rejected.
        LinkedHashMap<String, Integer> ordered = new LinkedHashMap<>();
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            Integer baseY = persisted.get(district.id());
            if (baseY == null) {
                throw new IllegalStateException("persisted V3 city lacks district height "
                        + district.id());
            }
            ordered.put(district.id(), baseY);
        }
        if (ordered.size() != persisted.size()) {
            throw new IllegalStateException("persisted V3 city contains an unknown district height");
        }
        return Map.copyOf(ordered);
    }

    /**
     * Legacy road build: no representative constraints, no sealed paths and no gateway height, so
     * the official access stays flat and other heights come from cell heights.
     */
    private static RoadBuild curvedRoadGraph(long seed, WorldBlueprintV3.CitySpec city,
                                             SettlementPlan settlement, int originX, int originZ,
                                             Map<String, TerrainRegion.Rect> lots, int originY,
                                             Map<GridPos, Integer> cellHeights,
                                             int seaLevel, boolean bridgeRequested,
                                             boolean includeSidewalks,
                                             boolean halfBlockRoadGeometry) {
        return curvedRoadGraph(seed, city.id(), city.zone(),
                city.officialEntrance().outward(), settlement, originX, originZ, lots, originY,
                cellHeights, seaLevel, bridgeRequested, includeSidewalks, halfBlockRoadGeometry,
                false, Map.of(), null);
    }

    /**
     * C3 planning-time geometry. Empty cell heights put every endpoint at originY, and no bridge
     * is requested, so the sea level argument has no effect. District representatives must be
     * distinct road endpoints.
     */
    static RoadBuild c3LocalRoadGeometry(
            long seed, String cityId, MacroZone zone, WorldBlueprintV3.Direction entranceOutward,
            SettlementPlan settlement, int originX, int originZ,
            Map<String, TerrainRegion.Rect> lots, int originY, boolean includeSidewalks,
            boolean halfBlockRoadGeometry) {
        return curvedRoadGraph(seed, cityId, zone, entranceOutward, settlement, originX, originZ,
                lots, originY, Map.of(), 63, false, includeSidewalks, halfBlockRoadGeometry,
                true, Map.of(), null);
    }

    /**
     * A straight road long enough to carry a bridge, with its index in the path list so the chosen
     * bridge path can replace it.
     */
    private record BridgeCandidate(
        int pathIndex,
        WorldBlueprintV3.RoadPath path,
        WorldBlueprintV3.Point start,
        WorldBlueprintV3.Point end,
        int lengthBlocks
    ) {
    }

    /**
     * Builds a city's road graph: district nodes, public roads, building accesses and the official
     * access, each with heights, then an optional bridge, the built bounds, the entrance on the
     * bounds edge and the plot entrance points. With sealed horizontal paths, geometry is taken
     * from the template and only heights are computed.
     */
    private static RoadBuild curvedRoadGraph(
        long worldSeed,
        String locationId,
        MacroZone zone,
        WorldBlueprintV3.Direction outward,
        SettlementPlan settlement,
        int originX,
        int originZ,
        Map<String, TerrainRegion.Rect> lots,
        int baseY,
        Map<GridPos, Integer> cellHeights,
        int seaLevel,
        boolean bridgeRequested,
        boolean includeSidewalks,
        boolean halfBlockRoads,
        boolean connectedDistrictRepresentatives,
        Map<String, WorldBlueprintV3.RoadPath> sealedHorizontalPaths,
        Integer officialGatewayFirstAirY
    ) {
        if (locationId == null || locationId.isBlank()) {
            throw new IllegalArgumentException("C3 local-road location id is required");
        }
        java.util.Objects.requireNonNull(zone, "C3 local-road macro zone");
        java.util.Objects.requireNonNull(outward, "C3 local-road outward direction");
        sealedHorizontalPaths =
                Map.copyOf(
                        java.util.Objects.requireNonNull(
                                sealedHorizontalPaths,
                                "sealed C3 horizontal paths"));
        // Sealed paths are only valid with connected representatives, half-block roads, no bridge
        // and a gateway height.
        if (!sealedHorizontalPaths.isEmpty()
                && (!connectedDistrictRepresentatives
                        || !halfBlockRoads
                        || bridgeRequested
                        || officialGatewayFirstAirY == null)) {
            throw new IllegalArgumentException(
                    "sealed horizontal paths are restricted to native C3 replay");
        }
        // A gateway height marks native C3 materialization; road height failures then become site
        // rejections.
        boolean nativeC3Materialization = officialGatewayFirstAirY != null;
        CityDistrictLayout layout = settlement.cityLayout();
        // Cells where public segments start or end, and cells where accesses join a road; district
        // representatives are chosen from these.
        Set<GridPos> publicEndpointCells = connectedDistrictRepresentatives ? new HashSet<>() : Set.of();
        Set<GridPos> accessEndpointCells = connectedDistrictRepresentatives ? new HashSet<>() : Set.of();
        if (connectedDistrictRepresentatives) {
            for (RoadNetworkPlan.PublicSegment segment
                : settlement.roadNetwork().publicSegments()) {
                publicEndpointCells.add(segment.startCell());
                publicEndpointCells.add(segment.endCell());
            }
            for (RoadNetworkPlan.AccessSegment segment
                : settlement.roadNetwork().accessSegments()) {
                accessEndpointCells.add(segment.roadCell());
            }
        }
        Map<GridPos, String> nodeByCell = new HashMap<>();
        Map<String, WorldBlueprintV3.Point> districtHubs = new HashMap<>();
        Set<GridPos> assignedDistrictCells = connectedDistrictRepresentatives ? new HashSet<>() : Set.of();
        ArrayList<String> districtIds = new ArrayList<>();
        // Each district gets one representative road cell that becomes its node. Legacy layouts
        // use the district's smallest road cell.
        for (CityDistrictLayout.District district : layout.districts()) {
            GridPos representative = connectedDistrictRepresentatives
                    ? districtRepresentative(
                            district,
                            publicEndpointCells,
                            accessEndpointCells,
                            settlement.roadNetwork().officialEntrance(),
                            assignedDistrictCells)
                    : district.roadCells().stream().sorted().findFirst().orElseThrow();
            // Two C3 districts may not share a representative, since one cell can name only one
            // node.
            if (connectedDistrictRepresentatives && !assignedDistrictCells.add(representative)) {
                throw new IllegalStateException(
                        "C3 districts share their only emitted local-road endpoint");
            }
            nodeByCell.put(representative, district.id());
            districtIds.add(district.id());
            districtHubs.put(
                    district.id(),
                    worldCellCenter(representative, settlement.gridCellSize(), originX, originZ));
        }
        // Remaining road cells become junction nodes named by their grid coordinates; cells
        // already holding a district node keep it.
        settlement.roadGraph().cells().stream().sorted().forEach(cell ->
                nodeByCell.putIfAbsent(cell, "junction_" + cell.x() + "_" + cell.z()));
        ArrayList<WorldBlueprintV3.RoadPath> paths = new ArrayList<>();
        ArrayList<BridgeCandidate> bridgeCandidates = new ArrayList<>();
        int publicRoadOrdinal = 0;
        for (RoadNetworkPlan.PublicSegment segment : settlement.roadNetwork().publicSegments()) {
            WorldBlueprintV3.Point from = worldPoint(segment.start(), originX, originZ);
            WorldBlueprintV3.Point to = worldPoint(segment.end(), originX, originZ);
            String pathId = "public_" + segment.segmentId();
            boolean cardinal = from.x() == to.x() || from.z() == to.z();
            // With sidewalks, every third cardinal segment is straight. The counter only advances
            // when both preceding conditions hold, so the straight segments are the first, fourth,
            // seventh and so on of the qualifying ones.
            boolean plannedStraight = includeSidewalks && cardinal
                    && publicRoadOrdinal++ % 3 == 0;
            WorldBlueprintV3.RoadClass roadClass = segment.roadClass() == RoadNetworkPlan.RoadClass.MAIN
                    ? WorldBlueprintV3.RoadClass.PRIMARY
                    : WorldBlueprintV3.RoadClass.SECONDARY;
            // Widths are forced odd and into 3..15.
            int roadWidth = oddWidth(segment.width());
            // Sealed geometry replaces generated geometry entirely; generated curves are seeded
            // per segment id.
            WorldBlueprintV3.RoadPath horizontal = sealedHorizontalPaths.isEmpty()
                ? plannedStraight
                        ? WorldBlueprintV3Factory.straightRoadPath(
                                pathId,
                                nodeByCell.get(segment.startCell()),
                                nodeByCell.get(segment.endCell()),
                                roadClass,
                                roadWidth,
                                materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                                from,
                                to)
                        : WorldBlueprintV3Factory.curvedPath(
                                pathId,
                                nodeByCell.get(segment.startCell()),
                                nodeByCell.get(segment.endCell()),
                                roadClass,
                                roadWidth,
                                materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                                from,
                                to,
                                worldSeed
                                        ^ 0x56335F4355525645L
                                        ^ segment.segmentId().hashCode())
                : requireSealedHorizontalPath(sealedHorizontalPaths, pathId);
            // Endpoint heights come from the segment's start and end cells, or the base when a
            // cell has no height.
            WorldBlueprintV3.RoadPath path = withTerrainBoundRoadHeights(
                    locationId,
                    nativeC3Materialization,
                    horizontal,
                    cellHeights.getOrDefault(segment.startCell(), baseY),
                    cellHeights.getOrDefault(segment.endCell(), baseY),
                    halfBlockRoads);
            int pathIndex = paths.size();
            paths.add(path);
            // Only cardinal segments of at least 48 blocks and width 5 or more can host a bridge.
            if (from.x() != to.x() && from.z() != to.z()) {
                continue;
            }
            int length = Math.abs(to.x() - from.x()) + Math.abs(to.z() - from.z());
            if (length >= 48 && path.widthBlocks() >= 5) {
                bridgeCandidates.add(
                    new BridgeCandidate(pathIndex, path, from, to, length));
            }
        }
        // Keeps the first access per plot; the plot entrance point is derived from it.
        Map<String, RoadNetworkPlan.AccessSegment> primaryAccessByPlot = new HashMap<>();
        for (RoadNetworkPlan.AccessSegment access : settlement.roadNetwork().accessSegments()) {
            primaryAccessByPlot.putIfAbsent(access.plotId(), access);
            WorldBlueprintV3.Point from = worldPoint(access.publicJunction(), originX, originZ);
            WorldBlueprintV3.Point exact = worldPoint(access.connector(), originX, originZ);
            String roadNode = nodeByCell.get(access.roadCell());
            String pathId = "access_" + access.segmentId();
            // A path category, in any letter case, makes a coarse-dirt footpath of width 1 or 2;
            // anything else becomes a local road of width 1..15.
            boolean footpath = access.connectionCategory().equalsIgnoreCase("path");
            WorldBlueprintV3.RoadClass accessClass =
                    footpath ? WorldBlueprintV3.RoadClass.FOOTPATH : WorldBlueprintV3.RoadClass.LOCAL;
            int accessWidth = footpath ? exactFootpathWidth(access) : exactAccessWidth(access);
            String accessMaterial = footpath
                    ? "minecraft:coarse_dirt"
                    : materialProfile(halfBlockRoads, "b7_settlements:road/local_damaged");
            WorldBlueprintV3.RoadPath accessPath = sealedHorizontalPaths.isEmpty()
                ? WorldBlueprintV3Factory.buildingAccessPath(
                        pathId,
                        roadNode,
                        access.plotId(),
                        accessClass,
                        accessWidth,
                        accessMaterial,
                        from,
                        exact)
                : requireSealedAccessPath(
                        sealedHorizontalPaths,
                        pathId,
                        roadNode,
                        access.plotId(),
                        accessClass,
                        accessWidth,
                        accessMaterial,
                        from,
                        exact);
            paths.add(withTerrainBoundRoadHeights(
                    locationId,
                    nativeC3Materialization,
                    accessPath,
                    cellHeights.getOrDefault(access.roadCell(), baseY),
                    cellHeights.getOrDefault(access.lotCell(), baseY),
                    halfBlockRoads));
        }
        // Bounds before the official access is added, used to place the entrance on the city edge.
        WorldBlueprintV3.Bounds base = unionBounds(lots.values(), paths, includeSidewalks);
        // The entrance lies on the outward edge, at the entrance cell's cross-axis coordinate
        // clamped into the bounds.
        int perpendicular = outward.axis() == WorldBlueprintV3.Axis.X
            ? clamp(
                    worldCellCenter(
                            settlement.roadNetwork().officialEntrance(),
                            settlement.gridCellSize(),
                            originX,
                            originZ).z(),
                base.minZ(),
                base.maxZ())
            : clamp(
                    worldCellCenter(
                            settlement.roadNetwork().officialEntrance(),
                            settlement.gridCellSize(),
                            originX,
                            originZ).x(),
                base.minX(),
                base.maxX());
        WorldBlueprintV3.Point entrance = switch (outward) {
            case NORTH -> new WorldBlueprintV3.Point(perpendicular, base.minZ());
            case EAST -> new WorldBlueprintV3.Point(base.maxX(), perpendicular);
            case SOUTH -> new WorldBlueprintV3.Point(perpendicular, base.maxZ());
            case WEST -> new WorldBlueprintV3.Point(base.minX(), perpendicular);
        };
        int officialWidth = 7;
        // Half of the official width rounded up: 4 for width 7.
        int radius = (officialWidth + 1) / 2;
        WorldBlueprintV3.Point officialStart = worldCellCenter(
                settlement.roadNetwork().officialEntrance(),
                settlement.gridCellSize(),
                originX,
                originZ);
        // With a bridge, the official road extends 96 blocks past the edge and is aligned with its
        // start, so it stays straight. Otherwise it ends 4 blocks inside the edge.
        int bridgeApproachExtension = bridgeRequested ? 96 : -radius;
        int centerEndX = entrance.x() + outward.stepX() * bridgeApproachExtension;
        int centerEndZ = entrance.z() + outward.stepZ() * bridgeApproachExtension;
        if (bridgeRequested) {
            if (outward.axis() == WorldBlueprintV3.Axis.X) {
                centerEndZ = officialStart.z();
            } else {
                centerEndX = officialStart.x();
            }
        }
        WorldBlueprintV3.Point centerEnd = new WorldBlueprintV3.Point(centerEndX, centerEndZ);
        // Inner height of the official road, read from the entrance cell.
        int officialY = cellHeights.getOrDefault(
                settlement.roadNetwork().officialEntrance(),
                baseY);
        WorldBlueprintV3.RoadPath horizontalOfficialAccess = sealedHorizontalPaths.isEmpty()
                ? WorldBlueprintV3Factory.curvedPath(
                        "official_access",
                        nodeByCell.get(settlement.roadNetwork().officialEntrance()),
                        "official_entrance",
                        WorldBlueprintV3.RoadClass.SECONDARY,
                        officialWidth,
                        materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                        officialStart,
                        centerEnd,
                        worldSeed ^ 0x56335F4355525645L ^ 0x4F4646494349414CL)
                : requireSealedHorizontalPath(sealedHorizontalPaths, "official_access");
        // Without a gateway height the official road is flat at officialY. With one it is planned
        // from officialY to the gateway's natural height, and failure becomes a gateway rejection.
        WorldBlueprintV3.RoadPath officialAccess = officialGatewayFirstAirY == null
                ? withRoadHeights(
                        horizontalOfficialAccess,
                        officialY,
                        officialY,
                        halfBlockRoads)
                : withC3GatewayRoadHeights(
                        locationId,
                        horizontalOfficialAccess,
                        officialY,
                        officialGatewayFirstAirY);
        int officialPathIndex = paths.size();
        paths.add(officialAccess);
        // The official road becomes a bridge candidate when it is straight and at least 64 blocks
        // long.
        if (bridgeRequested && (officialStart.x() == centerEnd.x() || officialStart.z() == centerEnd.z())) {
            int length = Math.abs(centerEnd.x() - officialStart.x())
                    + Math.abs(centerEnd.z() - officialStart.z());
            if (length >= 64) {
                bridgeCandidates.add(
                        new BridgeCandidate(
                                officialPathIndex,
                                officialAccess,
                                officialStart,
                                centerEnd,
                                length));
            }
        }
        List<WorldBlueprintV3.BridgeSpec> bridges = bridgeRequested
                ? selectBridge(
                        worldSeed,
                        locationId,
                        zone,
                        paths,
                        bridgeCandidates,
                        lots,
                        seaLevel,
                        halfBlockRoads)
                : List.of();
        // If no bridge fits, the extended official road is replaced by one ending radius blocks
        // inside the entrance, at a flat height.
        if (bridgeRequested && bridges.isEmpty()) {
            WorldBlueprintV3.Point normalEnd = new WorldBlueprintV3.Point(
                    entrance.x() - outward.stepX() * radius,
                    entrance.z() - outward.stepZ() * radius);
            paths.set(
                    officialPathIndex,
                    withRoadHeights(WorldBlueprintV3Factory.curvedPath(
                            "official_access",
                            nodeByCell.get(settlement.roadNetwork().officialEntrance()),
                            "official_entrance",
                            WorldBlueprintV3.RoadClass.SECONDARY,
                            officialWidth,
                            materialProfile(halfBlockRoads, "b7_settlements:road/asphalt_damaged"),
                            officialStart,
                            normalEnd,
                            worldSeed ^ 0x56335F4355525645L ^ 0x4F4646494349414CL),
                            officialY,
                            officialY,
                            halfBlockRoads));
        }
        // Sealed graphs must supply exactly as many paths as were materialized.
        if (!sealedHorizontalPaths.isEmpty() && sealedHorizontalPaths.size() != paths.size()) {
            throw new IllegalStateException(
                    "sealed C3 horizontal road-path set differs from materialization");
        }
        // The final bounds include the official access, and the entrance is snapped back onto the
        // final edge.
        WorldBlueprintV3.Bounds built = unionBounds(lots.values(), paths, includeSidewalks);
        entrance = switch (outward) {
            case NORTH -> new WorldBlueprintV3.Point(clamp(entrance.x(), built.minX(), built.maxX()), built.minZ());
            case EAST -> new WorldBlueprintV3.Point(built.maxX(), clamp(entrance.z(), built.minZ(), built.maxZ()));
            case SOUTH -> new WorldBlueprintV3.Point(clamp(entrance.x(), built.minX(), built.maxX()), built.maxZ());
            case WEST -> new WorldBlueprintV3.Point(built.minX(), clamp(entrance.z(), built.minZ(), built.maxZ()));
        };
        // Plot node ids in sorted order, followed by the official entrance node.
        ArrayList<String> plotIds = settlement.buildings().stream()
                .map(building -> building.plot().id())
                .sorted()
                .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        plotIds.add("official_entrance");
        Map<String, WorldBlueprintV3.Point> plotEntrances = new HashMap<>();
        // Each building's plot entrance is its access connector projected onto the nearest edge of
        // its lot. A building without an access fails.
        for (BuildingPlacement building : settlement.buildings()) {
            RoadNetworkPlan.AccessSegment access =
                    java.util.Objects.requireNonNull(
                            primaryAccessByPlot.get(building.plot().id()),
                            "missing V3 building access");
            plotEntrances.put(
                building.plot().id(),
                projectToEdge(
                    worldPoint(access.connector(), originX, originZ),
                    lots.get(building.plot().id())));
        }
        // The road graph is written as plan version 2.
        return new RoadBuild(
                new WorldBlueprintV3.RoadGraphSpec(2, districtIds, plotIds, paths),
                new WorldBlueprintV3.EntranceSpec(entrance, outward, outward.axis()),
                built,
                Map.copyOf(plotEntrances),
                bridges);
    }

    /**
     * Picks a district's node cell: the first unused public endpoint by cell order, else the
     * official entrance cell if the district owns it and it is unused, else the first unused
     * access endpoint. A district with none of these fails.
     */
    private static GridPos districtRepresentative(
        CityDistrictLayout.District district,
        Set<GridPos> publicEndpointCells,
        Set<GridPos> accessEndpointCells,
        GridPos officialEntrance,
        Set<GridPos> alreadyAssigned
    ) {
        return district.roadCells().stream()
                .filter(publicEndpointCells::contains)
                .filter(cell -> !alreadyAssigned.contains(cell))
                .sorted()
                .findFirst()
                .or(() -> district.roadCells().contains(officialEntrance)
                        && !alreadyAssigned.contains(officialEntrance)
                        ? java.util.Optional.of(officialEntrance)
                        : java.util.Optional.empty())
                .or(() -> district.roadCells().stream()
                        .filter(accessEndpointCells::contains)
                        .filter(cell -> !alreadyAssigned.contains(cell))
                        .sorted()
                        .findFirst())
                .orElseThrow(() -> new IllegalStateException(
                        "C3 district has no emitted local-road endpoint: "
                                + district.id()));
    }

    /**
     * Tries candidates in path id order and returns the first that fits, replacing its path with
     * the bridge curve. Each candidate gets a water span of 12 to 20 blocks and needs span plus 28
     * blocks of length. Its water corridor must clear lots by 3 blocks and other roads by 2, and
     * its heights must be solvable.
     */
    private static List<WorldBlueprintV3.BridgeSpec> selectBridge(
        long worldSeed,
        String locationId,
        MacroZone zone,
        ArrayList<WorldBlueprintV3.RoadPath> paths,
        ArrayList<BridgeCandidate> candidates,
        Map<String, TerrainRegion.Rect> lots,
        int seaLevel,
        boolean halfBlockRoads
    ) {
        candidates.sort(Comparator.comparing(candidate -> candidate.path().id()));
        for (BridgeCandidate candidate : candidates) {
            long mixed = CityWorldV3Math.mix64(
                    worldSeed
                            ^ 0x56335F4252494447L
                            ^ zone.progressionIndex() * 0x9E3779B97F4A7C15L
                            ^ candidate.path().id().hashCode());
            // If floorMod((int) mixed, 9) is 4, the span is 16 and the road needs at least 44
            // blocks.
            int waterSpan = 12 + Math.floorMod((int) mixed, 9);
            if (candidate.lengthBlocks() < waterSpan + 28) {
                continue;
            }
            boolean alongX = candidate.start().z() == candidate.end().z();
            int firstAxis = alongX ? candidate.start().x() : candidate.start().z();
            int secondAxis = alongX ? candidate.end().x() : candidate.end().z();
            int direction = Integer.signum(secondAxis - firstAxis);
            // Banks straddle the road's midpoint: for a road from 100 to 160 with span 16, the
            // center is 130 and the banks are 121 and 138.
            int centerAxis = firstAxis + (secondAxis - firstAxis) / 2;
            int bankMinimum = centerAxis - waterSpan / 2 - 1;
            int bankMaximum = bankMinimum + waterSpan + 1;
            int crossCenter = alongX ? candidate.start().z() : candidate.start().x();
            // The corridor reaches 30 to 44 blocks to each side of the road and 6 blocks beyond
            // each bank along it.
            int riverHalfLength = 30 + Math.floorMod((int) (mixed >>> 16), 15);
            WorldBlueprintV3.Bounds waterCorridor = alongX
                    ? new WorldBlueprintV3.Bounds(
                            bankMinimum - 6,
                            crossCenter - riverHalfLength,
                            bankMaximum + 6,
                            crossCenter + riverHalfLength)
                    : new WorldBlueprintV3.Bounds(
                            crossCenter - riverHalfLength,
                            bankMinimum - 6,
                            crossCenter + riverHalfLength,
                            bankMaximum + 6);
            if (intersectsAnyLot(waterCorridor, lots, 3)
                    || intersectsOtherRoad(paths, candidate.pathIndex(), waterCorridor, 2)) {
                continue;
            }
            // Banks are ordered along the road's direction of travel.
            WorldBlueprintV3.Point firstBank = alongX
                    ? new WorldBlueprintV3.Point(direction > 0 ? bankMinimum : bankMaximum, crossCenter)
                    : new WorldBlueprintV3.Point(crossCenter, direction > 0 ? bankMinimum : bankMaximum);
            WorldBlueprintV3.Point secondBank = alongX
                    ? new WorldBlueprintV3.Point(direction > 0 ? bankMaximum : bankMinimum, crossCenter)
                    : new WorldBlueprintV3.Point(crossCenter, direction > 0 ? bankMaximum : bankMinimum);
            WorldBlueprintV3.RoadPath bridgePath;
            // A bridge whose heights cannot be planned is skipped, and the next candidate is
            // tried.
            try {
                bridgePath = bridgeCurve(
                        candidate.path(),
                        candidate.start(),
                        candidate.end(),
                        firstBank,
                        secondBank,
                        mixed,
                        halfBlockRoads);
            } catch (IllegalArgumentException | IllegalStateException infeasibleGrade) {
                continue;
            }
            CityHydrologyPlan.Bridge geometry = bridgeGeometry(
                    locationId,
                    bridgePath,
                    firstBank,
                    secondBank,
                    seaLevel,
                    waterSpan,
                    mixed);
            // The channel salt is never zero; a zero mix is replaced by a fixed nonzero constant.
            long channelSalt = CityWorldV3Math.mix64(mixed ^ 0x4348414E4E454CL);
            if (channelSalt == 0L) {
                channelSalt = 7640891576956012809L;
            }
            WorldBlueprintV3.BridgeSpec selected = new WorldBlueprintV3.BridgeSpec(
                    geometry.id(),
                    locationId,
                    bridgePath.id(),
                    waterCorridor,
                    channelSalt,
                    geometry);
            paths.set(candidate.pathIndex(), bridgePath);
            return List.of(selected);
        }
        return List.of();
    }

    /**
     * Reroutes a straight road over a bridge. It swings 4 blocks sideways, rejoins the axis 8
     * blocks before the first bank, crosses both banks straight, and mirrors the swing after the
     * second bank. With recorded set, the ends of the source's half-Y profile give the heights;
     * otherwise the ends of its first air Y profile are interpolated linearly.
     */
    private static WorldBlueprintV3.RoadPath bridgeCurve(
        WorldBlueprintV3.RoadPath source,
        WorldBlueprintV3.Point from,
        WorldBlueprintV3.Point to,
        WorldBlueprintV3.Point safeFrom,
        WorldBlueprintV3.Point safeTo,
        long worldSeed,
        boolean recorded
    ) {
        boolean horizontal = from.z() == to.z();
        int axis = horizontal
            ? Integer.signum(to.x() - from.x())
            : Integer.signum(to.z() - from.z());
        // Seed bit choosing which side the swing goes to.
        boolean upstream = (CityWorldV3Math.mix64(worldSeed ^ 0x56335f4355525645L) & 1L) == 0L;
        int lateral = upstream ? 4 : -4;
        WorldBlueprintV3.Point safeFromCurve = horizontal
            ? new WorldBlueprintV3.Point(safeFrom.x() - axis * 8, safeFrom.z())
            : new WorldBlueprintV3.Point(safeFrom.x(), safeFrom.z() - axis * 8);
        WorldBlueprintV3.Point safeToCurve = horizontal
            ? new WorldBlueprintV3.Point(safeTo.x() + axis * 8, safeTo.z())
            : new WorldBlueprintV3.Point(safeTo.x(), safeTo.z() + axis * 8);
        // The entry point sits halfway between the start and the point 8 blocks before the first
        // bank, offset sideways; the exit mirrors it with the opposite offset.
        WorldBlueprintV3.Point entry = horizontal
            ? new WorldBlueprintV3.Point(
                from.x() + (safeFromCurve.x() - from.x()) / 2,
                from.z() + lateral)
            : new WorldBlueprintV3.Point(
                from.x() + lateral,
                from.z() + (safeFromCurve.z() - from.z()) / 2);
        WorldBlueprintV3.Point exit = horizontal
            ? new WorldBlueprintV3.Point(
                safeToCurve.x() + (to.x() - safeToCurve.x()) / 2,
                to.z() - lateral)
            : new WorldBlueprintV3.Point(
                to.x() - lateral,
                safeToCurve.z() + (to.z() - safeToCurve.z()) / 2);
        // Sideways offset, straight approach, both banks, straight departure, offset back.
        ArrayList<WorldBlueprintV3.Point> controls = new ArrayList<>(8);
        addDistinct(controls, from);
        addDistinct(controls, entry);
        addDistinct(controls, safeFromCurve);
        addDistinct(controls, safeFrom);
        addDistinct(controls, safeTo);
        addDistinct(controls, safeToCurve);
        addDistinct(controls, exit);
        addDistinct(controls, to);
        WorldBlueprintV3.RoadPath curvedRoad = new WorldBlueprintV3.RoadPath(
            source.id(),
            source.fromNodeId(),
            source.toNodeId(),
            source.roadClass(),
            source.widthBlocks(),
            source.materialProfile(),
            controls);
        // Half-block bridges need a complete half-Y profile on the source road, so its end heights
        // can be reused.
        if (recorded) {
            if (source.surfaceHalfYProfile().size() != source.horizontalBlocks() + 1) {
                throw new IllegalStateException(
                    "C3 bridge source road has no dense halfY profile");
            }
            return withC3BridgeRoadHeights(
                curvedRoad,
                source.surfaceHalfYProfile().getFirst(),
                source.surfaceHalfYProfile().getLast(),
                safeFrom,
                safeTo);
        }
        if (source.firstAirYProfile().isEmpty()) {
            throw new IllegalStateException("bridge source road has no persisted heights");
        }
        int firstY = source.firstAirYProfile().getFirst();
        int lastY = source.firstAirYProfile().getLast();
        return withRoadHeights(curvedRoad, firstY, lastY, false);
    }

    /**
     * Describes a bridge between two banks: a deck as wide as the road plus 2-block sidewalks,
     * water between the bank columns, a lane strip up to 3 wide, a deck height taken from the road
     * at the banks, one pier per ten blocks of span, and a style chosen from the seed.
     */
    private static CityHydrologyPlan.Bridge bridgeGeometry(
        String cityId,
        WorldBlueprintV3.RoadPath mainRoad,
        WorldBlueprintV3.Point bankA,
        WorldBlueprintV3.Point bankB,
        int seaLevel,
        int width,
        long worldSeed
    ) {
        boolean horizontal = bankA.z() == bankB.z();
        int startAxis = horizontal ? Math.min(bankA.x(), bankB.x()) : Math.min(bankA.z(), bankB.z());
        int endAxis = horizontal ? Math.max(bankA.x(), bankB.x()) : Math.max(bankA.z(), bankB.z());
        int center = horizontal ? bankA.z() : bankA.x();
        int sidewalk = 2;
        int deckWidth = mainRoad.widthBlocks() + sidewalk * 2;
        // Road width 7 gives deck width 11; with center 50 the deck spans 45 to 55 across the
        // road.
        int minCross = center - (deckWidth - 1) / 2;
        int maxCross = minCross + deckWidth - 1;
        TerrainRegion.Rect deck = horizontal
            ? new TerrainRegion.Rect(startAxis, minCross, endAxis, maxCross)
            : new TerrainRegion.Rect(minCross, startAxis, maxCross, endAxis);
        TerrainRegion.Rect water = horizontal
            ? new TerrainRegion.Rect(startAxis + 1, minCross, endAxis - 1, maxCross)
            : new TerrainRegion.Rect(minCross, startAxis + 1, maxCross, endAxis - 1);
        int lanes = Math.min(3, mainRoad.widthBlocks());
        int laneMin = center - (lanes - 1) / 2;
        int laneMax = laneMin + lanes - 1;
        TerrainRegion.Rect approach = horizontal
            ? new TerrainRegion.Rect(startAxis, laneMin, endAxis, laneMax)
            : new TerrainRegion.Rect(laneMin, startAxis, laneMax, endAxis);
        // Both banks must be control points of the road, where its heights are known.
        int firstRoadPoint = mainRoad.centerLine().indexOf(bankA);
        int lastRoadPoint = mainRoad.centerLine().indexOf(bankB);
        if (firstRoadPoint < 0 || lastRoadPoint < 0) {
            throw new IllegalStateException("bridge banks lack persisted road heights");
        }
        int startY;
        int rise;
        // Half-block roads must be flat at an even half-Y across the bridge, so the deck sits at
        // that full block with no rise. Older roads take the higher bank and record the difference
        // as rise.
        if (!mainRoad.surfaceHalfYProfile().isEmpty()) {
            int startHalfY = mainRoad.controlPointSurfaceHalfY(firstRoadPoint);
            int endHalfY = mainRoad.controlPointSurfaceHalfY(lastRoadPoint);
            if (startHalfY != endHalfY || Math.floorMod(startHalfY, 2) != 0) {
                throw new IllegalStateException(
                    "C3 bridge deck must be one flat full-block halfY landing");
            }
            startY = Math.floorDiv(startHalfY, 2);
            rise = 0;
        } else {
            if (mainRoad.firstAirYProfile().isEmpty()) {
                throw new IllegalStateException("bridge banks lack persisted road heights");
            }
            int startBankY = mainRoad.firstAirYProfile().get(firstRoadPoint);
            int endBankY = mainRoad.firstAirYProfile().get(lastRoadPoint);
            startY = Math.max(startBankY, endBankY);
            rise = Math.abs(startBankY - endBankY);
        }
        // The river bed lies 30 below the deck or 9 below sea level, whichever is higher; pier
        // foundations top out 3 below the deck.
        int bed = Math.max(startY - 30, seaLevel - 9);
        int foundationTop = startY - 3;
        // Piers split the span evenly: width 16 gives one pier at the midpoint, width 20 gives two
        // at the thirds.
        int pierCount = Math.max(1, width / 10);
        List<CityHydrologyPlan.Pier> piers = new ArrayList<>(pierCount);
        for (int index = 0; index < pierCount; index++) {
            int axis = startAxis + (index + 1) * (endAxis - startAxis) / (pierCount + 1);
            int leftCross = minCross + 1;
            int rightCross = maxCross - 1;
            CityHydrologyPlan.SupportColumn first = horizontal
                ? new CityHydrologyPlan.SupportColumn(axis, leftCross, bed, foundationTop)
                : new CityHydrologyPlan.SupportColumn(leftCross, axis, bed, foundationTop);
            CityHydrologyPlan.SupportColumn second = horizontal
                ? new CityHydrologyPlan.SupportColumn(axis, rightCross, bed, foundationTop)
                : new CityHydrologyPlan.SupportColumn(rightCross, axis, bed, foundationTop);
            piers.add(new CityHydrologyPlan.Pier(axis, List.of(first, second)));
        }
        // Style index taken from the seed's upper 32 bits.
        CityHydrologyPlan.BridgeStyle style = CityHydrologyPlan.BridgeStyle.values()[
            Math.floorMod(
                (int) (worldSeed >>> 32),
                CityHydrologyPlan.BridgeStyle.values().length)
        ];
        // Direction from the first bank to the second.
        CardinalDirection axis = horizontal
            ? bankA.x() < bankB.x() ? CardinalDirection.EAST : CardinalDirection.WEST
            : bankA.z() < bankB.z() ? CardinalDirection.SOUTH : CardinalDirection.NORTH;
        String bridgeId = "v3_bridge_" + cityId + "_" + mainRoad.id();
        return new CityHydrologyPlan.Bridge(
            bridgeId,
            mainRoad.id(),
            style,
            axis,
            deck,
            deck,
            water,
            approach,
            startY,
            width,
            rise,
            mainRoad.widthBlocks(),
            sidewalk,
            piers,
            "b7_settlements:city_asphalt_v2",
            "b7_settlements:city_sidewalk_v2",
            "minecraft:iron_bars",
            List.of(
                "minecraft:stone_bricks",
                "minecraft:cracked_stone_bricks",
                "minecraft:mossy_stone_bricks",
                "minecraft:polished_andesite"),
            "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
    }

    /**
     * True when the corridor touches any lot grown by the margin on every side.
     */
    private static boolean intersectsAnyLot(
        WorldBlueprintV3.Bounds bridge,
        Map<String, TerrainRegion.Rect> lots,
        int margin
    ) {
        for (TerrainRegion.Rect lot : lots.values()) {
            if (rectanglesIntersect(
                bridge.minX(),
                bridge.minZ(),
                bridge.maxX(),
                bridge.maxZ(),
                lot.minX() - margin,
                lot.minZ() - margin,
                lot.maxX() + margin,
                lot.maxZ() + margin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the corridor touches any other road segment's box, grown by half the road width
     * plus the margin.
     */
    private static boolean intersectsOtherRoad(
        List<WorldBlueprintV3.RoadPath> roads,
        int currentRoad,
        WorldBlueprintV3.Bounds bridge,
        int margin
    ) {
        for (int index = 0; index < roads.size(); index++) {
            if (index == currentRoad) {
                continue;
            }
            WorldBlueprintV3.RoadPath road = roads.get(index);
            int halfWidth = (road.widthBlocks() + 1) / 2 + margin;
            for (int segment = 1; segment < road.centerLine().size(); segment++) {
                WorldBlueprintV3.Point a = road.centerLine().get(segment - 1);
                WorldBlueprintV3.Point b = road.centerLine().get(segment);
                if (rectanglesIntersect(
                    bridge.minX(),
                    bridge.minZ(),
                    bridge.maxX(),
                    bridge.maxZ(),
                    Math.min(a.x(), b.x()) - halfWidth,
                    Math.min(a.z(), b.z()) - halfWidth,
                    Math.max(a.x(), b.x()) + halfWidth,
                    Math.max(a.z(), b.z()) + halfWidth)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive overlap test; rectangles that only share an edge also count.
     */
    private static boolean rectanglesIntersect(
        int leftMinX, int leftMinZ, int leftMaxX, int leftMaxZ,
        int rightMinX, int rightMinZ, int rightMaxX, int rightMaxZ
    ) {
        return leftMinX <= rightMaxX
            && leftMaxX >= rightMinX
            && leftMinZ <= rightMaxZ
            && leftMaxZ >= rightMinZ;
    }

    /**
     * Skips a point equal to the last one, so coincident control points never form a zero-length
     * segment.
     */
    private static void addDistinct(
        ArrayList<WorldBlueprintV3.Point> points,
        WorldBlueprintV3.Point point
    ) {
        if (points.isEmpty() || !points.getLast().equals(point)) {
            points.add(point);
        }
    }

    /**
     * Groups placed buildings into district specs, walking each district's plot cells in sorted
     * order and skipping empty cells. The number of placed plots must equal the district's maximum
     * building count, and the district bounds enclose its plots; a district with no plots makes
     * enclosing throw.
     */
    private static ArrayList<WorldBlueprintV3.DistrictSpec> districts(
        SettlementPlan settlement,
        int originX,
        int originZ,
        Map<String, Integer> baseYs,
        Map<String, TerrainRegion.Rect> lots,
        Map<String, WorldBlueprintV3.Point> entrances
    ) {
        ArrayList<WorldBlueprintV3.DistrictSpec> result = new ArrayList<>();
        Map<GridPos, BuildingPlacement> byCell = new HashMap<>();
        settlement.buildings().forEach(building -> byCell.put(building.plot().cell(), building));
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            ArrayList<WorldBlueprintV3.PlotSpec> plots = new ArrayList<>();
            for (GridPos cell : district.plotCells().stream().sorted().toList()) {
                BuildingPlacement placement = byCell.get(cell);
                if (placement == null) {
                    continue;
                }
                TerrainRegion.Rect footprint = lots.get(placement.plot().id());
                plots.add(new WorldBlueprintV3.PlotSpec(
                    placement.plot().id(),
                    blueprintBounds(footprint),
                    entrances.get(placement.plot().id())));
            }
            if (plots.size() != district.maximumBuildings()) {
                throw new IllegalStateException(
                    "V3 district building count drifted: "
                        + district.id()
                        + "="
                        + plots.size()
                        + "/"
                        + district.maximumBuildings());
            }
            WorldBlueprintV3.Bounds bounds = enclosing(
                plots.stream().map(WorldBlueprintV3.PlotSpec::bounds).toList());
            result.add(new WorldBlueprintV3.DistrictSpec(
                district.id(),
                Objects.requireNonNull(baseYs.get(district.id()), "missing V3 district height"),
                bounds,
                plots));
        }
        return result;
    }

    /** District plots and bounds with every district placed at the given planning base height. */
    static List<WorldBlueprintV3.DistrictSpec> c3DistrictGeometry(
        SettlementPlan settlement,
        int originX,
        int originZ,
        Map<String, TerrainRegion.Rect> lots,
        Map<String, WorldBlueprintV3.Point> entrances,
        int planningBaseY
    ) {
        Objects.requireNonNull(settlement, "C3 district settlement plan");
        // Every district gets the same planning height, since real heights are not known yet.
        LinkedHashMap<String, Integer> temporaryBaseYs = new LinkedHashMap<>();
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            temporaryBaseYs.put(district.id(), planningBaseY);
        }
        return List.copyOf(districts(
            settlement,
            originX,
            originZ,
            temporaryBaseYs,
            Map.copyOf(lots),
            Map.copyOf(entrances)));
    }

    /**
     * One footprint rectangle per road segment, widened by the road's half width and optionally
     * its sidewalks; building access paths contribute their exact surface rectangle instead.
     */
    static List<LocalRoadFootprintSegment> c3LocalRoadFootprint(
        WorldBlueprintV3.RoadGraphSpec roadGraph,
        boolean footpath
    ) {
        Objects.requireNonNull(roadGraph, "C3 local road graph");
        ArrayList<LocalRoadFootprintSegment> footprint = new ArrayList<>();
        for (WorldBlueprintV3.RoadPath path : roadGraph.paths()) {
            if (buildingAccessPath(path)) {
                footprint.add(new LocalRoadFootprintSegment(
                    path,
                    1,
                    buildingAccessSurfaceBounds(path)));
                continue;
            }
            // Half width rounds up, so width 5 gives 3; when the footpath flag is set, the road
            // class's sidewalk blocks are added on each side.
            int halfWidth = (path.widthBlocks() + 1) / 2
                + (footpath ? path.roadClass().citySidewalkBlocksPerSide() : 0);
            for (int index = 1; index < path.centerLine().size(); index++) {
                WorldBlueprintV3.Point a = path.centerLine().get(index - 1);
                WorldBlueprintV3.Point b = path.centerLine().get(index);
                footprint.add(new LocalRoadFootprintSegment(
                    path,
                    index,
                    new TerrainRegion.Rect(
                        Math.subtractExact(Math.min(a.x(), b.x()), halfWidth),
                        Math.subtractExact(Math.min(a.z(), b.z()), halfWidth),
                        Math.addExact(Math.max(a.x(), b.x()), halfWidth),
                        Math.addExact(Math.max(a.z(), b.z()), halfWidth))));
            }
        }
        return List.copyOf(footprint);
    }

    /**
     * Building accesses are straight access_ paths of local or footpath class; they get exact
     * surface rectangles instead of widened segment boxes.
     */
    static boolean buildingAccessPath(WorldBlueprintV3.RoadPath road) {
        return road.id().startsWith("access_")
            && (road.roadClass() == WorldBlueprintV3.RoadClass.LOCAL
                || road.roadClass() == WorldBlueprintV3.RoadClass.FOOTPATH)
            && (road.technicalStraight() || road.plannedStraight());
    }

    /** Surface rectangle of a straight cardinal building access, centered across its centerline. */
    static TerrainRegion.Rect buildingAccessSurfaceBounds(WorldBlueprintV3.RoadPath road) {
        if (!buildingAccessPath(road)
            || road.centerLine().size() != 2) {
            throw new IllegalArgumentException("building access requires one persisted straight");
        }
        WorldBlueprintV3.Point from = road.centerLine().getFirst();
        WorldBlueprintV3.Point to = road.centerLine().getLast();
        // An access running along Z spans its width in X, and one running along X spans it in Z.
        // Diagonal or zero-length accesses are rejected.
        if (from.x() == to.x() && from.z() != to.z()) {
            int minX = firstCentered(from.x(), road.widthBlocks());
            int maxX = minX + road.widthBlocks() - 1;
            return new TerrainRegion.Rect(
                minX,
                Math.min(from.z(), to.z()),
                maxX,
                Math.max(from.z(), to.z()));
        }
        if (from.z() == to.z() && from.x() != to.x()) {
            int minZ = firstCentered(from.z(), road.widthBlocks());
            int maxZ = minZ + road.widthBlocks() - 1;
            return new TerrainRegion.Rect(
                Math.min(from.x(), to.x()),
                minZ,
                Math.max(from.x(), to.x()),
                maxZ);
        }
        throw new IllegalArgumentException("building access must remain cardinal");
    }

    /**
     * Lowest coordinate of a width centered on a coordinate; even widths reach one further toward
     * positive. Coordinate 10 with width 3 gives 9..11, with width 2 it gives 10..11.
     */
    private static int firstCentered(int coordinate, int width) {
        return coordinate - (width - 1) / 2;
    }

    /**
     * Computes one base height per district. Non-main districts start from natural terrain at the
     * centroid of their cell centers plus a seeded relief of -1, 0 or +1 (none for layout 8),
     * while the main district takes the city base. Layout 8 then propagates heights along
     * connectors. Other layouts clamp every district into one window of the version's span and
     * check that each connector can climb its delta.
     */
    private static Map<String, Integer> districtBaseYs(
        long worldSeed,
        SettlementPlan settlement,
        int originX,
        int originZ,
        int cityBaseY,
        MacroZone zone,
        NaturalHeightView terrain,
        boolean halfGridRelief
    ) {
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> desired = new LinkedHashMap<>();
        // Allowed height span between the lowest and highest district, per layout version.
        int maximumDistrictSpan = switch (settlement.cityLayout().layoutVersion()) {
            case 2 -> 6;
            case 3 -> 10;
            case 4 -> halfGridRelief ? 10 : 1;
            case 8 -> 10;
            default -> throw new IllegalArgumentException("unsupported district height contract");
        };
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            long totalX = 0L;
            long totalZ = 0L;
            int samples = 0;
            for (GridPos cell : district.roadCells()) {
                WorldBlueprintV3.Point point = worldCellCenter(
                    cell, settlement.gridCellSize(), originX, originZ);
                totalX += point.x();
                totalZ += point.z();
                samples++;
            }
            for (GridPos cell : district.plotCells()) {
                WorldBlueprintV3.Point point = worldCellCenter(
                    cell, settlement.gridCellSize(), originX, originZ);
                totalX += point.x();
                totalZ += point.z();
                samples++;
            }
            if (samples == 0) {
                throw new IllegalStateException("V3 district has no terrain cells");
            }
            // Rounded mean of all road and plot cell centers; an empty district is rejected just
            // above.
            int centerX = (int) Math.round((double) totalX / samples);
            int centerZ = (int) Math.round((double) totalZ / samples);
            int naturalY = terrain.firstAirY(centerX, centerZ, zone);
            int relief = settlement.cityLayout().layoutVersion() == 8
                    ? 0
                    : Math.floorMod(
                        (int) CityWorldV3Math.mix64(
                            worldSeed
                                ^ district.id().hashCode()
                                ^ 0x4449535452494354L),
                        3) - 1;
            int local = district.role() == CityDistrictLayout.DistrictRole.MAIN
                ? cityBaseY
                : naturalY + relief;
            desired.put(district.id(), local);
        }
        if (settlement.cityLayout().layoutVersion() == 8) {
            if (!halfGridRelief) {
                throw new IllegalStateException("C3 district layout requires half-block roads");
            }
            return c3ConnectorLocalDistrictHeights(settlement, cityBaseY, desired);
        }
        // Layout 2 uses a fixed window starting 3 below the base; the others pick the window that
        // disturbs desired heights least. A base of 70 with span 6 gives 67..73 for layout 2.
        int lowerY = settlement.cityLayout().layoutVersion() == 2
            ? cityBaseY - 3
            : optimalDistrictHeightWindow(
                cityBaseY, maximumDistrictSpan, desired.values());
        int upperY = lowerY + maximumDistrictSpan;
        for (CityDistrictLayout.District district : settlement.cityLayout().districts()) {
            int local = district.role() == CityDistrictLayout.DistrictRole.MAIN
                ? cityBaseY
                : clamp(desired.get(district.id()), lowerY, upperY);
            result.put(district.id(), local);
        }
        for (CityDistrictLayout.Connector connector : settlement.cityLayout().connectors()) {
            int fromLocal = result.get(connector.fromDistrictId());
            int toLocal = result.get(connector.toDistrictId());
            int localDelta = Math.abs(fromLocal - toLocal);
            // Half-grid relief passes 10 instead of 8 as the horizontal limit to each connector's
            // height check.
            int maximumHorizontal = halfGridRelief ? 10 : 8;
            if (!connector.supportsHeightDelta(
                localDelta,
                settlement.gridCellSize(),
                maximumHorizontal)) {
                throw new IllegalStateException(
                    "V3 district relief exceeds its persisted road run: "
                        + connector.id());
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Assigns heights outward from the main district along connectors sorted by id. Each newly
     * reached district takes its desired height, clamped to within the smaller of the connector's
     * delta limit and its run divided by 10 of its placed neighbour. Run 40 with limit 6 allows 4,
     * so known 70 and desired 77 give 74. A pass that places nothing means a district is
     * unreachable.
     */
    private static Map<String, Integer> c3ConnectorLocalDistrictHeights(
            SettlementPlan settlement,
            int cityBaseY,
            Map<String, Integer> desiredHeights) {
        CityDistrictLayout layout = settlement.cityLayout();
        LinkedHashMap<String, Integer> heights = new LinkedHashMap<>();
        String mainId = layout.mainDistrict().id();
        heights.put(mainId, cityBaseY);
        List<CityDistrictLayout.Connector> connectors = layout.connectors().stream()
                .sorted(Comparator.comparing(CityDistrictLayout.Connector::id))
                .toList();
        while (heights.size() < layout.districts().size()) {
            boolean progressed = false;
            for (CityDistrictLayout.Connector connector : connectors) {
                boolean fromKnown = heights.containsKey(connector.fromDistrictId());
                boolean toKnown = heights.containsKey(connector.toDistrictId());
                // Skips connectors whose ends are both placed or both unplaced; heights placed
                // earlier in the same pass already count.
                if (fromKnown == toKnown) {
                    continue;
                }
                String knownId = fromKnown ? connector.fromDistrictId() : connector.toDistrictId();
                String nextId = fromKnown ? connector.toDistrictId() : connector.fromDistrictId();
                int maximumByRun = connector.horizontalRunBlocks(settlement.gridCellSize())
                        / 10;
                int maximumDelta = Math.min(connector.maximumHeightDelta(), maximumByRun);
                int knownY = heights.get(knownId);
                int selected = clamp(Objects.requireNonNull(desiredHeights.get(nextId)), knownY - maximumDelta,
                        knownY + maximumDelta);
                heights.put(nextId, selected);
                progressed = true;
            }
            if (!progressed) {
                throw new IllegalStateException("C3 district connector tree is disconnected");
            }
        }
        // Final check that every connector, including those not used to place heights, supports
        // its delta.
        for (CityDistrictLayout.Connector connector : connectors) {
            int delta = Math.abs(heights.get(connector.fromDistrictId()) - heights.get(connector.toDistrictId()));
            if (!connector.supportsHeightDelta(delta, settlement.gridCellSize(),
                    10)) {
                throw new IllegalStateException(
                        "C3 district relief exceeds its persisted road run: " + connector.id());
            }
        }
        return Map.copyOf(heights);
    }

    /**
     * Chooses the lower edge of a fixed-span window that contains the city base. It minimizes the
     * largest clamp, then the total clamp, then the distance of the window's center from the base,
     * then the lower edge itself. Example: base 70, span 10, desired 60 and 75: windows 62..72 and
     * 63..73 both have largest clamp 3 and total 5, and 63 wins by being centered closer.
     */
    private static int optimalDistrictHeightWindow(
            int cityBaseY,
            int maximumSpan,
            Collection<Integer> desiredHeights) {
        int bestLower = cityBaseY - maximumSpan / 2;
        int bestMaximumAdjustment = Integer.MAX_VALUE;
        long bestTotalAdjustment = Long.MAX_VALUE;
        int bestCenterDistance = Integer.MAX_VALUE;
        for (int lower = cityBaseY - maximumSpan; lower <= cityBaseY; lower++) {
            int upper = lower + maximumSpan;
            int maximumAdjustment = 0;
            long totalAdjustment = 0;
            for (int desired : desiredHeights) {
                int selected = clamp(desired, lower, upper);
                int adjustment = Math.abs(desired - selected);
                maximumAdjustment = Math.max(maximumAdjustment, adjustment);
                totalAdjustment += adjustment;
            }
            int centerDistance = Math.abs(lower + upper - cityBaseY * 2);
            if (maximumAdjustment < bestMaximumAdjustment
                    || (maximumAdjustment == bestMaximumAdjustment && totalAdjustment < bestTotalAdjustment)
                    || (maximumAdjustment == bestMaximumAdjustment && totalAdjustment == bestTotalAdjustment
                    && centerDistance < bestCenterDistance)
                    || (maximumAdjustment == bestMaximumAdjustment && totalAdjustment == bestTotalAdjustment
                    && centerDistance == bestCenterDistance && lower < bestLower)) {
                bestLower = lower;
                bestMaximumAdjustment = maximumAdjustment;
                bestTotalAdjustment = totalAdjustment;
                bestCenterDistance = centerDistance;
            }
        }
        return bestLower;
    }

    /**
     * Measures earthwork from plots and road control points. Each sample is the distance to
     * natural terrain and fails above 30 blocks. Plot and road segment areas are charged at their
     * rounded mean deltas, and a transition ring around the built bounds is charged at a third of
     * the direct mean.
     */
    private static WorldBlueprintV3.EarthworkSpec measureEarthwork(
            MacroZone zone,
            WorldBlueprintV3.Bounds built,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.RoadGraphSpec roads,
            NaturalHeightView terrain,
            int transitionBlocks,
            boolean nativeC3Materialization) {
        long affectedColumns = 0;
        long cumulative = 0;
        int samples = 0;
        int maximum = 0;
        for (WorldBlueprintV3.DistrictSpec district : districts) {
            for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                WorldBlueprintV3.Bounds bounds = plot.bounds();
                int middleX = bounds.minX() + (bounds.maxX() - bounds.minX()) / 2;
                int middleZ = bounds.minZ() + (bounds.maxZ() - bounds.minZ()) / 2;
                int d0 = earthworkDelta(terrain, zone, district.baseY(), middleX, middleZ,
                        nativeC3Materialization);
                int d1 = earthworkDelta(terrain, zone, district.baseY(), bounds.minX(), bounds.minZ(),
                        nativeC3Materialization);
                int d2 = earthworkDelta(terrain, zone, district.baseY(), bounds.minX(), bounds.maxZ(),
                        nativeC3Materialization);
                int d3 = earthworkDelta(terrain, zone, district.baseY(), bounds.maxX(), bounds.minZ(),
                        nativeC3Materialization);
                int d4 = earthworkDelta(terrain, zone, district.baseY(), bounds.maxX(), bounds.maxZ(),
                        nativeC3Materialization);
                maximum = Math.max(maximum, Math.max(d0, Math.max(Math.max(d1, d2), Math.max(d3, d4))));
                samples += 5;
                long columns = rectangleColumns(bounds);
                affectedColumns += columns;
                // The mean of the five samples is rounded half up: deltas 0, 1, 2, 3 and 4 give
                // (10 + 2) / 5 = 2 per column.
                cumulative += columns * ((d0 + d1 + d2 + d3 + d4 + 2L) / 5L);
            }
        }
        for (WorldBlueprintV3.RoadPath road : roads.paths()) {
            List<WorldBlueprintV3.Point> line = road.centerLine();
            boolean halfBlockProfile = !road.surfaceHalfYProfile().isEmpty();
            // Half-block roads need one half-Y value per horizontal block; other roads need one
            // first air Y per control point.
            if (halfBlockProfile
                    ? road.surfaceHalfYProfile().size() != road.horizontalBlocks() + 1
                    : road.firstAirYProfile().size() != line.size()) {
                throw new IllegalStateException("V3 earthwork measurement requires road heights");
            }
            int previousDelta = halfBlockProfile
                    ? earthworkDeltaHalfY(terrain, zone, road.controlPointSurfaceHalfY(0), line.getFirst().x(),
                    line.getFirst().z(), nativeC3Materialization)
                    : earthworkDelta(terrain, zone, road.firstAirYProfile().getFirst(), line.getFirst().x(),
                    line.getFirst().z(), nativeC3Materialization);
            maximum = Math.max(maximum, previousDelta);
            samples++;
            for (int index = 1; index < line.size(); index++) {
                WorldBlueprintV3.Point first = line.get(index - 1);
                WorldBlueprintV3.Point second = line.get(index);
                int delta = halfBlockProfile
                        ? earthworkDeltaHalfY(terrain, zone, road.controlPointSurfaceHalfY(index), second.x(),
                        second.z(), nativeC3Materialization)
                        : earthworkDelta(terrain, zone, road.firstAirYProfile().get(index), second.x(), second.z(),
                        nativeC3Materialization);
                maximum = Math.max(maximum, delta);
                samples++;
                // A segment's area is its length rounded up, at least 1, times the road width,
                // charged at the mean of its endpoint deltas rounded up.
                long segmentColumns = Math.max(1L,
                                (long) Math.ceil(Math.hypot((double) second.x() - first.x(),
                                        (double) second.z() - first.z())))
                        * road.widthBlocks();
                affectedColumns += segmentColumns;
                cumulative += segmentColumns * ((previousDelta + delta + 1L) / 2L);
                previousDelta = delta;
            }
        }
        long directColumns = Math.max(1L, affectedColumns);
        // Ring columns lying between the built bounds and the bounds grown by transitionBlocks.
        long transitionColumns = Math.max(0L,
                rectangleColumns(built.expand(transitionBlocks)) - rectangleColumns(built));
        long directMean = cumulative / directColumns;
        affectedColumns += transitionColumns;
        cumulative += transitionColumns * directMean / 3L;
        return new WorldBlueprintV3.EarthworkSpec(1, 30, maximum, affectedColumns, cumulative,
                samples, true);
    }

    /**
     * Absolute difference between the planned first air Y and natural terrain. Above 30 it fails,
     * as a site rejection in native C3 mode so the fleet report can name the point.
     */
    private static int earthworkDelta(
            NaturalHeightView terrain,
            MacroZone zone,
            int plannedFirstAirY,
            int x,
            int z,
            boolean nativeC3Materialization) {
        int delta = Math.abs(plannedFirstAirY - terrain.firstAirY(x, z, zone));
        if (delta > 30) {
            if (nativeC3Materialization) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z + ";planned_first_air_y="
                                + plannedFirstAirY + ";delta=" + delta);
            }
            throw new IllegalStateException("V3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    /**
     * Same as earthworkDelta in half-block units: natural height is doubled, and the difference is
     * rounded up to whole blocks. Planned 141 against natural 70 (140) gives 1.
     */
    private static int earthworkDeltaHalfY(
            NaturalHeightView terrain,
            MacroZone zone,
            int plannedSurfaceHalfY,
            int x,
            int z,
            boolean nativeC3Materialization) {
        long naturalHalfY = terrain.firstAirY(x, z, zone) * 2L;
        long differenceHalfY = Math.abs((long) plannedSurfaceHalfY - naturalHalfY);
        int delta = Math.toIntExact((differenceHalfY + 1L) / 2L);
        if (delta > 30) {
            if (nativeC3Materialization) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z + ";planned_surface_half_y="
                                + plannedSurfaceHalfY + ";delta=" + delta);
            }
            throw new IllegalStateException("C3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    /**
     * Inclusive width times depth as a long, so large bounds cannot overflow int.
     */
    private static long rectangleColumns(WorldBlueprintV3.Bounds bounds) {
        return ((long) bounds.maxX() - bounds.minX() + 1L) * ((long) bounds.maxZ() - bounds.minZ() + 1L);
    }

    /**
     * Wraps the oracle in a per-view cache whose key packs x into the high and z into the low 32
     * bits. Water, lava, ocean-biome columns, columns without stable ground within five blocks and
     * columns without two clear blocks are rejected as site failures. A rejected column is not
     * cached and fails again if requested.
     */
    private static NaturalHeightView nativeHeightView(TerrainOracle terrain) {
        HashMap<Long, Integer> cache = new HashMap<>();
        return (x, z, zone) -> cache.computeIfAbsent((((long) x) << 32) ^ (z & 0xFFFF_FFFFL), ignored -> {
            TerrainOracle.ColumnSample sample = terrain.interiorSample(x, z);
            if (sample.water() || sample.lava() || sample.oceanBiome()
                    || !sample.stableGroundWithinFive() || !sample.twoBlocksClear()) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.NATIVE_TERRAIN_COLUMN_REJECTED,
                        "C3_NATIVE_TERRAIN_COLUMN_REJECTED:point=" + x + "," + z
                                + ";zone=" + zone.serializedName());
            }
            return sample.surfaceY();
        });
    }

    /**
     * Builds a fresh view on every call, so nothing is cached between calls.
     */
    static int requireC3NativeFirstAirY(TerrainOracle terrain, int x, int z, MacroZone zone) {
        Objects.requireNonNull(terrain, "C3 native terrain oracle");
        Objects.requireNonNull(zone, "C3 native terrain macro zone");
        return nativeHeightView(terrain).firstAirY(x, z, zone);
    }

    /**
     * Restored C3 cities must never sample terrain; any attempt reports the column and zone.
     */
    private static NaturalHeightView persistedC3HeightOnlyView() {
        return (x, z, zone) -> {
            throw new IllegalStateException(
                    "final C3 replay attempted to resample a natural terrain height at "
                            + x + "," + z + " in " + zone.serializedName());
        };
    }

    /**
     * Gives every grid cell a height. District road and plot cells come first, in layout order,
     * and the first district claiming a shared cell wins. Remaining road cells and building cells
     * take the height of the nearest district road cell.
     */
    private static Map<GridPos, Integer> cellHeights(
            SettlementPlan settlement,
            Map<String, Integer> districtBaseYs,
            CityFootprint footprint,
            boolean normalizeCoupledC2Surfaces) {
        LinkedHashMap<GridPos, Integer> result = new LinkedHashMap<>();
        List<CityDistrictLayout.District> districts = settlement.cityLayout().districts();
        for (CityDistrictLayout.District district : districts) {
            int height = Objects.requireNonNull(districtBaseYs.get(district.id()));
            district.roadCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
            district.plotCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
        }
        settlement.roadGraph().cells().stream().sorted()
                .forEach(cell -> result.putIfAbsent(cell,
                        nearestDistrictHeight(cell, districts, districtBaseYs)));
        settlement.buildings().stream().map(building -> building.plot().cell()).sorted()
                .forEach(cell -> result.putIfAbsent(cell,
                        nearestDistrictHeight(cell, districts, districtBaseYs)));
        if (normalizeCoupledC2Surfaces) {
            CitySurfaceHeightNormalizer.normalize(footprint, result);
        }
        return Map.copyOf(result);
    }

    /**
     * Nearest by squared grid distance to any district road cell; ties go to the lexicographically
     * smaller district id. A layout with no district road cells fails.
     */
    private static int nearestDistrictHeight(
            GridPos cell,
            List<CityDistrictLayout.District> districts,
            Map<String, Integer> districtBaseYs) {
        CityDistrictLayout.District nearest = null;
        long bestDistance = Long.MAX_VALUE;
        for (CityDistrictLayout.District district : districts) {
            for (GridPos candidate : district.roadCells()) {
                long dx = (long) cell.x() - candidate.x();
                long dz = (long) cell.z() - candidate.z();
                long distance = dx * dx + dz * dz;
                if (distance < bestDistance
                        || (distance == bestDistance && (nearest == null
                        || district.id().compareTo(nearest.id()) < 0))) {
                    nearest = district;
                    bestDistance = distance;
                }
            }
        }
        if (nearest == null) {
            throw new IllegalStateException("V3 road cell has no district");
        }
        return Objects.requireNonNull(districtBaseYs.get(nearest.id()));
    }

    /**
     * Builds an outpost road edge. The Manhattan length of each control-point segment feeds the
     * profile planner, so (0, 0) to (10, 4) counts 14 blocks, and the planned half-Y profile is
     * stored with the draft's other fields.
     */
    static WorldBlueprintV3.PrimaryTraderRoadEdgeSpec materializePrimaryTraderRoadEdge(
            WorldBlueprintV3.PrimaryTraderRoadEdgeDraft draft) {
        Objects.requireNonNull(draft, "primary outpost road draft");
        ArrayList<Integer> segmentLengths = new ArrayList<>(draft.controlPoints().size() - 1);
        for (int index = 1; index < draft.controlPoints().size(); index++) {
            WorldBlueprintV3.Point first = draft.controlPoints().get(index - 1);
            WorldBlueprintV3.Point second = draft.controlPoints().get(index);
            int dx = Math.abs(Math.subtractExact(second.x(), first.x()));
            int dz = Math.abs(Math.subtractExact(second.z(), first.z()));
            segmentLengths.add(Math.addExact(dx, dz));
        }
        PrimaryTraderRoadProfilePlanner.Profile profile = PrimaryTraderRoadProfilePlanner.plan(
                segmentLengths,
                draft.naturalFirstAirY());
        return WorldBlueprintV3.PrimaryTraderRoadEdgeSpec.create(
                draft.edgeId(),
                draft.owningCityId(),
                draft.outpostCityId(),
                draft.cityTraderGateway(),
                draft.outpostGateway(),
                draft.controlPoints(),
                profile.surfaceHalfYProfile(),
                draft.gatewayRoadEnvelope(),
                draft.widthBlocks(),
                draft.materialProfile(),
                draft.vehicleEligible(),
                draft.shortestBoundsGapBlocks());
    }

    /**
     * In native C3 mode a road height failure becomes a local-road site rejection naming the path,
     * its end heights and its length; in any other mode the original exception is rethrown.
     */
    private static WorldBlueprintV3.RoadPath withTerrainBoundRoadHeights(
            String locationId,
            boolean nativeC3Materialization,
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockRoads) {
        try {
            return withRoadHeights(path, firstAirY, lastAirY, halfBlockRoads);
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            if (!nativeC3Materialization) {
                throw rejected;
            }
            throw new C3SiteMaterializationFailure(
                    C3FleetMaterializationRejection.Reason.LOCAL_ROAD_PROFILE_UNSOLVABLE,
                    "C3_LOCAL_ROAD_PROFILE_UNSOLVABLE: city=" + locationId
                            + "; path=" + path.id()
                            + "; first_air_y=" + firstAirY
                            + "; last_air_y=" + lastAirY
                            + "; horizontal_blocks=" + path.horizontalBlocks(),
                    rejected);
        }
    }

    /**
     * Half-block roads get a per-block half-Y profile planned between the doubled end heights,
     * with flat landings at both ends and flat ranges around inner control points. Other roads get
     * a first air Y per control point, interpolated by cumulative length and rounded, and each
     * segment may rise at most a quarter of its length, and at least 1.
     */
    private static WorldBlueprintV3.RoadPath withRoadHeights(
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockRoads) {
        if (halfBlockRoads) {
            int startHalfY = Math.multiplyExact(firstAirY, 2);
            int endHalfY = Math.multiplyExact(lastAirY, 2);
            int horizontalBlocks = path.horizontalBlocks();
            // Landings are capped at the road length, so a short road can be flat from end to end.
            int startLanding = Math.min(landingBlocks(path.roadClass()), horizontalBlocks);
            int endLanding = Math.min(landingBlocks(path.roadClass()), horizontalBlocks);
            List<WorldBlueprintV3.RoadFlatRange> curveRanges = curveFlatRanges(path);
            HalfBlockRoadProfilePlanner.Profile planned = planHalfBlockSpan(
                    startHalfY, endHalfY, horizontalBlocks, path.roadClass(), startLanding, endLanding,
                    curveRanges);
            ArrayList<WorldBlueprintV3.RoadFlatRange> persistedRanges =
                    new ArrayList<>(curveRanges);
            addLandingRanges(persistedRanges, horizontalBlocks, startLanding, endLanding);
            return path.withSurfaceHalfYProfile(boxed(planned.copyHalfYByBlock()), persistedRanges);
        }
        int size = path.centerLine().size();
        ArrayList<Integer> profile = new ArrayList<>(size);
        double[] cumulative = new double[size];
        for (int index = 1; index < size; index++) {
            WorldBlueprintV3.Point first = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point second = path.centerLine().get(index);
            cumulative[index] = cumulative[index - 1]
                    + Math.hypot((double) second.x() - first.x(), (double) second.z() - first.z());
        }
        // Guards against zero length: a zero-length path keeps firstAirY at every point.
        double total = Math.max(1.0D, cumulative[size - 1]);
        for (int index = 0; index < size; index++) {
            double t = cumulative[index] / total;
            profile.add((int) Math.round(firstAirY + (lastAirY - firstAirY) * t));
        }
        for (int index = 1; index < size; index++) {
            WorldBlueprintV3.Point first = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point second = path.centerLine().get(index);
            int run = Math.max(1, (int) Math.floor(
                    Math.hypot((double) second.x() - first.x(), (double) second.z() - first.z())));
            // A 12-block segment may change by 3, so 64 to 70 over two 12-block segments gives 64,
            // 67, 70 and passes.
            int maximumRise = Math.max(1, run / 4);
            if (Math.abs(profile.get(index) - profile.get(index - 1)) > maximumRise) {
                throw new IllegalStateException("V3 road grade exceeds one block per four blocks");
            }
        }
        return path.withFirstAirYProfile(profile);
    }

    /**
     * Plans the official access from the inner height to the gateway height. Any planning failure
     * becomes a gateway-profile site rejection that reports both heights doubled.
     */
    static WorldBlueprintV3.RoadPath withC3GatewayRoadHeights(
            String locationId,
            WorldBlueprintV3.RoadPath horizontalPath,
            int innerFirstAirY,
            int gatewayFirstAirY) {
        if (locationId == null || locationId.isBlank()
                || horizontalPath == null
                || !horizontalPath.id().equals("official_access")) {
            throw new IllegalArgumentException("invalid C3 gateway road-height request");
        }
        try {
            return withRoadHeights(horizontalPath, innerFirstAirY, gatewayFirstAirY, true);
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            throw new C3SiteMaterializationFailure(
                    C3FleetMaterializationRejection.Reason.GATEWAY_PROFILE_UNSOLVABLE,
                    "C3_GATEWAY_PROFILE_UNSOLVABLE: city=" + locationId
                            + "; inner_half_y=" + Math.multiplyExact(innerFirstAirY, 2)
                            + "; gateway_half_y=" + Math.multiplyExact(gatewayFirstAirY, 2)
                            + "; horizontal_blocks=" + horizontalPath.horizontalBlocks(),
                    rejected);
        }
    }

	// Compares the persisted official access endpoint heights against the ones reconstructed from the
	// persisted districts and the gateway's first air Y.
	static void requirePersistedC3GatewayRoadHeights(
			String locationId,
			WorldBlueprintV3.RoadGraphSpec expectedFromPersistedDistricts,
			WorldBlueprintV3.RoadGraphSpec persisted,
			int gatewayFirstAirY) {
		// The first graph supplies the expected inner end, and its gateway end must equal the
		// anchor height doubled; the second graph must then match both ends.
		var expected = uniqueOfficialAccess(expectedFromPersistedDistricts, "reconstructed");
		var actual = uniqueOfficialAccess(persisted, "persisted");
		if (expected.surfaceHalfYProfile().isEmpty() || actual.surfaceHalfYProfile().isEmpty()) {
			throw new IllegalStateException("persisted C3 official_access lacks its halfY profile: city=" + locationId);
		}
		int expectedInnerHalfY = expected.surfaceHalfYProfile().getFirst();
		int expectedGatewayHalfY = Math.multiplyExact(gatewayFirstAirY, 2);
		int actualInnerHalfY = actual.surfaceHalfYProfile().getFirst();
		int actualGatewayHalfY = actual.surfaceHalfYProfile().getLast();
		if (expected.surfaceHalfYProfile().getLast() != expectedGatewayHalfY) {
			throw new IllegalStateException(
					"reconstructed C3 official_access missed its route anchor: city=" + locationId);
		}
		if (actualInnerHalfY != expectedInnerHalfY || actualGatewayHalfY != expectedGatewayHalfY) {
			throw new IllegalStateException(
					"persisted C3 official_access endpoint drifted: city=" + locationId
							+ "; expected_inner_half_y=" + expectedInnerHalfY
							+ "; actual_inner_half_y=" + actualInnerHalfY
							+ "; expected_gateway_half_y=" + expectedGatewayHalfY
							+ "; actual_gateway_half_y=" + actualGatewayHalfY);
		}
	}

	/**
	 * Exactly one official_access path must exist; the label names which graph failed.
	 */
	private static WorldBlueprintV3.RoadPath uniqueOfficialAccess(
			WorldBlueprintV3.RoadGraphSpec graph, String label) {
		var matches = graph.paths().stream()
				.filter(path -> path.id().equals("official_access"))
				.toList();
		if (matches.size() != 1) {
			throw new IllegalStateException(label + " C3 road graph requires exactly one official_access");
		}
		return matches.getFirst();
	}

	/**
	 * Fits a flat deck between two adjacent bank control points and plans half-block ramps on
	 * either side. Candidate deck heights are the even half-Y values between the two end heights,
	 * tried nearest the linear ideal at the deck center first. The first candidate whose two ramps
	 * both solve is used.
	 */
	private static WorldBlueprintV3.RoadPath withC3BridgeRoadHeights(
			WorldBlueprintV3.RoadPath path,
			int startHalfY,
			int endHalfY,
			WorldBlueprintV3.Point firstBank,
			WorldBlueprintV3.Point secondBank) {
		var firstBankIndex = path.centerLine().indexOf(firstBank);
		var secondBankIndex = path.centerLine().indexOf(secondBank);
		if (firstBankIndex < 0 || secondBankIndex != firstBankIndex + 1) {
			throw new IllegalArgumentException("C3 bridge banks are not adjacent control points");
		}
		var firstBankOffset = path.controlPointOffset(firstBankIndex);
		var secondBankOffset = path.controlPointOffset(secondBankIndex);
		var horizontalBlocks = path.horizontalBlocks();
		var leftRun = firstBankOffset;
		var rightRun = horizontalBlocks - secondBankOffset;
		var curveRanges = curveFlatRanges(path);
		ArrayList<Integer> candidates = new ArrayList<>();
		var minimum = Math.min(startHalfY, endHalfY);
		var maximum = Math.max(startHalfY, endHalfY);
		var firstEven = Math.floorMod(minimum, 2) == 0 ? minimum : minimum + 1;
		var lastEven = Math.floorMod(maximum, 2) == 0 ? maximum : maximum - 1;
		for (var halfY = firstEven; halfY <= lastEven; halfY += 2) {
			candidates.add(halfY);
		}
		// When no even value lies between the ends, the even value nearest their mean is used:
		// ends 141 and 141 give 142.
		if (candidates.isEmpty()) {
			candidates.add(Math.floorDiv(startHalfY + endHalfY + 2, 4) * 2);
		}
		// Linear interpolation at the midpoint between the two banks.
		var deckCenter = (firstBankOffset + secondBankOffset) * 0.5;
		var ideal = (int) Math.round(startHalfY + (((double) endHalfY - startHalfY) * deckCenter)
				/ Math.max(1, horizontalBlocks));
		candidates.sort(Comparator
				.comparingInt((Integer value) -> Math.abs(value - ideal))
				.thenComparingInt(Integer::intValue));
		RuntimeException lastFailure = null;
		for (var deckHalfY : candidates) {
			try {
				var outerLanding = landingBlocks(path.roadClass());
				// Each ramp flattens 4 blocks next to the deck and the road class landing at the
				// outer end.
				var bridgeLanding = 4;
				var left = planHalfBlockSpan(
						startHalfY,
						deckHalfY,
						leftRun,
						path.roadClass(),
						Math.min(outerLanding, leftRun),
						Math.min(bridgeLanding, leftRun),
						clippedRanges(curveRanges, 0, firstBankOffset));
				var right = planHalfBlockSpan(
						deckHalfY,
						endHalfY,
						rightRun,
						path.roadClass(),
						Math.min(bridgeLanding, rightRun),
						Math.min(outerLanding, rightRun),
						clippedRanges(curveRanges, secondBankOffset, horizontalBlocks));
				var profile = new int[horizontalBlocks + 1];
				var leftValues = left.copyHalfYByBlock();
				System.arraycopy(leftValues, 0, profile, 0, leftValues.length);
				// Deck blocks, banks included, are set to the deck height; the right ramp is
				// copied in starting at the second bank.
				Arrays.fill(profile, firstBankOffset, secondBankOffset + 1, deckHalfY);
				var rightValues = right.copyHalfYByBlock();
				System.arraycopy(rightValues, 0, profile, secondBankOffset, rightValues.length);
				var persistedRanges = new ArrayList<>(curveRanges);
				persistedRanges.add(new WorldBlueprintV3.RoadFlatRange(firstBankOffset, secondBankOffset));
				addLandingRanges(
						persistedRanges,
						horizontalBlocks,
						Math.min(outerLanding, horizontalBlocks),
						Math.min(outerLanding, horizontalBlocks));
				return path.withSurfaceHalfYProfile(boxed(profile), persistedRanges);
			} catch (IllegalArgumentException | IllegalStateException rejected) {
				lastFailure = rejected;
			}
		}
		throw new IllegalStateException("C3 bridge has no legal flat full-block deck profile", lastFailure);
	}

	/**
	 * Converts flat ranges into planner ranges, dropping any that end beyond the span.
	 */
	private static HalfBlockRoadProfilePlanner.Profile planHalfBlockSpan(
			int startHalfY,
			int endHalfY,
			int horizontalBlocks,
			WorldBlueprintV3.RoadClass roadClass,
			int startLanding,
			int endLanding,
			List<WorldBlueprintV3.RoadFlatRange> flatRanges) {
		var plannerRanges = flatRanges.stream()
				.filter(range -> range.toBlockInclusive() <= horizontalBlocks)
				.map(range -> new HalfBlockRoadProfilePlanner.FlatRange(
						range.fromBlockInclusive(),
						range.toBlockInclusive()))
				.toList();
		return HalfBlockRoadProfilePlanner.plan(new HalfBlockRoadProfilePlanner.Request(
				startHalfY,
				endHalfY,
				horizontalBlocks,
				profileRoadClass(roadClass),
				startLanding,
				endLanding,
				plannerRanges));
	}

	/**
	 * Road class mapping for the profile planner; footpaths are planned as local roads.
	 */
	private static HalfBlockRoadProfilePlanner.RoadClass profileRoadClass(WorldBlueprintV3.RoadClass roadClass) {
		return switch (roadClass) {
			case PRIMARY -> HalfBlockRoadProfilePlanner.RoadClass.MAIN;
			case SECONDARY -> HalfBlockRoadProfilePlanner.RoadClass.COLLECTOR;
			case LOCAL, FOOTPATH -> HalfBlockRoadProfilePlanner.RoadClass.LOCAL;
		};
	}

	/**
	 * Landing length in blocks by road class.
	 */
	private static int landingBlocks(WorldBlueprintV3.RoadClass roadClass) {
		return switch (roadClass) {
			case PRIMARY -> 8;
			case SECONDARY -> 6;
			case LOCAL, FOOTPATH -> 4;
		};
	}

	// Flat ranges around every inner control point, sized by road class.
	private static List<WorldBlueprintV3.RoadFlatRange> curveFlatRanges(WorldBlueprintV3.RoadPath path) {
		if (path.centerLine().size() <= 2) {
			return List.of();
		}
		// A secondary road with an inner point at offset 20 gets the flat range 17..23, clipped to
		// the road.
		var radius = switch (path.roadClass()) {
			case PRIMARY -> 4;
			case SECONDARY -> 3;
			case LOCAL, FOOTPATH -> 2;
		};
		var horizontalBlocks = path.horizontalBlocks();
		var result = new ArrayList<WorldBlueprintV3.RoadFlatRange>();
		for (var index = 1; index < path.centerLine().size() - 1; index++) {
			var offset = path.controlPointOffset(index);
			var from = Math.max(0, offset - radius);
			var to = Math.min(horizontalBlocks, offset + radius);
			if (to > from) {
				result.add(new WorldBlueprintV3.RoadFlatRange(from, to));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Keeps the part of each range inside the window and shifts it to window-local offsets, so
	 * 5..15 clipped to 10..30 becomes 0..5. Parts that reduce to a single block or less are
	 * dropped.
	 */
	private static List<WorldBlueprintV3.RoadFlatRange> clippedRanges(
			List<WorldBlueprintV3.RoadFlatRange> source,
			int globalFrom,
			int globalTo) {
		var result = new ArrayList<WorldBlueprintV3.RoadFlatRange>();
		for (var range : source) {
			var from = Math.max(globalFrom, range.fromBlockInclusive());
			var to = Math.min(globalTo, range.toBlockInclusive());
			if (to > from) {
				result.add(new WorldBlueprintV3.RoadFlatRange(from - globalFrom, to - globalFrom));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * A 40-block road with landings of 6 gains 0..6 and 34..40.
	 */
	private static void addLandingRanges(
			List<WorldBlueprintV3.RoadFlatRange> ranges,
			int horizontalBlocks,
			int startLanding,
			int endLanding) {
		if (startLanding > 0) {
			ranges.add(new WorldBlueprintV3.RoadFlatRange(0, startLanding));
		}
		if (endLanding > 0) {
			ranges.add(new WorldBlueprintV3.RoadFlatRange(horizontalBlocks - endLanding, horizontalBlocks));
		}
	}

	/**
	 * Immutable boxed copy of the planner's array.
	 */
	private static List<Integer> boxed(int[] values) {
		var result = new ArrayList<Integer>(values.length);
		for (var value : values) {
			result.add(value);
		}
		return List.copyOf(result);
	}

	/**
	 * Half-block roads always use polished andesite; other roads keep the given profile.
	 */
	private static String materialProfile(boolean halfBlockRoads, String legacyProfile) {
		return halfBlockRoads ? "minecraft:polished_andesite" : legacyProfile;
	}

	/**
	 * Height of one segment's terrain region: the rounded-down mean of its endpoint heights, taken
	 * from half-Y values when present, else from first air Y values, else the fallback.
	 */
	private static int roadSegmentFirstAirY(
			WorldBlueprintV3.RoadPath road,
			int segmentIndex,
			int fallback) {
		if (!road.surfaceHalfYProfile().isEmpty()) {
			var first = firstAirYFromSurfaceHalfY(road.controlPointSurfaceHalfY(segmentIndex - 1));
			var second = firstAirYFromSurfaceHalfY(road.controlPointSurfaceHalfY(segmentIndex));
			return Math.floorDiv(first + second, 2);
		}
		if (road.firstAirYProfile().size() != road.centerLine().size()) {
			return fallback;
		}
		return Math.floorDiv(
				road.firstAirYProfile().get(segmentIndex - 1)
						+ road.firstAirYProfile().get(segmentIndex),
				2);
	}

	/**
	 * Rounds half blocks up: 141 gives 71, 140 gives 70.
	 */
	private static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
		return Math.floorDiv(surfaceHalfY, 2) + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
	}

	/**
	 * Clamps into the rectangle, then snaps to the nearest edge, preferring west, east, north,
	 * south on ties. (3, 8) in 0..10 by 0..10 snaps to (3, 10).
	 */
	private static WorldBlueprintV3.Point projectToEdge(WorldBlueprintV3.Point point, TerrainRegion.Rect bounds) {
		var x = clamp(point.x(), bounds.minX(), bounds.maxX());
		var z = clamp(point.z(), bounds.minZ(), bounds.maxZ());
		var west = Math.abs(x - bounds.minX());
		var east = Math.abs(bounds.maxX() - x);
		var north = Math.abs(z - bounds.minZ());
		var south = Math.abs(bounds.maxZ() - z);
		var nearest = Math.min(Math.min(west, east), Math.min(north, south));
		if (nearest == west) x = bounds.minX();
		else if (nearest == east) x = bounds.maxX();
		else if (nearest == north) z = bounds.minZ();
		else {
			z = bounds.maxZ();
		}
		return new WorldBlueprintV3.Point(x, z);
	}

	/**
	 * Smallest rectangle holding all lots and roads. Roads add their half width, plus sidewalks
	 * when asked, around each control point; accesses add their exact surface.
	 */
	private static WorldBlueprintV3.Bounds unionBounds(Collection<TerrainRegion.Rect> lots,
													   List<WorldBlueprintV3.RoadPath> paths, boolean includeSidewalks) {
		var minX = Integer.MAX_VALUE;
		var minZ = Integer.MAX_VALUE;
		var maxX = Integer.MIN_VALUE;
		var maxZ = Integer.MIN_VALUE;
		for (var lot : lots) {
			minX = Math.min(minX, lot.minX());
			minZ = Math.min(minZ, lot.minZ());
			maxX = Math.max(maxX, lot.maxX());
			maxZ = Math.max(maxZ, lot.maxZ());
		}
		for (var path : paths) {
			if (buildingAccessPath(path)) {
				var bounds = buildingAccessSurfaceBounds(path);
				minX = Math.min(minX, bounds.minX());
				minZ = Math.min(minZ, bounds.minZ());
				maxX = Math.max(maxX, bounds.maxX());
				maxZ = Math.max(maxZ, bounds.maxZ());
				continue;
			}
			var radius = (path.widthBlocks() + 1) / 2 + (includeSidewalks ? path.roadClass().citySidewalkBlocksPerSide() : 0);
			for (var point : path.centerLine()) {
				minX = Math.min(minX, point.x() - radius);
				minZ = Math.min(minZ, point.z() - radius);
				maxX = Math.max(maxX, point.x() + radius);
				maxZ = Math.max(maxZ, point.z() + radius);
			}
		}
		if (minX == Integer.MAX_VALUE) throw new IllegalStateException("empty V3 built union");
		return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
	}

	/**
	 * Throws NoSuchElementException on an empty list.
	 */
	private static WorldBlueprintV3.Bounds enclosing(List<WorldBlueprintV3.Bounds> values) {
		var minX = values.stream().mapToInt(WorldBlueprintV3.Bounds::minX).min().orElseThrow();
		var minZ = values.stream().mapToInt(WorldBlueprintV3.Bounds::minZ).min().orElseThrow();
		var maxX = values.stream().mapToInt(WorldBlueprintV3.Bounds::maxX).max().orElseThrow();
		var maxZ = values.stream().mapToInt(WorldBlueprintV3.Bounds::maxZ).max().orElseThrow();
		return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
	}

	private static WorldBlueprintV3.Bounds blueprintBounds(TerrainRegion.Rect bounds) {
		return new WorldBlueprintV3.Bounds(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
	}

	/**
	 * Center of a grid cell in world blocks: grid 16, cell (2, -1) and origin (100, 200) give
	 * (140, 192).
	 */
	private static WorldBlueprintV3.Point worldCellCenter(GridPos cell, int grid, int originX, int originZ) {
		return new WorldBlueprintV3.Point(originX + cell.x() * grid + grid / 2, originZ + cell.z() * grid + grid / 2);
	}

	private static WorldBlueprintV3.Point worldPoint(RoadNetworkPlan.BlockPoint point, int originX, int originZ) {
		return new WorldBlueprintV3.Point(originX + point.x(), originZ + point.z());
	}

	/**
	 * 2 becomes 3, 8 becomes 7 and 20 becomes 15.
	 */
	private static int oddWidth(int requested) {
		var bounded = Math.max(3, Math.min(15, requested));
		return bounded % 2 == 0 ? bounded - 1 : bounded;
	}

	/**
	 * Footpath widths are kept exactly and must lie in 1..2; the access width check below works
	 * the same way with 1..15.
	 */
	static int exactFootpathWidth(RoadNetworkPlan.AccessSegment access) {
		if (access.width() < 1 || access.width() > 2) {
			throw new IllegalStateException(
					"pedestrian access " + access.segmentId()
							+ " width must remain in the exact 1..2 block contract");
		}
		return access.width();
	}

	private static int exactAccessWidth(RoadNetworkPlan.AccessSegment access) {
		if (access.width() < 1 || access.width() > 15) {
			throw new IllegalStateException("building access " + access.segmentId()
					+ " width must fit the persisted 1..15 block road contract");
		}
		return access.width();
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Sorted buildings, roads and road profiles, each written as a tagged line and hashed. Map
	 * order does not affect the result, but any content hash or profile text does.
	 */
	static String assetCatalogHash(RuntimeAssetCatalog.Snapshot assets) {
		var stable = new StringBuilder(8192);
		assets.buildingDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> stable.append("B|").append(e.getKey()).append('|')
						.append(e.getValue().contentHash()).append('\n'));
		assets.roadDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> stable.append("R|").append(e.getKey()).append('|')
						.append(e.getValue().contentHash()).append('\n'));
		assets.roadProfiles().entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> stable.append("P|").append(e.getKey()).append('|').append(e.getValue()).append('\n'));
		return CityWorldV3Math.sha256(stable.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sorted by plot id; frozen legacy layouts omit occupied cells.
	 */
	private static List<WorldBlueprintV3.BuildingSpec> buildingSpecs(SettlementPlan settlement) {
		var result = new ArrayList<WorldBlueprintV3.BuildingSpec>();
		var frozenLegacy = FrozenLegacyCityAssetCatalog.supports(settlement.materializedLayoutVersion());
		for (var building : settlement.buildings().stream()
				.sorted(Comparator.comparing(value -> value.plot().id())).toList()) {
			result.add(frozenLegacy
					? new WorldBlueprintV3.BuildingSpec(building.buildingAssetId(), building.plot().id(),
					building.plot().cell().x(), building.plot().cell().z(),
					building.rotation().quarterTurnsClockwise(), building.mirror(), building.placementSeed())
					: new WorldBlueprintV3.BuildingSpec(building.buildingAssetId(), building.plot().id(),
					building.plot().cell().x(), building.plot().cell().z(),
					building.rotation().quarterTurnsClockwise(), building.mirror(), building.placementSeed(),
					building.occupiedCells().stream().sorted()
							.map(cell -> new WorldBlueprintV3.Point(cell.x(), cell.z())).toList()));
		}
		return List.copyOf(result);
	}

	/**
	 * Canonical plan text: a header line, buildings by plot id, roads by cell, then the city
	 * layout and road network. Occupied cells are included only for layout version 8.
	 */
	static String settlementPlanHash(SettlementPlan plan) {
		var stable = new StringBuilder(4096);
		stable.append(plan.settlementId()).append('|').append(plan.seed()).append('|')
				.append(plan.roadProfile()).append('|').append(plan.gridCellSize()).append('\n');
		plan.buildings().stream().sorted(Comparator.comparing(value -> value.plot().id())).forEach(value -> stable
				.append("B|").append(value.buildingAssetId()).append('|').append(value.plot().id()).append('|')
				.append(value.plot().cell()).append('|').append(value.rotation().quarterTurnsClockwise()).append('|')
				.append(value.mirror()).append('|').append(value.placementSeed())
				.append(plan.materializedLayoutVersion() == 8
						? "|" + value.occupiedCells().stream().sorted().toList() : "")
				.append('\n'));
		plan.roads().stream().sorted(Comparator.comparing(value -> value.cell())).forEach(value -> stable.append("R|")
				.append(value.roadAssetId()).append('|').append(value.cell()).append('|')
				.append(value.rotation().quarterTurnsClockwise()).append('|').append(value.placementSeed()).append('\n'));
		appendCityLayout(stable, plan.cityLayout());
		appendRoadNetwork(stable, plan.roadNetwork());
		return CityWorldV3Math.sha256(stable.toString().getBytes(StandardCharsets.UTF_8));
	}

    /**
     * Districts, connectors and sockets are each sorted by id, and cell lists inside them are
     * sorted, except connector road cells, which keep their order.
     */
    private static void appendCityLayout(StringBuilder stable, CityDistrictLayout layout) {
        stable.append("CL|").append(layout.schemaVersion()).append('|').append(layout.layoutVersion()).append('|')
                .append(layout.contractId()).append('\n');
        layout.districts().stream().sorted(Comparator.comparing(CityDistrictLayout.District::id)).forEach(district -> {
            stable.append("D|").append(district.id()).append('|').append(district.role().name()).append('|')
                    .append(district.maximumBuildings()).append('|');
            district.roadCells().stream().sorted().forEach(cell -> appendGrid(stable, cell));
            stable.append('|');
            district.plotCells().stream().sorted().forEach(cell -> appendGrid(stable, cell));
            stable.append('\n');
        });
        layout.connectors().stream().sorted(Comparator.comparing(CityDistrictLayout.Connector::id)).forEach(connector -> {
            stable.append("C|").append(connector.id()).append('|').append(connector.fromDistrictId()).append('|')
                    .append(connector.toDistrictId()).append('|').append(connector.maximumHeightDelta()).append('|');
            connector.orderedRoadCells().forEach(cell -> appendGrid(stable, cell));
            CityDistrictLayout.BridgeRule bridge = connector.bridgeRule();
            stable.append('|').append(bridge.enabled()).append('|').append(bridge.minimumWaterSpan()).append('|')
                    .append(bridge.maximumWaterSpan()).append('|').append(bridge.maximumPierDepth()).append('|')
                    .append(bridge.maximumBankHeightDifference()).append('|').append(bridge.minimumPillarSpacing()).append('|')
                    .append(bridge.maximumPillarSpacing()).append('|').append(bridge.maximumBridgesPerConnector()).append('|')
                    .append(bridge.asphaltBlockId()).append('|').append(bridge.sidewalkBlockId()).append('|')
                    .append(bridge.railingBlockId()).append('|');
            bridge.structuralBlockIds().forEach(value -> stable.append(value).append(','));
            stable.append('|').append(bridge.visualReference()).append('\n');
        });
        layout.expansionSockets().stream().sorted(Comparator.comparing(CityDistrictLayout.ExpansionSocket::id)).forEach(socket -> {
            stable.append("X|").append(socket.id()).append('|').append(socket.role().name()).append('|')
                    .append(socket.districtId()).append('|');
            appendGrid(stable, socket.roadCell());
            stable.append('|').append(socket.outward().name()).append('|').append(socket.reservedRadiusBlocks()).append('\n');
        });
    }

    /**
     * Writes the entrance and widths, then cell classes and endpoint roles by cell, then public
     * and access segments by id with their points, height samples and cells.
     */
    private static void appendRoadNetwork(StringBuilder stable, RoadNetworkPlan network) {
        stable.append("RN|");
        appendGrid(stable, network.officialEntrance());
        stable.append('|').append(network.entranceOutward().name()).append('|').append(network.roadWidth()).append('|')
                .append(network.corridorWidth()).append('|').append(network.inheritedConnectorWidth()).append('\n');
        network.cellClasses().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            stable.append("RC|");
            appendGrid(stable, entry.getKey());
            stable.append('|').append(entry.getValue().name()).append('\n');
        });
        network.endpointRoles().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            stable.append("RE|");
            appendGrid(stable, entry.getKey());
            stable.append('|').append(entry.getValue().name()).append('\n');
        });
        network.publicSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.PublicSegment::segmentId)).forEach(segment -> {
            stable.append("RP|").append(segment.segmentId()).append('|').append(segment.roadClass().name()).append('|')
                    .append(segment.width()).append('|');
            appendGrid(stable, segment.startCell());
            appendGrid(stable, segment.endCell());
            appendBlockPoint(stable, segment.start());
            appendBlockPoint(stable, segment.end());
            stable.append('|');
            segment.heightProfile().forEach(sample -> {
                appendBlockPoint(stable, sample.point());
                stable.append('@').append(sample.surfaceY()).append(';');
            });
            stable.append('|');
            segment.affectedGridCells().forEach(cell -> appendGrid(stable, cell));
            stable.append('\n');
        });
        network.accessSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.AccessSegment::segmentId)).forEach(segment -> {
            stable.append("RA|").append(segment.segmentId()).append('|').append(segment.plotId()).append('|')
                    .append(segment.buildingAssetId()).append('|').append(segment.connectorId()).append('|');
            appendGrid(stable, segment.roadCell());
            appendGrid(stable, segment.lotCell());
            stable.append('|').append(segment.directionToRoad().name()).append('|').append(segment.width()).append('|')
                    .append(segment.connectionCategory()).append('|');
            appendBlockPoint(stable, segment.publicJunction());
            appendBlockPoint(stable, segment.connector());
            stable.append('|');
            segment.surfaceRectangles().forEach(rectangle -> stable.append(rectangle.minX()).append(',').append(rectangle.minZ())
                    .append(',').append(rectangle.maxX()).append(',').append(rectangle.maxZ()).append(';'));
            stable.append('|');
            segment.heightProfile().forEach(sample -> {
                appendBlockPoint(stable, sample.point());
                stable.append('@').append(sample.surfaceY()).append(';');
            });
            stable.append('|');
            segment.terminalRoles().stream().sorted(Comparator.comparingInt(Enum::ordinal))
                    .forEach(role -> stable.append(role.name()).append(','));
            stable.append('\n');
        });
    }

    /**
     * Writes a grid cell as (x,z).
     */
    private static void appendGrid(StringBuilder stable, GridPos cell) {
        stable.append('(').append(cell.x()).append(',').append(cell.z()).append(')');
    }

    /**
     * Writes a block point as (x,y,z).
     */
    private static void appendBlockPoint(StringBuilder stable, RoadNetworkPlan.BlockPoint point) {
        stable.append('(').append(point.x()).append(',').append(point.y()).append(',').append(point.z()).append(')');
    }

    /**
     * Result of prepare. The compact constructor requires complete index-aligned lists for the
     * planned city count, at least one evaluated variant per city, and a routing blueprint that
     * matches the cities and bridges.
     */
    public record PreparedFleet(WorldBlueprintV3 planning,
                                List<WorldBlueprintV3.CitySpec> cities,
                                List<WorldBlueprintV3.CityMaterializationSpec> replay,
                                List<CityPlan> cityPlans,
                                List<SettlementStructureBuilder.BuildResult> builds,
                                List<WorldBlueprintV3.BridgeSpec> bridges,
                                int evaluatedLayoutVariants,
                                List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primaryTraderOutposts,
                                WorldBlueprintV3 routingBlueprint) {
        public PreparedFleet {
            planning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            cities = List.copyOf(cities);
            replay = List.copyOf(replay);
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            bridges = List.copyOf(bridges);
            primaryTraderOutposts = primaryTraderOutposts == null ? List.of() : List.copyOf(primaryTraderOutposts);
            routingBlueprint = Objects.requireNonNull(routingBlueprint, "V3 prepared routing blueprint");
            int expected = planning.cities().size();
            // Five zone cities without regional plans, otherwise a regional fleet of 35 to 75 cities.
            boolean validCount = planning.regionalPlans().isEmpty() ? expected == 5 : expected >= 35 && expected <= 75;
            if (!validCount || cities.size() != expected || replay.size() != expected
                    || cityPlans.size() != expected || builds.size() != expected || evaluatedLayoutVariants < expected) {
                throw new IllegalArgumentException("V3 prepared fleet must be atomically complete");
            }
            requireRoutingBlueprint(planning, cities, bridges, routingBlueprint);
        }

        /**
         * Builds the routing blueprint itself and records no outposts.
         */
        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants) {
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants, List.of(),
                    createRoutingBlueprint(planning, cities, bridges));
        }

        /**
         * Takes a ready routing blueprint and records no outposts.
         */
        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants,
                             WorldBlueprintV3 routingBlueprint) {
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants, List.of(),
                    routingBlueprint);
        }

        /**
         * Seals the fleet into its final blueprint. Five outpost receipts are required when drafts
         * exist, the spawn comes from the first city, and both the planning and routing blueprints
         * must accept the result as a legal final transition.
         */
        public WorldBlueprintV3 finish(ExternalPoiConnectionPlan externalConnections) {
            if (!planning.primaryTraderOutpostDrafts().isEmpty()
                    && primaryTraderOutposts.size() != MacroZone.values().length) {
                throw new IllegalStateException("current C3 finish requires five exact primary-outpost receipts");
            }
            WorldBlueprintV3.SpawnSpec spawn = spawn(cities.getFirst());
            WorldBlueprintV3.Diagnostics diagnostics = new WorldBlueprintV3.Diagnostics(
                    planning.diagnostics().topologyAttempts(), evaluatedLayoutVariants, 0, 0, 0, 0, 0, 0, 0, 0);
            WorldBlueprintV3 finished = planning.finalizeFleet(cities, replay, spawn, bridges, externalConnections, diagnostics,
                    primaryTraderOutposts);
            if (!planning.canFinalizeTo(finished) || !routingBlueprint.canFinalizeTo(finished)) {
                throw new IllegalStateException("prepared V3 fleet is not the sole legal sealed-to-final transition");
            }
            return finished;
        }

        /**
         * Swaps in a planning blueprint that differs only by optional regional routing, and
         * rebuilds the routing blueprint from the unchanged cities and bridges.
         */
        public PreparedFleet withCompletedRegionalRouting(WorldBlueprintV3 requiredPlanning,
                                                          WorldBlueprintV3 completedPlanning) {
            requiredPlanning = Objects.requireNonNull(requiredPlanning, "required-route C3 planning blueprint");
            completedPlanning = Objects.requireNonNull(completedPlanning, "completed-routing C3 planning blueprint");
            if (planning != requiredPlanning && !planning.equals(requiredPlanning)) {
                throw new IllegalArgumentException("prepared C3 fleet belongs to another required-route blueprint");
            }
            requireOnlyRegionalRoadGraphsDiffer(requiredPlanning, completedPlanning);
            WorldBlueprintV3 completedRoutingBlueprint = createRoutingBlueprint(completedPlanning, cities, bridges);
            if (!completedPlanning.canRefinePlanningTo(completedRoutingBlueprint)) {
                throw new IllegalStateException("completed C3 routing blueprint lacks refinement authority");
            }
            return new PreparedFleet(completedPlanning, cities, replay, cityPlans, builds, bridges,
                    evaluatedLayoutVariants, primaryTraderOutposts, completedRoutingBlueprint);
        }

        /**
         * Routing cities carry the planning earthwork instead of the measured one.
         */
        private static WorldBlueprintV3 createRoutingBlueprint(WorldBlueprintV3 planning,
                                                               List<WorldBlueprintV3.CitySpec> cities,
                                                               List<WorldBlueprintV3.BridgeSpec> bridges) {
            WorldBlueprintV3 requiredPlanning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            List<WorldBlueprintV3.CitySpec> materializedCities =
                    Objects.requireNonNull(cities, "V3 prepared cities");
            List<WorldBlueprintV3.BridgeSpec> materializedBridges =
                    Objects.requireNonNull(bridges, "V3 prepared bridges");
            List<WorldBlueprintV3.CitySpec> routingCities = materializedCities.stream()
                    .map(city -> city.withEarthwork(WorldBlueprintV3.EarthworkSpec.planning()))
                    .toList();
            return requiredPlanning.refinePlanningFleet(routingCities, spawn(materializedCities.getFirst()),
                    materializedBridges);
        }

        /**
         * Checks the routing blueprint against planning and cities: city-by-city equality apart
         * from earthwork, the same regional plans, no materializations, and the same spawn,
         * bridges, external connections and diagnostics.
         */
        private static void requireRoutingBlueprint(WorldBlueprintV3 planning,
                                                    List<WorldBlueprintV3.CitySpec> cities,
                                                    List<WorldBlueprintV3.BridgeSpec> bridges,
                                                    WorldBlueprintV3 routingBlueprint) {
            WorldBlueprintV3.EarthworkSpec planningEarthwork = WorldBlueprintV3.EarthworkSpec.planning();
            boolean exactCities = routingBlueprint.cities().size() == cities.size();
            for (int index = 0; exactCities && index < cities.size(); index++) {
                exactCities = sameRoutingCity(cities.get(index), routingBlueprint.cities().get(index), planningEarthwork);
            }
            if (!planning.canRefinePlanningTo(routingBlueprint)
                    || routingBlueprint.stage() != WorldBlueprintV3.BlueprintStage.PLANNING
                    || !exactCities
                    || !routingBlueprint.regionalPlans().equals(planning.regionalPlans())
                    || !routingBlueprint.cityMaterializations().isEmpty()
                    || !routingBlueprint.startSpawn().equals(spawn(cities.getFirst()))
                    || !routingBlueprint.bridges().equals(bridges)
                    || !routingBlueprint.externalPoiConnections().equals(planning.externalPoiConnections())
                    || !routingBlueprint.diagnostics().equals(planning.diagnostics())) {
                throw new IllegalStateException("prepared V3 routing blueprint drifted from its sealed authority");
            }
        }

        private static boolean sameRoutingCity(WorldBlueprintV3.CitySpec materialized,
                                               WorldBlueprintV3.CitySpec routing,
                                               WorldBlueprintV3.EarthworkSpec planningEarthwork) {
            return materialized.id().equals(routing.id())
                    && materialized.zone() == routing.zone()
                    && materialized.center().equals(routing.center())
                    && materialized.baseY() == routing.baseY()
                    && materialized.districts().equals(routing.districts())
                    && materialized.roadGraph().equals(routing.roadGraph())
                    && materialized.officialEntrance().equals(routing.officialEntrance())
                    && materialized.builtBounds().equals(routing.builtBounds())
                    && materialized.protectedBounds().equals(routing.protectedBounds())
                    && routing.earthwork().equals(planningEarthwork)
                    && materialized.traderCount() == routing.traderCount()
                    && materialized.hasFutureLargePoiSocket() == routing.hasFutureLargePoiSocket();
        }

        /**
         * Every blueprint field except the regional road graphs must match, with a non-empty plan
         * list of equal length; each plan pair is then checked in order.
         */
        private static void requireOnlyRegionalRoadGraphsDiffer(WorldBlueprintV3 required,
                                                                WorldBlueprintV3 completed) {
            boolean sameBlueprintAuthority = required.schemaVersion() == completed.schemaVersion()
                    && required.blueprintId().equals(completed.blueprintId())
                    && required.versions().equals(completed.versions())
                    && required.worldSeed() == completed.worldSeed()
                    && required.progressionHash().equals(completed.progressionHash())
                    && required.settingsHash().equals(completed.settingsHash())
                    && required.stage() == completed.stage()
                    && required.zoneTopology().equals(completed.zoneTopology())
                    && required.landWaterTopology().equals(completed.landWaterTopology())
                    && required.cities().equals(completed.cities())
                    && required.primaryTraderOutpostDrafts().equals(completed.primaryTraderOutpostDrafts())
                    && required.primaryTraderOutposts().equals(completed.primaryTraderOutposts())
                    && required.settlementFleet().capacityAuthority().equals(completed.settlementFleet().capacityAuthority())
                    && required.cityMaterializations().equals(completed.cityMaterializations())
                    && required.startSpawn().equals(completed.startSpawn())
                    && required.hydrology().equals(completed.hydrology())
                    && required.bridges().equals(completed.bridges())
                    && required.externalPoiConnections().equals(completed.externalPoiConnections())
                    && required.diagnostics().equals(completed.diagnostics())
                    && required.regionalPlans().size() == completed.regionalPlans().size()
                    && !required.regionalPlans().isEmpty();
            if (!sameBlueprintAuthority) {
                throw new IllegalArgumentException("completed C3 planning may only change regional road graphs");
            }
            for (int index = 0; index < required.regionalPlans().size(); index++) {
                requireOnlyRegionalRoadGraphDiffers(required.regionalPlans().get(index), completed.regionalPlans().get(index));
            }
        }

        /**
         * A completed graph may only add loop edges. Tree edges must match in order while ignoring
         * route type, budgets stay equal, usage may only grow, and total centerline usage must
         * grow exactly by the loop lengths. Required paved 1000 and trail 200 plus loops of 150
         * demand a completed total of 1350.
         */
        private static void requireOnlyRegionalRoadGraphDiffers(RegionalSettlementPlan required,
                                                                RegionalSettlementPlan completed) {
            boolean samePlanAuthority = required.planVersion() == completed.planVersion()
                    && required.worldSeed() == completed.worldSeed()
                    && required.zone() == completed.zone()
                    && required.analyticalGridStepBlocks() == completed.analyticalGridStepBlocks()
                    && required.usableAreaBlocks() == completed.usableAreaBlocks()
                    && required.zonalCapacity() == completed.zonalCapacity()
                    && required.locations().equals(completed.locations())
                    && required.maximumUnservedDistanceBlocks() == completed.maximumUnservedDistanceBlocks()
                    && required.diagnostics().equals(completed.diagnostics());
            RegionalSettlementPlan.RegionalRoadGraph requiredGraph = required.regionalRoadGraph();
            RegionalSettlementPlan.RegionalRoadGraph completedGraph = completed.regionalRoadGraph();
            List<RegionalSettlementPlan.RegionalRoadEdge> completedTreeEdges = completedGraph.edges().stream()
                    .filter(edge -> !edge.loop())
                    .toList();
            boolean sameRequiredTreeGeometry = requiredGraph.edges().size() == completedTreeEdges.size();
            for (int index = 0; sameRequiredTreeGeometry && index < requiredGraph.edges().size(); index++) {
                sameRequiredTreeGeometry = sameRegionalRoadEdgeIgnoringRouteType(
                        requiredGraph.edges().get(index), completedTreeEdges.get(index));
            }
            boolean sameGraphAuthority = requiredGraph.loopCount() == 0
                    && requiredGraph.edges().stream().noneMatch(RegionalSettlementPlan.RegionalRoadEdge::loop)
                    && sameRequiredTreeGeometry
                    && requiredGraph.candidateK() == completedGraph.candidateK()
                    && requiredGraph.routingGridStepBlocks() == completedGraph.routingGridStepBlocks()
                    && requiredGraph.pavedCenterlineBlocksBudget() == completedGraph.pavedCenterlineBlocksBudget()
                    && requiredGraph.trailCenterlineBlocksBudget() == completedGraph.trailCenterlineBlocksBudget()
                    && requiredGraph.exactRoutesBudget() == completedGraph.exactRoutesBudget()
                    && requiredGraph.maximumAStarExpansionsPerRoute()
                    <= completedGraph.maximumAStarExpansionsPerRoute()
                    && requiredGraph.totalAStarExpansionsBudget()
                    == completedGraph.totalAStarExpansionsBudget()
                    && requiredGraph.exactRoutesUsed() <= completedGraph.exactRoutesUsed()
                    && requiredGraph.totalAStarExpansionsUsed()
                    <= completedGraph.totalAStarExpansionsUsed();
            long loopCenterlineBlocks = 0L;
            for (RegionalSettlementPlan.RegionalRoadEdge edge : completedGraph.edges()) {
                if (edge.loop()) {
                    loopCenterlineBlocks = Math.addExact(loopCenterlineBlocks, edge.centerlineLengthBlocks());
                }
            }
            long requiredCenterlineBlocks = Math.addExact(
                    (long) requiredGraph.pavedCenterlineBlocksUsed(), (long) requiredGraph.trailCenterlineBlocksUsed());
            long completedCenterlineBlocks = Math.addExact(
                    (long) completedGraph.pavedCenterlineBlocksUsed(), (long) completedGraph.trailCenterlineBlocksUsed());
            boolean exactTotalUsageDelta = completedCenterlineBlocks == Math.addExact(
                    requiredCenterlineBlocks, loopCenterlineBlocks);
            if (!samePlanAuthority || !sameGraphAuthority || !exactTotalUsageDelta) {
                throw new IllegalArgumentException("completed C3 planning changed more than optional regional routing");
            }
        }

        /**
         * Compares tree edges on endpoints, control points, heights, length and detour; both edges
         * must be non-loop.
         */
        private static boolean sameRegionalRoadEdgeIgnoringRouteType(RegionalSettlementPlan.RegionalRoadEdge required,
                                                                     RegionalSettlementPlan.RegionalRoadEdge completed) {
            return required.fromLocationId().equals(completed.fromLocationId())
                    && required.toLocationId().equals(completed.toLocationId())
                    && required.controlPoints().equals(completed.controlPoints())
                    && required.naturalFirstAirY().equals(completed.naturalFirstAirY())
                    && required.centerlineLengthBlocks() == completed.centerlineLengthBlocks()
                    && !required.loop()
                    && !completed.loop()
                    && required.detourFactorPermille() == completed.detourFactorPermille();
        }

        /**
         * Spawn point 50 blocks outward from the first city's entrance: entrance (100, 40) with
         * outward step (1, 0) gives (150, 40).
         */
        private static WorldBlueprintV3.SpawnSpec spawn(WorldBlueprintV3.CitySpec start) {
            WorldBlueprintV3.Direction direction = start.officialEntrance().outward();
            WorldBlueprintV3.Point entrance = start.officialEntrance().point();
            return new WorldBlueprintV3.SpawnSpec(
                    start.id(),
                    new WorldBlueprintV3.Point(
                            entrance.x() + direction.stepX() * 50,
                            entrance.z() + direction.stepZ() * 50),
                    direction.axis(),
                    50,
                    3,
                    3,
                    2,
                    true,
                    true,
                    true);
        }
    }

    /**
     * Restored outpost binding; it is validated the same way as in
     * restorePinnedPrimaryTraderOutpost.
     */
    public record RestoredPrimaryTraderOutpost(
        WorldBlueprintV3.PrimaryTraderOutpostSpec authority,
        WorldBlueprintV3.CitySpec outpostCity,
        int cityBuildIndex,
        String dimensionId
    ) {
        public RestoredPrimaryTraderOutpost {
            authority = Objects.requireNonNull(authority, "restored primary outpost authority");
            outpostCity = Objects.requireNonNull(outpostCity, "restored primary outpost CitySpec");
            if (!authority.identity().outpostCityId().equals(outpostCity.id())
                || cityBuildIndex < 0
                || dimensionId == null || dimensionId.isBlank()) {
                throw new IllegalArgumentException("invalid restored primary outpost binding");
            }
        }
    }

    /**
     * Sealed template replay for one C3 city, with the plan, location, ordinal, evidence and
     * template that materializeCity checks against.
     */
    private record C3TemplateReplay(
        RegionalSettlementPlan plan,
        RegionalSettlementPlan.Location location,
        int ordinal,
        LocalLayoutEvidence evidence,
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template
    ) {
        private C3TemplateReplay {
            Objects.requireNonNull(plan, "C3 replay regional plan");
            Objects.requireNonNull(location, "C3 replay location");
            Objects.requireNonNull(evidence, "C3 replay layout evidence");
            Objects.requireNonNull(template, "C3 replay local template");
            // The location must be the very object at that ordinal, not merely an equal one.
            if (ordinal < 0
                || ordinal >= plan.locations().size()
                || plan.locations().get(ordinal) != location
                || !template.evidence().equals(evidence)) {
                throw new IllegalArgumentException("invalid C3 sealed template replay");
            }
        }

        /**
         * Location center plus the sealed origin offset, checked for overflow.
         */
        private WorldBlueprintV3.Point worldOrigin() {
            return new WorldBlueprintV3.Point(
                Math.addExact(location.center().x(), evidence.worldOriginOffset().x()),
                Math.addExact(location.center().z(), evidence.worldOriginOffset().z()));
        }
    }

}
