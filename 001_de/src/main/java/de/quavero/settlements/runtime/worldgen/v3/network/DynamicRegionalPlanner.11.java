package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String reason);
    }

    record FineCspResumeCause(int affectedDepth, long conflictMask) {
        /**
         * Accepts affectedDepth 1 to 62 and a nonzero mask with bits only below that depth. For
         * example, depth 3 allows masks up to 0b111, so 0b101 passes and 0b1000 is rejected.
         */
        FineCspResumeCause {
            // The conflict mask may only name decisions strictly before the affected depth.
            if (affectedDepth < 1
                    || affectedDepth > 62
                    || conflictMask <= 0L
                    || (conflictMask & ~((1L << affectedDepth) - 1L)) != 0L) {
                throw new IllegalArgumentException("invalid C3 fine CSP resume cause");
            }
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int depth);

        int candidateZ(int depth);

        void requireExactPlacement(int[] selectedCandidates, int depth);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The long cast keeps Math.abs correct for Integer.MIN_VALUE. Both coordinates must
            // lie within ±30,000,000.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(
            int maximumDistanceBlocks,
            RegionalSettlementPlan.Point farthest
    ) {
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {
    }

    private record C3BandPlacement(
            List<C3Placement> ordered,
            C3Coverage coverage
    ) {
        private C3BandPlacement {
            // The copy makes the band unmodifiable, and a complete band holds 7 to 15 places.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    /**
     * Tie-break order for farthest points: x first, then z.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

    /**
     * Adapts the fine CSP search to C3 coverage. ordinalByDepth and depthByOrdinal translate
     * between solver decision depths and catalog template ordinals, and the per-depth arrays cache
     * work between calls.
     */
    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final long possibleTraderCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineCoveragePrefixMemo coverageMemo;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        /**
         * Decides what the solver does with the current assignment: keep searching, reject with a
         * conflict mask of decision depths, or accept. Reaching at least the minimum target count
         * is measured as the run of template ordinals, starting at 0, whose decisions are already
         * selected.
         */
        private FineCspTerminalCheck terminalCheck(
                int[] selectedCandidates,
                int selectedDepth,
                int retainedPrefixDepth,
                FineCspWorkCharger work
        ) {
            // Length of the ordinal prefix whose decisions are all selected.
            int covered = 0;
            // Stops at the first ordinal whose decision is missing, lies at or beyond
            // selectedDepth, or is still negative, so covered never counts past a gap.
            while (covered < activeMaximumTargetCount) {
                int decision = depthByOrdinal[covered];
                if (decision < 0 || decision >= selectedDepth || selectedCandidates[decision] < 0) {
                    break;
                }
                covered++;
            }
            if (covered < activeMinimumTargetCount) {
                return FineCspTerminalCheck.continueSearch();
            }
            // The memo assumes decisions are made in ordinal order, so every selected depth must
            // fall inside the covered ordinal prefix.
            if (coverageMemo != null && covered != selectedDepth) {
                throw new IllegalStateException("C3 fine coverage decision prefix is not contiguous by ordinal");
            }
            C3Coverage coverage;
            if (coverageMemo == null) {
                // Charges cells times covered places before the full scan. For example, 400 cells
                // and 9 places reserve 3600 units; multiplyExact throws instead of wrapping.
                work.reserve(Math.multiplyExact((long) coverageCells.size(), covered), "coverage_scan");
                coverage = c3Coverage(coverageCells, selectedCandidates, covered);
            } else if (selectedDepth == activeMaximumTargetCount) {
                coverage = coverageMemo.completeExactlyWithCandidate(
                        this,
                        selectedCandidates,
                        selectedDepth - 1,
                        selectedCandidates[selectedDepth - 1],
                        retainedPrefixDepth,
                        work
                );
                if (coverage == null) {
                    // A null result from the memo rejects the whole vector. For example,
                    // selectedDepth 4 gives the mask 0b1111, naming all four decisions.
                    return FineCspTerminalCheck.rejected((1L << selectedDepth) - 1L);
                }
            } else {
                coverage = coverageMemo.evaluate(
                        this,
                        selectedCandidates,
                        covered,
                        work
                );
            }
            // Coverage within 1500 blocks is accepted only after every covered template gets an
            // exact placement.
            if (coverage.maximumDistanceBlocks() <= 1500) {
                int failedDepth = ensureExactPlacements(selectedCandidates, covered);
                if (failedDepth >= 0) {
                    // Only the decision whose exact placement failed is named, so the solver can
                    // back up to that depth alone.
                    return FineCspTerminalCheck.rejected(1L << failedDepth);
                }
                coverageFailureWasLast = false;
                ArrayList<C3Placement> ordered = placementsForAcceptedPrefix(
                        selectedCandidates,
                        covered
                );
                pendingResult = new C3BandPlacement(ordered, coverage);
                return FineCspTerminalCheck.accept();
            }
            // A band that is too sparse but not yet full keeps searching deeper, with all selected
            // depths recorded as the cause.
            if (covered < activeMaximumTargetCount) {
                return FineCspTerminalCheck.continueSearch((1L << selectedDepth) - 1L);
            }
            // Only a full band that still misses coverage becomes the density failure that
            // exhaustedFailure reports later.
            lastExactFailure = coverageFailure(covered, coverage);
            lastFailure = lastExactFailure.code() + ":" + lastExactFailure.getMessage();
            coverageFailureWasLast = true;
            return FineCspTerminalCheck.rejected((1L << selectedDepth) - 1L);
        }

        private PlanningException coverageFailure(int locations, C3Coverage coverage) {
            return new PlanningException(
                    FailureCode.DENSITY_CAP_INSUFFICIENT,
                    coverage.maximumDistanceBlocks(),
                    coverage.farthest(),
                    usableArea,
                    densityFailureDetail(
                            input,
                            activeMaximumTargetCount,
                            locations,
                            coverage.farthest(),
                            usableArea,
                            15
                    )
            );
        }

        /**
         * Returns the largest per-cell distance to the nearest selected envelope, walking places
         * by ordinal. cells must not be empty, because getFirst throws on an empty list.
         * subtractExact throws on coordinate overflow.
         */
        private C3Coverage c3Coverage(
                List<UsableCell> cells,
                int[] selectedCandidates,
                int selectedCount
        ) {
            int maximum = 0;
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long best = Long.MAX_VALUE;
                for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                    int depth = depthByOrdinal[ordinal];
                    requireExactPlacement(selectedCandidates, depth);
                    int candidateValue = selectedCandidates[depth];
                    LocalPlaceEnvelope body = catalog.template(ordinal).envelope();
                    best = Math.min(
                            best,
                            body.squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(), authority.x(candidateValue)),
                                    Math.subtractExact(cell.point().z(), authority.z(candidateValue))
                            )
                    );
                }
                // Ties keep the smallest point by x then z, so the reported farthest point does
                // not depend on cell order. If every distance is 0, it is the smallest cell.
                int distance = ceilDistance(best);
                if (distance > maximum
                        || (distance == maximum
                                && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                    maximum = distance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(maximum, farthest);
        }

        /**
         * Returns the first depth, in ordinal order, whose template cannot be placed, or -1.
         * Depths placed before the failure keep their retained placement and candidate.
         */
        private int ensureExactPlacements(
                int[] selectedCandidates,
                int selectedCount
        ) {
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                int candidateValue = selectedCandidates[depth];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                C3Placement placed = placements.placeForCombinationSearch(
                        template,
                        authority,
                        candidateValue
                ).orElse(null);
                if (placed == null) {
                    // Clearing the slot makes requireRetainedExactPlacement fail for this depth
                    // until a later call places it again.
                    exactPlacementCandidates[depth] = -1;
                    exactPlacements[depth] = null;
                    coverageFailureWasLast = false;
                    lastFailure = placements.lastFailure();
                    return depth;
                }
                exactPlacementCandidates[depth] = candidateValue;
                exactPlacements[depth] = placed;
            }
            return -1;
        }

        /**
         * Same measurement as c3Coverage, but it walks decision depths, and every depth below
         * selectedCount must already be selected.
         */
        private C3Coverage c3CoverageByDecision(
                List<UsableCell> cells,
                int[] selectedCandidates,
                int selectedCount
        ) {
            int maximum = 0;
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long best = Long.MAX_VALUE;
                for (int depth = 0; depth < selectedCount; depth++) {
                    int candidateValue = selectedCandidates[depth];
                    if (candidateValue < 0) {
                        throw new IllegalStateException("C3 fine coverage failure lost a selected decision");
                    }
                    int ordinal = ordinalByDepth[depth];
                    LocalPlaceEnvelope body = catalog.template(ordinal).envelope();
                    best = Math.min(
                            best,
                            body.squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(), authority.x(candidateValue)),
                                    Math.subtractExact(cell.point().z(), authority.z(candidateValue))
                            )
                    );
                }
                int distance = ceilDistance(best);
                if (distance > maximum
                        || (distance == maximum
                                && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                    maximum = distance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(maximum, farthest);
        }

        /**
         * Builds the accepted band in ordinal order from the placements that ensureExactPlacements
         * retained for exactly these candidates.
         */
        private ArrayList<C3Placement> placementsForAcceptedPrefix(
                int[] selectedCandidates,
                int selectedCount
        ) {
            ArrayList<C3Placement> ordered = new ArrayList<>(selectedCount);
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                requireRetainedExactPlacement(selectedCandidates, depth);
                C3Placement placed = exactPlacements[depth];
                ordered.add(placed);
            }
            return ordered;
        }

        @Override
        public void requireExactPlacement(int[] selectedCandidates, int depth) {
            if (selectedCandidates == null
                    || depth < 0
                    || depth >= activeMaximumTargetCount
                    || selectedCandidates[depth] < 0) {
                throw new IllegalStateException("C3 fine CSP coverage lost its selected value");
            }
            int candidateValue = selectedCandidates[depth];
            if (!authority.supports(ordinalByDepth[depth], candidateValue)) {
                throw new IllegalStateException("C3 fine CSP coverage selected value escaped ordinal support");
            }
            authority.x(candidateValue);
        }

        /**
         * A retained placement counts only if it was made for the very candidate now selected at
         * that depth.
         */
        private void requireRetainedExactPlacement(int[] selectedCandidates, int depth) {
            if (depth < 0
                    || exactPlacementCandidates[depth] != selectedCandidates[depth]
                    || exactPlacements[depth] == null) {
                throw new IllegalStateException("C3 fine CSP selected value has no retained exact placement");
            }
        }

        @Override
        public long selectedPrefixRevision(int[] selectedCandidates, int selectedDepth) {
            return arena.selectedPrefixRevision(selectedCandidates, selectedDepth);
        }

        /**
         * Keeps the ranking envelopes as a prefix shared with the previous call and rebuilds only
         * the depths after the first difference. An unchanged prefix of the same length reuses
         * everything and charges no work.
         */
        private FineBranchDistanceMemo prepareRankingPrefix(
                int[] selectedCandidates,
                int selectedCount
        ) {
            int sharedPrefix = 0;
            int retained = Math.min(rankingPrefixDepth, selectedCount);
            while (sharedPrefix < retained
                    && rankingPrefixCandidates[sharedPrefix] == selectedCandidates[sharedPrefix]) {
                sharedPrefix++;
            }
            if (sharedPrefix == selectedCount && rankingPrefixDepth == selectedCount) {
                return placements.prepareFineBranchDistanceMemoStable(
                        rankingPrefixEnvelopes,
                        selectedCount,
                        selectedCount
                );
            }
            // Charges the rebuilt depths plus the stale ones to drop. For example, an old depth of
            // 6, a new depth of 4 and 3 shared depths cost 3 units.
            long work = (long) Math.max(rankingPrefixDepth, selectedCount) - sharedPrefix;
            placements.fineNonTraderWorkBudget().recordCspWork(work, "csp_prefix_rebuild");
            for (int depth = sharedPrefix; depth < selectedCount; depth++) {
                int ordinal = ordinalByDepth[depth];
                int candidateValue = selectedCandidates[depth];
                if (candidateValue < 0) {
                    throw new IllegalStateException("C3 fine CSP rank prefix has an unselected decision");
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                rankingPrefixCandidates[depth] = candidateValue;
                rankingPrefixEnvelopes[depth] = template.envelope().at(
                        authority.x(candidateValue),
                        authority.z(candidateValue)
                );
            }
            // Stale entries beyond the new depth are cleared so a later shorter or longer prefix
            // never reuses them.
            for (int depth = selectedCount; depth < rankingPrefixDepth; depth++) {
                rankingPrefixCandidates[depth] = -1;
                rankingPrefixEnvelopes[depth] = null;
            }
            rankingPrefixDepth = selectedCount;
            rankingPrefixBuilds = Math.addExact(rankingPrefixBuilds, 1L);
            return placements.prepareFineBranchDistanceMemoStable(
                    rankingPrefixEnvelopes,
                    selectedCount,
                    sharedPrefix
            );
        }

        /**
         * Needs both a winning vector and a pending result. Each trader's position in its
         * canonical candidate order becomes one digit of a mixed-radix rank.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int selectedTemplateCount) {
            if (winningCandidates == null || pendingResult == null) {
                throw new IllegalStateException("fine CSP has no selection evidence");
            }
            ArrayList<String> ids = new ArrayList<>(traderOrdinals.size());
            ArrayList<Integer> counts = new ArrayList<>(traderOrdinals.size());
            long rank = 0L;
            long possible = 0L;
            for (int index = 0; index < traderOrdinals.size(); index++) {
                int ordinal = traderOrdinals.get(index);
                int candidateValue = winningCandidates[depthByOrdinal[ordinal]];
                int [] ordered = traderCandidateOrders[index];
                int candidateIndex = indexOf(ordered, candidateValue);
                if (candidateIndex < 0) {
                    throw new IllegalStateException("C3 fine CSP trader escaped its canonical order");
                }
                // For example, with order lengths 3 and 4 and indices 2 and 1, rank = (0·3+2)·4+1
                // = 9. possible sums the lengths, here 7, rather than multiplying them.
                rank = Math.addExact(
                        Math.multiplyExact(rank, ordered.length),
                        candidateIndex
                );
                possible = Math.addExact(possible, ordered.length);
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                ids.add(exactTraderCandidateId(
                        input,
                        template,
                        new RegionalSettlementPlan.Point(authority.x(candidateValue), authority.z(candidateValue))
                ));
                counts.add(ordered.length);
            }
            // Counts combinations up to and including the winner in canonical order, here 10.
            long checked = Math.addExact(rank, 1L);
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(
                    List.of(), traderOrdinals.size(), counts, possible, 0L, 0L,
                    possibleTraderCombinations, possibleTraderCombinations, 0L, checked,
                    placements.cacheHits() - cacheHitsBeforeSearch,
                    false, true, false, System.nanoTime() - startedNanos,
                    -1L, "none"
            );
            return new TraderCombinationSelectionEvidence(
                    input.worldSeed(), input.zone(), selectedTemplateCount, traderOrdinals.size(), ids,
                    C3TraderCombinationSearch.selectionFingerprint(ids), diagnostics
            );
        }

        private static int indexOf(int[] values, int wanted) {
            for (int index = 0; index < values.length; index++) {
                if (values[index] == wanted) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Without a recorded coverage failure the code is LOCAL_ENVELOPE_CERTIFICATION with
         * distance -1. Otherwise the last coverage failure's code, distance, point and area are
         * kept, and its message is appended.
         */
        private PlanningException exhaustedFailure() {
            String failure = "C3_FINE_CSP_EXHAUSTED:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";detail=" + lastFailure
                    + ";rank_heap_work=" + placements.fineNonTraderWorkBudget().work()
                    + ";csp_work=" + arena.work()
                    + ";shell_loads=" + arena.shellLoads()
                    + ";candidate_pops=" + arena.candidatePops()
                    + ";backjumps=" + solver.backjumps()
                    + ";prefix_builds=" + rankingPrefixBuilds
                    + ";arena_retained_bytes=" + arena.modeledBytes()
                    + ";arena_peak_bytes=" + arena.maximumModeledPeakBytes()
                    + ";arena_byte_cap=" + arena.maximumModeledBytes();
            if (lastExactFailure == null) {
                return new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, failure);
            }
            return new PlanningException(
                    lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    failure + ";last_exact_failure=" + lastExactFailure.getMessage()
            );
        }

        /**
         * Reopens the search at this ordinal's decision depth with an empty conflict mask. A hard
         * reset happens instead when there is no pending solution or the depth lies beyond it.
         */
        private void resumeUnaryOrdinal(int ordinal) {
            int depth = decisionDepth(ordinal);
            if (!solver.hasPendingSolution() || depth >= solver.solutionLength()) {
                hardReset();
                return;
            }
            solver.resumeAfterMonotoneConstraint(
                    depth,
                    FineCspForwardCheck.wipedOut(0L)
            );
            // Clears the accepted band so it cannot outlive the resumed search.
            pendingResult = null;
            winningCandidates = null;
        }

        /**
         * Does nothing while the guard is absent or disabled. Any mismatch between the reported
         * endpoints and the current winning vector poisons the guard instead of recording the
         * pair.
         */
        private void recordRoutePairNogood(
                int firstOrdinal,
                RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint
        ) {
            if (pairNogoodEndpointGuard == null || !pairNogoodEndpointGuard.enabled()) {
                return;
            }
            Objects.requireNonNull(firstPoint, "first fine route-nogood point");
            Objects.requireNonNull(secondPoint, "second fine route-nogood point");
            // The winning vector, the pending result and the solver's pending solution must all
            // describe the same assignment.
            if (winningCandidates == null
                    || pendingResult == null
                    || !solver.hasPendingSolution()
                    || solver.solutionLength() != winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            if (firstOrdinal < 0
                    || firstOrdinal >= depthByOrdinal.length
                    || secondOrdinal < 0
                    || secondOrdinal >= depthByOrdinal.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstDepth = decisionDepth(firstOrdinal);
            int secondDepth = decisionDepth(secondOrdinal);
            if (firstDepth >= winningCandidates.length || secondDepth >= winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstCandidate = winningCandidates[firstDepth];
            int secondCandidate = winningCandidates[secondDepth];
            // Both candidates must still be selected in the arena, be supported for their
            // ordinals, and sit exactly at the reported points.
            if (firstCandidate < 0
                    || secondCandidate < 0
                    || firstCandidate >= authority.candidateCount()
                    || secondCandidate >= authority.candidateCount()
                    || arena.selectedCandidates[firstDepth] != firstCandidate
                    || arena.selectedCandidates[secondDepth] != secondCandidate
                    || !authority.supports(firstOrdinal, firstCandidate)
                    || !authority.supports(secondOrdinal, secondCandidate)
                    || authority.x(firstCandidate) != firstPoint.x()
                    || authority.z(firstCandidate) != firstPoint.z()
                    || authority.x(secondCandidate) != secondPoint.x()
                    || authority.z(secondCandidate) != secondPoint.z()) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            pairNogoodEndpointGuard.recordPair(
                    firstDepth,
                    firstCandidate,
                    secondDepth,
                    secondCandidate,
                    arena
            );
        }

        /**
         * Finds the depth and cause that the new route knowledge invalidates, then resumes the
         * solver there. Without a pending solution it falls back to a hard reset.
         */
        private void resumeAfterRouteLearning(
                int firstOrdinal,
                int secondOrdinal,
                boolean broadNogoodRetained
        ) {
            if (!solver.hasPendingSolution()) {
                hardReset();
                return;
            }
            int affectedDepth = -1;
            long conflict = 0L;
            // With a broad nogood, every selected pair is rechecked and the earliest failing pair
            // decides the resume point.
            if (broadNogoodRetained) {
                int length = solver.solutionLength();
                int[] selected = arena.selectedCandidates;
                FineCspWorkCharger work = placements.fineNonTraderWorkBudget()::recordCspWork;
                FineCspResumeCause cause = earliestInvalidSelectedPair(
                        length,
                        (first, second) -> {
                            int firstCandidate = selected[first];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate firstTemplate = catalog.template(
                                    ordinalByDepth[first]
                            );
                            int secondCandidate = selected[second];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate secondTemplate = catalog.template(
                                    ordinalByDepth[second]
                            );
                            return placements.routePairAllowedPure(
                                    firstTemplate,
                                    authority.x(firstCandidate),
                                    authority.z(firstCandidate),
                                    secondTemplate,
                                    authority.x(secondCandidate),
                                    authority.z(secondCandidate),
                                    work
                            );
                        },
                        work
                );
                if (cause != null) {
                    affectedDepth = cause.affectedDepth();
                    conflict = cause.conflictMask();
                }
            } else {
                int firstDepth = decisionDepth(firstOrdinal);
                int secondDepth = decisionDepth(secondOrdinal);
                // Narrow case: resumes at the later of the two depths and names the earlier one.
                // For example, depths 2 and 5 give affectedDepth 5 and the mask 0b100.
                affectedDepth = Math.max(firstDepth, secondDepth);
                conflict = 1L << Math.min(firstDepth, secondDepth);
            }
            // A broad scan that finds no invalid pair leaves affectedDepth at -1, which is treated
            // as an error.
            if (affectedDepth < 0) {
                throw new IllegalStateException("C3 fine route learning did not invalidate its selected vector");
            }
            solver.resumeAfterMonotoneConstraint(
                    affectedDepth,
                    FineCspForwardCheck.wipedOut(conflict)
            );
            pendingResult = null;
            winningCandidates = null;
        }
    }
}
