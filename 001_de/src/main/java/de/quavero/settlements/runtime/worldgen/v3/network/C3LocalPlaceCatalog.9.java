package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

    /**
     * These are the labels under which work is recorded on the cumulative budget.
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
     * Precomputes, for each candidate partition, the candidates compatible with the fixed city,
     * outpost and gateway road. It also memoizes pairwise conflict sets between partitions, all
     * charged against one work budget.
     */
    private static final class V8CoverageExactGeometryAuthority implements V8CoverageExactDomainAuthority {

        private final V8CoverageGapIndex gapIndex;
        private final V8CoverageMaskIndex maskIndex;
        private final LazyCumulativeWorkBudget workAuthority;
        private final V8CoverageExactSeparationCache separationCache;
        private final BitSet[] initialDomains;
        private final Map<V8CoverageExactConflictKey, BitSet> conflictsByKey = new HashMap<>();
        private long conflictPayloadBytes;
        private long conflictMemoLookups;
        private long conflictMemoHits;
        private long conflictMemoMisses;
        private long conflictMemoAdmissions;
        private long conflictMemoBypasses;

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
                LazyCumulativeWorkBudget work
        ) {
            // Uses default separation-cache limits: 8192 entries, 256 shapes and 262144 modeled
            // bytes.
            this(
                    gapIndex,
                    maskIndex,
                    city,
                    outpost,
                    gatewayRoad,
                    work,
                    8192,
                    256,
                    262144L
            );
        }

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
                LazyCumulativeWorkBudget work,
                int separationCapacity,
                int maximumSeparationShapes,
                long maximumSeparationModeledBytes
        ) {
            this.gapIndex = Objects.requireNonNull(gapIndex, "v8 exact-coverage gap authority");
            this.maskIndex = Objects.requireNonNull(maskIndex, "v8 exact-coverage mask authority");
            this.workAuthority = Objects.requireNonNull(work, "v8 exact-coverage work authority");
            Objects.requireNonNull(city, "v8 exact-coverage city envelope");
            Objects.requireNonNull(outpost, "v8 exact-coverage outpost envelope");
            Objects.requireNonNull(gatewayRoad, "v8 exact-coverage gateway-road envelope");
            // Candidate indexes are shared between the gap and mask indexes, so both must agree on
            // the partition count and on the size of each partition.
            if (gapIndex.partitionCount() != maskIndex.partitionCount()) {
                throw new IllegalArgumentException("v8 exact-coverage partition authority drifted");
            }
            for (int partitionIndex = 0; partitionIndex < maskIndex.partitionCount(); partitionIndex++) {
                if (gapIndex.partitionSize(partitionIndex) != maskIndex.partitionSize(partitionIndex)) {
                    throw new IllegalArgumentException("v8 exact-coverage partition size drifted");
                }
            }
            this.separationCache = new V8CoverageExactSeparationCache(
                    separationCapacity,
                    maximumSeparationShapes,
                    maximumSeparationModeledBytes,
                    work);
            this.initialDomains = new BitSet[maskIndex.partitionCount()];
            for (int partitionIndex = 0; partitionIndex < initialDomains.length; partitionIndex++) {
                int partitionSize = maskIndex.partitionSize(partitionIndex);
                long words = v8CoverageExactCandidateWords(partitionSize);
                work.record(words, V8CoverageExactWorkKind.STRUCTURE);
                BitSet domain = new BitSet(partitionSize);
                domain.set(0, partitionSize);
                BitSet cityConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partitionIndex,
                        city,
                        work,
                        separationCache);
                BitSet outpostConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partitionIndex,
                        outpost,
                        work,
                        separationCache);
                BitSet roadOverlaps = gapIndex.exactOverlappingCandidateIndexes(
                        partitionIndex,
                        gatewayRoad,
                        work,
                        separationCache);
                // Each of the three andNot passes below touches every word of the domain, so three
                // times the word count is charged.
                work.record(Math.multiplyExact(3L, words), V8CoverageExactWorkKind.STRUCTURE);
                // Candidates that conflict with the city, conflict with the outpost or overlap the
                // gateway road are removed. The order of the three removals does not change the
                // result.
                domain.andNot(cityConflicts);
                domain.andNot(outpostConflicts);
                domain.andNot(roadOverlaps);
                initialDomains[partitionIndex] = domain;
            }
        }

        @Override
        public BitSet initialAdmissible(int ordinal, LazyCumulativeWorkBudget work) {
            // Only the budget given at construction is accepted, because the precomputed domains
            // and the memo were charged to that budget.
            requireWorkAuthority(work);
            // Candidate partitions start at ordinal 2.
            int partitionIndex = ordinal - 2;
            // Ordinal 2 maps to partition 0, so valid ordinals run from 2 to partitionCount + 1.
            if (partitionIndex < 0 || partitionIndex >= initialDomains.length) {
                throw new IllegalArgumentException("v8 exact-coverage root ordinal drifted");
            }
            work.record(1L, V8CoverageExactWorkKind.MEMO);
            // The same BitSet instance is returned on every call. Callers must treat it as
            // read-only, because changing it would alter the domain seen by every later search.
            return initialDomains[partitionIndex];
        }

        @Override
        public BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedCandidateIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget work
        ) {
            requireWorkAuthority(work);
            int sourcePartition = assignedOrdinal - 2;
            int targetPartition = targetOrdinal - 2;
            // A candidate is never checked against its own partition, and its index must lie
            // inside the source partition.
            if (sourcePartition < 0
                    || sourcePartition >= maskIndex.partitionCount()
                    || targetPartition < 0
                    || targetPartition >= maskIndex.partitionCount()
                    || sourcePartition == targetPartition
                    || assignedCandidateIndex < 0
                    || assignedCandidateIndex >= maskIndex.partitionSize(sourcePartition)) {
                throw new IllegalArgumentException("v8 exact-coverage pair authority drifted");
            }
            V8CoverageExactConflictKey key = new V8CoverageExactConflictKey(
                    sourcePartition,
                    assignedCandidateIndex,
                    targetPartition);
            // One unit is charged for every lookup, whether it hits or misses. A second unit is
            // charged below when an entry is admitted.
            work.record(1L, V8CoverageExactWorkKind.MEMO);
            conflictMemoLookups = incrementV8Diagnostic(conflictMemoLookups);
            BitSet cached = conflictsByKey.get(key);
            // A memo hit hands back the stored set itself, so it is read-only for the caller just
            // like the initial domains.
            if (cached != null) {
                conflictMemoHits = incrementV8Diagnostic(conflictMemoHits);
                return cached;
            }
            conflictMemoMisses = incrementV8Diagnostic(conflictMemoMisses);
            BitSet conflicts = gapIndex.exactConflictingCandidateIndexes(
                    targetPartition,
                    gapIndex.candidateEnvelope(sourcePartition, assignedCandidateIndex),
                    work,
                    separationCache);
            // This is the word count times 8 bytes per long word. For example, a target partition
            // needing 2 words adds 16 bytes to the memo total.
            long payloadBytes = Math.multiplyExact(
                    v8CoverageExactCandidateWords(maskIndex.partitionSize(targetPartition)),
                    8L);
            // The memo is bounded by entry count, payload size and remaining work.
            if (conflictsByKey.size() >= 4096
                    || conflictPayloadBytes > 8388608L - payloadBytes
                    || work.work() >= work.maximumWork()) {
                conflictMemoBypasses = incrementV8Diagnostic(conflictMemoBypasses);
                return conflicts;
            }
            work.record(1L, V8CoverageExactWorkKind.MEMO);
            // The get above has just returned null for this key, so a previous value here means
            // the map changed in between.
            BitSet previous = conflictsByKey.put(key, conflicts);
            if (previous != null) {
                throw new IllegalStateException("v8 exact-coverage conflict memo duplicated a key");
            }
            conflictPayloadBytes = Math.addExact(conflictPayloadBytes, payloadBytes);
            conflictMemoAdmissions = incrementV8Diagnostic(conflictMemoAdmissions);
            return conflicts;
        }

        /**
         * The counters below are only incremented and read for diagnostics; no decision in this
         * class depends on them.
         */
        private long conflictMemoLookups() {
            return conflictMemoLookups;
        }

        private long conflictMemoHits() {
            return conflictMemoHits;
        }

        private long conflictMemoMisses() {
            return conflictMemoMisses;
        }

        private long conflictMemoAdmissions() {
            return conflictMemoAdmissions;
        }

        private long conflictMemoBypasses() {
            return conflictMemoBypasses;
        }

        private int retainedConflictMemoEntries() {
            return conflictsByKey.size();
        }

        private long retainedConflictMemoPayloadBytes() {
            return conflictPayloadBytes;
        }

        private long separationCacheHits() {
            return separationCache.hits();
        }

        private long separationCacheMisses() {
            return separationCache.misses();
        }

        private long separationCacheAdmissions() {
            return separationCache.admissions();
        }

        private long separationCacheBypasses() {
            return separationCache.bypasses();
        }

        private long separationCacheEvictions() {
            return separationCache.evictions();
        }

        private int retainedSeparationCacheEntries() {
            return separationCache.occupiedEntries();
        }

        private int retainedSeparationCacheShapes() {
            return separationCache.registeredShapes();
        }

        private void requireWorkAuthority(LazyCumulativeWorkBudget work) {
            if (work != workAuthority) {
                throw new IllegalArgumentException("v8 exact-coverage work authority drifted");
            }
        }
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope city,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
            LazyCumulativeWorkBudget work
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                city,
                outpost,
                gatewayRoad,
                work);
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope city,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gatewayRoad,
            LazyCumulativeWorkBudget work,
            int separationCapacity,
            int maximumSeparationShapes,
            long maximumSeparationModeledBytes
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                city,
                outpost,
                gatewayRoad,
                work,
                separationCapacity,
                maximumSeparationShapes,
                maximumSeparationModeledBytes);
    }

    /**
     * The key itself checks only signs and that the two partitions differ; upper bounds are
     * checked by conflictsFrom before a key is built.
     */
    private record V8CoverageExactConflictKey(
            int sourcePartition,
            int sourceCandidate,
            int targetPartition
    ) {

        private V8CoverageExactConflictKey {
            if (sourcePartition < 0
                    || sourceCandidate < 0
                    || targetPartition < 0
                    || sourcePartition == targetPartition) {
                throw new IllegalArgumentException("invalid v8 exact-coverage conflict key");
            }
        }
    }

    @FunctionalInterface
    interface V8CoverageBeamAdmissibility {

        List<Integer> admissible(int ordinal, int[] assignedCandidateIndexes);
    }

    @FunctionalInterface
    interface V8CoverageExactAdmissibility {

        BitSet admissible(int ordinal, int[] assignedCandidateIndexes);
    }

    interface V8CoverageExactDomainAuthority {

        /**
         * Returns the admissible candidates of the partition for the given ordinal
         * before any other candidate has been assigned.
         */
        BitSet initialAdmissible(int ordinal, LazyCumulativeWorkBudget work);

        /**
         * Returns the candidates of the target partition that conflict with the given candidate of
         * the assigned partition.
         */
        BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedCandidateIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget work);
    }

    /**
     * Returns the smallest prefix length k, with k at least requiredLocations, such that every
     * cell lies within 1500 blocks of one of the first k envelopes; returns -1 if no such prefix
     * exists. For example, with requiredLocations 2 and four envelopes, if the first three already
     * cover every cell, the result is 3.
     */
    static int coverageWitnessFloor(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> nestedPrefix,
            int requiredLocations
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-witness cells"));
        nestedPrefix = List.copyOf(Objects.requireNonNull(nestedPrefix, "C3 v8 coverage-witness prefix"));
        if (requiredLocations < 1
                || requiredLocations > nestedPrefix.size()
                || coverageCells.size() < requiredLocations) {
            throw new IllegalArgumentException("invalid C3 v8 coverage-witness domain");
        }
        // This is 1500 squared, the same coverage radius used by the uncovered-cell set.
        long maximumSquared = 2250000L;
        long[] nearest = new long[coverageCells.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        // Distances are folded in for every prefix entry, including those before
        // requiredLocations, because later prefixes need the minimum over all earlier envelopes.
        for (int prefixIndex = 0; prefixIndex < nestedPrefix.size(); prefixIndex++) {
            LocalPlaceEnvelope.PlacedEnvelope envelope = nestedPrefix.get(prefixIndex);
            boolean complete = prefixIndex + 1 >= requiredLocations;
            for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
                RegionalSettlementPlan.Point point = coverageCells.get(cellIndex).point();
                nearest[cellIndex] = Math.min(
                        nearest[cellIndex],
                        envelope.squaredDistanceTo(point.x(), point.z()));
                // The comparison is strict, so a cell at exactly 1500 blocks counts as covered.
                if (nearest[cellIndex] > maximumSquared) {
                    complete = false;
                }
            }
            if (complete) {
                return prefixIndex + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the coverage cell farthest from all placed envelopes among the cells
     * that lie beyond the 1500-block coverage radius, or an empty result when every
     * cell is covered. Distances are squared Euclidean distances; ties are broken
     * by the point order.
     */
    static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<LocalPlaceEnvelope.PlacedEnvelope> placedEnvelopes
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-selector cells"));
        placedEnvelopes = List.copyOf(Objects.requireNonNull(
                placedEnvelopes,
                "C3 v8 coverage-selector envelopes"));
        if (placedEnvelopes.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage selector needs a non-empty prefix");
        }
        long[] nearest = new long[coverageCells.size()];
        Arrays.fill(nearest, Long.MAX_VALUE);
        Optional<RegionalSettlementPlan.Point> witness = Optional.empty();
        // Each call rescans every cell after folding in one envelope, so only the result after the
        // last envelope is kept. An empty cell list yields an empty result.
        for (LocalPlaceEnvelope.PlacedEnvelope envelope : placedEnvelopes) {
            witness = updateV8CoverageDistances(coverageCells, nearest, envelope);
        }
        return witness;
    }

    /**
     * Updates nearest in place with this envelope's distances, then returns the farthest cell
     * still beyond the radius.
     */
    private static Optional<RegionalSettlementPlan.Point> updateV8CoverageDistances(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            long[] nearest,
            LocalPlaceEnvelope.PlacedEnvelope envelope
    ) {
        Objects.requireNonNull(coverageCells, "C3 v8 coverage-selector cells");
        Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        Objects.requireNonNull(envelope, "C3 v8 coverage-selector envelope");
        if (nearest.length != coverageCells.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long maximumSquared = 2250000L;
        RegionalSettlementPlan.Point witness = null;
        long witnessDistance = maximumSquared;
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            RegionalSettlementPlan.Point point = Objects.requireNonNull(
                    coverageCells.get(cellIndex),
                    "C3 v8 coverage-selector cell").point();
            long distance = Math.min(nearest[cellIndex], envelope.squaredDistanceTo(point.x(), point.z()));
            nearest[cellIndex] = distance;
            // A cell must be strictly farther than the radius, or farther than the current
            // witness, to be chosen. Because witness is null at first, a cell at exactly the
            // radius is never selected and counts as covered.
            if (distance > witnessDistance
                    || distance == witnessDistance && witness != null && pointBefore(point, witness)) {
                witness = point;
                witnessDistance = distance;
            }
        }
        return Optional.ofNullable(witness);
    }

    /**
     * Same selection as the updating overload, but it reads nearest as it stands and leaves it
     * unchanged.
     */
    private static Optional<RegionalSettlementPlan.Point> v8FarthestUncoveredWitness(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            long[] nearest
    ) {
        Objects.requireNonNull(coverageCells, "C3 v8 coverage-selector cells");
        Objects.requireNonNull(nearest, "C3 v8 coverage-selector distances");
        if (nearest.length != coverageCells.size()) {
            throw new IllegalArgumentException("C3 v8 coverage-selector distance domain drifted");
        }
        long maximumSquared = 2250000L;
        RegionalSettlementPlan.Point witness = null;
        long witnessDistance = maximumSquared;
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = coverageCells.get(cellIndex);
            RegionalSettlementPlan.Point point = Objects.requireNonNull(cell, "C3 v8 coverage-selector cell").point();
            long distance = nearest[cellIndex];
            if (distance > witnessDistance
                    || distance == witnessDistance && witness != null && pointBefore(point, witness)) {
                witness = point;
                witnessDistance = distance;
            }
        }
        return Optional.ofNullable(witness);
    }

    /**
     * A cell is uncovered only when its nearest distance is strictly greater than 1500 squared.
     */
    private static BitSet v8UncoveredCoverageCells(long[] nearest) {
        Objects.requireNonNull(nearest, "C3 v8 coverage-set distances");
        long radius = 1500L;
        long maximumSquared = Math.multiplyExact(radius, radius);
        BitSet uncovered = new BitSet(nearest.length);
        for (int cellIndex = 0; cellIndex < nearest.length; cellIndex++) {
            if (nearest[cellIndex] > maximumSquared) {
                uncovered.set(cellIndex);
            }
        }
        return uncovered;
    }

    static Optional<V8CoverageMaskIndex> v8CoverageMaskIndex(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> candidateEnvelopePartitions
    ) {
        coverageCells = List.copyOf(Objects.requireNonNull(coverageCells, "C3 v8 coverage-mask cells"));
        List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionReferences = List.copyOf(
                Objects.requireNonNull(candidateEnvelopePartitions, "C3 v8 coverage-mask partitions"));
        if (coverageCells.isEmpty() || partitionReferences.isEmpty()) {
            throw new IllegalArgumentException("C3 v8 coverage-mask domain is empty");
        }
        long candidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitionReferences) {
            candidateCount = Math.addExact(candidateCount, Objects.requireNonNull(
                    partition,
                    "C3 v8 coverage-mask partition").size());
        }
        long payloadBytes = V8CoverageMaskIndex.payloadBytes(coverageCells.size(), candidateCount);
        long cellProbes = Math.multiplyExact(coverageCells.size(), candidateCount);
        // Domains that are too large for the mask index are declined rather than built.
        if (payloadBytes > 8388608L
                || cellProbes > 64000000L) {
            return Optional.empty();
        }
        ArrayList<List<LocalPlaceEnvelope.PlacedEnvelope>> frozenPartitions =
                new ArrayList<>(partitionReferences.size());
        long frozenCandidateCount = 0L;
        for (List<LocalPlaceEnvelope.PlacedEnvelope> partition : partitionReferences) {
            // Inner lists are copied only after the size limits pass, so declined domains are
            // never copied.
            List<LocalPlaceEnvelope.PlacedEnvelope> frozen = List.copyOf(partition);
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : frozen) {
                Objects.requireNonNull(envelope, "C3 v8 coverage-mask candidate envelope");
            }
            frozenPartitions.add(frozen);
            frozenCandidateCount = Math.addExact(frozenCandidateCount, frozen.size());
        }
        // Recounting after copying catches inner lists whose size changed between the two passes.
        if (frozenCandidateCount != candidateCount) {
            throw new IllegalArgumentException("C3 v8 coverage-mask partition size drifted");
        }
        return Optional.of(new V8CoverageMaskIndex(
                coverageCells,
                frozenPartitions,
                payloadBytes));
    }
}
