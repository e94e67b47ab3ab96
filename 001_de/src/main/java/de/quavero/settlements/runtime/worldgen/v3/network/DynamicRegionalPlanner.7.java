package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * Upper bound on candidates in one trader group. It also keeps the three-group product within
     * a long: 1,286,400³ is about 2.13e18, below Long.MAX_VALUE (about 9.22e18).
     */
    private static final long MAX_LOCAL_PLACEMENT_CANDIDATES_PER_ENVELOPE = 1_286_400L;

    interface FineCartesianVisitor {
        boolean enter(int traderIndex, int candidateIndex);

        void leave(int traderIndex, int candidateIndex);

        boolean complete();
    }

    /**
     * Accepts one to three groups, each holding 1..MAX_LOCAL_PLACEMENT_CANDIDATES_PER_ENVELOPE
     * candidates, and returns the size of their Cartesian product. For example, {2, 3, 4} gives
     * 24. A null, empty or over-long array, or any count out of range, throws instead of returning
     * 0.
     */
    static long fineExactCombinationCount(int[] candidateCounts) {
        if (candidateCounts == null
                || candidateCounts.length < 1
                || candidateCounts.length > 3) {
            throw new IllegalArgumentException("invalid C3 fine exact candidate groups");
        }
        long combinations = 1L;
        for (int candidateCount : candidateCounts) {
            if (candidateCount < 1 || candidateCount > MAX_LOCAL_PLACEMENT_CANDIDATES_PER_ENVELOPE) {
                throw new IllegalArgumentException(
                        "C3 fine exact candidate group exceeds its bounded authority");
            }
            // With at most three groups inside the per-group bound, this cannot overflow.
            // multiplyExact still fails loudly if the bounds are ever widened.
            combinations = Math.multiplyExact(combinations, candidateCount);
        }
        return combinations;
    }

    /**
     * Returns the evaluation count after one more evaluation, and refuses to go past the bound.
     * With completed 9 and maximum 10 it returns 10. With completed 10 it throws, reporting
     * exact_evaluations=11.
     */
    static long nextFineExactEvaluation(long completedExactEvaluations, long maximumEvaluations) {
        if (completedExactEvaluations < 0L || maximumEvaluations < 1L) {
            throw new IllegalArgumentException("invalid C3 fine exact evaluation budget");
        }
        if (completedExactEvaluations >= maximumEvaluations) {
            throw new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                    -1,
                    "C3_FINE_EXACT_PERFORMANCE_BLOCKER:exact_evaluations="
                            + (completedExactEvaluations + 1L)
                            + ";bound="
                            + maximumEvaluations);
        }
        return completedExactEvaluations + 1L;
    }

    enum FineCspTerminalStatus {
        ACCEPT,
        CONTINUE,
        REJECT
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
            int suitabilityScore) {
        /**
         * Coordinates are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
         * stays negative and would slip past the border check.
         */
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            // The stored list is an immutable copy, and List.copyOf rejects null elements. A
            // complete band holds 7 to 15 placements.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    /**
     * An accepted value never carries a conflict. A rejected one carries a bit set of earlier
     * depths to blame, and that set may be empty.
     */
    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    /**
     * Conflict masks are bit sets of depths: bit d blames the value chosen at depth d. checkValue
     * may only name depths below the current one. Forward and terminal checks may also name the
     * current depth, because its value is already selected.
     */
    interface FineCspConstraint {
        FineCspValueCheck checkValue(
                int depth,
                int candidateIndex,
                int[] selected,
                int selectedPrefixLength,
                FineCspWorkCharger work);

        default FineCspForwardCheck forwardCheck(
                int depth,
                int[] selected,
                int selectedPrefixLength,
                FineCspWorkCharger work) {
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(
                int[] selected,
                int fullLength,
                FineCspWorkCharger work);

        default FineCspTerminalCheck terminalAtRetainedPrefix(
                int[] selected,
                int fullLength,
                int retainedPrefixLength,
                FineCspWorkCharger work) {
            return terminalAtDepth(selected, fullLength, work);
        }
    }

    /**
     * Conflict-directed backjumping search over arena frames. Each call to nextSolution resumes
     * where the previous one stopped, so reported solutions come out one at a time without
     * repeats.
     */
    static final class FineCspSolver {
        private final FineCspArena arena;
        private final FineCspShellSource source;
        private final FineCspConstraint constraint;
        private int depth;
        private boolean solutionPending;
        private boolean exhausted;
        private int solutionLength;
        private long completeTuplesChecked;
        private long backjumps;

        FineCspSolver(FineCspArena arena, FineCspShellSource source, FineCspConstraint constraint) {
            this.arena = Objects.requireNonNull(arena, "C3 fine CSP arena");
            this.source = Objects.requireNonNull(source, "C3 fine CSP shell source");
            this.constraint = Objects.requireNonNull(constraint, "C3 fine CSP constraint");
        }

        /**
         * Returns a copy of the selected prefix for the next accepted solution, or null once the
         * search is exhausted. After it returns null, it keeps returning null until hardReset.
         */
        int[] nextSolution() {
            if (exhausted) {
                return null;
            }
            if (solutionPending) {
                // Reject the last reported solution's deepest value before searching on.
                depth = solutionLength - 1;
                arena.rejectSelectedValue(depth);
                solutionPending = false;
                solutionLength = 0;
            }
            // The depth up to which the selected prefix is known unchanged since the last terminal
            // rejection, or -1. It is handed to terminalAtRetainedPrefix and dropped whenever the
            // search leaves that prefix.
            int retainedTerminalPrefixDepth = -1;
            while (true) {
                if (retainedTerminalPrefixDepth >= 0 && depth < retainedTerminalPrefixDepth) {
                    retainedTerminalPrefixDepth = -1;
                }
                int candidate = arena.nextCandidate(depth, source);
                while (true) {
                    if (candidate < 0) {
                        long failure = arena.exhaustedConflict(depth);
                        arena.closeExhaustedFrame(depth);
                        // At depth 0, or with an empty conflict set, no earlier choice can be
                        // blamed, so no alternative remains anywhere.
                        if (depth != 0 && failure != 0L) {
                            // Backjump to the deepest depth named in the conflict set.
                            int target = 63 - Long.numberOfLeadingZeros(failure);
                            // The retained prefix survives a backjump only when the jump lands one
                            // level up and the prefix depth was the level just left or the landing
                            // level.
                            boolean retainedAdjacentPrefix = target == depth - 1
                                    && (retainedTerminalPrefixDepth == depth
                                            || retainedTerminalPrefixDepth == target);
                            // The highest blamed depth becomes the new frame, and it inherits the
                            // remaining blame. A failure mask of 0b0101 at depth 3 jumps to depth
                            // 0b0101's top bit, depth 2, and adds 0b0001 to depth 2's conflict
                            // set.
                            arena.addConflict(target, failure & ~(1L << target));
                            arena.unwindTo(target);
                            depth = target;
                            retainedTerminalPrefixDepth = retainedAdjacentPrefix ? target : -1;
                            backjumps += 1L;
                            break;
                        }
                        exhausted = true;
                        return null;
                    }
                    FineCspValueCheck valueCheck = Objects.requireNonNull(
                            constraint.checkValue(depth, candidate, arena.selectedCandidates, depth, arena),
                            "C3 fine CSP value check");
                    long conflicts = valueCheck.conflictMask();
                    validateConflictMask(conflicts, depth);
                    if (!valueCheck.accepted()) {
                        arena.addConflict(depth, conflicts);
                        break;
                    }
                    arena.select(depth, candidate);
                    int selectedDepth = depth + 1;
                    FineCspTerminalCheck terminal = Objects.requireNonNull(
                            constraint.terminalAtRetainedPrefix(
                                    arena.selectedCandidates,
                                    selectedDepth,
                                    retainedTerminalPrefixDepth,
                                    arena),
                            "C3 fine CSP terminal check");
                    long terminalConflict = terminal.conflictMask();
                    // Once the value is selected, the terminal mask may include the current depth,
                    // so it follows the forward rule rather than the value rule.
                    validateForwardConflictMask(terminalConflict, depth);
                    if (terminal.status() == FineCspTerminalStatus.ACCEPT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        retainedTerminalPrefixDepth = -1;
                        solutionPending = true;
                        solutionLength = selectedDepth;
                        // The copy keeps the caller's array independent of later arena changes.
                        // The pending flag makes the next call reject this solution's deepest
                        // value first.
                        return Arrays.copyOf(arena.selectedCandidates, selectedDepth);
                    }
                    if (terminal.status() == FineCspTerminalStatus.REJECT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        // A rejection that blames no depth cannot be escaped by changing any
                        // choice, so the whole search ends.
                        if (terminalConflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        long currentBit = 1L << depth;
                        // If the current depth is to blame, only its value is dropped and the next
                        // sibling is tried. The prefix below stays as it was, which is why it is
                        // retained.
                        if ((terminalConflict & currentBit) != 0L) {
                            arena.addConflict(depth, terminalConflict & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            retainedTerminalPrefixDepth = depth;
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(terminalConflict);
                        arena.addConflict(target, terminalConflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        retainedTerminalPrefixDepth = -1;
                        backjumps += 1L;
                        break;
                    }
                    // CONTINUE is only meaningful while deeper depths remain. At full length the
                    // constraint has to accept or reject.
                    if (selectedDepth >= arena.depthCount()) {
                        throw new IllegalStateException(
                                "C3 fine CSP terminal continued beyond its complete authority");
                    }
                    FineCspForwardCheck forwardCheck = Objects.requireNonNull(
                            constraint.forwardCheck(depth, arena.selectedCandidates, selectedDepth, arena),
                            "C3 fine CSP forward check");
                    long forward = forwardCheck.conflictMask();
                    validateForwardConflictMask(forward, depth);
                    if (forwardCheck.wipeout()) {
                        // A wipeout is blamed on both the forward conflict and whatever the
                        // terminal check already named.
                        forward |= terminalConflict;
                        if (forward == 0L) {
                            exhausted = true;
                            return null;
                        }
                        long currentBit = 1L << depth;
                        if ((forward & currentBit) != 0L) {
                            arena.addConflict(depth, forward & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(forward);
                        arena.addConflict(target, forward & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        retainedTerminalPrefixDepth = -1;
                        backjumps += 1L;
                        break;
                    }
                    // The child frame starts with the terminal conflict, so if the child runs out
                    // of values, the backjump still blames these depths.
                    arena.seedOpenFrameConflict(selectedDepth, terminalConflict);
                    depth++;
                    if (retainedTerminalPrefixDepth >= 0 && depth > retainedTerminalPrefixDepth + 1) {
                        retainedTerminalPrefixDepth = -1;
                    }
                    // When the forward check has already prepared the child stage, its first
                    // candidate is taken here directly, without going round the outer loop.
                    if (!forwardCheck.prefixPreparedForInitialChildStage()) {
                        break;
                    }
                    candidate = arena.nextCandidateAfterPreparedForward(depth, source);
                }
            }
        }

        /**
         * Only valid while a solution is pending, and only for a depth inside it whose value is
         * still selected. Any other call throws rather than silently rewinding.
         */
        void resumeAfterMonotoneConstraint(int deepestAffectedDepth, FineCspForwardCheck learnedConflict) {
            if (exhausted) {
                return;
            }
            if (!solutionPending
                    || deepestAffectedDepth >= solutionLength
                    || arena.selectedCandidate(deepestAffectedDepth) < 0) {
                throw new IllegalStateException("C3 fine CSP resume needs an affected pending solution value");
            }
            arena.resumeAfterMonotoneConstraint(deepestAffectedDepth, learnedConflict);
            depth = deepestAffectedDepth;
            solutionPending = false;
            solutionLength = 0;
        }

        /**
         * Clears the arena, the position and both counters, so the same solver can start over from
         * depth 0.
         */
        void hardReset() {
            arena.hardReset();
            depth = 0;
            solutionPending = false;
            solutionLength = 0;
            exhausted = false;
            completeTuplesChecked = 0L;
            backjumps = 0L;
        }

        private static void validateConflictMask(long conflicts, int depth) {
            // Only depths 0..depth-1 are allowed. At depth 3 that is 0b111; at depth 0 the mask
            // must be 0. A negative mask would mean bit 63.
            long allowed = (1L << depth) - 1L;
            if (conflicts < 0L || (conflicts & ~allowed) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP value conflict escaped earlier depths");
            }
        }

        private static void validateForwardConflictMask(long conflicts, int depth) {
            // Depths 0..depth are allowed. At depth 3 that is 0b1111.
            long allowed = (1L << (depth + 1)) - 1L;
            if (conflicts < 0L || (conflicts & ~allowed) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP forward conflict escaped selected depths");
            }
        }

        long completeTuplesChecked() {
            return completeTuplesChecked;
        }

        long backjumps() {
            return backjumps;
        }

        int solutionLength() {
            return solutionLength;
        }

        boolean hasPendingSolution() {
            return solutionPending;
        }

        boolean exhausted() {
            return exhausted;
        }
    }

    /**
     * Exhaustive visitor over the trader candidate product. exactChecked counts every combination
     * decided so far, whether it was pruned or fully evaluated.
     */
    private static final class FineExactSearch implements FineCartesianVisitor {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final List<Integer> traderOrdinals;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates;
        private final int[][] candidateOrders;
        private final C3Placement[] selectedTraders;
        private final int[] selectedCandidateIndexes;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private final long possibleCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private long exactChecked;
        private C3BandPlacement result;
        private int[] winningCandidateIndexes;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";

        private FineExactSearch(
                ZoneGrid input,
                List<UsableCell> coverageCells,
                long usableArea,
                C3LocalPlaceCatalog catalog,
                PlacementContext placements,
                int minimumTargetCount,
                int maximumTargetCount) {
            this.input = input;
            this.coverageCells = coverageCells;
            this.usableArea = usableArea;
            this.catalog = catalog;
            this.placements = placements;
            authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine candidate authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            traderTemplates = traderOrdinals.stream().map(catalog::template).toList();
            candidateOrders = new int[traderOrdinals.size()][];
            int[] candidateCounts = new int[candidateOrders.length];
            for (int index = 0; index < candidateOrders.length; index++) {
                candidateCounts[index] = authority.supportedCandidateCount(traderOrdinals.get(index));
            }
            // Computed before candidate orders are built, so an empty or oversized group fails
            // before any ordering work is done.
            possibleCombinations = fineExactCombinationCount(candidateCounts);
            for (int index = 0; index < candidateOrders.length; index++) {
                int ordinal = traderOrdinals.get(index);
                candidateOrders[index] = fineTraderCandidateOrder(
                        input,
                        authority,
                        ordinal,
                        catalog.coarseAnchor(ordinal));
            }
            selectedTraders = new C3Placement[traderOrdinals.size()];
            selectedCandidateIndexes = new int[traderOrdinals.size()];
            // -1 marks a trader depth with no candidate selected, which is what leave checks
            // against.
            Arrays.fill(selectedCandidateIndexes, -1);
            // Baseline for reporting this search's own cache hits as a difference.
            cacheHitsBeforeSearch = placements.cacheHits();
        }

        private C3BandPlacement search() {
            searchFineCartesianProduct(candidateOrders, 30_000_000L, this);
            return result;
        }

        @Override
        public boolean enter(int traderIndex, int candidateIndex) {
            traderOrdinals.get(traderIndex);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(traderIndex);
            int x = authority.x(candidateIndex);
            int z = authority.z(candidateIndex);
            if (!placements.availableForFineTrader(template, x, z)
                    || !fineTraderSeparated(placements, template, x, z, selectedTraders, traderIndex)) {
                // A rejected trader prunes every combination below it. With group sizes {4, 5, 6},
                // a rejection at trader 0 counts 5 × 6 = 30 combinations as checked.
                classifyCombinations(suffixCombinationCount(traderIndex + 1));
                return false;
            }
            C3Placement placement = placements
                    .placeForCombinationSearch(template, authority, candidateIndex)
                    .orElse(null);
            if (placement == null) {
                lastFailure = placements.lastFailure();
                classifyCombinations(suffixCombinationCount(traderIndex + 1));
                return false;
            }
            selectedTraders[traderIndex] = placement;
            selectedCandidateIndexes[traderIndex] = candidateIndex;
            return true;
        }

        @Override
        public void leave(int traderIndex, int candidateIndex) {
            // Enter and leave calls must nest. A mismatch means the visitor state no longer
            // matches the traversal.
            if (selectedCandidateIndexes[traderIndex] != candidateIndex) {
                throw new IllegalStateException("C3 fine Cartesian backtrack differs from its selected candidate");
            }
            selectedTraders[traderIndex] = null;
            selectedCandidateIndexes[traderIndex] = -1;
        }

        @Override
        public boolean complete() {
            // Exactly one combination is classified per complete tuple, whether or not it
            // succeeds.
            classifyCombinations(1L);
            try {
                result = completeFineC3BandPlacement(
                        input,
                        coverageCells,
                        usableArea,
                        catalog,
                        placements,
                        traderOrdinals,
                        Arrays.asList(selectedTraders),
                        authority,
                        minimumTargetCount,
                        maximumTargetCount);
                // Copied because leave resets selectedCandidateIndexes while the traversal
                // unwinds.
                winningCandidateIndexes = Arrays.copyOf(selectedCandidateIndexes, selectedCandidateIndexes.length);
                return true;
            } catch (PlanningException failure) {
                // Performance blockers end the whole search. Any other planning failure is
                // recorded and the next combination is tried.
                rethrowFineExactPerformanceBlocker(failure);
                lastExactFailure = failure;
                lastFailure = failure.code() + ":" + failure.getMessage();
                return false;
            }
        }

        /**
         * Counts use the built candidate orders. classifyCombinations throws if they ever add up
         * to more than possibleCombinations, which comes from the authority's supported counts.
         */
        private long suffixCombinationCount(int firstGroup) {
            long result = 1L;
            for (int group = firstGroup; group < candidateOrders.length; group++) {
                result = Math.multiplyExact(result, candidateOrders[group].length);
            }
            return result;
        }

        /**
         * Only callable after complete has succeeded.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int targetCount) {
            if (result == null || winningCandidateIndexes == null) {
                throw new IllegalStateException("fine trader search has no selection");
            }
            ArrayList<String> selectedIds = new ArrayList<>(traderOrdinals.size());
            ArrayList<Integer> counts = new ArrayList<>(traderOrdinals.size());
            for (int group = 0; group < traderOrdinals.size(); group++) {
                int candidateIndex = winningCandidateIndexes[group];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(group);
                selectedIds.add(exactTraderCandidateId(
                        input,
                        template,
                        new RegionalSettlementPlan.Point(authority.x(candidateIndex), authority.z(candidateIndex))));
                counts.add(candidateOrders[group].length);
            }
            long fullCandidates = counts.stream().mapToLong(Integer::longValue).sum();
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(
                    List.of(),
                    traderOrdinals.size(),
                    counts,
                    fullCandidates,
                    0L,
                    0L,
                    possibleCombinations,
                    possibleCombinations,
                    0L,
                    exactChecked,
                    placements.cacheHits() - cacheHitsBeforeSearch,
                    false,
                    true,
                    false,
                    System.nanoTime() - startedNanos,
                    -1L,
                    "none");
            return new TraderCombinationSelectionEvidence(
                    input.worldSeed(),
                    input.zone(),
                    targetCount,
                    traderOrdinals.size(),
                    selectedIds,
                    C3TraderCombinationSearch.selectionFingerprint(selectedIds),
                    diagnostics);
        }

        private String lastFailure() {
            return lastFailure;
        }

        private void classifyCombinations(long classified) {
            exactChecked = Math.addExact(exactChecked, classified);
            if (exactChecked > possibleCombinations) {
                throw new IllegalStateException("C3 fine exact classification exceeded its Cartesian authority");
            }
        }

        /**
         * Keeps the code and distance evidence of the last exact failure when there is one.
         * Otherwise it falls back to LOCAL_ENVELOPE_CERTIFICATION.
         */
        private PlanningException exhaustedFailure() {
            String detail = "C3_FINE_EXACT_TRADER_COMBINATION_EXHAUSTED:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";detail=" + lastFailure;
            if (lastExactFailure == null) {
                return new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, detail);
            }
            return new PlanningException(
                    lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    detail + ";last_exact_failure=" + lastExactFailure.getMessage());
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidateIndex);

        int candidateZ(int candidateIndex);

        void requireExactPlacement(int[] selected, int selectedPrefixLength);

        long selectedPrefixRevision(int[] selected, int selectedPrefixLength);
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
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final int[] traderIndexByDepth;
        private final long possibleTraderCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineStagedGroupSink stagedGroupSink = new FineStagedGroupSink();
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private final long[] stagedReachabilityKeys;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        @Override
        public List<UsableCell> coverageCells() {
            return coverageCells;
        }
    }

}
