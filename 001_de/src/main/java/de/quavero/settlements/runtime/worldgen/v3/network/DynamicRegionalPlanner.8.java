/*
 * Declares the building blocks of a fine-grained constraint search used by the regional planner.
 * These are a cursor for walking physical shells, a stage that collects candidates and ranks them,
 * a charger that reserves work cost per named phase, value-check results and a constraint
 * contract. A coverage authority maps candidates to coordinates and envelopes. Each constraint
 * call takes the selected candidate prefix and its depth, plus the work charger, so checks can
 * reserve cost as they run. The private production search implements the coverage authority and
 * holds the per-run state for the search.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /** Position in a physical-shell walk; a staged count of -1 means nothing was staged. */
    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        /**
         * Builds a cursor that has staged nothing, using the -1 staged count.
         */
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            // The shell index may be -1, but the skipped count must be zero or more and the staged
            // count -1 or more. A cursor with a negative shell index may not report staged items,
            // so (-1, 0, -1) passes while (-1, 0, 0) throws.
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1 || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    interface FineCspShellStage {
        void append(int candidate, int secondaryKey, int tieBreak);

        int size();

        int candidate(int index);

        void rank(int index, int secondaryKey, long stableTie);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long cost, String phase);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        /**
         * One shared instance serves every acceptance, since an accepted check must carry a zero
         * conflict mask.
         */
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        /**
         * Masks are kept non-negative, and an accepted result may not carry conflict bits. A
         * rejection with a zero mask still passes, so rejected(0L) is valid.
         */
        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException("accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(int decisionDepth, int candidate, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work);

        /**
         * By default this reports support without inspecting the prefix, so a constraint that
         * doesn't override it prunes nothing before the terminal check.
         */
        default FineCspForwardCheck forwardCheck(int depth, int[] selectedCandidates, int selectedDepth,
                FineCspWorkCharger work) {
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(int[] selectedCandidates, int selectedDepth, FineCspWorkCharger work);

        /**
         * By default the retained prefix depth is ignored, and the result is that of the plain
         * terminal check at the selected depth.
         */
        default FineCspTerminalCheck terminalAtRetainedPrefix(int[] selectedCandidates, int selectedDepth,
                int retainedPrefixDepth, FineCspWorkCharger work) {
            return terminalAtDepth(selectedCandidates, selectedDepth, work);
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int selectedDepth);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        /**
         * These bounds are not final, unlike the fixed minimum and maximum above, so they can
         * change after construction.
         */
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final int[] traderIndexByDepth;
        private final long possibleTraderCombinations;
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineCoveragePrefixMemo coverageMemo;
        /**
         * Not final, unlike the other buffers here, so the array can be replaced during a search.
         */
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private final long[] stagedReachabilityKeys;
    }
}
