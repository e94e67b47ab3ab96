package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    /**
     * The probe is per thread and optional. When none is installed, the fallback runs without
     * counting invocations or visited states.
     */
    private static final ThreadLocal<RequiredNonTraderFallbackProbe> REQUIRED_NONTRADER_FALLBACK_PROBE =
            new ThreadLocal<>();

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    /**
     * The probe belongs to the thread that created it. It may be closed once, on that thread, and
     * only while it is still the installed probe.
     */
    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        private void begin() {
            // Exact arithmetic throws on overflow instead of letting the counters wrap.
            invocations = Math.incrementExact(invocations);
        }

        private void complete(long additionalStates) {
            states = Math.addExact(states, additionalStates);
        }

        long invocations() {
            return invocations;
        }

        long states() {
            return states;
        }

        @Override
        public void close() {
            if (closed || Thread.currentThread() != owner
                    || REQUIRED_NONTRADER_FALLBACK_PROBE.get() != this) {
                throw new IllegalStateException("invalid required nontrader fallback probe close");
            }
            REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
            closed = true;
        }
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Coordinates are widened to long before Math.abs, so an extreme int coordinate cannot
            // stay negative and slip past the 30,000,000 border check.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                               RegionalSettlementPlan.Location location) {
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band always holds between 7 and 15 places.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    private static C3BandPlacement completeC3BandPlacementGreedy(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> traderOrdinals,
            List<C3Placement> traders,
            int minimumTargetCount,
            int maximumTargetCount
    ) {
        // Ordinals and traders are paired by index, so both lists must have the same length. A
        // repeated ordinal keeps only the later trader.
        LinkedHashMap<Integer, C3Placement> traderByOrdinal = new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            traderByOrdinal.put(traderOrdinals.get(index), traders.get(index));
        }
        // Every trader counts as occupied from the start, even those whose ordinal comes later, so
        // additional sites keep away from them too.
        ArrayList<C3Placement> occupied = new ArrayList<>(traderByOrdinal.values());
        ArrayList<C3Placement> ordered = new ArrayList<>(maximumTargetCount);
        C3Coverage coverage = null;
        for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
            C3Placement trader = traderByOrdinal.get(ordinal);
            if (trader != null) {
                ordered.add(trader);
            } else {
                C3Placement additional = chooseC3FarthestSite(
                        input,
                        cells,
                        occupied,
                        catalog.template(ordinal),
                        placements
                );
                ordered.add(additional);
                occupied.add(additional);
            }
            // Coverage is evaluated only once the minimum count is reached. The first prefix whose
            // farthest usable cell lies within 1500 blocks is accepted.
            if (ordered.size() >= minimumTargetCount) {
                coverage = c3Coverage(cells, ordered);
                if (coverage.maximumDistanceBlocks() <= 1500) {
                    return new C3BandPlacement(List.copyOf(ordered), coverage);
                }
            }
        }
        // Coverage is still null only when the loop never reached the minimum, that is, when the
        // minimum exceeds the maximum.
        coverage = Objects.requireNonNull(coverage, "C3 target band never reached its minimum");
        throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                coverage.maximumDistanceBlocks(),
                coverage.farthest(),
                usableArea,
                densityFailureDetail(
                        input,
                        maximumTargetCount,
                        ordered.size(),
                        coverage.farthest(),
                        usableArea,
                        15
                )
        );
    }

    static boolean requiredNonTraderFallbackTriggered(PlanningException failure, int minimumTargetCount) {
        Objects.requireNonNull(failure, "ordinary C3 greedy failure");
        return requiredNonTraderFallbackTriggered(
                failure.code(), failure.exactNonTraderFailureEvidence(), minimumTargetCount
        );
    }

    static boolean requiredNonTraderFallbackTriggered(
            FailureCode code, ExactNonTraderFailureEvidence evidence, int minimumTargetCount
    ) {
        Objects.requireNonNull(code, "ordinary C3 greedy failure code");
        // The fallback runs only when a required ordinal (below the minimum) failed certification
        // before any exact attempt, because every domain candidate was removed by the spatial
        // filter for envelope separation. If any candidate reached another stage or another
        // reason, the ordinary failure stands.
        return code == FailureCode.LOCAL_ENVELOPE_CERTIFICATION
                && evidence != null
                && evidence.ordinal() < minimumTargetCount
                && evidence.exactAttempts() == 0L
                && evidence.spatiallyFilteredCandidates() == evidence.domainCandidates()
                && evidence.stageCount(ExactPlacementFailureStage.SPATIAL_FILTER)
                        == evidence.domainCandidates()
                && evidence.reasonCount(ExactPlacementFailureReason.ENVELOPE_SEPARATION)
                        == evidence.domainCandidates();
    }

    static FailureCode requiredNonTraderFallbackFailureCode(
            RequiredNonTraderFallbackStatus status, boolean witnessedCompletePrefixWithInsufficientCoverage
    ) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        if (status == RequiredNonTraderFallbackStatus.SUCCESS) {
            throw new IllegalArgumentException("successful required fallback has no failure code");
        }
        boolean performanceBlocker = status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        // A density failure is reported only if some complete required prefix actually reached the
        // coverage check and fell short, and the search did not stop on work or memory limits.
        // Every other outcome is reported as local envelope certification.
        return witnessedCompletePrefixWithInsufficientCoverage && !performanceBlocker
                ? FailureCode.DENSITY_CAP_INSUFFICIENT
                : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
    }

    private static C3BandPlacement completeC3BandPlacementWithRequiredFallback(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<Integer> traderOrdinals,
            List<C3Placement> traders,
            int minimumTargetCount,
            int maximumTargetCount,
            PlanningException greedyFailure
    ) {
        LinkedHashMap<Integer, C3Placement> traderByOrdinal = new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            traderByOrdinal.put(traderOrdinals.get(index), traders.get(index));
        }
        // Example: with minimum 7 and traders at ordinals 0 and 3, the required non-trader
        // ordinals are 1, 2, 4, 5 and 6, so the count is 5. A trader ordinal at or beyond the
        // minimum makes this count too small, and the check below rejects it.
        int requiredNonTraderCount = minimumTargetCount - traderByOrdinal.size();
        int[] requiredOrdinals = new int[requiredNonTraderCount];
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] requiredTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[requiredNonTraderCount];
        int requiredIndex = 0;
        for (int ordinal = 0; ordinal < minimumTargetCount; ordinal++) {
            if (!traderByOrdinal.containsKey(ordinal)) {
                requiredOrdinals[requiredIndex] = ordinal;
                requiredTemplates[requiredIndex] = catalog.template(ordinal);
                requiredIndex++;
            }
        }
        if (requiredIndex != requiredNonTraderCount || requiredNonTraderCount < 1) {
            throw new IllegalStateException("invalid required C3 nontrader prefix");
        }
        RequiredNonTraderFallbackWorkBudget budget = placements.requiredNonTraderFallbackWorkBudget();
        C3Placement[] selectedNonTraders = new C3Placement[requiredNonTraderCount];
        // Sized for all traders plus every required non-trader. The array is refilled from index 0
        // on each ranking call, and only the first selectedCount entries are valid.
        LocalPlaceEnvelope.PlacedEnvelope[] rankingEnvelopes = new LocalPlaceEnvelope.PlacedEnvelope[
                Math.addExact(traders.size(), requiredNonTraderCount)
                ];
        // ORDINAL BINDING: prefix depth is compact, but canonical completion is by place ordinal.
        C3Placement[] requiredByOrdinal = new C3Placement[minimumTargetCount];
        for (Map.Entry<Integer, C3Placement> trader : traderByOrdinal.entrySet()) {
            if (trader.getKey() < minimumTargetCount) {
                requiredByOrdinal[trader.getKey()] = trader.getValue();
            }
        }
        // Single-element arrays let the search callbacks write results back, since lambdas can
        // capture only effectively final locals.
        C3BandPlacement[] accepted = new C3BandPlacement[1];
        PlanningException[] lastTerminalFailure = new PlanningException[1];
        PlanningException[] firstDensityFailure = new PlanningException[1];
        RequiredNonTraderFallbackProbe probe = REQUIRED_NONTRADER_FALLBACK_PROBE.get();
        // The probe receives only the states visited by this call. It is charged in the finally
        // block, so the count is kept even when the search throws.
        long statesBefore = budget.visitedStates();
        if (probe != null) {
            probe.begin();
        }
        RequiredNonTraderFallbackOutcome outcome;
        try {
            outcome = searchRequiredNonTraderFallback(
                requiredNonTraderCount,
                cells.size(),
                262144L,
                budget,
                (depth, selectedCandidates, work) -> {
                    // Ranking is rebuilt from scratch at each depth: traders first, then the
                    // non-traders chosen at shallower depths. Slots at or past the current depth
                    // are stale from earlier branches.
                    int selectedCount = 0;
                    for (C3Placement selectedTrader : traders) {
                        rankingEnvelopes[selectedCount++] = c3PlacedEnvelope(selectedTrader);
                    }
                    for (int earlier = 0; earlier < depth; earlier++) {
                        rankingEnvelopes[selectedCount++] = c3PlacedEnvelope(
                                Objects.requireNonNull(selectedNonTraders[earlier], "selected required C3 nontrader")
                        );
                    }
                    work.chargeRanking(cells.size(), selectedCount);
                    return c3FarthestCandidateOrder(
                            input,
                            cells,
                            rankingEnvelopes,
                            selectedCount,
                            placements.coarseAnchor(requiredOrdinals[depth]),
                            requiredOrdinals[depth]
                    );
                },
                (depth, candidateIndex, selectedCandidates, work) -> requiredNonTraderConflictMask(
                        cells.get(candidateIndex).point(),
                        requiredTemplates[depth],
                        traders,
                        selectedNonTraders,
                        depth,
                        placements,
                        work
                ),
                (depth, candidateIndex, selectedCandidates, work) -> {
                    // The fallback uses its own attempt path, which charges work against the same
                    // budget as the search.
                    PlacementAttempt attempt = placements.attemptForRequiredNonTraderFallback(
                            requiredTemplates[depth],
                            cells.get(candidateIndex),
                            work
                    );
                    // The slot is written even when the attempt fails (null). Later depths only
                    // read slots below their own depth, which were set on the current branch.
                    selectedNonTraders[depth] = attempt.placement();
                    return attempt.placement() != null;
                },
                (selectedCandidates, work) -> {
                    // Traders already sit in their ordinal slots, so only the non-trader picks are
                    // bound to their place ordinals before completion.
                    for (int depth = 0; depth < requiredNonTraderCount; depth++) {
                        requiredByOrdinal[requiredOrdinals[depth]] = Objects.requireNonNull(
                                selectedNonTraders[depth],
                                "required C3 nontrader terminal"
                        );
                    }
                    try {
                        accepted[0] = completeC3BandPlacementFromRequiredPrefix(
                                input,
                                cells,
                                usableArea,
                                catalog,
                                placements,
                                traderByOrdinal,
                                traders,
                                requiredByOrdinal,
                                minimumTargetCount,
                                maximumTargetCount,
                                work
                        );
                        return true;
                    } catch (PlanningException failure) {
                        // Performance-blocker failures are rethrown to abort the whole search. Any
                        // other terminal failure is recorded, and returning false lets the search
                        // try another prefix.
                        if (isPerformanceBlocker(failure.getMessage())) {
                            throw failure;
                        }
                        lastTerminalFailure[0] = failure;
                        // The first density failure is kept for reporting, while the last terminal
                        // failure is overwritten on each rejected prefix.
                        if (failure.code() == FailureCode.DENSITY_CAP_INSUFFICIENT
                                && firstDensityFailure[0] == null) {
                            firstDensityFailure[0] = failure;
                        }
                        return false;
                    }
                }
                );
        } finally {
            if (probe != null) {
                probe.complete(Math.subtractExact(budget.visitedStates(), statesBefore));
            }
        }
        if (outcome.status() == RequiredNonTraderFallbackStatus.SUCCESS) {
            return Objects.requireNonNull(
                    accepted[0], "successful required C3 fallback has no terminal result"
            );
        }
        boolean performanceBlocker = outcome.status() == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || outcome.status() == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        String detail = (performanceBlocker ? "PERFORMANCE_BLOCKER:" : "")
                + "C3_REQUIRED_NONTRADER_FALLBACK_" + outcome.status().name()
                + ":seed=" + input.worldSeed() + ";zone=" + input.zone().serializedName()
                + ";minimum=" + minimumTargetCount
                + ";candidates=" + cells.size()
                + ";stats=" + outcome.detail()
                + ";greedy_failure=" + greedyFailure.getMessage()
                + (lastTerminalFailure[0] == null
                   ? ""
                   : ";last_terminal_failure=" + lastTerminalFailure[0].getMessage());
        FailureCode failureCode = requiredNonTraderFallbackFailureCode(
                outcome.status(), firstDensityFailure[0] != null
        );
        // The density failure carries the distance, point and area from the first density failure,
        // not from the last.
        if (failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT) {
            PlanningException density = firstDensityFailure[0];
            throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                    density.maximumUnservedDistanceBlocks(),
                    density.farthestUnservedPoint().orElse(null),
                    density.usableAreaBlocks(),
                    detail + ";first_density_failure=" + density.getMessage());
        }
        boolean completeRequiredNonTraderAuthorityExhausted =
                completeRequiredNonTraderAuthorityExhausted(
                    outcome.status(), lastTerminalFailure[0] != null
                );
        // Non-density failures carry -1 and null for distance, point and area, since no coverage
        // figure applies.
        throw new PlanningException(
                failureCode,
                -1,
                null,
                -1L,
                detail,
                null,
                false,
                completeRequiredNonTraderAuthorityExhausted
        );
    }

    // Long.MIN_VALUE marks a hard conflict with a trader; otherwise bit i marks a conflict with earlier depth i.
    private static long requiredNonTraderConflictMask(
            RegionalSettlementPlan.Point point,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            List<C3Placement> traders,
            C3Placement[] selectedNonTraders,
            int depth,
            PlacementContext placements,
            RequiredNonTraderFallbackWorkBudget budget
    ) {
        // Trader conflicts are checked first and end the test at once. Non-traders must keep 96
        // blocks from every placement, and each separation test costs one unit of work.
        for (C3Placement trader : traders) {
            budget.chargeWork(1L);
            if (!placements.separatedAtLeast(template, point, trader.template(), trader.location().center(), 96)) {
                return Long.MIN_VALUE;
            }
        }
        long conflictMask = 0L;
        for (int earlier = 0; earlier < depth; earlier++) {
            C3Placement selected = Objects.requireNonNull(
                    selectedNonTraders[earlier], "earlier required C3 nontrader"
            );
            budget.chargeWork(1L);
            if (!placements.separatedAtLeast(
                    template, point, selected.template(), selected.location().center(), 96
            )) {
                conflictMask |= 1L << earlier;
            }
        }
        return conflictMask;
    }

    private static C3BandPlacement completeC3BandPlacementFromRequiredPrefix(
            ZoneGrid input,
            List<UsableCell> cells,
            long usableArea,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            Map<Integer, C3Placement> traderByOrdinal,
            List<C3Placement> traders,
            C3Placement[] requiredByOrdinal,
            int minimumTargetCount,
            int maximumTargetCount,
            RequiredNonTraderFallbackWorkBudget budget
    ) {
        // Traders are occupied from the start, including those with ordinals beyond the minimum.
        // Required non-traders are added separately so no trader appears twice.
        ArrayList<C3Placement> occupied = new ArrayList<>(traders);
        ArrayList<C3Placement> ordered = new ArrayList<>(maximumTargetCount);
        for (int ordinal = 0; ordinal < minimumTargetCount; ordinal++) {
            C3Placement placement = Objects.requireNonNull(
                    requiredByOrdinal[ordinal], "complete required C3 prefix"
            );
            ordered.add(placement);
            if (!traderByOrdinal.containsKey(ordinal)) {
                occupied.add(placement);
            }
        }
        // The minimum prefix is checked for coverage before any optional place is added, so a
        // sufficient prefix is never extended.
        budget.chargeCoverage(cells.size(), ordered.size());
        C3Coverage coverage = c3Coverage(cells, ordered);
        if (coverage.maximumDistanceBlocks() <= 1500) {
            return new C3BandPlacement(List.copyOf(ordered), coverage);
        }
        for (int ordinal = minimumTargetCount; ordinal < maximumTargetCount; ordinal++) {
            C3Placement trader = traderByOrdinal.get(ordinal);
            if (trader != null) {
                ordered.add(trader);
            } else {
                C3Placement additional = chooseC3FarthestSite(
                        input,
                        cells,
                        occupied,
                        catalog.template(ordinal),
                        placements,
                        budget
                );
                ordered.add(additional);
                occupied.add(additional);
            }
            budget.chargeCoverage(cells.size(), ordered.size());
            coverage = c3Coverage(cells, ordered);
            if (coverage.maximumDistanceBlocks() <= 1500) {
                return new C3BandPlacement(List.copyOf(ordered), coverage);
            }
        }
        throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                coverage.maximumDistanceBlocks(),
                coverage.farthest(),
                usableArea,
                densityFailureDetail(
                        input,
                        maximumTargetCount,
                        ordered.size(),
                        coverage.farthest(),
                        usableArea,
                        15
                )
        );
    }

    /**
     * Reports only the cache hits since the last report and advances the cursor. Example: the
     * cursor is at 10 and the context shows 14, so 4 hits are reported and the cursor becomes 14.
     */
    private static <R> C3TraderCombinationSearch.Validation<R> rejectedTraderCombinationValidation(
            PlacementContext placements, long[] reportedCacheHits, String reason
    ) {
        long now = placements.cacheHits();
        long hits = now - reportedCacheHits[0];
        reportedCacheHits[0] = now;
        return C3TraderCombinationSearch.Validation.rejected(reason, hits);
    }

    private static List<C3TraderCombinationSearch.Candidate<UsableCell>> exactTraderCandidates(
            ZoneGrid input,
            List<UsableCell> cells,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements
    ) {
        int ordinal = template.identity().ordinal();
        ArrayList<C3TraderCombinationSearch.Candidate<UsableCell>> candidates = new ArrayList<>(cells.size());
        for (UsableCell cell : cells) {
            if (!placements.availableForTraderGraph(template, cell.point())) {
                continue;
            }
            // Surface preflight is applied here only when the catalog enables it and has no fine
            // candidate authority.
            if (catalog.exactSurfacePreflight()
                    && catalog.fineCandidateAuthority() == null
                    && !placements.exactLocalEnvelopeSurfacePreflightClear(template, cell.point())) {
                continue;
            }
            // Rank fields are given as squared distance to the coarse anchor, then the negated
            // suitability (so higher suitability gives a smaller value), then the tie value, then
            // x and z.
            candidates.add(new C3TraderCombinationSearch.Candidate<>(
                    exactTraderCandidateId(input, template, cell.point()),
                    new C3TraderCombinationSearch.StableRank(
                            cell.point().squaredDistance(catalog.coarseAnchor(ordinal)),
                            -cell.suitabilityScore(),
                            tie(input, cell.point(), ordinal),
                            cell.point().x(),
                            cell.point().z()
                    ),
                    cell
            ));
        }
        return List.copyOf(candidates);
    }

    private static String exactTraderCandidateId(
            ZoneGrid input,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point point
    ) {
        // Example id: seed, zone, ordinal 2 and cell 100,-40 give
        // "c3-exact|<seed>|<zone>|2|100,-40|<template hash>", so the same cell under another
        // template hash yields a distinct id.
        return "c3-exact|" + input.worldSeed() + "|" + input.zone().serializedName()
                + "|" + template.identity().ordinal()
                + "|" + point.x() + "," + point.z()
                + "|" + template.evidence().templateHash();
    }

    private static boolean exactTraderCompatible(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate firstTemplate,
            UsableCell first,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate secondTemplate,
            UsableCell second
    ) {
        // Two traders on the same point are never compatible. Distinct points must keep 1000
        // blocks of separation, far more than the 96 used between non-traders.
        return !first.point().equals(second.point())
                && placements.separatedAtLeast(
                firstTemplate,
                first.point(),
                secondTemplate,
                second.point(),
                1000
        );
    }

    private static void exactSingleTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.PrimitiveRank target
    ) {
        // A single-trader combination ranks by its own coarse distance and negated suitability.
        // The remaining rank slots are zero.
        long totalCoarseSquared = Math.addExact(0L, first.rank().primary());
        long suitability = Math.subtractExact(0L, first.value().suitabilityScore());
        target.set(totalCoarseSquared, 0L, 0L, suitability, 0L);
    }
}
