/*
 * Declares the contracts for a fine constraint search: a callback that charges extra work to a
 * named phase, and a coverage authority that gives covering cells, envelopes by depth, candidate
 * coordinates and checks on a chosen candidate selection. A private search class implements that
 * authority and holds the search's changing state.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        /**
         * Receives an added amount together with a phase label.
         */
        void reserve(long additional, String phase);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        /**
         * Both selection methods take a candidate array plus a depth.
         */
        void requireExactPlacement(int[] selectedCandidates, int selectedDepth);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {

        private final PlacementContext placements;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        /**
         * These active bounds can be reassigned during a search, while the final configured counts
         * stay fixed.
         */
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final int[] depthByOrdinal;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        /**
         * Only this depth can change here; the prefix arrays themselves are final.
         */
        private int rankingPrefixDepth;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;

        private PlanningException lastExactFailure;
        /**
         * Starts as "none" instead of null, so a string is present before any failure is recorded.
         */
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;
    }

}
