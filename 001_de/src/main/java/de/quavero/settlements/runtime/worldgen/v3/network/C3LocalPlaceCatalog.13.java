package de.quavero.settlements.runtime.worldgen.v3.network;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {
    /**
     * Selects the candidate that reaches the most unserved cells, preferring the one nearest the farthest
     * witness on ties.
     */
    static int v8CoverageSetCandidateIndex(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            BitSet unservedCells,
            RegionalSettlementPlan.Point farthestWitness,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> admissibleCandidateIndexes
    ) {
        // Works on snapshots of the inputs. List.copyOf also rejects null elements.
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-set cells"));
        unservedCells = (BitSet) Objects.requireNonNull(unservedCells, "C3 v8 coverage-set unserved cells").clone();
        Objects.requireNonNull(farthestWitness, "C3 v8 coverage-set farthest witness");
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-set candidate envelopes"));
        variantOrdinals = Objects.requireNonNull(variantOrdinals, "C3 v8 coverage-set variants").clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-set candidate anchors"));
        admissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                admissibleCandidateIndexes,
                "C3 v8 coverage-set admissible candidates"
        ));
        // Every set bit of the unserved set must index a coverage cell, so no set bit may sit at
        // or beyond the cell count.
        if (candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()
                || unservedCells.nextSetBit(coverageCells.size()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate domain");
        }
        // Reach limit of 1500 blocks, compared in squared form: 1500 * 1500 = 2,250,000.
        long radius = 1500L;
        long maximumSquared = Math.multiplyExact(radius, radius);
        BitSet seen = new BitSet(candidateEnvelopes.size());
        int best = -1;
        int bestGain = 0;
        long bestWitnessDistance = Long.MAX_VALUE;
        for (Integer boxedIndex : admissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-set candidate index");
            // Indexes must lie in range, appear only once and refer to a non-negative variant
            // ordinal. Any violation fails the whole call.
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size() || seen.get(candidateIndex)
                    || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-set candidate index");
            }
            seen.set(candidateIndex);
            LocalPlaceEnvelope.PlacedEnvelope candidate = Objects.requireNonNull(
                    candidateEnvelopes.get(candidateIndex),
                    "C3 v8 coverage-set candidate envelope"
            );
            LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
            int gain = 0;
            for (int cellIndex = unservedCells.nextSetBit(0); cellIndex >= 0;
                    cellIndex = unservedCells.nextSetBit(cellIndex + 1)) {
                RegionalSettlementPlan.Point point = Objects.requireNonNull(
                        coverageCells.get(cellIndex),
                        "C3 v8 coverage-set cell"
                ).point();
                // The box test is a cheap pre-filter. A cell outside the bounds widened by the
                // radius on every side is treated as out of reach without computing its exact
                // squared distance.
                if (point.x() >= bounds.minX() - radius && point.x() <= bounds.maxX() + radius
                        && point.z() >= bounds.minZ() - radius && point.z() <= bounds.maxZ() + radius
                        && candidate.squaredDistanceTo(point.x(), point.z()) <= maximumSquared) {
                    // The gain cannot exceed the cell count. incrementExact throws instead of
                    // wrapping on overflow.
                    gain = Math.incrementExact(gain);
                }
            }
            // A candidate that reaches no unserved cell is never chosen. The method returns -1
            // when no candidate gains anything, and also when the admissible list is empty.
            if (gain == 0) {
                continue;
            }
            long witnessDistance = candidate.squaredDistanceTo(farthestWitness.x(), farthestWitness.z());
            // Candidates are ranked by the most unserved cells reached, then the smaller squared
            // distance to the farthest witness, then the shared tie-break. The result does not
            // depend on the order of the admissible list.
            if (best < 0 || gain > bestGain || gain == bestGain && (
                    witnessDistance < bestWitnessDistance || witnessDistance == bestWitnessDistance
                            && betterV8CoverageCandidate(candidateIndex, best, variantOrdinals, candidateAnchors)
            )) {
                best = candidateIndex;
                bestGain = gain;
                bestWitnessDistance = witnessDistance;
            }
        }
        return best;
    }

    /** Selects the admissible candidate nearest one coverage witness. */
    static int v8CoverageCandidateIndex(
            RegionalSettlementPlan.Point witness,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> admissibleCandidateIndexes
    ) {
        Objects.requireNonNull(witness, "C3 v8 coverage-selector witness");
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(
                candidateEnvelopes,
                "C3 v8 coverage-selector candidate envelopes"
        ));
        variantOrdinals = Objects.requireNonNull(
                variantOrdinals,
                "C3 v8 coverage-selector variants"
        ).clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(
                candidateAnchors,
                "C3 v8 coverage-selector anchors"
        ));
        admissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                admissibleCandidateIndexes,
                "C3 v8 coverage-selector admissible candidates"
        ));
        // Unlike the coverage-set selector, an empty admissible list is rejected here. A valid
        // call therefore never returns -1.
        if (candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()
                || admissibleCandidateIndexes.isEmpty()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate domain");
        }
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        BitSet remaining = new BitSet(candidateEnvelopes.size());
        for (Integer boxedIndex : admissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-selector candidate index");
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size()
                    || remaining.get(candidateIndex) || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
            }
            remaining.set(candidateIndex);
            long distance = candidateEnvelopes.get(candidateIndex)
                    .squaredDistanceTo(witness.x(), witness.z());
            // Ranks candidates by the smaller squared distance to the witness, then the shared
            // tie-break.
            if (best < 0 || distance < bestDistance || distance == bestDistance
                    && betterV8CoverageCandidate(
                            candidateIndex,
                            best,
                            variantOrdinals,
                            candidateAnchors
                    )) {
                best = candidateIndex;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Same selection over records that carry their own envelope, variant ordinal and anchor. This
     * overload does not check variant ordinals for negative values.
     */
    private static int v8CoverageCandidateIndex(
            RegionalSettlementPlan.Point witness,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> admissibleCandidateIndexes
    ) {
        Objects.requireNonNull(witness, "C3 v8 coverage-selector witness");
        Objects.requireNonNull(candidates, "C3 v8 coverage-selector candidates");
        Objects.requireNonNull(admissibleCandidateIndexes, "C3 v8 coverage-selector admissible candidates");
        if (admissibleCandidateIndexes.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector requires an admissible candidate");
        }
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        BitSet seen = new BitSet(candidates.size());
        for (Integer boxedIndex : admissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-selector candidate index");
            if (candidateIndex < 0 || candidateIndex >= candidates.size() || seen.get(candidateIndex)) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-selector candidate index");
            }
            seen.set(candidateIndex);
            MinimumPrefixCandidate candidate = candidates.get(candidateIndex);
            long distance = candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z());
            if (best < 0 || distance < bestDistance || distance == bestDistance && betterV8CoverageCandidate(
                    candidate,
                    candidateIndex,
                    candidates.get(best),
                    best
            )) {
                best = candidateIndex;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Same order as the index-based tie-break: lower variant ordinal, then lower anchor x, then
     * lower anchor z, then lower index.
     */
    private static boolean betterV8CoverageCandidate(
            MinimumPrefixCandidate candidate,
            int candidateIndex,
            MinimumPrefixCandidate incumbent,
            int incumbentIndex
    ) {
        int compared = Integer.compare(candidate.variantOrdinal(), incumbent.variantOrdinal());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Integer.compare(candidate.anchor().x(), incumbent.anchor().x());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Integer.compare(candidate.anchor().z(), incumbent.anchor().z());
        return compared != 0 ? compared < 0 : candidateIndex < incumbentIndex;
    }

    /**
     * Finds a replacement for one prefix place that keeps every coverage cell within range, preferring the one
     * nearest the farthest uncovered witness.
     */
    static int v8CoverageRepairCandidateIndex(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix,
            int replaceOrdinal,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> externallyAdmissibleCandidateIndexes
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-repair cells"));
        frozenPrefix = List.copyOf(Objects.requireNonNull(frozenPrefix, "C3 v8 coverage-repair prefix"));
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(candidateEnvelopes, "C3 v8 coverage-repair candidates"));
        variantOrdinals = Objects.requireNonNull(variantOrdinals, "C3 v8 coverage-repair variants").clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(candidateAnchors, "C3 v8 coverage-repair anchors"));
        externallyAdmissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                externallyAdmissibleCandidateIndexes,
                "C3 v8 coverage-repair admissible candidates"
        ));
        // The replaced ordinal must index the prefix, and all three candidate views must have the
        // same length.
        if (replaceOrdinal < 0 || replaceOrdinal >= frozenPrefix.size()
                || candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-repair domain");
        }
        Optional<RegionalSettlementPlan.Point> optionalWitness = v8FarthestUncoveredWitness(
                coverageCells,
                frozenPrefix
        );
        // The method returns -1 when no uncovered witness is reported or when no candidate is
        // admissible. An empty admissible list is not an error here.
        if (optionalWitness.isEmpty() || externallyAdmissibleCandidateIndexes.isEmpty()) {
            return -1;
        }
        RegionalSettlementPlan.Point witness = optionalWitness.orElseThrow();
        long maximumSquared = 1_500L * 1_500L;
        // Nearest squared distance from each cell to the prefix without the replaced place. The
        // value is Long.MAX_VALUE when the prefix holds only that place. Precomputing it makes
        // each candidate cost one pass over the cells.
        long[] nearestWithoutReplacement = new long[coverageCells.size()];
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
            long nearest = Long.MAX_VALUE;
            for (int prefixIndex = 0; prefixIndex < frozenPrefix.size(); prefixIndex++) {
                if (prefixIndex != replaceOrdinal) {
                    nearest = Math.min(nearest, frozenPrefix.get(prefixIndex)
                            .squaredDistanceTo(point.x(), point.z()));
                }
            }
            nearestWithoutReplacement[cellIndex] = nearest;
        }
        int best = -1;
        long bestWitnessDistance = Long.MAX_VALUE;
        BitSet seen = new BitSet(candidateEnvelopes.size());
        for (Integer boxedIndex : externallyAdmissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(boxedIndex, "C3 v8 coverage-repair candidate index");
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size() || seen.get(candidateIndex)
                    || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-repair candidate index");
            }
            seen.set(candidateIndex);
            LocalPlaceEnvelope.PlacedEnvelope candidate = candidateEnvelopes.get(candidateIndex);
            long witnessDistance = candidate.squaredDistanceTo(witness.x(), witness.z());
            // A candidate that cannot itself reach the witness is rejected before the full scan of
            // all cells.
            if (witnessDistance > maximumSquared) {
                continue;
            }
            boolean complete = true;
            // Every cell must end up within reach, including cells the rest of the prefix already
            // covered. One out-of-range cell stops the scan.
            for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
                RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
                long nearest = Math.min(
                        nearestWithoutReplacement[cellIndex],
                        candidate.squaredDistanceTo(point.x(), point.z())
                );
                if (nearest > maximumSquared) {
                    complete = false;
                    break;
                }
            }
            // Among complete replacements, the one nearest the witness wins, then the shared
            // tie-break.
            if (complete && (best < 0 || witnessDistance < bestWitnessDistance || witnessDistance
                    == bestWitnessDistance && betterV8CoverageCandidate(
                            candidateIndex,
                            best,
                            variantOrdinals,
                            candidateAnchors
                    ))) {
                best = candidateIndex;
                bestWitnessDistance = witnessDistance;
            }
        }
        return best;
    }

    /**
     * Candidate index and squared maximum are both non-negative by construction.
     */
    record V8CoverageImprovement(int candidateIndex, long maximumSquaredDistance) {
        V8CoverageImprovement {
            if (candidateIndex < 0 || maximumSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage improvement");
            }
        }
    }

    /** Finds a replacement for one prefix place that lowers the worst squared distance of any coverage cell. */
    static Optional<V8CoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix,
            int replaceOrdinal,
            List<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> candidateAnchors,
            List<Integer> externallyAdmissibleCandidateIndexes
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(
                coverageCells,
                "C3 v8 coverage-improvement cells"
        ));
        frozenPrefix = List.copyOf(Objects.requireNonNull(
                frozenPrefix,
                "C3 v8 coverage-improvement prefix"
        ));
        candidateEnvelopes = List.copyOf(Objects.requireNonNull(
                candidateEnvelopes,
                "C3 v8 coverage-improvement candidates"
        ));
        variantOrdinals = Objects.requireNonNull(
                variantOrdinals,
                "C3 v8 coverage-improvement variants"
        ).clone();
        candidateAnchors = List.copyOf(Objects.requireNonNull(
                candidateAnchors,
                "C3 v8 coverage-improvement anchors"
        ));
        externallyAdmissibleCandidateIndexes = List.copyOf(Objects.requireNonNull(
                externallyAdmissibleCandidateIndexes,
                "C3 v8 coverage-improvement admissible candidates"
        ));
        if (replaceOrdinal < 0 || replaceOrdinal >= frozenPrefix.size()
                || candidateEnvelopes.size() != variantOrdinals.length
                || candidateEnvelopes.size() != candidateAnchors.size()) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-improvement domain");
        }
        long[] nearestWithoutReplacement = new long[coverageCells.size()];
        long currentMaximum = 0L;
        RegionalSettlementPlan.Point witness = null;
        // One pass finds, for each cell, its nearest distance to the full prefix and its nearest
        // distance without the replaced place. The current maximum is the worst full-prefix
        // distance. Ties for the witness go to the point that pointBefore orders first.
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
            long withAll = Long.MAX_VALUE;
            long withoutReplacement = Long.MAX_VALUE;
            for (int prefixIndex = 0; prefixIndex < frozenPrefix.size(); prefixIndex++) {
                long distance = frozenPrefix.get(prefixIndex).squaredDistanceTo(point.x(), point.z());
                withAll = Math.min(withAll, distance);
                if (prefixIndex != replaceOrdinal) {
                    withoutReplacement = Math.min(withoutReplacement, distance);
                }
            }
            nearestWithoutReplacement[cellIndex] = withoutReplacement;
            if (witness == null || withAll > currentMaximum || withAll == currentMaximum
                    && pointBefore(point, witness)) {
                currentMaximum = withAll;
                witness = point;
            }
        }
        // The witness is null only when there are no coverage cells.
        if (witness == null || externallyAdmissibleCandidateIndexes.isEmpty()) {
            return Optional.empty();
        }
        int[] coverageOrder = new int[coverageCells.size()];
        for (int index = 0; index < coverageOrder.length; index++) {
            coverageOrder[index] = index;
        }
        // Sorts cell indexes by descending distance to the rest of the prefix, with ties going to
        // the lower index. This order is what allows the early exit in the scan below.
        IntArrays.quickSort(coverageOrder, (left, right) -> {
            int compared = Long.compare(
                    nearestWithoutReplacement[right],
                    nearestWithoutReplacement[left]
            );
            return compared != 0 ? compared : Integer.compare(left, right);
        });
        int best = -1;
        // The best maximum starts at the current maximum, so pruning applies from the first
        // candidate on.
        long bestMaximum = currentMaximum;
        long bestWitnessDistance = Long.MAX_VALUE;
        int equalMaximumCandidates = 0;
        BitSet seen = new BitSet(candidateEnvelopes.size());
        for (Integer boxedIndex : externallyAdmissibleCandidateIndexes) {
            int candidateIndex = Objects.requireNonNull(
                    boxedIndex,
                    "C3 v8 coverage-improvement candidate index"
            );
            if (candidateIndex < 0 || candidateIndex >= candidateEnvelopes.size()
                    || seen.get(candidateIndex) || variantOrdinals[candidateIndex] < 0) {
                throw new IllegalArgumentException("invalid C3 v8 coverage-improvement candidate index");
            }
            seen.set(candidateIndex);
            LocalPlaceEnvelope.PlacedEnvelope candidate = candidateEnvelopes.get(candidateIndex);
            long witnessDistance = candidate.squaredDistanceTo(witness.x(), witness.z());
            // The witness is never closer to the rest of the prefix than the current maximum. A
            // candidate that does not beat that distance at the witness therefore cannot lower the
            // worst cell, and it is skipped without being counted toward the plateau.
            if (witnessDistance >= currentMaximum) {
                continue;
            }
            long resultingMaximum = 0L;
            for (int cellIndex : coverageOrder) {
                // Every later cell is no farther from the rest of the prefix than this one. Taking
                // the minimum with the candidate can only lower that distance, so no later cell
                // can raise the resulting maximum.
                if (nearestWithoutReplacement[cellIndex] <= resultingMaximum) {
                    break;
                }
                RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
                long repairedDistance = Math.min(
                        nearestWithoutReplacement[cellIndex],
                        candidate.squaredDistanceTo(point.x(), point.z())
                );
                resultingMaximum = Math.max(resultingMaximum, repairedDistance);
                // Once the result exceeds the best so far, this candidate cannot win, so the value
                // left here is only a lower bound. No best exists whenever the plateau count is
                // reported, and in that case the bound is above the current maximum and is not
                // counted. The chosen candidate never stops here, so its returned maximum is
                // exact.
                if (resultingMaximum > bestMaximum) {
                    break;
                }
            }
            // Candidates that exactly match the current maximum are counted only for the
            // diagnostic line below.
            if (resultingMaximum == currentMaximum) {
                equalMaximumCandidates++;
            }
            // Only a strict improvement on the current maximum is accepted. Among those, the
            // lowest resulting maximum wins, then the smaller witness distance, then the shared
            // tie-break.
            if (resultingMaximum < currentMaximum && (best < 0
                    || resultingMaximum < bestMaximum
                    || resultingMaximum == bestMaximum && (witnessDistance < bestWitnessDistance
                        || witnessDistance == bestWitnessDistance && betterV8CoverageCandidate(
                                candidateIndex,
                                best,
                                variantOrdinals,
                                candidateAnchors
                        )))) {
                best = candidateIndex;
                bestMaximum = resultingMaximum;
                bestWitnessDistance = witnessDistance;
            }
        }
        if (best < 0 && equalMaximumCandidates > 0) {
            // Diagnostic written to stderr as semicolon-separated key=value pairs. It is emitted
            // only when nothing improved but some candidates tied the current maximum.
            System.err.println("DTC_V8_COVERAGE_PLATEAU ordinal=" + replaceOrdinal
                    + ";maximum_squared=" + currentMaximum
                    + ";equal_candidates=" + equalMaximumCandidates);
        }
        return best < 0 ? Optional.empty() : Optional.of(new V8CoverageImprovement(best, bestMaximum));
    }

    /**
     * Tie-break order: lower variant ordinal, then lower anchor x, then lower anchor z, then lower
     * index. Indexes are distinct, so this is a total order and selection is deterministic.
     */
    private static boolean betterV8CoverageCandidate(
            int candidate,
            int incumbent,
            int[] variantOrdinals,
            List<RegionalSettlementPlan.Point> anchors
    ) {
        int compared = Integer.compare(variantOrdinals[candidate], variantOrdinals[incumbent]);
        if (compared != 0) {
            return compared < 0;
        }
        RegionalSettlementPlan.Point candidateAnchor = anchors.get(candidate);
        RegionalSettlementPlan.Point incumbentAnchor = anchors.get(incumbent);
        if (candidateAnchor.x() != incumbentAnchor.x()) {
            return candidateAnchor.x() < incumbentAnchor.x();
        }
        if (candidateAnchor.z() != incumbentAnchor.z()) {
            return candidateAnchor.z() < incumbentAnchor.z();
        }
        return candidate < incumbent;
    }

    /**
     * For each primary anchor, the result holds the first owner cell, in list order, whose
     * lazyChildIndex for that anchor is non-negative. An anchor with no such owner fails the call.
     */
    private static int[] primaryOwnerIndexes(
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            List<RegionalSettlementPlan.Point> primaryAnchors
    ) {
        int[] indexes = new int[primaryAnchors.size()];
        for (int primary = 0; primary < primaryAnchors.size(); primary++) {
            RegionalSettlementPlan.Point anchor = primaryAnchors.get(primary);
            int owner = -1;
            for (int candidate = 0; candidate < ownerCells.size(); candidate++) {
                if (lazyChildIndex(ownerCells, candidate, anchor) >= 0) {
                    owner = candidate;
                    break;
                }
            }
            if (owner < 0) {
                throw new IllegalArgumentException(
                        "C3 primary coarse owner escaped its full owner domain"
                );
            }
            indexes[primary] = owner;
        }
        return indexes;
    }
}
