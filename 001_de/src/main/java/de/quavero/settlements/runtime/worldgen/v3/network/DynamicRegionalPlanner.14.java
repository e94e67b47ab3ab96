/*
 * Declares a final planner class with a one-method callback for reserving labelled work units, and
 * a nested domain class holding per-depth and per-candidate arrays, paired primary bounds and
 * scalar cursors.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        /**
         * Being the only abstract method, it can be supplied by a lambda.
         */
        void reserve(long units, String label);
    }

    /**
     * Bookkeeping for fine static-geometry domains, which stages, applies and rolls back candidate
     * removals per depth.
     */
    static final class FineStaticGeometryDomains {
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final FineForbiddenDeltaTable forbiddenDeltas;
        private final int[] ordinalByDepth;
        private final byte[] traderByDepth;
        private final int depthCount;
        private final int candidateCount;
        // Each tag packs the owner depth + 1 in the low 6 bits and the selected candidate + 1 above them.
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
        private int activeDepth;
        private int trailSize;
        /**
         * Starts true for each new instance.
         */
        private boolean enabled = true;
        /**
         * Starts at -1, below any non-negative revision.
         */
        private long preparedSelectedRevision = -1L;
        /**
         * The prepared pair starts inverted, Long.MAX_VALUE above -1, so any non-negative maximum
         * exceeds it.
         */
        private long preparedPrimaryMinimum = Long.MAX_VALUE;
        private long preparedPrimaryMaximum = -1L;
    }
}
