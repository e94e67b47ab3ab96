package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * A shell of ranked candidates that one search frame fills and reads back.
     */
    interface FineCspShellStage {
        void append(int owner, int batchOrdinal, int slot);
        int size();
        int candidate(int position);
        void rank(int retainedHeapSize, int owner, long seed);
    }

    /**
     * Charges search work for a named phase.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String phase);
    }

    public enum FailureCode { DENSITY_CAP_INSUFFICIENT, INSUFFICIENT_USABLE_SITE_CANDIDATES, TRADER_ENVELOPE_SEPARATION, LOCAL_ENVELOPE_CERTIFICATION, REGIONAL_GRAPH_DISCONNECTED, REGIONAL_ROUTE_BUDGET_EXCEEDED }

    /**
     * Holds the mutable state of the fine search: per-depth frames, a shared pool of candidate heap
     * shells stacked by depth, and the work and modeled-memory accounting.
     */
    static final class FineCspArena implements FineCspWorkCharger, FineCspShellStage {
        private final int depthCount;
        private final long maximumModeledBytes;
        private final long fixedModeledBytes;
        private final long maximumWork;
        private final FineCspWorkCharger cumulativeWork;
        private final int[] selectedCandidates;
        private final int[] nextShellIndexes;
        private final int[] heapSizes;
        private final int[] heapOffsets;
        private final int[] heapSlots;
        private final long[] conflictUnions;
        private final long[] selectedPrefixRevisions;
        private int[] heapCandidates = EMPTY_INTS;
        private int[] heapSecondaryKeys = EMPTY_INTS;
        private long[] heapStableTies = EMPTY_LONGS;
        private int poolTop;
        private long modeledBytes;
        private long maximumModeledPeakBytes;
        private long work;
        private long shellLoads;
        private long candidatePops;
        private long heapComparisons;
        private long monotoneResumes;
        private long hardResets;
        private long constraintGeneration;
        /**
         * The reset epoch starts at 1, and each hard reset advances it.
         */
        private long resetEpoch = 1L;

        private void closeExhaustedFrame(int depth) {
            requireDepth(depth);
            // Deeper frames are cleared first because their shells lie above this one in the pool.
            resetSuffix(depth + 1);
            selectedCandidates[depth] = -1;
            // Removing the selection at this depth invalidates the prefix of length depth + 1.
            selectedPrefixRevisions[depth + 1] = 0L;
            nextShellIndexes[depth] = -1;
            // The size must be zero before releaseEmptyShell, or the release throws.
            heapSizes[depth] = 0;
            releaseEmptyShell(depth);
            conflictUnions[depth] = 0L;
        }

        private void unwindTo(int depth) {
            requireDepth(depth);
            selectedCandidates[depth] = -1;
            resetSuffix(depth + 1);
            // The frame's own heap is kept so that its remaining candidates can still be popped.
            // Only the selection and the deeper frames are cleared.
            selectedPrefixRevisions[depth + 1] = 0L;
        }

        /**
         * Resumes after a learned conflict rejected the value selected at the given depth: records the
         * conflict, which may only involve earlier depths, bumps the constraint generation and clears
         * that selection and every deeper frame.
         */
        void resumeAfterMonotoneConstraint(int deepestAffectedDepth, FineCspForwardCheck learnedConflict) {
            requireDepth(deepestAffectedDepth);
            Objects.requireNonNull(learnedConflict, "C3 fine CSP learned conflict");
            // A monotone resume is allowed only when the learned check wiped out the selected
            // value.
            if (!learnedConflict.wipeout()) {
                throw new IllegalArgumentException("C3 fine CSP monotone resume needs a rejected selected value");
            }
            // Bits 0 to depth-1 only, so the learned conflict may name only earlier depths. For
            // depth 3 the mask is 0b111, and a conflict on depth 3 or deeper is rejected.
            long allowed = (1L << deepestAffectedDepth) - 1L;
            if ((learnedConflict.conflictMask() & ~allowed) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP learned conflict escaped earlier depths");
            }
            addConflict(deepestAffectedDepth, learnedConflict.conflictMask());
            // addExact throws rather than wrapping, so the generation only ever increases.
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            monotoneResumes = Math.addExact(monotoneResumes, 1L);
            selectedCandidates[deepestAffectedDepth] = -1;
            resetSuffix(deepestAffectedDepth + 1);
            selectedPrefixRevisions[deepestAffectedDepth + 1] = 0L;
        }

        /**
         * Bumps the constraint generation and the reset epoch and clears every frame.
         */
        void hardReset() {
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            resetEpoch = Math.addExact(resetEpoch, 1L);
            hardResets = Math.addExact(hardResets, 1L);
            // Clears every frame but keeps the work counters and the pool's grown capacity.
            resetSuffix(0);
        }

        private void openFrame(int depth) {
            // A nextShellIndex of 0 marks a fresh open frame and -1 a closed one. Opening a frame
            // acquires no shell.
            nextShellIndexes[depth] = 0;
            heapSizes[depth] = 0;
            conflictUnions[depth] = 0L;
        }

        private void resetSuffix(int firstDepth) {
            // Runs from the deepest depth upward because shells are stacked by depth and each
            // release must pop the current top of the pool.
            for (int d = depthCount - 1; d >= firstDepth; d--) {
                selectedCandidates[d] = -1;
                selectedPrefixRevisions[d + 1] = 0L;
                nextShellIndexes[d] = -1;
                heapSizes[d] = 0;
                releaseEmptyShell(d);
                conflictUnions[d] = 0L;
            }
        }

        /** Reserves a contiguous block of pool slots on top of the pool for the depth's shell. */
        private int acquireShell(int depth, int slots) {
            // A depth holds at most one shell. An offset of -1 with 0 slots means it has none.
            if (this.heapOffsets[depth] >= 0 || this.heapSlots[depth] != 0) {
                throw new IllegalStateException("C3 fine CSP frame attempted two simultaneous shells");
            }
            int requiredTop;
            try {
                // Overflow of the pool top is reported as a performance blocker, not as an
                // ArithmeticException.
                requiredTop = Math.addExact(this.poolTop, slots);
            }
            catch (ArithmeticException exception) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
            }
            this.ensurePoolCapacity(requiredTop);
            int offset = this.poolTop;
            this.heapOffsets[depth] = offset;
            this.heapSlots[depth] = slots;
            this.poolTop = requiredTop;
            return offset;
        }

        /** Pops the depth's shell, which must be empty and on top of the pool. */
        private void releaseEmptyShell(int depth) {
            int offset = this.heapOffsets[depth];
            if (offset < 0) {
                return;
            }
            // A shell can only be popped when it holds no entries and ends exactly at poolTop. Any
            // other order of release would break the stack.
            if (this.heapSizes[depth] != 0 || offset + this.heapSlots[depth] != this.poolTop) {
                throw new IllegalStateException("C3 fine CSP shell pool escaped its depth stack");
            }
            this.poolTop = offset;
            this.heapOffsets[depth] = -1;
            this.heapSlots[depth] = 0;
        }

        private void ensurePoolCapacity(int requiredCapacity) {
            if (requiredCapacity <= this.heapCandidates.length) {
                return;
            }
            int grown;
            try {
                // The first growth is exact. Later growths add half the current length, at least
                // 1, so a length of 10 grows to max(required, 15).
                grown = this.heapCandidates.length == 0 ? requiredCapacity : Math.max(requiredCapacity, Math.addExact(this.heapCandidates.length, Math.max(1, this.heapCandidates.length >>> 1)));
            }
            catch (ArithmeticException exception) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
            }
            long newArrays;
            long requestedPeak;
            long newRetained;
            try {
                newArrays = DynamicRegionalPlanner.FineCspArena.shellArrayBytes(grown);
                // The peak counts the old arrays and the new arrays together, since both are live
                // while the copy runs. Afterwards only the fixed part and the new arrays are
                // retained.
                requestedPeak = Math.addExact(this.modeledBytes, newArrays);
                newRetained = Math.addExact(this.fixedModeledBytes, newArrays);
            }
            catch (ArithmeticException exception) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
            }
            // If geometric growth would exceed the byte cap, it falls back to exactly the required
            // capacity before giving up.
            if (requestedPeak > this.maximumModeledBytes && grown != requiredCapacity) {
                grown = requiredCapacity;
                try {
                    newArrays = DynamicRegionalPlanner.FineCspArena.shellArrayBytes(grown);
                    requestedPeak = Math.addExact(this.modeledBytes, newArrays);
                    newRetained = Math.addExact(this.fixedModeledBytes, newArrays);
                }
                catch (ArithmeticException exception) {
                    throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";modeled_bytes=overflow;byte_cap=" + this.maximumModeledBytes);
                }
            }
            if (requestedPeak > this.maximumModeledBytes) {
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker("live_shell_preflight", this.work, this.maximumWork, ";retained_bytes=" + this.modeledBytes + ";allocation_bytes=" + newArrays + ";requested_peak_bytes=" + requestedPeak + ";byte_cap=" + this.maximumModeledBytes);
            }
            long oldArrays = Math.multiplyExact(this.heapCandidates.length, 3L);
            // Charges three units per slot for the new arrays and for the old ones, which covers
            // the allocation and the copy of all three parallel arrays.
            this.reserve(Math.addExact(Math.multiplyExact(grown, 3L), oldArrays), "shell_pool_growth_allocation_copy");
            int[] grownCandidates = Arrays.copyOf(this.heapCandidates, grown);
            int[] grownSecondary = Arrays.copyOf(this.heapSecondaryKeys, grown);
            long[] grownTies = Arrays.copyOf(this.heapStableTies, grown);
            this.heapCandidates = grownCandidates;
            this.heapSecondaryKeys = grownSecondary;
            this.heapStableTies = grownTies;
            this.modeledBytes = newRetained;
            this.maximumModeledPeakBytes = Math.max(this.maximumModeledPeakBytes, requestedPeak);
        }

        private static long shellArrayBytes(int slots) {
            // Each pool slot is modeled as two int arrays plus one long array.
            long intArrays = Math.multiplyExact(2L, DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(slots, 4));
            return Math.addExact(intArrays, DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(slots, 8));
        }

        private void siftDown(int depth, int parent) {
            int offset = this.heapOffsets[depth];
            int size = this.heapSizes[depth];
            while (true) {
                int child = parent * 2 + 1;
                if (child >= size) {
                    return;
                }
                int best = child;
                int right = child + 1;
                // The child that ranks first is chosen for promotion.
                if (right < size && this.compare(offset + right, offset + child) < 0) {
                    best = right;
                }
                if (this.compare(offset + best, offset + parent) >= 0) {
                    return;
                }
                this.swapHeapEntry(offset + best, offset + parent);
                parent = best;
            }
        }

        private int compare(int leftPosition, int rightPosition) {
            // Every comparison costs one unit of work, so a sift can throw a performance blocker
            // partway through.
            this.reserve(1L, "shell_heap_comparison");
            this.heapComparisons += 1L;
            // The arguments are reversed so that a larger secondary key ranks first. Ties fall to
            // the larger stable tie, then to the smaller candidate. A negative result means the
            // left entry ranks first, so the heap root is the best-ranked entry.
            int compared = Integer.compare(this.heapSecondaryKeys[rightPosition], this.heapSecondaryKeys[leftPosition]);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(this.heapStableTies[rightPosition], this.heapStableTies[leftPosition]);
            return compared != 0 ? compared : Integer.compare(this.heapCandidates[leftPosition], this.heapCandidates[rightPosition]);
        }

        private void swapHeapEntry(int leftPosition, int rightPosition) {
            int candidate = this.heapCandidates[leftPosition];
            this.heapCandidates[leftPosition] = this.heapCandidates[rightPosition];
            this.heapCandidates[rightPosition] = candidate;
            int secondary = this.heapSecondaryKeys[leftPosition];
            this.heapSecondaryKeys[leftPosition] = this.heapSecondaryKeys[rightPosition];
            this.heapSecondaryKeys[rightPosition] = secondary;
            long tie = this.heapStableTies[leftPosition];
            this.heapStableTies[leftPosition] = this.heapStableTies[rightPosition];
            this.heapStableTies[rightPosition] = tie;
        }

        private void copyHeapEntry(int sourcePosition, int targetPosition) {
            this.heapCandidates[targetPosition] = this.heapCandidates[sourcePosition];
            this.heapSecondaryKeys[targetPosition] = this.heapSecondaryKeys[sourcePosition];
            this.heapStableTies[targetPosition] = this.heapStableTies[sourcePosition];
        }

        @Override
        public void reserve(long additional, String phase) {
            if (additional < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP work");
            }
            // Compares against the remaining budget rather than work plus additional, so that the
            // check itself cannot overflow.
            if (additional > this.maximumWork - this.work) {
                // The attempted total saturates at Long.MAX_VALUE for the report.
                long attempted = additional > Long.MAX_VALUE - this.work ? Long.MAX_VALUE : this.work + additional;
                throw DynamicRegionalPlanner.FineCspArena.performanceBlocker(phase, attempted, this.maximumWork, ";shell_loads=" + this.shellLoads + ";candidate_pops=" + this.candidatePops + ";heap_comparisons=" + this.heapComparisons);
            }
            // The outer charger runs before local work is increased. If it throws, this arena's
            // work stays unchanged. Its phase is prefixed with "csp_".
            if (this.cumulativeWork != null) {
                this.cumulativeWork.reserve(additional, "csp_" + phase);
            }
            this.work += additional;
        }

        private void requireDepth(int depth) {
            if (depth < 0 || depth >= this.depthCount) {
                throw new IllegalArgumentException("C3 fine CSP depth escaped its arena");
            }
        }

        static long modeledBytes(int depthCount, int totalShellSlots) {
            if (depthCount < 1 || totalShellSlots < 0) {
                throw new IllegalArgumentException("invalid C3 fine CSP arena authority");
            }
            return Math.addExact(FineCspArena.modeledMetadataBytes(depthCount), FineCspArena.shellArrayBytes(totalShellSlots));
        }

        private static long modeledMetadataBytes(int depthCount) {
            long a4Depth = DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 4);
            long a8Depth = DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 8);
            // Six int-array terms and one long array of depthCount entries.
            long arrays = Math.addExact(Math.multiplyExact(6, a4Depth), a8Depth);
            // The prefix revisions need depthCount + 1 longs, one for each prefix length from 0
            // through depthCount.
            arrays = Math.addExact(arrays, DynamicRegionalPlanner.FinePrimaryDistanceCache.primitiveArrayBytes(Math.addExact(depthCount, 1), 8));
            // Adds a fixed 512-byte base on top of the arrays.
            return Math.addExact(512L, arrays);
        }

        /**
         * Every budget failure surfaces as LOCAL_ENVELOPE_CERTIFICATION with -1.
         */
        private static DynamicRegionalPlanner.PlanningException performanceBlocker(String phase, long attemptedWork, long maximumWork, String detail) {
            return new DynamicRegionalPlanner.PlanningException(DynamicRegionalPlanner.FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, "C3_FINE_CSP_PERFORMANCE_BLOCKER:phase=" + phase + ";work=" + attemptedWork + ";work_bound=" + maximumWork + detail);
        }

        int depthCount() {
            return this.depthCount;
        }

        int selectedCandidate(int depth) {
            this.requireDepth(depth);
            return this.selectedCandidates[depth];
        }

        int nextShellIndex(int depth) {
            this.requireDepth(depth);
            return this.nextShellIndexes[depth];
        }

        int retainedHeapSize(int depth) {
            this.requireDepth(depth);
            return this.heapSizes[depth];
        }

        long modeledBytes() {
            return this.modeledBytes;
        }

        long maximumModeledBytes() {
            return this.maximumModeledBytes;
        }

        long maximumModeledPeakBytes() {
            return this.maximumModeledPeakBytes;
        }

        int poolCapacity() {
            return this.heapCandidates.length;
        }

        int poolTop() {
            return this.poolTop;
        }

        long work() {
            return this.work;
        }

        long shellLoads() {
            return this.shellLoads;
        }

        long candidatePops() {
            return this.candidatePops;
        }

        long heapComparisons() {
            return this.heapComparisons;
        }

        long monotoneResumes() {
            return this.monotoneResumes;
        }

        long hardResets() {
            return this.hardResets;
        }

        long constraintGeneration() {
            return this.constraintGeneration;
        }

        long resetEpoch() {
            return this.resetEpoch;
        }

        /**
         * Returns the published revision of the selected prefix of the given length without charging
         * work. The vector passed in must be the arena's own selection vector.
         */
        long selectedPrefixRevision(int[] selected, int selectedDepth) {
            // This is an identity check. A copy with equal contents is rejected.
            if (selected != this.selectedCandidates) {
                throw new IllegalArgumentException("C3 fine CSP revision escaped its selected-vector authority");
            }
            // depthCount itself is accepted, because it addresses the full-length prefix.
            if (selectedDepth < 0 || selectedDepth > this.depthCount) {
                throw new IllegalArgumentException("C3 fine CSP revision depth escaped its authority");
            }
            long revision = this.selectedPrefixRevisions[selectedDepth];
            // Zero means no revision has been published. Every unwind or reset clears the revision
            // to zero.
            if (revision < 1L) {
                throw new IllegalStateException("C3 fine CSP selected prefix has no published revision");
            }
            return revision;
        }

        int[] selectedCopy() {
            // Returns a copy so that callers cannot alter the arena's selections.
            return Arrays.copyOf(this.selectedCandidates, this.depthCount);
        }
    }
}
