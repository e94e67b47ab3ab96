package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    /**
     * Candidate identity is a non-negative variant ordinal plus a child index in 0..255; template
     * and domain entry must both be present.
     */
    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
            this.template = Objects.requireNonNull(template, "v8 primary outpost template");
            this.entry = Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
            this.variantOrdinal = variantOrdinal;
            this.childIndex = childIndex;
        }
    }

    private record V8BroadPrefixAttempt(List<BroadPlacement> placements,
            V8PrimaryOutpostCandidate primaryOutpost, int coverageWitnessFloor) {
        private V8BroadPrefixAttempt(List<BroadPlacement> placements, V8PrimaryOutpostCandidate primaryOutpost,
                int coverageWitnessFloor) {
            // The copy keeps the attempt's placements apart from later changes to the caller's
            // list.
            this.placements = List.copyOf(Objects.requireNonNull(placements, "v8 broad prefix placements"));
            this.primaryOutpost = Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
            // A prefix always holds at least the city and outpost, and its coverage floor must
            // name a placement count from 2 up to the size.
            if (this.placements.size() < 2 || coverageWitnessFloor < 2
                    || coverageWitnessFloor > this.placements.size()) {
                throw new IllegalArgumentException("v8 broad prefix lacks a covered owner/outpost interval");
            }
            this.coverageWitnessFloor = coverageWitnessFloor;
        }
    }

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {
    }

    /**
     * Builds a fifteen-place prefix: city, outpost, then one pick from each of the thirteen
     * prebuilt partitions. A mask beam search is tried first, then a greedy per-partition pass.
     * Returns null when no admissible pick or coverage repair succeeds.
     */
    private static V8BroadPrefixAttempt v8CoverageSetAcceleratorAttempt(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
            MinimumPrefixCandidate city, V8PrimaryOutpostCandidate outpost,
            V8CoverageGapIndex coverageGapIndex, V8CoverageDistanceIndex coverageDistanceIndex,
            java.util.Optional<V8CoverageMaskIndex> coverageMaskIndex) {
        // Capacity 15 is city and outpost plus one placement per partition.
        java.util.ArrayList<BroadPlacement> placements = new java.util.ArrayList<>(15);
        placements.add(new BroadPlacement(city.template(), city.anchor()));
        placements.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
        long[] coverageDistances = new long[usable.size()];
        // Long.MAX_VALUE marks a cell no placement has reached yet, so it can never pass the
        // radius test below.
        java.util.Arrays.fill(coverageDistances, Long.MAX_VALUE);
        java.util.Optional<RegionalSettlementPlan.Point> coverageWitness = java.util.Optional.empty();
        for (BroadPlacement placement : placements) {
            coverageWitness = coverageDistanceIndex.updateAndFindWitness(coverageDistances,
                    placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()));
        }
        java.util.BitSet unservedCells = v8UncoveredCoverageCells(coverageDistances);
        long coverageRadius = 1_500L;
        // 1,500 squared is 2,250,000. multiplyExact throws instead of wrapping if the radius is
        // ever raised past the long range.
        long maximumCoverageSquared = Math.multiplyExact(coverageRadius, coverageRadius);
        java.util.BitSet initialCoveredCells = new java.util.BitSet(usable.size());
        for (int cellIndex = 0; cellIndex < coverageDistances.length; cellIndex++) {
            if (coverageDistances[cellIndex] <= maximumCoverageSquared) {
                initialCoveredCells.set(cellIndex);
            }
        }
        List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads =
                C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, outpost.entry().proposal().proposal());
        // Exactly one gateway road is expected. Its envelope is kept clear of every later
        // placement.
        if (originalRoads.size() != 1) {
            throw new IllegalStateException("v8 coverage-set accelerator lost its singleton road reservation");
        }
        C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad = originalRoads.getFirst();
        // The Optional itself must be non-null. An empty one skips the beam and goes straight to
        // the greedy pass.
        Objects.requireNonNull(coverageMaskIndex, "v8 coverage-set mask authority");
        if (coverageMaskIndex.isPresent()) {
            V8CoverageMaskIndex maskIndex = coverageMaskIndex.orElseThrow();
            // Beam search over the mask index; each depth admits only unblocked candidates clear of the gateway road.
            java.util.Optional<List<Integer>> beamCandidateIndexes =
            v8CoverageBeamCandidateIndexes(maskIndex, initialCoveredCells,
                    32, (depth, prefixCandidateIndexes) -> {
                        // Depth counts from 2 like placement ordinals, so the prefix holds one
                        // chosen index for each earlier partition.
                        if (prefixCandidateIndexes.length != depth - 2) {
                            throw new IllegalStateException("v8 coverage-beam prefix depth drifted");
                        }
                        ArrayList<BroadPlacement> prefix = new ArrayList<>();
                        prefix.add(new BroadPlacement(city.template(), city.anchor()));
                        prefix.add(new BroadPlacement(outpost.template(), outpost.entry().anchor()));
                        for (int prefixIndex = 0; prefixIndex < prefixCandidateIndexes.length; prefixIndex++) {
                            // Prefix slot i always indexes into partition i.
                            MinimumPrefixCandidate prefixCandidate = prebuiltBroadPartitions.get(prefixIndex)
                                    .get(prefixCandidateIndexes[prefixIndex]);
                            prefix.add(new BroadPlacement(prefixCandidate.template(), prefixCandidate.anchor()));
                        }
                        List<LocalPlaceEnvelope.PlacedEnvelope> prefixEnvelopes = prefix.stream()
                                .map(placed -> placed.template().envelope()
                                        .at(placed.anchor().x(), placed.anchor().z()))
                                .toList();
                        List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(depth - 2);
                        BitSet blocked = coverageGapIndex.blockedCandidateIndexes(depth - 2, prefixEnvelopes,
                                -1, -1);
                        java.util.ArrayList<Integer> admissibleCandidates = new java.util.ArrayList<>();
                        for (int candidateIndex = 0; candidateIndex < partition.size(); candidateIndex++) {
                            MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                            // Same admission rule as the greedy pass: not blocked by the gap index
                            // and clear of the gateway road.
                            if (!blocked.get(candidateIndex)
                                    && !gatewayRoad.gatewayRoadEnvelope().overlaps(candidate.placedEnvelope())) {
                                admissibleCandidates.add(candidateIndex);
                            }
                        }
                        return List.copyOf(admissibleCandidates);
                    });
            // An empty beam result falls through to the greedy pass rather than failing.
            if (beamCandidateIndexes.isPresent()) {
                ArrayList<BroadPlacement> accelerated = new ArrayList<>(placements);
                List<Integer> indexes = beamCandidateIndexes.orElseThrow();
                // The beam must pick from every partition, or the prefix would come out short of
                // fifteen.
                if (indexes.size() != prebuiltBroadPartitions.size()) {
                    throw new IllegalStateException("v8 coverage-beam result depth drifted");
                }
                for (int partitionIndex = 0; partitionIndex < indexes.size(); partitionIndex++) {
                    MinimumPrefixCandidate candidate = prebuiltBroadPartitions.get(partitionIndex)
                            .get(indexes.get(partitionIndex));
                    accelerated.add(new BroadPlacement(candidate.template(), candidate.anchor()));
                }
                int acceleratedFloor = coverageDistanceIndex.coverageWitnessFloor(
                        accelerated.stream()
                                .map(placed -> placed.template().envelope()
                                        .at(placed.anchor().x(), placed.anchor().z()))
                                .toList(), 2);
                // Mask acceptance is rechecked with exact distances. A mismatch throws instead of
                // falling back to the greedy pass.
                if (acceleratedFloor < 0) {
                    throw new IllegalStateException("v8 coverage-beam mask acceptance lost exact coverage");
                }
                return new V8BroadPrefixAttempt(accelerated, outpost, acceleratedFloor);
            }
        }
        // Ordinals 2..14 map to partitions 0..12. A full run therefore ends with fifteen
        // placements, the count requireV8ExactCoverageAttempt insists on.
        for (int ordinal = 2; ordinal < 15; ordinal++) {
            List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(ordinal - 2);
            // Envelopes are rebuilt each round so the blocked set includes the pick from the
            // previous ordinal.
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes = placements.stream()
                    .map(placed -> placed.template().envelope().at(placed.anchor().x(), placed.anchor().z()))
                    .toList();
            BitSet blocked = coverageGapIndex.blockedCandidateIndexes(ordinal - 2, placedEnvelopes, -1, -1);
            java.util.BitSet admissible = new java.util.BitSet(partition.size());
            java.util.ArrayList<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes =
                    new java.util.ArrayList<>(partition.size());
            java.util.ArrayList<RegionalSettlementPlan.Point> candidateAnchors =
                    new java.util.ArrayList<>(partition.size());
            int[] variantOrdinals = new int[partition.size()];
            ArrayList<Integer> admissibleCandidateIndexes = new ArrayList<>();
            for (int candidateIndex = 0; candidateIndex < partition.size(); candidateIndex++) {
                MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                candidateEnvelopes.add(candidate.placedEnvelope());
                candidateAnchors.add(candidate.anchor());
                variantOrdinals[candidateIndex] = candidate.variantOrdinal();
                if (!blocked.get(candidateIndex)
                        && !gatewayRoad.gatewayRoadEnvelope().overlaps(candidate.placedEnvelope())) {
                    admissible.set(candidateIndex);
                    admissibleCandidateIndexes.add(candidateIndex);
                }
            }
            // No admissible candidate at any ordinal abandons the whole attempt.
            if (admissibleCandidateIndexes.isEmpty()) {
                return null;
            }
            int chosenIndex;
            // Once every cell is served, the choice falls back to general ranking instead of
            // coverage gain.
            if (unservedCells.isEmpty()) {
                // Already placed entries are rewrapped as candidates so the ranking can see them,
                // each with 0 as the last argument.
                List<MinimumPrefixCandidate> selected = placements.stream()
                        .map(placed -> new MinimumPrefixCandidate(placed.template(), placed.anchor(),
                                authoredVariantIndex(scheduledVariants.get(
                                        placed.template().identity().ordinal()), placed.template()),
                                placed.template().envelope().at(placed.anchor().x(), placed.anchor().z()),
                                0))
                        .toList();
                // The whole partition is ranked, and the first admissible entry in that order
                // wins.
                List<Integer> order = rankMinimumPrefixCandidates(ordinal, partition,
                        java.util.stream.IntStream.range(0, partition.size()).boxed().toList(),
                        selected, grid, usable, routingGrid);
                chosenIndex = -1;
                for (int candidateIndex : order) {
                    if (admissible.get(candidateIndex)) {
                        chosenIndex = candidateIndex;
                        break;
                    }
                }
                if (chosenIndex < 0) {
                    return null;
                }
            } else {
                // Cells are still unserved here, so a coverage witness is expected. orElseThrow
                // fails loudly if one is missing.
                chosenIndex = v8CoverageSetCandidateIndex(usable, unservedCells, coverageWitness.orElseThrow(),
                        candidateEnvelopes, variantOrdinals, candidateAnchors, admissibleCandidateIndexes);
                if (chosenIndex < 0) {
                    return null;
                }
            }
            MinimumPrefixCandidate chosen = partition.get(chosenIndex);
            placements.add(new BroadPlacement(chosen.template(), chosen.anchor()));
            // Distances are updated with the new pick so the next round's unserved set and witness
            // reflect it.
            coverageWitness = coverageDistanceIndex.updateAndFindWitness(coverageDistances, chosen.placedEnvelope());
            unservedCells = v8UncoveredCoverageCells(coverageDistances);
        }
        int coverageWitnessFloor = coverageDistanceIndex.coverageWitnessFloor(
                placements.stream()
                        .map(placed -> placed.template().envelope()
                                .at(placed.anchor().x(), placed.anchor().z()))
                        .toList(), 2);
        // A negative floor means exact coverage was not reached with the greedy picks.
        if (coverageWitnessFloor < 0) {
            long maximumSquaredDistance = 0L;
            for (long distance : coverageDistances) {
                maximumSquaredDistance = Math.max(maximumSquaredDistance, distance);
            }
            // Repair is attempted only when the largest squared distance passes the eligibility
            // check. That value is Long.MAX_VALUE if some cell was never reached.
            if (v8CoverageRepairStartEligible(true, maximumSquaredDistance)) {
                coverageWitnessFloor = v8RepairBroadPrefixCoverage(usable, prebuiltBroadPartitions,
                        coverageGapIndex, coverageDistanceIndex, originalRoads, placements);
            }
            if (coverageWitnessFloor >= 0) {
                return new V8BroadPrefixAttempt(placements, outpost, coverageWitnessFloor);
            }
            // A diagnostic line goes to stderr before the attempt is dropped.
            System.err.println("DTC_V8_COVERAGE_SET unserved=" + unservedCells.cardinality()
                    + ";maximum_squared=" + maximumSquaredDistance);
            return null;
        }
        return new V8BroadPrefixAttempt(placements, outpost, coverageWitnessFloor);
    }

    /**
     * Verifies a finished prefix and returns its coverage floor. It throws on any broken rule
     * rather than returning a sentinel.
     */
    private static int requireV8ExactCoverageAttempt(List<BroadPlacement> placements,
            V8CoverageDistanceIndex coverageDistanceIndex,
            C3PrimaryTraderGatewayPlanner.GatewayCandidate gatewayRoad) {
        if (placements.size() != 15) {
            throw new IllegalStateException("v8 exact-coverage result lost the fixed fifteen locations");
        }
        List<LocalPlaceEnvelope.PlacedEnvelope> envelopes = placements.stream()
                .map(placement -> placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z()))
                .toList();
        for (int left = 0; left < envelopes.size(); left++) {
            for (int right = left + 1; right < envelopes.size(); right++) {
                // Only the city/outpost pair (0,1) is exempt from the 96-block gap. Each of them
                // must still keep it against every later placement.
                if ((left != 0 || right != 1)
                        && !envelopes.get(left).hasMinimumGap(
                        envelopes.get(right), 96)) {
                    throw new IllegalStateException("v8 exact-coverage result lost the 96-block gap");
                }
            }
        }
        // The check starts at index 2, so the city and outpost may touch the gateway road.
        for (int normalOrdinal = 2; normalOrdinal < envelopes.size(); normalOrdinal++) {
            if (gatewayRoad.gatewayRoadEnvelope().overlaps(envelopes.get(normalOrdinal))) {
                throw new IllegalStateException("v8 exact-coverage result overlaps the primary gateway road");
            }
        }
        int coverageFloor = coverageDistanceIndex.coverageWitnessFloor(
                envelopes, 2);
        // The floor must fall within 2..15, matching the range V8BroadPrefixAttempt accepts.
        if (coverageFloor < 2
                || coverageFloor > placements.size()) {
            throw new IllegalStateException("v8 exact-coverage result lost terminal coverage");
        }
        return coverageFloor;
    }

}
