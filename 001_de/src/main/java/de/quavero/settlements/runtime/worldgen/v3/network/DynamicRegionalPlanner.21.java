/*
 * Declares a planner whose nested types are a functional sink for int candidates, a functional
 * reserver of long work units with a reason, and a directory that implements the sink and keeps
 * candidate, group, frontier and load state in arrays and counters.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    /**
     * The final fields keep their references from construction on, while array contents and the
     * non-final fields below may change.
     */
    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int ordinal;
        private final RegionalSettlementPlan.Point coarseAnchor;
        private final int[] cachedCandidates;
        private final int[] groupEnds;
        private final int[] frontierCandidates;
        // Each entry packs the row in the upper bits and the scan direction in the lowest bit.
        private final int[] frontierRowDirections;
        private final long[] frontierCoarseSquared;
        private final long[] retainedComponentPublishedGroups;
        private final long[] retainedComponentGroups;
        private FineReachabilityLabelMemo componentPositionMemo;
        private int componentPositionGeneration;
        /**
         * Starts at -1 rather than the default zero that the other int fields here keep.
         */
        private int componentPositionRequiredLabel = -1;
        private int componentPositionEpoch;
        private int publishedSize;
        private int groupCount;
        private int frontierSize;
        private boolean terminallyFailed;
        private int[] loadDestination;
        private int loadOffset;
        private int loadRetained;
    }
}
