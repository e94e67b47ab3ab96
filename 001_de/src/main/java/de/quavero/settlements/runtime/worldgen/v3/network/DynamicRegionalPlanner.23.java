package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * A usable cell of the analytical grid. Coordinates up to ±30,000,000 on each axis are
     * accepted, and clearance and score must be zero or more.
     */
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks, int suitabilityScore) {

        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening before Math.abs keeps Integer.MIN_VALUE from staying negative and slipping
            // past the check.
            boolean outsideWorldBorder = Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L;
            if (outsideWorldBorder) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            // List.copyOf gives an unmodifiable copy and rejects null entries.
            ordered = List.copyOf(ordered);
            coverage = Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band holds 7 to 15 placements.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    enum RequiredNonTraderFallbackLimit {
        NONE,
        STATES,
        WORK,
        EXACT_CACHE_ENTRIES,
        ORDER_ENTRIES
    }

    @FunctionalInterface
    interface RequiredNonTraderCandidateOrder {

        int[] order(
                int depth,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderConflictEvaluator {

        long conflictMask(
                int depth,
                int candidate,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderIntrinsicEvaluator {

        boolean accepted(
                int depth,
                int candidate,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    @FunctionalInterface
    interface RequiredNonTraderTerminalValidator {

        boolean accepted(
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget);
    }

    private static final class RequiredNonTraderFallbackBudgetExceeded extends RuntimeException {

        private final RequiredNonTraderFallbackLimit limit;

        private RequiredNonTraderFallbackBudgetExceeded(RequiredNonTraderFallbackLimit limit) {
            // Suppression and stack-trace capture are turned off because this exception only
            // unwinds the search, which catches it.
            super(null, null, false, false);
            this.limit = Objects.requireNonNull(limit, "required nontrader fallback limit");
        }
    }

    /**
     * Backtracking search for the required nontrader fallback. It picks one candidate per depth,
     * and every callback sees the shared selection array as it is being filled.
     */
    private static final class RequiredNonTraderFallbackSearch {

        // A visit result carries failure kinds in the top bits and blocking depths in the low bits.
        private static final long SEARCH_SUCCESS = Long.MIN_VALUE;
        private static final long SPATIAL_FAILURE = 1L << 62;
        private static final long INTRINSIC_FAILURE = 1L << 61;
        private static final long TERMINAL_FAILURE = 1L << 60;
        private static final long FAILURE_FLAGS = SPATIAL_FAILURE | INTRINSIC_FAILURE | TERMINAL_FAILURE;
        private final int depthCount;
        private final int candidateCount;
        private final long allDepthsMask;
        private final RequiredNonTraderFallbackWorkBudget budget;
        private final RequiredNonTraderCandidateOrder candidateOrder;
        private final RequiredNonTraderConflictEvaluator conflictEvaluator;
        private final RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator;
        private final RequiredNonTraderTerminalValidator terminalValidator;
        private final int[] selectedCandidateIndexes;
        private int deepestFailureDepth = -1;

        private RequiredNonTraderFallbackSearch(
                int depthCount,
                int candidateCount,
                RequiredNonTraderFallbackWorkBudget budget,
                RequiredNonTraderCandidateOrder candidateOrder,
                RequiredNonTraderConflictEvaluator conflictEvaluator,
                RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
                RequiredNonTraderTerminalValidator terminalValidator) {
            this.depthCount = depthCount;
            this.candidateCount = candidateCount;
            // Bit d stands for depth d, so depthCount 5 gives 0b11111. depthCount must stay below
            // 60 so these bits never reach the failure flags in bits 60 to 63.
            allDepthsMask = (1L << depthCount) - 1L;
            this.budget = budget;
            this.candidateOrder = candidateOrder;
            this.conflictEvaluator = conflictEvaluator;
            this.intrinsicEvaluator = intrinsicEvaluator;
            this.terminalValidator = terminalValidator;
            selectedCandidateIndexes = new int[depthCount];
            // -1 marks a depth without a chosen candidate.
            Arrays.fill(selectedCandidateIndexes, -1);
        }

        private RequiredNonTraderFallbackOutcome search() {
            try {
                long result = visit(0);
                if (result == SEARCH_SUCCESS) {
                    return outcome(
                            RequiredNonTraderFallbackStatus.SUCCESS,
                            selectedCandidateIndexes,
                            RequiredNonTraderFallbackLimit.NONE);
                }
                // Depth bits are dropped. SPATIAL_EXHAUSTED is reported only when spatial
                // conflicts were the sole failure kind, and any intrinsic or terminal rejection,
                // or no recorded kind at all, gives SEARCH_EXHAUSTED.
                long failureKinds = result & FAILURE_FLAGS;
                RequiredNonTraderFallbackStatus status = failureKinds == SPATIAL_FAILURE
                        ? RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                        : RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED;
                return outcome(status, new int[0], RequiredNonTraderFallbackLimit.NONE);
            } catch (RequiredNonTraderFallbackBudgetExceeded exhausted) {
                return outcome(
                        RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED,
                        new int[0],
                        exhausted.limit);
            }
        }

        /**
         * Depth-first search with conflict-directed backjumping. Each depth picks one candidate,
         * and a failed subtree reports which earlier depths caused it, so depths that did not
         * contribute are skipped instead of retried.
         */
        private long visit(int depth) {
            // Every visited state is counted, full assignments included. The budget may throw here
            // or inside any callback that receives it.
            budget.enterState();
            if (depth == depthCount) {
                if (terminalValidator.accepted(selectedCandidateIndexes, budget)) {
                    return SEARCH_SUCCESS;
                }
                deepestFailureDepth = Math.max(deepestFailureDepth, depth);
                // A rejected full assignment cannot name a single culprit, so every depth is
                // blamed and each may still try its next candidate.
                return TERMINAL_FAILURE | allDepthsMask;
            }
            int[] order = Objects.requireNonNull(
                    candidateOrder.order(depth, selectedCandidateIndexes, budget),
                    "required nontrader candidate order");
            // The order must hold exactly candidateCount entries, and each entry must lie in [0,
            // candidateCount).
            if (order.length != candidateCount) {
                throw new IllegalArgumentException("required nontrader order does not cover its candidate domain");
            }
            long accumulatedFailure = 0L;
            // At depth 3 this is 0b111, the only depths a conflict may blame. Blaming the current
            // or a later depth is rejected below.
            long earlierDepthMask = (1L << depth) - 1L;
            long currentDepthBit = 1L << depth;
            for (int candidate : order) {
                if (candidate < 0 || candidate >= candidateCount) {
                    throw new IllegalArgumentException("required nontrader candidate escaped its domain");
                }
                long conflicts = conflictEvaluator.conflictMask(
                        depth,
                        candidate,
                        selectedCandidateIndexes,
                        budget);
                // Long.MIN_VALUE marks a spatial conflict without specific blocking depths.
                if (conflicts == Long.MIN_VALUE) {
                    accumulatedFailure |= SPATIAL_FAILURE;
                    continue;
                }
                // Only Long.MIN_VALUE may be negative, because any other value with the sign bit
                // set would read as SEARCH_SUCCESS higher up.
                if (conflicts < 0L || (conflicts & ~earlierDepthMask) != 0L) {
                    throw new IllegalArgumentException("required nontrader conflict mask escaped earlier depths");
                }
                if (conflicts != 0L) {
                    // The blocking depths travel up with the failure so an ancestor can tell
                    // whether changing its own choice could help.
                    accumulatedFailure |= SPATIAL_FAILURE | conflicts;
                    continue;
                }
                if (!intrinsicEvaluator.accepted(depth, candidate, selectedCandidateIndexes, budget)) {
                    accumulatedFailure |= INTRINSIC_FAILURE;
                    continue;
                }

                selectedCandidateIndexes[depth] = candidate;
                long childFailure = visit(depth + 1);
                if (childFailure == SEARCH_SUCCESS) {
                    return SEARCH_SUCCESS;
                }
                long childBlockers = childFailure & allDepthsMask;
                // A child failure not blocked by this depth cannot be fixed here, so jump back past it.
                if ((childBlockers & currentDepthBit) != 0L) {
                    // This depth takes the blame by trying its next candidate, so its bit is
                    // cleared and only the remaining blockers and failure kinds are passed on.
                    accumulatedFailure |= childFailure & ~currentDepthBit;
                } else {
                    // Returning the child's result unchanged makes every level between here and
                    // the nearest blocker return as well, without trying further candidates.
                    return childFailure;
                }
            }
            selectedCandidateIndexes[depth] = -1;
            // This is a diagnostic only. It holds the deepest depth at which all candidates ran
            // out or a full assignment was rejected, and it does not steer the search.
            deepestFailureDepth = Math.max(deepestFailureDepth, depth);
            // Without recorded blockers, as with an empty order or only intrinsic rejections, the
            // result has no depth bits, so every ancestor passes it straight to the root.
            return accumulatedFailure;
        }

        private RequiredNonTraderFallbackOutcome outcome(
                RequiredNonTraderFallbackStatus status,
                int[] selectedCandidates,
                RequiredNonTraderFallbackLimit limit) {
            return new RequiredNonTraderFallbackOutcome(
                    status,
                    selectedCandidates,
                    budget.visitedStates(),
                    budget.work(),
                    budget.exactCacheEntries(),
                    deepestFailureDepth,
                    limit);
        }
    }

    /**
     * Checks a trader candidate against the first selectedCount entries of selected. Route pairing
     * must be allowed, and the envelopes must keep a minimum gap of 1,000, whereas other locations
     * need only 96.
     */
    private static boolean fineTraderSeparated(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int x,
            int z,
            C3Placement[] selected,
            int selectedCount) {
        LocalPlaceEnvelope.PlacedEnvelope proposed = template.envelope().at(x, z);
        RegionalSettlementPlan.Point proposedPoint = new RegionalSettlementPlan.Point(x, z);
        for (int index = 0; index < selectedCount; index++) {
            C3Placement placement = selected[index];
            RegionalSettlementPlan.Point anchor = placement.location().center();
            // The route check runs first, so the other envelope is placed only when the pair is
            // allowed.
            if (!placements.routePairAllowed(template, proposedPoint, placement.template(), anchor)
                    || !proposed.hasMinimumGap(
                    placement.template().envelope().at(anchor.x(), anchor.z()),
                    1_000)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Checks a candidate against every selected placement. Route pairing must be allowed, and the
     * envelopes must keep a minimum gap of 96.
     */
    private static boolean fineLocationSeparated(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int x,
            int z,
            List<C3Placement> selected) {
        LocalPlaceEnvelope.PlacedEnvelope proposed = template.envelope().at(x, z);
        RegionalSettlementPlan.Point proposedPoint = new RegionalSettlementPlan.Point(x, z);
        for (C3Placement placement : selected) {
            RegionalSettlementPlan.Point anchor = placement.location().center();
            if (!placements.routePairAllowed(template, proposedPoint, placement.template(), anchor)
                    || !proposed.hasMinimumGap(
                            placement.template().envelope().at(anchor.x(), anchor.z()),
                            96)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the set bit positions in ascending order, so {1, 4, 7} gives [1, 4, 7]. An empty set
     * gives an empty array.
     */
    private static int[] bitIndexes(BitSet bits) {
        int[] result = new int[bits.cardinality()];
        int output = 0;
        for (int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            result[output++] = index;
        }
        return result;
    }

    /**
     * Exact arithmetic throws ArithmeticException instead of wrapping. Inside the world border dx
     * and dz are at most 60,000,000, so the sum is at most 7.2e15 and fits a long.
     */
    private static long squaredDistance(int x, int z, RegionalSettlementPlan.Point point) {
        long dx = (long) x - point.x();
        long dz = (long) z - point.z();
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    private static LocationSelection c3LocationSelection(
            ZoneGrid input,
            List<UsableCell> usableCells,
            long usableAreaBlocks,
            List<C3Placement> selected,
            C3Coverage coverage,
            PlacementContext placements) {
        return new LocationSelection(
                selected.stream().map(C3Placement::location).toList(),
                usableAreaBlocks,
                coverage.maximumDistanceBlocks(),
                input.cells().size(),
                usableCells.size(),
                placements.sealAttempts(),
                placements.targetedReplans(),
                placements.exactDistanceChecks(),
                placements.proposalCount(),
                placements.acceptedSeals(),
                placements.exactLocationRejects(),
                placements.gatewayRejects(),
                placements.nativeEnvelopeRejects());
    }

    private static String densityFailureDetail(
            ZoneGrid input,
            int expectedLocations,
            int reachedLocations,
            RegionalSettlementPlan.Point farthestPoint,
            long usableAreaBlocks,
            int candidateBudget) {
        // The detail is a list of semicolon-separated key=value pairs, and coverage_radius is
        // fixed text.
        return "C3_DENSITY_CAP:seed=" + input.worldSeed()
                + ";zone=" + input.zone().serializedName()
                + ";expected_locations=" + expectedLocations
                + ";reached_locations=" + reachedLocations
                + ";witness=" + farthestPoint.x() + "," + farthestPoint.z()
                + ";pocket_area_blocks=" + usableAreaBlocks
                + ";farthest=" + farthestPoint.x() + "," + farthestPoint.z()
                + ";usable_area_blocks=" + usableAreaBlocks
                + ";candidate_budget=" + candidateBudget
                + ";coverage_radius=1500";
    }

    /**
     * Picks trader placements for one to three trader ordinals and completes each accepted
     * combination into a full band. Any other arity is an IllegalStateException.
     */
    private static C3TraderCombinationSearch.Outcome<C3BandPlacement> selectC3TraderPlacements(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            int minimumTargetCount,
            int maximumTargetCount) {
        List<Integer> traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = traderOrdinals.stream()
                .map(catalog::template).toList();
        int[] maximumTemplateRadii = templates.stream()
                .mapToInt(DynamicRegionalPlanner::maximumTemplateRadius)
                .toArray();
        List<List<C3TraderCombinationSearch.Candidate<UsableCell>>> candidateGroups = templates.stream()
                .map(template -> exactTraderCandidates(input, cells, template, catalog, placements))
                .toList();
        // One-element arrays act as mutable cells that the validator lambda updates across calls.
        long cacheHitsBeforeSearch = placements.cacheHits();
        long[] reportedCacheHits = {cacheHitsBeforeSearch};
        PlanningException[] lastExactFailure = {null};
        boolean[] allClassifiedTupleAuthoritiesComplete = {true};
        ExactTraderCombinationFailureAccumulator exactFailureEvidence = new ExactTraderCombinationFailureAccumulator();
        C3TraderCombinationSearch.ExactValidator<UsableCell, C3BandPlacement> validator =
                combination -> validateExactTraderCombination(
                        input,
                        cells,
                        usableArea,
                        catalog,
                        placements,
                        traderOrdinals,
                        templates,
                        combination,
                        minimumTargetCount,
                        maximumTargetCount,
                        reportedCacheHits,
                        lastExactFailure,
                        exactFailureEvidence,
                        allClassifiedTupleAuthoritiesComplete);
        C3TraderCombinationSearch.Outcome<C3BandPlacement> outcome = switch (traderOrdinals.size()) {
            case 1 -> C3TraderCombinationSearch.searchSinglePrimitive(
                    candidateGroups.get(0),
                    DynamicRegionalPlanner::exactSingleTraderCombinationRank,
                    validator);
            case 2 -> C3TraderCombinationSearch.searchPairPrimitive(
                    candidateGroups.get(0),
                    candidateGroups.get(1),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(0),
                            left.value(),
                            templates.get(1),
                            right.value()),
                    (first, second, target) -> exactTraderCombinationRank(
                            first,
                            maximumTemplateRadii[0],
                            second,
                            maximumTemplateRadii[1],
                            target),
                    validator);
            case 3 -> C3TraderCombinationSearch.searchTriplePrimitivePairCached(
                    candidateGroups.get(0),
                    candidateGroups.get(1),
                    candidateGroups.get(2),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(0),
                            left.value(),
                            templates.get(1),
                            right.value()),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(0),
                            left.value(),
                            templates.get(2),
                            right.value()),
                    (left, right) -> exactTraderCompatible(
                            placements,
                            templates.get(1),
                            left.value(),
                            templates.get(2),
                            right.value()),
                    (leftRole, rightRole, left, right, target) -> exactTraderPairFeatures(
                            left,
                            maximumTemplateRadii[leftRole],
                            right,
                            maximumTemplateRadii[rightRole],
                            target),
                    DynamicRegionalPlanner::exactTraderCombinationRankPairCached,
                    validator);
            default -> throw new IllegalStateException("unsupported C3 trader arity");
        };
        if (!outcome.accepted()) {
            String detail = traderCombinationFailureDetail(input, outcome, exactFailureEvidence);
            boolean completeOrdinaryAuthorityExhausted = completeOrdinaryAuthorityExhausted(
                    outcome.accepted(),
                    outcome.diagnostics(),
                    allClassifiedTupleAuthoritiesComplete[0]);
            // If any combination reached non-trader completion and failed, the code and distance
            // evidence of the last such failure are rethrown, with its message appended to the
            // combination-search detail.
            if (lastExactFailure[0] != null) {
                PlanningException exact = lastExactFailure[0];
                throw new PlanningException(
                        exact.code(),
                        exact.maximumUnservedDistanceBlocks(),
                        exact.farthestUnservedPoint().orElse(null),
                        exact.usableAreaBlocks(),
                        detail + ";last_exact_failure=" + exact.getMessage(),
                        exact.exactNonTraderFailureEvidence(),
                        completeOrdinaryAuthorityExhausted,
                        exact.completeRequiredNonTraderAuthorityExhausted());
            }
            // Without such a failure, only NO_COMPATIBLE_TRADER_COMBINATION maps to trader
            // separation, and every other reason counts as local envelope certification.
            FailureCode code = outcome.failureReason().equals("NO_COMPATIBLE_TRADER_COMBINATION")
                    ? FailureCode.TRADER_ENVELOPE_SEPARATION
                    : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
            throw new PlanningException(
                    code,
                    -1,
                    null,
                    -1L,
                    detail,
                    null,
                    completeOrdinaryAuthorityExhausted);
        }
        return outcome;
    }

    private static C3TraderCombinationSearch.Validation<C3BandPlacement> validateExactTraderCombination(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> traderOrdinals,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
            C3TraderCombinationSearch.Combination<UsableCell> combination,
            int minimumTargetCount,
            int maximumTargetCount,
            long[] reportedCacheHits,
            PlanningException[] lastExactFailure,
            ExactTraderCombinationFailureAccumulator exactFailureEvidence,
            boolean[] allClassifiedTupleAuthoritiesComplete) {
        // Traders are placed in template order. The first one that cannot be placed rejects the
        // whole combination and records evidence for that ordinal and cell.
        ArrayList<C3Placement> traders = new ArrayList<>(combination.arity());
        for (int index = 0; index < combination.arity(); index++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = templates.get(index);
            UsableCell candidate = combination.candidate(index).value();
            PlacementAttempt attempt = placements.attemptForCombinationSearch(template, candidate);
            if (attempt.placement() == null) {
                exactFailureEvidence.recordTraderPlacementFailure(
                        template.identity().ordinal(),
                        candidate.point(),
                        template.evidence().templateHash(),
                        attempt);
                return rejectedTraderCombinationValidation(
                        placements,
                        reportedCacheHits,
                        attempt.failure());
            }
            traders.add(attempt.placement());
        }

        C3BandPlacement selected;
        try {
            selected = completeC3BandPlacement(
                    input,
                    cells,
                    usableArea,
                    catalog,
                    placements,
                    traderOrdinals,
                    traders,
                    minimumTargetCount,
                    maximumTargetCount);
        } catch (PlanningException failure) {
            // Performance blockers abort the whole combination search rather than rejecting only
            // this combination.
            if (isPerformanceBlocker(failure.getMessage())) {
                throw failure;
            }
            allClassifiedTupleAuthoritiesComplete[0] =
                    accumulateClassifiedTupleAuthorityExhaustion(
                            allClassifiedTupleAuthoritiesComplete[0],
                            failure);
            lastExactFailure[0] = failure;
            exactFailureEvidence.recordNonTraderPrefixFailure(failure);
            return rejectedTraderCombinationValidation(
                    placements,
                    reportedCacheHits,
                    failure.code() + ":" + failure.getMessage());
        }
        long now = placements.cacheHits();
        // Only the cache hits since the previous report are reported. A counter at 40 after a last
        // report at 25 gives 15.
        long hits = now - reportedCacheHits[0];
        reportedCacheHits[0] = now;
        return C3TraderCombinationSearch.Validation.accepted(selected, hits);
    }

    private static C3BandPlacement completeC3BandPlacement(
            ZoneGrid input,
            List<UsableCell> usableCells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> satisfiedTraderOrdinals,
            List<C3Placement> selected,
            int minimumTargetCount,
            int maximumTargetCount) {
        // Greedy completion runs first. The required nontrader fallback runs only for greedy
        // failures that trigger it, and it receives the greedy failure.
        try {
            return completeC3BandPlacementGreedy(
                    input,
                    usableCells,
                    usableAreaBlocks,
                    catalog,
                    placements,
                    satisfiedTraderOrdinals,
                    selected,
                    minimumTargetCount,
                    maximumTargetCount);
        } catch (PlanningException greedyFailure) {
            if (!requiredNonTraderFallbackTriggered(greedyFailure, minimumTargetCount)) {
                throw greedyFailure;
            }
            return completeC3BandPlacementWithRequiredFallback(
                    input,
                    usableCells,
                    usableAreaBlocks,
                    catalog,
                    placements,
                    satisfiedTraderOrdinals,
                    selected,
                    minimumTargetCount,
                    maximumTargetCount,
                    greedyFailure);
        }
    }

}
