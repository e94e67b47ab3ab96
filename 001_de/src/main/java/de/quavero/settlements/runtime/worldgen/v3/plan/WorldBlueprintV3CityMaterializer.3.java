package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.network.C3RegionalRoleSchedule;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalRouteAnchor;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Validates persisted current-v8 blueprints for replay. It checks that each FINAL CitySpec, its
 * replay materialization and its primary trader outpost agree with the sealed regional plans and
 * the hashes recorded in them.
 */
public final class WorldBlueprintV3CityMaterializer {
    /**
     * Folded into every template hash; changing it changes every expected template hash.
     */
    private static final int C3_GATEWAY_HORIZONTAL_BLOCKS = 48;

    /**
     * Binds a regional location to its zone, its index within that zone's location list and its
     * local-layout evidence.
     */
    private record V8RegionalReplayAuthority(
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.Location location,
            LocalLayoutEvidence evidence) {

        /**
         * Rejects missing parts and negative ordinals so later hash and schedule lookups never see
         * them.
         */
        private V8RegionalReplayAuthority {
            zone = Objects.requireNonNull(zone, "v8 replay regional zone");
            location = Objects.requireNonNull(location, "v8 replay regional location");
            evidence = Objects.requireNonNull(evidence, "v8 replay regional evidence");
            if (ordinal < 0) {
                throw new IllegalArgumentException("negative v8 regional location ordinal");
            }
        }
    }

    /**
     * Checks that a primary trader outpost agrees with the FINAL CitySpec of its owner and of its
     * outpost city. It accepts exactly one trader in the outpost city and a vehicle-eligible road
     * edge whose gap equals the bounds gap. Argument failures throw IllegalArgumentException.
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
        // Geometry is checked only after every identity and receipt field has matched.
        WorldBlueprintV3.requirePrimaryTraderOutpostGeometry(
                owner, outpostCity, startSpawn, outpost);
    }

    private static void requireCurrentV8PrimaryTraderOutpostReplayBinding(
            WorldBlueprintV3.PrimaryTraderOutpostSpec outpost,
            WorldBlueprintV3.CityMaterializationSpec materialization,
            WorldBlueprintV3CityReplayPayload payload,
            V8RegionalReplayAuthority regional) {
        RegionalSettlementPlan.Location location = regional.location();
        LocalLayoutEvidence evidence = regional.evidence();
        LocalEnvelopeCertificate certificate = location.localEnvelopeCertificate().orElseThrow();
        // Ties the outpost to its replay data. The ordinal must equal the location's position in
        // its zone. The hydrology receipt must equal the envelope certificate hash. Terrain,
        // build-metadata and road-edge receipts must equal hashes recomputed from the payload. The
        // orElseThrow calls throw NoSuchElementException when the location lacks that part.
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
     * Only the outpost-city id, a non-negative build index and a non-blank dimension id are
     * checked; no geometry or receipts.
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

    private static Map<String, V8RegionalReplayAuthority> requireCurrentV8RegionalFleet(
            WorldBlueprintV3 persisted) {
        List<RegionalSettlementPlan> regionalPlans = persisted.regionalPlans();
        List<MacroZone> progression = MacroZone.progressionOrder();
        // Plans must match MacroZone.progressionOrder() element by element, not just as a set. The
        // message's "five" assumes that order has five zones.
        if (regionalPlans.size() != progression.size()
                || !regionalPlans.stream().map(RegionalSettlementPlan::zone).toList()
                        .equals(progression)) {
            throw new IllegalStateException(
                    "current-v8 replay requires five ordered regional plans");
        }
        LinkedHashMap<String, V8RegionalReplayAuthority> authorities = new LinkedHashMap<>();
        for (RegionalSettlementPlan plan : regionalPlans) {
            // Every plan must be version 5, carry the blueprint's own world seed and be sealed.
            // Any single failure rejects the whole replay.
            if (plan.planVersion() != 5
                    || plan.worldSeed() != persisted.worldSeed()
                    || !plan.sealed()) {
                throw new IllegalStateException(
                        "current-v8 replay regional plan is not the sealed current authority: "
                                + plan.zone());
            }
            for (int ordinal = 0; ordinal < plan.locations().size(); ordinal++) {
                RegionalSettlementPlan.Location location = plan.locations().get(ordinal);
                // Missing evidence is reported before the sealed check, so an unsealed location
                // without evidence fails with the evidence message.
                LocalLayoutEvidence evidence = location.localLayoutEvidence().orElseThrow(() ->
                        new IllegalStateException(
                                "current-v8 replay location lacks local-layout evidence: "
                                        + location.id()));
                if (!location.sealed()) {
                    throw new IllegalStateException(
                            "current-v8 replay location is not fully sealed: " + location.id());
                }
                // Ordinal is the index inside the zone's location list, and it is what the
                // template hash and outpost schedule use. Ids must be unique across all zones, not
                // only within one plan.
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
        // Comparing the set size to the list size catches a repeated FINAL city id. The set
        // equality then demands exactly one regional location per city and no leftovers on either
        // side.
        if (cityIds.size() != persisted.cities().size() || !authorities.keySet().equals(cityIds)) {
            throw new IllegalStateException(
                    "current-v8 replay regional locations and FINAL cities are not bijective");
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified. The zone
        // and ordinal order of the LinkedHashMap is kept only inside each authority record, not in
        // the map.
        return Map.copyOf(authorities);
    }

    /**
     * Ids, city UUIDs and settlement UUIDs must be unique across the whole list. Trader UUIDs are
     * checked only for entries that have a trader. A null entry throws NullPointerException.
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
     * Checks one FINAL city and its replay materialization against its sealed regional location,
     * field by field. Any mismatch throws with every compared value in the message. Envelope and
     * gateway road heights are checked only after all field checks pass.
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
        // Gateway world point is centre plus the gateway's relative offset, e.g. centre x 100 and
        // offset -24 give 76. addExact throws on overflow.
        WorldBlueprintV3.Point expectedGatewayPoint = new WorldBlueprintV3.Point(
                Math.addExact(location.center().x(), exactGateway.relativePoint().x()),
                Math.addExact(location.center().z(), exactGateway.relativePoint().z()));
        // Exhaustive switch over the gateway's direction. A new constant there will not compile
        // until it is mapped here.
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
        // A HAMLET with a PRIMARY trader at the scheduled outpost ordinal is sized TOWN instead of
        // OUTPOST. The size feeds the deterministic settlement id, so a wrong size also fails the
        // id check.
        boolean primaryTraderOutpost = C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(
                        5, regional.zone(), regional.ordinal())
                && location.role() == RegionalSettlementPlan.LocationRole.HAMLET
                && location.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY;
        // CAPITAL maps to CITY, HAMLET to OUTPOST, and every other role to TOWN, except for the
        // primary outpost case above.
        SettlementSize expectedSize = primaryTraderOutpost ? SettlementSize.TOWN : switch (location.role()) {
            case CAPITAL -> SettlementSize.CITY;
            case TRADER_TOWN, SMALL_TOWN, VILLAGE -> SettlementSize.TOWN;
            case HAMLET -> SettlementSize.OUTPOST;
        };
        UUID expectedSettlementId = SettlementPlan.deterministicId(
                evidence.layoutSeed(), expectedSize);
        WorldBlueprintV3.Point expectedOrigin = new WorldBlueprintV3.Point(
                Math.addExact(location.center().x(), evidence.worldOriginOffset().x()),
                Math.addExact(location.center().z(), evidence.worldOriginOffset().z()));
        String planHash = settlementPlanHash(settlement);
        String expectedRoleNote = "C3 local layout role=" + location.role().serializedName();
        int layoutVariantOrdinal = currentV8LayoutVariantOrdinal(
                evidence.layoutVariant(), location, districtCount, primaryTraderOutpost);
        // Computed even when the ordinal is -1; the negative-ordinal check below still rejects
        // that city.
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
        // Runs only after all field checks above have passed.
        requireC3LocalPlaceEnvelope(location, payload.terrainRegions());
        requirePersistedC3GatewayRoadHeights(
                city.id(), city.roadGraph(), city.roadGraph(), routeAnchor.naturalFirstAirY());
    }

    /**
     * Returns 0 for the exact base path and N for base + "/fallback_N" with N in 1..31. Anything
     * else returns -1, which the caller treats as a mismatch. Example:
     * "c3/primary_trader_outpost/plots_6/districts_2" gives 0, and the same path plus
     * "/fallback_3" gives 3.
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
            // Integer.parseInt also accepts leading zeros and a leading '+' sign, so "fallback_03"
            // and "fallback_+3" both give 3.
            int ordinal = Integer.parseInt(actual.substring(fallback.length()));
            return ordinal >= 1 && ordinal <= 31 ? ordinal : -1;
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }

    /**
     * Recomputes the template hash from a pipe-joined string. Field order, separators, field set
     * and the UTF-8 encoding all feed the SHA-256, so changing any of them changes every expected
     * hash and all sealed evidence stops matching.
     */
    private static String currentV8TemplateHash(
            long worldSeed,
            V8RegionalReplayAuthority regional,
            int layoutVariantOrdinal,
            WorldBlueprintV3.CitySpec city) {
        RegionalSettlementPlan.Location location = regional.location();
        LocalLayoutEvidence evidence = regional.evidence();
        LocalPlaceGateway gateway = location.gateway().orElseThrow();
        // Only a START_FOREST capital hashes true here.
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
     * Rebuilds the city's road graph in the local frame the regional evidence was hashed in. Every
     * centre-line point is shifted by the location centre, e.g. point (130, -40) with centre (100,
     * -50) becomes (30, 10). subtractExact throws ArithmeticException on overflow instead of
     * wrapping.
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
        // Hashes the codec's canonical bytes, so field order inside the graph is fixed by the
        // codec, not by the list built above.
        return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(
                WorldBlueprintV3.RoadGraphSpec.CODEC, local));
    }
}
