package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

    /**
     * Supplies the candidate indexes allowed for an ordinal, given the indexes already chosen for
     * earlier partitions.
     */
    @FunctionalInterface
    interface V8CoverageBeamAdmissibility {
        List<Integer> admissible(int ordinal, int[] prefix);
    }

    /**
     * Set bits are the admissible candidate indexes for the ordinal, given the current
     * assignments, where -1 marks a free ordinal.
     */
    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int ordinal, int[] assignments);
    }

    /**
     * Supplies, for a chosen candidate of one ordinal, the candidates of another ordinal that it
     * rules out. Every query is charged to the work budget.
     */
    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(int ordinal, LazyCumulativeWorkBudget work);

        BitSet conflictsFrom(
                int sourceOrdinal,
                int sourceCandidateIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget work);
    }

    /**
     * Beam node: the candidate indexes chosen so far, the coverage they give as bitset words, its
     * cell count, and the expected uncovered cells used as the primary sort key.
     */
    private record V8CoverageBeamState(
            int[] candidateIndexes,
            long[] coveredWords,
            int coveredCount,
            int futureResidual) {
        private V8CoverageBeamState {
            candidateIndexes = Objects.requireNonNull(
                    candidateIndexes,
                    "C3 v8 coverage-beam prefix");
            coveredWords = Objects.requireNonNull(
                    coveredWords,
                    "C3 v8 coverage-beam covered words");
            if (coveredCount < 0 || futureResidual < 0) {
                throw new IllegalArgumentException(
                        "negative C3 v8 coverage-beam coverage");
            }
        }
    }

    private record V8CoverageBeamExpansion(
            int candidateIndex,
            int gain) {
        private V8CoverageBeamExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                        "invalid C3 v8 coverage-beam expansion");
            }
        }
    }

    private record V8CoverageExactExpansion(
            int candidateIndex,
            boolean coversWitness,
            int gain) {
        private V8CoverageExactExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                        "invalid v8 exact-coverage expansion");
            }
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO;
    }

    /**
     * Exact cover search that prunes domains and support state incrementally and undoes the
     * pruning on backtrack. Returns true once every ordinal is assigned and every cell is covered.
     */
    private static boolean v8CoverageExactIncrementalDepthFirst(
            V8CoverageMaskIndex index,
            long[] coveredWords,
            int coveredCount,
            int[] assignments,
            BitSet[] domains,
            int[] domainSizes,
            V8CoverageExactSupportState supportState,
            int assignedCount,
            LazyCumulativeWorkBudget work,
            V8CoverageExactDomainAuthority authority
    ) {
        work.record(1L, V8CoverageExactWorkKind.STRUCTURE);
        // Completion requires every cell to be covered, not just every ordinal assigned.
        if (assignedCount == assignments.length) {
            return coveredCount == index.cellCount();
        }
        int selectedPartition = -1;
        int selectedCardinality = Integer.MAX_VALUE;
        // Picks the unassigned ordinal with the smallest domain, the lowest index on ties. Any
        // empty domain ends this branch at once.
        for (int partitionIndex = 0; partitionIndex < assignments.length;
                partitionIndex++) {
            if (assignments[partitionIndex] >= 0) {
                continue;
            }
            work.record(1L, V8CoverageExactWorkKind.STRUCTURE);
            int cardinality = domainSizes[partitionIndex];
            if (cardinality == 0) {
                return false;
            }
            if (cardinality < selectedCardinality) {
                selectedPartition = partitionIndex;
                selectedCardinality = cardinality;
            }
        }
        if (selectedPartition < 0) {
            throw new IllegalStateException(
                    "v8 incremental exact-coverage search lost an unassigned ordinal");
        }

        // The rarest uncovered cell is the witness. A negative value means every cell is already
        // covered, and the branch only has to assign the remaining ordinals.
        int witnessCell = index.rarestUncoveredCell(coveredWords, work);
        BitSet selectedAvailable = domains[selectedPartition];
        if (witnessCell >= 0) {
            int soleSupportingPartition = supportState
                    .soleSupportingPartition(witnessCell, assignments, work);
            // -1 means no unassigned ordinal can still cover the witness cell, so this branch
            // cannot be completed. A non-negative value names the only ordinal that can. Any other
            // negative value keeps the smallest-domain choice.
            if (soleSupportingPartition == -1) {
                return false;
            }
            if (!supportState.optimisticallyCovers(
                    coveredWords,
                    assignments,
                    work)) {
                return false;
            }
            if (soleSupportingPartition >= 0) {
                // Only one ordinal can still cover the witness cell: branch through its
                // candidates that support that cell.
                selectedPartition = soleSupportingPartition;
                selectedAvailable = supportState.witnessSupporters(
                        selectedPartition,
                        witnessCell,
                        domains[selectedPartition],
                        domainSizes[selectedPartition],
                        work);
                selectedCardinality = selectedAvailable.cardinality();
            }
        }

        long selectedWords = v8CoverageExactCandidateWords(
                index.partitionSize(selectedPartition));
        // Charges one unit per 64-candidate word of the selected partition plus one per candidate
        // to expand. For example, 130 candidates with 5 available cost 3 + 5 = 8.
        work.record(Math.addExact(selectedWords, selectedCardinality),
                V8CoverageExactWorkKind.EXPANSION);
        ArrayList<V8CoverageExactExpansion> expansions =
                new ArrayList<>(selectedCardinality);
        for (int candidateIndex = selectedAvailable.nextSetBit(0);
                candidateIndex >= 0;
                candidateIndex = selectedAvailable
                        .nextSetBit(candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(
                    candidateIndex,
                    witnessCell >= 0 && index.coversCell(
                            selectedPartition,
                            candidateIndex,
                            witnessCell),
                    index.gain(
                            selectedPartition,
                            candidateIndex,
                            coveredWords,
                            work)));
        }
        // Witness-covering candidates come first, then larger gain, then smaller index. Each
        // comparison is charged to the work budget.
        expansions.sort((left, right) -> {
            work.record(1L, V8CoverageExactWorkKind.EXPANSION);
            if (left.coversWitness() != right.coversWitness()) {
                return left.coversWitness() ? -1 : 1;
            }
            int byGain = Integer.compare(right.gain(), left.gain());
            return byGain != 0 ? byGain
                    : Integer.compare(
                    left.candidateIndex(),
                    right.candidateIndex());
        });

        for (V8CoverageExactExpansion expansion : expansions) {
            work.record(1L, V8CoverageExactWorkKind.EXPANSION);
            int candidateIndex = expansion.candidateIndex();
            // Removals are recorded per target ordinal so this expansion's pruning can be undone
            // exactly. A target skipped by the early break keeps a null entry and is not restored.
            BitSet[] removedByPartition = new BitSet[assignments.length];
            int[] removedCounts = new int[assignments.length];
            boolean viable = true;
            for (int targetPartition = 0; targetPartition < assignments.length;
                    targetPartition++) {
                if (targetPartition == selectedPartition
                        || assignments[targetPartition] >= 0) {
                    continue;
                }
                int targetSize = index.partitionSize(targetPartition);
                long targetWords = v8CoverageExactCandidateWords(targetSize);
                // Each target costs four units per 64-candidate word. For example, 100 candidates
                // cost 4 * 2 = 8.
                work.record(Math.multiplyExact(4L, targetWords),
                        V8CoverageExactWorkKind.PROPAGATION);
                // Authority calls take ordinals, which are partition index plus 2, as the
                // admissibility callbacks do.
                BitSet conflicts = Objects.requireNonNull(
                        authority.conflictsFrom(
                                selectedPartition + 2,
                                candidateIndex,
                                targetPartition + 2,
                                work),
                        "C3 v8 incremental exact-coverage pair conflicts");
                // Conflict bits must lie below the target partition size. A bit at or beyond it
                // means the authority and the index disagree on the candidate domain.
                if (conflicts.nextSetBit(targetSize) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 v8 incremental exact-coverage conflict domain drifted");
                }
                BitSet removed = (BitSet) domains[targetPartition].clone();
                removed.and(conflicts);
                int removedCount = removed.cardinality();
                removedByPartition[targetPartition] = removed;
                removedCounts[targetPartition] = removedCount;
                if (removedCount == 0) {
                    continue;
                }
                int nextDomainSize =
                        Math.subtractExact(domainSizes[targetPartition], removedCount);
                // The support state gets the same removed set and count as the domain, and is
                // restored the same way below, so the two stay in step.
                supportState.removeCandidates(
                        targetPartition,
                        removed,
                        removedCount,
                        work);
                domains[targetPartition].andNot(removed);
                domainSizes[targetPartition] = nextDomainSize;
                // An emptied domain makes this candidate unviable. Later targets are left
                // untouched, and the emptied one is still restored below because its removal was
                // recorded first.
                if (nextDomainSize == 0) {
                    viable = false;
                    break;
                }
            }

            boolean solved = false;
            if (viable) {
                long[] nextCovered = index.coveredWith(
                        selectedPartition,
                        candidateIndex,
                        coveredWords,
                        work);
                assignments[selectedPartition] = candidateIndex;
                solved = v8CoverageExactIncrementalDepthFirst(
                        index,
                        nextCovered,
                        Math.addExact(coveredCount, expansion.gain()),
                        assignments,
                        domains,
                        domainSizes,
                        supportState,
                        Math.addExact(assignedCount, 1),
                        work,
                        authority);
                // On success the method returns without undoing any pruning, so domains,
                // domainSizes and the support state stay pruned along with the filled assignments.
                if (solved) {
                    return true;
                }
                assignments[selectedPartition] = -1;
            }

            // Undo this expansion's domain removals before the next expansion is tried.
            for (int targetPartition = assignments.length - 1; targetPartition >= 0;
                    targetPartition--) {
                BitSet removed = removedByPartition[targetPartition];
                if (removed == null || removedCounts[targetPartition] == 0) {
                    continue;
                }
                work.record(
                        v8CoverageExactCandidateWords(
                                index.partitionSize(targetPartition)),
                        V8CoverageExactWorkKind.PROPAGATION);
                int restoredDomainSize =
                        Math.addExact(domainSizes[targetPartition],
                                removedCounts[targetPartition]);
                supportState.restoreCandidates(
                        targetPartition,
                        removed,
                        removedCounts[targetPartition],
                        work);
                domains[targetPartition].or(removed);
                domainSizes[targetPartition] = restoredDomainSize;
            }
        }
        return false;
    }

    private static long v8CoverageExactCandidateWords(int candidateCount) {
        if (candidateCount < 0) {
            throw new IllegalArgumentException(
                    "negative v8 incremental exact-coverage candidate domain");
        }
        // Rounds up to whole 64-bit words: 0 candidates give 0, 64 give 1, and 65 give 2.
        return (candidateCount + 64L - 1L) / 64L;
    }


    private static long incrementV8Diagnostic(long value) {
        // Saturates at Long.MAX_VALUE instead of wrapping to a negative count.
        return value == Long.MAX_VALUE ? value : value + 1L;
    }


    /**
     * Exact cover search that asks the admissibility callback for each free ordinal's domain at
     * every node, with the same completion rule as the incremental search.
     */
    private static boolean v8CoverageExactDepthFirst(
            V8CoverageMaskIndex index,
            long[] coveredWords,
            int coveredCount,
            int[] assignments,
            int assignedCount,
            LazyCumulativeWorkBudget work,
            V8CoverageExactAdmissibility admissibility
    ) {
        if (assignedCount == assignments.length) {
            return coveredCount == index.cellCount();
        }

        // Domains are recomputed from the callback at every node. Entries for assigned ordinals
        // stay null.
        BitSet[] availableByPartition = new BitSet[assignments.length];
        int selectedPartition = -1;
        int selectedCardinality = Integer.MAX_VALUE;
        for (int partitionIndex = 0; partitionIndex < assignments.length;
                partitionIndex++) {
            if (assignments[partitionIndex] >= 0) {
                continue;
            }
            // The callback gets a copy of the assignments, and its result is copied, so neither
            // side can alter the other's array or set.
            BitSet available = (BitSet) Objects.requireNonNull(
                    admissibility.admissible(
                            partitionIndex + 2, (int[]) assignments.clone()),
                    "C3 v8 exact-coverage admissible candidates").clone();
            // Admissible bits at or beyond the partition size are rejected.
            if (available.nextSetBit(index.partitionSize(partitionIndex)) >= 0) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-coverage admissible domain drifted");
            }
            int cardinality = available.cardinality();
            work.record(cardinality);
            if (cardinality == 0) {
                return false;
            }
            availableByPartition[partitionIndex] = available;
            if (cardinality < selectedCardinality) {
                selectedPartition = partitionIndex;
                selectedCardinality = cardinality;
            }
        }
        if (selectedPartition < 0) {
            throw new IllegalStateException(
                    "v8 exact-coverage search lost an unassigned ordinal");
        }

        int witnessCell = index.rarestUncoveredCell(coveredWords);
        if (witnessCell >= 0) {
            // possibleCoverage unions what every available candidate of every unassigned ordinal
            // could cover. If some cell stays uncovered even then, or no ordinal can cover the
            // witness, the branch is pruned.
            long[] possibleCoverage = coveredWords.clone();
            int supportingPartitionCount = 0;
            int soleSupportingPartition = -1;
            BitSet soleWitnessSupporters = null;
            for (int partitionIndex = 0; partitionIndex < assignments.length;
                    partitionIndex++) {
                BitSet available = availableByPartition[partitionIndex];
                if (available == null) {
                    continue;
                }
                BitSet witnessSupporters =
                        new BitSet(index.partitionSize(partitionIndex));
                index.accumulatePotentialCoverage(
                        partitionIndex,
                        available,
                        witnessCell,
                        possibleCoverage,
                        witnessSupporters);
                if (!witnessSupporters.isEmpty()) {
                    supportingPartitionCount = Math.incrementExact(
                            supportingPartitionCount);
                    soleSupportingPartition = partitionIndex;
                    soleWitnessSupporters = witnessSupporters;
                }
            }
            if (index.firstUncoveredCell(possibleCoverage) >= 0
                    || supportingPartitionCount == 0) {
                return false;
            }
            // With exactly one supporting ordinal, branching is limited to its candidates that
            // cover the witness.
            if (supportingPartitionCount == 1) {
                selectedPartition = soleSupportingPartition;
                selectedCardinality = Objects.requireNonNull(
                        soleWitnessSupporters,
                        "v8 exact-coverage sole witness supporters").cardinality();
                availableByPartition[selectedPartition] = soleWitnessSupporters;
            }
        }

        ArrayList<V8CoverageExactExpansion> expansions =
                new ArrayList<>(selectedCardinality);
        BitSet selectedAvailable = availableByPartition[selectedPartition];
        for (int candidateIndex = selectedAvailable.nextSetBit(0);
                candidateIndex >= 0;
                candidateIndex = selectedAvailable.nextSetBit(
                        candidateIndex + 1)) {
            expansions.add(new V8CoverageExactExpansion(
                    candidateIndex,
                    witnessCell >= 0 && index.coversCell(
                            selectedPartition,
                            candidateIndex,
                            witnessCell),
                    index.gain(
                            selectedPartition,
                            candidateIndex,
                            coveredWords)));
        }
        // Witness-covering candidates first, then larger gain, then smaller index.
        expansions.sort(Comparator
                .comparing(V8CoverageExactExpansion::coversWitness).reversed()
                .thenComparing(Comparator
                        .comparingInt(V8CoverageExactExpansion::gain)
                        .reversed())
                .thenComparingInt(V8CoverageExactExpansion::candidateIndex));
        for (V8CoverageExactExpansion expansion : expansions) {
            long[] nextCovered = index.coveredWith(
                    selectedPartition,
                    expansion.candidateIndex(),
                    coveredWords);
            assignments[selectedPartition] = expansion.candidateIndex();
            if (v8CoverageExactDepthFirst(
                    index,
                    nextCovered,
                    Math.addExact(coveredCount, expansion.gain()),
                    assignments,
                    Math.addExact(assignedCount, 1),
                    work,
                    admissibility)) {
                return true;
            }
            assignments[selectedPartition] = -1;
        }
        return false;
    }


    /** Beam search over partitions for candidate indexes that together cover every cell. */
    static Optional<List<Integer>> v8CoverageBeamCandidateIndexes(
            V8CoverageMaskIndex index,
            BitSet initialCovered,
            int beamWidth,
            V8CoverageBeamAdmissibility admissibility
    ) {
        Objects.requireNonNull(index, "C3 v8 coverage-beam mask index");
        // Cloned so the caller's set is never modified.
        initialCovered = (BitSet) Objects.requireNonNull(
                initialCovered, "C3 v8 coverage-beam initial coverage").clone();
        Objects.requireNonNull(admissibility, "C3 v8 coverage-beam admissibility");
        // The beam width must be 1 to 32, and the initial coverage may not set any cell at or
        // beyond cellCount.
        if (beamWidth < 1 || beamWidth > 32
                || initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-beam bounds");
        }
        long[] initialWords = index.words(initialCovered);
        ArrayList<V8CoverageBeamState> states = new ArrayList<>();
        states.add(new V8CoverageBeamState(
                new int[0],
                initialWords,
                initialCovered.cardinality(),
                Math.subtractExact(index.cellCount(),
                        initialCovered.cardinality())));
        // Each layer assigns one partition, with ordinal partitionIndex + 2. The prefix handed to
        // the callback is a copy.
        for (int partitionIndex = 0; partitionIndex < index.partitionCount();
                partitionIndex++) {
            int ordinal = partitionIndex + 2;
            ArrayList<V8CoverageBeamState> successors = new ArrayList<>();
            for (V8CoverageBeamState state : states) {
                int[] callbackPrefix = state.candidateIndexes().clone();
                List<Integer> admissible = List.copyOf(Objects.requireNonNull(
                        admissibility.admissible(ordinal, callbackPrefix),
                        "C3 v8 coverage-beam admissible candidates"));
                BitSet seen =
                        new BitSet(index.partitionSize(partitionIndex));
                ArrayList<V8CoverageBeamExpansion> expansions =
                        new ArrayList<>();
                for (Integer boxedIndex : admissible) {
                    int candidateIndex =
                            Objects.requireNonNull(boxedIndex, "C3 v8 coverage-beam candidate index");
                    // Each candidate index must lie within the partition and appear only once per
                    // admissible list; otherwise the search stops.
                    if (candidateIndex < 0
                            || candidateIndex >= index.partitionSize(partitionIndex)
                            || seen.get(candidateIndex)) {
                        throw new IllegalArgumentException(
                                "invalid C3 v8 coverage-beam candidate index");
                    }
                    seen.set(candidateIndex);
                    // Candidates that do not cover what is required at this step are skipped
                    // before scoring.
                    if (!index.coversRequiredNow(
                            partitionIndex,
                            candidateIndex,
                            state.coveredWords())) {
                        continue;
                    }
                    int gain = index.gain(
                            partitionIndex,
                            candidateIndex,
                            state.coveredWords());
                    expansions.add(new V8CoverageBeamExpansion(
                            candidateIndex, gain));
                }
                // Best gain first; per state at most eight expansions with distinct coverage
                // are kept.
                expansions.sort(Comparator
                        .comparingInt(V8CoverageBeamExpansion::gain)
                        .reversed()
                        .thenComparingInt(
                                V8CoverageBeamExpansion::candidateIndex));
                ArrayList<long[]> retainedCoveredWords = new ArrayList<>();
                for (int expansionIndex = 0;
                        expansionIndex < expansions.size()
                                && retainedCoveredWords.size() < 8;
                        expansionIndex++) {
                    V8CoverageBeamExpansion expansion =
                            expansions.get(expansionIndex);
                    long[] coveredWords = index.coveredWith(
                            partitionIndex,
                            expansion.candidateIndex(),
                            state.coveredWords());
                    boolean duplicateCoverage = false;
                    for (long[] retainedWords : retainedCoveredWords) {
                        // A candidate whose resulting coverage matches one already retained from
                        // this state is dropped. Skipped duplicates do not count toward the limit
                        // of eight.
                        if (Arrays.equals(retainedWords, coveredWords)) {
                            duplicateCoverage = true;
                            break;
                        }
                    }
                    if (duplicateCoverage) continue;
                    // copyOf extends the prefix to partitionIndex + 1 entries, so its length
                    // always equals the number of assigned partitions.
                    int[] candidateIndexes = Arrays.copyOf(
                            state.candidateIndexes(), partitionIndex + 1);
                    candidateIndexes[partitionIndex] =
                            expansion.candidateIndex();
                    retainedCoveredWords.add(coveredWords);
                    int coveredCount =
                            Math.addExact(state.coveredCount(), expansion.gain());
                    // By default the residual is the number of cells still uncovered.
                    int futureResidual =
                            Math.subtractExact(
                                    index.cellCount(), coveredCount);
                    // At the second-to-last partition, the lookahead uses the next ordinal's
                    // admissible candidates. For example, with 5 partitions, index 3 asks the
                    // callback for ordinal 6, while indexes 2 and 4 use the lookahead without a
                    // candidate list.
                    if (partitionIndex == index.partitionCount() - 2) {
                        List<Integer> nextAdmissible = List.copyOf(Objects.requireNonNull(
                                admissibility.admissible(
                                        ordinal + 1, candidateIndexes.clone()),
                                "C3 v8 coverage-beam next admissible candidates"));
                        futureResidual = index.minimumResidualAfterNext(
                                partitionIndex + 1,
                                coveredWords,
                                coveredCount,
                                nextAdmissible);
                    } else if (partitionIndex >= index.partitionCount() - 3) {
                        futureResidual = index.minimumResidualAfterNext(
                                partitionIndex + 1,
                                coveredWords,
                                coveredCount);
                    }
                    successors.add(new V8CoverageBeamState(
                            candidateIndexes,
                            coveredWords,
                            coveredCount,
                            futureResidual));
                }
            }
            // states.getFirst() is the best state of the previous layer, or the initial state at
            // the first partition. The logged remainder is its uncovered cell count.
            if (successors.isEmpty()) {
                System.err.println(
                        "DTC_V8_COVERAGE_BEAM dead_ordinal="
                                + ordinal
                                + ";remaining="
                                + Math.subtractExact(
                                        index.cellCount(),
                                        states.getFirst().coveredCount()));
                return Optional.empty();
            }
            // Fewest residual cells first, then most coverage, then the lexicographically smaller
            // prefix, then the shorter one. This is a total order, so the retained beam is
            // deterministic.
            successors.sort((left, right) -> {
                int compared = Integer.compare(
                        left.futureResidual(), right.futureResidual());
                if (compared != 0) return compared;
                compared = Integer.compare(
                        right.coveredCount(), left.coveredCount());
                if (compared != 0) return compared;
                int length = Math.min(
                        left.candidateIndexes().length,
                        right.candidateIndexes().length);
                for (int indexInPrefix = 0;
                        indexInPrefix < length;
                        indexInPrefix++) {
                    compared = Integer.compare(
                            left.candidateIndexes()[indexInPrefix],
                            right.candidateIndexes()[indexInPrefix]);
                    if (compared != 0) return compared;
                }
                return Integer.compare(
                        left.candidateIndexes().length,
                        right.candidateIndexes().length);
            });
            states = new ArrayList<>(successors.subList(
                    0, Math.min(beamWidth, successors.size())));
        }
        // States are in beam order, so the first fully covering one is returned. With no
        // partitions, the initial state is checked and yields an empty list only when the initial
        // coverage is complete.
        for (V8CoverageBeamState state : states) {
            if (state.coveredCount() != index.cellCount()) continue;
            ArrayList<Integer> result =
                    new ArrayList<>(state.candidateIndexes().length);
            for (int candidateIndex : state.candidateIndexes()) {
                result.add(Integer.valueOf(candidateIndex));
            }
            return Optional.of(List.copyOf(result));
        }
        System.err.println(
                "DTC_V8_COVERAGE_BEAM remaining="
                        + Math.subtractExact(
                                index.cellCount(),
                                states.getFirst().coveredCount()));
        return Optional.empty();
    }
}
