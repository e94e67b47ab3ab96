package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * The probe is per thread, so a test observing one thread never counts searches run on
     * another.
     */
    private static final ThreadLocal<RequiredNonTraderFallbackProbe>
            REQUIRED_NONTRADER_FALLBACK_PROBE = new ThreadLocal<>();

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidateIndex);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private final int[] frontierCandidates;
        private final int[] frontierRowDirections;
        private final long[] frontierCoarseSquared;
        private int cachedSize;
        private int publishedSize;
        private int groupCount;
        private int frontierSize;
        private boolean initializing = true;

        boolean initialized() {
            return !initializing;
        }

        /**
         * Arrays and sizes return to zero, but initializing is left set, so initialized() keeps
         * returning false.
         */
        private void clearAfterInitializationFailure() {
            Arrays.fill(frontierCandidates, 0);
            Arrays.fill(frontierRowDirections, 0);
            Arrays.fill(frontierCoarseSquared, 0L);
            frontierSize = 0;
            cachedSize = 0;
            publishedSize = 0;
            groupCount = 0;
        }
    }

    /**
     * These are reusable parallel buffers, grown on demand and held by at most one browser at a
     * time between acquire and release.
     */
    static final class FineRowStreamWorkspace {
        private final int maximumCapacity;
        private int[] candidateIndexes = new int[0];
        private int[] rowDirections = new int[0];
        private long[] coarseSquared = new long[0];
        private int[] nearestEnvelopeDistance = new int[0];
        private long[] stableTie = new long[0];
        private boolean acquired;

        FineRowStreamWorkspace(int maximumCapacity) {
            if (maximumCapacity < 2) {
                throw new IllegalArgumentException(
                        "C3 fine row-stream workspace bound must hold two half-rays");
            }
            this.maximumCapacity = maximumCapacity;
        }

        private void acquire(int required, FineNonTraderWorkBudget workBudget) {
            // required must lie between 2 and maximumCapacity inclusive.
            if (required < 2 || required > maximumCapacity) {
                throw new IllegalArgumentException(
                        "C3 fine row-stream workspace escaped its row authority");
            }
            // acquire is not reentrant; a second acquire before release is rejected.
            if (acquired) {
                throw new IllegalStateException(
                        "C3 fine row-stream workspace has overlapping browsers");
            }
            Objects.requireNonNull(workBudget, "C3 fine row-stream allocation work");
            int target = targetCapacity(required);
            if (target > candidateIndexes.length) {
                // Growing the workspace is charged against the work budget.
                workBudget.recordWorkspaceAllocation(target);
                // Allocation follows the charge, so a budget failure leaves the old arrays in
                // place.
                allocate(target);
            }
            // This is set only after any growth succeeds, so a failed acquire needs no release.
            acquired = true;
        }

        private void release() {
            if (!acquired) {
                throw new IllegalStateException(
                        "C3 fine row-stream workspace was released without a browser");
            }
            acquired = false;
        }

        private int targetCapacity(int required) {
            if (required <= candidateIndexes.length) {
                return candidateIndexes.length;
            }
            // Start at 16 (or the current capacity) and double, never beyond the maximum.
            int target = candidateIndexes.length == 0
                    ? Math.min(maximumCapacity, Math.max(16, required))
                    : candidateIndexes.length;
            // If doubling falls short of required, the target jumps straight to required: at
            // capacity 16 with 40 required the result is 40, then 80 when 50 is required. Doubling
            // is done in long, and the min with maximumCapacity keeps toIntExact in range.
            while (target < required) {
                target = Math.toIntExact(Math.min(maximumCapacity,
                        Math.max(required, Math.multiplyExact(target, 2L))));
            }
            return target;
        }

        /**
         * The arrays are replaced, not copied, so their contents are lost and come back zeroed.
         * All five are swapped together so they always share one length, and capacity() relies on
         * that.
         */
        private void allocate(int target) {
            int[] newCandidateIndexes = new int[target];
            int[] newRowDirections = new int[target];
            long[] newCoarseSquared = new long[target];
            int[] newNearestEnvelopeDistance = new int[target];
            long[] newStableTie = new long[target];
            candidateIndexes = newCandidateIndexes;
            rowDirections = newRowDirections;
            coarseSquared = newCoarseSquared;
            nearestEnvelopeDistance = newNearestEnvelopeDistance;
            stableTie = newStableTie;
        }

        private int[] candidateIndexes() { return candidateIndexes; }

        private int[] rowDirections() { return rowDirections; }

        private long[] coarseSquared() { return coarseSquared; }

        private int[] nearestEnvelopeDistance() { return nearestEnvelopeDistance; }

        private long[] stableTie() { return stableTie; }

        /**
         * These return the live arrays, so a caller can compare identities to tell whether an
         * acquire reallocated.
         */
        Object candidateStorageIdentity() { return candidateIndexes; }

        Object rowDirectionStorageIdentity() { return rowDirections; }

        Object coarseStorageIdentity() { return coarseSquared; }

        Object nearestStorageIdentity() { return nearestEnvelopeDistance; }

        Object tieStorageIdentity() { return stableTie; }

        int capacity() { return candidateIndexes.length; }

        boolean acquired() { return acquired; }
    }

    /**
     * This is one work cap shared by all fine nontrader phases. The separate counters are
     * diagnostics and appear in the failure message.
     */
    static final class FineNonTraderWorkBudget {
        private final long maximumWork;
        private long work;
        private long rowsInitialized;
        private long candidatesPromoted;
        private long heapComparisons;
        private long directoryExtensions;
        private long staticHeapComparisons;
        private long groupRankingKeys;
        private long groupHeapComparisons;
        private long directoryCacheReads;

        FineNonTraderWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine nontrader work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        void recordHeapComparison() {
            reserve(1L, "heap_comparison");
            heapComparisons += 1L;
        }

        /**
         * Static and group comparisons also count toward heapComparisons, which stays the total of
         * all heap comparisons.
         */
        void recordStaticHeapComparison() {
            reserve(1L, "static_heap_comparison");
            staticHeapComparisons += 1L;
            heapComparisons += 1L;
        }

        void recordGroupHeapComparison() {
            reserve(1L, "group_heap_comparison");
            groupHeapComparisons += 1L;
            heapComparisons += 1L;
        }

        void recordDirectoryExtension() {
            reserve(1L, "directory_extension");
            directoryExtensions += 1L;
        }

        void recordDirectoryCacheRead() {
            reserve(1L, "directory_cache_read");
            directoryCacheReads += 1L;
        }

        void recordFreshRawDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_fresh_raw");
            directoryCacheReads += 1L;
        }

        void recordPublishedRawDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_published_raw");
            directoryCacheReads += 1L;
        }

        void recordComponentDenseDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_component_dense");
            directoryCacheReads += 1L;
        }

        void recordComponentCachedDirectoryCacheRead() {
            reserve(1L, "directory_cache_read_component_cached");
            directoryCacheReads += 1L;
        }

        void recordDirectoryComponentClassifications(int count) {
            if (count < 0) {
                throw new IllegalArgumentException("negative C3 fine component-view classification work");
            }
            // A count of zero reserves nothing and still succeeds.
            reserve(count, "directory_component_view_build");
            directoryCacheReads = Math.addExact(directoryCacheReads, count);
        }

        void recordGroupRankingKey(int selectedEnvelopeCount) {
            recordGroupRankingKeyEvaluations(selectedEnvelopeCount);
        }

        void recordGroupRankingKeyEvaluations(int envelopeEvaluations) {
            if (envelopeEvaluations < 0) {
                throw new IllegalArgumentException("C3 fine group ranking key has negative envelope work");
            }
            // One unit is added for the key itself, so 3 envelopes cost 4 units.
            reserve(Math.addExact(envelopeEvaluations, 1L), "group_key");
            groupRankingKeys += 1L;
        }

        void recordRowInitialization() {
            reserve(1L, "row_init");
            rowsInitialized += 1L;
        }

        void recordStreamInsertion() {
            // This is charged under the row_init phase but leaves rowsInitialized alone, so that
            // counter tracks only real row initializations.
            reserve(1L, "row_init");
        }

        void recordWorkspaceAllocation(int entries) {
            if (entries < 1) {
                throw new IllegalArgumentException("C3 fine workspace allocation entries must be positive");
            }
            reserve(entries, "workspace_allocation");
        }

        void recordCandidatePromotion() {
            reserve(1L, "promotion");
            candidatesPromoted += 1L;
        }

        void recordCursorProbe() {
            reserve(1L, "cursor_probe");
        }

        void recordRankingKey(int selectedEnvelopeCount) {
            recordRankingKeyEvaluations(selectedEnvelopeCount);
        }

        void recordRankingKeyEvaluations(int envelopeEvaluations) {
            if (envelopeEvaluations < 0) {
                throw new IllegalArgumentException("C3 fine ranking key has negative envelope work");
            }
            // This is reported as promotion but leaves candidatesPromoted unchanged; 3 envelopes
            // cost 5 units.
            reserve(Math.addExact(envelopeEvaluations, 2L), "promotion");
        }

        void recordCspWork(long additional, String phase) {
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("C3 fine CSP work phase is blank");
            }
            reserve(additional, phase);
        }

        long work() { return work; }

        long rowsInitialized() { return rowsInitialized; }

        long candidatesPromoted() { return candidatesPromoted; }

        long heapComparisons() { return heapComparisons; }

        long directoryExtensions() { return directoryExtensions; }

        long staticHeapComparisons() { return staticHeapComparisons; }

        long groupRankingKeys() { return groupRankingKeys; }

        long groupHeapComparisons() { return groupHeapComparisons; }

        long directoryCacheReads() { return directoryCacheReads; }

        void exhaustForTest() {
            // After this, any positive reserve fails, while a zero reserve still passes.
            work = maximumWork;
        }

        /**
         * Callers increment their counters only after this returns, so a failed reserve leaves
         * work and every counter unchanged. Comparing against maximumWork - work cannot overflow,
         * because work never exceeds maximumWork.
         */
        private void reserve(long additional, String phase) {
            if (additional < 0L) {
                throw new IllegalArgumentException("negative C3 fine nontrader work");
            }
            if (additional > maximumWork - work) {
                // Report the attempted total, saturated instead of overflowing.
                long attempted = additional > Long.MAX_VALUE - work
                        ? Long.MAX_VALUE : work + additional;
                // Any budget overrun is reported as LOCAL_ENVELOPE_CERTIFICATION, with every
                // diagnostic counter in the message.
                throw new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1,
                        "C3_FINE_NONTRADER_PERFORMANCE_BLOCKER:phase=" + phase
                        + ";rank_heap_work=" + attempted
                        + ";bound=" + maximumWork
                        + ";rows_initialized=" + rowsInitialized
                        + ";candidates_promoted=" + candidatesPromoted
                        + ";heap_comparisons=" + heapComparisons
                        + ";directory_extensions=" + directoryExtensions
                        + ";static_heap_comparisons=" + staticHeapComparisons
                        + ";group_keys=" + groupRankingKeys
                        + ";group_heap_comparisons=" + groupHeapComparisons
                        + ";directory_cache_reads=" + directoryCacheReads);
            }
            work += additional;
        }
    }

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    // Exhaustion is complete only when the search ran out of candidates without a terminal failure.
    static boolean completeRequiredNonTraderAuthorityExhausted(
            RequiredNonTraderFallbackStatus status,
            boolean terminalFailureObserved) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        return !terminalFailureObserved
                && (status == RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED);
    }

    static RequiredNonTraderFallbackProbe observeRequiredNonTraderFallbackForTest() {
        // Only one probe may be open per thread, and it must be closed before another opens.
        if (REQUIRED_NONTRADER_FALLBACK_PROBE.get() != null) {
            throw new IllegalStateException("required nontrader fallback probe is already active");
        }
        RequiredNonTraderFallbackProbe probe = new RequiredNonTraderFallbackProbe();
        REQUIRED_NONTRADER_FALLBACK_PROBE.set(probe);
        return probe;
    }

    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        private void begin() { invocations = Math.incrementExact(invocations); }

        private void complete(long additionalStates) {
            states = Math.addExact(states, additionalStates);
        }

        long invocations() { return invocations; }

        long states() { return states; }

        @Override
        public void close() {
            // Close is valid once, only on the creating thread, and only while this probe is still
            // the active one. Removing it lets a new probe open.
            if (closed || Thread.currentThread() != owner
                    || REQUIRED_NONTRADER_FALLBACK_PROBE.get() != this) {
                throw new IllegalStateException("invalid required nontrader fallback probe close");
            }
            REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
            closed = true;
        }
    }

    enum RequiredNonTraderFallbackLimit {
        NONE,
        STATES,
        WORK,
        EXACT_CACHE_ENTRIES,
        ORDER_ENTRIES
    }

    /**
     * The selection is cloned on the way in and again in the accessor, so callers cannot change
     * the stored array. A null selection fails on clone.
     */
    record RequiredNonTraderFallbackOutcome(
            RequiredNonTraderFallbackStatus status,
            int[] selectedCandidateIndexes,
            long visitedStates,
            long work,
            int exactCacheEntries,
            int deepestFailureDepth,
            RequiredNonTraderFallbackLimit exhaustedLimit) {
        RequiredNonTraderFallbackOutcome {
            status = Objects.requireNonNull(status, "required nontrader fallback status");
            selectedCandidateIndexes =
                    selectedCandidateIndexes.clone();
            exhaustedLimit = Objects.requireNonNull(
                    exhaustedLimit, "required nontrader fallback limit");
            if (visitedStates < 0L || work < 0L || exactCacheEntries < 0
                    || deepestFailureDepth < -1
                    || status == RequiredNonTraderFallbackStatus.SUCCESS
                            != (selectedCandidateIndexes.length > 0)
                    || (status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                            || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED)
                            != (exhaustedLimit != RequiredNonTraderFallbackLimit.NONE)) {
                throw new IllegalArgumentException("invalid required nontrader fallback outcome");
            }
        }

        public int[] selectedCandidateIndexes() {
            return selectedCandidateIndexes.clone();
        }

        String detail() {
            return "status=" + status + ",states=" + visitedStates + ",work=" + work
                    + ",exact_cache_entries=" + exactCacheEntries
                    + ",deepest_failure_depth=" + deepestFailureDepth
                    + ",exhausted_limit=" + exhaustedLimit;
        }
    }

    @FunctionalInterface
    interface RequiredNonTraderCandidateOrder {
        int[] order(int depth, int[] selectedIndexes,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderConflictEvaluator {
        long conflictMask(int candidateIndex, int depth, int[] selectedIndexes,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderIntrinsicEvaluator {
        boolean accepted(int candidateIndex, int depth, int[] selectedIndexes,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderTerminalValidator {
        boolean accepted(int[] completeSelection,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    static RequiredNonTraderFallbackOutcome searchRequiredNonTraderFallback(
            int requiredDepthCount,
            int candidateCount,
            long maximumOrderEntries,
            RequiredNonTraderFallbackWorkBudget budget,
            RequiredNonTraderCandidateOrder candidateOrder,
            RequiredNonTraderConflictEvaluator conflictEvaluator,
            RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
            RequiredNonTraderTerminalValidator terminalValidator) {
        Objects.requireNonNull(budget, "required nontrader fallback budget");
        Objects.requireNonNull(candidateOrder, "required nontrader candidate order");
        Objects.requireNonNull(conflictEvaluator, "required nontrader conflict evaluator");
        Objects.requireNonNull(intrinsicEvaluator, "required nontrader intrinsic evaluator");
        Objects.requireNonNull(terminalValidator, "required nontrader terminal validator");
        // Depth is limited to 1 through 15, and every count must be positive.
        if (requiredDepthCount < 1 || requiredDepthCount > 15
                || candidateCount < 1 || maximumOrderEntries < 1L) {
            throw new IllegalArgumentException("invalid required nontrader fallback domain");
        }
        // The search retains one candidate order per depth.
        long retainedOrderEntries = Math.multiplyExact(
                (long) requiredDepthCount, candidateCount);
        // This check runs before any state is entered, so the outcome repeats the budget's
        // counters unchanged. For example, 4 depths by 1000 candidates is 4000 entries, which
        // exceeds a bound of 3000.
        if (retainedOrderEntries > maximumOrderEntries) {
            return new RequiredNonTraderFallbackOutcome(
                    RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED, new int[0],
                    budget.visitedStates(), budget.work(),
                    budget.exactCacheEntries(), -1,
                    RequiredNonTraderFallbackLimit.ORDER_ENTRIES);
        }
        return new RequiredNonTraderFallbackSearch(
                requiredDepthCount, candidateCount, budget, candidateOrder,
                conflictEvaluator, intrinsicEvaluator, terminalValidator).search();
    }

    /**
     * States, work and new exact-cache entries are capped separately. Crossing any cap throws with
     * that limit named.
     */
    static final class RequiredNonTraderFallbackWorkBudget {
        private final long maximumStates;
        private final long maximumWork;
        private final int maximumExactCacheEntries;
        private long visitedStates;
        private long work;
        private int exactCacheEntries;

        RequiredNonTraderFallbackWorkBudget(
                long maximumStates, long maximumWork, int maximumExactCacheEntries) {
            if (maximumStates < 1L || maximumWork < 1L
                    || maximumExactCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "required nontrader fallback bounds must be positive");
            }
            this.maximumStates = maximumStates;
            this.maximumWork = maximumWork;
            this.maximumExactCacheEntries = maximumExactCacheEntries;
        }

        void enterState() {
            // The check runs before the increment, so at most maximumStates states are ever
            // entered.
            if (visitedStates >= maximumStates) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.STATES);
            }
            visitedStates += 1L;
        }

        /**
         * Charges each candidate with its envelope evaluations, ceil(log2(N)) merge
         * passes and a fixed overhead of four.
         */
        void chargeRanking(int candidateCount, int selectedEnvelopeCount) {
            if (candidateCount < 1 || selectedEnvelopeCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader ranking work");
            }
            // This is ceil(log2(N)). For N = 1000, 999 needs 10 bits, so there are 10 passes; with
            // 3 envelopes each candidate costs 3 + 10 + 4 = 17, and the charge is 17000. For N = 1
            // there are 0 passes and the cost is envelopes + 4.
            int mergePasses = candidateCount <= 1 ? 0
                    : 32 - Integer.numberOfLeadingZeros(candidateCount - 1);
            long perCandidate = Math.addExact(
                    selectedEnvelopeCount, Math.addExact(mergePasses, 4L));
            // multiplyExact(int, long) works in long and throws rather than wrapping.
            chargeWork(Math.multiplyExact(candidateCount, perCandidate));
        }

        void chargeCoverage(int candidateCount, int selectedEnvelopeCount) {
            if (candidateCount < 1 || selectedEnvelopeCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader coverage work");
            }
            chargeWork(Math.multiplyExact((long) candidateCount, selectedEnvelopeCount));
        }

        void chargeWork(long additional) {
            if (additional < 0L) {
                throw new IllegalArgumentException(
                        "negative required nontrader fallback work");
            }
            // work never exceeds maximumWork, so the subtraction cannot overflow; a rejected
            // charge leaves work unchanged.
            if (additional > maximumWork - work) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.WORK);
            }
            work += additional;
        }

        /**
         * Every lookup costs one work unit, hit or miss, and only a new entry counts against the
         * cache cap. The unit is charged first, so a cache-cap failure has already spent it.
         */
        void recordExactLookup(boolean newCacheEntry) {
            chargeWork(1L);
            if (!newCacheEntry) {
                return;
            }
            if (exactCacheEntries >= maximumExactCacheEntries) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.EXACT_CACHE_ENTRIES);
            }
            exactCacheEntries += 1;
        }

        long visitedStates() { return visitedStates; }

        long work() { return work; }

        int exactCacheEntries() { return exactCacheEntries; }
    }

    private static final class RequiredNonTraderFallbackBudgetExceeded
        extends RuntimeException {
        private final RequiredNonTraderFallbackLimit limit;

        private RequiredNonTraderFallbackBudgetExceeded(
            RequiredNonTraderFallbackLimit limit) {
        // Suppression and the stack trace are disabled, so throwing this to unwind the search
        // costs little. The limit field carries which cap was hit.
        super(null, null, false, false);
        this.limit = Objects.requireNonNull(
            limit, "required nontrader fallback limit");
        }
    }

}
