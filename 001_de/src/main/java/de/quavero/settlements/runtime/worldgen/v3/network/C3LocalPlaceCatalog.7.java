package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Categories for the exact-path work charges; every geometry step in Partition is charged as
 * GEOMETRY.
 */
public final class C3LocalPlaceCatalog {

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
     * Holds the gap-conflict cache hit, miss and eviction counters, which every Partition updates
     * through the owner passed to it.
     */
    static final class V8CoverageGapIndex {
        private long gapConflictCacheHits;
        private long gapConflictCacheMisses;
        private long gapConflictCacheEvictions;

        /**
         * One group of candidate envelopes, with an index ordered by minimum X so neighbour
         * queries can binary-search a window of candidates instead of scanning all of them.
         */
        private static final class Partition {
            private final List<LocalPlaceEnvelope.PlacedEnvelope> candidates;
            private final int[] indexesByMinimumX;
            private final long maximumXSpan;
            private final int maximumGapConflictCacheEntries;
            /**
             * Access order makes iteration start at the least recently used entry, which is what
             * eviction takes.
             */
            private final LinkedHashMap<LocalPlaceEnvelope.PlacedEnvelope, BitSet> gapConflictsBySelected =
                    new LinkedHashMap<>(16, 0.75F, true);
            private final Map<RegionalSettlementPlan.Point, BitSet> zeroDistanceCandidatesByWitness =
                    new HashMap<>();

            private Partition(
                    List<LocalPlaceEnvelope.PlacedEnvelope> candidates,
                    int maximumGapConflictCacheEntries
            ) {
                this.candidates = List.copyOf(candidates);
                this.maximumGapConflictCacheEntries = maximumGapConflictCacheEntries;
                // Ties on minimum X are broken by the original index, so the order is the same on
                // every run.
                Integer[] sorted = new Integer[candidates.size()];
                long maximumSpan = 0L;
                for (int index = 0; index < candidates.size(); index++) {
                    LocalPlaceEnvelope.Bounds bounds = Objects.requireNonNull(
                            candidates.get(index),
                            "C3 v8 coverage-gap candidate envelope"
                    ).bounds();
                    sorted[index] = index;
                    // Widened to long so that an extreme maxX - minX cannot overflow int. The
                    // largest span bounds how far left of a query a candidate's minimum X can lie
                    // and still reach it.
                    maximumSpan = Math.max(
                            maximumSpan,
                            (long) bounds.maxX() - bounds.minX()
                    );
                }
                Arrays.sort(sorted, Comparator.comparingInt(
                        (Integer index) -> candidates.get(index).bounds().minX())
                        .thenComparingInt(Integer::intValue));
                this.indexesByMinimumX = new int[sorted.length];
                for (int index = 0; index < sorted.length; index++) {
                    indexesByMinimumX[index] = sorted[index];
                }
                this.maximumXSpan = maximumSpan;
            }

            private List<LocalPlaceEnvelope.PlacedEnvelope> candidates() {
                return candidates;
            }

            private int[] indexesByMinimumX() {
                return indexesByMinimumX;
            }

            private long maximumXSpan() {
                return maximumXSpan;
            }

            /**
             * Candidates closer than 96 blocks to selected. The returned set stays owned by the
             * cache: a later miss can evict it, clear it and refill it for another envelope, so
             * callers must read it before the next call and never change it.
             */
            private BitSet conflictingCandidateIndexes(
                    V8CoverageGapIndex owner,
                    LocalPlaceEnvelope.PlacedEnvelope selected
            ) {
                BitSet cached = gapConflictsBySelected.get(selected);
                if (cached != null) {
                    // incrementExact throws ArithmeticException rather than letting a counter
                    // wrap.
                    owner.gapConflictCacheHits =
                            Math.incrementExact(owner.gapConflictCacheHits);
                    return cached;
                }
                owner.gapConflictCacheMisses =
                        Math.incrementExact(owner.gapConflictCacheMisses);
                BitSet conflicts;
                // The cache limit must be at least 1; with 0 the map is empty here and the check
                // below throws.
                if (gapConflictsBySelected.size() == maximumGapConflictCacheEntries) {
                    // Evict the least recently used entry and reuse its bitset.
                    Iterator<Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, BitSet>> eldest =
                            gapConflictsBySelected.entrySet().iterator();
                    if (!eldest.hasNext()) {
                        throw new IllegalStateException(
                                "C3 v8 coverage-gap LRU lost its eldest entry"
                        );
                    }
                    conflicts = eldest.next().getValue();
                    eldest.remove();
                    conflicts.clear();
                    owner.gapConflictCacheEvictions =
                            Math.incrementExact(owner.gapConflictCacheEvictions);
                } else {
                    conflicts = new BitSet(candidates.size());
                }
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                // A candidate can conflict only if its maxX reaches selected.minX - 95, and maxX
                // is at most minX + span. For minX 1000, maxX 1100 and span 40 the window of
                // candidate minimum X is 865 to 1195.
                long minimumCandidateX = (long) selectedBounds.minX() - 95L - maximumXSpan;
                long maximumCandidateX = (long) selectedBounds.maxX() + 96L - 1L;
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                long minimumCandidateZ = (long) selectedBounds.minZ() - 95L;
                long maximumCandidateZ = (long) selectedBounds.maxZ() + 96L - 1L;
                for (int ordered = from; ordered < to; ordered++) {
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    // The bounding boxes are at least 96 apart on an axis, so the exact gap test
                    // is skipped. Candidates beyond the right edge are already cut off by the
                    // window.
                    if (candidateBounds.maxX() < selectedBounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumCandidateZ
                            || candidateBounds.minZ() > maximumCandidateZ) {
                        continue;
                    }
                    if (!candidate.hasMinimumGap(selected, 96)) {
                        conflicts.set(candidateIndex);
                    }
                }
                gapConflictsBySelected.put(selected, conflicts);
                return conflicts;
            }

            /**
             * Unlike the gap variant, this builds a new set on every call and caches nothing.
             */
            private BitSet overlappingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope selected
            ) {
                BitSet overlaps = new BitSet(candidates.size());
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                // Only candidates whose minimum X lies between selected.minX - span and
                // selected.maxX can share an X column with selected.
                long minimumCandidateX = (long) selectedBounds.minX() - maximumXSpan;
                long maximumCandidateX = selectedBounds.maxX();
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                for (int ordered = from; ordered < to; ordered++) {
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < selectedBounds.minX()
                            || candidateBounds.maxZ() < selectedBounds.minZ()
                            || candidateBounds.minZ() > selectedBounds.maxZ()) {
                        continue;
                    }
                    if (candidate.overlaps(selected)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            /**
             * Same search as conflictingCandidateIndexes, but every step is charged to the work
             * budget and nothing is cached.
             */
            private BitSet exactConflictingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope selected,
                    LazyCumulativeWorkBudget work,
                    V8CoverageExactSeparationCache separationCache
            ) {
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                long minimumCandidateX = (long) selectedBounds.minX() - 95L - maximumXSpan;
                long maximumCandidateX = (long) selectedBounds.maxX() + 96L - 1L;
                recordExactBinarySearchWork(work);
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                long minimumCandidateZ = (long) selectedBounds.minZ() - 95L;
                long maximumCandidateZ = (long) selectedBounds.maxZ() + 96L - 1L;
                // Charges the result set's size, scaled by candidate count, before the scan.
                work.record(
                        C3LocalPlaceCatalog.v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet conflicts = new BitSet(candidates.size());
                for (int ordered = from; ordered < to; ordered++) {
                    // Charged per visited ordinal, including ones the bounding check then skips.
                    work.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < selectedBounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumCandidateZ
                            || candidateBounds.minZ() > maximumCandidateZ) {
                        continue;
                    }
                    if (!exactHasMinimumGap(candidate, selected, 96, work, separationCache)) {
                        conflicts.set(candidateIndex);
                    }
                }
                return conflicts;
            }

            private BitSet exactOverlappingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope selected,
                    LazyCumulativeWorkBudget work,
                    V8CoverageExactSeparationCache separationCache
            ) {
                LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
                long minimumCandidateX = (long) selectedBounds.minX() - maximumXSpan;
                long maximumCandidateX = selectedBounds.maxX();
                recordExactBinarySearchWork(work);
                int from = lowerBoundMinimumX(minimumCandidateX);
                int to = upperBoundMinimumX(maximumCandidateX);
                work.record(
                        C3LocalPlaceCatalog.v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet overlaps = new BitSet(candidates.size());
                for (int ordered = from; ordered < to; ordered++) {
                    work.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < selectedBounds.minX()
                            || candidateBounds.maxZ() < selectedBounds.minZ()
                            || candidateBounds.minZ() > selectedBounds.maxZ()) {
                        continue;
                    }
                    // Lacking a minimum gap of one block means the envelopes overlap.
                    if (!exactHasMinimumGap(candidate, selected, 1, work, separationCache)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            /**
             * Charges 2 * ceil(log2(n + 1)) for n ordinals. For n = 7, remaining goes 8, 4, 2, 1,
             * so 3 steps and 6 units. An empty partition charges 0.
             */
            private void recordExactBinarySearchWork(LazyCumulativeWorkBudget work) {
                int steps = 0;
                int remaining = Math.addExact(indexesByMinimumX.length, 1);
                while (remaining > 1) {
                    // Lower+upper search over the partition costs at most two log-depth chains.
                    remaining = (remaining + 1) >>> 1;
                    steps = Math.incrementExact(steps);
                }
                work.record(Math.multiplyExact(2L, steps), V8CoverageExactWorkKind.GEOMETRY);
            }

            private static boolean exactHasMinimumGap(
                    LocalPlaceEnvelope.PlacedEnvelope first,
                    LocalPlaceEnvelope.PlacedEnvelope second,
                    int minimumGapBlocks,
                    LazyCumulativeWorkBudget work,
                    V8CoverageExactSeparationCache separationCache
            ) {
                // With a separation cache the test and its work charges go through it. Without one
                // the envelopes are compared directly and charge GEOMETRY.
                if (separationCache != null) {
                    return separationCache.separatedAtLeast(first, second, minimumGapBlocks, work);
                }
                LocalPlaceEnvelope.Translation firstTranslation = first.translation();
                LocalPlaceEnvelope.Translation secondTranslation = second.translation();
                return first.envelope().hasMinimumGapAt(
                        firstTranslation.deltaX(),
                        firstTranslation.deltaZ(),
                        second.envelope(),
                        secondTranslation.deltaX(),
                        secondTranslation.deltaZ(),
                        minimumGapBlocks,
                        (additional, phase) -> work.record(
                                additional,
                                V8CoverageExactWorkKind.GEOMETRY
                        ),
                        "v8-broad-coverage-work"
                );
            }

            /**
             * Candidates whose envelope contains the witness point exactly. Results are kept per
             * witness for the life of the partition with no limit.
             */
            private BitSet zeroDistanceCandidateIndexes(RegionalSettlementPlan.Point witness) {
                BitSet cached = zeroDistanceCandidatesByWitness.get(witness);
                if (cached != null) {
                    return cached;
                }
                // Only candidates with minimum X in [witness.x - span, witness.x] can cover
                // witness.x.
                long minimumX = (long) witness.x() - maximumXSpan;
                int from = lowerBoundMinimumX(minimumX);
                int to = upperBoundMinimumX(witness.x());
                BitSet exact = new BitSet(candidates.size());
                for (int ordered = from; ordered < to; ordered++) {
                    int candidateIndex = indexesByMinimumX[ordered];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
                    // The bounds check is a cheap filter; squaredDistanceTo decides.
                    if (bounds.maxX() >= witness.x()
                            && bounds.minZ() <= witness.z()
                            && bounds.maxZ() >= witness.z()
                            && candidate.squaredDistanceTo(witness.x(), witness.z()) == 0L) {
                        exact.set(candidateIndex);
                    }
                }
                // Cache a copy; later lookups for the same witness return it.
                BitSet frozen = (BitSet) exact.clone();
                zeroDistanceCandidatesByWitness.put(witness, frozen);
                return frozen;
            }

            /** Smallest dense ordinal whose minimum X is >= {@code minimumX}. */
            private int lowerBoundMinimumX(long minimumX) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    // The unsigned shift halves low + high without int overflow.
                    int middle = (low + high) >>> 1;
                    // The int minimum X widens to long, so query bounds below Integer.MIN_VALUE
                    // compare correctly.
                    int value = candidates.get(indexesByMinimumX[middle]).bounds().minX();
                    if (value < minimumX) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }

            /** Smallest dense ordinal whose minimum X is > {@code maximumX}. */
            private int upperBoundMinimumX(long maximumX) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    int value = candidates.get(indexesByMinimumX[middle]).bounds().minX();
                    if (value <= maximumX) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }
        }
    }
}
