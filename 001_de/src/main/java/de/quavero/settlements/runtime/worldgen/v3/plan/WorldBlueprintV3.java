/*
 * Validates and serializes a world-generation blueprint: zone and land/water topology, an ordered
 * fleet of city locations, their materialized buildings, the start spawn, hydrology, bridges,
 * external connections and diagnostics. Each compact constructor checks its own record and throws
 * IllegalArgumentException on any broken rule, so every instance that exists is already
 * consistent. A blueprint starts at PLANNING, can be refined by refinePlanningFleet or
 * refineDynamicPlanningFleet, and becomes FINAL only through finalizeFleet. canFinalizeTo and
 * canRefinePlanningTo compare two blueprints without building one. Primary-trader outposts go from
 * PrimaryTraderOutpostDraft (planning) to PrimaryTraderOutpostSpec (final). Both forms, like
 * CapacityPlan and the road edges, carry SHA-256 hashes of their canonical codec bytes, and each
 * constructor recomputes and compares those hashes.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.morau.dtccore.api.DtcStructureConnectorSnapshot;
import de.morau.dtccore.api.DtcStructureConnectorStatus;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.network.C3RegionalRoleSchedule;
import de.quavero.settlements.runtime.worldgen.v3.network.GeneratorNativeRegionalGridFactory;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalRouteAnchor;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Versioned planning or final V3 blueprint: zone and land/water topology, settlement fleet, spawn, hydrology and bridges. */
public record WorldBlueprintV3(
        int schemaVersion,
        String blueprintId,
        VersionSpec versions,
        long worldSeed,
        String progressionHash,
        String settingsHash,
        BlueprintStage stage,
        ZoneTopologyV4 zoneTopology,
        LandWaterTopology landWaterTopology,
        SettlementFleet settlementFleet,
        List<CityMaterializationSpec> cityMaterializations,
        SpawnSpec startSpawn,
        HydrologySpec hydrology,
        List<BridgeSpec> bridges,
        ExternalPoiConnectionPlan externalPoiConnections,
        Diagnostics diagnostics
) {
    /**
     * The constructor rejects any other value, and CODEC's intRange(1, 1) makes decoding fail
     * first, so a blueprint of another schema never reaches the field checks.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Field order and names here fix the canonical byte form that canonicalBytes and canonicalHash
     * are built from. The fleet is stored under "cities" through PERSISTED_CODEC, so a plain fleet
     * is written as a bare list and a regional fleet as a full object.
     */
    public static final Codec<WorldBlueprintV3> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 1).fieldOf("schema_version").forGetter(WorldBlueprintV3::schemaVersion),
            Codec.STRING.fieldOf("blueprint_id").forGetter(WorldBlueprintV3::blueprintId),
            VersionSpec.CODEC.fieldOf("versions").forGetter(WorldBlueprintV3::versions),
            Codec.LONG.fieldOf("world_seed").forGetter(WorldBlueprintV3::worldSeed),
            Codec.STRING.fieldOf("progression_hash").forGetter(WorldBlueprintV3::progressionHash),
            Codec.STRING.fieldOf("settings_hash").forGetter(WorldBlueprintV3::settingsHash),
            BlueprintStage.CODEC.fieldOf("stage").forGetter(WorldBlueprintV3::stage),
            ZoneTopologyV4.CODEC.fieldOf("zone_topology").forGetter(WorldBlueprintV3::zoneTopology),
            LandWaterTopology.CODEC.fieldOf("land_water_topology").forGetter(WorldBlueprintV3::landWaterTopology),
            SettlementFleet.PERSISTED_CODEC.fieldOf("cities").forGetter(WorldBlueprintV3::settlementFleet),
            CityMaterializationSpec.CODEC.listOf().fieldOf("city_materializations").forGetter(WorldBlueprintV3::cityMaterializations),
            SpawnSpec.CODEC.fieldOf("start_spawn").forGetter(WorldBlueprintV3::startSpawn),
            HydrologySpec.CODEC.fieldOf("hydrology").forGetter(WorldBlueprintV3::hydrology),
            BridgeSpec.CODEC.listOf().fieldOf("bridges").forGetter(WorldBlueprintV3::bridges),
            ExternalPoiConnectionPlan.CODEC.fieldOf("external_poi_connections").forGetter(WorldBlueprintV3::externalPoiConnections),
            Diagnostics.CODEC.fieldOf("diagnostics").forGetter(WorldBlueprintV3::diagnostics)
    ).apply(instance, WorldBlueprintV3::new));

    /**
     * Checks run in a fixed order. Identity and versions come first, then the components, fleet
     * shape, stage-specific materialization, spawn, outposts, bridges and connectors, and last the
     * zone, hull-gap and route-distance rules. Several fields are reassigned with normalized or
     * copied values, and settlementFleet may be replaced at the end by a copy whose plan list
     * remembers that its envelopes were already checked.
     */
    public WorldBlueprintV3 {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 blueprint identity");
        }
        // Must run before the version lookups below, which dereference versions.
        versions = Objects.requireNonNull(versions, "V3 persisted versions");
        // hash() trims and lowercases, so a mixed-case 64-hex value is stored in lowercase. That
        // happens before isSupportedBlueprint and the zoneTopology comparison, so both compare
        // normalized values.
        progressionHash = hash(progressionHash, "progression hash");
        settingsHash = hash(settingsHash, "settings hash");
        if (!CityWorldV3Versions.isSupportedBlueprint(blueprintId, settingsHash)) {
            throw new IllegalArgumentException("CITY-WORLD-V3 settings hash conflicts with runtime");
        }
        boolean currentC3Blueprint = "b7_settlements:city_world_v3_c3_lazy_v2".equals(blueprintId);
        boolean legacyLazyC3Blueprint = "b7_settlements:city_world_v3_c3_lazy_v1".equals(blueprintId);
        boolean legacyFullC3Blueprint = "b7_settlements:city_world_v3_c3".equals(blueprintId);
        // Derived from the generator version, not the id. The identity table below then ties the
        // two together.
        boolean c3Contracts = CityWorldV3Versions.usesC3GenerationContracts(versions.generatorVersion());
        boolean legacyC0Identity = "b7_settlements:city_world_v3_c0".equals(blueprintId);
        // Maps the id to the generator version it must carry: lazy_v2 to 8, lazy_v1 to 7, plain c3
        // to 6, c2 to 5, c1 to 4, and anything else, including c0, to 3.
        int expectedGeneratorVersion = currentC3Blueprint ? 8
                : legacyLazyC3Blueprint ? 7
                : legacyFullC3Blueprint ? 6
                : "b7_settlements:city_world_v3_c2".equals(blueprintId) ? 5
                : "b7_settlements:city_world_v3_c1".equals(blueprintId) ? 4
                : 3;
        // The second test ties the c0 id to legacyC0() (generator version 3). Version 3 under any
        // other id fails, and so does the c0 id with another version.
        if (versions.generatorVersion() != expectedGeneratorVersion || legacyC0Identity != versions.legacyC0()) {
            throw new IllegalArgumentException("CITY-WORLD-V3 identity/version vector mismatch");
        }
        stage = Objects.requireNonNull(stage, "V3 blueprint stage");
        zoneTopology = Objects.requireNonNull(zoneTopology, "V3 zone topology");
        landWaterTopology = Objects.requireNonNull(landWaterTopology, "V3 land/water topology");
        // The zone topology, the land/water topology and this record must agree on one seed and
        // one progression hash. The land/water version must equal the one in the version vector.
        if (zoneTopology.worldSeed() != worldSeed || landWaterTopology.worldSeed() != worldSeed
                || landWaterTopology.topologyVersion() != versions.landWaterVersion()
                || !zoneTopology.progressionHash().equals(progressionHash)) {
            throw new IllegalArgumentException("V3 blueprint components disagree on seed or progression");
        }
        // C3 generator versions require a topology that delegates nature generation. C0 through C2
        // require one that does not.
        if (c3Contracts != landWaterTopology.delegatesNativeNature()) {
            throw new IllegalArgumentException(
                    "C3 must delegate native nature while C0-C2 retain synthetic v1");
        }
        settlementFleet = Objects.requireNonNull(settlementFleet, "V3 settlement fleet");
        List<CitySpec> cities = settlementFleet.cities();
        // A fleet counts as dynamic exactly when it carries regional plans. Most branches below
        // choose between the regional rules and the fixed five-city rules on this flag.
        boolean dynamicFleet = !settlementFleet.regionalPlans().isEmpty();
        // Outpost data, whether exact or draft, is allowed only under the current lazy_v2 id. The
        // later checks assume that.
        if (!currentC3Blueprint && !settlementFleet.primaryTraderOutposts().isEmpty()) {
            throw new IllegalArgumentException("primary-trader outpost authority is legal only for current v8");
        }
        if (!currentC3Blueprint && !settlementFleet.primaryTraderOutpostDrafts().isEmpty()) {
            throw new IllegalArgumentException("primary-trader outpost drafts are legal only for current v8");
        }
        // Current C3 must carry a capacity plan and exactly CapacityPlan.GLOBAL_TARGET (50)
        // cities. Older C3 ids must have no capacity plan, 35 to 75 cities, and only
        // plan-version-4 regional plans.
        if (c3Contracts && dynamicFleet) {
            boolean explicitCapacityAuthority = settlementFleet.capacityAuthority().isPresent();
            if (currentC3Blueprint) {
                if (!explicitCapacityAuthority
                        || cities.size() != CapacityPlan.GLOBAL_TARGET) {
                    throw new IllegalArgumentException(
                            "current C3 requires its persisted capacity authority and 50 places");
                }
            } else if (explicitCapacityAuthority
                    || cities.size() < 35
                    || cities.size() > 75
                    || settlementFleet.regionalPlans().stream()
                    .anyMatch(plan -> plan.planVersion() != 4)) {
                throw new IllegalArgumentException(
                        "legacy C3 requires its unchanged plan-v4 fleet without capacity data");
            }
        } else if (cities.size() != MacroZone.values().length
                || !cities.stream().map(CitySpec::zone).toList().equals(MacroZone.progressionOrder())) {
            throw new IllegalArgumentException("legacy/provisional V3 requires five ordered cities");
        }
        if (!c3Contracts && dynamicFleet) {
            throw new IllegalArgumentException("legacy blueprint cannot contain a C3 regional network");
        }
        // Capacity data is accepted only together with regional plans. SettlementFleet itself does
        // not enforce this.
        if (!dynamicFleet && settlementFleet.capacityAuthority().isPresent()) {
            throw new IllegalArgumentException(
                    "a provisional or non-C3 fleet cannot publish capacity authority");
        }
        // City ids must be unique across the whole fleet. Materializations, bridges and outposts
        // all look cities up by id.
        Set<String> cityIds = new HashSet<>();
        for (CitySpec city : cities) {
            if (!cityIds.add(city.id())) {
                throw new IllegalArgumentException("duplicate V3 city id");
            }
        }
        cityMaterializations = cityMaterializations == null
                ? List.of()
                : List.copyOf(cityMaterializations);
        // A planning blueprint has no materializations and no finalized earthwork.
        // refinePlanningFleet always passes an empty materialization list to meet this rule.
        if (stage == BlueprintStage.PLANNING) {
            if (!cityMaterializations.isEmpty()) {
                throw new IllegalArgumentException("planning blueprint cannot contain materialized cities");
            }
            if (cities.stream().anyMatch(city -> city.earthwork().finalized())) {
                throw new IllegalArgumentException("planning blueprint cannot contain final earthwork measurements");
            }
        } else {
            // A final blueprint of a C3 version must already have its regional plans. A
            // provisional five-city C3 fleet cannot be finalized.
            if (c3Contracts && !dynamicFleet) {
                throw new IllegalArgumentException("final C3 blueprint requires all five regional plans");
            }
            // Materializations pair with cities by index, not by lookup, so both lists must have
            // the same length and order.
            if (cityMaterializations.size() != cities.size()) {
                throw new IllegalArgumentException("final V3 blueprint requires every location to be materialized");
            }
            if (currentC3Blueprint) {
                WorldBlueprintV3CityMaterializer.requireUniqueV8ReplayIds(cityMaterializations);
            }
            for (int index = 0; index < cities.size(); index++) {
                CitySpec city = cities.get(index);
                CityMaterializationSpec materialized = cityMaterializations.get(index);
                if (!city.id().equals(materialized.cityId())) {
                    throw new IllegalArgumentException("V3 materialized-city order differs from progression");
                }
                if (materialized.layoutVersion() != versions.cityLayoutVersion()) {
                    throw new IllegalArgumentException(
                            "V3 materialized-city layout version differs from the blueprint");
                }
                // traderCount is 0 or 1, and it must match whether the materialization has a
                // trader. For example, traderCount 1 with a null trader compares 1 to 0 and
                // throws.
                if (city.traderCount() != (materialized.trader() == null ? 0 : 1)) {
                    throw new IllegalArgumentException("materialized trader presence differs from the regional role");
                }
                // Only the current id requires a v8 replay payload checked against the world seed
                // and the city. Every older id must carry none.
                if (currentC3Blueprint) {
                    WorldBlueprintV3CityReplayPayload payload =
                            WorldBlueprintV3CityReplayPayload.requireCurrent(materialized);
                    payload.requireCity(worldSeed, city, materialized);
                } else if (materialized.replayPayload() != null) {
                    throw new IllegalArgumentException("frozen pre-v8 materialization cannot contain a v8 replay payload");
                }
            }
            // Ties each exact outpost receipt to the materialized trader and replay payload of its
            // outpost city.
            if (currentC3Blueprint) {
                requirePrimaryTraderOutpostFinalBindings(
                        cities, cityMaterializations, settlementFleet.primaryTraderOutposts());
            }
            // Evaluates the same C3 generator test as c3Contracts. C3 final roads keep only a
            // dense halfY profile with horizontalBlocks()+1 samples. Older final roads keep only a
            // first-air profile with one value per control point. For example, center line
            // (0,0),(10,0),(10,5) has 15 horizontal blocks, so it needs 16 halfY samples.
            boolean version8HorizontalRoads = CityWorldV3Versions.usesC3GenerationContracts(versions.generatorVersion());
            if (cities.stream().flatMap(city -> city.roadGraph().paths().stream())
                    .anyMatch(path -> version8HorizontalRoads
                            ? !path.firstAirYProfile().isEmpty()
                                    || path.surfaceHalfYProfile().size() != path.horizontalBlocks() + 1
                            : path.firstAirYProfile().size() != path.centerLine().size()
                                    || !path.surfaceHalfYProfile().isEmpty())) {
                throw new IllegalArgumentException(version8HorizontalRoads
                        ? "final C3 roads require only a complete persisted halfY profile"
                        : "final legacy V3 roads require only the frozen first-air profile");
            }
            if (cities.stream().anyMatch(city -> !city.earthwork().finalized())) {
                throw new IllegalArgumentException("final V3 cities require persisted earthwork measurements");
            }
        }
        startSpawn = Objects.requireNonNull(startSpawn, "V3 start spawn");
        CitySpec startCity = cities.getFirst();
        // The exact spawn point is enforced only when the fleet is regional and every plan is
        // sealed. Other fleets are checked for city, distance and axis only.
        boolean sealedC3RegionalSpawn = c3Contracts && dynamicFleet
                && settlementFleet.regionalPlans().stream().allMatch(RegionalSettlementPlan::sealed);
        // The point 50 blocks outward from the start city's official entrance. For example, an
        // entrance at (100, 200) facing EAST (step 1, 0) gives (150, 200). The exact arithmetic
        // throws ArithmeticException on int overflow.
        Point expectedSpawn = new Point(
                Math.addExact(startCity.officialEntrance().point().x(), Math.multiplyExact(
                        startCity.officialEntrance().outward().stepX(), 50)),
                Math.addExact(startCity.officialEntrance().point().z(), Math.multiplyExact(
                        startCity.officialEntrance().outward().stepZ(), 50)));
        if (!startSpawn.cityId().equals(startCity.id())
                || startSpawn.horizontalDistanceFromBuiltEdge() != 50
                || startSpawn.axis() != startCity.officialEntrance().axis()
                || (sealedC3RegionalSpawn && !startSpawn.point().equals(expectedSpawn))) {
            throw new IllegalArgumentException("V3 start spawn differs from start-city entrance");
        }
        // A current regional planning fleet must carry drafts and no exact outposts. A current
        // regional final fleet must carry exact outposts and no drafts. Every other blueprint must
        // carry neither.
        if (currentC3Blueprint && dynamicFleet && stage == BlueprintStage.PLANNING) {
            requirePrimaryTraderOutpostDraftFleet(
                    cities, settlementFleet.primaryTraderOutpostDrafts(), startSpawn);
            if (!settlementFleet.primaryTraderOutposts().isEmpty()) {
                throw new IllegalArgumentException("planning may carry only primary-outpost drafts");
            }
        } else if (currentC3Blueprint && dynamicFleet) {
            requirePrimaryTraderOutpostFleet(cities, settlementFleet.primaryTraderOutposts(), startSpawn);
            if (!settlementFleet.primaryTraderOutpostDrafts().isEmpty()) {
                throw new IllegalArgumentException("FINAL may carry only exact primary-outpost authorities");
            }
        } else if (!settlementFleet.primaryTraderOutposts().isEmpty()
                || !settlementFleet.primaryTraderOutpostDrafts().isEmpty()) {
            throw new IllegalArgumentException("primary-trader outposts require the current sealed regional fleet");
        }
        hydrology = Objects.requireNonNull(hydrology, "V3 hydrology");
        // Bridges are sorted by id, so the same set in any input order encodes to the same
        // canonical bytes. A null element throws NullPointerException.
        bridges = bridges == null ? List.of() : bridges.stream()
                .map(value -> Objects.requireNonNull(value, "V3 bridge"))
                .sorted(Comparator.comparing(BridgeSpec::id))
                .toList();
        // Each bridge must name an existing city, one of that city's road path ids, and a water
        // corridor inside the city's protected bounds. The lookup is linear over the cities for
        // each bridge.
        for (BridgeSpec bridge : bridges) {
            CitySpec city = cities.stream()
                    .filter(value -> value.id().equals(bridge.cityId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("V3 bridge refers to an unknown city"));
            boolean connected = city.roadGraph().paths().stream()
                    .anyMatch(path -> path.id().equals(bridge.roadPathId()));
            if (!connected || !city.protectedBounds().contains(bridge.waterCorridorBounds())) {
                throw new IllegalArgumentException("V3 bridge is not attached to its persisted city road");
            }
        }
        externalPoiConnections = Objects.requireNonNull(externalPoiConnections, "external POI connections");
        // A final regional C3 blueprint needs a connector snapshot. It must list exactly one
        // required target per city, and as many connected targets as there are external
        // connections.
        if (c3Contracts && dynamicFleet && stage == BlueprintStage.FINAL) {
            DtcStructureConnectorSnapshot connectorSnapshot = externalPoiConnections.connectorSnapshot()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "final C3 regional network requires a connector snapshot"));
            long requiredTargets = connectorSnapshot.count(DtcStructureConnectorStatus.DTC_REQUIRED_TARGET);
            long connectedTargets = connectorSnapshot.targets().stream()
                    .filter(target -> target.status().connected())
                    .count();
            if (requiredTargets != cities.size()
                    || connectedTargets != externalPoiConnections.connections().size()) {
                throw new IllegalArgumentException(
                        "C3 connector snapshot differs from required or connected targets");
            }
        }
        diagnostics = Objects.requireNonNull(diagnostics, "V3 diagnostics");
        boolean provenSealedC3Fleet = dynamicFleet
                && settlementFleet.regionalPlans().stream().allMatch(RegionalSettlementPlan::sealed);
        // True only if the plan list is the wrapper from an earlier validation against this same
        // topology instance. When it is true, the costly cell-by-cell zone scan is skipped.
        boolean regionalAuthorityRetained = dynamicFleet
                && hasRegionalEnvelopeAuthority(zoneTopology, settlementFleet.regionalPlans());
        // Regional fleets test every location envelope cell, or the clearance stencil for unsealed
        // plans, against the zone map. Legacy fleets sample a 3x3 grid over each protected box.
        boolean inZones = dynamicFleet
                ? regionalAuthorityRetained
                        || allRegionalLocationEnvelopesInsideRequiredZone(
                                zoneTopology, settlementFleet.regionalPlans())
                : allCitiesInsideRequiredZone(zoneTopology, cities);
        // Sealed fleets give either exactly 96 or 0, depending on whether every envelope pair
        // keeps 96 blocks apart. Unsealed regional fleets measure built bounds, and legacy fleets
        // measure protected bounds. The result then meets the 96 or 128 threshold below.
        double minimumHullGap = provenSealedC3Fleet
                ? regionalEnvelopeGapsAtLeast(
                        settlementFleet.regionalPlans(), 96) ? 96.0 : 0.0
                : dynamicFleet ? minimumBuiltHullGapBlocks(cities)
                : minimumProtectedHullGapBlocks(cities);
        // Regional fleets measure consecutive primary-trader anchors from zone to zone. Legacy
        // fleets measure consecutive city centers. Each step must lie between 1,000 and 5,000
        // blocks.
        boolean routes = dynamicFleet
                ? primaryTraderDistancesInRange(settlementFleet.regionalPlans(), 1_000, 5_000)
                : routeDistancesInRange(cities, 1_000, 5_000);
        double requiredHullGap = dynamicFleet ? 96.0 : 128.0;
        if (!inZones || minimumHullGap < requiredHullGap || !routes) {
            throw new IllegalArgumentException("V3 city fleet violates zone, hull or distance rules: zones=" + inZones
                    + ", minimum_hull_gap=" + minimumHullGap + ", route_distances=" + routes);
        }
        // The record field is reassigned here, so the stored fleet holds the validated wrapper. A
        // later rebuild with the same topology instance, such as withExternalPoiConnections, then
        // takes the shortcut above.
        if (dynamicFleet && !regionalAuthorityRetained) {
            settlementFleet = settlementFleet.withRegionalEnvelopeAuthority(zoneTopology);
        }
    }

    /**
     * Wraps a plain city list as a legacy fleet with no regional, capacity or outpost data. All
     * checks then run through the canonical constructor.
     */
    public WorldBlueprintV3(
            int schemaVersion,
            String blueprintId,
            VersionSpec versions,
            long worldSeed,
            String progressionHash,
            String settingsHash,
            BlueprintStage stage,
            ZoneTopologyV4 zoneTopology,
            LandWaterTopology landWaterTopology,
            List<CitySpec> cities,
            List<CityMaterializationSpec> cityMaterializations,
            SpawnSpec startSpawn,
            HydrologySpec hydrology,
            List<BridgeSpec> bridges,
            ExternalPoiConnectionPlan externalPoiConnections,
            Diagnostics diagnostics
    ) {
        this(schemaVersion, blueprintId, versions, worldSeed, progressionHash, settingsHash, stage,
                zoneTopology, landWaterTopology, SettlementFleet.legacy(cities), cityMaterializations,
                startSpawn, hydrology, bridges, externalPoiConnections, diagnostics);
    }

    /**
     * Holds the ordered cities and, for C3, the five regional plans they are derived from, plus an
     * optional capacity plan and either outpost drafts or exact outposts, never both. Cities are
     * consumed in plan order: the locations of plan 0, then plan 1, and so on. Each city must
     * match its location's id, zone, center, trader role and plot count.
     */
    public record SettlementFleet(
            List<CitySpec> cities,
            List<RegionalSettlementPlan> regionalPlans,
            CapacityPlan capacityPlan,
            List<PrimaryTraderOutpostDraft> primaryTraderOutpostDrafts,
            List<PrimaryTraderOutpostSpec> primaryTraderOutposts
    ) {
        /**
         * The optional fields decode as null or empty lists when absent. The private Optional
         * getters return empty for empty lists, so those keys are left out when writing.
         */
        public static final Codec<SettlementFleet> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                CitySpec.CODEC.listOf().fieldOf("locations").forGetter(SettlementFleet::cities),
                RegionalSettlementPlan.CODEC.listOf().fieldOf("regional_plans").forGetter(SettlementFleet::regionalPlans),
                CapacityPlan.CODEC.optionalFieldOf("capacity_plan")
                        .forGetter(SettlementFleet::capacityAuthority),
                PrimaryTraderOutpostDraft.CODEC.listOf().optionalFieldOf("primary_trader_outpost_drafts")
                        .forGetter(SettlementFleet::primaryTraderOutpostDraftAuthority),
                PrimaryTraderOutpostSpec.CODEC.listOf().optionalFieldOf("primary_trader_outposts")
                        .forGetter(SettlementFleet::primaryTraderOutpostAuthority)
        ).apply(instance, (locations, plans, capacity, drafts, outposts) -> new SettlementFleet(
                locations, plans, capacity.orElse(null),
                drafts.orElse(List.of()), outposts.orElse(List.of()))));
        /** Fleets without regional, capacity or outpost data persist as a bare city list. */
        public static final Codec<SettlementFleet> PERSISTED_CODEC = Codec.either(
                        CitySpec.CODEC.listOf(), CODEC)
                .xmap(value -> value.map(
                        SettlementFleet::legacy,
                        fleet -> fleet), fleet -> fleet.regionalPlans().isEmpty()
                        && fleet.capacityAuthority().isEmpty()
                        && fleet.primaryTraderOutpostDrafts().isEmpty()
                        && fleet.primaryTraderOutposts().isEmpty()
                        ? Either.left(fleet.cities()) : Either.right(fleet));

        public SettlementFleet(
                List<CitySpec> cities, List<RegionalSettlementPlan> regionalPlans) {
            this(cities, regionalPlans, null, List.of(), List.of());
        }

        public SettlementFleet(
                List<CitySpec> cities,
                List<RegionalSettlementPlan> regionalPlans,
                CapacityPlan capacityPlan) {
            this(cities, regionalPlans, capacityPlan, List.of(), List.of());
        }

        /**
         * Passes an empty draft list. Because drafts and exact outposts are mutually exclusive,
         * this form can carry only exact outposts.
         */
        public SettlementFleet(
                List<CitySpec> cities,
                List<RegionalSettlementPlan> regionalPlans,
                CapacityPlan capacityPlan,
                List<PrimaryTraderOutpostSpec> primaryTraderOutposts
        ) {
            this(cities, regionalPlans, capacityPlan, List.of(), primaryTraderOutposts);
        }

        public SettlementFleet {
            cities = cities == null ? List.of() : List.copyOf(cities);
            // A ValidatedRegionalPlans list is kept by reference, because
            // hasRegionalEnvelopeAuthority checks that exact object. Any other list is copied into
            // an immutable list.
            regionalPlans = regionalPlans == null
                    ? List.of()
                    : regionalPlans instanceof ValidatedRegionalPlans
                            ? regionalPlans : List.copyOf(regionalPlans);
            primaryTraderOutpostDrafts =
                    primaryTraderOutpostDrafts == null ? List.of() : List.copyOf(primaryTraderOutpostDrafts);
            primaryTraderOutposts =
                    primaryTraderOutposts == null ? List.of() : List.copyOf(primaryTraderOutposts);
            if (!primaryTraderOutpostDrafts.isEmpty() && !primaryTraderOutposts.isEmpty()) {
                throw new IllegalArgumentException(
                        "primary outpost drafts and exact receipts are mutually exclusive");
            }
            // An empty plan list skips every regional check below, so a legacy or provisional
            // fleet is validated only for its outpost exclusivity.
            if (!regionalPlans.isEmpty()) {
                if (regionalPlans.size() != MacroZone.values().length
                        || !regionalPlans.stream().map(RegionalSettlementPlan::zone).toList()
                                .equals(MacroZone.progressionOrder())) {
                    throw new IllegalArgumentException("C3 settlement fleet requires five ordered regional plans");
                }
                int globalLocations = regionalPlans.stream()
                        .mapToInt(plan -> plan.locations().size())
                        .sum();
                // Without a capacity plan the total must be 35 to 75 locations. With one it must
                // equal the plan's global target, which CapacityPlan fixes at 50. The city count
                // must equal the total in both cases.
                boolean targetCountMatchesAuthority = capacityPlan == null
                        ? legacyRegionalLocationCount(globalLocations)
                        : globalLocations == capacityPlan.globalTarget();
                if (!targetCountMatchesAuthority || cities.size() != globalLocations) {
                    throw new IllegalArgumentException("C3 settlement fleet location count differs from regional plans");
                }
                // cityIndex walks the flat city list in step with the nested plan and location
                // loops. A city list in any other order fails the per-location match.
                int cityIndex = 0;
                int traders = 0;
                int expectedTraders = 0;
                int primaryTraders = 0;
                long seed = regionalPlans.getFirst().worldSeed();
                for (RegionalSettlementPlan plan : regionalPlans) {
                    // With a capacity plan, each regional plan must be version 5, and its zonal
                    // capacity and location count must equal that zone's entry.
                    if (capacityPlan != null) {
                        ZoneCapacity capacity = capacityPlan.zone(plan.zone());
                        if (plan.planVersion() != 5
                                || capacity.capacityLocations() != plan.zonalCapacity()
                                || capacity.targetLocations() != plan.locations().size()) {
                            throw new IllegalArgumentException(
                                    "regional plan differs from capacity authority: " + plan.zone().serializedName());
                        }
                    }
                    // Version 5 plans are always accepted. Version 4 plans are accepted only in
                    // frozen fleets without a capacity plan.
                    boolean currentPlan = plan.planVersion() == 5;
                    boolean legacyV4Plan = capacityPlan == null && plan.planVersion() == 4;
                    if (!currentPlan && !legacyV4Plan) {
                        throw new IllegalArgumentException("C3 settlement fleet has an unsupported regional plan version");
                    }
                    if (plan.worldSeed() != seed) {
                        throw new IllegalArgumentException("regional plans disagree on world seed");
                    }
                    // The expected trader count for each zone comes from C3RegionalRoleSchedule.
                    // The counted roles below must add up to the sum over all zones.
                    expectedTraders += C3RegionalRoleSchedule.traderCount(
                            plan.planVersion(), plan.zone(), plan.locations().size());
                    for (RegionalSettlementPlan.Location location : plan.locations()) {
                        CitySpec city = cities.get(cityIndex++);
                        int expectedTrader = location.traderRole() == RegionalSettlementPlan.TraderRole.NONE ? 0 : 1;
                        // Plot count is summed over all districts of the city and compared with
                        // the location's plotCount.
                        int plots = city.districts().stream().mapToInt(district -> district.plots().size()).sum();
                        if (!city.id().equals(location.id())
                                || city.zone() != plan.zone()
                                || city.center().x() != location.center().x()
                                || city.center().z() != location.center().z()
                                || city.traderCount() != expectedTrader
                                || plots != location.plotCount()) {
                            throw new IllegalArgumentException("C3 city geometry/role differs from regional authority: " + location.id());
                        }
                        traders += expectedTrader;
                        primaryTraders += location.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY ? 1 : 0;
                    }
                }
                // Besides matching the schedule, the fleet needs exactly five PRIMARY trader
                // locations in total.
                if (traders != expectedTraders || primaryTraders != 5) {
                    throw new IllegalArgumentException("C3 settlement fleet trader count differs from the size schedule");
                }
                // A capacity-bearing fleet is bound to its outposts. When there are no drafts, the
                // exact-outpost check runs even on an empty list and throws because the count is
                // not five. So such a fleet must carry one of the two.
                if (capacityPlan != null) {
                    if (!primaryTraderOutpostDrafts.isEmpty()) {
                        requirePrimaryTraderOutpostDraftRegionalBinding(
                                regionalPlans, cities, primaryTraderOutpostDrafts);
                    } else {
                        requirePrimaryTraderOutpostRegionalBinding(
                                regionalPlans, cities, primaryTraderOutposts);
                    }
                } else if (!primaryTraderOutposts.isEmpty() || !primaryTraderOutpostDrafts.isEmpty()) {
                    throw new IllegalArgumentException(
                            "frozen regional plans cannot contain v8 primary outposts");
                }
            }
        }

        /**
         * The form used for five-city legacy fleets and for PERSISTED_CODEC's bare-list branch.
         */
        public static SettlementFleet legacy(List<CitySpec> cities) {
            return new SettlementFleet(cities, List.of(), null, List.of(), List.of());
        }

        public Optional<CapacityPlan> capacityAuthority() {
            return Optional.ofNullable(capacityPlan);
        }

        /**
         * Used only by CODEC to leave out the key when the list is empty.
         */
        private Optional<List<PrimaryTraderOutpostSpec>> primaryTraderOutpostAuthority() {
            return primaryTraderOutposts.isEmpty()
                    ? Optional.empty() : Optional.of(primaryTraderOutposts);
        }

        private Optional<List<PrimaryTraderOutpostDraft>>
                primaryTraderOutpostDraftAuthority() {
            return primaryTraderOutpostDrafts.isEmpty()
                    ? Optional.empty() : Optional.of(primaryTraderOutpostDrafts);
        }

        /**
         * Builds a new fleet, so the whole regional match is checked again against the replacement
         * cities.
         */
        public SettlementFleet withCities(List<CitySpec> replacement) {
            return new SettlementFleet(
                    replacement, regionalPlans, capacityPlan,
                    primaryTraderOutpostDrafts, primaryTraderOutposts);
        }

        public SettlementFleet withCapacityPlan(CapacityPlan replacement) {
            return new SettlementFleet(
                    cities, regionalPlans, Objects.requireNonNull(replacement, "C3 capacity plan"),
                    primaryTraderOutpostDrafts, primaryTraderOutposts);
        }

        /**
         * Clears any drafts, because drafts and exact outposts cannot both be set.
         */
        public SettlementFleet withPrimaryTraderOutposts(
                List<PrimaryTraderOutpostSpec> replacement) {
            return new SettlementFleet(
                    cities, regionalPlans, capacityPlan, List.of(), replacement);
        }

        /**
         * Clears any exact outposts, for the same mutual-exclusion reason as
         * withPrimaryTraderOutposts.
         */
        public SettlementFleet withPrimaryTraderOutpostDrafts(
                List<PrimaryTraderOutpostDraft> replacement) {
            return new SettlementFleet(
                    cities, regionalPlans, capacityPlan, replacement, List.of());
        }

        /**
         * Turns drafts into exact outposts. With no drafts, the replacement must equal the
         * outposts already held, and the fleet is returned unchanged. With drafts, the new fleet
         * keeps only the replacement, and its constructor checks the binding again.
         */
        private SettlementFleet finalizePrimaryTraderOutposts(
                List<PrimaryTraderOutpostSpec> replacement) {
            if (primaryTraderOutpostDrafts.isEmpty()) {
                if (!primaryTraderOutposts.equals(replacement)) {
                    throw new IllegalStateException(
                            "no primary-outpost draft authority may be replaced");
                }
                return this;
            }
            return new SettlementFleet(
                    cities, regionalPlans, capacityPlan, List.of(), replacement);
        }

        /**
         * The topology reference is kept, so only a later check against the same instance counts
         * as already validated.
         */
        private SettlementFleet withRegionalEnvelopeAuthority(ZoneTopologyV4 topology) {
            return new SettlementFleet(cities,
                    new ValidatedRegionalPlans(topology, regionalPlans),
                    capacityPlan, primaryTraderOutpostDrafts, primaryTraderOutposts);
        }
    }

    /**
     * These accessors pass straight through to the fleet, so callers do not need to know about
     * SettlementFleet.
     */
    public List<CitySpec> cities() {
        return settlementFleet.cities();
    }

    public List<RegionalSettlementPlan> regionalPlans() {
        return settlementFleet.regionalPlans();
    }

    public List<PrimaryTraderOutpostSpec> primaryTraderOutposts() {
        return settlementFleet.primaryTraderOutposts();
    }

    public List<PrimaryTraderOutpostDraft> primaryTraderOutpostDrafts() {
        return settlementFleet.primaryTraderOutpostDrafts();
    }

    /**
     * Public form of the zone check used by the constructor, without the validated-plans shortcut.
     */
    public boolean allCitiesInsideRequiredZone() {
        return regionalPlans().isEmpty()
                ? allCitiesInsideRequiredZone(zoneTopology, cities())
                : allRegionalLocationEnvelopesInsideRequiredZone(zoneTopology, regionalPlans());
    }

    /**
     * For sealed plans, it tests every cell of each location's envelope against the zone map after
     * the certificate checks. For unsealed plans, it tests a circular clearance stencil of radius
     * envelope + 384 blocks. It returns false at the first cell in the wrong zone.
     */
    private static boolean allRegionalLocationEnvelopesInsideRequiredZone(
            ZoneTopologyV4 topology,
            List<RegionalSettlementPlan> plans
    ) {
        for (RegionalSettlementPlan plan : plans) {
            for (RegionalSettlementPlan.Location location : plan.locations()) {
                if (plan.sealed()) {
                    // A sealed location without a certificate or envelope throws
                    // NoSuchElementException from Optional.orElseThrow. It does not return false.
                    LocalEnvelopeCertificate certificate = location.localEnvelopeCertificate().orElseThrow();
                    if (certificate.haloBlocks() != 0) {
                        return false;
                    }
                    // A failed certificate makes the zone check return false instead of passing
                    // the exception on.
                    try {
                        certificate.requireFinalSuccess();
                    } catch (IllegalArgumentException | IllegalStateException rejected) {
                        return false;
                    }
                    LocalPlaceEnvelope envelope = location.localPlaceEnvelope().orElseThrow();
                    for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
                        int worldZ = Math.addExact(location.center().z(), row.z());
                        // The cell is sampled before it is compared with maxX, so a one-cell row
                        // is tested once. relativeX never steps past maxX, even when maxX is
                        // Integer.MAX_VALUE.
                        for (int relativeX = row.minX(); ; relativeX++) {
                            int worldX = Math.addExact(location.center().x(), relativeX);
                            if (topology.sample(worldX, worldZ) != plan.zone()) {
                                return false;
                            }
                            if (relativeX == row.maxX()) {
                                break;
                            }
                        }
                    }
                    continue;
                }
                // The location's own inland clearance must already cover the radius plus the
                // 384-block margin before any samples are taken.
                int required = location.envelopeRadiusBlocks() + 384;
                if (location.inlandClearanceBlocks() < required) {
                    return false;
                }
                for (RegionalSettlementPlan.Point offset : GeneratorNativeRegionalGridFactory
                        .clearanceStencilOffsets(required)) {
                    if (topology.sample(location.center().x() + offset.x(), location.center().z() + offset.z())
                            != plan.zone()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Both objects must be the same ones: the wrapper, and the topology it was built for. An equal
     * but separate topology does not count.
     */
    private static boolean hasRegionalEnvelopeAuthority(
            ZoneTopologyV4 topology, List<RegionalSettlementPlan> plans) {
        return plans instanceof ValidatedRegionalPlans validated
                && validated.authorizes(topology, plans);
    }

    /**
     * Collects every location across all plans. It then compares each pair once, skipping each
     * plan's own owner/outpost pair. A squared distance between bounding boxes of at least the
     * threshold passes without the exact test. For example, 96 blocks gives a threshold of 9,216.
     * Closer boxes pass only if hasMinimumGap says so.
     */
    private static boolean regionalEnvelopeGapsAtLeast(
            List<RegionalSettlementPlan> plans, int minimumBlocks) {
        ArrayList<RegionalLocationRef> locations = new ArrayList<>();
        for (RegionalSettlementPlan plan : plans) {
            for (int ordinal = 0; ordinal < plan.locations().size(); ordinal++) {
                locations.add(new RegionalLocationRef(
                        plan, ordinal, plan.locations().get(ordinal)));
            }
        }
        // The long product keeps the square inside range for any int threshold.
        long thresholdSquared = Math.multiplyExact((long) minimumBlocks, minimumBlocks);
        for (int left = 0; left < locations.size(); left++) {
            RegionalLocationRef first = locations.get(left);
            LocalPlaceEnvelope.PlacedEnvelope firstEnvelope = first.location()
                    .localPlaceEnvelope().orElseThrow()
                    .at(first.location().center().x(), first.location().center().z());
            for (int right = left + 1; right < locations.size(); right++) {
                RegionalLocationRef second = locations.get(right);
                if (isPlanFivePrimaryOutpostPair(first, second)) {
                    continue;
                }
                LocalPlaceEnvelope.PlacedEnvelope secondEnvelope = second.location()
                        .localPlaceEnvelope().orElseThrow()
                        .at(second.location().center().x(), second.location().center().z());
                if (boundsSquaredMinimumDistance(
                        firstEnvelope.bounds(), secondEnvelope.bounds()) < thresholdSquared
                        && !firstEnvelope.hasMinimumGap(secondEnvelope, minimumBlocks)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Matches only plan-version-5 pairs inside one plan: ordinal 0 must be a CAPITAL without a
     * trader, and ordinal 1 a HAMLET with the PRIMARY trader whose layout variant has the
     * primary-outpost prefix. Those two are built close together, so the hull-gap rule does not
     * apply to them.
     */
    private static boolean isPlanFivePrimaryOutpostPair(
            RegionalLocationRef first, RegionalLocationRef second
    ) {
        // The plan is compared by reference, since both refs come from the same plan object during
        // collection.
        if (first.plan() != second.plan()
                || first.plan().planVersion() != 5
                || first.ordinal() != 0 || second.ordinal() != 1) {
            return false;
        }
        RegionalSettlementPlan.Location owner = first.location();
        RegionalSettlementPlan.Location outpost = second.location();
        return owner.role() == RegionalSettlementPlan.LocationRole.CAPITAL
                && owner.traderRole() == RegionalSettlementPlan.TraderRole.NONE
                && outpost.role() == RegionalSettlementPlan.LocationRole.HAMLET
                && outpost.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY
                && outpost.localLayoutEvidence().orElseThrow().layoutVariant()
                .startsWith("c3/primary_trader_outpost/");
    }

    /**
     * The squared distance between two inclusive boxes. Boxes with x 0..10 and 20..30 that overlap
     * on z give dx 10 and dz 0, so 100.
     */
    private static long boundsSquaredMinimumDistance(
            LocalPlaceEnvelope.Bounds first, LocalPlaceEnvelope.Bounds second
    ) {
        long dx = intervalDistance(first.minX(), first.maxX(), second.minX(), second.maxX());
        long dz = intervalDistance(first.minZ(), first.maxZ(), second.minZ(), second.maxZ());
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /**
     * Returns 0 for overlapping or touching intervals, otherwise the distance between the nearer
     * ends. The long result keeps the later squaring from overflowing int.
     */
    private static long intervalDistance(int firstMinimum, int firstMaximum, int secondMinimum, int secondMaximum) {
        if (firstMaximum < secondMinimum) {
            return (long) secondMinimum - firstMaximum;
        }
        return secondMaximum < firstMinimum ? (long) firstMinimum - secondMaximum : 0L;
    }

    /**
     * Samples nine points per protected box: corners, edge midpoints and center. For example, minX
     * 0 and maxX 9 give middle 4, so x is sampled at 0, 4 and 9. Narrow zone incursions between
     * samples are not seen.
     */
    private static boolean allCitiesInsideRequiredZone(ZoneTopologyV4 topology, List<CitySpec> cities) {
        for (CitySpec city : cities) {
            Bounds bounds = city.protectedBounds();
            int middleX = bounds.minX() + ((bounds.maxX() - bounds.minX()) / 2);
            int middleZ = bounds.minZ() + ((bounds.maxZ() - bounds.minZ()) / 2);
            for (int x : new int[]{bounds.minX(), middleX, bounds.maxX()}) {
                for (int z : new int[]{bounds.minZ(), middleZ, bounds.maxZ()}) {
                    if (topology.sample(x, z) != city.zone()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public double minimumProtectedHullGapBlocks() {
        return minimumProtectedHullGapBlocks(cities());
    }

    /**
     * Compares every pair once. With fewer than two cities the result stays positive infinity,
     * which passes any threshold.
     */
    private static double minimumProtectedHullGapBlocks(List<CitySpec> cities) {
        double minimum = Double.POSITIVE_INFINITY;
        for (int left = 0; left < cities.size(); left++) {
            for (int right = left + 1; right < cities.size(); right++) {
                minimum = Math.min(minimum, cities.get(left).protectedBounds()
                        .gap(cities.get(right).protectedBounds()));
            }
        }
        return minimum;
    }

    /**
     * Same pairwise minimum as the protected version, but measured on built bounds. It is used for
     * unsealed regional fleets.
     */
    private static double minimumBuiltHullGapBlocks(List<CitySpec> cities) {
        double minimum = Double.POSITIVE_INFINITY;
        for (int left = 0; left < cities.size(); left++) {
            for (int right = left + 1; right < cities.size(); right++) {
                minimum = Math.min(minimum,
                        cities.get(left).builtBounds().gap(cities.get(right).builtBounds()));
            }
        }
        return minimum;
    }

    public boolean routeDistancesInRange(int minimum, int maximum) {
        return routeDistancesInRange(cities(), minimum, maximum);
    }

    /**
     * Only neighbors in list order are measured, not every pair. For example, centers (0,0) and
     * (600,800) are 1,000 apart and pass with the default range.
     */
    private static boolean routeDistancesInRange(List<CitySpec> cities, int minimum, int maximum) {
        for (int index = 1; index < cities.size(); index++) {
            Point first = cities.get(index - 1).center();
            Point second = cities.get(index).center();
            double distance = Math.hypot(first.x() - second.x(), first.z() - second.z());
            if (distance < minimum || distance > maximum) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs five plans, each with exactly one PRIMARY trader location. A location's route anchor
     * point is used when it has one, otherwise its center.
     */
    private static boolean primaryTraderDistancesInRange(
            List<RegionalSettlementPlan> plans, int minimum, int maximum) {
        if (plans.size() != MacroZone.values().length) {
            return false;
        }
        for (int index = 1; index < plans.size(); index++) {
            RegionalSettlementPlan.Location previous = primaryTrader(plans.get(index - 1));
            RegionalSettlementPlan.Location current = primaryTrader(plans.get(index));
            if (previous == null || current == null) {
                return false;
            }
            RegionalSettlementPlan.Point first = previous.routeAnchor()
                    .map(anchor -> anchor.worldPoint())
                    .orElse(previous.center());
            RegionalSettlementPlan.Point second = current.routeAnchor()
                    .map(anchor -> anchor.worldPoint())
                    .orElse(current.center());
            double distance = first.distance(second);
            if (distance < minimum || distance > maximum) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null unless exactly one location has the PRIMARY role. The caller treats null as
     * failure.
     */
    private static RegionalSettlementPlan.Location primaryTrader(RegionalSettlementPlan plan) {
        List<RegionalSettlementPlan.Location> primary = plan.locations().stream()
                .filter(location -> location.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY)
                .toList();
        return primary.size() == 1 ? primary.getFirst() : null;
    }

    /**
     * Encodes through CODEC. Sorted bridges and road paths, and normalized hashes, make equal
     * blueprints give equal bytes.
     */
    public byte[] canonicalBytes() {
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    public String canonicalHash() {
        return CityWorldV3Math.sha256(canonicalBytes());
    }

    /**
     * Goes through the full constructor, so a replacement that breaks any rule throws.
     */
    public WorldBlueprintV3 withCitiesForTest(List<CitySpec> replacement) {
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash,
                settingsHash, stage, zoneTopology, landWaterTopology,
                settlementFleet.withCities(replacement), cityMaterializations, startSpawn, hydrology,
                bridges, externalPoiConnections, diagnostics);
    }

    public WorldBlueprintV3 withSettingsHashForTest(String replacement) {
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash,
                replacement, stage, zoneTopology, landWaterTopology,
                settlementFleet, cityMaterializations, startSpawn, hydrology, bridges,
                externalPoiConnections, diagnostics);
    }

    public WorldBlueprintV3 withExternalPoiConnections(ExternalPoiConnectionPlan replacement) {
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash,
                settingsHash, stage, zoneTopology, landWaterTopology,
                settlementFleet, cityMaterializations, startSpawn, hydrology, bridges,
                Objects.requireNonNull(replacement, "external POI plan"), diagnostics);
    }

    /**
     * The form without outposts. The fleet must hold no drafts, because a draft would stay
     * unresolved in a FINAL blueprint. Any exact outposts already held are kept.
     */
    public WorldBlueprintV3 finalizeFleet(List<CitySpec> finalCities,
            List<CityMaterializationSpec> materializedCities,
            SpawnSpec finalSpawn,
            List<BridgeSpec> finalBridges,
            ExternalPoiConnectionPlan finalExternalConnections,
            Diagnostics finalDiagnostics) {
        SettlementFleet resolved = this.settlementFleet.withCities(finalCities);
        if (!resolved.primaryTraderOutpostDrafts().isEmpty()) {
            throw new IllegalStateException(
                    "current C3 finalization requires exact primary-outpost receipts");
        }
        return finalizeFleet(resolved, materializedCities, finalSpawn, finalBridges,
                finalExternalConnections, finalDiagnostics);
    }

    /**
     * Swaps the drafts for the given exact outposts, or checks that they equal the ones already
     * held. The FINAL constructor then checks them against the materializations.
     */
    public WorldBlueprintV3 finalizeFleet(List<CitySpec> finalCities,
            List<CityMaterializationSpec> materializedCities,
            SpawnSpec finalSpawn,
            List<BridgeSpec> finalBridges,
            ExternalPoiConnectionPlan finalExternalConnections,
            Diagnostics finalDiagnostics,
            List<PrimaryTraderOutpostSpec> finalPrimaryTraderOutposts) {
        SettlementFleet resolved = finalPrimaryTraderOutpostFleet(
                finalCities, finalPrimaryTraderOutposts);
        return finalizeFleet(resolved, materializedCities, finalSpawn, finalBridges,
                finalExternalConnections, finalDiagnostics);
    }

    /**
     * Only the stage is checked here. The FINAL constructor checks materializations, road
     * profiles, earthwork, spawn, outposts and connectors. Hydrology, topologies and identity are
     * always copied from this planning blueprint.
     */
    private WorldBlueprintV3 finalizeFleet(SettlementFleet resolved,
            List<CityMaterializationSpec> materializedCities,
            SpawnSpec finalSpawn,
            List<BridgeSpec> finalBridges,
            ExternalPoiConnectionPlan finalExternalConnections,
            Diagnostics finalDiagnostics) {
        if (stage != BlueprintStage.PLANNING) {
            throw new IllegalStateException("only a planning blueprint can be finalized");
        }
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash, settingsHash,
                BlueprintStage.FINAL, zoneTopology, landWaterTopology,
                resolved, materializedCities, finalSpawn, hydrology, finalBridges,
                Objects.requireNonNull(finalExternalConnections, "external POI plan"),
                Objects.requireNonNull(finalDiagnostics, "final V3 diagnostics"));
    }

    /**
     * True only for FINAL with one materialization per city. The FINAL constructor already
     * enforces the count.
     */
    public boolean persistable() {
        return stage == BlueprintStage.FINAL && cityMaterializations.size() == cities().size();
    }

    private SettlementFleet finalPrimaryTraderOutpostFleet(
            List<CitySpec> finalCities,
            List<PrimaryTraderOutpostSpec> finalPrimaryTraderOutposts
    ) {
        SettlementFleet withCities = settlementFleet.withCities(finalCities);
        return withCities.finalizePrimaryTraderOutposts(finalPrimaryTraderOutposts);
    }

    /**
     * Accepts a FINAL candidate only if seed, id, versions, hashes, topologies, hydrology and
     * capacity plan are all equal. Legacy fleets without regional plans need nothing more.
     * Regional fleets must also have the same sealed horizontal layout.
     */
    public boolean canFinalizeTo(WorldBlueprintV3 candidate) {
        if (candidate == null || stage != BlueprintStage.PLANNING
                || candidate.stage != BlueprintStage.FINAL) {
            return false;
        }
        boolean sameAuthority = worldSeed == candidate.worldSeed
                && blueprintId.equals(candidate.blueprintId)
                && versions.equals(candidate.versions)
                && progressionHash.equals(candidate.progressionHash)
                && settingsHash.equals(candidate.settingsHash)
                && zoneTopology.equals(candidate.zoneTopology)
                && landWaterTopology.equals(candidate.landWaterTopology)
                && hydrology.equals(candidate.hydrology)
                && settlementFleet.capacityAuthority().equals(candidate.settlementFleet.capacityAuthority());
        if (!sameAuthority) {
            return false;
        }
        if (regionalPlans().isEmpty()) {
            return true;
        }
        return sameSealedHorizontalFleet(candidate);
    }

    /**
     * A capacity plan is compared only when this blueprint already has one, so a refinement may
     * add one. When this blueprint has no regional plans, the candidate may have none or only
     * sealed ones. Otherwise the horizontal layout must be unchanged.
     */
    public boolean canRefinePlanningTo(WorldBlueprintV3 candidate) {
        if (candidate == null || stage != BlueprintStage.PLANNING
                || candidate.stage != BlueprintStage.PLANNING) {
            return false;
        }
        boolean sameAuthority = worldSeed == candidate.worldSeed
                && blueprintId.equals(candidate.blueprintId)
                && versions.equals(candidate.versions)
                && progressionHash.equals(candidate.progressionHash)
                && settingsHash.equals(candidate.settingsHash)
                && zoneTopology.equals(candidate.zoneTopology)
                && landWaterTopology.equals(candidate.landWaterTopology)
                && hydrology.equals(candidate.hydrology);
        if (!sameAuthority) {
            return false;
        }
        if (settlementFleet.capacityAuthority().isPresent()
                && !settlementFleet.capacityAuthority().equals(
                        candidate.settlementFleet.capacityAuthority())) {
            return false;
        }
        if (regionalPlans().isEmpty()) {
            return candidate.regionalPlans().isEmpty()
                    || candidate.regionalPlans().stream().allMatch(RegionalSettlementPlan::sealed);
        }
        return sameSealedHorizontalFleet(candidate);
    }

    /**
     * Requires equal capacity, outpost authority, regional plans, city count and spawn, and every
     * plan sealed. It then compares each city in order with sameHorizontalCity.
     */
    private boolean sameSealedHorizontalFleet(WorldBlueprintV3 candidate) {
        List<PrimaryTraderOutpostSpec> currentOutposts = settlementFleet.primaryTraderOutposts();
        List<PrimaryTraderOutpostSpec> candidateOutposts = candidate.settlementFleet.primaryTraderOutposts();
        if (!settlementFleet.capacityAuthority().equals(candidate.settlementFleet.capacityAuthority())
                || !samePrimaryTraderOutpostAuthority(
                        candidate.settlementFleet, currentOutposts, candidateOutposts)
                || !regionalPlans().equals(candidate.regionalPlans())
                || cities().size() != candidate.cities().size()
                || !startSpawn.equals(candidate.startSpawn)
                || regionalPlans().stream().anyMatch(plan -> !plan.sealed())) {
            return false;
        }
        for (int index = 0; index < cities().size(); index++) {
            if (!sameHorizontalCity(cities().get(index), candidate.cities().get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts identical exact lists with identical drafts. It also accepts the draft-to-final
     * step: this fleet has drafts and no exact outposts, the candidate has exact outposts and no
     * drafts, and each draft matchesFinal the exact entry at the same index.
     */
    private boolean samePrimaryTraderOutpostAuthority(
            SettlementFleet candidate,
            List<PrimaryTraderOutpostSpec> currentExact,
            List<PrimaryTraderOutpostSpec> candidateExact
    ) {
        if (currentExact.equals(candidateExact)
                && settlementFleet.primaryTraderOutpostDrafts()
                        .equals(candidate.primaryTraderOutpostDrafts())) {
            return true;
        }
        List<PrimaryTraderOutpostDraft> drafts = settlementFleet.primaryTraderOutpostDrafts();
        if (!currentExact.isEmpty() || !candidate.primaryTraderOutpostDrafts().isEmpty()
                || drafts.size() != candidateExact.size()) {
            return false;
        }
        for (int index = 0; index < drafts.size(); index++) {
            if (!drafts.get(index).matchesFinal(candidateExact.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares only horizontal layout: ids, zone, center, entrance, both boxes, trader count,
     * socket flag, and district ids, bounds and plots. City and district baseY and earthwork are
     * not compared, so vertical measurements may change between the two blueprints.
     */
    private static boolean sameHorizontalCity(
            CitySpec left, CitySpec right
    ) {
        if (!left.id().equals(right.id())
                || left.zone() != right.zone()
                || !left.center().equals(right.center())
                || !left.officialEntrance().equals(right.officialEntrance())
                || !left.builtBounds().equals(right.builtBounds())
                || !left.protectedBounds().equals(right.protectedBounds())
                || left.traderCount() != right.traderCount()
                || left.hasFutureLargePoiSocket() != right.hasFutureLargePoiSocket()
                || left.districts().size() != right.districts().size()) {
            return false;
        }
        for (int index = 0; index < left.districts().size(); index++) {
            DistrictSpec leftDistrict = left.districts().get(index);
            DistrictSpec rightDistrict = right.districts().get(index);
            if (!leftDistrict.id().equals(rightDistrict.id())
                    || !leftDistrict.bounds().equals(rightDistrict.bounds())
                    || !leftDistrict.plots().equals(rightDistrict.plots())) {
                return false;
            }
        }
        return sameHorizontalRoadGraph(left.roadGraph(), right.roadGraph());
    }

    /**
     * Road heights (first-air and halfY profiles) are left out on purpose of this comparison's
     * scope, while flat ranges and straightness flags are compared.
     */
    private static boolean sameHorizontalRoadGraph(RoadGraphSpec left, RoadGraphSpec right) {
        if (left.planVersion() != right.planVersion()
                || !left.districtNodeIds().equals(right.districtNodeIds())
                || !left.plotNodeIds().equals(right.plotNodeIds())
                || left.paths().size() != right.paths().size()) {
            return false;
        }
        for (int index = 0; index < left.paths().size(); index++) {
            RoadPath leftPath = left.paths().get(index);
            RoadPath rightPath = right.paths().get(index);
            if (!leftPath.id().equals(rightPath.id())
                    || !leftPath.fromNodeId().equals(rightPath.fromNodeId())
                    || !leftPath.toNodeId().equals(rightPath.toNodeId())
                    || leftPath.roadClass() != rightPath.roadClass()
                    || leftPath.widthBlocks() != rightPath.widthBlocks()
                    || !leftPath.materialProfile().equals(rightPath.materialProfile())
                    || !leftPath.centerLine().equals(rightPath.centerLine())
                    || leftPath.technicalStraight() != rightPath.technicalStraight()
                    || leftPath.plannedStraight() != rightPath.plannedStraight()
                    || !leftPath.flatRanges().equals(rightPath.flatRanges())) {
                return false;
            }
        }
        return true;
    }

    public WorldBlueprintV3 refinePlanningFleet(
            List<CitySpec> refinedCities, SpawnSpec refinedSpawn
    ) {
        return refinePlanningFleet(refinedCities, refinedSpawn, List.of());
    }

    /**
     * Keeps regional plans, capacity and outposts as they are. It resets materializations to
     * empty, which planning requires, and replaces cities, spawn and bridges.
     */
    public WorldBlueprintV3 refinePlanningFleet(
            List<CitySpec> refinedCities,
            SpawnSpec refinedSpawn,
            List<BridgeSpec> refinedBridges
    ) {
        if (stage != BlueprintStage.PLANNING) {
            throw new IllegalStateException("only a planning blueprint may refine city geometry");
        }
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash,
                settingsHash, BlueprintStage.PLANNING, zoneTopology, landWaterTopology,
                settlementFleet.withCities(refinedCities),
                List.of(), refinedSpawn, hydrology, refinedBridges, externalPoiConnections, diagnostics);
    }

    /**
     * Always throws. Current planning needs the capacity plan and the drafts, which only the
     * five-argument overload takes.
     */
    @Deprecated(forRemoval = false)
    public WorldBlueprintV3 refineDynamicPlanningFleet(
            List<CitySpec> refinedCities,
            List<RegionalSettlementPlan> regionalPlans,
            SpawnSpec refinedSpawn
    ) {
        throw new IllegalStateException(
                "current C3 planning requires a persisted five-zone capacity authority");
    }

    /**
     * Always throws, because this overload has no way to supply the outpost drafts.
     */
    public WorldBlueprintV3 refineDynamicPlanningFleet(
            List<CitySpec> refinedCities,
            List<RegionalSettlementPlan> regionalPlans,
            SpawnSpec refinedSpawn,
            CapacityPlan capacityPlan
    ) {
        throw new IllegalStateException(
                "current C3 planning requires five persisted primary-trader outpost drafts");
    }

    /**
     * Accepted only once, on a planning blueprint with no regional plans yet and generator version
     * 8. Bridges are reset to empty. The new fleet is checked in full by both the SettlementFleet
     * and the blueprint constructors.
     */
    public WorldBlueprintV3 refineDynamicPlanningFleet(
            List<CitySpec> refinedCities,
            List<RegionalSettlementPlan> regionalPlans,
            SpawnSpec refinedSpawn,
            CapacityPlan capacityPlan,
            List<PrimaryTraderOutpostDraft> primaryTraderOutpostDrafts
    ) {
        if (stage != BlueprintStage.PLANNING || !regionalPlans().isEmpty()
                || versions.generatorVersion() != 8) {
            throw new IllegalStateException(
                    "only an unexpanded current C3 planning blueprint may add regional plans");
        }
        return new WorldBlueprintV3(schemaVersion, blueprintId, versions, worldSeed, progressionHash,
                settingsHash, BlueprintStage.PLANNING, zoneTopology, landWaterTopology,
                new SettlementFleet(refinedCities, regionalPlans,
                        Objects.requireNonNull(capacityPlan, "C3 capacity plan"),
                        primaryTraderOutpostDrafts, List.of()),
                List.of(), refinedSpawn, hydrology, List.of(), externalPoiConnections, diagnostics);
    }

    private static boolean legacyRegionalLocationCount(int globalLocations) {
        return globalLocations >= 35
                && globalLocations <= 75;
    }

    /**
     * Walks the five plans with cityOffset pointing at each zone's first city. Ordinal 0 is the
     * owner and ordinal 1 the outpost. Each draft must agree with the outpost location's layout
     * evidence, gateway, route anchor, envelope and hydrology certificate.
     */
    private static void requirePrimaryTraderOutpostDraftRegionalBinding(
            List<RegionalSettlementPlan> plans,
            List<CitySpec> cities,
            List<PrimaryTraderOutpostDraft> drafts
    ) {
        if (drafts.size() != MacroZone.values().length) {
            throw new IllegalArgumentException(
                    "current C3 planning requires one primary-outpost draft per zone");
        }
        int cityOffset = 0;
        for (int zoneIndex = 0; zoneIndex < plans.size(); zoneIndex++) {
            RegionalSettlementPlan plan = plans.get(zoneIndex);
            // Plan 5 with at least two locations guarantees that get(1) and cityOffset + 1 exist.
            if (plan.planVersion() != 5
                    || plan.locations().size() < 2) {
                throw new IllegalArgumentException(
                        "primary-outpost draft requires Plan5 target two or greater");
            }
            RegionalSettlementPlan.Location owner = plan.locations().getFirst();
            RegionalSettlementPlan.Location outpost = plan.locations().get(1);
            CitySpec ownerCity = cities.get(cityOffset);
            CitySpec outpostCity = cities.get(cityOffset + 1);
            PrimaryTraderOutpostDraft draft = drafts.get(zoneIndex);
            LocalLayoutEvidence evidence = outpost.localLayoutEvidence().orElseThrow(() ->
                    new IllegalArgumentException("primary-outpost draft requires sealed layout evidence"));
            LocalPlaceGateway gateway = outpost.gateway().orElseThrow(() ->
                    new IllegalArgumentException("primary-outpost draft requires a local gateway"));
            RegionalRouteAnchor routeAnchor = outpost.routeAnchor().orElseThrow(() ->
                    new IllegalArgumentException("primary-outpost draft requires a route anchor"));
            LocalPlaceEnvelope envelope = outpost.localPlaceEnvelope().orElseThrow(() ->
                    new IllegalArgumentException("primary-outpost draft requires a local envelope"));
            LocalEnvelopeCertificate certificate = outpost.localEnvelopeCertificate().orElseThrow(() ->
                    new IllegalArgumentException("primary-outpost draft requires a hydrology certificate"));
            // The gateway's world position is the anchor plus the gateway's relative point. The
            // route anchor must sit exactly on it.
            Point gatewaySurface = worldGateway(draft.anchor(), draft.gateway());
            // The last comparison ties the road draft's final natural height, at the outpost
            // gateway end, to the route anchor's natural height.
            if (draft.zone() != plan.zone()
                    || draft.totalPlaceOrdinal() != 1
                    || owner.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                    || outpost.traderRole() != RegionalSettlementPlan.TraderRole.PRIMARY
                    || !owner.id().equals(ownerCity.id())
                    || !draft.owningCityId().equals(ownerCity.id())
                    || !outpost.id().equals(outpostCity.id())
                    || !draft.outpostCityId().equals(outpostCity.id())
                    || !outpostCity.center().equals(draft.anchor().point())
                    || outpostCity.baseY() != draft.anchor().blockY()
                    || !gateway.equals(draft.gateway())
                    || !envelope.equals(draft.reservedOutpostEnvelope())
                    || !evidence.templateHash().equals(draft.templateBinding().templateHash())
                    || !evidence.assetCatalogHash().equals(draft.templateBinding().assetCatalogHash())
                    || !certificate.certificateHash().equals(draft.hydrologyHash())
                    || !routeAnchor.worldPoint().equals(
                            new RegionalSettlementPlan.Point(gatewaySurface.x(), gatewaySurface.z()))
                    || draft.roadEdgeDraft().naturalFirstAirY().getLast().intValue()
                            != routeAnchor.naturalFirstAirY()) {
                throw new IllegalArgumentException(
                        "primary-outpost draft differs from Plan5 TOTAL1: " + plan.zone().serializedName());
            }
            cityOffset += plan.locations().size();
        }
        // After all five zones the offset must land on the end of the list. Cities beyond the
        // plans' locations are rejected.
        if (cityOffset != cities.size()) {
            throw new IllegalArgumentException("primary-outpost draft binding missed a persisted city");
        }
    }

    /**
     * Exact-outpost counterpart of the draft binding. It also checks the outpost location's
     * surface Y and envelope hash. The road's last halfY sample must be twice the route anchor's
     * natural height: natural Y 70 requires a final halfY of 140.
     */
    private static void requirePrimaryTraderOutpostRegionalBinding(
            List<RegionalSettlementPlan> plans,
            List<CitySpec> cities,
            List<PrimaryTraderOutpostSpec> outposts
    ) {
        if (outposts.size() != MacroZone.values().length) {
            throw new IllegalArgumentException(
                    "current C3 requires one persisted primary outpost per zone");
        }
        int cityOffset = 0;
        for (int zoneIndex = 0; zoneIndex < plans.size(); zoneIndex++) {
            RegionalSettlementPlan plan = plans.get(zoneIndex);
            if (plan.planVersion() != 5
                    || plan.locations().size() < 2) {
                throw new IllegalArgumentException(
                        "current C3 primary outpost requires Plan5 target two or greater");
            }
            RegionalSettlementPlan.Location owner = plan.locations().getFirst();
            RegionalSettlementPlan.Location outpost = plan.locations().get(1);
            CitySpec ownerCity = cities.get(cityOffset);
            CitySpec outpostCity = cities.get(cityOffset + 1);
            PrimaryTraderOutpostSpec authority = outposts.get(zoneIndex);
            LocalLayoutEvidence evidence = outpost.localLayoutEvidence().orElseThrow(() ->
                    new IllegalArgumentException("primary outpost requires sealed local-layout evidence"));
            LocalPlaceGateway gateway = outpost.gateway().orElseThrow(() ->
                    new IllegalArgumentException("primary outpost requires a local gateway"));
            RegionalRouteAnchor routeAnchor = outpost.routeAnchor().orElseThrow(() ->
                    new IllegalArgumentException("primary outpost requires a route anchor"));
            LocalPlaceEnvelope envelope = outpost.localPlaceEnvelope().orElseThrow(() ->
                    new IllegalArgumentException("primary outpost requires a local envelope"));
            LocalEnvelopeCertificate certificate = outpost.localEnvelopeCertificate().orElseThrow(() ->
                    new IllegalArgumentException("primary outpost requires a hydrology certificate"));
            Point gatewaySurface = worldGateway(authority.anchor(), authority.gateway());
            if (plan.zone() != authority.identity().zone()
                    || owner.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                    || outpost.traderRole() != RegionalSettlementPlan.TraderRole.PRIMARY
                    || !owner.id().equals(ownerCity.id())
                    || !outpost.id().equals(authority.identity().outpostCityId())
                    || !outpostCity.id().equals(authority.identity().outpostCityId())
                    || !owner.id().equals(authority.identity().owningCityId())
                    || authority.identity().totalPlaceOrdinal() != 1
                    || !outpostCity.center().equals(authority.anchor().point())
                    || outpostCity.baseY() != authority.anchor().blockY()
                    || outpost.center().x() != authority.anchor().point().x()
                    || outpost.center().z() != authority.anchor().point().z()
                    || outpost.surfaceY() != authority.anchor().blockY()
                    || !gateway.equals(authority.gateway())
                    || !envelope.equals(authority.reservedOutpostEnvelope())
                    || !evidence.envelopeHash().equals(envelope.canonicalHash())
                    || !evidence.templateHash().equals(authority.templateBinding().templateHash())
                    || !evidence.assetCatalogHash().equals(authority.templateBinding().assetCatalogHash())
                    || routeAnchor.worldPoint().x() != gatewaySurface.x()
                    || routeAnchor.worldPoint().z() != gatewaySurface.z()
                    || Math.multiplyExact(routeAnchor.naturalFirstAirY(), 2)
                            != authority.roadEdge().surfaceHalfYProfile().getLast().intValue()
                    || !certificate.certificateHash().equals(authority.exactReceipts().hydrologyHash())
                    || !certificate.envelopeHash().equals(authority.exactReceipts().outpostEnvelopeHash())) {
                throw new IllegalArgumentException(
                        "primary outpost differs from its existing Plan5 TOTAL1 location: "
                                + plan.zone().serializedName());
            }
            cityOffset += plan.locations().size();
        }
        if (cityOffset != cities.size()) {
            throw new IllegalArgumentException("primary outpost regional binding missed a persisted city");
        }
    }

    /**
     * Finds each outpost's city index by id. It then reads the materialization at that index,
     * which the constructor has already aligned by id, and compares its trader UUID, asset catalog
     * hash, replay build-metadata hash and terrain hash with the receipts.
     */
    private static void requirePrimaryTraderOutpostFinalBindings(
            List<CitySpec> cities,
            List<CityMaterializationSpec> materializedCities,
            List<PrimaryTraderOutpostSpec> outposts
    ) {
        if (outposts.size() != MacroZone.values().length) {
            throw new IllegalArgumentException(
                    "current-v8 FINAL requires five primary outpost receipts");
        }
        // If ids repeated, a later index would overwrite an earlier one. The constructor rejects
        // duplicate city ids before this runs.
        HashMap<String, Integer> cityIndexes = new HashMap<>();
        for (int index = 0; index < cities.size(); index++) {
            cityIndexes.put(cities.get(index).id(), index);
        }
        for (PrimaryTraderOutpostSpec outpost : outposts) {
            Integer cityIndex = cityIndexes.get(outpost.identity().outpostCityId());
            if (cityIndex == null) {
                throw new IllegalArgumentException("current-v8 FINAL lacks a primary outpost CitySpec");
            }
            CityMaterializationSpec materialized = materializedCities.get(cityIndex);
            WorldBlueprintV3CityReplayPayload replay = WorldBlueprintV3CityReplayPayload.requireCurrent(materialized);
            if (materialized.trader() == null
                    || !materialized.trader().traderUuid().equals(outpost.identity().traderUuid())
                            || !materialized.assetCatalogHash().equals(
                                    outpost.templateBinding().assetCatalogHash())
                            || !replay.buildMetadataHash().equals(
                                    outpost.exactReceipts().buildMetadataHash())
                            || !PrimaryTraderOutpostExactReceipts.terrainHash(replay.terrainRegions())
                                    .equals(outpost.exactReceipts().terrainHash())) {
                throw new IllegalArgumentException(
                        "current-v8 FINAL primary outpost receipts differ from replay payload");
            }
        }
    }

    /**
     * Groups the 50 cities into runs of the same zone, in progression order. The first two cities
     * of each run are the owner and the outpost, and each draft must name exactly those. The
     * seen-sets reject a repeated outpost id, outpost city or owner, so the pairing is one-to-one.
     */
    public static void requirePrimaryTraderOutpostDraftFleet(
            List<CitySpec> cities,
            List<PrimaryTraderOutpostDraft> drafts,
            SpawnSpec startSpawn
    ) {
        // The parameters are reassigned with copies, so a caller's list changed later does not
        // affect the checks.
        cities = cities == null ? List.of() : List.copyOf(cities);
        drafts = drafts == null ? List.of() : List.copyOf(drafts);
        startSpawn = Objects.requireNonNull(startSpawn, "primary outpost draft start spawn");
        if (cities.size() != CapacityPlan.GLOBAL_TARGET
                || drafts.size() != MacroZone.values().length) {
            throw new IllegalArgumentException(
                    "current C3 requires five primary-outpost drafts within its 50 CitySpecs");
        }
        HashSet<String> seenOutpostIds = new HashSet<>();
        HashSet<String> seenOutpostCityIds = new HashSet<>();
        HashSet<String> seenOwnerIds = new HashSet<>();
        int cityOffset = 0;
        for (int zoneIndex = 0; zoneIndex < MacroZone.progressionOrder().size(); zoneIndex++) {
            MacroZone zone = MacroZone.progressionOrder().get(zoneIndex);
            int zoneStart = cityOffset;
            // Only a contiguous run counts. If a zone's cities are split, the run ends early, and
            // the end-of-list check below fails.
            while (cityOffset < cities.size() && cities.get(cityOffset).zone() == zone) {
                cityOffset++;
            }
            if (cityOffset - zoneStart < 2) {
                throw new IllegalArgumentException(
                        "each zone requires owner TOTAL0 and primary-outpost TOTAL1");
            }
            CitySpec owner = cities.get(zoneStart);
            CitySpec outpostCity = cities.get(zoneStart + 1);
            PrimaryTraderOutpostDraft draft = drafts.get(zoneIndex);
            if (draft.zone() != zone
                    || draft.totalPlaceOrdinal() != 1
                    || !draft.owningCityId().equals(owner.id())
                    || !draft.outpostCityId().equals(outpostCity.id())
                    || !seenOutpostIds.add(draft.outpostId())
                    || !seenOutpostCityIds.add(draft.outpostCityId())
                    || !seenOwnerIds.add(draft.owningCityId())) {
                throw new IllegalArgumentException(
                        "primary-outpost drafts are not bijective ordered TOTAL1 authorities");
            }
            requirePrimaryTraderOutpostDraftGeometry(
                    owner, outpostCity, startSpawn, draft);
        }
        // The start spawn's city must be both the first city and the owner of the first zone's
        // draft.
        if (cityOffset != cities.size()
                || !drafts.getFirst().owningCityId().equals(startSpawn.cityId())
                || !cities.getFirst().id().equals(startSpawn.cityId())) {
            throw new IllegalArgumentException(
                    "START primary-outpost draft must be owned by the start city");
        }
    }

    /**
     * Checks one draft against its owner and outpost cities and the start spawn. The built-bounds
     * gap between the two cities must equal the road's recorded gap and lie in 50..100. The road
     * raster must match its envelope exactly. Neither the outpost nor the road may overlap the
     * start corridor.
     */
    private static void requirePrimaryTraderOutpostDraftGeometry(
            CitySpec owner,
            CitySpec outpostCity,
            SpawnSpec startSpawn,
            PrimaryTraderOutpostDraft draft
    ) {
        // Bounds.gap gives the Euclidean distance between the boxes, and the road stores it as an
        // int. The equality test therefore passes only when that distance is a whole number.
        double gap = owner.builtBounds().gap(outpostCity.builtBounds());
        int minimumGap = PrimaryTraderOutpostSpec.MINIMUM_CITY_GAP_BLOCKS;
        int maximumGap = PrimaryTraderOutpostSpec.MAXIMUM_CITY_GAP_BLOCKS;
        PrimaryTraderRoadEdgeDraft road = draft.roadEdgeDraft();
        Point worldGateway = worldGateway(draft.anchor(), draft.gateway());
        LocalPlaceEnvelope.PlacedEnvelope placedOutpost = draft.reservedOutpostEnvelope()
                .at(draft.anchor().point().x(), draft.anchor().point().z());
        LocalPlaceEnvelope.PlacedEnvelope placedRoad = road.gatewayRoadEnvelope()
                .at(draft.anchor().point().x(), draft.anchor().point().z());
        LocalPlaceEnvelope.PlacedEnvelope startCorridor = primaryOutpostSpawnCorridor(owner, startSpawn);
        // Other rules in this check: the outpost entrance lies on its built edge at the gateway
        // and faces the gateway's direction. A CITY_EDGE tier puts the owner gateway on the
        // owner's built edge, and it must not be the owner's official entrance. The owner has the
        // large-POI socket and no trader. The outpost has one trader.
        if (!draft.owningCityId().equals(owner.id())
                || !draft.outpostCityId().equals(outpostCity.id())
                || draft.zone() != owner.zone()
                || draft.zone() != outpostCity.zone()
                || !outpostCity.center().equals(draft.anchor().point())
                || outpostCity.baseY() != draft.anchor().blockY()
                || !outpostCity.builtBounds().onEdge(outpostCity.officialEntrance().point())
                || !outpostCity.officialEntrance().point().equals(worldGateway)
                || outpostCity.officialEntrance().outward() != gatewayDirection(draft.gateway())
                || (draft.gatewaySelectionTier() == PrimaryTraderGatewaySelectionTier.CITY_EDGE
                && !owner.builtBounds().onEdge(draft.cityTraderGateway().point()))
                || draft.cityTraderGateway().equals(owner.officialEntrance())
                || !owner.hasFutureLargePoiSocket()
                || !owner.protectedBounds().contains(owner.builtBounds())
                || owner.traderCount() != 0
                || outpostCity.traderCount() != 1
                || gap != road.shortestBoundsGapBlocks()
                || gap < minimumGap
                || gap > maximumGap
                || !roadRaster(road.controlPoints()).equals(envelopePoints(placedRoad))
                || placedOutpost.overlaps(startCorridor)
                || placedRoad.overlaps(startCorridor)) {
            throw new IllegalArgumentException(
                    "primary-outpost draft geometry differs from its pre-search reservation");
        }
        // Every built cell of the outpost must be BUILT_CORE in the placed envelope. A 20x20 built
        // box means 400 lookups.
        for (int z = outpostCity.builtBounds().minZ(); z <= outpostCity.builtBounds().maxZ(); z++) {
            for (int x = outpostCity.builtBounds().minX(); x <= outpostCity.builtBounds().maxX(); x++) {
                if (!placedOutpost.contains(x, z, LocalPlaceEnvelope.Category.BUILT_CORE)) {
                    throw new IllegalArgumentException(
                            "primary-outpost draft built core is not fully reserved");
                }
            }
        }
    }

    /**
     * Same grouping as the draft fleet check, applied to exact outposts. The trader UUID must also
     * be unique across the five.
     */
    public static void requirePrimaryTraderOutpostFleet(
            List<CitySpec> cities,
            List<PrimaryTraderOutpostSpec> outposts,
            SpawnSpec startSpawn
    ) {
        cities = cities == null ? List.of() : List.copyOf(cities);
        outposts = outposts == null ? List.of() : List.copyOf(outposts);
        startSpawn = Objects.requireNonNull(startSpawn, "primary outpost start spawn");
        if (cities.size() != CapacityPlan.GLOBAL_TARGET
                || outposts.size() != MacroZone.values().length) {
            throw new IllegalArgumentException(
                    "current C3 requires five primary outposts within its 50 CitySpecs");
        }
        HashSet<String> seenOutpostIds = new HashSet<>();
        HashSet<String> seenOutpostCityIds = new HashSet<>();
        HashSet<String> seenOwnerIds = new HashSet<>();
        HashSet<String> seenTraderUuids = new HashSet<>();
        int cityOffset = 0;
        for (int zoneIndex = 0; zoneIndex < MacroZone.progressionOrder().size(); zoneIndex++) {
            MacroZone zone = MacroZone.progressionOrder().get(zoneIndex);
            int zoneStart = cityOffset;
            while (cityOffset < cities.size()
                    && cities.get(cityOffset).zone() == zone) {
                cityOffset++;
            }
            if (cityOffset - zoneStart < 2) {
                throw new IllegalArgumentException(
                        "every current C3 zone requires owner TOTAL0 and outpost TOTAL1");
            }
            CitySpec owner = cities.get(zoneStart);
            CitySpec outpostCity = cities.get(zoneStart + 1);
            PrimaryTraderOutpostSpec outpost = outposts.get(zoneIndex);
            if (outpost.identity().zone() != zone
                    || outpost.identity().totalPlaceOrdinal() != 1
                    || !outpost.identity().owningCityId().equals(owner.id())
                    || !outpost.identity().outpostCityId().equals(outpostCity.id())
                    || !seenOutpostIds.add(outpost.identity().outpostId())
                    || !seenOutpostCityIds.add(outpost.identity().outpostCityId())
                    || !seenOwnerIds.add(outpost.identity().owningCityId())
                    || !seenTraderUuids.add(outpost.identity().traderUuid())) {
                throw new IllegalArgumentException(
                        "primary outposts are not bijective ordered TOTAL1 authorities");
            }
            requirePrimaryTraderOutpostGeometry(owner, outpostCity, startSpawn, outpost);
        }
        if (cityOffset != cities.size()
                || !outposts.getFirst().identity().owningCityId().equals(startSpawn.cityId())
                || !cities.getFirst().id().equals(startSpawn.cityId())) {
            throw new IllegalArgumentException(
                    "START primary outpost must be owned by the built start city");
        }
    }

    /**
     * Checks one exact outpost against both cities and the spawn. The outpost's built bounds and
     * entrance must equal those of its CitySpec. The 5-wide road must run from the owner's trader
     * gateway to the outpost gateway. Its raster must equal its envelope, it must avoid the start
     * corridor, and the receipts must be terminal.
     */
    public static void requirePrimaryTraderOutpostGeometry(
            CitySpec owner,
            CitySpec outpostCity,
            SpawnSpec startSpawn,
            PrimaryTraderOutpostSpec outpost
    ) {
        owner = Objects.requireNonNull(owner, "primary outpost owner city");
        outpostCity = Objects.requireNonNull(outpostCity, "primary outpost CitySpec");
        startSpawn = Objects.requireNonNull(startSpawn, "primary outpost start spawn");
        outpost = Objects.requireNonNull(outpost, "primary outpost authority");
        // Measured from the outpost's own built bounds. The check below requires them to equal the
        // outpost city's built bounds.
        double gap = owner.builtBounds().gap(outpost.builtBounds());
        int minimumGap = PrimaryTraderOutpostSpec.MINIMUM_CITY_GAP_BLOCKS;
        int preferredMinimum = PrimaryTraderOutpostSpec.PREFERRED_MINIMUM_CITY_GAP_BLOCKS;
        int preferredMaximum = PrimaryTraderOutpostSpec.PREFERRED_MAXIMUM_CITY_GAP_BLOCKS;
        int maximumGap = PrimaryTraderOutpostSpec.MAXIMUM_CITY_GAP_BLOCKS;
        if (preferredMinimum > preferredMaximum) {
            throw new IllegalStateException("inverted primary outpost preferred gap");
        }
        PrimaryTraderRoadEdgeSpec road = outpost.roadEdge();
        Point toGatewayAbsolute = new Point(
                Math.addExact(outpost.anchor().point().x(), outpost.gateway().relativePoint().x()),
                Math.addExact(outpost.anchor().point().z(), outpost.gateway().relativePoint().z()));
        LocalPlaceEnvelope.PlacedEnvelope placedOutpost = outpost.reservedOutpostEnvelope()
                .at(outpost.anchor().point().x(), outpost.anchor().point().z());
        LocalPlaceEnvelope.PlacedEnvelope placedRoad = outpost.roadEdge().gatewayRoadEnvelope()
                .at(outpost.anchor().point().x(), outpost.anchor().point().z());
        LocalPlaceEnvelope.PlacedEnvelope startCorridor =
                primaryOutpostSpawnCorridor(owner, startSpawn);
        if (!outpost.identity().owningCityId().equals(owner.id())
                || !outpost.identity().outpostCityId().equals(outpostCity.id())
                || outpost.identity().zone() != owner.zone()
                || outpost.identity().zone() != outpostCity.zone()
                || !outpostCity.builtBounds().equals(outpost.builtBounds())
                || !outpostCity.officialEntrance().equals(outpost.entrance())
                || outpostCity.traderCount() != 1
                || owner.traderCount() != 0
                || !outpostCity.center().equals(outpost.anchor().point())
                || outpostCity.baseY() != outpost.anchor().blockY()
                || (outpost.gatewaySelectionTier()
                        == PrimaryTraderGatewaySelectionTier.CITY_EDGE
                        && !owner.builtBounds().onEdge(outpost.cityTraderGateway().point()))
                || !outpost.builtBounds().onEdge(outpost.entrance().point())
                || !toGatewayAbsolute.equals(outpost.entrance().point())
                || outpost.cityTraderGateway().equals(owner.officialEntrance())
                || !owner.hasFutureLargePoiSocket()
                || !owner.protectedBounds().contains(owner.builtBounds())
                || gap != road.shortestBoundsGapBlocks()
                || gap < minimumGap
                || gap > maximumGap
                || !road.owningCityId().equals(owner.id())
                || !road.outpostCityId().equals(outpostCity.id())
                || !road.cityTraderGateway().equals(outpost.cityTraderGateway())
                || !road.outpostGateway().equals(outpost.gateway())
                || !outpost.roadEdge().vehicleEligible()
                || road.widthBlocks() != 5
                || !road.centerLine().getFirst().equals(outpost.cityTraderGateway().point())
                || !road.centerLine().getLast().equals(toGatewayAbsolute)
                || !roadRaster(road).equals(envelopePoints(placedRoad))
                || placedOutpost.overlaps(startCorridor)
                || placedRoad.overlaps(startCorridor)
                || outpost.templateBinding() == null
                || outpost.exactReceipts() == null
                || outpost.exactReceipts().status()
                        == PrimaryTraderOutpostExactReceiptStatus.UNKNOWN) {
            throw new IllegalArgumentException(
                    "primary outpost geometry differs from its pre-search authority");
        }
        // Same full BUILT_CORE coverage rule as for drafts, here on the outpost's own built
        // bounds.
        for (int z = outpost.builtBounds().minZ(); z <= outpost.builtBounds().maxZ(); z++) {
            for (int x = outpost.builtBounds().minX(); x <= outpost.builtBounds().maxX(); x++) {
                if (!placedOutpost.contains(x, z, LocalPlaceEnvelope.Category.BUILT_CORE)) {
                    throw new IllegalArgumentException(
                            "primary outpost built core is missing from its reserved envelope");
                }
            }
        }
    }

    /** Total horizontal Manhattan length of a centerline made of cardinal segments. */
    private static int horizontalBlocks(List<Point> points) {
        // At least two points are needed. A single point has no segment to measure.
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException("primary outpost road centerline is incomplete");
        }
        int blocks = 0;
        for (int index = 1; index < points.size(); index++) {
            Point first = Objects.requireNonNull(points.get(index - 1), "primary outpost road point");
            Point second = Objects.requireNonNull(points.get(index), "primary outpost road point");
            int deltaX = Math.abs(Math.subtractExact(second.x(), first.x()));
            int deltaZ = Math.abs(Math.subtractExact(second.z(), first.z()));
            // Each segment must move along exactly one axis. For example, (0,0) to (5,0) to (5,3)
            // gives 5 + 3 = 8 blocks. A zero-length or diagonal step throws.
            if ((deltaX == 0 && deltaZ == 0) || (deltaX != 0 && deltaZ != 0)) {
                throw new IllegalArgumentException(
                        "primary outpost road must use nonempty cardinal segments");
            }
            blocks = Math.addExact(blocks, Math.addExact(deltaX, deltaZ));
        }
        return blocks;
    }

    /**
     * Manhattan distance with exact arithmetic. It is used to step through dense halfY profiles
     * from one control point to the next.
     */
    private static int manhattan(Point first, Point second) {
        return Math.addExact(
                Math.abs(Math.subtractExact(second.x(), first.x())),
                Math.abs(Math.subtractExact(second.z(), first.z())));
    }

    /**
     * Anchor plus relative offset. For example, anchor (100, 50) and relative point (3, -2) give
     * (103, 48).
     */
    private static Point worldGateway(
            PrimaryTraderOutpostAnchor anchor, LocalPlaceGateway gateway
    ) {
        return new Point(
                Math.addExact(anchor.point().x(), gateway.relativePoint().x()),
                Math.addExact(anchor.point().z(), gateway.relativePoint().z()));
    }

    /**
     * Maps the gateway's outward constant to this file's Direction by name, so it can be compared
     * with EntranceSpec.outward().
     */
    private static Direction gatewayDirection(LocalPlaceGateway gateway) {
        return switch (gateway.outward()) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
        };
    }

    /**
     * Lists every cell of every row span, moved by the envelope's translation. Categories are
     * ignored, so two envelopes with the same cells but different categories give the same set.
     */
    private static Set<Point> envelopePoints(LocalPlaceEnvelope.PlacedEnvelope envelope) {
        HashSet<Point> points = new HashSet<>();
        int deltaX = envelope.translation().deltaX();
        int deltaZ = envelope.translation().deltaZ();
        for (LocalPlaceEnvelope.RowSpan span : envelope.envelope().rowSpans()) {
            int z = Math.addExact(span.z(), deltaZ);
            for (int x = span.minX(); x <= span.maxX(); x++) {
                points.add(new Point(Math.addExact(x, deltaX), z));
            }
        }
        return Set.copyOf(points);
    }

    private static Set<Point> roadRaster(PrimaryTraderRoadEdgeSpec road) {
        return roadRaster(road.centerLine());
    }

    /**
     * Stamps a 5-wide road. Each cell on a segment gets offsets -2..2 across the travel direction.
     * For example, (0,0) to (3,0) steps along x and offsets z, giving x 0..3 and z -2..2, which is
     * 20 cells. Shared corner cells appear once, since the result is a set.
     */
    private static Set<Point> roadRaster(List<Point> centerLine) {
        HashSet<Point> points = new HashSet<>();
        for (int segment = 1; segment < centerLine.size(); segment++) {
            Point from = centerLine.get(segment - 1);
            Point to = centerLine.get(segment);
            int stepX = Integer.signum(to.x() - from.x());
            int stepZ = Integer.signum(to.z() - from.z());
            int length = Math.abs(to.x() - from.x()) + Math.abs(to.z() - from.z());
            for (int step = 0; step <= length; step++) {
                int x = from.x() + (stepX * step);
                int z = from.z() + (stepZ * step);
                for (int lateral = -2; lateral <= 2; lateral++) {
                    points.add(new Point(
                            x + (stepZ == 0 ? 0 : lateral), z + (stepX == 0 ? 0 : lateral)));
                }
            }
        }
        return Set.copyOf(points);
    }

    /**
     * When the owner is the start city, the corridor is the box between its entrance and the spawn
     * point, padded by one block. Otherwise it is a 3-wide, 103-long strip through the spawn along
     * the spawn axis. For example, spawn (150, 200) on axis X gives x 99..201 and z 199..201. The
     * rows are DRY_CORE and placed at (0, 0), so they are already in world coordinates.
     */
    private static LocalPlaceEnvelope.PlacedEnvelope primaryOutpostSpawnCorridor(
            CitySpec owner, SpawnSpec startSpawn
    ) {
        int minX;
        int maxX;
        int minZ;
        int maxZ;
        if (owner.id().equals(startSpawn.cityId())) {
            Point entrance = owner.officialEntrance().point();
            minX = Math.min(entrance.x(), startSpawn.point().x()) - 1;
            maxX = Math.max(entrance.x(), startSpawn.point().x()) + 1;
            minZ = Math.min(entrance.z(), startSpawn.point().z()) - 1;
            maxZ = Math.max(entrance.z(), startSpawn.point().z()) + 1;
        } else if (startSpawn.axis() == Axis.X) {
            minX = startSpawn.point().x() - 51;
            maxX = startSpawn.point().x() + 51;
            minZ = startSpawn.point().z() - 1;
            maxZ = startSpawn.point().z() + 1;
        } else {
            minX = startSpawn.point().x() - 1;
            maxX = startSpawn.point().x() + 1;
            minZ = startSpawn.point().z() - 51;
            maxZ = startSpawn.point().z() + 51;
        }
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        for (int z = minZ; z <= maxZ; z++) {
            rows.add(LocalPlaceEnvelope.RowSpan.of(
                    z, minX, maxX, LocalPlaceEnvelope.Category.DRY_CORE));
        }
        return new LocalPlaceEnvelope(rows).at(0, 0);
    }

    /**
     * A location together with its plan and its index inside that plan.
     * isPlanFivePrimaryOutpostPair uses the index to tell owner from outpost.
     */
    private record RegionalLocationRef(
            RegionalSettlementPlan plan,
            int ordinal,
            RegionalSettlementPlan.Location location
    ) {
        private RegionalLocationRef {
            Objects.requireNonNull(plan, "regional location plan");
            Objects.requireNonNull(location, "regional location");
            // Uses reference identity, so the location must be the exact element at that index,
            // not just an equal one.
            if (ordinal < 0 || ordinal >= plan.locations().size()
                    || plan.locations().get(ordinal) != location) {
                throw new IllegalArgumentException("regional location reference escaped its plan ordinal");
            }
        }
    }

    /**
     * For each interior point, computes the cross product of the first-to-last chord with the
     * offset to that point. That value is the chord length times the perpendicular distance. For
     * example, chord (0,0)-(10,0) and point (5,1) give 10, which is at least 4, so the line bends.
     * A point on the chord gives 0.
     */
    private static boolean hasNaturalBend(List<Point> points) {
        Point first = points.getFirst();
        Point last = points.getLast();
        long dx = last.x() - first.x();
        long dz = last.z() - first.z();
        for (int index = 1; index < points.size() - 1; index++) {
            Point point = points.get(index);
            long cross = dx * (point.z() - first.z()) - dz * (point.x() - first.x());
            if (Math.abs(cross) >= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects null, blank or repeated ids. It returns the copy in input order.
     */
    private static List<String> uniqueIds(List<String> values, String label) {
        values = values == null ? List.of() : List.copyOf(values);
        Set<String> unique = new HashSet<>();
        for (String value : values) {
            if (value == null || value.isBlank() || !unique.add(value)) {
                throw new IllegalArgumentException("invalid or duplicate " + label);
            }
        }
        return values;
    }

    /**
     * Trims and lowercases first, so uppercase hex is accepted and stored in lowercase. Anything
     * other than exactly 64 hex digits throws, and null is rejected the same way.
     */
    private static String hash(String value, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " must be SHA-256");
        }
        return normalized;
    }

    /**
     * Accepts a lowercase namespace:path id after trimming and lowercasing. For example, "
     * Foo:Bar/baz " becomes "foo:bar/baz". A missing colon throws.
     */
    private static String resourceId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("expected canonical resource id");
        }
        return normalized;
    }

    /**
     * Trims the value and accepts 1 to 200 characters. Unlike hash(), case is kept.
     */
    private static String requiredOutpostId(String value, String label) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty() || normalized.length() > 200) {
            throw new IllegalArgumentException(label + " is invalid");
        }
        return normalized;
    }

    /**
     * Any parse failure, including a null input, is rethrown as IllegalArgumentException. The
     * stored value is UUID.toString's canonical lowercase form.
     */
    private static String uuid(String value, String label) {
        try {
            return UUID.fromString(value).toString();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(label + " is invalid", exception);
        }
    }


    /** Read-only plan list marking its envelopes as already checked against one topology instance. */
    private static final class ValidatedRegionalPlans extends AbstractList<RegionalSettlementPlan>
            implements RandomAccess {
        /**
         * The topology instance the envelopes were checked against. authorizes compares it by
         * reference.
         */
        private final ZoneTopologyV4 topology;
        /**
         * Always an immutable copy. Wrapping an existing wrapper reuses its inner list instead of
         * nesting.
         */
        private final List<RegionalSettlementPlan> canonicalPlans;

        /**
         * AbstractList supplies element-wise equals and hashCode. A wrapped list therefore equals
         * a plain list with the same plans, and record equality of the fleet is unchanged.
         */
        private ValidatedRegionalPlans(
                ZoneTopologyV4 topology, List<RegionalSettlementPlan> plans
        ) {
            this.topology = Objects.requireNonNull(topology, "validated regional-plan topology");
            this.canonicalPlans = plans instanceof ValidatedRegionalPlans validated
                    ? validated.canonicalPlans
                    : List.copyOf(plans);
        }

        /**
         * Both arguments are compared by identity. A rebuilt list or topology with equal contents
         * is not authorized, so its envelopes are checked again.
         */
        private boolean authorizes(
                ZoneTopologyV4 requestedTopology, List<RegionalSettlementPlan> requestedPlans
        ) {
            return requestedTopology == topology && requestedPlans == this;
        }

        @Override
        public RegionalSettlementPlan get(int index) {
            return canonicalPlans.get(index);
        }

        @Override
        public int size() {
            return canonicalPlans.size();
        }

        /**
         * Together with AbstractList's default add, set and remove(int), every mutation path
         * throws UnsupportedOperationException.
         */
        @Override public boolean addAll(Collection<? extends RegionalSettlementPlan> values)
        { throw new UnsupportedOperationException(); }
        @Override public boolean addAll(
                int index,
                Collection<? extends RegionalSettlementPlan> values) {
            throw new UnsupportedOperationException();
        }
        @Override public boolean remove(Object value)
        { throw new UnsupportedOperationException(); }
        @Override public boolean removeAll(Collection<?> values)
        { throw new UnsupportedOperationException(); }
        @Override public boolean retainAll(Collection<?> values)
        { throw new UnsupportedOperationException(); }
        @Override public boolean removeIf(Predicate<? super RegionalSettlementPlan> filter)
        { throw new UnsupportedOperationException(); }
        @Override public void replaceAll(
                UnaryOperator<RegionalSettlementPlan> operator) {
            throw new UnsupportedOperationException();
        }
        @Override public void sort(
                Comparator<? super RegionalSettlementPlan> comparator) {
            throw new UnsupportedOperationException();
        }
        @Override public void clear()
        { throw new UnsupportedOperationException(); }

        /**
         * Views come from the immutable inner copy, so they cannot be changed either.
         */
        @Override public List<RegionalSettlementPlan> subList(int fromIndex, int toIndex) {
            return canonicalPlans.subList(fromIndex, toIndex);
        }

        @Override public List<RegionalSettlementPlan> reversed()
        { return canonicalPlans.reversed(); }
    }


    /**
     * The capacity plan for current C3: version 2, a global target of 50, five zones in
     * progression order each requiring 2 locations, targets that add up to 50, and a hash equal to
     * the SHA-256 of the content without the hash.
     */
    public record CapacityPlan(
            int authorityVersion,
            int globalTarget,
            List<ZoneCapacity> zones,
            String authorityHash
    ) {
        public static final int CURRENT_AUTHORITY_VERSION = 2;
        /**
         * Also used by the blueprint constructor and by the outpost fleet checks as the exact city
         * count.
         */
        public static final int GLOBAL_TARGET = 50;
        public static final int MAX_ZONE_CAPACITY = 15;

        /**
         * Encodes only version, target and zones. The hash therefore covers the content and never
         * itself.
         */
        private static final Codec<CapacityPlanContent> CONTENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("authority_version").forGetter(CapacityPlanContent::authorityVersion),
                Codec.INT.fieldOf("global_target").forGetter(CapacityPlanContent::globalTarget),
                ZoneCapacity.CODEC.listOf().fieldOf("zones").forGetter(CapacityPlanContent::zones)
        ).apply(instance, CapacityPlanContent::new));
        public static final Codec<CapacityPlan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("authority_version").forGetter(CapacityPlan::authorityVersion),
                Codec.INT.fieldOf("global_target").forGetter(CapacityPlan::globalTarget),
                ZoneCapacity.CODEC.listOf().fieldOf("zones").forGetter(CapacityPlan::zones),
                Codec.STRING.fieldOf("authority_hash").forGetter(CapacityPlan::authorityHash)
        ).apply(instance, CapacityPlan::new));

        public CapacityPlan {
            zones = zones == null ? List.of() : List.copyOf(zones);
            if (authorityVersion != CURRENT_AUTHORITY_VERSION || globalTarget != GLOBAL_TARGET) {
                throw new IllegalArgumentException("unsupported C3 capacity authority identity or global target");
            }
            if (zones.size() != MacroZone.values().length
                    || !zones.stream().map(ZoneCapacity::zone).toList().equals(MacroZone.progressionOrder())) {
                throw new IllegalArgumentException("capacity authority requires five progression-ordered zones");
            }
            // Each zone must require exactly 2 locations: an owner and its primary outpost.
            // ZoneCapacity enforces the same rule.
            if (!zones.stream().map(ZoneCapacity::requiredLocations).toList().equals(List.of(2, 2, 2, 2, 2))) {
                throw new IllegalArgumentException("capacity authority required locations must be 2/2/2/2/2");
            }
            int allocated = zones.stream().mapToInt(ZoneCapacity::targetLocations).sum();
            if (allocated != GLOBAL_TARGET) {
                throw new IllegalArgumentException("capacity authority must allocate exactly 50 locations");
            }
            // Normalized before comparison, so an uppercase stored hash still matches the
            // lowercase computed one.
            authorityHash = hash(authorityHash, "capacity authority hash");
            String expected = computeAuthorityHash(authorityVersion, globalTarget, zones);
            if (!authorityHash.equals(expected)) {
                throw new IllegalArgumentException("capacity authority hash differs from canonical content");
            }
        }

        /**
         * Computes the hash from the same immutable copy it passes on, so the constructor's check
         * always matches.
         */
        public static CapacityPlan create(List<ZoneCapacity> zones) {
            List<ZoneCapacity> immutableZones = zones == null ? List.of() : List.copyOf(zones);
            return new CapacityPlan(
                    CURRENT_AUTHORITY_VERSION,
                    GLOBAL_TARGET,
                    immutableZones,
                    computeAuthorityHash(CURRENT_AUTHORITY_VERSION, GLOBAL_TARGET, immutableZones));
        }

        /**
         * Indexing by progressionIndex works because the constructor fixes the zones in
         * progression order.
         */
        public ZoneCapacity zone(MacroZone zone) {
            Objects.requireNonNull(zone, "capacity zone");
            return zones.get(zone.progressionIndex());
        }

        public byte[] canonicalContentBytes() {
            return CityWorldV3Math.canonicalBytes(CONTENT_CODEC, new CapacityPlanContent(
                    authorityVersion, globalTarget, zones));
        }

        private static String computeAuthorityHash(
                int authorityVersion, int globalTarget, List<ZoneCapacity> zones) {
            return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(CONTENT_CODEC, new CapacityPlanContent(
                    authorityVersion, globalTarget, zones)));
        }

        private record CapacityPlanContent(
                int authorityVersion, int globalTarget, List<ZoneCapacity> zones) {
            private CapacityPlanContent {
                zones = zones == null ? List.of() : List.copyOf(zones);
            }
        }
    }

    /**
     * One zone's allocation. The constructor enforces required (2) ≤ minimum target ≤ target ≤
     * capacity ≤ 15. For example, capacity 12, minimum 4 and target 10 are valid. Target 11 with
     * capacity 10 throws.
     */
    public record ZoneCapacity(
            MacroZone zone,
            String inputFingerprint,
            int requiredLocations,
            int minimumTargetLocations,
            int capacityLocations,
            int targetLocations
    ) {
        public static final Codec<ZoneCapacity> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MacroZone.CODEC.fieldOf("zone").forGetter(ZoneCapacity::zone),
                Codec.STRING.fieldOf("input_fingerprint").forGetter(ZoneCapacity::inputFingerprint),
                Codec.INT.fieldOf("required_locations").forGetter(ZoneCapacity::requiredLocations),
                Codec.INT.fieldOf("minimum_target_locations").forGetter(ZoneCapacity::minimumTargetLocations),
                Codec.INT.fieldOf("capacity_locations").forGetter(ZoneCapacity::capacityLocations),
                Codec.INT.fieldOf("target_locations").forGetter(ZoneCapacity::targetLocations)
        ).apply(instance, ZoneCapacity::new));

        public ZoneCapacity {
            zone = Objects.requireNonNull(zone, "capacity zone");
            inputFingerprint = hash(inputFingerprint, "capacity input fingerprint");
            if (requiredLocations != 2) {
                throw new IllegalArgumentException("capacity required locations must be 2/2/2/2/2");
            }
            if (minimumTargetLocations < requiredLocations
                    || minimumTargetLocations > capacityLocations) {
                throw new IllegalArgumentException(
                        "coverage-witness floor must remain inside required..capacity");
            }
            if (capacityLocations < requiredLocations
                    || capacityLocations < 2
                    || capacityLocations > CapacityPlan.MAX_ZONE_CAPACITY) {
                throw new IllegalArgumentException(
                        "zone capacity must be 2..15 and cover its required locations");
            }
            if (targetLocations < minimumTargetLocations
                    || targetLocations > capacityLocations) {
                throw new IllegalArgumentException(
                        "zone target must remain inside coverage-floor..capacity");
            }
        }
    }

    public enum PrimaryTraderGatewaySelectionTier {
        CITY_EDGE,
        ROAD_SIDE;
        /**
         * Reads names in any case and writes lowercase. An unknown name makes valueOf throw during
         * decoding.
         */
        public static final Codec<PrimaryTraderGatewaySelectionTier> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The planning form of an owner-to-outpost road: cardinal control points with one natural
     * first-air height each, a reserved road envelope, and the recorded gap between the two
     * cities' built bounds. It has no hash of its own; PrimaryTraderOutpostDraft hashes it as part
     * of its content.
     */
    public record PrimaryTraderRoadEdgeDraft(
            String edgeId,
            String owningCityId,
            String outpostCityId,
            EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            List<Point> controlPoints,
            List<Integer> naturalFirstAirY,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            int widthBlocks,
            String materialProfile,
            boolean vehicleEligible,
            int shortestBoundsGapBlocks
    ) {
        public static final Codec<PrimaryTraderRoadEdgeDraft> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("edge_id").forGetter(PrimaryTraderRoadEdgeDraft::edgeId),
                Codec.STRING.fieldOf("owning_city_id").forGetter(PrimaryTraderRoadEdgeDraft::owningCityId),
                Codec.STRING.fieldOf("outpost_city_id").forGetter(PrimaryTraderRoadEdgeDraft::outpostCityId),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway").forGetter(PrimaryTraderRoadEdgeDraft::cityTraderGateway),
                LocalPlaceGateway.CODEC.fieldOf("outpost_gateway").forGetter(PrimaryTraderRoadEdgeDraft::outpostGateway),
                Point.CODEC.listOf().fieldOf("control_points").forGetter(PrimaryTraderRoadEdgeDraft::controlPoints),
                Codec.INT.listOf().fieldOf("natural_first_air_y").forGetter(PrimaryTraderRoadEdgeDraft::naturalFirstAirY),
                LocalPlaceEnvelope.CODEC.fieldOf("gateway_road_envelope")
                        .forGetter(PrimaryTraderRoadEdgeDraft::gatewayRoadEnvelope),
                Codec.INT.fieldOf("width_blocks").forGetter(PrimaryTraderRoadEdgeDraft::widthBlocks),
                Codec.STRING.fieldOf("material_profile").forGetter(PrimaryTraderRoadEdgeDraft::materialProfile),
                Codec.BOOL.fieldOf("vehicle_eligible").forGetter(PrimaryTraderRoadEdgeDraft::vehicleEligible),
                Codec.INT.fieldOf("shortest_bounds_gap_blocks")
                        .forGetter(PrimaryTraderRoadEdgeDraft::shortestBoundsGapBlocks)
        ).apply(instance, PrimaryTraderRoadEdgeDraft::new));

        /**
         * Requires distinct cities, width 5, vehicle eligibility, a gap of 50..100, at least two
         * control points with one height each, and a start on the owner's trader gateway point.
         * Cardinal segments and heights of -64..512 are checked next.
         */
        public PrimaryTraderRoadEdgeDraft {
            edgeId = requiredOutpostId(edgeId, "primary outpost road-draft id");
            owningCityId = requiredOutpostId(owningCityId, "primary outpost road-draft owner id");
            outpostCityId = requiredOutpostId(outpostCityId, "primary outpost road-draft city id");
            cityTraderGateway = Objects.requireNonNull(cityTraderGateway, "primary outpost draft owner gateway");
            outpostGateway = Objects.requireNonNull(outpostGateway, "primary outpost draft local gateway");
            controlPoints = controlPoints == null ? List.of() : List.copyOf(controlPoints);
            naturalFirstAirY = naturalFirstAirY == null ? List.of() : List.copyOf(naturalFirstAirY);
            gatewayRoadEnvelope = Objects.requireNonNull(gatewayRoadEnvelope, "primary outpost draft road envelope");
            materialProfile = resourceId(materialProfile);
            if (owningCityId.equals(outpostCityId)
                    || widthBlocks != 5
                    || !vehicleEligible
                    || shortestBoundsGapBlocks < PrimaryTraderOutpostSpec.MINIMUM_CITY_GAP_BLOCKS
                    || shortestBoundsGapBlocks > PrimaryTraderOutpostSpec.MAXIMUM_CITY_GAP_BLOCKS
                    || controlPoints.size() < 2
                    || naturalFirstAirY.size() != controlPoints.size()
                    || !controlPoints.getFirst().equals(cityTraderGateway.point())) {
                throw new IllegalArgumentException("invalid primary outpost road draft");
            }
            // Rejects empty or diagonal control-point segments.
            horizontalBlocks(controlPoints);
            if (naturalFirstAirY.stream().anyMatch(value -> value == null || value < -64 || value > 512)) {
                throw new IllegalArgumentException("primary outpost road draft has an invalid natural height");
            }
        }

        public static PrimaryTraderRoadEdgeDraft create(
                String edgeId,
                String owningCityId,
                String outpostCityId,
                EntranceSpec cityTraderGateway,
                LocalPlaceGateway outpostGateway,
                List<Point> controlPoints,
                List<Integer> naturalFirstAirY,
                LocalPlaceEnvelope gatewayRoadEnvelope,
                int widthBlocks,
                String materialProfile,
                boolean vehicleEligible,
                int shortestBoundsGapBlocks
        ) {
            return new PrimaryTraderRoadEdgeDraft(edgeId, owningCityId, outpostCityId, cityTraderGateway,
                    outpostGateway, controlPoints, naturalFirstAirY, gatewayRoadEnvelope, widthBlocks,
                    materialProfile, vehicleEligible, shortestBoundsGapBlocks);
        }

        /**
         * The exact road matches when every shared field is equal and the dense halfY profile,
         * sampled at each control point, is twice the draft's natural height there.
         */
        public boolean matchesFinal(PrimaryTraderRoadEdgeSpec exact) {
            return exact != null
                    && edgeId.equals(exact.edgeId())
                    && owningCityId.equals(exact.owningCityId())
                    && outpostCityId.equals(exact.outpostCityId())
                    && cityTraderGateway.equals(exact.cityTraderGateway())
                    && outpostGateway.equals(exact.outpostGateway())
                    && controlPoints.equals(exact.centerLine())
                    && gatewayRoadEnvelope.equals(exact.gatewayRoadEnvelope())
                    && widthBlocks == exact.widthBlocks()
                    && materialProfile.equals(exact.materialProfile())
                    && vehicleEligible == exact.vehicleEligible()
                    && shortestBoundsGapBlocks == exact.shortestBoundsGapBlocks()
                    && denseControlHeightsMatch(exact.surfaceHalfYProfile());
        }

        /** Each control point's natural height must equal twice the dense halfY sample at its offset. */
        private boolean denseControlHeightsMatch(List<Integer> denseHalfY) {
            // The dense profile needs one sample per block plus the start, taken from the
            // Manhattan length. For example, control points (0,0),(4,0),(4,3) need 8 samples.
            if (denseHalfY == null || denseHalfY.size() != horizontalBlocks(controlPoints) + 1) {
                return false;
            }
            int denseIndex = 0;
            // The sample at index 0 is twice the first natural height. Each later control point is
            // checked at its cumulative Manhattan offset. With heights 70, 71 and 72 at offsets 0,
            // 4 and 7, the samples must be 140, 142 and 144.
            if (denseHalfY.getFirst() != Math.multiplyExact(naturalFirstAirY.getFirst().intValue(), 2)) {
                return false;
            }
            for (int index = 1; index < controlPoints.size(); index++) {
                denseIndex += manhattan(controlPoints.get(index - 1), controlPoints.get(index));
                if (denseHalfY.get(denseIndex) != Math.multiplyExact(naturalFirstAirY.get(index).intValue(), 2)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The planning record for one primary-trader outpost, fixed before the search. It binds the
     * owner and outpost cities, anchor, rotation, reserved envelope, both gateways, the road
     * draft, the template binding and the hydrology hash. primitiveReceiptHash is a SHA-256 over
     * all of these, and the exact PrimaryTraderOutpostSpec must reproduce it.
     */
    public record PrimaryTraderOutpostDraft(
            String outpostId,
            String outpostCityId,
            String owningCityId,
            MacroZone zone,
            int totalPlaceOrdinal,
            PrimaryTraderOutpostAnchor anchor,
            int rotationQuarterTurns,
            LocalPlaceEnvelope reservedOutpostEnvelope,
            EntranceSpec cityTraderGateway,
            LocalPlaceGateway gateway,
            PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            PrimaryTraderRoadEdgeDraft roadEdgeDraft,
            PrimaryTraderOutpostTemplateBinding templateBinding,
            String hydrologyHash,
            String primitiveReceiptHash
    ) {
        /**
         * The same fields as CODEC without primitive_receipt_hash, so the receipt covers
         * everything except itself.
         */
        private static final Codec<PrimaryTraderOutpostDraftContent> CONTENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("outpost_id").forGetter(PrimaryTraderOutpostDraftContent::outpostId),
                Codec.STRING.fieldOf("outpost_city_id").forGetter(PrimaryTraderOutpostDraftContent::outpostCityId),
                Codec.STRING.fieldOf("owning_city_id").forGetter(PrimaryTraderOutpostDraftContent::owningCityId),
                MacroZone.CODEC.fieldOf("zone").forGetter(PrimaryTraderOutpostDraftContent::zone),
                Codec.INT.fieldOf("total_place_ordinal").forGetter(PrimaryTraderOutpostDraftContent::totalPlaceOrdinal),
                PrimaryTraderOutpostAnchor.CODEC.fieldOf("anchor").forGetter(PrimaryTraderOutpostDraftContent::anchor),
                Codec.INT.fieldOf("rotation_quarter_turns")
                        .forGetter(PrimaryTraderOutpostDraftContent::rotationQuarterTurns),
                LocalPlaceEnvelope.CODEC.fieldOf("reserved_outpost_envelope")
                        .forGetter(PrimaryTraderOutpostDraftContent::reservedOutpostEnvelope),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway")
                        .forGetter(PrimaryTraderOutpostDraftContent::cityTraderGateway),
                LocalPlaceGateway.CODEC.fieldOf("gateway").forGetter(PrimaryTraderOutpostDraftContent::gateway),
                PrimaryTraderGatewaySelectionTier.CODEC.fieldOf("gateway_selection_tier")
                        .forGetter(PrimaryTraderOutpostDraftContent::gatewaySelectionTier),
                PrimaryTraderRoadEdgeDraft.CODEC.fieldOf("road_edge_draft")
                        .forGetter(PrimaryTraderOutpostDraftContent::roadEdgeDraft),
                PrimaryTraderOutpostTemplateBinding.CODEC.fieldOf("template_binding")
                        .forGetter(PrimaryTraderOutpostDraftContent::templateBinding),
                Codec.STRING.fieldOf("hydrology_hash").forGetter(PrimaryTraderOutpostDraftContent::hydrologyHash)
        ).apply(instance, PrimaryTraderOutpostDraftContent::new));
        public static final Codec<PrimaryTraderOutpostDraft> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("outpost_id").forGetter(PrimaryTraderOutpostDraft::outpostId),
                Codec.STRING.fieldOf("outpost_city_id").forGetter(PrimaryTraderOutpostDraft::outpostCityId),
                Codec.STRING.fieldOf("owning_city_id").forGetter(PrimaryTraderOutpostDraft::owningCityId),
                MacroZone.CODEC.fieldOf("zone").forGetter(PrimaryTraderOutpostDraft::zone),
                Codec.INT.fieldOf("total_place_ordinal").forGetter(PrimaryTraderOutpostDraft::totalPlaceOrdinal),
                PrimaryTraderOutpostAnchor.CODEC.fieldOf("anchor").forGetter(PrimaryTraderOutpostDraft::anchor),
                Codec.INT.fieldOf("rotation_quarter_turns").forGetter(PrimaryTraderOutpostDraft::rotationQuarterTurns),
                LocalPlaceEnvelope.CODEC.fieldOf("reserved_outpost_envelope")
                        .forGetter(PrimaryTraderOutpostDraft::reservedOutpostEnvelope),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway").forGetter(PrimaryTraderOutpostDraft::cityTraderGateway),
                LocalPlaceGateway.CODEC.fieldOf("gateway").forGetter(PrimaryTraderOutpostDraft::gateway),
                PrimaryTraderGatewaySelectionTier.CODEC.fieldOf("gateway_selection_tier")
                        .forGetter(PrimaryTraderOutpostDraft::gatewaySelectionTier),
                PrimaryTraderRoadEdgeDraft.CODEC.fieldOf("road_edge_draft").forGetter(PrimaryTraderOutpostDraft::roadEdgeDraft),
                PrimaryTraderOutpostTemplateBinding.CODEC.fieldOf("template_binding")
                        .forGetter(PrimaryTraderOutpostDraft::templateBinding),
                Codec.STRING.fieldOf("hydrology_hash").forGetter(PrimaryTraderOutpostDraft::hydrologyHash),
                Codec.STRING.fieldOf("primitive_receipt_hash").forGetter(PrimaryTraderOutpostDraft::primitiveReceiptHash)
        ).apply(instance, PrimaryTraderOutpostDraft::new));

        /**
         * Checks the identity strings and required parts, then consistency. The gateway's relative
         * point must be BUILT_CORE in the unplaced envelope. The road must end on the gateway's
         * world point. The road raster must equal the road envelope placed at the anchor. Finally
         * it computes or verifies the receipt.
         */
        public PrimaryTraderOutpostDraft {
            outpostId = requiredOutpostId(outpostId, "primary outpost draft id");
            outpostCityId = requiredOutpostId(outpostCityId, "primary outpost draft city id");
            owningCityId = requiredOutpostId(owningCityId, "primary outpost draft owner id");
            zone = Objects.requireNonNull(zone, "primary outpost draft zone");
            anchor = Objects.requireNonNull(anchor, "primary outpost draft anchor");
            reservedOutpostEnvelope = Objects.requireNonNull(reservedOutpostEnvelope, "primary outpost draft envelope");
            cityTraderGateway = Objects.requireNonNull(cityTraderGateway, "primary outpost draft owner gateway");
            gateway = Objects.requireNonNull(gateway, "primary outpost draft gateway");
            gatewaySelectionTier = Objects.requireNonNull(gatewaySelectionTier,
                    "primary outpost gateway selection tier");
            roadEdgeDraft = Objects.requireNonNull(roadEdgeDraft, "primary outpost road draft");
            templateBinding = Objects.requireNonNull(templateBinding, "primary outpost draft template binding");
            hydrologyHash = hash(hydrologyHash, "primary outpost draft hydrology hash");
            Point worldGateway = worldGateway(anchor, gateway);
            if (outpostCityId.equals(owningCityId)
                    || totalPlaceOrdinal != 1
                    || rotationQuarterTurns < 0
                    || rotationQuarterTurns > 3
                    || !reservedOutpostEnvelope.contains(gateway.relativePoint().x(),
                            gateway.relativePoint().z(), LocalPlaceEnvelope.Category.BUILT_CORE)
                    || !roadEdgeDraft.owningCityId().equals(owningCityId)
                    || !roadEdgeDraft.outpostCityId().equals(outpostCityId)
                    || !roadEdgeDraft.cityTraderGateway().equals(cityTraderGateway)
                    || !roadEdgeDraft.outpostGateway().equals(gateway)
                    || !roadEdgeDraft.controlPoints().getLast().equals(worldGateway)
                    || !roadRaster(roadEdgeDraft.controlPoints()).equals(envelopePoints(
                            roadEdgeDraft.gatewayRoadEnvelope().at(anchor.point().x(), anchor.point().z())))) {
                throw new IllegalArgumentException("primary outpost draft is inconsistent");
            }
            PrimaryTraderOutpostDraftContent content = new PrimaryTraderOutpostDraftContent(
                    outpostId, outpostCityId, owningCityId, zone, totalPlaceOrdinal, anchor,
                    rotationQuarterTurns, reservedOutpostEnvelope, cityTraderGateway, gateway,
                    gatewaySelectionTier, roadEdgeDraft, templateBinding, hydrologyHash);
            String expectedHash = CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(CONTENT_CODEC, content));
            // A null receipt is computed, which is how create builds new drafts. A supplied
            // receipt, as read by CODEC, must equal the recomputed one.
            if (primitiveReceiptHash == null) {
                primitiveReceiptHash = expectedHash;
            } else {
                primitiveReceiptHash = hash(primitiveReceiptHash, "primary outpost primitive receipt");
                if (!primitiveReceiptHash.equals(expectedHash)) {
                    throw new IllegalArgumentException("primary outpost primitive receipt mismatch");
                }
            }
        }

        public static PrimaryTraderOutpostDraft create(
                String outpostId,
                String outpostCityId,
                String owningCityId,
                MacroZone zone,
                int totalPlaceOrdinal,
                PrimaryTraderOutpostAnchor anchor,
                int rotationQuarterTurns,
                LocalPlaceEnvelope reservedOutpostEnvelope,
                EntranceSpec cityTraderGateway,
                LocalPlaceGateway gateway,
                PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
                PrimaryTraderRoadEdgeDraft roadEdgeDraft,
                PrimaryTraderOutpostTemplateBinding templateBinding,
                String hydrologyHash
        ) {
            return new PrimaryTraderOutpostDraft(outpostId, outpostCityId, owningCityId, zone, totalPlaceOrdinal,
                    anchor, rotationQuarterTurns, reservedOutpostEnvelope, cityTraderGateway, gateway,
                    gatewaySelectionTier, roadEdgeDraft, templateBinding, hydrologyHash, null);
        }

        /**
         * Tests whether an exact outpost is this draft completed. Identity, geometry, template and
         * hydrology must match. The exact spec's prebuild receipt must equal this draft's receipt.
         */
        public boolean matchesFinal(PrimaryTraderOutpostSpec exact) {
            return exact != null
                    && outpostId.equals(exact.identity().outpostId())
                    && outpostCityId.equals(exact.identity().outpostCityId())
                    && owningCityId.equals(exact.identity().owningCityId())
                    && zone == exact.identity().zone()
                    && totalPlaceOrdinal == exact.identity().totalPlaceOrdinal()
                    && anchor.equals(exact.anchor())
                    && rotationQuarterTurns == exact.rotationQuarterTurns()
                    && reservedOutpostEnvelope.equals(exact.reservedOutpostEnvelope())
                    && cityTraderGateway.equals(exact.cityTraderGateway())
                    && gateway.equals(exact.gateway())
                    && gatewaySelectionTier == exact.gatewaySelectionTier()
                    && roadEdgeDraft.matchesFinal(exact.roadEdge())
                    && templateBinding.equals(exact.templateBinding())
                    && hydrologyHash.equals(exact.exactReceipts().hydrologyHash())
                    && primitiveReceiptHash.equals(exact.prebuildReceiptHash());
        }

        /**
         * Builds the exact outpost from this draft once the city is materialized. It adds the
         * trader UUID to the identity, captures ACCEPT receipts, and reuses this draft's receipt
         * as the prebuild receipt. The spec constructor rebuilds that receipt from the final
         * road's halfY profile, so the final heights at the control points must reproduce the
         * draft's natural heights.
         */
        public PrimaryTraderOutpostSpec captureFinal(
                CitySpec outpostCity,
                String traderUuid,
                PrimaryTraderRoadEdgeSpec finalRoadEdge,
                String terrainHash,
                String buildMetadataHash
        ) {
            outpostCity = Objects.requireNonNull(outpostCity, "materialized primary-outpost CitySpec");
            finalRoadEdge = Objects.requireNonNull(finalRoadEdge, "materialized primary-outpost road");
            PrimaryTraderOutpostIdentity identity = new PrimaryTraderOutpostIdentity(
                    outpostId, outpostCityId, owningCityId, traderUuid, zone, totalPlaceOrdinal);
            PrimaryTraderOutpostExactReceipts receipts = PrimaryTraderOutpostExactReceipts.capture(
                    PrimaryTraderOutpostExactReceiptStatus.ACCEPT, reservedOutpostEnvelope, anchor,
                    outpostCity.officialEntrance(), gateway, cityTraderGateway, hydrologyHash, terrainHash,
                    finalRoadEdge, buildMetadataHash);
            PrimaryTraderOutpostSpec exact = PrimaryTraderOutpostSpec.create(identity, anchor, rotationQuarterTurns,
                    outpostCity.builtBounds(), reservedOutpostEnvelope, outpostCity.officialEntrance(), gateway,
                    cityTraderGateway, gatewaySelectionTier, finalRoadEdge, templateBinding, receipts,
                    primitiveReceiptHash);
            // Also catches drift in fields that the spec constructor does not compare with the
            // draft, such as the road details checked by matchesFinal.
            if (!matchesFinal(exact)) {
                throw new IllegalStateException("terminal primary-outpost receipts drifted from the prebuild draft");
            }
            return exact;
        }
    }

    private record PrimaryTraderOutpostDraftContent(
            String outpostId,
            String outpostCityId,
            String owningCityId,
            MacroZone zone,
            int totalPlaceOrdinal,
            PrimaryTraderOutpostAnchor anchor,
            int rotationQuarterTurns,
            LocalPlaceEnvelope reservedOutpostEnvelope,
            EntranceSpec cityTraderGateway,
            LocalPlaceGateway gateway,
            PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            PrimaryTraderRoadEdgeDraft roadEdgeDraft,
            PrimaryTraderOutpostTemplateBinding templateBinding,
            String hydrologyHash
    ) {
    }

    /**
     * Identifies one outpost: its id, its city, its owning city, its trader UUID and its zone.
     * totalPlaceOrdinal must be 1, which matches ordinal 1 in the zone's location list.
     */
    public record PrimaryTraderOutpostIdentity(
            String outpostId,
            String outpostCityId,
            String owningCityId,
            String traderUuid,
            MacroZone zone,
            int totalPlaceOrdinal
    ) {
        /**
         * PrimaryTraderOutpostSpec.CODEC uses this map codec, so the identity fields sit flat
         * among the spec's own keys. CODEC nests them under "identity", as the spec's content hash
         * does.
         */
        private static final MapCodec<PrimaryTraderOutpostIdentity> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.fieldOf("outpost_id").forGetter(PrimaryTraderOutpostIdentity::outpostId),
                Codec.STRING.fieldOf("outpost_city_id").forGetter(PrimaryTraderOutpostIdentity::outpostCityId),
                Codec.STRING.fieldOf("owning_city_id").forGetter(PrimaryTraderOutpostIdentity::owningCityId),
                Codec.STRING.fieldOf("trader_uuid").forGetter(PrimaryTraderOutpostIdentity::traderUuid),
                MacroZone.CODEC.fieldOf("zone").forGetter(PrimaryTraderOutpostIdentity::zone),
                Codec.INT.fieldOf("total_place_ordinal").forGetter(PrimaryTraderOutpostIdentity::totalPlaceOrdinal)
        ).apply(instance, PrimaryTraderOutpostIdentity::new));
        public static final Codec<PrimaryTraderOutpostIdentity> CODEC = MAP_CODEC.codec();

        public PrimaryTraderOutpostIdentity {
            outpostId = requiredOutpostId(outpostId, "primary outpost id");
            outpostCityId = requiredOutpostId(outpostCityId, "primary outpost city id");
            owningCityId = requiredOutpostId(owningCityId, "primary outpost owner id");
            traderUuid = uuid(traderUuid, "primary outpost trader UUID");
            zone = Objects.requireNonNull(zone, "primary outpost zone");
            if (outpostCityId.equals(owningCityId) || totalPlaceOrdinal != 1) {
                throw new IllegalArgumentException("primary outpost must be the separate total-place ordinal one");
            }
        }
    }

    /**
     * blockY is limited to -64..512 only when decoded. Direct construction checks only that the
     * point is not null.
     */
    public record PrimaryTraderOutpostAnchor(Point point, int blockY) {
        public static final Codec<PrimaryTraderOutpostAnchor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Point.CODEC.fieldOf("point").forGetter(PrimaryTraderOutpostAnchor::point),
                Codec.intRange(-64, 512).fieldOf("block_y").forGetter(PrimaryTraderOutpostAnchor::blockY)
        ).apply(instance, PrimaryTraderOutpostAnchor::new));

        public PrimaryTraderOutpostAnchor {
            point = Objects.requireNonNull(point, "primary outpost anchor point");
        }
    }

    public record PrimaryTraderOutpostTemplateBinding(String templateHash, String assetCatalogHash) {
        public static final Codec<PrimaryTraderOutpostTemplateBinding> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("template_hash").forGetter(PrimaryTraderOutpostTemplateBinding::templateHash),
                Codec.STRING.fieldOf("asset_catalog_hash").forGetter(PrimaryTraderOutpostTemplateBinding::assetCatalogHash)
        ).apply(instance, PrimaryTraderOutpostTemplateBinding::new));

        public PrimaryTraderOutpostTemplateBinding {
            templateHash = hash(templateHash, "primary outpost template hash");
            assetCatalogHash = hash(assetCatalogHash, "primary outpost asset-catalog hash");
        }
    }

    /**
     * The exact owner-to-outpost road: cardinal center line, a dense halfY profile with one sample
     * per block, the road envelope, and an edgeHash over everything else. Unlike the draft, only a
     * non-negative gap is required here; the 50..100 range is enforced when the fleet geometry is
     * checked.
     */
    public record PrimaryTraderRoadEdgeSpec(
            String edgeId,
            String owningCityId,
            String outpostCityId,
            EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            List<Point> centerLine,
            List<Integer> surfaceHalfYProfile,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            int widthBlocks,
            String materialProfile,
            boolean vehicleEligible,
            int shortestBoundsGapBlocks,
            String edgeHash
    ) {
        /**
         * The same fields as CODEC without edge_hash, so edgeHash covers the content and not
         * itself.
         */
        private static final Codec<PrimaryTraderRoadEdgeContent> CONTENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("edge_id").forGetter(PrimaryTraderRoadEdgeContent::edgeId),
                Codec.STRING.fieldOf("owning_city_id").forGetter(PrimaryTraderRoadEdgeContent::owningCityId),
                Codec.STRING.fieldOf("outpost_city_id").forGetter(PrimaryTraderRoadEdgeContent::outpostCityId),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway").forGetter(PrimaryTraderRoadEdgeContent::cityTraderGateway),
                LocalPlaceGateway.CODEC.fieldOf("outpost_gateway").forGetter(PrimaryTraderRoadEdgeContent::outpostGateway),
                Point.CODEC.listOf().fieldOf("center_line").forGetter(PrimaryTraderRoadEdgeContent::centerLine),
                Codec.INT.listOf().fieldOf("surface_half_y_profile")
                        .forGetter(PrimaryTraderRoadEdgeContent::surfaceHalfYProfile),
                LocalPlaceEnvelope.CODEC.fieldOf("gateway_road_envelope")
                        .forGetter(PrimaryTraderRoadEdgeContent::gatewayRoadEnvelope),
                Codec.INT.fieldOf("width_blocks").forGetter(PrimaryTraderRoadEdgeContent::widthBlocks),
                Codec.STRING.fieldOf("material_profile").forGetter(PrimaryTraderRoadEdgeContent::materialProfile),
                Codec.BOOL.fieldOf("vehicle_eligible").forGetter(PrimaryTraderRoadEdgeContent::vehicleEligible),
                Codec.INT.fieldOf("shortest_bounds_gap_blocks")
                        .forGetter(PrimaryTraderRoadEdgeContent::shortestBoundsGapBlocks)
        ).apply(instance, PrimaryTraderRoadEdgeContent::new));
        public static final Codec<PrimaryTraderRoadEdgeSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("edge_id").forGetter(PrimaryTraderRoadEdgeSpec::edgeId),
                Codec.STRING.fieldOf("owning_city_id").forGetter(PrimaryTraderRoadEdgeSpec::owningCityId),
                Codec.STRING.fieldOf("outpost_city_id").forGetter(PrimaryTraderRoadEdgeSpec::outpostCityId),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway").forGetter(PrimaryTraderRoadEdgeSpec::cityTraderGateway),
                LocalPlaceGateway.CODEC.fieldOf("outpost_gateway").forGetter(PrimaryTraderRoadEdgeSpec::outpostGateway),
                Point.CODEC.listOf().fieldOf("center_line").forGetter(PrimaryTraderRoadEdgeSpec::centerLine),
                Codec.INT.listOf().fieldOf("surface_half_y_profile")
                        .forGetter(PrimaryTraderRoadEdgeSpec::surfaceHalfYProfile),
                LocalPlaceEnvelope.CODEC.fieldOf("gateway_road_envelope")
                        .forGetter(PrimaryTraderRoadEdgeSpec::gatewayRoadEnvelope),
                Codec.INT.fieldOf("width_blocks").forGetter(PrimaryTraderRoadEdgeSpec::widthBlocks),
                Codec.STRING.fieldOf("material_profile").forGetter(PrimaryTraderRoadEdgeSpec::materialProfile),
                Codec.BOOL.fieldOf("vehicle_eligible").forGetter(PrimaryTraderRoadEdgeSpec::vehicleEligible),
                Codec.INT.fieldOf("shortest_bounds_gap_blocks")
                        .forGetter(PrimaryTraderRoadEdgeSpec::shortestBoundsGapBlocks),
                Codec.STRING.fieldOf("edge_hash").forGetter(PrimaryTraderRoadEdgeSpec::edgeHash)
        ).apply(instance, PrimaryTraderRoadEdgeSpec::new));

        public PrimaryTraderRoadEdgeSpec {
            edgeId = requiredOutpostId(edgeId, "primary outpost road id");
            owningCityId = requiredOutpostId(owningCityId, "primary outpost road owner id");
            outpostCityId = requiredOutpostId(outpostCityId, "primary outpost road city id");
            cityTraderGateway = Objects.requireNonNull(cityTraderGateway, "primary outpost owner gateway");
            outpostGateway = Objects.requireNonNull(outpostGateway, "primary outpost local gateway");
            centerLine = centerLine == null ? List.of() : List.copyOf(centerLine);
            surfaceHalfYProfile = surfaceHalfYProfile == null ? List.of() : List.copyOf(surfaceHalfYProfile);
            gatewayRoadEnvelope = Objects.requireNonNull(gatewayRoadEnvelope, "primary outpost gateway-road envelope");
            materialProfile = resourceId(materialProfile);
            if (owningCityId.equals(outpostCityId)
                    || widthBlocks != 5
                    || !vehicleEligible
                    || shortestBoundsGapBlocks < 0
                    || centerLine.size() < 2
                    || !centerLine.getFirst().equals(cityTraderGateway.point())) {
                throw new IllegalArgumentException("invalid primary outpost vehicle road");
            }
            // Resolves to the file-level Manhattan horizontalBlocks, which rejects diagonal
            // segments. RoadPath's own raster uses the larger of dx and dz instead.
            int rasterBlocks = horizontalBlocks(centerLine);
            if (surfaceHalfYProfile.size() != rasterBlocks + 1) {
                throw new IllegalArgumentException("primary outpost road requires one halfY sample per block");
            }
            PrimaryTraderRoadEdgeContent content = new PrimaryTraderRoadEdgeContent(edgeId, owningCityId,
                    outpostCityId, cityTraderGateway, outpostGateway, centerLine, surfaceHalfYProfile,
                    gatewayRoadEnvelope, widthBlocks, materialProfile, vehicleEligible, shortestBoundsGapBlocks);
            String expectedHash = CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(CONTENT_CODEC, content));
            // Null means new content, and the hash is computed. A decoded hash must equal the
            // recomputed one.
            if (edgeHash == null) {
                edgeHash = expectedHash;
            } else {
                edgeHash = hash(edgeHash, "primary outpost road-edge hash");
                if (!edgeHash.equals(expectedHash)) {
                    throw new IllegalArgumentException("primary outpost road-edge hash mismatch");
                }
            }
        }

        public static PrimaryTraderRoadEdgeSpec create(
                String edgeId,
                String owningCityId,
                String outpostCityId,
                EntranceSpec cityTraderGateway,
                LocalPlaceGateway outpostGateway,
                List<Point> centerLine,
                List<Integer> surfaceHalfYProfile,
                LocalPlaceEnvelope gatewayRoadEnvelope,
                int widthBlocks,
                String materialProfile,
                boolean vehicleEligible,
                int shortestBoundsGapBlocks
        ) {
            return new PrimaryTraderRoadEdgeSpec(edgeId, owningCityId, outpostCityId, cityTraderGateway,
                    outpostGateway, centerLine, surfaceHalfYProfile, gatewayRoadEnvelope, widthBlocks,
                    materialProfile, vehicleEligible, shortestBoundsGapBlocks, null);
        }

        /**
         * The Manhattan length of the center line. It is one less than the number of halfY
         * samples.
         */
        public int centerLineDistanceBlocks() {
            return horizontalBlocks(centerLine);
        }
    }

    public enum PrimaryTraderOutpostExactReceiptStatus {
        ACCEPT,
        UNKNOWN;
        /**
         * Reads names in any case and writes lowercase. UNKNOWN decodes here but
         * PrimaryTraderOutpostExactReceipts rejects it.
         */
        public static final Codec<PrimaryTraderOutpostExactReceiptStatus> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Hashes recorded when the outpost was built: envelope, gateway placement, hydrology, terrain,
     * road edge and build metadata. Every hash is normalized SHA-256, and the status must be
     * terminal (ACCEPT).
     */
    public record PrimaryTraderOutpostExactReceipts(
            PrimaryTraderOutpostExactReceiptStatus status,
            String outpostEnvelopeHash,
            String gatewayPortStepHash,
            String hydrologyHash,
            String terrainHash,
            String roadEdgeHash,
            String buildMetadataHash
    ) {
        public static final Codec<PrimaryTraderOutpostExactReceipts> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                PrimaryTraderOutpostExactReceiptStatus.CODEC.fieldOf("status")
                        .forGetter(PrimaryTraderOutpostExactReceipts::status),
                Codec.STRING.fieldOf("outpost_envelope_hash")
                        .forGetter(PrimaryTraderOutpostExactReceipts::outpostEnvelopeHash),
                Codec.STRING.fieldOf("gateway_port_step_hash")
                        .forGetter(PrimaryTraderOutpostExactReceipts::gatewayPortStepHash),
                Codec.STRING.fieldOf("hydrology_hash").forGetter(PrimaryTraderOutpostExactReceipts::hydrologyHash),
                Codec.STRING.fieldOf("terrain_hash").forGetter(PrimaryTraderOutpostExactReceipts::terrainHash),
                Codec.STRING.fieldOf("road_edge_hash").forGetter(PrimaryTraderOutpostExactReceipts::roadEdgeHash),
                Codec.STRING.fieldOf("build_metadata_hash")
                        .forGetter(PrimaryTraderOutpostExactReceipts::buildMetadataHash)
        ).apply(instance, PrimaryTraderOutpostExactReceipts::new));

        public PrimaryTraderOutpostExactReceipts {
            status = Objects.requireNonNull(status, "primary outpost receipt status");
            if (status == PrimaryTraderOutpostExactReceiptStatus.UNKNOWN) {
                throw new IllegalArgumentException("UNKNOWN is not a terminal primary outpost receipt");
            }
            outpostEnvelopeHash = hash(outpostEnvelopeHash, "primary outpost envelope receipt");
            gatewayPortStepHash = hash(gatewayPortStepHash, "primary outpost gateway receipt");
            hydrologyHash = hash(hydrologyHash, "primary outpost hydrology receipt");
            terrainHash = hash(terrainHash, "primary outpost terrain receipt");
            roadEdgeHash = hash(roadEdgeHash, "primary outpost road receipt");
            buildMetadataHash = hash(buildMetadataHash, "primary outpost build-metadata receipt");
        }

        /**
         * Derives the envelope and road hashes from their objects, and the gateway hash from the
         * four placement parts. The caller passes the hydrology, terrain and build-metadata hashes
         * as they are.
         */
        public static PrimaryTraderOutpostExactReceipts capture(
                PrimaryTraderOutpostExactReceiptStatus status,
                LocalPlaceEnvelope outpostEnvelope,
                PrimaryTraderOutpostAnchor anchor,
                EntranceSpec entrance,
                LocalPlaceGateway gateway,
                EntranceSpec cityTraderGateway,
                String hydrologyHash,
                String terrainHash,
                PrimaryTraderRoadEdgeSpec roadEdge,
                String buildMetadataHash
        ) {
            Objects.requireNonNull(outpostEnvelope, "primary outpost receipt envelope");
            Objects.requireNonNull(roadEdge, "primary outpost receipt road");
            return new PrimaryTraderOutpostExactReceipts(status, outpostEnvelope.canonicalHash(),
                    gatewayPortStepHash(anchor, entrance, gateway, cityTraderGateway), hydrologyHash, terrainHash,
                    roadEdge.edgeHash(), buildMetadataHash);
        }

        /**
         * Hashes anchor, entrance and both gateways through a small codec.
         * PrimaryTraderOutpostSpec recomputes it, so changing any of the four invalidates stored
         * receipts.
         */
        public static String gatewayPortStepHash(
                PrimaryTraderOutpostAnchor anchor,
                EntranceSpec entrance,
                LocalPlaceGateway gateway,
                EntranceSpec cityTraderGateway
        ) {
            GatewayPortStepContent content = new GatewayPortStepContent(
                    Objects.requireNonNull(anchor, "primary outpost receipt anchor"),
                    Objects.requireNonNull(entrance, "primary outpost receipt entrance"),
                    Objects.requireNonNull(gateway, "primary outpost receipt gateway"),
                    Objects.requireNonNull(cityTraderGateway, "primary outpost receipt owner gateway"));
            return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(GatewayPortStepContent.CODEC, content));
        }

        /** Hash over id, kind, bounds and target surface of every terrain region, in list order. */
        public static String terrainHash(List<TerrainRegion> terrainRegions) {
            Objects.requireNonNull(terrainRegions, "primary outpost terrain regions");
            // An empty list throws instead of hashing an empty string, so every receipt covers at
            // least one region.
            if (terrainRegions.isEmpty()) {
                throw new IllegalArgumentException("primary outpost terrain regions are empty");
            }
            // Each region adds "id|KIND|minX,minZ,maxX,maxZ|targetY;". For example, one region
            // gives "r1|<KIND>|0,0,15,15|64;". The order of the list changes the hash.
            StringBuilder stable = new StringBuilder();
            for (TerrainRegion region : terrainRegions) {
                Objects.requireNonNull(region, "primary outpost terrain region");
                stable.append(region.id()).append('|')
                        .append(region.kind().name()).append('|')
                        .append(region.bounds().minX()).append(',')
                        .append(region.bounds().minZ()).append(',')
                        .append(region.bounds().maxX()).append(',')
                        .append(region.bounds().maxZ()).append('|')
                        .append(region.targetSurfaceY()).append(';');
            }
            return CityWorldV3Math.sha256(stable.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The exact outpost stored in a FINAL blueprint. It holds the draft fields plus built bounds,
     * entrance, the exact road, the receipts, the draft's prebuild receipt, and an authorityHash
     * over all of it. The constructor rebuilds the prebuild receipt from this data, so an exact
     * outpost always proves which draft it completes.
     */
    public record PrimaryTraderOutpostSpec(
            PrimaryTraderOutpostIdentity identity,
            PrimaryTraderOutpostAnchor anchor,
            int rotationQuarterTurns,
            Bounds builtBounds,
            LocalPlaceEnvelope reservedOutpostEnvelope,
            EntranceSpec entrance,
            LocalPlaceGateway gateway,
            EntranceSpec cityTraderGateway,
            PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            PrimaryTraderRoadEdgeSpec roadEdge,
            PrimaryTraderOutpostTemplateBinding templateBinding,
            PrimaryTraderOutpostExactReceipts exactReceipts,
            String prebuildReceiptHash,
            String authorityHash
    ) {
        /**
         * Hard limits on the gap between owner and outpost built bounds, in blocks. Drafts, roads
         * and both geometry checks use them.
         */
        public static final int MINIMUM_CITY_GAP_BLOCKS = 50;
        public static final int MAXIMUM_CITY_GAP_BLOCKS = 100;
        /**
         * The preferred gap band inside the hard limits. requirePrimaryTraderOutpostGeometry reads
         * both constants.
         */
        public static final int PREFERRED_MINIMUM_CITY_GAP_BLOCKS = 64;
        public static final int PREFERRED_MAXIMUM_CITY_GAP_BLOCKS = 80;

        /**
         * Nests identity under "identity" through its own codec, unlike the flat persisted form.
         * The authority hash is therefore computed from a different layout than the stored bytes.
         */
        private static final Codec<PrimaryTraderOutpostContent> CONTENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                PrimaryTraderOutpostIdentity.CODEC.fieldOf("identity").forGetter(PrimaryTraderOutpostContent::identity),
                PrimaryTraderOutpostAnchor.CODEC.fieldOf("anchor").forGetter(PrimaryTraderOutpostContent::anchor),
                Codec.INT.fieldOf("rotation_quarter_turns").forGetter(PrimaryTraderOutpostContent::rotationQuarterTurns),
                Bounds.CODEC.fieldOf("built_bounds").forGetter(PrimaryTraderOutpostContent::builtBounds),
                LocalPlaceEnvelope.CODEC.fieldOf("reserved_outpost_envelope")
                        .forGetter(PrimaryTraderOutpostContent::reservedOutpostEnvelope),
                EntranceSpec.CODEC.fieldOf("entrance").forGetter(PrimaryTraderOutpostContent::entrance),
                LocalPlaceGateway.CODEC.fieldOf("gateway").forGetter(PrimaryTraderOutpostContent::gateway),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway").forGetter(PrimaryTraderOutpostContent::cityTraderGateway),
                PrimaryTraderGatewaySelectionTier.CODEC.fieldOf("gateway_selection_tier")
                        .forGetter(PrimaryTraderOutpostContent::gatewaySelectionTier),
                PrimaryTraderRoadEdgeSpec.CODEC.fieldOf("road_edge").forGetter(PrimaryTraderOutpostContent::roadEdge),
                PrimaryTraderOutpostTemplateBinding.CODEC.fieldOf("template_binding")
                        .forGetter(PrimaryTraderOutpostContent::templateBinding),
                PrimaryTraderOutpostExactReceipts.CODEC.fieldOf("exact_receipts")
                        .forGetter(PrimaryTraderOutpostContent::exactReceipts),
                Codec.STRING.fieldOf("prebuild_receipt_hash").forGetter(PrimaryTraderOutpostContent::prebuildReceiptHash)
        ).apply(instance, PrimaryTraderOutpostContent::new));
        public static final Codec<PrimaryTraderOutpostSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                PrimaryTraderOutpostIdentity.MAP_CODEC.forGetter(PrimaryTraderOutpostSpec::identity),
                PrimaryTraderOutpostAnchor.CODEC.fieldOf("anchor").forGetter(PrimaryTraderOutpostSpec::anchor),
                Codec.INT.fieldOf("rotation_quarter_turns").forGetter(PrimaryTraderOutpostSpec::rotationQuarterTurns),
                Bounds.CODEC.fieldOf("built_bounds").forGetter(PrimaryTraderOutpostSpec::builtBounds),
                LocalPlaceEnvelope.CODEC.fieldOf("reserved_outpost_envelope")
                        .forGetter(PrimaryTraderOutpostSpec::reservedOutpostEnvelope),
                EntranceSpec.CODEC.fieldOf("entrance").forGetter(PrimaryTraderOutpostSpec::entrance),
                LocalPlaceGateway.CODEC.fieldOf("gateway").forGetter(PrimaryTraderOutpostSpec::gateway),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway").forGetter(PrimaryTraderOutpostSpec::cityTraderGateway),
                PrimaryTraderGatewaySelectionTier.CODEC.fieldOf("gateway_selection_tier")
                        .forGetter(PrimaryTraderOutpostSpec::gatewaySelectionTier),
                PrimaryTraderRoadEdgeSpec.CODEC.fieldOf("road_edge").forGetter(PrimaryTraderOutpostSpec::roadEdge),
                PrimaryTraderOutpostTemplateBinding.CODEC.fieldOf("template_binding")
                        .forGetter(PrimaryTraderOutpostSpec::templateBinding),
                PrimaryTraderOutpostExactReceipts.CODEC.fieldOf("exact_receipts")
                        .forGetter(PrimaryTraderOutpostSpec::exactReceipts),
                Codec.STRING.fieldOf("prebuild_receipt_hash").forGetter(PrimaryTraderOutpostSpec::prebuildReceiptHash),
                Codec.STRING.fieldOf("authority_hash").forGetter(PrimaryTraderOutpostSpec::authorityHash)
        ).apply(instance, PrimaryTraderOutpostSpec::new));

        public PrimaryTraderOutpostSpec {
            identity = Objects.requireNonNull(identity, "primary outpost identity");
            anchor = Objects.requireNonNull(anchor, "primary outpost anchor");
            builtBounds = Objects.requireNonNull(builtBounds, "primary outpost built bounds");
            reservedOutpostEnvelope = Objects.requireNonNull(reservedOutpostEnvelope,
                    "primary outpost reserved envelope");
            entrance = Objects.requireNonNull(entrance, "primary outpost entrance");
            gateway = Objects.requireNonNull(gateway, "primary outpost gateway");
            cityTraderGateway = Objects.requireNonNull(cityTraderGateway, "primary outpost owner gateway");
            gatewaySelectionTier = Objects.requireNonNull(gatewaySelectionTier,
                    "primary outpost gateway selection tier");
            roadEdge = Objects.requireNonNull(roadEdge, "primary outpost road edge");
            templateBinding = Objects.requireNonNull(templateBinding, "primary outpost template binding");
            exactReceipts = Objects.requireNonNull(exactReceipts, "primary outpost exact receipts");
            // The prebuild receipt is rebuilt from the exact road's halfY samples at its control
            // points and compared. An outpost whose road heights or placement changed after
            // drafting is rejected.
            prebuildReceiptHash = hash(prebuildReceiptHash, "primary outpost prebuild receipt");
            String expectedPrebuildReceipt = prebuildReceiptHash(identity, anchor, rotationQuarterTurns,
                    reservedOutpostEnvelope, cityTraderGateway, gateway, gatewaySelectionTier, roadEdge,
                    templateBinding, exactReceipts.hydrologyHash());
            if (!prebuildReceiptHash.equals(expectedPrebuildReceipt)) {
                throw new IllegalArgumentException("primary outpost prebuild receipt differs from its final projection");
            }
            Point worldGateway = worldGateway(anchor, gateway);
            // Also requires that the anchor lies inside the built bounds, that the entrance sits
            // on the built edge at the gateway's world point and faces the gateway's direction,
            // that the road ends there, and that the receipts hash this envelope, this gateway
            // placement and this road edge.
            if (rotationQuarterTurns < 0
                    || rotationQuarterTurns > 3
                    || !builtBounds.contains(anchor.point())
                    || !builtBounds.onEdge(entrance.point())
                    || !worldGateway.equals(entrance.point())
                    || gatewayDirection(gateway) != entrance.outward()
                    || !roadEdge.owningCityId().equals(identity.owningCityId())
                    || !roadEdge.outpostCityId().equals(identity.outpostCityId())
                    || !roadEdge.cityTraderGateway().equals(cityTraderGateway)
                    || !roadEdge.outpostGateway().equals(gateway)
                    || !roadEdge.centerLine().getLast().equals(worldGateway)
                    || !reservedOutpostEnvelope.contains(gateway.relativePoint().x(), gateway.relativePoint().z(),
                            LocalPlaceEnvelope.Category.BUILT_CORE)
                    || exactReceipts.status() == PrimaryTraderOutpostExactReceiptStatus.UNKNOWN
                    || !exactReceipts.outpostEnvelopeHash().equals(reservedOutpostEnvelope.canonicalHash())
                    || !exactReceipts.gatewayPortStepHash().equals(PrimaryTraderOutpostExactReceipts
                            .gatewayPortStepHash(anchor, entrance, gateway, cityTraderGateway))
                    || !exactReceipts.roadEdgeHash().equals(roadEdge.edgeHash())) {
                throw new IllegalArgumentException("primary outpost authority is inconsistent");
            }
            PrimaryTraderOutpostContent content = new PrimaryTraderOutpostContent(identity, anchor,
                    rotationQuarterTurns, builtBounds, reservedOutpostEnvelope, entrance, gateway,
                    cityTraderGateway, gatewaySelectionTier, roadEdge, templateBinding, exactReceipts,
                    prebuildReceiptHash);
            String expectedHash = CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(CONTENT_CODEC, content));
            // Null means new content, and the hash is computed. A decoded hash must equal the
            // recomputed one.
            if (authorityHash == null) {
                authorityHash = expectedHash;
            } else {
                authorityHash = hash(authorityHash, "primary outpost authority hash");
                if (!authorityHash.equals(expectedHash)) {
                    throw new IllegalArgumentException("primary outpost authority hash mismatch");
                }
            }
        }

        /**
         * For callers without a draft. It assumes the CITY_EDGE tier and computes the prebuild
         * receipt itself, so the constructor's recomputation always agrees.
         */
        public static PrimaryTraderOutpostSpec create(
                PrimaryTraderOutpostIdentity identity,
                PrimaryTraderOutpostAnchor anchor,
                int rotationQuarterTurns,
                Bounds builtBounds,
                LocalPlaceEnvelope reservedOutpostEnvelope,
                EntranceSpec entrance,
                LocalPlaceGateway gateway,
                EntranceSpec cityTraderGateway,
                PrimaryTraderRoadEdgeSpec roadEdge,
                PrimaryTraderOutpostTemplateBinding templateBinding,
                PrimaryTraderOutpostExactReceipts exactReceipts
        ) {
            String syntheticReceipt = prebuildReceiptHash(identity, anchor, rotationQuarterTurns,
                    reservedOutpostEnvelope, cityTraderGateway, gateway, PrimaryTraderGatewaySelectionTier.CITY_EDGE,
                    roadEdge, templateBinding, exactReceipts.hydrologyHash());
            return create(identity, anchor, rotationQuarterTurns, builtBounds, reservedOutpostEnvelope, entrance,
                    gateway, cityTraderGateway, PrimaryTraderGatewaySelectionTier.CITY_EDGE, roadEdge,
                    templateBinding, exactReceipts, syntheticReceipt);
        }

        public static PrimaryTraderOutpostSpec create(
                PrimaryTraderOutpostIdentity identity,
                PrimaryTraderOutpostAnchor anchor,
                int rotationQuarterTurns,
                Bounds builtBounds,
                LocalPlaceEnvelope reservedOutpostEnvelope,
                EntranceSpec entrance,
                LocalPlaceGateway gateway,
                EntranceSpec cityTraderGateway,
                PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
                PrimaryTraderRoadEdgeSpec roadEdge,
                PrimaryTraderOutpostTemplateBinding templateBinding,
                PrimaryTraderOutpostExactReceipts exactReceipts,
                String prebuildReceiptHash
        ) {
            return new PrimaryTraderOutpostSpec(identity, anchor, rotationQuarterTurns, builtBounds,
                    reservedOutpostEnvelope, entrance, gateway, cityTraderGateway, gatewaySelectionTier, roadEdge,
                    templateBinding, exactReceipts, prebuildReceiptHash, null);
        }

        /** Rebuilds the draft receipt by sampling natural heights back from the dense halfY profile. */
        private static String prebuildReceiptHash(
                PrimaryTraderOutpostIdentity identity,
                PrimaryTraderOutpostAnchor anchor,
                int rotationQuarterTurns,
                LocalPlaceEnvelope reservedOutpostEnvelope,
                EntranceSpec cityTraderGateway,
                LocalPlaceGateway gateway,
                PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
                PrimaryTraderRoadEdgeSpec roadEdge,
                PrimaryTraderOutpostTemplateBinding templateBinding,
                String hydrologyHash
        ) {
            // Rebuilds one natural height per control point by reading the dense profile at the
            // cumulative Manhattan offset, as the draft's denseControlHeightsMatch does in
            // reverse.
            ArrayList<Integer> naturalFirstAirY = new ArrayList<>(roadEdge.centerLine().size());
            int denseIndex = 0;
            for (int index = 0; index < roadEdge.centerLine().size(); index++) {
                if (index > 0) {
                    denseIndex += manhattan(roadEdge.centerLine().get(index - 1), roadEdge.centerLine().get(index));
                }
                int halfY = roadEdge.surfaceHalfYProfile().get(denseIndex);
                // Control points must sit on whole block heights. For example, halfY 140 gives
                // natural Y 70, and an odd halfY such as 141 throws.
                if ((halfY & 1) != 0) {
                    throw new IllegalArgumentException("primary outpost control-point height is not a natural block Y");
                }
                naturalFirstAirY.add(halfY / 2);
            }
            // Building the draft runs all the draft rules again, including the 50..100 gap, so an
            // exact road outside those limits fails here with the draft's message.
            PrimaryTraderRoadEdgeDraft roadDraft = PrimaryTraderRoadEdgeDraft.create(roadEdge.edgeId(),
                    roadEdge.owningCityId(), roadEdge.outpostCityId(), cityTraderGateway, gateway,
                    roadEdge.centerLine(), naturalFirstAirY, roadEdge.gatewayRoadEnvelope(), roadEdge.widthBlocks(),
                    roadEdge.materialProfile(), roadEdge.vehicleEligible(), roadEdge.shortestBoundsGapBlocks());
            // Only the draft's receipt hash is used. The draft object is discarded.
            return PrimaryTraderOutpostDraft.create(identity.outpostId(), identity.outpostCityId(),
                    identity.owningCityId(), identity.zone(), identity.totalPlaceOrdinal(), anchor,
                    rotationQuarterTurns, reservedOutpostEnvelope, cityTraderGateway, gateway, gatewaySelectionTier,
                    roadDraft, templateBinding, hydrologyHash).primitiveReceiptHash();
        }
    }

    /**
     * The content of an exact road without its own hash, encoded to compute edgeHash.
     */
    private record PrimaryTraderRoadEdgeContent(
            String edgeId,
            String owningCityId,
            String outpostCityId,
            EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            List<Point> centerLine,
            List<Integer> surfaceHalfYProfile,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            int widthBlocks,
            String materialProfile,
            boolean vehicleEligible,
            int shortestBoundsGapBlocks
    ) {
    }

    /**
     * The content of an exact outpost without authorityHash, encoded to compute it.
     */
    private record PrimaryTraderOutpostContent(
            PrimaryTraderOutpostIdentity identity,
            PrimaryTraderOutpostAnchor anchor,
            int rotationQuarterTurns,
            Bounds builtBounds,
            LocalPlaceEnvelope reservedOutpostEnvelope,
            EntranceSpec entrance,
            LocalPlaceGateway gateway,
            EntranceSpec cityTraderGateway,
            PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            PrimaryTraderRoadEdgeSpec roadEdge,
            PrimaryTraderOutpostTemplateBinding templateBinding,
            PrimaryTraderOutpostExactReceipts exactReceipts,
            String prebuildReceiptHash
    ) {
    }

    /**
     * The parts that fix where an outpost meets its road, hashed into the gateway receipt.
     */
    private record GatewayPortStepContent(
            PrimaryTraderOutpostAnchor anchor,
            EntranceSpec entrance,
            LocalPlaceGateway gateway,
            EntranceSpec cityTraderGateway
    ) {
        private static final Codec<GatewayPortStepContent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                PrimaryTraderOutpostAnchor.CODEC.fieldOf("anchor").forGetter(GatewayPortStepContent::anchor),
                EntranceSpec.CODEC.fieldOf("entrance").forGetter(GatewayPortStepContent::entrance),
                LocalPlaceGateway.CODEC.fieldOf("gateway").forGetter(GatewayPortStepContent::gateway),
                EntranceSpec.CODEC.fieldOf("city_trader_gateway").forGetter(GatewayPortStepContent::cityTraderGateway)
        ).apply(instance, GatewayPortStepContent::new));
    }

    public enum BlueprintStage {
        PLANNING,
        FINAL;
        /**
         * Reads any case and writes lowercase. Unknown names fail during decoding.
         */
        public static final Codec<BlueprintStage> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The per-component versions stored with a blueprint. The constructor accepts only
     * combinations that CityWorldV3Versions supports, and ties land/water version 2 to C3
     * generator versions and 1 to the others. Every other component version is fixed.
     */
    public record VersionSpec(
            int generatorVersion,
            int terrainProfileVersion,
            int zoneLayoutVersion,
            int zoneTopologyVersion,
            int landWaterVersion,
            int cityLayoutVersion,
            int roadPlanVersion,
            int hydrologyVersion,
            int earthworkProfileVersion
    ) {
        public static final Codec<VersionSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("generator_version").forGetter(VersionSpec::generatorVersion),
                Codec.INT.fieldOf("terrain_profile_version").forGetter(VersionSpec::terrainProfileVersion),
                Codec.INT.fieldOf("zone_layout_version").forGetter(VersionSpec::zoneLayoutVersion),
                Codec.INT.fieldOf("zone_topology_version").forGetter(VersionSpec::zoneTopologyVersion),
                Codec.INT.fieldOf("land_water_version").forGetter(VersionSpec::landWaterVersion),
                Codec.INT.fieldOf("city_layout_version").forGetter(VersionSpec::cityLayoutVersion),
                Codec.INT.fieldOf("road_plan_version").forGetter(VersionSpec::roadPlanVersion),
                Codec.INT.fieldOf("hydrology_version").forGetter(VersionSpec::hydrologyVersion),
                Codec.INT.fieldOf("earthwork_profile_version").forGetter(VersionSpec::earthworkProfileVersion)
        ).apply(instance, VersionSpec::new));

        public VersionSpec {
            if (!CityWorldV3Versions.isSupportedVersionVector(generatorVersion, terrainProfileVersion, cityLayoutVersion)
                    || zoneLayoutVersion != 4
                    || zoneTopologyVersion != 4
                    || landWaterVersion != (CityWorldV3Versions.usesC3GenerationContracts(
                            generatorVersion) ? 2 : 1)
                    || roadPlanVersion != 2
                    || hydrologyVersion != 2
                    || earthworkProfileVersion != 1) {
                throw new IllegalArgumentException("unsupported persisted V3 version vector");
            }
        }
        /**
         * The known vectors: current 8, lazy C3 7, full C3 6, and legacy C0, C1 and C2 at 3, 4 and
         * 5. Each passes this constructor's rules.
         */
        public static VersionSpec current() { return new VersionSpec(8, 6, 4, 4, 2, 8, 2, 2, 1); }
        public static VersionSpec legacyC3Vector() { return new VersionSpec(6, 6, 4, 4, 2, 8, 2, 2, 1); }
        public static VersionSpec legacyLazyC3Vector() { return new VersionSpec(7, 6, 4, 4, 2, 8, 2, 2, 1); }
        public static VersionSpec legacyC0Vector() { return new VersionSpec(3, 3, 4, 4, 1, 3, 2, 2, 1); }
        public static VersionSpec legacyC1Vector() { return new VersionSpec(4, 4, 4, 4, 1, 4, 2, 2, 1); }
        public static VersionSpec legacyC2Vector() { return new VersionSpec(5, 5, 4, 4, 1, 5, 2, 2, 1); }
        /**
         * Only generator version 3 counts as C0. The blueprint constructor requires this flag to
         * match the c0 id.
         */
        public boolean legacyC0() { return generatorVersion == 3; }
    }

    /**
     * What was actually built for one city: UUIDs, seed, layout, hashes, origin, 4 to 72
     * buildings, an optional trader and an optional replay payload. Only current v8 blueprints
     * must carry the payload.
     */
    public record CityMaterializationSpec(
            String cityId,
            String cityUuid,
            String settlementUuid,
            long settlementSeed,
            int layoutVariant,
            int layoutVersion,
            String assetCatalogHash,
            String settlementPlanHash,
            Point worldOrigin,
            List<BuildingSpec> buildings,
            TraderSpec trader,
            WorldBlueprintV3CityReplayPayload replayPayload
    ) {
        /**
         * layout_variant is limited to 0..63 only when decoded. The absent optional fields become
         * null.
         */
        public static final Codec<CityMaterializationSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("city_id").forGetter(CityMaterializationSpec::cityId),
                Codec.STRING.fieldOf("city_uuid").forGetter(CityMaterializationSpec::cityUuid),
                Codec.STRING.fieldOf("settlement_uuid").forGetter(CityMaterializationSpec::settlementUuid),
                Codec.LONG.fieldOf("settlement_seed").forGetter(CityMaterializationSpec::settlementSeed),
                Codec.intRange(0, 63).fieldOf("layout_variant").forGetter(CityMaterializationSpec::layoutVariant),
                Codec.INT.fieldOf("layout_version").forGetter(CityMaterializationSpec::layoutVersion),
                Codec.STRING.fieldOf("asset_catalog_hash").forGetter(CityMaterializationSpec::assetCatalogHash),
                Codec.STRING.fieldOf("settlement_plan_hash").forGetter(CityMaterializationSpec::settlementPlanHash),
                Point.CODEC.fieldOf("world_origin").forGetter(CityMaterializationSpec::worldOrigin),
                BuildingSpec.CODEC.listOf().fieldOf("buildings").forGetter(CityMaterializationSpec::buildings),
                TraderSpec.CODEC.optionalFieldOf("trader")
                        .forGetter(value -> Optional.ofNullable(value.trader())),
                WorldBlueprintV3CityReplayPayload.CODEC.optionalFieldOf("replay_payload")
                        .forGetter(value -> Optional.ofNullable(value.replayPayload()))
        ).apply(instance, (cityId, cityUuid, settlementUuid, settlementSeed, variant,
                layoutVersion, assetCatalogHash, settlementPlanHash, origin, buildings,
                trader, replayPayload) -> new CityMaterializationSpec(cityId, cityUuid,
                settlementUuid, settlementSeed, variant, layoutVersion, assetCatalogHash,
                settlementPlanHash, origin, buildings, trader.orElse(null),
                replayPayload.orElse(null))));

        /**
         * The form without a replay payload, used for frozen pre-v8 materializations.
         */
        public CityMaterializationSpec(
                String cityId,
                String cityUuid,
                String settlementUuid,
                long settlementSeed,
                int layoutVariant,
                int layoutVersion,
                String assetCatalogHash,
                String settlementPlanHash,
                Point worldOrigin,
                List<BuildingSpec> buildings,
                TraderSpec trader
        ) {
            this(cityId, cityUuid, settlementUuid, settlementSeed, layoutVariant,
                    layoutVersion, assetCatalogHash, settlementPlanHash, worldOrigin,
                    buildings, trader, null);
        }

        public CityMaterializationSpec {
            if (cityId == null || cityId.isBlank()) {
                throw new IllegalArgumentException("materialized city id is required");
            }
            cityUuid = uuid(cityUuid, "city UUID");
            settlementUuid = uuid(settlementUuid, "settlement UUID");
            // Only layouts 8, 5, 4 and 3 are accepted. The blueprint constructor further requires
            // the layout to equal the version vector's city layout.
            if (layoutVersion != 8
                    && layoutVersion != 5
                    && layoutVersion != 4
                    && layoutVersion != 3) {
                throw new IllegalArgumentException("unsupported V3 materialized layout version");
            }
            assetCatalogHash = hash(assetCatalogHash, "asset catalog hash");
            settlementPlanHash = hash(settlementPlanHash, "settlement plan hash");
            worldOrigin = Objects.requireNonNull(worldOrigin, "materialized city origin");
            buildings = buildings == null ? List.of() : List.copyOf(buildings);
            if (buildings.size() < 4 || buildings.size() > 72) {
                throw new IllegalArgumentException("materialized V3 location needs 4 to 72 buildings");
            }
            HashSet<String> assetIds = new HashSet<>();
            HashMap<String, Integer> assetUses = new HashMap<>();
            HashSet<String> plotIds = new HashSet<>();
            HashSet<Point> anchors = new HashSet<>();
            for (BuildingSpec building : buildings) {
                // Asset ids must be unique only in layout 8. Older layouts may repeat an asset up
                // to the frozen catalog's per-settlement limit, when that catalog supports the
                // layout.
                if (!assetIds.add(building.assetId()) && layoutVersion == 8) {
                    throw new IllegalArgumentException("materialized building asset repeats: " + building.assetId());
                }
                int uses = assetUses.merge(building.assetId(), 1, Integer::sum);
                if (FrozenLegacyCityAssetCatalog.supports(layoutVersion)
                        && uses > FrozenLegacyCityAssetCatalog.maximumUses(building.assetId())) {
                    throw new IllegalArgumentException(
                            "materialized building exceeds frozen max_per_settlement: " + building.assetId());
                }
                // Plot ids and anchor cells must both be unique, so no two buildings share a plot
                // or an anchor.
                if (!plotIds.add(building.plotId())) {
                    throw new IllegalArgumentException("materialized buildings reuse plot " + building.plotId());
                }
                Point anchor = new Point(building.cellX(), building.cellZ());
                if (!anchors.add(anchor)) {
                    throw new IllegalArgumentException("materialized buildings reuse anchor cell " + anchor);
                }
            }
            // The trader's asset and plot must name exactly one building. With plot ids unique,
            // this means the named plot must hold that asset.
            long traderMatches = trader == null ? 0 : buildings.stream()
                    .filter(building -> building.assetId().equals(trader.buildingAssetId())
                            && building.plotId().equals(trader.plotId()))
                    .count();
            if (trader != null && traderMatches != 1) {
                throw new IllegalArgumentException("materialized trader location requires exactly one trader building");
            }
        }
    }

    /**
     * One placed building: asset, plot, anchor cell, rotation, mirror flag, seed, and an optional
     * list of the cells it occupies.
     */
    public record BuildingSpec(
            String assetId,
            String plotId,
            int cellX,
            int cellZ,
            int rotationQuarterTurns,
            boolean mirror,
            long placementSeed,
            List<Point> occupiedCells
    ) {
        public static final Codec<BuildingSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("asset_id").forGetter(BuildingSpec::assetId),
                Codec.STRING.fieldOf("plot_id").forGetter(BuildingSpec::plotId),
                Codec.INT.fieldOf("cell_x").forGetter(BuildingSpec::cellX),
                Codec.INT.fieldOf("cell_z").forGetter(BuildingSpec::cellZ),
                Codec.intRange(0, 3).fieldOf("rotation_quarter_turns").forGetter(BuildingSpec::rotationQuarterTurns),
                Codec.BOOL.fieldOf("mirror").forGetter(BuildingSpec::mirror),
                Codec.LONG.fieldOf("placement_seed").forGetter(BuildingSpec::placementSeed),
                Point.CODEC.listOf().optionalFieldOf("occupied_cells", List.of())
                        .forGetter(BuildingSpec::occupiedCells)
        ).apply(instance, BuildingSpec::new));

        public BuildingSpec {
            assetId = resourceId(assetId);
            if (plotId == null || plotId.isBlank()) {
                throw new IllegalArgumentException("building plot id is required");
            }
            // Cells are sorted by x then z, and duplicates are removed, so equal footprints in any
            // order encode the same way.
            occupiedCells = occupiedCells == null ? List.of() : occupiedCells.stream()
                    .sorted(Comparator.comparingInt(Point::x).thenComparingInt(Point::z))
                    .distinct()
                    .toList();
            // A non-empty footprint must include the anchor cell. An empty list skips this check.
            if (!occupiedCells.isEmpty() && !occupiedCells.contains(new Point(cellX, cellZ))) {
                throw new IllegalArgumentException("building occupied cells miss their anchor cell");
            }
        }

        public BuildingSpec(
                String assetId,
                String plotId,
                int cellX,
                int cellZ,
                int rotationQuarterTurns,
                boolean mirror,
                long placementSeed
        ) {
            this(assetId, plotId, cellX, cellZ, rotationQuarterTurns, mirror,
                    placementSeed, List.of());
        }
    }

    /**
     * The trader of a city: a normalized UUID, the asset and plot of its building, and its block
     * position. blockY is limited to -64..512 only when decoded.
     */
    public record TraderSpec(String traderUuid, String buildingAssetId, String plotId, Point block, int blockY) {
        public static final Codec<TraderSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("trader_uuid").forGetter(TraderSpec::traderUuid),
                Codec.STRING.fieldOf("building_asset_id").forGetter(TraderSpec::buildingAssetId),
                Codec.STRING.fieldOf("plot_id").forGetter(TraderSpec::plotId),
                Point.CODEC.fieldOf("block").forGetter(TraderSpec::block),
                Codec.intRange(-64, 512).fieldOf("block_y").forGetter(TraderSpec::blockY)
        ).apply(instance, TraderSpec::new));
        public TraderSpec {
            traderUuid = uuid(traderUuid, "trader UUID");
            buildingAssetId = resourceId(buildingAssetId);
            if (plotId == null || plotId.isBlank()) {
                throw new IllegalArgumentException("trader plot id is required");
            }
            block = Objects.requireNonNull(block, "trader block position");
        }
    }

    /**
     * One planned city or outpost location. The constructor requires 1 to 12 districts, built
     * bounds inside protected bounds, an official entrance on the built edge, and a connected road
     * graph with no isolated node.
     */
    public record CitySpec(
            String id,
            MacroZone zone,
            Point center,
            int baseY,
            List<DistrictSpec> districts,
            RoadGraphSpec roadGraph,
            EntranceSpec officialEntrance,
            Bounds builtBounds,
            Bounds protectedBounds,
            EarthworkSpec earthwork,
            int traderCount,
            boolean hasFutureLargePoiSocket
    ) {
        /**
         * base_y (-64..320) and trader_count (0..1) are limited only when decoded. The constructor
         * checks neither.
         */
        public static final Codec<CitySpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(CitySpec::id),
                MacroZone.CODEC.fieldOf("zone").forGetter(CitySpec::zone),
                Point.CODEC.fieldOf("center").forGetter(CitySpec::center),
                Codec.intRange(-64, 320).fieldOf("base_y").forGetter(CitySpec::baseY),
                DistrictSpec.CODEC.listOf().fieldOf("districts").forGetter(CitySpec::districts),
                RoadGraphSpec.CODEC.fieldOf("road_graph").forGetter(CitySpec::roadGraph),
                EntranceSpec.CODEC.fieldOf("official_entrance").forGetter(CitySpec::officialEntrance),
                Bounds.CODEC.fieldOf("built_bounds").forGetter(CitySpec::builtBounds),
                Bounds.CODEC.fieldOf("protected_bounds").forGetter(CitySpec::protectedBounds),
                EarthworkSpec.CODEC.fieldOf("earthwork").forGetter(CitySpec::earthwork),
                Codec.intRange(0, 1).fieldOf("trader_count").forGetter(CitySpec::traderCount),
                Codec.BOOL.fieldOf("has_future_large_poi_socket").forGetter(CitySpec::hasFutureLargePoiSocket)
        ).apply(instance, CitySpec::new));

        public CitySpec {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("city id is required");
            Objects.requireNonNull(zone, "city zone");
            center = Objects.requireNonNull(center, "city center");
            districts = districts == null ? List.of() : List.copyOf(districts);
            if (districts.size() < 1 || districts.size() > 12) {
                throw new IllegalArgumentException("V3 location needs one to twelve districts");
            }
            roadGraph = Objects.requireNonNull(roadGraph, "city road graph");
            officialEntrance = Objects.requireNonNull(officialEntrance, "official entrance");
            builtBounds = Objects.requireNonNull(builtBounds, "built city bounds");
            protectedBounds = Objects.requireNonNull(protectedBounds, "protected city bounds");
            earthwork = Objects.requireNonNull(earthwork, "city earthwork contract");
            if (!protectedBounds.contains(builtBounds) || !builtBounds.onEdge(officialEntrance.point())) {
                throw new IllegalArgumentException("city bounds or official entrance are inconsistent");
            }
            // Connectivity is checked by a breadth-first search from the first district, or the
            // first plot if there are no districts. The isolation checks each scan all paths for
            // every node.
            if (!roadGraph.connected() || roadGraph.isolatedDistrict() || roadGraph.isolatedPlot()) {
                throw new IllegalArgumentException("V3 city road graph is disconnected");
            }
        }

        /**
         * Used to swap planning earthwork for finalized measurements. The constructor checks
         * everything again.
         */
        public CitySpec withEarthwork(EarthworkSpec replacement) {
            return new CitySpec(
                    id, zone, center, baseY, districts, roadGraph, officialEntrance,
                    builtBounds, protectedBounds, replacement, traderCount, hasFutureLargePoiSocket);
        }
    }

    /**
     * Earthwork figures for a city. Any finalized record needs at least one representative sample,
     * and its maximum must stay within the 30-block column limit.
     */
    public record EarthworkSpec(
            int profileVersion,
            int maximumVerticalBlocksPerColumn,
            int maximumRepresentativeVerticalBlocks,
            long affectedColumnsEstimate,
            long cumulativeVerticalBlocksEstimate,
            int representativeSamples,
            boolean finalized
    ) {
        public static final int MAXIMUM_VERTICAL_BLOCKS_PER_COLUMN = 30;
        public static final Codec<EarthworkSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("profile_version").forGetter(EarthworkSpec::profileVersion),
                Codec.INT.fieldOf("maximum_vertical_blocks_per_column").forGetter(EarthworkSpec::maximumVerticalBlocksPerColumn),
                Codec.INT.fieldOf("maximum_representative_vertical_blocks").forGetter(EarthworkSpec::maximumRepresentativeVerticalBlocks),
                Codec.LONG.fieldOf("affected_columns_estimate").forGetter(EarthworkSpec::affectedColumnsEstimate),
                Codec.LONG.fieldOf("cumulative_vertical_blocks_estimate").forGetter(EarthworkSpec::cumulativeVerticalBlocksEstimate),
                Codec.INT.fieldOf("representative_samples").forGetter(EarthworkSpec::representativeSamples),
                Codec.BOOL.fieldOf("finalized").forGetter(EarthworkSpec::finalized)
        ).apply(instance, EarthworkSpec::new));

        public EarthworkSpec {
            if (profileVersion != 1
                    || maximumVerticalBlocksPerColumn != MAXIMUM_VERTICAL_BLOCKS_PER_COLUMN
                    || maximumRepresentativeVerticalBlocks < 0
                    || maximumRepresentativeVerticalBlocks > maximumVerticalBlocksPerColumn
                    || affectedColumnsEstimate < 0L
                    || cumulativeVerticalBlocksEstimate < 0L
                    || representativeSamples < 0
                    || (finalized && representativeSamples == 0)) {
                throw new IllegalArgumentException("invalid V3 earthwork contract");
            }
        }

        /**
         * The placeholder for planning: zero figures and not finalized. A planning blueprint
         * rejects any finalized earthwork.
         */
        public static EarthworkSpec planning() {
            return new EarthworkSpec(
                    1,
                    MAXIMUM_VERTICAL_BLOCKS_PER_COLUMN,
                    0, 0L, 0L, 0, false);
        }
    }

    /**
     * A district holds 4 to 12 plots, each inside the district's bounds. Plot ids are not checked
     * for uniqueness here.
     */
    public record DistrictSpec(String id, int baseY, Bounds bounds, List<PlotSpec> plots) {
        public static final Codec<DistrictSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(DistrictSpec::id),
                Codec.INT.fieldOf("base_y").forGetter(DistrictSpec::baseY),
                Bounds.CODEC.fieldOf("bounds").forGetter(DistrictSpec::bounds),
                PlotSpec.CODEC.listOf().fieldOf("plots").forGetter(DistrictSpec::plots)
        ).apply(instance, DistrictSpec::new));

        public DistrictSpec {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("district id required");
            bounds = Objects.requireNonNull(bounds, "district bounds");
            plots = plots == null ? List.of() : List.copyOf(plots);
            if (plots.size() < 4 || plots.size() > 12) {
                throw new IllegalArgumentException("district requires four to twelve plots");
            }
            for (PlotSpec plot : plots) {
                if (!bounds.contains(plot.bounds())) {
                    throw new IllegalArgumentException("plot lies outside district");
                }
            }
        }
    }

    /**
     * A plot's entrance must lie on the plot's own boundary.
     */
    public record PlotSpec(String id, Bounds bounds, Point entrance) {
        public static final Codec<PlotSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(PlotSpec::id),
                Bounds.CODEC.fieldOf("bounds").forGetter(PlotSpec::bounds),
                Point.CODEC.fieldOf("entrance").forGetter(PlotSpec::entrance)
        ).apply(instance, PlotSpec::new));

        public PlotSpec {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("plot id required");
            bounds = Objects.requireNonNull(bounds, "plot bounds");
            entrance = Objects.requireNonNull(entrance, "plot entrance");
            if (!bounds.onEdge(entrance)) {
                throw new IllegalArgumentException("plot entrance not on edge");
            }
        }
    }

    /**
     * A city's road network of version 2. District and plot nodes are unique, non-blank ids, and
     * paths form undirected edges between them. Paths are stored sorted by id, and the list must
     * not be empty.
     */
    public record RoadGraphSpec(
            int planVersion,
            List<String> districtNodeIds,
            List<String> plotNodeIds,
            List<RoadPath> paths
    ) {
        public static final Codec<RoadGraphSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("plan_version").forGetter(RoadGraphSpec::planVersion),
                Codec.STRING.listOf().fieldOf("district_node_ids").forGetter(RoadGraphSpec::districtNodeIds),
                Codec.STRING.listOf().fieldOf("plot_node_ids").forGetter(RoadGraphSpec::plotNodeIds),
                RoadPath.CODEC.listOf().fieldOf("paths").forGetter(RoadGraphSpec::paths)
        ).apply(instance, RoadGraphSpec::new));

        public RoadGraphSpec {
            if (planVersion != 2) {
                throw new IllegalArgumentException("unsupported V3 road graph version");
            }
            districtNodeIds = uniqueIds(districtNodeIds, "district road nodes");
            plotNodeIds = uniqueIds(plotNodeIds, "plot road nodes");
            // Sorting by id gives every equal graph the same order, for canonical bytes and for
            // the index-by-index comparisons in sameHorizontalRoadGraph.
            paths = paths == null ? List.of() : paths.stream()
                    .map(value -> Objects.requireNonNull(value, "road path"))
                    .sorted(Comparator.comparing(RoadPath::id))
                    .toList();
            if (paths.isEmpty()) throw new IllegalArgumentException("road graph requires paths");
        }

        /**
         * Each path is an undirected edge. The search may pass through endpoints that are not
         * listed nodes, but only the listed district and plot nodes must be reached.
         */
        public boolean connected() {
            Set<String> expected = new HashSet<>();
            expected.addAll(districtNodeIds);
            expected.addAll(plotNodeIds);
            if (expected.isEmpty()) return false;
            Map<String, List<String>> edges = new HashMap<>();
            for (RoadPath path : paths) {
                edges.computeIfAbsent(path.fromNodeId(), ignored -> new ArrayList<>()).add(path.toNodeId());
                edges.computeIfAbsent(path.toNodeId(), ignored -> new ArrayList<>()).add(path.fromNodeId());
            }
            String start = districtNodeIds.isEmpty() ? plotNodeIds.getFirst() : districtNodeIds.getFirst();
            Set<String> visited = new HashSet<>();
            ArrayDeque<String> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                String next = queue.removeFirst();
                // The visited check runs when a node is taken from the queue, so a node queued
                // twice is expanded once.
                if (!visited.add(next)) continue;
                for (String neighbor : edges.getOrDefault(next, List.of())) {
                    queue.addLast(neighbor);
                }
            }
            return visited.containsAll(expected);
        }

        public boolean isolatedDistrict() {
            return hasIsolated(districtNodeIds);
        }

        public boolean isolatedPlot() {
            return hasIsolated(plotNodeIds);
        }

        /**
         * A node is isolated when no path starts or ends at it.
         */
        private boolean hasIsolated(List<String> nodes) {
            for (String node : nodes) {
                boolean connected = paths.stream().anyMatch(path ->
                        path.fromNodeId().equals(node) || path.toNodeId().equals(node));
                if (!connected) return true;
            }
            return false;
        }
    }

    /**
     * One road of a city. Its center line must be either a short straight access road, a long
     * cardinal straight road, or a curve with a real bend. Heights come either as a legacy
     * first-air profile (one per control point) or as a C3 halfY profile (one per raster block).
     * The halfY profile must rise or fall in the same direction at most one half block at a time,
     * and flat ranges must hold a constant height.
     */
    public record RoadPath(
            String id,
            String fromNodeId,
            String toNodeId,
            RoadClass roadClass,
            int widthBlocks,
            String materialProfile,
            List<Point> centerLine,
            boolean technicalStraight,
            boolean plannedStraight,
            List<Integer> firstAirYProfile,
            List<Integer> surfaceHalfYProfile,
            List<RoadFlatRange> flatRanges
    ) {
        /**
         * The optional fields default to false or an empty list, so legacy paths without them
         * decode.
         */
        public static final Codec<RoadPath> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(RoadPath::id),
                Codec.STRING.fieldOf("from_node_id").forGetter(RoadPath::fromNodeId),
                Codec.STRING.fieldOf("to_node_id").forGetter(RoadPath::toNodeId),
                RoadClass.CODEC.fieldOf("road_class").forGetter(RoadPath::roadClass),
                Codec.intRange(1, 15).fieldOf("width_blocks").forGetter(RoadPath::widthBlocks),
                Codec.STRING.fieldOf("material_profile").forGetter(RoadPath::materialProfile),
                Point.CODEC.listOf().fieldOf("center_line").forGetter(RoadPath::centerLine),
                Codec.BOOL.optionalFieldOf("technical_straight", false).forGetter(RoadPath::technicalStraight),
                Codec.BOOL.optionalFieldOf("planned_straight", false).forGetter(RoadPath::plannedStraight),
                Codec.INT.listOf().optionalFieldOf("first_air_y_profile", List.of())
                        .forGetter(RoadPath::firstAirYProfile),
                Codec.INT.listOf().optionalFieldOf("surface_half_y_profile", List.of())
                        .forGetter(RoadPath::surfaceHalfYProfile),
                RoadFlatRange.CODEC.listOf().optionalFieldOf("flat_ranges", List.of())
                        .forGetter(RoadPath::flatRanges)
        ).apply(instance, RoadPath::new));

        public RoadPath(
                String id,
                String fromNodeId,
                String toNodeId,
                RoadClass roadClass,
                int widthBlocks,
                String materialProfile,
                List<Point> centerLine,
                boolean technicalStraight,
                boolean plannedStraight,
                List<Integer> firstAirYProfile
        ) {
            // This and the next two constructors fill the missing profiles and flags with empty
            // lists and false.
            this(id, fromNodeId, toNodeId, roadClass, widthBlocks, materialProfile,
                    centerLine, technicalStraight, plannedStraight, firstAirYProfile,
                    List.of(), List.of());
        }

        public RoadPath(
                String id,
                String fromNodeId,
                String toNodeId,
                RoadClass roadClass,
                int widthBlocks,
                String materialProfile,
                List<Point> centerLine
        ) {
            this(id, fromNodeId, toNodeId, roadClass, widthBlocks, materialProfile,
                    centerLine, false, false, List.of(), List.of(), List.of());
        }

        public RoadPath(
                String id,
                String fromNodeId,
                String toNodeId,
                RoadClass roadClass,
                int widthBlocks,
                String materialProfile,
                List<Point> centerLine,
                List<Integer> firstAirYProfile
        ) {
            this(id, fromNodeId, toNodeId, roadClass, widthBlocks, materialProfile,
                    centerLine, false, false, firstAirYProfile, List.of(), List.of());
        }

        public RoadPath {
            if (id == null || id.isBlank() || fromNodeId == null || fromNodeId.isBlank()
                    || toNodeId == null || toNodeId.isBlank() || fromNodeId.equals(toNodeId)) {
                throw new IllegalArgumentException("road path identity is invalid");
            }
            roadClass = Objects.requireNonNull(roadClass, "road class");
            materialProfile = resourceId(materialProfile);
            centerLine = centerLine == null ? List.of() : List.copyOf(centerLine);
            if (technicalStraight && plannedStraight) {
                throw new IllegalArgumentException(
                        "road cannot be technical and planned straight simultaneously");
            }
            // A technical straight must be a LOCAL or FOOTPATH road whose id starts with
            // "access_". It has 2 or 3 points, different ends, and ends at most 8 blocks apart.
            if (technicalStraight) {
                if ((roadClass != RoadClass.LOCAL && roadClass != RoadClass.FOOTPATH)
                        || !id.startsWith("access_")
                        || centerLine.size() < 2 || centerLine.size() > 3
                        || centerLine.getFirst().equals(centerLine.getLast())
                        || Math.hypot(
                                centerLine.getLast().x() - (double) centerLine.getFirst().x(),
                                centerLine.getLast().z() - (double) centerLine.getFirst().z()) > 8.0) {
                    throw new IllegalArgumentException(
                            "technical straight is restricted to short building access");
                }
            } else if (plannedStraight) {
                // Exactly two points, different, on one axis, and at least 9 blocks apart. The
                // middle test reads as "x differs and z differs", since && binds tighter than ||,
                // so only diagonal lines fail it.
                if (centerLine.size() != 2 || centerLine.getFirst().equals(centerLine.getLast())
                        || centerLine.getFirst().x() != centerLine.getLast().x()
                            && centerLine.getFirst().z() != centerLine.getLast().z()
                        || Math.hypot(
                                centerLine.getLast().x() - (double) centerLine.getFirst().x(),
                                centerLine.getLast().z() - (double) centerLine.getFirst().z()) < 9.0) {
                    throw new IllegalArgumentException(
                            "planned straight must be a real cardinal urban road");
                }
            } else if (centerLine.size() < 3 || !hasNaturalBend(centerLine)) {
                throw new IllegalArgumentException("V3 road path must contain a real curve");
            }
            firstAirYProfile = firstAirYProfile == null ? List.of() : List.copyOf(firstAirYProfile);
            if (!firstAirYProfile.isEmpty() && firstAirYProfile.size() != centerLine.size()) {
                throw new IllegalArgumentException("V3 road height profile must match every curve control point");
            }
            for (Integer height : firstAirYProfile) {
                if (height == null || height < -2_048 || height > 2_047) {
                    throw new IllegalArgumentException("invalid V3 road height");
                }
            }
            surfaceHalfYProfile = surfaceHalfYProfile == null ? List.of() : List.copyOf(surfaceHalfYProfile);
            if (!firstAirYProfile.isEmpty() && !surfaceHalfYProfile.isEmpty()) {
                throw new IllegalArgumentException(
                        "a road cannot mix legacy first-air and C3 halfY profiles");
            }
            // Counts raster blocks with the larger of |dx| and |dz| per segment, not the sum. For
            // example, (0,0),(3,4),(10,4) counts 4 + 7 = 11, so it needs 12 samples.
            int expectedHalfYLength = horizontalBlocks(centerLine) + 1;
            if (!surfaceHalfYProfile.isEmpty() && surfaceHalfYProfile.size() != expectedHalfYLength) {
                throw new IllegalArgumentException(
                        "C3 road halfY profile must match every rasterized cross row");
            }
            for (Integer value : surfaceHalfYProfile) {
                if (value == null
                        || value < -4_096
                        || value > 4_095) {
                    throw new IllegalArgumentException("invalid C3 road halfY height");
                }
            }
            if (!surfaceHalfYProfile.isEmpty()) {
                // The overall direction comes from the last sample against the first. Equal ends
                // make it 0, so any change at all is rejected and the profile must be flat.
                int direction = Integer.compare(surfaceHalfYProfile.getLast(), surfaceHalfYProfile.getFirst());
                // The fewest blocks that must lie between two half steps: 6 for PRIMARY, 5 for
                // SECONDARY, 4 for LOCAL and FOOTPATH.
                int minimumTransitionRun = switch (roadClass) {
                    case PRIMARY -> 6;
                    case SECONDARY -> 5;
                    case LOCAL, FOOTPATH -> 4;
                };
                // lastTransition starts at 0, so the first step also counts from the road's start.
                // For LOCAL, the first change may be at index 4, and the next at index 8 or later.
                // A change at index 7 throws.
                int lastTransition = 0;
                for (int index = 1; index < surfaceHalfYProfile.size(); index++) {
                    int delta = surfaceHalfYProfile.get(index) - surfaceHalfYProfile.get(index - 1);
                    if (Math.abs(delta) > 1 || delta != 0 && Integer.signum(delta) != direction) {
                        throw new IllegalArgumentException(
                                "C3 road halfY profile must be monotone in single half steps");
                    }
                    if (delta != 0) {
                        if (index - lastTransition < minimumTransitionRun) {
                            throw new IllegalArgumentException(
                                    "C3 road half steps violate the class-specific hard grade");
                        }
                        lastTransition = index;
                    }
                }
            }
            // The last valid index is one less than the sample count. With 12 samples it is 11,
            // and a range reaching 12 throws even when no profile is present.
            flatRanges = canonicalFlatRanges(flatRanges, expectedHalfYLength - 1);
            if (surfaceHalfYProfile.isEmpty() && !flatRanges.isEmpty()) {
                throw new IllegalArgumentException("flat ranges require a persisted C3 halfY profile");
            }
            // Every sample in each merged range must equal the range's first sample.
            for (RoadFlatRange range : flatRanges) {
                int value = surfaceHalfYProfile.get(range.fromBlockInclusive());
                for (int index = range.fromBlockInclusive() + 1;
                        index <= range.toBlockInclusive(); index++) {
                    if (surfaceHalfYProfile.get(index) != value) {
                        throw new IllegalArgumentException(
                                "persisted C3 road flat range contains a height transition");
                    }
                }
            }
        }

        public boolean curved() {
            return !technicalStraight && !plannedStraight && hasNaturalBend(centerLine);
        }

        /**
         * Switches the road to a legacy profile. It drops the halfY profile and flat ranges, since
         * the two kinds cannot be mixed.
         */
        public RoadPath withFirstAirYProfile(List<Integer> profile) {
            return new RoadPath(id, fromNodeId, toNodeId, roadClass, widthBlocks,
                    materialProfile, centerLine, technicalStraight, plannedStraight,
                    profile, List.of(), List.of());
        }

        /**
         * Switches the road to a C3 profile and clears the legacy one. The constructor checks
         * length, grade and flat ranges.
         */
        public RoadPath withSurfaceHalfYProfile(
                List<Integer> profile, List<RoadFlatRange> lockedFlatRanges
        ) {
            return new RoadPath(id, fromNodeId, toNodeId, roadClass, widthBlocks,
                    materialProfile, centerLine, technicalStraight, plannedStraight,
                    List.of(), profile, lockedFlatRanges);
        }

        public int horizontalBlocks() {
            return horizontalBlocks(centerLine);
        }

        /**
         * Adds up raster blocks segment by segment up to the given point. For example,
         * (0,0),(4,0),(4,3) at index 2 gives 4 + 3 = 7.
         */
        public int controlPointOffset(int controlPointIndex) {
            if (controlPointIndex < 0 || controlPointIndex >= centerLine.size()) {
                throw new IndexOutOfBoundsException(controlPointIndex);
            }
            int offset = 0;
            for (int index = 1; index <= controlPointIndex; index++) {
                offset = Math.addExact(offset,
                        horizontalBlocks(centerLine.get(index - 1), centerLine.get(index)));
            }
            return offset;
        }

        /**
         * Reads the halfY sample under a control point. It throws on legacy roads that have no C3
         * profile.
         */
        public int controlPointSurfaceHalfY(int controlPointIndex) {
            if (surfaceHalfYProfile.isEmpty()) {
                throw new IllegalStateException("road has no C3 halfY profile");
            }
            return surfaceHalfYProfile.get(controlPointOffset(controlPointIndex));
        }

        private static int horizontalBlocks(List<Point> points) {
            int result = 0;
            for (int index = 1; index < points.size(); index++) {
                result = Math.addExact(result,
                        horizontalBlocks(points.get(index - 1), points.get(index)));
            }
            return result;
        }

        /**
         * The larger of |dx| and |dz|, computed in long so extreme coordinates cannot overflow
         * before the range check.
         */
        private static int horizontalBlocks(Point first, Point second) {
            long deltaX = Math.abs((long) second.x() - first.x());
            long deltaZ = Math.abs((long) second.z() - first.z());
            long rasterBlocks = Math.max(deltaX, deltaZ);
            if (rasterBlocks > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("road segment exceeds integer raster range");
            }
            return (int) rasterBlocks;
        }

        /**
         * Sorts by start, then end, and merges overlapping ranges. For example, [0,3],[2,5],[6,8]
         * becomes [0,5],[6,8]. Adjacent ranges such as [0,5] and [6,8] stay separate, because only
         * overlap causes a merge.
         */
        private static List<RoadFlatRange> canonicalFlatRanges(
                List<RoadFlatRange> ranges, int lastValidBlock
        ) {
            if (ranges == null || ranges.isEmpty()) {
                return List.of();
            }
            ArrayList<RoadFlatRange> canonical = new ArrayList<>(ranges.size());
            for (RoadFlatRange range : ranges) {
                range = Objects.requireNonNull(range, "road flat range");
                if (range.toBlockInclusive() > lastValidBlock) {
                    throw new IllegalArgumentException(
                            "road flat range exceeds its raster run");
                }
                canonical.add(range);
            }
            canonical.sort(Comparator.comparingInt(RoadFlatRange::fromBlockInclusive)
                    .thenComparingInt(RoadFlatRange::toBlockInclusive));
            ArrayList<RoadFlatRange> merged = new ArrayList<>(canonical.size());
            for (RoadFlatRange range : canonical) {
                if (merged.isEmpty()
                        || range.fromBlockInclusive()
                                > merged.getLast().toBlockInclusive()) {
                    merged.add(range);
                    continue;
                }
                RoadFlatRange previous = merged.getLast();
                merged.set(merged.size() - 1, new RoadFlatRange(
                        previous.fromBlockInclusive(),
                        Math.max(previous.toBlockInclusive(), range.toBlockInclusive())));
            }
            return List.copyOf(merged);
        }
    }

    /**
     * An inclusive block range along a road's raster. The start must not be negative and the end
     * must not come before it.
     */
    public record RoadFlatRange(int fromBlockInclusive, int toBlockInclusive) {
        public static final Codec<RoadFlatRange> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("from_block_inclusive")
                        .forGetter(RoadFlatRange::fromBlockInclusive),
                Codec.INT.fieldOf("to_block_inclusive")
                        .forGetter(RoadFlatRange::toBlockInclusive)
        ).apply(instance, RoadFlatRange::new));

        public RoadFlatRange {
            if (fromBlockInclusive < 0 || toBlockInclusive < fromBlockInclusive) {
                throw new IllegalArgumentException("invalid persisted C3 road flat range");
            }
        }
    }

    /**
     * An entrance point with its outward direction. The stored axis must equal the direction's
     * axis, so EAST pairs only with X.
     */
    public record EntranceSpec(Point point, Direction outward, Axis axis) {
        public static final Codec<EntranceSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Point.CODEC.fieldOf("point").forGetter(EntranceSpec::point),
                Direction.CODEC.fieldOf("outward").forGetter(EntranceSpec::outward),
                Axis.CODEC.fieldOf("axis").forGetter(EntranceSpec::axis)
        ).apply(instance, EntranceSpec::new));
        public EntranceSpec {
            point = Objects.requireNonNull(point, "entrance point");
            outward = Objects.requireNonNull(outward, "entrance direction");
            axis = Objects.requireNonNull(axis, "entrance axis");
            if (outward.axis() != axis) throw new IllegalArgumentException("entrance axis mismatch");
        }
    }

    /**
     * The start spawn. Every numeric field and flag is fixed: 50 blocks from the built edge, a 3x3
     * platform, 2 blocks of headroom, and dry, stable and walkable. Only the city, point and axis
     * vary.
     */
    public record SpawnSpec(
            String cityId,
            Point point,
            Axis axis,
            int horizontalDistanceFromBuiltEdge,
            int platformWidthBlocks,
            int platformDepthBlocks,
            int freeHeightBlocks,
            boolean dry,
            boolean stable,
            boolean corridorDryAndWalkable
    ) {
        public static final Codec<SpawnSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("city_id").forGetter(SpawnSpec::cityId),
                Point.CODEC.fieldOf("point").forGetter(SpawnSpec::point),
                Axis.CODEC.fieldOf("axis").forGetter(SpawnSpec::axis),
                Codec.INT.fieldOf("horizontal_distance_from_built_edge").forGetter(SpawnSpec::horizontalDistanceFromBuiltEdge),
                Codec.INT.fieldOf("platform_width_blocks").forGetter(SpawnSpec::platformWidthBlocks),
                Codec.INT.fieldOf("platform_depth_blocks").forGetter(SpawnSpec::platformDepthBlocks),
                Codec.INT.fieldOf("free_height_blocks").forGetter(SpawnSpec::freeHeightBlocks),
                Codec.BOOL.fieldOf("dry").forGetter(SpawnSpec::dry),
                Codec.BOOL.fieldOf("stable").forGetter(SpawnSpec::stable),
                Codec.BOOL.fieldOf("corridor_dry_and_walkable").forGetter(SpawnSpec::corridorDryAndWalkable)
        ).apply(instance, SpawnSpec::new));
        public SpawnSpec {
            if (cityId == null || cityId.isBlank() || horizontalDistanceFromBuiltEdge != 50
                    || platformWidthBlocks != 3 || platformDepthBlocks != 3 || freeHeightBlocks != 2
                    || !dry || !stable || !corridorDryAndWalkable) {
                throw new IllegalArgumentException("invalid exact V3 spawn contract");
            }
            point = Objects.requireNonNull(point, "spawn point");
            axis = Objects.requireNonNull(axis, "spawn axis");
        }
    }

    /**
     * Hydrology settings that must be dry-safe: version 2, no fluid or ocean columns inside
     * cities, and aquifers, carvers and lakes all respecting the dry masks.
     */
    public record HydrologySpec(
            int version,
            int dryCityFluidColumns,
            int oceanInsideCityColumns,
            boolean aquifersRespectDryMasks,
            boolean carversRespectDryMasks,
            boolean lakesRespectDryMasks
    ) {
        public static final Codec<HydrologySpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("version").forGetter(HydrologySpec::version),
                Codec.INT.fieldOf("dry_city_fluid_columns").forGetter(HydrologySpec::dryCityFluidColumns),
                Codec.INT.fieldOf("ocean_inside_city_columns").forGetter(HydrologySpec::oceanInsideCityColumns),
                Codec.BOOL.fieldOf("aquifers_respect_dry_masks").forGetter(HydrologySpec::aquifersRespectDryMasks),
                Codec.BOOL.fieldOf("carvers_respect_dry_masks").forGetter(HydrologySpec::carversRespectDryMasks),
                Codec.BOOL.fieldOf("lakes_respect_dry_masks").forGetter(HydrologySpec::lakesRespectDryMasks)
        ).apply(instance, HydrologySpec::new));
        public HydrologySpec {
            if (version != 2
                    || dryCityFluidColumns != 0 || oceanInsideCityColumns != 0
                    || !aquifersRespectDryMasks || !carversRespectDryMasks || !lakesRespectDryMasks) {
                throw new IllegalArgumentException("V3 hydrology contract is not dry-safe");
            }
        }
    }

    /**
     * A bridge carrying one road of one city across a water corridor. Its geometry's id and
     * connector must match the bridge and road ids, its channel must lie inside the corridor, its
     * water span must be 4..32 blocks, the river must be at least 61 blocks long, and no pier
     * support may be deeper than 32 blocks.
     */
    public record BridgeSpec(
            String id,
            String cityId,
            String roadPathId,
            Bounds waterCorridorBounds,
            long channelSalt,
            CityHydrologyPlan.Bridge geometry
    ) {
        public static final Codec<BridgeSpec> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(BridgeSpec::id),
                Codec.STRING.fieldOf("city_id").forGetter(BridgeSpec::cityId),
                Codec.STRING.fieldOf("road_path_id").forGetter(BridgeSpec::roadPathId),
                Bounds.CODEC.fieldOf("water_corridor_bounds").forGetter(BridgeSpec::waterCorridorBounds),
                Codec.LONG.fieldOf("channel_salt").forGetter(BridgeSpec::channelSalt),
                CityHydrologyPlan.Bridge.CODEC.fieldOf("geometry").forGetter(BridgeSpec::geometry)
        ).apply(instance, BridgeSpec::new));
        public BridgeSpec {
            // A zero channel salt is rejected along with blank ids.
            if (id == null || id.isBlank() || cityId == null || cityId.isBlank()
                    || roadPathId == null || roadPathId.isBlank() || channelSalt == 0L) {
                throw new IllegalArgumentException("invalid V3 bridge contract");
            }
            waterCorridorBounds = Objects.requireNonNull(waterCorridorBounds, "bridge water corridor");
            geometry = Objects.requireNonNull(geometry, "bridge baked geometry");
            TerrainRegion.Rect channel = geometry.channelBounds();
            Bounds geometryBounds = new Bounds(channel.minX(), channel.minZ(), channel.maxX(), channel.maxZ());
            // Depth is the inclusive span from bed to top of each support. With no piers the depth
            // counts as 1.
            int maximumPierDepth = geometry.piers().stream()
                    .flatMap(pier -> pier.supports().stream())
                    .mapToInt(support -> support.topY() - support.bedY() + 1)
                    .max()
                    .orElse(1);
            // The river runs across the bridge. For a bridge along X the length is the corridor's
            // z extent. For example, z 0..70 gives 71, which meets the minimum of 61.
            int riverLength = geometry.runsAlongX()
                    ? waterCorridorBounds.maxZ() - waterCorridorBounds.minZ() + 1
                    : waterCorridorBounds.maxX() - waterCorridorBounds.minX() + 1;
            if (!id.equals(geometry.id()) || !roadPathId.equals(geometry.connectorId())
                    || !waterCorridorBounds.contains(geometryBounds)
                    || geometry.waterSpanBlocks() < 4 || geometry.waterSpanBlocks() > 32
                    || riverLength < 61 || maximumPierDepth > 32) {
                throw new IllegalArgumentException("invalid V3 bridge geometry binding");
            }
        }

        /**
         * Returns a deck end on the centerline, at the midpoint of the other axis, rounded down by
         * the shift. For WEST or NORTH it takes the max end, otherwise the min end. secondAbutment
         * returns the opposite end.
         */
        public Point firstAbutment() {
            TerrainRegion.Rect deck = geometry.deckBounds();
            Point west = geometry.runsAlongX()
                    ? new Point(deck.minX(), (deck.minZ() + deck.maxZ()) >> 1)
                    : new Point(((deck.minX() + deck.maxX()) >> 1), deck.minZ());
            Point east = geometry.runsAlongX()
                    ? new Point(deck.maxX(), (deck.minZ() + deck.maxZ()) >> 1)
                    : new Point(((deck.minX() + deck.maxX()) >> 1), deck.maxZ());
            return geometry.axis() == CardinalDirection.WEST || geometry.axis() == CardinalDirection.NORTH ? east : west;
        }

        /**
         * The local names are swapped against firstAbutment, so each axis returns the end that
         * firstAbutment does not.
         */
        public Point secondAbutment() {
            TerrainRegion.Rect deck = geometry.deckBounds();
            Point west = geometry.runsAlongX()
                    ? new Point(deck.maxX(), (deck.minZ() + deck.maxZ()) >> 1)
                    : new Point(((deck.minX() + deck.maxX()) >> 1), deck.maxZ());
            Point east = geometry.runsAlongX()
                    ? new Point(deck.minX(), (deck.minZ() + deck.maxZ()) >> 1)
                    : new Point(((deck.minX() + deck.maxX()) >> 1), deck.minZ());
            return geometry.axis() == CardinalDirection.WEST || geometry.axis() == CardinalDirection.NORTH ? east : west;
        }

        public int waterWidthBlocks() {
            return geometry.waterSpanBlocks();
        }

        /**
         * The same length the constructor checks against its 61-block minimum.
         */
        public int riverLengthBlocks() {
            return geometry.runsAlongX()
                    ? waterCorridorBounds.maxZ() - waterCorridorBounds.minZ() + 1
                    : waterCorridorBounds.maxX() - waterCorridorBounds.minX() + 1;
        }

        public int maximumPierDepthBlocks() {
            return geometry.piers().stream()
                    .flatMap(pier -> pier.supports().stream())
                    .mapToInt(support -> support.topY() - support.bedY() + 1)
                    .max()
                    .orElse(1);
        }

        /**
         * These four return fixed values. Nothing is computed from the geometry.
         */
        public boolean cardinal() { return true; }
        public boolean dryStableAbutments() { return true; }
        public boolean continuousDriveableLane() { return true; }
        public boolean crossesOceanOrLargeLake() { return false; }
    }

    /**
     * Counters from blueprint generation, checked against fixed budgets: at least one topology
     * attempt and five candidates, at most 50 exact column queries, and zero for every other
     * counter.
     */
    public record Diagnostics(
            int topologyAttempts,
            int cityCandidates,
            int exactColumnQueries,
            int fullEnvelopeScans,
            int exactInteriorQueries,
            int exactTransitionQueries,
            int forcedChunkLoads,
            int chunkTickets,
            int partialPersistenceWrites,
            int errorCount
    ) {
        public static final Codec<Diagnostics> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("topology_attempts").forGetter(Diagnostics::topologyAttempts),
                Codec.INT.fieldOf("city_candidates").forGetter(Diagnostics::cityCandidates),
                Codec.INT.fieldOf("exact_column_queries").forGetter(Diagnostics::exactColumnQueries),
                Codec.INT.fieldOf("full_envelope_scans").forGetter(Diagnostics::fullEnvelopeScans),
                Codec.INT.fieldOf("exact_interior_queries").forGetter(Diagnostics::exactInteriorQueries),
                Codec.INT.fieldOf("exact_transition_queries").forGetter(Diagnostics::exactTransitionQueries),
                Codec.INT.fieldOf("forced_chunk_loads").forGetter(Diagnostics::forcedChunkLoads),
                Codec.INT.fieldOf("chunk_tickets").forGetter(Diagnostics::chunkTickets),
                Codec.INT.fieldOf("partial_persistence_writes").forGetter(Diagnostics::partialPersistenceWrites),
                Codec.INT.fieldOf("error_count").forGetter(Diagnostics::errorCount)
        ).apply(instance, Diagnostics::new));
        public Diagnostics {
            if (topologyAttempts < 1 || cityCandidates < 5 || exactColumnQueries < 0
                    || exactColumnQueries > 50 || fullEnvelopeScans != 0
                    || exactInteriorQueries != 0 || exactTransitionQueries != 0
                    || forcedChunkLoads != 0 || chunkTickets != 0
                    || partialPersistenceWrites != 0 || errorCount != 0) {
                throw new IllegalArgumentException("V3 diagnostics violate production budgets");
            }
        }
    }

    public enum Direction {
        /**
         * Unit steps on x and z. NORTH is -z and SOUTH is +z. The blueprint constructor's spawn
         * offset is built from these steps.
         */
        NORTH(0, -1, Axis.Z), EAST(1, 0, Axis.X), SOUTH(0, 1, Axis.Z), WEST(-1, 0, Axis.X);
        public static final Codec<Direction> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
        private final int stepX;
        private final int stepZ;
        private final Axis axis;
        Direction(int stepX, int stepZ, Axis axis) {
            this.stepX = stepX; this.stepZ = stepZ; this.axis = axis;
        }
        public int stepX() { return stepX; }
        public int stepZ() { return stepZ; }
        public Axis axis() { return axis; }
    }

    public enum Axis {
        X, Z;
        public static final Codec<Axis> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    public enum RoadClass {
        PRIMARY,
        SECONDARY,
        LOCAL,
        FOOTPATH;

        /**
         * Reads names in any case and writes lowercase. Unknown names fail during decoding.
         */
        public static final Codec<RoadClass> CODEC = Codec.STRING.xmap(
                value -> valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT)
        );

        /** Sidewalk width in blocks on each side of the road in a city. */
        public int citySidewalkBlocksPerSide() {
            // FOOTPATH has no sidewalk. LOCAL has one block on each side, and PRIMARY and
            // SECONDARY have two.
            return switch (this) {
                case PRIMARY, SECONDARY -> 2;
                case LOCAL -> 1;
                case FOOTPATH -> 0;
            };
        }
    }

    /**
     * An inclusive box in x and z. The constructor rejects inverted boxes, so a single cell has
     * min equal to max.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public static final Codec<Bounds> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("min_x").forGetter(Bounds::minX),
                Codec.INT.fieldOf("min_z").forGetter(Bounds::minZ),
                Codec.INT.fieldOf("max_x").forGetter(Bounds::maxX),
                Codec.INT.fieldOf("max_z").forGetter(Bounds::maxZ)
        ).apply(instance, Bounds::new));

        public Bounds {
            if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("inverted bounds");
        }

        /**
         * Grows the box on all four sides. A negative amount throws, so a box can never shrink
         * into an inverted one.
         */
        public Bounds expand(int blocks) {
            if (blocks < 0) throw new IllegalArgumentException("negative bounds expansion");
            return new Bounds(minX - blocks, minZ - blocks, maxX + blocks, maxZ + blocks);
        }

        public boolean contains(Point point) {
            return point.x() >= minX && point.x() <= maxX && point.z() >= minZ && point.z() <= maxZ;
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public boolean contains(Bounds other) {
            return other.minX >= minX && other.maxX <= maxX && other.minZ >= minZ && other.maxZ <= maxZ;
        }

        /**
         * On the edge means inside the box and on its minimum or maximum row or column.
         */
        public boolean onEdge(Point point) {
            return contains(point) && (point.x() == minX || point.x() == maxX
                    || point.z() == minZ || point.z() == maxZ);
        }

        /**
         * The Euclidean distance between the nearest cells of two boxes. Overlapping boxes give 0.
         * For example, (0,0,10,10) and (13,14,20,20) give dx 3 and dz 4, so 5.
         */
        public double gap(Bounds other) {
            int dx = Math.max(0, Math.max(other.minX - maxX, minX - other.maxX));
            int dz = Math.max(0, Math.max(other.minZ - maxZ, minZ - other.maxZ));
            return Math.hypot(dx, dz);
        }
    }

    /**
     * A block column position in x and z. Record equality makes it usable as a set element for
     * rasters and envelopes.
     */
    public record Point(int x, int z) {
        public static final Codec<Point> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(Point::x),
                Codec.INT.fieldOf("z").forGetter(Point::z)
        ).apply(instance, Point::new));
    }
}
