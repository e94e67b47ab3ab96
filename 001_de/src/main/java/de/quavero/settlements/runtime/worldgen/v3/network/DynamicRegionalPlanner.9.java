/*
 * Declares the callback contracts and value types for a fine constraint search that stages
 * candidates by physical shell: a sink for primary-group candidates, a work charger keyed by phase
 * name, a shell stage that appends and ranks staged candidates, and a coverage authority answering
 * cell, envelope, coordinate and prefix queries. A private search class implements that authority
 * and holds the search's mutable state.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    interface FineCspShellStage {
        void append(int shellIndex, int physicalCapacity, int candidate);
        int size();
        int candidate(int index);
        void rank(int index, int secondaryKey, long stablePoint);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();
        LocalPlaceEnvelope envelopeAtDepth(int depth);
        int candidateX(int candidateIndex);
        int candidateZ(int candidateIndex);
        void requireExactPlacement(int[] candidates, int requiredDecisions);
        long selectedPrefixRevision(int[] candidates, int requiredDecisions);
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        /**
         * List.copyOf runs first, so a null list or a null element fails before coverage is
         * checked; a complete band then needs 7 to 15 placements inclusive, so 6 or 16 entries
         * throw.
         */
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            coverage = Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7
                    || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        FineCspShellCursor(int shellIndex, int skippedShells) {
            // Passes -1 as the staged count, which the validation below accepts with any shell
            // index.
            this(shellIndex, skippedShells, -1);
        }

        /**
         * A shell index of -1 is allowed only while nothing is staged: (-1, 0, -1) passes, (-1, 0,
         * 0) throws, and a negative skipped-shell count always throws.
         */
        FineCspShellCursor {
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                    || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private int activeMaximumTargetCount;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] traderIndexByDepth;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FineStagedGroupSink stagedGroupSink = new FineStagedGroupSink();
        private int[] coverageFailureCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final long[] stagedReachabilityKeys;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        /**
         * Starts as "none" rather than null, so the failure text is non-null before any failure is
         * recorded.
         */
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;
    }

}
