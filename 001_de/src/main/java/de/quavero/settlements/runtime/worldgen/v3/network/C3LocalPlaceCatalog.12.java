package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    /**
     * Bit index over coverage cells. Each partition keeps, per candidate, wordCount longs in which
     * bit i is set when that candidate serves cell i, in the order of coverageCells.
     */
    static final class V8CoverageMaskIndex {
        private static final int WITNESS_WORK = 1;

        private final int cellCount;
        private final int wordCount;
        private final List<V8CoverageMaskPartition> partitions;
        private final long[] suffixUnions;
        private final int[] rareCellOrder;
        private final long payloadBytes;

        private V8CoverageMaskIndex(
            final List<DynamicRegionalPlanner.UsableCell> coverageCells,
            final List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> candidateEnvelopePartitions,
            final long payloadBytes
        ) {
            this.cellCount = coverageCells.size();
            // Rounds up to whole longs, so 130 cells take 3 words and 0 cells take 0 words.
            this.wordCount = Math.toIntExact((this.cellCount + Long.SIZE - 1L) / Long.SIZE);
            final RegionalSettlementPlan.Point[] points =
                new RegionalSettlementPlan.Point[this.cellCount];
            for (int index = 0; index < this.cellCount; index++) {
                points[index] = Objects.requireNonNull(
                    coverageCells.get(index),
                    "C3 v8 coverage-mask cell"
                ).point();
            }
            final long influence = 1500L;
            // A cell is served when its squared distance to the candidate is at most 1500 * 1500 =
            // 2,250,000.
            final long influenceSquared = Math.multiplyExact(influence, influence);
            final int[] partitionSupportCounts = new int[this.cellCount];
            final int[] candidateSupportCounts = new int[this.cellCount];
            final boolean[] partitionSupports = new boolean[this.cellCount];
            final ArrayList<V8CoverageMaskPartition> built =
                new ArrayList<>(candidateEnvelopePartitions.size());
            for (final List<LocalPlaceEnvelope.PlacedEnvelope> rawPartition
                : candidateEnvelopePartitions) {
                // Cleared for each partition so that partitionSupportCounts grows by at most one
                // per partition, however many of its candidates reach a cell.
                Arrays.fill(partitionSupports, false);
                // Throws ArithmeticException rather than wrapping when candidates times words
                // leaves the int range.
                final long[] masks = new long[Math.toIntExact(
                    Math.multiplyExact((long) rawPartition.size(), this.wordCount)
                )];
                final int[] servedCellCounts = new int[rawPartition.size()];
                for (int candidateIndex = 0; candidateIndex < rawPartition.size(); candidateIndex++) {
                    final LocalPlaceEnvelope.PlacedEnvelope candidate =
                        rawPartition.get(candidateIndex);
                    final LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
                    final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
                    for (int cellIndex = 0; cellIndex < points.length; cellIndex++) {
                        final RegionalSettlementPlan.Point point = points[cellIndex];
                        // The box grown by the influence on every side rejects far cells cheaply;
                        // only cells inside it reach the exact squaredDistanceTo test.
                        if (point.x() < bounds.minX() - influence
                            || point.x() > bounds.maxX() + influence
                            || point.z() < bounds.minZ() - influence
                            || point.z() > bounds.maxZ() + influence
                            || candidate.squaredDistanceTo(point.x(), point.z()) > influenceSquared) {
                            continue;
                        }
                        // Cell 70 lands in word 1, bit 6 of this candidate's slice.
                        masks[maskOffset + cellIndex / Long.SIZE]
                            |= 1L << (cellIndex & (Long.SIZE - 1));
                        // Counts supporting candidates across all partitions, not just this one.
                        candidateSupportCounts[cellIndex] =
                            Math.incrementExact(candidateSupportCounts[cellIndex]);
                        partitionSupports[cellIndex] = true;
                    }
                    int servedCellCount = 0;
                    for (int word = 0; word < this.wordCount; word++) {
                        servedCellCount = Math.addExact(
                            servedCellCount,
                            Long.bitCount(masks[maskOffset + word])
                        );
                    }
                    servedCellCounts[candidateIndex] = servedCellCount;
                }
                for (int cellIndex = 0; cellIndex < this.cellCount; cellIndex++) {
                    if (partitionSupports[cellIndex]) {
                        partitionSupportCounts[cellIndex] =
                            Math.incrementExact(partitionSupportCounts[cellIndex]);
                    }
                }
                built.add(new V8CoverageMaskPartition(
                    rawPartition.size(),
                    masks,
                    servedCellCounts
                ));
            }
            this.partitions = List.copyOf(built);
            // Cells reached by the fewest partitions come first, then those reached by the fewest
            // candidates, then lower index, so the order is fully deterministic. Cells no
            // candidate reaches sort to the front.
            final Integer[] orderedCells = new Integer[this.cellCount];
            for (int cellIndex = 0; cellIndex < this.cellCount; cellIndex++) {
                orderedCells[cellIndex] = cellIndex;
            }
            Arrays.sort(
                orderedCells,
                Comparator
                    .comparingInt((Integer cellIndex) -> partitionSupportCounts[cellIndex])
                    .thenComparingInt(cellIndex -> candidateSupportCounts[cellIndex])
                    .thenComparingInt(Integer::intValue)
            );
            this.rareCellOrder = new int[this.cellCount];
            for (int orderIndex = 0; orderIndex < this.cellCount; orderIndex++) {
                this.rareCellOrder[orderIndex] = orderedCells[orderIndex];
            }
            // Row p holds the union of every mask in partitions p and later. The extra row at
            // partitions.size() is never written, so it stays empty.
            this.suffixUnions = new long[Math.multiplyExact(this.partitions.size() + 1, this.wordCount)];
            for (int partitionIndex = this.partitions.size() - 1; partitionIndex >= 0; partitionIndex--) {
                final int currentOffset = Math.multiplyExact(partitionIndex, this.wordCount);
                final int nextOffset = Math.addExact(currentOffset, this.wordCount);
                // Starts row p as a copy of row p + 1. This only works because rows are filled
                // from the last partition backwards.
                System.arraycopy(this.suffixUnions, nextOffset, this.suffixUnions, currentOffset, this.wordCount);
                final V8CoverageMaskPartition partition = this.partitions.get(partitionIndex);
                for (int candidateIndex = 0; candidateIndex < partition.candidateCount(); candidateIndex++) {
                    final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
                    for (int word = 0; word < this.wordCount; word++) {
                        this.suffixUnions[currentOffset + word] |= partition.masks()[maskOffset + word];
                    }
                }
            }
            this.payloadBytes = payloadBytes;
        }

        /**
         * Byte estimate of the mask and served-count arrays. For 100 cells and 10 candidates: 2
         * words * 10 * 8 = 160, plus 10 * 4 = 40, giving 200. The constructor stores its
         * payloadBytes argument as given and does not recompute it.
         */
        static long payloadBytes(final int coverageCellCount, final long candidateCount) {
            if (coverageCellCount < 0 || candidateCount < 0L) {
                throw new IllegalArgumentException(
                    "negative C3 v8 coverage-mask payload domain"
                );
            }
            // Holds the cell count plus 63. It is divided down to whole words below.
            final long words = (long) coverageCellCount + Long.SIZE - 1L;
            final long maskBytes = Math.multiplyExact(
                Math.multiplyExact(
                    words / Long.SIZE,
                    candidateCount
                ),
                Long.BYTES
            );
            final long servedCountBytes = Math.multiplyExact(candidateCount, Integer.BYTES);
            return Math.addExact(maskBytes, servedCountBytes);
        }

        long payloadBytes() {
            return this.payloadBytes;
        }

        int cellCount() {
            return this.cellCount;
        }

        int partitionCount() {
            return this.partitions.size();
        }

        int partitionSize(final int partitionIndex) {
            return this.partition(partitionIndex).candidateCount();
        }

        int coverageWordCount() {
            return this.wordCount;
        }

        /**
         * Takes a partition index as is, with no ordinal offset.
         */
        int servedCellCount(final int partitionIndex, final int candidateIndex) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask served-count candidate drifted"
                );
            }
            return partition.servedCellCounts()[candidateIndex];
        }

        BitSet servedCells(final int ordinal, final int candidateIndex) {
            // ordinals are offset by two from partition indexes
            final int partitionIndex = ordinal - 2;
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (candidateIndex < 0 || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask candidate index drifted"
                );
            }
            // Returns a copy, so callers may change the BitSet freely. BitSet.valueOf drops
            // trailing zero words.
            final long[] words = new long[this.wordCount];
            System.arraycopy(
                partition.masks(),
                Math.multiplyExact(candidateIndex, this.wordCount),
                words,
                0,
                this.wordCount
            );
            return BitSet.valueOf(words);
        }

        private V8CoverageMaskPartition partition(final int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= this.partitions.size()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask partition index drifted"
                );
            }
            return this.partitions.get(partitionIndex);
        }

        /**
         * Fits a BitSet to exactly wordCount longs. Bits past the last word are dropped, and a
         * shorter array, which toLongArray gives when high words are zero, is padded with zeros.
         */
        private long[] words(final BitSet covered) {
            final long[] source = covered.toLongArray();
            final long[] result = new long[this.wordCount];
            System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
            return result;
        }

        /**
         * Lowest-index uncovered cell, or -1 when every cell is covered or there are no cells.
         */
        private int firstUncoveredCell(final long[] coveredWords) {
            if (coveredWords.length != this.wordCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask word domain drifted"
                );
            }
            for (int word = 0; word < this.wordCount; word++) {
                // Masks the padding bits of a partial last word. With 70 cells the last word keeps
                // only bits 0 to 5, so unused bits never count as uncovered.
                final long valid = word == this.wordCount - 1 && (this.cellCount & (Long.SIZE - 1)) != 0
                    ? (1L << (this.cellCount & (Long.SIZE - 1))) - 1L
                    : -1L;
                final long uncovered = valid & ~coveredWords[word];
                if (uncovered != 0L) {
                    return Math.addExact(
                        Math.multiplyExact(word, Long.SIZE),
                        Long.numberOfTrailingZeros(uncovered)
                    );
                }
            }
            return -1;
        }

        private int firstUncoveredCell(
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            // Charges a full scan of wordCount up front, even when the scan stops at the first
            // word.
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage union work authority"
            ).record(this.wordCount, V8CoverageExactWorkKind.UNION);
            return this.firstUncoveredCell(coveredWords);
        }

        /**
         * Returns the uncovered cell that the fewest partitions can serve, or -1. Only real cells
         * are in rareCellOrder, so padding bits are never examined.
         */
        private int rarestUncoveredCell(final long[] coveredWords) {
            if (coveredWords.length != this.wordCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask word domain drifted"
                );
            }
            for (final int cellIndex : this.rareCellOrder) {
                if ((coveredWords[cellIndex / Long.SIZE]
                    & (1L << (cellIndex & (Long.SIZE - 1)))) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        private int rarestUncoveredCell(
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            if (coveredWords.length != this.wordCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask word domain drifted"
                );
            }
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage witness work authority"
            );
            for (final int cellIndex : this.rareCellOrder) {
                // Charges one unit for every cell inspected, including the one returned.
                work.record(WITNESS_WORK, V8CoverageExactWorkKind.WITNESS);
                if ((coveredWords[cellIndex / Long.SIZE]
                    & (1L << (cellIndex & (Long.SIZE - 1)))) == 0L) {
                    return cellIndex;
                }
            }
            return -1;
        }

        /**
         * ORs the masks of every available candidate into possibleCoverage and marks in
         * witnessSupporters those that serve witnessCell. Neither output is cleared first, so
         * results add to what the caller passes in. available must hold no index at or beyond the
         * partition's candidate count.
         */
        private void accumulatePotentialCoverage(
            final int partitionIndex,
            final BitSet available,
            final int witnessCell,
            final long[] possibleCoverage,
            final BitSet witnessSupporters
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            Objects.requireNonNull(
                available,
                "C3 v8 exact-coverage available candidates"
            );
            Objects.requireNonNull(
                witnessSupporters,
                "C3 v8 exact-coverage witness supporters"
            );
            if (possibleCoverage.length != this.wordCount
                || witnessCell < 0
                || witnessCell >= this.cellCount
                || available.nextSetBit(partition.candidateCount()) >= 0) {
                throw new IllegalArgumentException(
                    "C3 v8 exact-coverage potential domain drifted"
                );
            }
            final int witnessWord = witnessCell / Long.SIZE;
            final long witnessBit = 1L << (witnessCell & (Long.SIZE - 1));
            for (int candidateIndex = available.nextSetBit(0);
                candidateIndex >= 0;
                candidateIndex = available.nextSetBit(candidateIndex + 1)) {
                final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
                if ((partition.masks()[maskOffset + witnessWord] & witnessBit) != 0L) {
                    witnessSupporters.set(candidateIndex);
                }
                for (int word = 0; word < this.wordCount; word++) {
                    possibleCoverage[word] |= partition.masks()[maskOffset + word];
                }
            }
        }

        private void accumulatePotentialCoverage(
            final int partitionIndex,
            final BitSet available,
            final int availableCardinality,
            final int witnessCell,
            final long[] possibleCoverage,
            final BitSet witnessSupporters,
            final LazyCumulativeWorkBudget work
        ) {
            if (availableCardinality < 0) {
                throw new IllegalArgumentException(
                    "negative C3 v8 exact-coverage available domain"
                );
            }
            // Each candidate costs wordCount ORs plus one witness test. For 5 candidates and 3
            // words that is 5 * 4 = 20. The cardinality is taken from the caller and not compared
            // with available.
            final long maskWork = Math.multiplyExact(
                availableCardinality,
                Math.addExact(this.wordCount, 1L)
            );
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage potential work authority"
            ).record(maskWork, V8CoverageExactWorkKind.UNION);
            accumulatePotentialCoverage(
                partitionIndex,
                available,
                witnessCell,
                possibleCoverage,
                witnessSupporters
            );
        }

        private boolean coversCell(
            final int partitionIndex,
            final int candidateIndex,
            final int cellIndex
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (candidateIndex < 0
                || candidateIndex >= partition.candidateCount()
                || cellIndex < 0
                || cellIndex >= this.cellCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask cell domain drifted"
                );
            }
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            return (partition.masks()[maskOffset + cellIndex / Long.SIZE]
                & (1L << (cellIndex & (Long.SIZE - 1)))) != 0L;
        }

        private int gain(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (coveredWords.length != this.wordCount
                || candidateIndex < 0
                || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask gain domain drifted"
                );
            }
            int gain = 0;
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            for (int word = 0; word < this.wordCount; word++) {
                gain = Math.addExact(
                    gain,
                    Long.bitCount(
                        partition.masks()[maskOffset + word] & ~coveredWords[word]
                    )
                );
            }
            return gain;
        }

        private int gain(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage gain work authority"
            ).record(this.wordCount, V8CoverageExactWorkKind.EXPANSION);
            return this.gain(partitionIndex, candidateIndex, coveredWords);
        }

        /**
         * True when the candidate serves every cell that is not yet covered and cannot be served
         * by any later partition, since such cells can only be served now. This relies on
         * partitions being chosen in index order. For the last partition the suffix row is empty,
         * so every uncovered cell is required.
         */
        private boolean coversRequiredNow(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (coveredWords.length != this.wordCount
                || candidateIndex < 0
                || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask required domain drifted"
                );
            }
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            final int nextSuffixOffset = Math.multiplyExact(partitionIndex + 1, this.wordCount);
            for (int word = 0; word < this.wordCount; word++) {
                final long valid = word == this.wordCount - 1
                    && (this.cellCount & (Long.SIZE - 1)) != 0
                    ? (1L << (this.cellCount & (Long.SIZE - 1))) - 1L
                    : -1L;
                final long required = valid
                    & ~coveredWords[word]
                    & ~this.suffixUnions[nextSuffixOffset + word];
                if ((required & ~partition.masks()[maskOffset + word]) != 0L) {
                    return false;
                }
            }
            return true;
        }

        private long[] coveredWith(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords
        ) {
            final V8CoverageMaskPartition partition = this.partition(partitionIndex);
            if (coveredWords.length != this.wordCount
                || candidateIndex < 0
                || candidateIndex >= partition.candidateCount()) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask update domain drifted"
                );
            }
            // Works on a clone, so the caller's array is never changed and earlier states can keep
            // theirs.
            final long[] result = coveredWords.clone();
            final int maskOffset = Math.multiplyExact(candidateIndex, this.wordCount);
            for (int word = 0; word < this.wordCount; word++) {
                result[word] |= partition.masks()[maskOffset + word];
            }
            return result;
        }

        private long[] coveredWith(
            final int partitionIndex,
            final int candidateIndex,
            final long[] coveredWords,
            final LazyCumulativeWorkBudget work
        ) {
            // Charges two passes over the words: one for the clone and one for the OR.
            Objects.requireNonNull(
                work,
                "C3 v8 exact-coverage update work authority"
            ).record(Math.multiplyExact(2L, this.wordCount), V8CoverageExactWorkKind.EXPANSION);
            return this.coveredWith(partitionIndex, candidateIndex, coveredWords);
        }

        /**
         * Lower bound on cells left uncovered after one more choice from the next partition:
         * remaining minus the best single gain. With 100 cells, 60 covered and a best gain of 25,
         * it returns 15. coveredCount is trusted to match coveredWords. Past the last partition,
         * and for an empty next partition, the result is just remaining.
         */
        private int minimumResidualAfterNext(
            final int nextPartitionIndex,
            final long[] coveredWords,
            final int coveredCount
        ) {
            if (coveredWords.length != this.wordCount
                || coveredCount < 0
                || coveredCount > this.cellCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask lookahead domain drifted"
                );
            }
            final int remaining = Math.subtractExact(this.cellCount, coveredCount);
            if (nextPartitionIndex >= this.partitions.size()) {
                return remaining;
            }
            final V8CoverageMaskPartition next = this.partition(nextPartitionIndex);
            int bestGain = 0;
            for (int candidateIndex = 0; candidateIndex < next.candidateCount(); candidateIndex++) {
                bestGain = Math.max(
                    bestGain,
                    this.gain(nextPartitionIndex, candidateIndex, coveredWords)
                );
            }
            return Math.subtractExact(remaining, bestGain);
        }

        /**
         * Same bound limited to the listed candidates. Null, out-of-range or repeated indexes
         * throw, and an empty list yields remaining.
         */
        private int minimumResidualAfterNext(
            final int nextPartitionIndex,
            final long[] coveredWords,
            final int coveredCount,
            final List<Integer> admissibleCandidateIndexes
        ) {
            Objects.requireNonNull(
                admissibleCandidateIndexes,
                "C3 v8 coverage-mask admissible lookahead"
            );
            if (coveredWords.length != this.wordCount
                || coveredCount < 0
                || coveredCount > this.cellCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask lookahead domain drifted"
                );
            }
            final int remaining = Math.subtractExact(this.cellCount, coveredCount);
            if (nextPartitionIndex >= this.partitions.size()) {
                return remaining;
            }
            final V8CoverageMaskPartition next = this.partition(nextPartitionIndex);
            final BitSet seen = new BitSet(next.candidateCount());
            int bestGain = 0;
            for (final Integer boxedIndex : admissibleCandidateIndexes) {
                final int candidateIndex = Objects.requireNonNull(
                    boxedIndex,
                    "C3 v8 coverage-mask admissible lookahead candidate"
                );
                if (candidateIndex < 0
                    || candidateIndex >= next.candidateCount()
                    || seen.get(candidateIndex)) {
                    throw new IllegalArgumentException(
                        "invalid C3 v8 coverage-mask lookahead candidate"
                    );
                }
                seen.set(candidateIndex);
                bestGain = Math.max(
                    bestGain,
                    this.gain(nextPartitionIndex, candidateIndex, coveredWords)
                );
            }
            return Math.subtractExact(remaining, bestGain);
        }
    }

    /**
     * One partition's candidates: masks holds candidateCount slices of the index's word count
     * each. The arrays are kept as passed, and only servedCellCounts length is checked here.
     */
    private record V8CoverageMaskPartition(
        int candidateCount,
        long[] masks,
        int[] servedCellCounts
    ) {
        private V8CoverageMaskPartition {
            if (candidateCount < 0) {
                throw new IllegalArgumentException(
                    "negative C3 v8 coverage-mask partition size"
                );
            }
            masks = Objects.requireNonNull(
                masks,
                "C3 v8 coverage-mask words"
            );
            servedCellCounts = Objects.requireNonNull(
                servedCellCounts,
                "C3 v8 coverage-mask served-cell counts"
            );
            if (servedCellCounts.length != candidateCount) {
                throw new IllegalArgumentException(
                    "C3 v8 coverage-mask served-count domain drifted"
                );
            }
        }
    }

    /**
     * Categories under which search work is charged to the budget.
     */
    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    /**
     * Partial choice of one candidate per partition so far, with its covered cells and an estimate
     * of the cells left. Both counts must be non-negative.
     */
    private record V8CoverageBeamState(
        int[] candidateIndexes,
        long[] coveredWords,
        int coveredCount,
        int futureResidual
    ) {
        private V8CoverageBeamState {
            candidateIndexes = Objects.requireNonNull(
                candidateIndexes,
                "C3 v8 coverage-beam prefix"
            );
            coveredWords = Objects.requireNonNull(
                coveredWords,
                "C3 v8 coverage-beam covered words"
            );
            if (coveredCount < 0 || futureResidual < 0) {
                throw new IllegalArgumentException(
                    "negative C3 v8 coverage-beam coverage"
                );
            }
        }
    }

    private record V8CoverageBeamExpansion(int candidateIndex, int gain) {
        private V8CoverageBeamExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                    "invalid C3 v8 coverage-beam expansion"
                );
            }
        }
    }

    private record V8CoverageExactExpansion(
        int candidateIndex,
        boolean coversWitness,
        int gain
    ) {
        /**
         * Gain is a count of newly covered cells, so it cannot be negative.
         */
        private V8CoverageExactExpansion {
            if (candidateIndex < 0 || gain < 0) {
                throw new IllegalArgumentException(
                    "invalid v8 exact-coverage expansion"
                );
            }
        }
    }

}
