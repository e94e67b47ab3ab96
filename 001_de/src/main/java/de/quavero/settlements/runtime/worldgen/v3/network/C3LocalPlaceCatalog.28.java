package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

public final class C3LocalPlaceCatalog {
    /**
     * Probe order for the city-to-outpost gap. Because the visited set keeps only the first hit
     * for an anchor, this order decides which direction a shared anchor is recorded under. Each
     * direction probes at most 8 gaps × 3 laterals = 24 anchors, and each anchor then becomes one
     * descriptor per selection tier.
     */
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE = {
        64, 72, 80, 50, 56, 88, 96, 100
    };
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE = {
        0, -16, 16
    };

    private final MacroZone zone;

    private record V8PrimaryOutpostCandidate(
            int variantOrdinal,
            int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // The child index must fit in 0 to 255, and the variant ordinal must not be negative.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException(
                        "v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8PrimaryOutpostCandidateCache(
            long routingRevision,
            List<V8PrimaryOutpostCandidate> candidates) {
        private V8PrimaryOutpostCandidateCache {
            // The cached list is copied, so later changes to the source list do not alter the
            // cache.
            candidates = List.copyOf(Objects.requireNonNull(candidates,
                    "v8 primary outpost cached candidates"));
        }
    }

    private record V8BroadPrefixAttempt(
            List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(
                    placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // A prefix must hold at least the city and its outpost, and the witness floor must lie
            // between 2 and the placement count.
            if (placements.size() < 2
                    || coverageWitnessFloor < 2
                    || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException(
                        "v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    /**
     * Single-use permit. It is granted at most once, and only for a 15-placement request whose
     * witness floor is -1. Every later call returns false.
     */
    static final class V8CoverageRepairPermit {
        private boolean available = true;

        boolean tryAcquire(int placementCount, int coverageWitnessFloor) {
            if (!available
                    || placementCount != 15
                    || coverageWitnessFloor != -1) {
                return false;
            }
            available = false;
            return true;
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    private static V8BroadPrefixAttempt selectBroadPlacements(
            C3V7Preparation.Trigger trigger,
            int requiredCount,
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode) {
        // This entry point accepts only the primary-coarse trigger, a required count of exactly 2
        // that matches the role schedule minimum for the zone, support-required stencils, and
        // fully loaded authored variants. Anything else is rejected.
        if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                || requiredCount != C3RegionalRoleSchedule.minimumTarget(5, grid.zone())
                || requiredCount != 2
                || broadStencilMode != BroadStencilMode.SUPPORT_REQUIRED
                || !LazyPreparation.allAuthoredVariantsLoaded(authoredVariantsLoaded)) {
            throw new IllegalArgumentException(
                    "invalid C3 v8 owner/outpost broad-prefix authority");
        }
        // Cities come from ordinal 0. An empty partition fails immediately with a missing-prefix
        // error for that ordinal.
        List<MinimumPrefixCandidate> cityPartition = v8BroadPartition(
                0, usable, dryPoints, routingGrid, scheduledVariants, scheduledStencils);
        if (cityPartition.isEmpty()) {
            throw minimumPrefixMissing(grid.zone(), 0);
        }
        List<Integer> cityOrder = rankMinimumPrefixCandidates(
                0, cityPartition,
                IntStream.range(0, cityPartition.size()).boxed().toList(), List.of(),
                grid, usable, routingGrid);
        List<List<MinimumPrefixCandidate>> prebuiltBroadPartitions =
                prebuildV8BroadPartitions(
                        usable, dryPoints, routingGrid,
                        scheduledVariants, scheduledStencils);
        List<List<LocalPlaceEnvelope.PlacedEnvelope>>
                prebuiltBroadEnvelopes = prebuiltBroadPartitions.stream()
                .map(partition -> partition.stream()
                        .map(MinimumPrefixCandidate::placedEnvelope)
                        .toList())
                .toList();
        V8CoverageGapIndex coverageGapIndex =
                v8CoverageGapIndex(prebuiltBroadEnvelopes);
        V8CoverageDistanceIndex coverageDistanceIndex =
                v8CoverageDistanceIndex(usable);
        V8BroadRoutingAdjacency broadRoutingAdjacency =
                v8BroadRoutingAdjacency(usable, routingGrid);
        // One slot per city index. A null slot means the outposts were never cached, or were
        // dropped to respect the 256 total.
        ArrayList<V8PrimaryOutpostCandidateCache> outpostCandidatesByCity =
                new ArrayList<>(Collections.nCopies(cityPartition.size(), null));
        PrimaryRoadRouteMemo primaryRoadRouteMemo =
                new PrimaryRoadRouteMemo(routingGrid);
        int cachedOutpostCandidateCount = 0;
        V8BroadPrefixAttempt best = null;
        boolean sawRoutedOutpost = false;
        boolean coverageSetAcceleratorAvailable = true;
        coverageSetAcceleratorAvailable = false;
        MinimumPrefixCandidate exactFallbackCity = null;
        V8PrimaryOutpostCandidate exactFallbackOutpost = null;
        long exactFallbackRoutingRevision = -1;
        Optional<V8CoverageMaskIndex> exactCoverageMaskIndex = Optional.empty();
        // One permit per selector pass, so each pass gets its own single repair.
        V8CoverageRepairPermit[] coverageRepairPermits = new V8CoverageRepairPermit[] {
                new V8CoverageRepairPermit(), new V8CoverageRepairPermit()};
        // Pass 0 runs with coverage first and pass 1 without. The second pass revisits every city,
        // reusing cached outposts when the routing revision is unchanged.
        for (int selectorPass = 0; selectorPass < 2; selectorPass++) {
            boolean coverageFirst = selectorPass == 0;
            for (int cityIndex : cityOrder) {
            MinimumPrefixCandidate city =
                    cityPartition.get(cityIndex);
            int citySpatialOwner = v8OwnerIndex(
                    usable, city.anchor());
            // Checked arithmetic keeps an overflow from silently changing the id. For example,
            // variant 2 with 100 usable cells and owner index 7 gives 2 × 100 + 7 = 207.
            int cityCandidateId = LazyC3CandidateSearch.candidateId(
                    Math.addExact(
                            Math.multiplyExact(city.variantOrdinal(), usable.size()),
                            citySpatialOwner),
                    0);
            long outpostRoutingRevision = routingGrid.routingAuthorityRevision();
            V8PrimaryOutpostCandidateCache outpostCache =
                    outpostCandidatesByCity.get(cityIndex);
            int previouslyCached = outpostCache == null
                    ? 0 : outpostCache.candidates().size();
            V8PrimaryOutpostCursor outpostCursor = null;
            PrimaryRoadRouteStage routeStage = null;
            List<V8PrimaryOutpostCandidate> cachedOutpostCandidates = List.of();
            // Cached outposts are reused only if they were built under the same routing revision.
            // Otherwise a new route stage and a lazy cursor rebuild them from the descriptors.
            if (outpostCache != null
                    && outpostCache.routingRevision() == outpostRoutingRevision) {
                cachedOutpostCandidates = outpostCache.candidates();
            } else {
                routeStage = new PrimaryRoadRouteStage(
                        primaryRoadRouteMemo, routingGrid, outpostRoutingRevision);
                List<V8PrimaryOutpostDescriptor> descriptors =
                        v8PrimaryOutpostDescriptors(
                                worldSeed, routingGrid, usable, cityCandidateId, city,
                                scheduledVariants, scheduledStencils);
                outpostCursor = new V8PrimaryOutpostCursor(
                        worldSeed, grid.zone(), routingGrid,
                        routeStage, cityCandidateId, city.template(),
                        city.anchor(), descriptors,
                        scheduledVariants.get(1).size());
            }
            // The next outpost comes from the lazy cursor when one exists, otherwise from the
            // cached list. A null result in either case ends this city.
            for (int outpostIndex = 0;;) {
                V8PrimaryOutpostCandidate outpost =
                        outpostCursor != null
                                ? outpostCursor.nextOrNull()
                                : outpostIndex < cachedOutpostCandidates.size()
                                        ? cachedOutpostCandidates.get(outpostIndex++) : null;
                if (outpost == null) {
                    break;
                }
                sawRoutedOutpost = true;
                if (coverageSetAcceleratorAvailable) {
                    coverageSetAcceleratorAvailable = false;
                    exactFallbackCity = city;
                    exactFallbackOutpost = outpost;
                    exactFallbackRoutingRevision = outpostRoutingRevision;
                    exactCoverageMaskIndex =
                            v8CoverageMaskIndex(usable, prebuiltBroadEnvelopes);
                    V8BroadPrefixAttempt accelerated =
                            v8CoverageSetAcceleratorAttempt(
                                    worldSeed, grid, usable, routingGrid,
                                    scheduledVariants,
                                    prebuiltBroadPartitions, city, outpost,
                                    coverageGapIndex, coverageDistanceIndex,
                                    exactCoverageMaskIndex);
                    if (accelerated != null) {
                        if (outpostCursor != null) {
                            // Reports how many descriptors were demanded, how many exist in total,
                            // and how many were materialized before returning early.
                            System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                    + outpostCursor.nextDescriptor + ";total="
                                    + outpostCursor.descriptors.size()
                                    + ";successful="
                                    + outpostCursor.materialized.size());
                        }
                        logV8RouteCutDiagnostics(
                                grid.zone(), primaryRoadRouteMemo);
                        return accelerated;
                    }
                }
                V8BroadPrefixAttempt attempt =
                        v8ExtendBroadPrefix(
                                worldSeed, grid, usable, dryPoints,
                                routingGrid, scheduledVariants,
                                scheduledStencils, prebuiltBroadPartitions,
                                city, outpost, coverageGapIndex,
                                coverageDistanceIndex, broadRoutingAdjacency,
                                coverageRepairPermits[selectorPass], coverageFirst);
                if (attempt == null) {
                    // This outpost produced no prefix, so move on to the next one.
                    continue;
                }
                // Only a strictly larger attempt replaces the best one, so among equal sizes the
                // earliest attempt is kept.
                if (best == null
                        || attempt.placements().size() > best.placements().size()) {
                    best = attempt;
                }
                // A full prefix has 15 placements: the city (ordinal 0), the outpost (ordinal 1)
                // and one place from each of the 13 broad ordinals 2 to 14. Reaching it ends the
                // whole search.
                if (attempt.placements().size() == 15) {
                    if (outpostCursor != null) {
                        System.err.println("DTC_V8_OUTPOST_LAZY demanded="
                                + outpostCursor.nextDescriptor + ";total="
                                + outpostCursor.descriptors.size()
                                + ";successful="
                                + outpostCursor.materialized.size());
                    }
                    logV8RouteCutDiagnostics(grid.zone(), primaryRoadRouteMemo);
                    return attempt;
                }
            }
            if (outpostCursor != null) {
                // The inner loop ends only when the cursor returns null. A cursor that still
                // reports unfinished work at this point is an inconsistent state.
                if (!outpostCursor.exhausted()) {
                    throw new IllegalStateException(
                            "v8 primary outpost cursor stopped before exhaustion");
                }
                List<V8PrimaryOutpostCandidate> completedCandidates =
                        outpostCursor.completedCandidates();
                V8PrimaryOutpostCandidateCache completedCache =
                        new V8PrimaryOutpostCandidateCache(
                                outpostRoutingRevision, completedCandidates);
                // This city's previous cache entry is removed from the running total so it is
                // replaced, not counted twice. For example, a total of 200 with 40 from this city
                // leaves 160, so up to 96 new candidates can be cached, giving 256.
                int retainedWithoutCity = Math.subtractExact(
                        cachedOutpostCandidateCount, previouslyCached);
                // Cache the completed candidates only while all cities together stay within 256.
                if (completedCandidates.size() <= 256 - retainedWithoutCity) {
                    routeStage.discard();
                    outpostCandidatesByCity.set(cityIndex, completedCache);
                    cachedOutpostCandidateCount = Math.addExact(
                            retainedWithoutCity,
                            completedCandidates.size());
                } else {
                    routeStage.commit();
                    outpostCandidatesByCity.set(cityIndex, null);
                    cachedOutpostCandidateCount = retainedWithoutCity;
                }
            }
            }
        }
        if (best != null) {
            logV8RouteCutDiagnostics(grid.zone(), primaryRoadRouteMemo);
            return best;
        }
        logV8RouteCutDiagnostics(grid.zone(), primaryRoadRouteMemo);
        int bestPlacementCount = 0;
        // Here best is null and the count passed is zero, so this check throws. It reports
        // planning-unknown if any outpost was routed, and a missing prefix for ordinal 1
        // otherwise.
        requireV8BroadPrefixOutcome(
                grid.zone(), requiredCount, sawRoutedOutpost,
                bestPlacementCount);
        return Objects.requireNonNull(best,
                "validated v8 broad-prefix result");
    }

    /**
     * The domain is fixed to exactly 2 required places and 0 to 15 placements. Reaching the
     * required count passes silently. A shortfall after a routed outpost means the search was
     * incomplete; with no routed outpost it means the outpost prefix is missing.
     */
    static void requireV8BroadPrefixOutcome(MacroZone zone, int requiredCount,
            boolean sawRoutedOutpost, int bestPlacementCount) {
        Objects.requireNonNull(zone, "v8 broad-prefix outcome zone");
        if (requiredCount != 2 || bestPlacementCount < 0 || bestPlacementCount > 15) {
            throw new IllegalArgumentException("invalid v8 broad-prefix outcome domain");
        }
        if (bestPlacementCount >= requiredCount) {
            return;
        }
        if (sawRoutedOutpost) {
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason=v8-broad-coverage-search-incomplete");
        }
        throw minimumPrefixMissing(zone, 1);
    }

    private static void logV8RouteCutDiagnostics(
            MacroZone zone, PrimaryRoadRouteMemo primaryRoadRouteMemo) {
        RegionalGridRoutePlanner.GraphObservationWorkspace observations =
                primaryRoadRouteMemo.graphObservations;
        if (observations == null) {
            return;
        }
        System.err.println("DTC_V8_ROUTE_CUT zone=" + zone.serializedName()
                + ";lookups=" + observations.reachabilityCutLookups()
                + ";hits=" + observations.reachabilityCutHits()
                + ";astar=" + observations.observedAStarSearches()
                + ";retained=" + observations.retainedReachabilityCutCount());
    }

    private static List<List<MinimumPrefixCandidate>> prebuildV8BroadPartitions(
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>
                    scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils) {
        ArrayList<List<MinimumPrefixCandidate>> partitions =
                new ArrayList<>(13);
        // Builds ordinals 2 to 14, 13 partitions in all. List index i holds ordinal i + 2.
        for (int ordinal = 2; ordinal < 15; ordinal++) {
            partitions.add(v8BroadPartition(
                    ordinal, usable, dryPoints, routingGrid,
                    scheduledVariants, scheduledStencils));
        }
        return List.copyOf(partitions);
    }

    private static List<MinimumPrefixCandidate> v8BroadPartition(int ordinal,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>
                    scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils) {
        ArrayList<MinimumPrefixCandidate> partition = new ArrayList<>();
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants =
                scheduledVariants.get(ordinal);
        List<CoarseStencil> stencils = scheduledStencils.get(ordinal);
        for (int variantOrdinal = 0; variantOrdinal < variants.size(); variantOrdinal++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                    variants.get(variantOrdinal);
            CoarseStencil stencil = stencils.get(variantOrdinal);
            for (DynamicRegionalPlanner.UsableCell cell : usable) {
                RegionalSettlementPlan.Point anchor = cell.point();
                if (!supports(anchor, stencil, dryPoints, routingGrid)) {
                    continue;
                }
                partition.add(new MinimumPrefixCandidate(
                        template, anchor, variantOrdinal,
                        template.envelope().at(anchor.x(), anchor.z()),
                        cell.suitabilityScore()));
            }
        }
        // Sorting by variant, then x, then z makes the result independent of the order of the
        // usable cells.
        partition.sort(Comparator
                .comparingInt(MinimumPrefixCandidate::variantOrdinal)
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return List.copyOf(partition);
    }

    private static List<V8PrimaryOutpostDescriptor> v8PrimaryOutpostDescriptors(
            long worldSeed,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            int cityCandidateId,
            MinimumPrefixCandidate city,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>>
                    scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils) {
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants =
                scheduledVariants.get(1);
        List<CoarseStencil> stencils = scheduledStencils.get(1);
        // Ordinal 1 must hold exactly one variant and one stencil. The cursor is sized from the
        // same list.
        if (variants.size() != 1 || stencils.size() != 1) {
            throw new IllegalStateException(
                    "current v8 primary outpost must have exactly one authored variant");
        }
        ArrayList<V8PrimaryOutpostDescriptor> descriptors = new ArrayList<>(192);
        WorldBlueprintV3.Bounds cityBounds = primaryTranslatedBounds(
                city.template().builtBounds(), city.anchor());
        for (int variant = 0; variant < variants.size(); variant++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate =
                    variants.get(variant);
            CoarseStencil outpostStencil = stencils.get(variant);
            // Anchors already reached by an earlier direction, gap or lateral in this variant are
            // skipped.
            HashSet<RegionalSettlementPlan.Point> visited = new HashSet<>();
            for (WorldBlueprintV3.Direction direction : WorldBlueprintV3.Direction.values()) {
                for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                    for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                        RegionalSettlementPlan.Point anchor =
                                primaryScheduledOutpostAnchor(
                                        cityBounds, outpostTemplate.builtBounds(),
                                        direction, gap, lateral,
                                        routingGrid.gridStepBlocks());
                        if (!visited.add(anchor)) {
                            continue;
                        }
                        WorldBlueprintV3.Bounds outpostBounds =
                                primaryTranslatedBounds(
                                        outpostTemplate.builtBounds(), anchor);
                        // Keeps an anchor only if the bounds distance is legal, the bounds gap
                        // equals the horizontal distance, and the stencil is supported. The
                        // support check is given an empty dry-point set rather than the zone's.
                        if (!C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)
                                || cityBounds.gap(outpostBounds)
                                        != C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                                                cityBounds, outpostBounds)
                                || !supports(anchor, outpostStencil, Set.of(), routingGrid)) {
                            continue;
                        }
                        int stableOutpostId = primaryOutpostStableCandidateId(
                                variant, anchor);
                        boolean preferred = C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(
                                cityBounds, outpostBounds);
                        // Each surviving anchor yields one descriptor per tier. The city-edge tier
                        // takes the suffix "authored", and the other tiers take the lower-case
                        // direction name.
                        for (WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier :
                                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.values()) {
                            String suffix = tier
                                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                                    ? "authored"
                                    : direction.name().toLowerCase(Locale.ROOT);
                            String gatewayCandidateId =
                                    primaryOutpostCandidateId(
                                            cityCandidateId, stableOutpostId) + "-" + suffix;
                            descriptors.add(new V8PrimaryOutpostDescriptor(
                                    variant, stableOutpostId, outpostTemplate,
                                    anchor, direction, tier, preferred,
                                    primaryOutpostDomainTie(
                                            worldSeed, outpostTemplate,
                                            anchor, gatewayCandidateId)));
                        }
                    }
                }
            }
        }
        // The cap matches the initial capacity of 192. Exceeding it is an error, not a truncation.
        if (descriptors.size() > 192) {
            throw new IllegalStateException(
                    "current v8 primary outpost descriptor schedule overflowed");
        }
        // City-edge descriptors come first, then preferred distances. After that come the seeded
        // tie compared as unsigned, the variant, and x then z, so the order is total and
        // repeatable.
        descriptors.sort((left, right) -> {
            int compared = Integer.compare(
                    left.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                            ? 0 : 1,
                    right.tier() == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                            ? 0 : 1);
            if (compared != 0) {
                return compared;
            }
            compared = Boolean.compare(right.preferred(), left.preferred());
            if (compared != 0) {
                return compared;
            }
            // Compared unsigned so that ties with the top bit set sort after the smaller ones
            // instead of before them.
            compared = Long.compareUnsigned(left.stableTie(), right.stableTie());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(left.variantOrdinal(), right.variantOrdinal());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(left.anchor().x(), right.anchor().x());
            return compared != 0
                    ? compared
                    : Integer.compare(left.anchor().z(), right.anchor().z());
        });
        return List.copyOf(descriptors);
    }

}
