package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    /** A primary outpost template paired with its domain entry. */
    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        /**
         * childIndex must fit in 0 to 255 and variantOrdinal must not be negative.
         */
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8BroadPrefixAttempt(List<BroadPlacement> placements, V8PrimaryOutpostCandidate primaryOutpost,
            int coverageWitnessFloor) {
        private V8BroadPrefixAttempt {
            placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // A prefix always holds at least the city and the primary outpost. The floor is the
            // prefix size at which coverage was first reached, so it must lie between 2 and the
            // number of placements.
            if (placements.size() < 2 || coverageWitnessFloor < 2 || coverageWitnessFloor > placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
        }
    }

    /** Grants a single coverage repair attempt for a full, uncovered broad prefix. */
    static final class V8CoverageRepairPermit {
        private boolean available = true;

        boolean tryAcquire(int placementCount, int coverageWitnessFloor) {
            // Only a full 15-placement prefix that never reached coverage (floor -1) qualifies. A
            // successful acquire clears the flag, so one permit grants at most one attempt.
            if (!available || placementCount != 15 || coverageWitnessFloor != -1) {
                return false;
            }
            available = false;
            return true;
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE, WITNESS, UNION, EXPANSION, PROPAGATION, GEOMETRY, MEMO
    }

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {}

    private static V8BroadPrefixAttempt v8ExtendBroadPrefix(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable, Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils,
            List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions, MinimumPrefixCandidate city,
            V8PrimaryOutpostCandidate outpost, V8CoverageGapIndex coverageGapIndex,
            V8CoverageDistanceIndex coverageDistanceIndex, V8BroadRoutingAdjacency broadRoutingAdjacency,
            V8CoverageRepairPermit coverageRepairPermit,
            boolean coverageFirst) {
        // Room for 15 placements: the city, the outpost and thirteen broad slots, ordinals 2 to
        // 14.
        ArrayList<BroadPlacement> placements = new ArrayList<>(15);
        placements.add(new BroadPlacement(city.template(), city.anchor()));
        placements.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
        long[] coverageDistances = null;
        BroadDistanceWorkspace canonicalDistanceWorkspace = null;
        int incrementalCoverageFloor = -1;
        Optional<RegionalSettlementPlan.Point> nextCoverageWitness = Optional.empty();
        if (coverageFirst) {
            coverageDistances = new long[usable.size()];
            Arrays.fill(coverageDistances, Long.MAX_VALUE);
            for (BroadPlacement placement : placements) {
                nextCoverageWitness = coverageDistanceIndex.updateAndFindWitness(coverageDistances,
                        placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
            }
            // The last update saw both envelopes, so an empty result means the city and outpost
            // alone already cover every cell, giving a floor of 2.
            if (nextCoverageWitness.isEmpty()) {
                incrementalCoverageFloor = placements.size();
            }
        } else {
            canonicalDistanceWorkspace = BroadDistanceWorkspace.incremental(usable, 15);
            for (BroadPlacement placement : placements) {
                canonicalDistanceWorkspace.appendPlacedEnvelope(
                        placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()),
                        coverageDistanceIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, outpost.entry().proposal().proposal());
        // The outpost proposal must yield exactly one gateway road. Every later candidate is
        // tested against that road's envelope.
        if (originalRoads.size() != 1) {
            throw new IllegalStateException("v8 primary outpost broad prefix lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad = originalRoads.getFirst();
        for (int ordinal = 2; ordinal < 15; ordinal++) {
            // Partitions are indexed from the first broad slot, so ordinal 2 maps to partition 0.
            List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(ordinal - 2);
            BitSet roadBlocked = coverageGapIndex.overlappingCandidateIndexes(
                    ordinal - 2, gatewayRoad.gatewayRoadEnvelope());
            // Placed envelopes are rebuilt for every ordinal, so gap checks see every placement
            // added so far.
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes = placements.stream().map(placement -> placement
                    .template().envelope().at(placement.anchor().x(), placement.anchor().z())).toList();
            Optional<RegionalSettlementPlan.Point> coverageWitness =
                    coverageFirst ? nextCoverageWitness : Optional.empty();
            int coverageChosenIndex = -1;
            long coverageBestDistance = Long.MAX_VALUE;
            // This is the shortcut for the current witness. It takes the first zero-distance
            // candidate, in index order, that is gap-clear and not road-blocked, and it skips
            // building the full admissible set.
            if (coverageWitness.isPresent()) {
                BitSet zeroDistanceCandidates = coverageGapIndex.zeroDistanceCandidateIndexes(
                        ordinal - 2, coverageWitness.orElseThrow());
                int zeroDistanceChoice = -1;
                for (int candidateIndex = zeroDistanceCandidates.nextSetBit(0); candidateIndex >= 0;
                        candidateIndex = zeroDistanceCandidates.nextSetBit(candidateIndex + 1)) {
                    MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                    if (v8PrefixGapClear(candidate.placedEnvelope(), placedEnvelopes)
                            && !roadBlocked.get(candidateIndex)) {
                        zeroDistanceChoice = candidateIndex;
                        break;
                    }
                }
                if (zeroDistanceChoice >= 0) {
                    MinimumPrefixCandidate chosen = partition.get(zeroDistanceChoice);
                    placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
                    nextCoverageWitness = coverageDistanceIndex.updateAndFindWitness(
                            coverageDistances, chosen.placedEnvelope());
                    // The floor records only the first prefix size at which no uncovered witness
                    // remains. Later placements never move it.
                    if (incrementalCoverageFloor < 0 && nextCoverageWitness.isEmpty()) {
                        incrementalCoverageFloor = placements.size();
                    }
                    continue;
                }
            }
            BitSet gapBlocked = coverageGapIndex.blockedCandidateIndexes(
                    ordinal - 2, placedEnvelopes, -1, -1);
            // Admissible means every index in the partition that is neither gap-blocked nor
            // road-blocked.
            BitSet admissible = new BitSet(partition.size());
            admissible.set(0, partition.size());
            admissible.andNot(gapBlocked);
            admissible.andNot(roadBlocked);
            // With no admissible candidate the prefix stays shorter than 15. In coverage-first
            // mode its floor can then remain -1, and the attempt yields null.
            if (admissible.isEmpty()) {
                break;
            }
            if (coverageWitness.isPresent()) {
                V8CoverageCandidateDistances candidateDistances = coverageGapIndex.candidateDistances(
                        ordinal - 2, coverageWitness.orElseThrow());
                for (int candidateIndex = admissible.nextSetBit(0); candidateIndex >= 0;
                        candidateIndex = admissible.nextSetBit(candidateIndex + 1)) {
                    MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                    long distance = candidateDistances.distanceAt(candidateIndex);
                    // Ties on distance go to betterV8CoverageCandidate. A zero distance cannot be
                    // beaten, so the scan stops at the first one in index order, and later
                    // zero-distance candidates are never compared.
                    if (coverageChosenIndex < 0 || distance < coverageBestDistance
                            || distance == coverageBestDistance && betterV8CoverageCandidate(
                            candidate, candidateIndex, partition.get(coverageChosenIndex), coverageChosenIndex)) {
                        coverageChosenIndex = candidateIndex;
                        coverageBestDistance = distance;
                    }
                    if (distance == 0L) {
                        break;
                    }
                }
            }
            int chosenIndex;
            if (coverageWitness.isPresent()) {
                chosenIndex = coverageChosenIndex;
            } else {
                // In coverage-first mode the workspace is built lazily, only once no witness
                // remains. It replays every placement made so far so that ranking sees the whole
                // prefix.
                if (canonicalDistanceWorkspace == null) {
                    canonicalDistanceWorkspace = BroadDistanceWorkspace.incremental(usable, 15);
                    for (BroadPlacement placement : placements) {
                        canonicalDistanceWorkspace.appendPlacedEnvelope(
                                placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()),
                                coverageDistanceIndex);
                    }
                }
                chosenIndex = firstRankedMinimumPrefixCandidate(
                        ordinal, partition, admissible,
                        Objects.requireNonNull(canonicalDistanceWorkspace, "v8 canonical broad-distance workspace"),
                        grid, routingGrid, broadRoutingAdjacency);
            }
            // The admissible set was non-empty, so failing to rank any candidate means the inputs
            // are inconsistent.
            if (chosenIndex < 0) {
                throw new IllegalStateException("v8 broad prefix lost an admissible ranked candidate");
            }
            MinimumPrefixCandidate chosen = partition.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            if (coverageFirst) {
                nextCoverageWitness = coverageDistanceIndex.updateAndFindWitness(
                        coverageDistances, chosen.placedEnvelope());
                if (incrementalCoverageFloor < 0 && nextCoverageWitness.isEmpty()) {
                    incrementalCoverageFloor = placements.size();
                }
            }
            // Once the workspace exists, it must receive every new placement to stay in step with
            // the prefix.
            if (canonicalDistanceWorkspace != null) {
                canonicalDistanceWorkspace.appendPlacedEnvelope(chosen.placedEnvelope(), coverageDistanceIndex);
            }
        }
        // Coverage-first mode reuses the floor tracked during placement. Otherwise the floor is
        // recomputed from the full placement list, starting at size 2.
        int coverageWitnessFloor = coverageFirst
                ? incrementalCoverageFloor
                : coverageDistanceIndex.coverageWitnessFloor(placements.stream().map(placement -> placement
                .template().envelope().at(placement.anchor().x(), placement.anchor().z())).toList(), 2);
        // This is the largest squared distance to any usable cell. Cells that were never reached
        // keep Long.MAX_VALUE.
        long maximumCoverageSquared = 0L;
        if (coverageFirst) {
            for (long distance : coverageDistances) {
                maximumCoverageSquared = Math.max(maximumCoverageSquared, distance);
            }
        }
        boolean coverageRepairAvailable = v8CoverageRepairStartEligible(coverageFirst, maximumCoverageSquared)
                && coverageRepairPermit.tryAcquire(placements.size(), coverageWitnessFloor);
        // The permit is still consumed, but the repair itself is disabled.
        coverageRepairAvailable = false;
        if (coverageWitnessFloor == -1 && coverageRepairAvailable
                && placements.size() == 15) {
            coverageWitnessFloor = v8RepairBroadPrefixCoverage(
                    usable, prebuiltBroadPartitions, coverageGapIndex, coverageDistanceIndex,
                    originalRoads, placements);
        }
        // Without a coverage floor the attempt is discarded as null instead of being wrapped.
        return coverageWitnessFloor < 0 ? null
                : new V8BroadPrefixAttempt(placements, outpost, coverageWitnessFloor);
    }

    /**
     * Searches for an exact-coverage broad prefix from the city and primary outpost,
     * returning null when no mask index is available or the search is exhausted.
     */
    private static V8BroadPrefixAttempt v8CoverageExactFallbackAttempt(long worldSeed,
            List<DynamicRegionalPlanner.UsableCell> usable,
            List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
            MinimumPrefixCandidate city, V8PrimaryOutpostCandidate outpost,
            V8CoverageGapIndex coverageGapIndex, V8CoverageDistanceIndex coverageDistanceIndex,
            Optional<V8CoverageMaskIndex> coverageMaskIndex) {
        // The Optional itself must be non-null. Only an empty one means the search is unavailable.
        Objects.requireNonNull(coverageMaskIndex, "v8 exact-coverage mask authority");
        if (coverageMaskIndex.isEmpty()) {
            return null;
        }
        long[] initialDistances = new long[usable.size()];
        Arrays.fill(initialDistances, Long.MAX_VALUE);
        coverageDistanceIndex.updateAndFindWitness(initialDistances, city.placedEnvelope());
        LocalPlaceEnvelope.PlacedEnvelope outpostEnvelope = outpost.template().envelope()
                .at(outpost.entry().anchor().x(), outpost.entry().anchor().z());
        coverageDistanceIndex.updateAndFindWitness(initialDistances, outpostEnvelope);
        // A cell counts as initially covered when its squared distance is at most 1500 × 1500 =
        // 2,250,000. multiplyExact makes an overflow throw instead of wrapping.
        long radius = 1500L;
        long maximumSquared = Math.multiplyExact(radius, radius);
        BitSet initialCoveredCells = new BitSet(usable.size());
        for (int cellIndex = 0; cellIndex < initialDistances.length; cellIndex++) {
            if (initialDistances[cellIndex] <= maximumSquared) {
                initialCoveredCells.set(cellIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, outpost.entry().proposal().proposal());
        if (originalRoads.size() != 1) {
            throw new IllegalStateException("v8 exact-coverage fallback lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad = originalRoads.getFirst();
        V8CoverageMaskIndex maskIndex = coverageMaskIndex.orElseThrow();
        // The whole search, including building the geometry authority, shares one budget of
        // 50,000,000 work units.
        LazyCumulativeWorkBudget exactWork = new LazyCumulativeWorkBudget(
                "v8-broad-coverage-work", 50_000_000L);
        // A value of -1 means the geometry authority was never finished. The failure log then
        // reports phase "root" instead of "search".
        long exactRootWork = -1L;
        long exactRootGeometryWork = -1L;
        V8CoverageExactGeometryAuthority exactDomains = null;
        Optional<List<Integer>> exactCandidateIndexes;
        try {
            exactDomains = new V8CoverageExactGeometryAuthority(
                    coverageGapIndex, maskIndex, city.placedEnvelope(), outpostEnvelope,
                    gatewayRoad.gatewayRoadEnvelope(), exactWork);
            exactRootWork = exactWork.work();
            exactRootGeometryWork = exactWork.categorizedWork(V8CoverageExactWorkKind.GEOMETRY);
            exactCandidateIndexes = v8CoverageExactCandidateIndexes(
                    maskIndex, initialCoveredCells, exactWork, exactDomains);
        } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
            logV8CoverageExactDiagnostics(
                    "unknown", exactRootWork < 0L ? "root" : "search", exactRootWork, exactRootGeometryWork, exactWork, exactDomains);
            throw unknown;
        }
        logV8CoverageExactDiagnostics(exactCandidateIndexes.isPresent() ? "success" : "exhausted",
                "search", exactRootWork, exactRootGeometryWork, exactWork, exactDomains);
        if (exactCandidateIndexes.isEmpty()) {
            return null;
        }
        ArrayList<BroadPlacement> exactPlacements = new ArrayList<>(2 + prebuiltBroadPartitions.size());
        exactPlacements.add(new BroadPlacement(city.template(), city.anchor()));
        exactPlacements.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
        List<Integer> indexes = exactCandidateIndexes.orElseThrow();
        // Index i selects from partition i, which is ordinal i + 2 after the city and outpost.
        for (int partitionIndex = 0; partitionIndex < indexes.size(); partitionIndex++) {
            MinimumPrefixCandidate candidate = prebuiltBroadPartitions.get(partitionIndex)
                    .get(indexes.get(partitionIndex).intValue());
            exactPlacements.add(new BroadPlacement(candidate.template(), candidate.anchor()));
        }
        // The assembled prefix is checked against the distance index and the gateway road before
        // it is returned.
        int exactFloor = requireV8ExactCoverageAttempt(exactPlacements, coverageDistanceIndex, gatewayRoad);
        return new V8BroadPrefixAttempt(exactPlacements, outpost, exactFloor);
    }

    /** Prints exact-coverage search accounting to standard error. */
    private static void logV8CoverageExactDiagnostics(String result, String phase,
            long rootWork, long rootGeometryWork, LazyCumulativeWorkBudget work,
            V8CoverageExactGeometryAuthority exactDomains) {
        // Everything is written as one semicolon-separated key=value line. Counters from the
        // geometry authority print as 0 when it was never built.
        System.err.println("DTC_V8_COVERAGE_EXACT result=" + result
                + ";phase=" + phase
                + ";root_work=" + rootWork
                + ";root_geometry=" + rootGeometryWork
                + ";work=" + work.work()
                + ";structure=" + work.categorizedWork(V8CoverageExactWorkKind.STRUCTURE)
                + ";witness=" + work.categorizedWork(V8CoverageExactWorkKind.WITNESS)
                + ";union=" + work.categorizedWork(V8CoverageExactWorkKind.UNION)
                + ";expansion=" + work.categorizedWork(V8CoverageExactWorkKind.EXPANSION)
                + ";propagation=" + work.categorizedWork(V8CoverageExactWorkKind.PROPAGATION)
                + ";geometry=" + work.categorizedWork(V8CoverageExactWorkKind.GEOMETRY)
                + ";memo=" + work.categorizedWork(V8CoverageExactWorkKind.MEMO)
                + ";conflict_memo_lookups="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoLookups())
                + ";conflict_memo_hits="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoHits())
                + ";conflict_memo_misses="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoMisses())
                + ";conflict_memo_admissions="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoAdmissions())
                + ";conflict_memo_bypasses="
                + (exactDomains == null ? 0L : exactDomains.conflictMemoBypasses())
                + ";conflict_memo_entries="
                + (exactDomains == null ? 0 : exactDomains.retainedConflictMemoEntries())
                + ";conflict_memo_payload="
                + (exactDomains == null ? 0L : exactDomains.retainedConflictMemoPayloadBytes())
                + ";separation_cache_hits="
                + (exactDomains == null ? 0L : exactDomains.separationCacheHits())
                + ";separation_cache_misses="
                + (exactDomains == null ? 0L : exactDomains.separationCacheMisses())
                + ";separation_cache_admissions="
                + (exactDomains == null ? 0L : exactDomains.separationCacheAdmissions())
                + ";separation_cache_bypasses="
                + (exactDomains == null ? 0L : exactDomains.separationCacheBypasses())
                + ";separation_cache_evictions="
                + (exactDomains == null ? 0L : exactDomains.separationCacheEvictions())
                + ";separation_cache_entries="
                + (exactDomains == null ? 0 : exactDomains.retainedSeparationCacheEntries())
                + ";separation_cache_shapes="
                + (exactDomains == null ? 0 : exactDomains.retainedSeparationCacheShapes()));
    }

}
