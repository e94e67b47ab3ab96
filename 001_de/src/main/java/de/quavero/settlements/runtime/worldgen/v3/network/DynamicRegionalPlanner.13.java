/*
 * Declares a final planner with a single-method work-charging callback and a nested holder whose
 * final arrays are fixed at construction, alongside a few mutable fields for the active depth, an
 * enabled flag and prepared primary bounds.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        /**
         * This is the sole abstract method, so a lambda or method reference can act as the
         * charger.
         */
        void reserve(long units, String cause);
    }

    static final class FineStaticGeometryDomains {
        /**
         * One shared zero-length array can stand for any empty index result without a new
         * allocation.
         */
        private static final int[] EMPTY_INDEX = new int[0];
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final FineForbiddenDeltaTable forbiddenDeltas;
        private final int[] ordinalByDepth;
        private final byte[] traderByDepth;
        private final int depthCount;
        private final int candidateCount;
        private final int[] removalTags;
        private final int[] removedByOwner;
        private final int[] removedTotals;
        private final int[] activeCandidates;
        private final int[] stagedRemovedByFuture;
        private final long[] minimumPrimaryByOwnerPrefix;
        private final long[] maximumPrimaryByOwnerPrefix;
        private final long[] stagedMinimumPrimaryByFuture;
        private final long[] stagedMaximumPrimaryByFuture;
        private final long[] packedCoarseAnchorByDepth;
        private final boolean primaryIntervalsEnabled;
        private final int directMinimumXUnit;
        private final int[] directRowByXUnit;
        private final int[] directMinimumZUnits;
        private final int[] directRowOffsets;
        // Candidate index plus one per lattice slot; zero marks an empty slot.
        private final int[] directCandidatePlusOne;
        private int activeDepth;
        private boolean enabled = true;
        /**
         * A revision of -1 and a depth of -1 mark that nothing has been prepared yet.
         */
        private long preparedSelectedRevision = -1L;
        private int preparedPrimaryDepth = -1;
        /**
         * The minimum starts at Long.MAX_VALUE and the maximum at -1, so the initial interval is
         * empty because its minimum exceeds its maximum.
         */
        private long preparedPrimaryMinimum = Long.MAX_VALUE;
        private long preparedPrimaryMaximum = -1L;

    }
}
