package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {

    /**
     * Route source for primary outpost roads. Callers may pass null to route uncached.
     */
    @FunctionalInterface
    private interface PrimaryRoadRouteLookup {
        RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView grid,
                WorldBlueprintV3.EntranceSpec source,
                WorldBlueprintV3.EntranceSpec target,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier forcedTier);
    }

    private record V8BroadPrefixAttempt(
            List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // A broad prefix needs at least two placements and a coverage witness floor from 2 up
            // to the placement count. Otherwise there is no owner/outpost interval to cover.
            if (placements.size() < 2 || coverageWitnessFloor < 2 || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    private static final class MinimumPrefixMissing extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        private IllegalStateException externalFailure() {
            // Valid ordinals are 0 to 6. The external failure is a plain IllegalStateException
            // with the same message, so the private subtype never escapes.
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {}

    /**
     * Seals the primary coarse capacity of a zone. The routing workspace is
     * released unless it was handed over to the returned preparation.
     */
    static C3V7Preparation.LazyReady prepareV8(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets) {
        // Ownership flag for the routing workspace. It turns true only after the ready result is
        // built, so every throw on the way out releases the workspace in the finally block.
        boolean transferredWorkspace = false;
        try {
            Objects.requireNonNull(grid, "C3 v8 cheap-capacity grid");
            Objects.requireNonNull(assets, "C3 v8 cheap-capacity assets");
            if (grid.worldSeed() != worldSeed) {
                throw new IllegalArgumentException("C3 v8 cheap-capacity grid seed drifted");
            }
            var primitive = requireV8PrimitiveAuthority(grid, routingGrid);
            // The revision is read before selection so a change made during selection can be
            // detected afterwards.
            long routingRevision = routingGrid.routingAuthorityRevision();
            if (routingRevision < 0L) {
                throw new IllegalArgumentException("C3 v8 cheap-capacity routing revision is negative");
            }
            var completeVariants = completeV8AuthoredVariants(worldSeed, grid.zone(), assets);
            int routingStep = routingGrid.gridStepBlocks();
            var completeStencils = lazySupportStencils(completeVariants, routingStep);
            // Every variant was planned eagerly above, so all loaded flags start true.
            boolean[] authoredVariantsLoaded = new boolean[completeVariants.size()];
            Arrays.fill(authoredVariantsLoaded, true);
            // Owner and coverage cells are separate copies of the same grid cells and are passed
            // separately below.
            List<DynamicRegionalPlanner.UsableCell> ownerCells = List.copyOf(grid.cells());
            List<DynamicRegionalPlanner.UsableCell> coverageCells = List.copyOf(grid.cells());
            Set<RegionalSettlementPlan.Point> dryPoints = ownerCells.stream()
                    .map(DynamicRegionalPlanner.UsableCell::point)
                    .collect(Collectors.toUnmodifiableSet());
            // A zone with fewer usable cells than required locations is rejected before any
            // placement search.
            int requiredLocations = C3RegionalRoleSchedule.minimumTarget(5, grid.zone());
            if (ownerCells.size() < requiredLocations) {
                throw new C3V7Preparation.ZoneCapacityUnavailableException(grid.zone(), requiredLocations,
                        "owner_cells=" + ownerCells.size());
            }
            // Selection gets mutable copies. The complete variant and stencil lists handed to the
            // preparation stay as planned.
            var mutableVariants = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(
                    completeVariants);
            var mutableStencils = new ArrayList<List<CoarseStencil>>(completeStencils);
            V8BroadPrefixAttempt primaryAttempt;
            try {
                primaryAttempt = selectBroadPlacements(C3V7Preparation.Trigger.PRIMARY_COARSE_READY,
                        requiredLocations, worldSeed, grid, coverageCells, dryPoints, routingGrid, assets,
                        mutableVariants, mutableStencils, authoredVariantsLoaded, routingStep, routingStep,
                        BroadStencilMode.SUPPORT_REQUIRED);
            } catch (MinimumPrefixMissing missing) {
                // The revision is checked even when no prefix was found. A routing change then
                // surfaces as planning-unknown rather than as missing zone capacity.
                requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
                throw new C3V7Preparation.ZoneCapacityUnavailableException(grid.zone(), requiredLocations,
                        missing.getMessage());
            }
            var primaryPrefix = primaryAttempt.placements();
            int capacityLocations = primaryPrefix.size();
            int coverageWitnessFloor = primaryAttempt.coverageWitnessFloor();
            // Capacity must lie between the required count and 15, the number of total ordinals.
            // The witness floor must lie between the required count and the capacity.
            if (capacityLocations < requiredLocations || capacityLocations > 15
                    || coverageWitnessFloor < requiredLocations || coverageWitnessFloor > capacityLocations) {
                throw new C3V7Preparation.ZoneCapacityUnavailableException(grid.zone(), requiredLocations,
                        "canonical_prefix=" + capacityLocations + ";coverage_witness_floor=" + coverageWitnessFloor);
            }
            requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> primaryTemplates = primaryPrefix.stream()
                    .map(BroadPlacement::template).toList();
            List<RegionalSettlementPlan.Point> primaryAnchors = primaryPrefix.stream()
                    .map(BroadPlacement::anchor).toList();
            int[] primaryOwnerIndexes = primaryOwnerIndexes(ownerCells, primaryAnchors);
            int[] primaryCandidateIds = primaryCandidateIds(ownerCells, completeVariants, primaryPrefix,
                    primaryOwnerIndexes, primaryAttempt.primaryOutpost());
            // The site grid step is always 256 here, so 10 coverage cells give 10 * 256 * 256 =
            // 655,360 blocks. multiplyExact throws ArithmeticException on overflow instead of
            // wrapping.
            long usableAreaBlocks = Math.multiplyExact(coverageCells.size(),
                    Math.multiplyExact((long) grid.gridStepBlocks(), grid.gridStepBlocks()));
            String inputFingerprint = v8CapacityInputFingerprint(worldSeed, grid, routingRevision, completeVariants);
            var preparation = new LazyPreparation(C3V7Preparation.Trigger.PRIMARY_COARSE_READY, 5,
                    requiredLocations, coverageWitnessFloor, capacityLocations, inputFingerprint, worldSeed, grid,
                    routingGrid, assets, completeVariants, completeStencils, authoredVariantsLoaded, routingStep,
                    routingStep, primitive, null, null, primaryTemplates, primaryAnchors, ownerCells,
                    primaryOwnerIndexes, primaryCandidateIds, coverageCells, true, null);
            var capacity = new C3V7Preparation.ZoneCapacity(2, worldSeed, grid.zone(),
                    inputFingerprint, requiredLocations, coverageWitnessFloor, capacityLocations, usableAreaBlocks);
            var result = new C3V7Preparation.LazyReady(C3V7Preparation.Trigger.PRIMARY_COARSE_READY,
                    preparation, capacity);
            transferredWorkspace = true;
            return result;
        } finally {
            if (!transferredWorkspace && routingGrid instanceof PrimitiveRoutingComponentAuthority primitive) {
                primitive.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /** Requires the monotone primitive routing authority on a 256-block site grid. */
    private static PrimitiveRoutingComponentAuthority requireV8PrimitiveAuthority(
            DynamicRegionalPlanner.ZoneGrid cells,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(routingGrid, "C3 v8 cheap-capacity routing grid");
        // The routing step must divide the 256-block site step. 64 or 128 pass, while 96 is
        // rejected.
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitive)
                || !(routingGrid instanceof RegionalGridRoutePlanner.MonotoneUndirectedRoutingGridView)
                || cells.gridStepBlocks() != 256
                || cells.gridStepBlocks() % routingGrid.gridStepBlocks() != 0) {
            throw new IllegalArgumentException(
                    "C3 v8 cheap capacity requires the monotone primitive analytical authority");
        }
        return primitive;
    }

    /** Fails as planning-unknown when the routing authority revision has changed. */
    static void requireUnchangedV8RoutingAuthority(long before, long after) {
        // Any difference fails, including a larger revision.
        if (after != before) {
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=capacity-witness-routing-authority-changed");
        }
    }

    /** Plans the authored variants for all 15 total ordinals of the zone. */
    private static List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeV8AuthoredVariants(
            long worldSeed,
            MacroZone zone,
            RuntimeAssetCatalog.Snapshot assets) {
        var result = new ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>(15);
        // Each total ordinal 0 to 14 is planned either as a primary trader outpost or through its
        // normal ordinal, which fixes its role and trader role.
        for (int total = 0; total < 15; total++) {
            if (C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(5, zone, total)) {
                result.add(List.copyOf(C3LocalPlaceTemplatePlanner.planPrimaryTraderOutpostVariants(
                        worldSeed, zone, total, assets)));
            } else {
                int normalOrdinal = C3RegionalRoleSchedule.normalOrdinal(5, zone, total);
                result.add(List.copyOf(C3LocalPlaceTemplatePlanner.planVariants(
                        worldSeed, zone, total,
                        C3RegionalRoleSchedule.role(5, zone, normalOrdinal),
                        C3RegionalRoleSchedule.traderRole(5, zone, normalOrdinal),
                        assets)));
            }
        }
        return List.copyOf(result);
    }

    private static PrimaryOutpostProposal primaryOutpostProposal(
            long worldSeed,
            MacroZone zone,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            PrimaryRoadRouteLookup primaryRoadRoutes,
            int cityCandidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate city,
            RegionalSettlementPlan.Point cityAnchor,
            int outpostCandidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            RegionalSettlementPlan.Point outpostAnchor,
            WorldBlueprintV3.Direction roadsideDirection,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectedTier) {
        // Only the ordinal-0 city with no trader role can pair with a primary trader outpost. Null
        // means no proposal for this pair, not an error.
        if (city.identity().ordinal() != 0
                || city.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE
                || !C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(outpostTemplate)) {
            return null;
        }
        var cityBounds = primaryTranslatedBounds(city.builtBounds(), cityAnchor);
        var outpostBounds = primaryTranslatedBounds(outpostTemplate.builtBounds(), outpostAnchor);
        int exactDistance = C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                cityBounds, outpostBounds);
        // The pair is dropped unless the bounds gap equals the exact horizontal distance and that
        // distance is legal.
        if (cityBounds.gap(outpostBounds) != exactDistance
                || !C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)) {
            return null;
        }
        var cityAuthored = primaryCityTraderGateway(city, cityAnchor);
        if (cityAuthored == null) {
            return null;
        }
        var cityGateway = primaryTranslatedEntrance(city.materializerGateway(), cityAnchor);
        var outpostGateway = primaryTranslatedEntrance(outpostTemplate.materializerGateway(), outpostAnchor);
        var outpostEnvelope = outpostTemplate.envelope().at(outpostAnchor.x(), outpostAnchor.z());
        // Only START_FOREST proposals carry a spawn portal and corridor.
        var startGatewayPortal = zone == MacroZone.START_FOREST
                ? Optional.of(cityGateway)
                : Optional.<WorldBlueprintV3.EntranceSpec>empty();
        var startCorridor = zone == MacroZone.START_FOREST
                ? Optional.of(primarySpawnCorridor(cityGateway))
                : Optional.<LocalPlaceEnvelope.PlacedEnvelope>empty();
        var includedEdge = new ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate>();
        var includedRoad = new ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate>();
        var geometries = new HashMap<String, PrimaryOutpostGeometry>();
        var authoredIdentities = new HashSet<WorldBlueprintV3.EntranceSpec>();
        // The authored gateway counts as a separate candidate only when it differs from the
        // materializer gateway. Its identity is recorded even when the tier filter skips it, so an
        // identical roadside gate is not added twice.
        if (!cityAuthored.equals(cityGateway)) {
            if (selectedTier == null
                    || selectedTier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE) {
                addPrimaryOutpostGatewayCandidate(routingGrid, primaryRoadRoutes,
                        cityCandidateId, outpostCandidateId, cityBounds, outpostAnchor,
                        outpostTemplate, outpostBounds, outpostEnvelope, cityAuthored,
                        outpostGateway, WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE,
                        "authored", includedEdge, geometries);
            }
            authoredIdentities.add(cityAuthored);
        }
        var roadside = primaryRoadsideTraderGateway(cityBounds, outpostBounds,
                roadsideDirection, routingGrid.gridStepBlocks());
        // add returns false for a duplicate, so a roadside gate equal to the authored one is
        // skipped.
        if ((selectedTier == null
                || selectedTier == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE)
                && !roadside.equals(cityGateway) && authoredIdentities.add(roadside)) {
            addPrimaryOutpostGatewayCandidate(routingGrid, primaryRoadRoutes,
                    cityCandidateId, outpostCandidateId, cityBounds, outpostAnchor,
                    outpostTemplate, outpostBounds, outpostEnvelope, roadside, outpostGateway,
                    WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE,
                    roadsideDirection.name().toLowerCase(Locale.ROOT),
                    includedRoad, geometries);
        }
        // Unsigned formatting keeps ids non-negative as text, so -1 becomes "4294967295".
        var proposal = new C3PrimaryTraderGatewayPlanner.CityProposal(
                Integer.toUnsignedString(cityCandidateId), zone, cityBounds,
                startGatewayPortal, startCorridor, includedEdge, includedRoad);
        var included = C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal);
        if (included.isEmpty()) {
            return null;
        }
        var includedGeometries = new HashMap<String, PrimaryOutpostGeometry>();
        // Every ranked candidate must have geometry recorded under its id. An id that was never
        // added fails requireNonNull.
        for (var candidate : included) {
            includedGeometries.put(candidate.candidateId(), Objects.requireNonNull(
                    geometries.get(candidate.candidateId()), "primary outpost ranked geometry"));
        }
        return new PrimaryOutpostProposal(proposal, includedGeometries);
    }

    private static void addPrimaryOutpostGatewayCandidate(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            PrimaryRoadRouteLookup primaryRoadRoutes,
            int cityCandidateId,
            int outpostCandidateId,
            WorldBlueprintV3.Bounds cityBounds,
            RegionalSettlementPlan.Point outpostAnchor,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            WorldBlueprintV3.Bounds outpostBounds,
            LocalPlaceEnvelope.PlacedEnvelope outpostEnvelope,
            WorldBlueprintV3.EntranceSpec cityGateway,
            WorldBlueprintV3.EntranceSpec outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier,
            String suffix,
            ArrayList<C3PrimaryTraderGatewayPlanner.GatewayCandidate> candidatesByTier,
            HashMap<String, PrimaryOutpostGeometry> geometries) {
        // With no lookup supplied, each route is computed uncached.
        var route = primaryRoadRoutes == null
                ? uncachedPrimaryRoadRoute(
                        routingGrid, cityGateway, outpostGateway, tier)
                : primaryRoadRoutes.route(
                        routingGrid, cityGateway, outpostGateway, tier);
        // Without a route the candidate is left out and nothing is recorded.
        if (route == null) {
            return;
        }
        var relativeRoad = primaryRoadEnvelope(route.centerLine(), outpostAnchor);
        // The id is the pair id plus the suffix, either "authored" or the lowercased direction
        // such as "-north". The same id overwrites an earlier geometry.
        var candidateId = primaryOutpostCandidateId(cityCandidateId, outpostCandidateId)
                + "-" + suffix;
        var transfer = new C3PrimaryTraderGatewayPlanner.GatewayCandidate(
                candidateId, cityGateway, outpostBounds, outpostEnvelope,
                relativeRoad.at(outpostAnchor.x(), outpostAnchor.z()), true);
        var geometry = new PrimaryOutpostGeometry(
                tier, cityGateway, outpostTemplate.gateway(), outpostBounds,
                outpostTemplate.envelope(), relativeRoad, route,
                C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                        cityBounds, outpostBounds));
        geometries.put(candidateId, geometry);
        candidatesByTier.add(transfer);
    }

    private static WorldBlueprintV3.EntranceSpec primaryRoadsideTraderGateway(
            WorldBlueprintV3.Bounds cityBounds,
            WorldBlueprintV3.Bounds outpostBounds,
            WorldBlueprintV3.Direction preferredDirection,
            int routingStep) {
        if (routingStep <= 0) {
            throw new IllegalArgumentException("primary outpost roadside routing step must be positive");
        }
        // Summing in long avoids int overflow, and division truncates toward zero. For minX -3 and
        // maxX 0 the target is -1. toIntExact throws if the midpoint does not fit in an int.
        int targetX = Math.toIntExact(
                ((long) outpostBounds.minX() + outpostBounds.maxX()) / 2L);
        int targetZ = Math.toIntExact(
                ((long) outpostBounds.minZ() + outpostBounds.maxZ()) / 2L);
        // The outpost center is clamped onto the chosen city edge. For city x 0..100 and target x
        // 150, a NORTH gate sits at x 100 on minZ.
        var center = switch (preferredDirection) {
            case NORTH -> new WorldBlueprintV3.Point(Math.max(cityBounds.minX(), Math.min(cityBounds.maxX(), targetX)), cityBounds.minZ());
            case SOUTH -> new WorldBlueprintV3.Point(Math.max(cityBounds.minX(), Math.min(cityBounds.maxX(), targetX)), cityBounds.maxZ());
            case EAST -> new WorldBlueprintV3.Point(cityBounds.maxX(), Math.max(cityBounds.minZ(), Math.min(cityBounds.maxZ(), targetZ)));
            case WEST -> new WorldBlueprintV3.Point(cityBounds.minX(), Math.max(cityBounds.minZ(), Math.min(cityBounds.maxZ(), targetZ)));
        };
        // The returned entrance uses the point from primaryGridPort at the routing step, not the
        // raw clamped center.
        var gate = primaryGridPort(
                new WorldBlueprintV3.EntranceSpec(center, preferredDirection,
                        preferredDirection.axis()), routingStep);
        return new WorldBlueprintV3.EntranceSpec(gate, preferredDirection, preferredDirection.axis());
    }
}
