package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Exact-coverage planning: choose one candidate per partition so the chosen coverage masks,
 * together with the initial coverage, cover every cell.
 */
public final class C3LocalPlaceCatalog {
    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int partitionIndex, int[] assignments);
    }

    /**
     * Partition p asks the domain authority for family p + 2, so partition indexes and domain
     * families are offset by this base.
     */
    private static final int V8_PARTITION_DOMAIN_FAMILY_BASE = 2;

    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(int domainFamily, LazyCumulativeWorkBudget work);
        BitSet conflictsFrom(int domainFamily, int candidateIndex, int candidateCount,
            LazyCumulativeWorkBudget work);
    }

    /**
     * The masks are laid out candidate-major: coverageWordCount words per candidate, and candidate
     * c starts at word c * coverageWordCount. The length of masks is not checked here.
     */
    private record V8CoverageMaskPartition(int candidateCount, long[] masks, int[] servedCellCounts) {
        private V8CoverageMaskPartition {
            if (candidateCount < 0) {
                throw new IllegalArgumentException("negative C3 v8 coverage-mask partition size");
            }
            Objects.requireNonNull(masks, "C3 v8 coverage-mask words");
            Objects.requireNonNull(servedCellCounts, "C3 v8 coverage-mask served-cell counts");
            // Every candidate needs exactly one served-cell count, because adjustCandidates uses
            // it to price per-cell updates.
            if (servedCellCounts.length != candidateCount) {
                throw new IllegalArgumentException("C3 v8 coverage-mask served-count domain drifted");
            }
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE, WITNESS, UNION, EXPANSION, PROPAGATION, GEOMETRY, MEMO
    }

    /**
     * Per-partition cell support counts and coverage unions for exact-coverage planning.
     */
    static final class V8CoverageExactSupportState {
        /**
         * Both sentinels are negative, so they can never collide with a real partition index.
         */
        private static final int NO_SUPPORTING_PARTITION = -1;
        private static final int MULTIPLE_SUPPORTING_PARTITIONS = -2;
        /**
         * Invariant: supportCountsByPartition[p][cell] is the number of candidates in p's tracked
         * domain that cover cell. The union bit for that cell is set exactly when that count is
         * nonzero.
         */
        private final V8CoverageMaskIndex index;
        private final long[][] unionWordsByPartition;
        private final int[][] supportCountsByPartition;
        private final long modeledBytes;

        private V8CoverageExactSupportState(V8CoverageMaskIndex index, BitSet[] domains,
            LazyCumulativeWorkBudget work) {
            this.index = Objects.requireNonNull(index,
                "C3 v8 exact support-state mask index");
            Objects.requireNonNull(domains, "C3 v8 exact support-state domains");
            Objects.requireNonNull(work, "C3 v8 exact support-state work authority");
            int partitionCount = index.partitionCount();
            if (domains.length != partitionCount) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state partition domain drifted");
            }
            // The size is modeled before allocation. An arithmetic overflow is reported as a
            // payload of Long.MAX_VALUE bytes, so it is rejected like any oversized state.
            try {
                this.modeledBytes = modeledBytes(partitionCount, index.coverageWordCount(),
                    index.cellCount());
            } catch (ArithmeticException oversized) {
                throw supportPayloadUnknown(Long.MAX_VALUE);
            }
            // The cap is 8 MiB. For example, 4 partitions with 2 coverage words and 100 cells
            // model 1920 bytes.
            if (this.modeledBytes > 8388608L) {
                throw supportPayloadUnknown(this.modeledBytes);
            }
            long setupWork = Math.addExact(
                Math.multiplyExact((long) partitionCount, index.coverageWordCount()),
                Math.multiplyExact((long) partitionCount, index.cellCount()));
            work.record(setupWork, V8CoverageExactWorkKind.UNION);
            this.unionWordsByPartition = new long[partitionCount][index.coverageWordCount()];
            this.supportCountsByPartition = new int[partitionCount][index.cellCount()];
            // Counts start at zero, so adding every root candidate builds both the counts and the
            // unions from scratch. An expected count of -1 skips the cardinality check.
            for (int partitionIndex = 0; partitionIndex < partitionCount; partitionIndex++) {
                adjustCandidates(partitionIndex, Objects.requireNonNull(domains[partitionIndex],
                    "C3 v8 exact support-state partition domain"), -1, true, work,
                    V8CoverageExactWorkKind.UNION);
            }
        }

        int supportCount(int partitionIndex, int cellIndex) {
            requirePartition(partitionIndex);
            if (cellIndex < 0 || cellIndex >= index.cellCount()) {
                throw new IllegalArgumentException("C3 v8 exact support-state cell drifted");
            }
            return supportCountsByPartition[partitionIndex][cellIndex];
        }

        BitSet unionSnapshot(int partitionIndex) {
            requirePartition(partitionIndex);
            // BitSet.valueOf copies the words, so callers cannot change the tracked union through
            // the snapshot.
            return BitSet.valueOf(unionWordsByPartition[partitionIndex]);
        }

        long modeledBytes() {
            return modeledBytes;
        }

        /**
         * Only remove candidates that are currently counted in this partition's domain. Removing
         * one twice would push support counts below zero.
         */
        void removeCandidates(int partitionIndex, BitSet removed,
                LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, removed, -1, false, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Only restore candidates that an earlier remove took out. Restoring twice would overcount
         * support.
         */
        void restoreCandidates(int partitionIndex, BitSet restored,
                LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, restored, -1, true, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        private void removeCandidates(int partitionIndex, BitSet removed,
                int expectedCandidateCount, LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, removed, expectedCandidateCount, false, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        private void restoreCandidates(int partitionIndex, BitSet restored,
                int expectedCandidateCount, LazyCumulativeWorkBudget work) {
            adjustCandidates(partitionIndex, restored, expectedCandidateCount, true, work,
                V8CoverageExactWorkKind.PROPAGATION);
        }

        /**
         * Returns the only unassigned partition that still supports the witness cell,
         * NO_SUPPORTING_PARTITION if none does, or MULTIPLE_SUPPORTING_PARTITIONS.
         */
        private int soleSupportingPartition(int witnessCell, int[] assignments,
                LazyCumulativeWorkBudget work) {
            // An assignment below zero means the partition is still unassigned. Assigned
            // partitions never count as supporters.
            if (witnessCell < 0 || witnessCell >= index.cellCount()
                || assignments.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state witness domain drifted");
            }
            int sole = NO_SUPPORTING_PARTITION;
            for (int partitionIndex = 0; partitionIndex < assignments.length; partitionIndex++) {
                work.record(1L, V8CoverageExactWorkKind.UNION);
                if (assignments[partitionIndex] < 0
                    && supportCountsByPartition[partitionIndex][witnessCell] != 0) {
                    // The scan stops at the second supporter, so MULTIPLE_SUPPORTING_PARTITIONS
                    // does not report how many partitions support the cell.
                    if (sole != NO_SUPPORTING_PARTITION) {
                        return MULTIPLE_SUPPORTING_PARTITIONS;
                    }
                    sole = partitionIndex;
                }
            }
            return sole;
        }

        /**
         * Filters the given domain down to the candidates that cover the witness cell,
         * checking the result against the tracked support count.
         */
        private BitSet witnessSupporters(int partitionIndex, int witnessCell, BitSet domain,
                int expectedDomainSize, LazyCumulativeWorkBudget work) {
            requirePartition(partitionIndex);
            Objects.requireNonNull(domain, "C3 v8 exact support-state witness domain");
            if (witnessCell < 0 || witnessCell >= index.cellCount()
                || expectedDomainSize < 0) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state witness drifted");
            }
            int partitionSize = index.partitionSize(partitionIndex);
            long candidateWords = v8CoverageExactCandidateWords(partitionSize);
            work.record(Math.addExact(Math.multiplyExact(2L, candidateWords),
                expectedDomainSize), V8CoverageExactWorkKind.UNION);
            // The caller's domain must match the tracked state. That means no candidate at or
            // beyond the partition size, and exactly the expected number of members.
            if (domain.nextSetBit(partitionSize) >= 0
                || domain.cardinality() != expectedDomainSize) {
                throw new IllegalStateException(
                    "C3 v8 exact support-state witness domain drifted");
            }
            BitSet supporters = new BitSet(partitionSize);
            int supporterCount = 0;
            for (int candidateIndex = domain.nextSetBit(0); candidateIndex >= 0;
                    candidateIndex = domain.nextSetBit(candidateIndex + 1)) {
                if (index.coversCell(partitionIndex, candidateIndex, witnessCell)) {
                    supporters.set(candidateIndex);
                    supporterCount++;
                }
            }
            // The supporters must agree with the incrementally maintained count. A mismatch means
            // the domain and the support state have diverged.
            if (supporterCount != supportCountsByPartition[partitionIndex][witnessCell]) {
                throw new IllegalStateException(
                    "C3 v8 exact support-state witness count drifted");
            }
            return supporters;
        }

        /**
         * This is a necessary condition only. It returns false when some cell is neither covered
         * already nor in the union of any unassigned partition. A true result does not promise
         * that an exact cover exists.
         */
        private boolean optimisticallyCovers(long[] coveredWords, int[] assignments,
                LazyCumulativeWorkBudget work) {
            if (coveredWords.length != index.coverageWordCount()
                || assignments.length != index.partitionCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state union domain drifted");
            }
            work.record(assignments.length, V8CoverageExactWorkKind.UNION);
            int unassignedCount = 0;
            for (int assignment : assignments) {
                if (assignment < 0) {
                    unassignedCount++;
                }
            }
            for (int word = 0; word < coveredWords.length; word++) {
                work.record(Math.addExact(1L, unassignedCount), V8CoverageExactWorkKind.UNION);
                long possible = coveredWords[word];
                for (int partitionIndex = 0; partitionIndex < assignments.length; partitionIndex++) {
                    if (assignments[partitionIndex] < 0) {
                        possible |= unionWordsByPartition[partitionIndex][word];
                    }
                }
                // Bits above cellCount in the last word are padding and must not count as
                // uncovered. For example, with 100 cells, 100 & 63 = 36, so only the low 36 bits
                // of the last word are checked. When cellCount is a multiple of 64, the whole word
                // counts.
                long valid = -1L;
                if (word == coveredWords.length - 1 && (index.cellCount() & 63) != 0) {
                    valid = (1L << (index.cellCount() & 63)) - 1L;
                }
                if ((valid & ~possible) != 0L) {
                    return false;
                }
            }
            return true;
        }

        private void adjustCandidates(int partitionIndex, BitSet candidates,
                int expectedCandidateCount, boolean add,
                LazyCumulativeWorkBudget work, V8CoverageExactWorkKind kind) {
            requirePartition(partitionIndex);
            Objects.requireNonNull(candidates, "C3 v8 exact support-state candidate adjustment");
            Objects.requireNonNull(work, "C3 v8 exact support-state adjustment work authority");
            int partitionSize = index.partitionSize(partitionIndex);
            long candidateWords = v8CoverageExactCandidateWords(partitionSize);
            // The scan of the candidate set is charged before the range check and before the
            // empty-set return, so even rejected or empty adjustments cost work.
            work.record(candidateWords, kind);
            if (candidates.nextSetBit(partitionSize) >= 0) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state adjustment domain drifted");
            }
            int candidateCount = candidates.cardinality();
            // A negative expected count disables this check. The public remove and restore always
            // pass -1.
            if (expectedCandidateCount >= 0 && candidateCount != expectedCandidateCount) {
                throw new IllegalStateException(
                    "C3 v8 exact support-state adjustment count drifted");
            }
            if (candidateCount == 0) {
                return;
            }
            int coverageWords = index.coverageWordCount();
            long maskWords = Math.multiplyExact((long) candidateCount, coverageWords);
            work.record(Math.addExact(candidateWords, candidateCount), kind);
            V8CoverageMaskPartition partition = index.partition(partitionIndex);
            long transitionCount = 0L;
            for (int candidateIndex = candidates.nextSetBit(0); candidateIndex >= 0;
                    candidateIndex = candidates.nextSetBit(candidateIndex + 1)) {
                transitionCount = Math.addExact(transitionCount,
                    partition.servedCellCounts()[candidateIndex]);
            }
            // Work is charged for the set scan, every mask word visited, and every per-cell
            // update, and all of it is charged before any count changes.
            work.record(
                Math.addExact(Math.addExact(candidateWords, maskWords), transitionCount), kind);
            int[] supports = supportCountsByPartition[partitionIndex];
            long[] union = unionWordsByPartition[partitionIndex];
            for (int candidateIndex = candidates.nextSetBit(0); candidateIndex >= 0;
                    candidateIndex = candidates.nextSetBit(candidateIndex + 1)) {
                int maskOffset = candidateIndex * coverageWords;
                for (int word = 0; word < coverageWords; word++) {
                    long bits = partition.masks()[maskOffset + word];
                    while (bits != 0L) {
                        int bit = Long.numberOfTrailingZeros(bits);
                        // Each set bit in word w, position b, is cell w * 64 + b. Clearing the
                        // lowest set bit below visits each covered cell exactly once.
                        int cellIndex = word * 64 + bit;
                        int previous = supports[cellIndex];
                        if (add) {
                            supports[cellIndex] = previous + 1;
                            // The union bit changes only on the 0-to-1 and 1-to-0 transitions of
                            // the count, which keeps the union equal to "count is nonzero".
                            if (previous == 0) {
                                union[word] |= 1L << bit;
                            }
                        } else {
                            int next = previous - 1;
                            supports[cellIndex] = next;
                            if (next == 0) {
                                union[word] &= ~(1L << bit);
                            }
                        }
                        bits &= bits - 1L;
                    }
                }
            }
        }

        private void requirePartition(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= unionWordsByPartition.length) {
                throw new IllegalArgumentException(
                    "C3 v8 exact support-state partition drifted");
            }
        }

        private static long modeledBytes(int partitionCount, int coverageWordCount,
                int cellCount) {
            // The two outer arrays are modeled at 8 bytes per element, the same as a long slot.
            long outerArrays = Math.multiplyExact(2L,
                primitiveArrayBytes(partitionCount, Long.BYTES));
            long partitionArrays = Math.multiplyExact(partitionCount,
                Math.addExact(primitiveArrayBytes(coverageWordCount, Long.BYTES),
                    primitiveArrayBytes(cellCount, Integer.BYTES)));
            return Math.addExact(32L,
                Math.addExact(outerArrays, partitionArrays));
        }

        private static long primitiveArrayBytes(int length, int elementBytes) {
            // The model uses a 16-byte header plus the payload, rounded up to a multiple of 8. For
            // example, 3 ints give 16 + 12 = 28, which rounds to 32.
            long raw = Math.addExact(16L,
                Math.multiplyExact((long) length, elementBytes));
            return Math.addExact(raw, 7L) & ~7L;
        }

        private static LazyC3CandidateSearch.PlanningUnknownException supportPayloadUnknown(
                long requestedBytes) {
            return new LazyC3CandidateSearch.PlanningUnknownException(
                "LAZY_C3_PLANNING_UNKNOWN:reason=v8-coverage-exact-support-payload;bytes="
                    + requestedBytes + ";bound=8388608");
        }
    }

    static V8CoverageExactSupportState v8CoverageExactSupportState(
            V8CoverageMaskIndex index, BitSet[] domains, LazyCumulativeWorkBudget work) {
        return new V8CoverageExactSupportState(index, domains, work);
    }

    /**
     * Returns one candidate index per partition, in partition order, as an unmodifiable list. It
     * is empty when no exact cover exists.
     */
    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
        V8CoverageMaskIndex index,
        BitSet initialCovered,
        LazyCumulativeWorkBudget work,
        V8CoverageExactAdmissibility admissibility
    ) {
        Objects.requireNonNull(index, "C3 v8 exact-coverage mask index");
        // The caller's BitSet is cloned, so the search never changes it.
        initialCovered = (BitSet) Objects.requireNonNull(initialCovered,
            "C3 v8 exact-coverage initial coverage").clone();
        Objects.requireNonNull(work, "C3 v8 exact-coverage work authority");
        Objects.requireNonNull(admissibility, "C3 v8 exact-coverage admissibility");
        // Initial coverage may only name cells below cellCount.
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException("invalid C3 v8 exact-coverage initial domain");
        }
        int[] assignments = new int[index.partitionCount()];
        // -1 marks a partition as unassigned. The search must replace every -1 before reporting
        // success.
        Arrays.fill(assignments, -1);
        long[] coveredWords = index.words(initialCovered);
        if (!v8CoverageExactDepthFirst(index, coveredWords, initialCovered.cardinality(),
            assignments, 0, work, admissibility)) {
            return Optional.empty();
        }
        ArrayList<Integer> result = new ArrayList<>(assignments.length);
        for (int candidateIndex : assignments) {
            if (candidateIndex < 0) {
                throw new IllegalStateException(
                    "v8 exact-coverage success lost an ordinal assignment");
            }
            result.add(candidateIndex);
        }
        return Optional.of(List.copyOf(result));
    }

    static Optional<List<Integer>> v8CoverageExactCandidateIndexes(
            V8CoverageMaskIndex index, BitSet initialCovered,
            LazyCumulativeWorkBudget work,
            V8CoverageExactDomainAuthority authority) {
        Objects.requireNonNull(index, "C3 v8 incremental exact-coverage mask index");
        Objects.requireNonNull(work, "C3 v8 incremental exact-coverage work authority");
        BitSet callerInitialCovered = Objects.requireNonNull(initialCovered,
            "C3 v8 incremental exact-coverage initial coverage");
        // Charges the copy of the caller's coverage before the clone is made.
        work.record(Math.multiplyExact(2L, index.coverageWordCount()),
            V8CoverageExactWorkKind.STRUCTURE);
        initialCovered = (BitSet) callerInitialCovered.clone();
        Objects.requireNonNull(authority, "C3 v8 incremental exact-coverage domain authority");
        if (initialCovered.nextSetBit(index.cellCount()) >= 0) {
            throw new IllegalArgumentException(
                "invalid C3 v8 incremental exact-coverage initial domain");
        }
        int partitionCount = index.partitionCount();
        int[] assignments = new int[partitionCount];
        int[] domainSizes = new int[partitionCount];
        BitSet[] domains = new BitSet[partitionCount];
        Arrays.fill(assignments, -1);
        for (int partitionIndex = 0; partitionIndex < partitionCount; partitionIndex++) {
            int partitionSize = index.partitionSize(partitionIndex);
            BitSet initial = Objects.requireNonNull(
                authority.initialAdmissible(
                    partitionIndex + V8_PARTITION_DOMAIN_FAMILY_BASE, work),
                "C3 v8 incremental exact-coverage root domain");
            long words = v8CoverageExactCandidateWords(partitionSize);
            work.record(Math.multiplyExact(2L, words),
                V8CoverageExactWorkKind.STRUCTURE);
            if (initial.nextSetBit(partitionSize) >= 0) {
                throw new IllegalArgumentException(
                    "C3 v8 incremental exact-coverage root domain drifted");
            }
            // Root domains are cloned, so later pruning never writes into the authority's sets.
            domains[partitionIndex] = (BitSet) initial.clone();
            domainSizes[partitionIndex] = initial.cardinality();
            // If any partition has no admissible candidate, no assignment can exist. Returning
            // here skips building the support state.
            if (domainSizes[partitionIndex] == 0) {
                return Optional.empty();
            }
        }
        V8CoverageExactSupportState supportState =
            v8CoverageExactSupportState(index, domains, work);
        // Charges the conversion of the initial coverage into words.
        work.record(Math.multiplyExact(2L, index.coverageWordCount()),
            V8CoverageExactWorkKind.STRUCTURE);
        long[] coveredWords = index.words(initialCovered);
        if (!v8CoverageExactIncrementalDepthFirst(index, coveredWords, initialCovered.cardinality(),
                assignments, domains, domainSizes, supportState, 0, work, authority)) {
            return Optional.empty();
        }
        ArrayList<Integer> result = new ArrayList<>(assignments.length);
        for (int candidateIndex : assignments) {
            if (candidateIndex < 0) {
                throw new IllegalStateException(
                    "v8 incremental exact-coverage success lost an ordinal assignment");
            }
            result.add(candidateIndex);
        }
        return Optional.of(List.copyOf(result));
    }

}
