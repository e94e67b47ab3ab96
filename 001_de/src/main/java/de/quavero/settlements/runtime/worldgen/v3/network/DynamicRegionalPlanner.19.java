package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.BitSet;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    private static FineFarthestRowBrowser fineFarthestRowBrowser(
            ZoneGrid input,
            C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal,
            RegionalSettlementPlan.Point coarseAnchor,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            FineNonTraderWorkBudget workBudget,
            FineRowStreamWorkspace workspace,
            FinePrimaryDistanceCache primaryDistanceCache,
            FineBranchDistanceMemo branchDistanceMemo) {
        Objects.requireNonNull(input, "C3 fine farthest-site input");
        Objects.requireNonNull(authority, "C3 fine farthest-site authority");
        Objects.requireNonNull(coarseAnchor, "C3 fine coarse anchor");
        Objects.requireNonNull(selectedEnvelopes, "selected fine C3 envelopes");
        Objects.requireNonNull(workBudget, "C3 fine nontrader work budget");
        Objects.requireNonNull(workspace, "C3 fine nontrader workspace");
        if (selectedEnvelopes.length == 0) {
            throw new IllegalArgumentException("C3 fine farthest-site ranking requires a selected envelope");
        }
        // With no cache there is no directory and the browser seeds row streams. The cache itself
        // may also return null for an ordinal it will not cache.
        FinePrimaryDistanceDirectory directory = primaryDistanceCache == null
                ? null
                : primaryDistanceCache.directory(authority, ordinal, coarseAnchor, workBudget);
        return new FineFarthestRowBrowser(
                input,
                authority,
                ordinal,
                coarseAnchor,
                selectedEnvelopes,
                workBudget,
                workspace,
                directory,
                branchDistanceMemo);
    }

    /**
     * Streams fine candidates in farthest-site order. Without a cached directory, each
     * supported row contributes two streams (towards lower and higher indexes from the
     * coarse anchor's z split) whose heads are kept in a heap; when a head is emitted, only
     * that row and direction advances. With a cached primary-distance directory, candidates
     * are loaded one directory group at a time and emitted from a heap over that group.
     */
    static final class FineFarthestRowBrowser {
        private static final int LEFT = 0;
        private static final int RIGHT = 1;

        private final ZoneGrid input;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int ordinal;
        private final RegionalSettlementPlan.Point coarseAnchor;
        private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
        private final FineNonTraderWorkBudget workBudget;
        private final FineRowStreamWorkspace workspace;
        private final FinePrimaryDistanceDirectory primaryDistanceDirectory;
        private final FineBranchDistanceMemo branchDistanceMemo;
        private final Runnable cursorProbe;
        private final int[] candidateIndexes;
        private final int[] rowDirections;
        private final long[] coarseSquared;
        private final int[] nearestEnvelopeDistance;
        private final long[] stableTie;
        private int size;
        private int directoryGroup;
        private boolean emittedRootPending;
        private int emittedCandidate = -1;
        private boolean closed;

        private FineFarthestRowBrowser(
                ZoneGrid input,
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                int ordinal,
                RegionalSettlementPlan.Point coarseAnchor,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
                FineNonTraderWorkBudget workBudget,
                FineRowStreamWorkspace workspace,
                FinePrimaryDistanceDirectory primaryDistanceDirectory,
                FineBranchDistanceMemo branchDistanceMemo) {
            this.input = input;
            this.authority = authority;
            this.ordinal = ordinal;
            this.coarseAnchor = coarseAnchor;
            this.selectedEnvelopes = selectedEnvelopes;
            this.workBudget = workBudget;
            this.workspace = workspace;
            this.primaryDistanceDirectory = primaryDistanceDirectory;
            this.branchDistanceMemo = branchDistanceMemo;
            // Bound once so every cursor probe inside the authority is charged to this budget.
            this.cursorProbe = workBudget::recordCursorProbe;
            // Two streams per supported row. multiplyExact throws rather than wrapping, and a
            // result below 2 means the ordinal has no supported row at all.
            int maximumStreams = Math.multiplyExact(authority.supportedRowCount(ordinal), 2);
            if (maximumStreams < 2) {
                throw new IllegalStateException("C3 fine supported authority has no row stream");
            }
            workspace.acquire(maximumStreams, workBudget);
            this.candidateIndexes = workspace.candidateIndexes();
            this.rowDirections = workspace.rowDirections();
            this.coarseSquared = workspace.coarseSquared();
            this.nearestEnvelopeDistance = workspace.nearestEnvelopeDistance();
            this.stableTie = workspace.stableTie();
            // The workspace is already acquired here. If seeding fails, the constructor throws and
            // no caller ever gets a browser to close, so the workspace is released here instead.
            try {
                if (primaryDistanceDirectory == null) {
                    initializeRows();
                }
            } catch (RuntimeException failure) {
                // closed is set first, so a later close() cannot release the workspace a second
                // time.
                closed = true;
                workspace.release();
                throw failure;
            }
        }

        /**
         * Seeds one stream per supported row and direction, split at the coarse anchor's z,
         * then heapifies the stream heads.
         */
        private void initializeRows() {
            for (int row = authority.nextSupportedRow(ordinal, 0); row >= 0;
                    row = authority.nextSupportedRow(ordinal, row + 1)) {
                workBudget.recordRowInitialization();
                int split = authority.firstCandidateAtOrAfterZ(row, coarseAnchor.z(), cursorProbe);
                // The left stream starts one index below the split and the right stream starts at
                // the split, so a candidate at the anchor's z belongs to exactly one stream and is
                // never emitted twice.
                appendFirstSurvivor(row, LEFT, split - 1);
                appendFirstSurvivor(row, RIGHT, split);
            }
            // Bottom-up heapify: only indexes below size / 2 have children. For example, five
            // heads sift parents 1 and then 0.
            for (int parent = (size / 2) - 1; parent >= 0; parent--) {
                siftDown(parent);
            }
        }

        /**
         * Returns the next candidate in order, or -1 once every stream is exhausted.
         */
        int nextCandidate() {
            requireOpen();
            // Advancing is deferred to the next call, so the emitted candidate stays at the root
            // until then. advanceEmittedRoot relies on this and checks that the root is unchanged.
            if (emittedRootPending) {
                advanceEmittedRoot();
            }
            // In directory mode a new group is loaded only once the current one is fully drained,
            // and this can happen in the same call that popped its last entry. If ensureGroup
            // refuses, size stays 0 and the browser reports exhaustion.
            if (primaryDistanceDirectory != null && size == 0) {
                loadNextDirectoryGroup();
            }
            if (size == 0) {
                return -1;
            }
            // The root is the minimum under compare, so a negative comparison result means that
            // entry is emitted earlier.
            emittedRootPending = true;
            emittedCandidate = candidateIndexes[0];
            return emittedCandidate;
        }

        int liveStreamCount() {
            return size;
        }

        void close() {
            // Close is idempotent, and the workspace is released at most once.
            if (closed) {
                return;
            }
            closed = true;
            workspace.release();
        }

        private void advanceEmittedRoot() {
            if (size < 1 || candidateIndexes[0] != emittedCandidate) {
                throw new IllegalStateException("C3 fine row browser changed its emitted stream head");
            }
            if (primaryDistanceDirectory != null) {
                // Directory group entries have no successor stream; the popped slot is
                // filled from the heap's tail.
                emittedRootPending = false;
                emittedCandidate = -1;
                size--;
                if (size == 0) {
                    return;
                }
                copyEntry(size, 0);
                siftDown(0);
                return;
            }
            // The row is packed in the upper bits, the direction in the lowest bit.
            int rowDirection = rowDirections[0];
            // For example, row 5 in the RIGHT direction is stored as 11. Rows must stay below 2^30
            // for the shift in appendFirstSurvivor to stay positive.
            int row = rowDirection >>> 1;
            int direction = rowDirection & 1;
            // The search resumes one index past the emitted candidate in the stream's direction,
            // so the same candidate is never found again.
            int from = direction == LEFT ? emittedCandidate - 1 : emittedCandidate + 1;
            int successor = firstSurvivor(row, direction, from);
            emittedRootPending = false;
            emittedCandidate = -1;
            if (successor >= 0) {
                // The root is replaced by the successor and sifted down. An exhausted stream is
                // removed by moving the tail entry to the root instead.
                setEntry(0, successor, rowDirection);
            } else {
                size--;
                if (size == 0) {
                    return;
                }
                copyEntry(size, 0);
            }
            siftDown(0);
        }

        private void appendFirstSurvivor(int row, int direction, int from) {
            int candidate = firstSurvivor(row, direction, from);
            if (candidate < 0) {
                return;
            }
            workBudget.recordStreamInsertion();
            setEntry(size++, candidate, (row << 1) | direction);
        }

        /**
         * Returns the stream's next supported candidate, recording its promotion and
         * ranking-key work, or -1 when the stream is exhausted.
         */
        private int firstSurvivor(int row, int direction, int from) {
            int candidate = supportedCandidate(row, direction, from);
            if (candidate >= 0) {
                workBudget.recordCandidatePromotion();
                // With a memo, only envelopes the memo has not yet applied count as ranking-key
                // work. Without one, every selected envelope is charged.
                int envelopeEvaluations = branchDistanceMemo == null
                        ? selectedEnvelopes.length
                        : branchDistanceMemo.unappliedEnvelopeCount(candidate);
                workBudget.recordRankingKeyEvaluations(envelopeEvaluations);
                return candidate;
            }
            return -1;
        }

        private int supportedCandidate(int row, int direction, int from) {
            // A probe is charged even when the stream turns out to be exhausted.
            workBudget.recordCursorProbe();
            return direction == LEFT
                    ? authority.previousSupportedCandidateInRow(ordinal, row, from)
                    : authority.nextSupportedCandidateInRow(ordinal, row, from);
        }

        private void setEntry(int entry, int candidate, int rowDirection) {
            candidateIndexes[entry] = candidate;
            rowDirections[entry] = rowDirection;
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            coarseSquared[entry] = squaredDistance(x, z, coarseAnchor);
            nearestEnvelopeDistance[entry] = nearestEnvelopeDistance(candidate, x, z);
            stableTie[entry] = tie(input, x, z, ordinal);
        }

        private void loadNextDirectoryGroup() {
            if (!primaryDistanceDirectory.ensureGroup(directoryGroup, workBudget)) {
                return;
            }
            int start = primaryDistanceDirectory.groupStart(directoryGroup);
            int end = primaryDistanceDirectory.groupEnd(directoryGroup);
            int groupSize = end - start;
            // A group must be non-empty and must fit in the arrays acquired for the row streams.
            if (groupSize < 1 || groupSize > candidateIndexes.length) {
                throw new IllegalStateException(
                        "C3 fine primary-distance group escaped its row-stream bound");
            }
            for (int entry = 0; entry < groupSize; entry++) {
                workBudget.recordDirectoryCacheRead();
                int candidate = primaryDistanceDirectory.candidate(start + entry);
                // Group entries leave rowDirections and coarseSquared unset. Directory-mode
                // comparison reads neither, and the directory branch of advanceEmittedRoot never
                // reads rowDirections.
                candidateIndexes[entry] = candidate;
                int x = authority.x(candidate);
                int z = authority.z(candidate);
                int envelopeEvaluations = branchDistanceMemo == null
                        ? selectedEnvelopes.length
                        : branchDistanceMemo.unappliedEnvelopeCount(candidate);
                workBudget.recordGroupRankingKeyEvaluations(envelopeEvaluations);
                nearestEnvelopeDistance[entry] = nearestEnvelopeDistance(candidate, x, z);
                stableTie[entry] = tie(input, x, z, ordinal);
            }
            size = groupSize;
            // The group counter moves on only after a group has loaded, so a refused group is
            // asked for again on a later call.
            directoryGroup++;
            for (int parent = (size / 2) - 1; parent >= 0; parent--) {
                siftDown(parent);
            }
        }

        private void siftDown(int parent) {
            while (true) {
                int left = (parent * 2) + 1;
                if (left >= size) {
                    return;
                }
                int best = left;
                int right = left + 1;
                // When both children compare equal, the left child wins.
                if (right < size && compare(right, left) < 0) {
                    best = right;
                }
                // The sift stops as soon as the parent is not worse than its better child, which
                // keeps the heap property.
                if (compare(best, parent) >= 0) {
                    return;
                }
                swap(best, parent);
                parent = best;
            }
        }

        private int compare(int left, int right) {
            // The mode is fixed for the browser's lifetime by whether a directory was supplied, so
            // one heap never mixes the two key layouts.
            if (primaryDistanceDirectory != null) {
                workBudget.recordGroupHeapComparison();
                return compareFineGroupKeys(
                        candidateIndexes[left],
                        nearestEnvelopeDistance[left],
                        stableTie[left],
                        candidateIndexes[right],
                        nearestEnvelopeDistance[right],
                        stableTie[right]);
            }
            workBudget.recordHeapComparison();
            return compareFineFarthestKeys(
                    candidateIndexes[left],
                    coarseSquared[left],
                    nearestEnvelopeDistance[left],
                    stableTie[left],
                    candidateIndexes[right],
                    coarseSquared[right],
                    nearestEnvelopeDistance[right],
                    stableTie[right]);
        }

        private void swap(int left, int right) {
            int candidate = candidateIndexes[left];
            candidateIndexes[left] = candidateIndexes[right];
            candidateIndexes[right] = candidate;
            int rowDirection = rowDirections[left];
            rowDirections[left] = rowDirections[right];
            rowDirections[right] = rowDirection;
            long coarse = coarseSquared[left];
            coarseSquared[left] = coarseSquared[right];
            coarseSquared[right] = coarse;
            int nearest = nearestEnvelopeDistance[left];
            nearestEnvelopeDistance[left] = nearestEnvelopeDistance[right];
            nearestEnvelopeDistance[right] = nearest;
            long tied = stableTie[left];
            stableTie[left] = stableTie[right];
            stableTie[right] = tied;
        }

        private void copyEntry(int source, int target) {
            candidateIndexes[target] = candidateIndexes[source];
            rowDirections[target] = rowDirections[source];
            coarseSquared[target] = coarseSquared[source];
            nearestEnvelopeDistance[target] = nearestEnvelopeDistance[source];
            stableTie[target] = stableTie[source];
        }

        private void requireOpen() {
            if (closed) {
                throw new IllegalStateException("fine farthest row browser is closed");
            }
        }

        private int nearestEnvelopeDistance(int candidate, int x, int z) {
            long squared = branchDistanceMemo == null
                    ? c3SquaredDistanceToNearestEnvelope(x, z, selectedEnvelopes)
                    : branchDistanceMemo.nearestSquared(candidate);
            return ceilDistance(squared);
        }
    }

    /**
     * Orders by descending nearest-envelope distance, then descending stable tie, then
     * ascending candidate index.
     */
    static int compareFineGroupKeys(
            int leftCandidate,
            int leftNearestEnvelopeDistance,
            long leftStableTie,
            int rightCandidate,
            int rightNearestEnvelopeDistance,
            long rightStableTie) {
        // The operands are reversed, so larger distances sort first.
        int compared = Integer.compare(
                rightNearestEnvelopeDistance,
                leftNearestEnvelopeDistance);
        if (compared != 0) {
            return compared;
        }
        compared = Long.compare(rightStableTie, leftStableTie);
        return compared != 0 ? compared : Integer.compare(leftCandidate, rightCandidate);
    }

    /**
     * Orders by ascending squared distance to the coarse anchor, then descending nearest-envelope
     * distance, then descending stable tie, then ascending candidate index. The final index
     * comparison makes the order total for distinct candidates.
     */
    static int compareFineFarthestKeys(
            int leftCandidate,
            long leftCoarseSquared,
            int leftNearestEnvelopeDistance,
            long leftStableTie,
            int rightCandidate,
            long rightCoarseSquared,
            int rightNearestEnvelopeDistance,
            long rightStableTie) {
        int compared = Long.compare(leftCoarseSquared, rightCoarseSquared);
        if (compared != 0) {
            return compared;
        }
        compared = Integer.compare(
                rightNearestEnvelopeDistance,
                leftNearestEnvelopeDistance);
        if (compared != 0) {
            return compared;
        }
        compared = Long.compare(rightStableTie, leftStableTie);
        return compared != 0 ? compared : Integer.compare(leftCandidate, rightCandidate);
    }

    static final class FinePrimaryDistanceCache {
        private static final long MODELED_BASE_BYTES = 2L * 1024L;

        private static final long DIRECTORY_MODELED_BASE_BYTES = 256L;
        private static final long PRIMITIVE_ARRAY_HEADER_BYTES = 16L;

        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final long maximumModeledBytes;
        private final FinePrimaryDistanceDirectory[] directories;
        private final BitSet uncacheableOrdinals;
        private final BitSet boundOrdinals;
        private final int[] anchorXs;
        private final int[] anchorZs;
        private final boolean componentPositionViewsEnabled;
        private long retainedModeledBytes = MODELED_BASE_BYTES;

        FinePrimaryDistanceCache(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumModeledBytes) {
            this.authority = Objects.requireNonNull(
                    authority, "C3 fine primary-distance authority");
            // The base must fit, otherwise retainedModeledBytes would start above the limit.
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance cache cannot retain its base authority");
            }
            this.maximumModeledBytes = maximumModeledBytes;
            int ordinalCount = authority.supportedOrdinalCount();
            this.directories = new FinePrimaryDistanceDirectory[ordinalCount];
            this.uncacheableOrdinals = new BitSet(ordinalCount);
            this.boundOrdinals = new BitSet(ordinalCount);
            this.anchorXs = new int[ordinalCount];
            this.anchorZs = new int[ordinalCount];
            this.componentPositionViewsEnabled = allDirectoriesWithComponentViewsFit(
                    authority, maximumModeledBytes);
        }

        private FinePrimaryDistanceDirectory directory(
                C3LocalPlaceCatalog.FineCandidateAuthority requestedAuthority,
                int ordinal,
                RegionalSettlementPlan.Point coarseAnchor,
                FineNonTraderWorkBudget workBudget) {
            // Compares by identity, so an equal but distinct authority is rejected.
            if (requestedAuthority != authority) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance cache belongs to another authority");
            }
            Objects.requireNonNull(coarseAnchor, "C3 fine primary-distance anchor");
            Objects.requireNonNull(workBudget, "C3 fine primary-distance work budget");
            authority.supportedCandidateCount(ordinal);
            // The first request binds the ordinal to its anchor, even when no directory ends up
            // cached. Any later request with a different anchor is rejected, because the cached
            // order depends on that anchor.
            if (boundOrdinals.get(ordinal)) {
                if (anchorXs[ordinal] != coarseAnchor.x()
                        || anchorZs[ordinal] != coarseAnchor.z()) {
                    throw new IllegalArgumentException(
                            "C3 fine primary-distance ordinal changed its coarse anchor");
                }
            } else {
                boundOrdinals.set(ordinal);
                anchorXs[ordinal] = coarseAnchor.x();
                anchorZs[ordinal] = coarseAnchor.z();
            }
            FinePrimaryDistanceDirectory existing = directories[ordinal];
            if (existing != null) {
                return existing;
            }
            // Refusal is permanent for the ordinal, since retained bytes never decrease.
            if (uncacheableOrdinals.get(ordinal)) {
                return null;
            }
            int candidateCount = authority.supportedCandidateCount(ordinal);
            int maximumStreams = Math.multiplyExact(
                    authority.supportedRowCount(ordinal), 2);
            long modeledBytes = directoryModeledBytes(
                    candidateCount, maximumStreams);
            // Component views are all or nothing. They were enabled at construction only if every
            // ordinal's directory and view fit together.
            if (componentPositionViewsEnabled) {
                modeledBytes = Math.addExact(
                        modeledBytes,
                        componentPositionViewModeledBytes(candidateCount));
            }
            // Written as a subtraction so the sum cannot overflow. retained never exceeds maximum,
            // because the constructor guarantees the base fits.
            if (modeledBytes > maximumModeledBytes - retainedModeledBytes) {
                uncacheableOrdinals.set(ordinal);
                return null;
            }
            FinePrimaryDistanceDirectory created =
                    new FinePrimaryDistanceDirectory(
                            authority,
                            ordinal,
                            coarseAnchor,
                            candidateCount,
                            maximumStreams,
                            componentPositionViewsEnabled,
                            workBudget);
            // Bytes are charged only after the directory has been constructed, so a failed
            // construction charges nothing.
            retainedModeledBytes = Math.addExact(retainedModeledBytes, modeledBytes);
            directories[ordinal] = created;
            return created;
        }

        /**
         * Models a directory's size: a fixed base, two int arrays per candidate, and two int
         * arrays plus one long array per stream.
         */
        static long directoryModeledBytes(int candidates, int streams) {
            if (candidates < 1 || streams < 2) {
                throw new IllegalArgumentException(
                        "C3 fine primary-distance directory has empty authority");
            }
            long bytes = DIRECTORY_MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, primitiveArrayBytes(candidates, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(candidates, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(streams, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(streams, Integer.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(streams, Long.BYTES));
            return bytes;
        }

        static long componentPositionViewModeledBytes(int candidates) {
            if (candidates < 1) {
                throw new IllegalArgumentException(
                        "C3 fine component-position view has empty authority");
            }
            // One bit per candidate, rounded up to whole longs. For example, 100 candidates give
            // (100 + 63) >>> 6 = 2 words.
            int words = Math.toIntExact((Math.addExact(candidates, 63L)) >>> 6);
            return Math.addExact(
                    primitiveArrayBytes(words, Long.BYTES),
                    Math.multiplyExact(2L, primitiveArrayBytes(candidates, Integer.BYTES)));
        }

        private static boolean allDirectoriesWithComponentViewsFit(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumModeledBytes) {
            // Overflow is treated as not fitting. The IllegalArgumentException for an ordinal with
            // no candidates or rows is not caught, so such an authority fails the cache
            // constructor.
            try {
                long requested = MODELED_BASE_BYTES;
                for (int ordinal = 0; ordinal < authority.supportedOrdinalCount(); ordinal++) {
                    int candidates = authority.supportedCandidateCount(ordinal);
                    int streams = Math.multiplyExact(authority.supportedRowCount(ordinal), 2);
                    requested = Math.addExact(
                            requested,
                            directoryModeledBytes(candidates, streams));
                    requested = Math.addExact(
                            requested,
                            componentPositionViewModeledBytes(candidates));
                    // The loop stops at the first ordinal that pushes the total past the limit.
                    if (requested > maximumModeledBytes) {
                        return false;
                    }
                }
                return true;
            } catch (ArithmeticException overflow) {
                return false;
            }
        }

        // Array header plus payload, rounded up to a multiple of eight bytes.
        private static long primitiveArrayBytes(int length, int elementBytes) {
            long raw = Math.addExact(
                    PRIMITIVE_ARRAY_HEADER_BYTES,
                    Math.multiplyExact((long) length, elementBytes));
            // Example: three ints take 16 + 12 = 28 bytes, which rounds up to 32.
            return Math.addExact(raw, 7L) & ~7L;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static long modeledBaseBytes() {
            return MODELED_BASE_BYTES;
        }

        boolean componentPositionViewsEnabled() {
            return componentPositionViewsEnabled;
        }

        boolean cacheable(int ordinal) {
            return !uncacheableOrdinals.get(ordinal);
        }

        FinePrimaryDistanceDirectory cachedDirectory(int ordinal) {
            return directories[ordinal];
        }
    }
}
