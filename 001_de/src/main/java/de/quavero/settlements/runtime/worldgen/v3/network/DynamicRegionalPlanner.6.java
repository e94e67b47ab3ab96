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
    }
}
