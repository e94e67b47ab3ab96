package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    /**
     * These overloads only fill in defaults; all argument checks happen in the constructor.
     */
    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions
    ) {
        // Defaults are 4096 gap-conflict entries per partition, a 33554432-byte (32 MiB) distance
        // payload bound and 4096 cached distance vectors.
        return new V8CoverageGapIndex(prebuiltPartitions, 4096, 33554432L, 4096);
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions,
            int maximumGapConflictCacheEntriesPerPartition
    ) {
        return new V8CoverageGapIndex(
                prebuiltPartitions,
                maximumGapConflictCacheEntriesPerPartition,
                33554432L,
                4096
        );
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions,
            int maximumGapConflictCacheEntriesPerPartition,
            long maximumCandidateDistanceCachePayloadBytes,
            int maximumCandidateDistanceCacheEntries
    ) {
        return new V8CoverageGapIndex(
                prebuiltPartitions,
                maximumGapConflictCacheEntriesPerPartition,
                maximumCandidateDistanceCachePayloadBytes,
                maximumCandidateDistanceCacheEntries
        );
    }

    /**
     * The v8 admission layer for a partitioned candidate source.
     *
     * <p>Each partition is a frozen candidate list. Candidate-distance vectors
     * are cached per partition and witness in an access-ordered LRU bounded by
     * entry count and by payload bytes; a vector larger than the payload bound
     * is returned without being cached.</p>
     */
    static final class V8CoverageGapIndex {
        private static final int MINIMUM_GAP_BLOCKS = 96;
        private final List<Partition> partitions;
        private final long maximumCandidateDistanceCachePayloadBytes;
        private final int maximumCandidateDistanceCacheEntries;
        /**
         * One LRU is shared by all partitions, so the entry and payload bounds are global rather
         * than per partition; access order true makes the iterator start at the least recently
         * used entry.
         */
        private final LinkedHashMap<
                CandidateDistanceKey,
                CandidateDistanceCacheEntry
        > candidateDistancesByKey = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * The sum of payloadBytes over the cached entries; the eviction loop keeps it at or below
         * the payload bound.
         */
        private long candidateDistanceCachePayloadBytes;
        private long candidateDistanceCacheHits;
        private long candidateDistanceCacheMisses;
        private long candidateDistanceCacheEvictions;
        private long physicalCandidateDistanceChecks;
        private long gapConflictCacheHits;
        private long gapConflictCacheMisses;
        private long gapConflictCacheEvictions;

        /**
         * Record equality on partition index and witness: the same witness in two partitions gets
         * two separate vectors.
         */
        private record CandidateDistanceKey(int partitionIndex, RegionalSettlementPlan.Point witness) {
            private CandidateDistanceKey {
                Objects.requireNonNull(witness, "C3 v8 candidate-distance cache witness");
            }
        }

        /**
         * The payload is stored with the vector so that eviction subtracts exactly what admission
         * added.
         */
        private record CandidateDistanceCacheEntry(V8CoverageCandidateDistances distances, long payloadBytes) {
            private CandidateDistanceCacheEntry {
                Objects.requireNonNull(distances, "C3 v8 candidate-distance cache vector");
                if (payloadBytes < 0L) {
                    throw new IllegalArgumentException("C3 v8 candidate-distance cache payload drifted");
                }
            }
        }

        /**
         * An empty partition list is rejected, and so are non-positive entry capacities. A payload
         * bound of zero is allowed and admits only zero-byte vectors.
         */
        private V8CoverageGapIndex(
                List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> prebuiltPartitions,
                int maximumGapConflictCacheEntriesPerPartition,
                long maximumCandidateDistanceCachePayloadBytes,
                int maximumCandidateDistanceCacheEntries
        ) {
            Objects.requireNonNull(prebuiltPartitions, "C3 v8 coverage-gap partitions");
            if (prebuiltPartitions.isEmpty()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap index requires partitions");
            }
            if (maximumGapConflictCacheEntriesPerPartition < 1) {
                throw new IllegalArgumentException("C3 v8 coverage-gap cache requires a positive capacity");
            }
            if (maximumCandidateDistanceCachePayloadBytes < 0L) {
                throw new IllegalArgumentException("C3 v8 candidate-distance cache requires a non-negative payload");
            }
            if (maximumCandidateDistanceCacheEntries < 1) {
                throw new IllegalArgumentException("C3 v8 candidate-distance cache requires a positive capacity");
            }
            ArrayList<Partition> frozen = new ArrayList<>(prebuiltPartitions.size());
            for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : prebuiltPartitions) {
                // Each partition is copied, so later changes to the caller's lists do not reach
                // the index, and List.copyOf rejects null candidates.
                frozen.add(new Partition(
                        List.copyOf(Objects.requireNonNull(
                                partition,
                                "C3 v8 coverage-gap partition"
                        )),
                        maximumGapConflictCacheEntriesPerPartition
                ));
            }
            this.partitions = List.copyOf(frozen);
            this.maximumCandidateDistanceCachePayloadBytes = maximumCandidateDistanceCachePayloadBytes;
            this.maximumCandidateDistanceCacheEntries = maximumCandidateDistanceCacheEntries;
        }

        int partitionCount() {
            return partitions.size();
        }

        /**
         * Out-of-range indexes throw IllegalArgumentException here, like every partition lookup in
         * this class.
         */
        int partitionSize(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partitionIndex).candidates().size();
        }

        V8CoverageCandidateDistances candidateDistances(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 candidate-distance partition index drifted");
            }
            Objects.requireNonNull(witness, "C3 v8 candidate-distance witness");
            Partition partition = partitions.get(partitionIndex);
            CandidateDistanceKey key = new CandidateDistanceKey(partitionIndex, witness);
            // Because the map is access-ordered, a hit moves the entry to the most recent end,
            // which keeps the eldest entry the least recently used one. A hit returns the same
            // vector instance to every caller.
            CandidateDistanceCacheEntry cached = candidateDistancesByKey.get(key);
            if (cached != null) {
                // Counters use exact arithmetic so they throw rather than wrap.
                candidateDistanceCacheHits = Math.incrementExact(candidateDistanceCacheHits);
                return cached.distances();
            }
            candidateDistanceCacheMisses = Math.incrementExact(candidateDistanceCacheMisses);
            V8CoverageCandidateDistances distances = new V8CoverageCandidateDistances(
                    this,
                    partition.candidates(),
                    witness
            );
            // Zero-candidate vectors cost 0 bytes, so with a payload bound of 0 only empty vectors
            // are ever cached.
            long vectorBytes = candidateDistanceVectorPayloadBytes(distances.size());
            // A vector whose own payload exceeds the bound is returned uncached and never counted
            // against the cache. This check also keeps maximumCandidateDistanceCachePayloadBytes -
            // vectorBytes non-negative, so the eviction test below cannot overflow and always ends
            // once the cache is empty.
            if (vectorBytes > maximumCandidateDistanceCachePayloadBytes) {
                return distances;
            }
            // Evict least recently used vectors until both the entry and payload bounds admit this one.
            while (candidateDistancesByKey.size() >= maximumCandidateDistanceCacheEntries
                    || candidateDistanceCachePayloadBytes
                    > maximumCandidateDistanceCachePayloadBytes - vectorBytes) {
                Iterator<Map.Entry<CandidateDistanceKey, CandidateDistanceCacheEntry>> eldest =
                        candidateDistancesByKey.entrySet().iterator();
                // With at least one entry allowed, an empty map can only fail the bound test if
                // the payload counter no longer matches the cached entries.
                if (!eldest.hasNext()) {
                    throw new IllegalStateException("C3 v8 candidate-distance LRU lost its eldest entry");
                }
                CandidateDistanceCacheEntry evicted = eldest.next().getValue();
                // The new total is computed before the entry is removed, so an arithmetic failure
                // leaves the map and the payload counter still in step.
                long retainedPayloadBytes = Math.subtractExact(
                        candidateDistanceCachePayloadBytes,
                        evicted.payloadBytes()
                );
                eldest.remove();
                candidateDistanceCachePayloadBytes = retainedPayloadBytes;
                candidateDistanceCacheEvictions = Math.incrementExact(candidateDistanceCacheEvictions);
            }
            // Computed before the put so an overflow throws with the map unchanged; after the loop
            // the sum is at most the payload bound.
            long admittedPayloadBytes = Math.addExact(candidateDistanceCachePayloadBytes, vectorBytes);
            CandidateDistanceCacheEntry previous = candidateDistancesByKey.put(
                    key,
                    new CandidateDistanceCacheEntry(distances, vectorBytes)
            );
            // The lookup above missed and eviction only removes entries, so an existing value here
            // means the map and the key equality disagree.
            if (previous != null) {
                throw new IllegalStateException("C3 v8 candidate-distance LRU duplicated a key");
            }
            candidateDistanceCachePayloadBytes = admittedPayloadBytes;
            return distances;
        }

        // 8 bytes per candidate plus one 64-bit word per 64 candidates.
        private static long candidateDistanceVectorPayloadBytes(int candidateCount) {
            if (candidateCount < 0) {
                throw new IllegalArgumentException("C3 v8 candidate-distance vector size drifted");
            }
            // Computed in long so the rounding add cannot overflow int. For example, 100
            // candidates take 800 bytes plus two words (16 bytes), giving 816; zero candidates
            // take 0 bytes.
            return Math.addExact(
                    Math.multiplyExact((long) candidateCount, 8),
                    Math.multiplyExact((candidateCount + 64L - 1L) / 64L, 8)
            );
        }

        long candidateDistanceCachePayloadBytes() {
            return candidateDistanceCachePayloadBytes;
        }

        long candidateDistanceCacheHits() {
            return candidateDistanceCacheHits;
        }

        long candidateDistanceCacheMisses() {
            return candidateDistanceCacheMisses;
        }

        long candidateDistanceCacheEvictions() {
            return candidateDistanceCacheEvictions;
        }

        int cachedCandidateDistanceEntries() {
            return candidateDistancesByKey.size();
        }

        long physicalCandidateDistanceChecks() {
            return physicalCandidateDistanceChecks;
        }

        private void recordCandidateDistanceCheck() {
            physicalCandidateDistanceChecks = Math.incrementExact(physicalCandidateDistanceChecks);
        }

        /**
         * Returns a fresh set the caller owns. It holds the union of the conflicts of every prefix
         * envelope except the one in replaceSlot, plus identicalCandidateIndex. A value of -1
         * disables either of these; an empty prefix yields at most the identical candidate.
         */
        BitSet blockedCandidateIndexes(
                int partitionIndex,
                List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix,
                int replaceSlot,
                int identicalCandidateIndex
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            Objects.requireNonNull(frozenPrefix, "C3 v8 coverage-gap prefix");
            // The prefix is copied once so the slot check and the loop see the same list.
            frozenPrefix = List.copyOf(frozenPrefix);
            if (replaceSlot < -1 || replaceSlot >= frozenPrefix.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap replacement slot drifted");
            }
            Partition partition = partitions.get(partitionIndex);
            if (identicalCandidateIndex < -1
                    || identicalCandidateIndex >= partition.candidates().size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap candidate identity drifted");
            }
            BitSet blocked = new BitSet(partition.candidates().size());
            if (identicalCandidateIndex >= 0) {
                blocked.set(identicalCandidateIndex);
            }
            for (int prefixSlot = 0; prefixSlot < frozenPrefix.size(); prefixSlot++) {
                if (prefixSlot == replaceSlot) {
                    continue;
                }
                LocalPlaceEnvelope.PlacedEnvelope selected = Objects.requireNonNull(
                        frozenPrefix.get(prefixSlot),
                        "C3 v8 coverage-gap selected envelope"
                );
                // or only reads the partition's set, so its contents are not changed by this
                // union.
                blocked.or(partition.conflictingCandidateIndexes(this, selected));
            }
            return blocked;
        }

        BitSet overlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 road-overlap partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .overlappingCandidateIndexes(Objects.requireNonNull(
                            selected,
                            "C3 v8 road-overlap selected envelope"
                    ));
        }

        LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope(int partitionIndex, int candidateIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 exact-conflict partition index drifted");
            }
            List<LocalPlaceEnvelope.PlacedEnvelope> candidates = partitions.get(partitionIndex).candidates();
            if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
                throw new IllegalArgumentException("C3 v8 exact-conflict candidate index drifted");
            }
            return candidates.get(candidateIndex);
        }

        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work
        ) {
            // A null separation cache is passed when the caller supplies none.
            return exactConflictingCandidateIndexes(partitionIndex, selected, work, null);
        }

        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work,
                V8CoverageExactSeparationCache separationCache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 exact-conflict partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .exactConflictingCandidateIndexes(
                            Objects.requireNonNull(selected, "C3 v8 exact-conflict selected envelope"),
                            Objects.requireNonNull(work, "C3 v8 exact-conflict work authority"),
                            separationCache
                    );
        }

        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work
        ) {
            // A null separation cache is passed when the caller supplies none.
            return exactOverlappingCandidateIndexes(partitionIndex, selected, work, null);
        }

        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope selected,
                LazyCumulativeWorkBudget work,
                V8CoverageExactSeparationCache separationCache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 exact-overlap partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .exactOverlappingCandidateIndexes(
                            Objects.requireNonNull(selected, "C3 v8 exact-overlap selected envelope"),
                            Objects.requireNonNull(work, "C3 v8 exact-overlap work authority"),
                            separationCache
                    );
        }

        long gapConflictCacheHits() {
            return gapConflictCacheHits;
        }

        long gapConflictCacheMisses() {
            return gapConflictCacheMisses;
        }

        long gapConflictCacheEvictions() {
            return gapConflictCacheEvictions;
        }

        int cachedGapConflictEntries(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partitionIndex).gapConflictsBySelected.size();
        }

        BitSet zeroDistanceCandidateIndexes(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-zero partition index drifted");
            }
            BitSet candidates = partitions.get(partitionIndex)
                    .zeroDistanceCandidateIndexes(Objects.requireNonNull(
                            witness,
                            "C3 v8 coverage-zero witness"
                    ));
            // A copy is returned so that changes made by the caller do not reach the set the
            // partition returned.
            return (BitSet) candidates.clone();
        }
    }

}
