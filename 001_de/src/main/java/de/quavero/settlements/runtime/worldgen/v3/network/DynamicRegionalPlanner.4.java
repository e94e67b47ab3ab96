package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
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

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs matters. Math.abs(Integer.MIN_VALUE) stays negative
            // and would pass the border check.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location
    ) {
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private record C3BandPlacement(
            List<C3Placement> ordered,
            C3Coverage coverage
    ) {
        private C3BandPlacement {
            // The list is copied, so later changes to the caller's list cannot alter the
            // placement. A complete band holds 7 to 15 placements.
            ordered = List.copyOf(ordered);
            coverage = Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7
                    || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    private static LocationSelection selectLazyC3LocationsInBand(
            ZoneGrid input,
            C3PlanningSession session,
            List<UsableCell> coverageCells,
            long usableArea,
            int minimumTargetCount,
            int maximumTargetCount
    ) {
        var continuation = Objects.requireNonNull(
                session.lazyContinuation, "C3 lazy continuation");
        // The start time is taken once, before the retry loop, so the elapsed time given to the
        // trader evidence includes every repeated band search.
        long startedNanos = System.nanoTime();
        C3LocalPlaceCatalog.LazyResolvedSelection resolved;
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts;
        // Repeat the band search until no receipt predates a routing authority change.
        while (true) {
            // This catches a routing authority change since the last accepted selection before
            // searching again. Skipping it would let the continuation resume on outdated state.
            long currentRevision = session.routingGrid.routingAuthorityRevision();
            if (currentRevision != session.lazyRoutingAuthorityRevision) {
                continuation.routingAuthorityChanged();
                session.lazyRoutingAuthorityRevision = currentRevision;
                session.lazyTraderSelectionEvidence = null;
            }
            try {
                resolved = continuation.searchBand(minimumTargetCount, maximumTargetCount);
            } catch (LazyC3CandidateSearch.CompleteSearchExhaustedException exhausted) {
                // Exhaustion is reported as insufficient density, with both trailing flags set. An
                // unknown outcome below is reported as a certification failure, with both flags
                // cleared.
                throw new PlanningException(
                        FailureCode.DENSITY_CAP_INSUFFICIENT, -1, null, usableArea,
                        "C3_LAZY_BAND_EXHAUSTED:seed=" + input.worldSeed()
                                + ";zone=" + input.zone().serializedName()
                                + ";minimum=" + minimumTargetCount
                                + ";maximum=" + maximumTargetCount
                                + ";detail=" + exhausted.getMessage(),
                        null, true, true);
            } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
                var diagnostics = continuation.diagnostics();
                throw new PlanningException(
                        FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, null, usableArea,
                        "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + input.worldSeed()
                                + ";zone=" + input.zone().serializedName()
                                + ";minimum=" + minimumTargetCount
                                + ";maximum=" + maximumTargetCount
                                + ";detail=" + unknown.getMessage()
                                + ";diagnostics=" + diagnostics,
                        null, false, false);
            }
            receipts = resolved.receipts();
            long resolvedRevision = session.routingGrid.routingAuthorityRevision();
            // The revision is read again after the search. If any receipt was issued under a
            // different routing authority revision, the whole band search is repeated, so the
            // returned receipts always share the revision seen at the end.
            boolean staleReceipt = receipts.stream().anyMatch(
                    receipt -> receipt.routingAuthorityRevision() != resolvedRevision);
            if (!staleReceipt) {
                break;
            }
            // This is the same reset as before the search. The continuation is told about the
            // change and cached trader evidence is dropped, so the next pass cannot reuse either.
            continuation.routingAuthorityChanged();
            session.lazyRoutingAuthorityRevision = resolvedRevision;
            session.lazyTraderSelectionEvidence = null;
        }
        ArrayList<C3Placement> placements =
                new ArrayList<>(resolved.targetCount());
        // Receipts are indexed by the same ordinal as the resolved placements, so both lists must
        // line up position for position.
        for (int ordinal = 0; ordinal < resolved.targetCount(); ordinal++) {
            placements.add(lazyC3Placement(
                    input, resolved.placements().get(ordinal), receipts.get(ordinal)));
        }
        C3Coverage coverage = c3Coverage(coverageCells, placements);
        // A terminal placement set whose farthest coverage cell is more than 1500 blocks away is
        // treated as an internal inconsistency, not as a planning failure.
        if (coverage.maximumDistanceBlocks()
                > 1500) {
            throw new IllegalStateException(
                    "C3 lazy terminal coverage escaped its complete authority");
        }
        TraderCombinationSelectionEvidence evidence;
        try {
            evidence = lazyTraderSelectionEvidence(
                    input, session.regionalPlanVersion, continuation, placements,
                    System.nanoTime() - startedNanos);
        } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
            // The pending selection is invalidated before the failure propagates, so the
            // continuation does not keep a selection that has no trader evidence.
            continuation.invalidateSelection();
            throw new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, null, usableArea,
                    "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + input.worldSeed()
                            + ";zone=" + input.zone().serializedName()
                            + ";minimum=" + minimumTargetCount
                            + ";maximum=" + maximumTargetCount
                            + ";detail=" + unknown.getMessage(),
                    null, false, false);
        }
        var diagnostics = continuation.diagnostics();
        LocationSelection selection = lazyC3LocationSelection(
                input, coverageCells, usableArea, placements, coverage, diagnostics,
                session.lazyTargetedReplans);
        // The selection is accepted into the session only after every check and conversion above
        // has passed. Any earlier throw leaves the session's accepted state untouched.
        session.acceptLazySelection(resolved, evidence);
        return selection;
    }

    private static LocationSelection lazyC3LocationSelection(
            ZoneGrid input,
            List<UsableCell> coverageCells,
            long usableArea,
            List<C3Placement> selected,
            C3Coverage coverage,
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics,
            int targetedReplans
    ) {
        // Every exact call must end as exactly one seal or one of the three reject kinds. The sum
        // is checked against the physical call count, and addExact throws rather than wrapping.
        long exactAttempts = Math.addExact(
                Math.addExact(diagnostics.acceptedSeals(), diagnostics.exactLocationRejects()),
                Math.addExact(diagnostics.gatewayRejects(), diagnostics.nativeEnvelopeRejects()));
        if (!diagnostics.selectionPresent()
                || exactAttempts != diagnostics.search().exactCalls()) {
            throw new IllegalStateException(
                    "C3 lazy selection diagnostics differ from physical exact search");
        }
        return new LocationSelection(selected.stream()
                .map(C3Placement::location).toList(), usableArea,
                coverage.maximumDistanceBlocks(), input.cells().size(),
                coverageCells.size(), Math.toIntExact(exactAttempts),
                targetedReplans, Math.toIntExact(diagnostics.coverageDistanceChecks()),
                Math.incrementExact(targetedReplans),
                Math.toIntExact(diagnostics.acceptedSeals()),
                Math.toIntExact(diagnostics.exactLocationRejects()),
                Math.toIntExact(diagnostics.gatewayRejects()),
                Math.toIntExact(diagnostics.nativeEnvelopeRejects()));
    }

    private static C3Placement lazyC3Placement(
            ZoneGrid input,
            C3LocalPlaceCatalog.LazyResolvedPlacement placement,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt
    ) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = placement.template();
        UsableCell candidate = placement.candidate();
        int ordinal = placement.ordinal();
        // A placement is used only if its receipt was accepted and matches the zone, ordinal,
        // template hash and candidate point. A receipt for another slot would otherwise silently
        // supply the anchor and gateway heights.
        if (!receipt.accepted() || !receipt.matches(
                input.zone(), ordinal, template.evidence().templateHash(), candidate.point())) {
            throw new IllegalStateException(
                    "C3 lazy placement differs from its terminal exact receipt");
        }
        C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
        RegionalRouteAnchor routeAnchor = new RegionalRouteAnchor(
                receipt.gatewayPoint(), receipt.gatewaySample().surfaceY());
        var location = new RegionalSettlementPlan.Location(
                identity.locationId(), candidate.point(), receipt.anchorSample().surfaceY(),
                identity.role().envelopeRadiusBlocks(), candidate.inlandClearanceBlocks(),
                identity.role(), identity.traderRole(), identity.plotCount(),
                template.evidence(), template.gateway(), routeAnchor,
                template.envelope(), receipt.certificate());
        return new C3Placement(template, location);
    }

    private static TraderCombinationSelectionEvidence lazyTraderSelectionEvidence(
            ZoneGrid input,
            int planVersion,
            C3LocalPlaceCatalog.LazyContinuation continuation,
            List<C3Placement> placements,
            long elapsedNanos
    ) {
        int targetCount = placements.size();
        List<Integer> traderOrdinals = C3RegionalRoleSchedule.totalTraderOrdinals(
                planVersion, input.zone(), targetCount);
        ArrayList<String> selectedIds = new ArrayList<>(traderOrdinals.size());
        ArrayList<Integer> candidateCounts = new ArrayList<>(traderOrdinals.size());
        long possibleCombinations = 1L;
        long fullGraphCandidates = 0L;
        for (int ordinal : traderOrdinals) {
            C3Placement placement = placements.get(ordinal);
            selectedIds.add(exactTraderCandidateId(
                    input, placement.template(), placement.location().center()));
            int candidates = continuation.logicalCandidateCount(ordinal);
            // Every trader ordinal needs at least one logical candidate. This also keeps the
            // combination product above zero.
            if (candidates < 1) {
                throw new IllegalStateException(
                        "C3 lazy selected trader has an empty logical authority");
            }
            candidateCounts.add(candidates);
            // The candidate total throws on overflow, while the combination product below
            // saturates at Long.MAX_VALUE.
            fullGraphCandidates = Math.addExact(fullGraphCandidates, candidates);
            possibleCombinations = saturatingDiagnosticProduct(
                    possibleCombinations, candidates);
        }
        var search = continuation.diagnostics().search();
        // Proposals can exceed the number of distinct combinations, so the checked count is capped
        // at the saturated product.
        long exactChecked = Math.min(search.terminalProposals(), possibleCombinations);
        var diagnostics = new TraderCombinationSearchDiagnostics(
                List.of(), traderOrdinals.size(), candidateCounts,
                fullGraphCandidates, 0L, 0L,
                possibleCombinations, possibleCombinations, 0L, exactChecked,
                search.cacheHits(), false, true, false,
                elapsedNanos, -1L, "none");
        return new TraderCombinationSelectionEvidence(
                input.worldSeed(), input.zone(), targetCount,
                traderOrdinals.size(), selectedIds,
                C3TraderCombinationSearch.selectionFingerprint(selectedIds), diagnostics);
    }

    /**
     * This is a non-negative product that clamps instead of overflowing. For example, 3 and 4 give
     * 12, any zero factor gives 0, and 2^62 with 4 gives Long.MAX_VALUE.
     */
    static long saturatingDiagnosticProduct(long left, long right) {
        if (left < 0L || right < 0L) {
            throw new IllegalArgumentException("diagnostic factors must be non-negative");
        }
        if (left == 0L || right == 0L) {
            return 0L;
        }
        // Dividing MAX_VALUE by right tests for overflow without multiplying. For example, with
        // right = 4, any left above 2305843009213693951 saturates.
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static LocationSelection selectFineC3LocationsInBand(
            ZoneGrid input,
            C3LocalPlaceCatalog catalog,
            PlacementContext placements,
            List<UsableCell> coverageCells,
            long usableArea,
            int minimumTargetCount,
            int maximumTargetCount
    ) {
        int arity = C3RegionalRoleSchedule.traderCount(minimumTargetCount);
        // One band may not span two trader counts. The search and the trader evidence assume a
        // single arity.
        if (maximumTargetCount < minimumTargetCount
                || C3RegionalRoleSchedule.traderCount(maximumTargetCount) != arity) {
            throw new IllegalArgumentException("C3 target band must have one trader arity");
        }
        FineCspProductionSearch search = placements.fineCspSearch(
                coverageCells, usableArea, minimumTargetCount, maximumTargetCount);
        C3BandPlacement selected = search.search();
        // A null result means the search ran out. The search itself builds the failure to throw.
        if (selected == null) {
            throw search.exhaustedFailure();
        }
        // The trader combination is recorded before the location selection is built from the same
        // ordered placements.
        placements.recordTraderCombinationSelection(
                search.selectionEvidence(selected.ordered().size()), selected.ordered());
        return c3LocationSelection(
                input, coverageCells, usableArea, selected.ordered(),
                selected.coverage(), placements);
    }

    static boolean searchFineCartesianProduct(int[][] candidateOrders, FineCartesianVisitor visitor) {
        // This overload has no practical work bound.
        return searchFineCartesianProduct(candidateOrders, Long.MAX_VALUE, visitor);
    }

    static boolean searchFineCartesianProduct(
            int[][] candidateOrders, long maximumPrefixStates, FineCartesianVisitor visitor) {
        Objects.requireNonNull(candidateOrders, "C3 fine Cartesian candidate orders");
        Objects.requireNonNull(visitor, "C3 fine Cartesian visitor");
        if (maximumPrefixStates < 1) {
            throw new IllegalArgumentException("C3 fine Cartesian work bound must be positive");
        }
        for (int[] candidates : candidateOrders) {
            if (candidates == null || candidates.length == 0) {
                throw new IllegalArgumentException("C3 fine Cartesian partition must be non-empty");
            }
        }
        return searchFineCartesianProduct(candidateOrders, 0, maximumPrefixStates,
                new long[1], visitor);
    }

    private static boolean searchFineCartesianProduct(
            int[][] candidateOrders, int group, long maximumPrefixStates,
            long[] visitedPrefixStates, FineCartesianVisitor visitor) {
        // With zero groups, complete is called once immediately. Empty groups are rejected up
        // front, so they never reach this point.
        if (group == candidateOrders.length) {
            return visitor.complete();
        }
        // The counter is shared through a one-element array across all recursion levels. It counts
        // every candidate tried, including those enter rejects, and is checked before enter.
        for (int candidate : candidateOrders[group]) {
            visitedPrefixStates[0] += 1L;
            if (visitedPrefixStates[0] > maximumPrefixStates) {
                throw new PlanningException(
                        FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                        "C3_FINE_EXACT_PERFORMANCE_BLOCKER:prefix_states="
                                + visitedPrefixStates[0] + ";bound=" + maximumPrefixStates);
            }
            if (!visitor.enter(group, candidate)) {
                continue;
            }
            if (searchFineCartesianProduct(candidateOrders, group + 1, maximumPrefixStates,
                    visitedPrefixStates, visitor)) {
                // On success the recursion unwinds without calling leave, so the visitor still
                // holds the complete assignment.
                return true;
            }
            visitor.leave(group, candidate);
        }
        return false;
    }

    interface FineCspShellSource {
        /**
         * By default the stage is ignored and the plain nextShell is used.
         */
        default FineCspShellCursor stageNextShell(int depth, int shellIndex,
                                                  int[] selectedCandidates, int selectedDepth, int maximumSize,
                                                  FineCspShellStage stage, FineCspWorkCharger work) {
            return nextShell(depth, shellIndex, selectedCandidates,
                    selectedDepth, maximumSize, work);
        }

        /**
         * Sources that do not override this refuse a prepared-prefix handoff.
         */
        default FineCspShellCursor stageNextShellAfterPreparedForward(int depth, int shellIndex,
                int[] selectedCandidates, int selectedDepth, int maximumSize, FineCspShellStage stage,
                FineCspWorkCharger work) {
            throw new IllegalStateException(
                    "C3 fine shell source cannot consume a prepared-prefix handoff");
        }

        default FineCspShellCursor nextShell(
                int depth, int shellIndex, int[] selectedCandidates,
                int selectedDepth, int maximumSize, FineCspWorkCharger work) {
            // The default returns the requested shell with no skipped shells and no staged count.
            return new FineCspShellCursor(shellIndex, 0);
        }

        default int shellSize(
                int depth, int shellIndex, int[] selectedCandidates,
                int selectedDepth, int maximumSize, FineCspWorkCharger work) {
            // The default treats every shell as holding the full maximumSize.
            return maximumSize;
        }

        int loadShell(int group, int physicalShellIndex, int[] primaryValuesByGroup,
                      int selectedSize, int[] destination, int[] validValueMask,
                      long[] failedValueConflicts, int valueCount, int limit, FineCspWorkCharger work);
    }

    /**
     * A shellIndex of -1 means no shell, and a stagedCount of -1 means nothing was staged. A
     * missing shell can never carry a staged count.
     */
    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        /**
         * This two-argument form always yields an unstaged cursor.
         */
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                    || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    interface FineCspShellStage {
        void append(int candidate, int inheritedRank, int adjacentTotal);

        int size();

        int candidate(int index);

        void rank(int index, int inheritedRank, long edgeKey);
    }

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String stage);
    }

    @FunctionalInterface
    interface FineCspSelectedPairAllowed {
        boolean allowed(int firstGroup, int secondGroup);
    }

    record FineCspResumeCause(int affectedDepth, long conflictMask) {
        FineCspResumeCause {
            // The mask may only name decisions before affectedDepth. For example, affectedDepth 3
            // allows bits within 0b111. Capping the depth at 62 keeps 1L << affectedDepth clear of
            // the sign bit.
            if (affectedDepth < 1 || affectedDepth > 62 || conflictMask <= 0L
                    || (conflictMask & ~((1L << affectedDepth) - 1L)) != 0L) {
                throw new IllegalArgumentException("invalid C3 fine CSP resume cause");
            }
        }
    }

    /**
     * Charges one work unit for every pair inspected. Returns the smallest later decision that
     * conflicts with an earlier one, together with the mask of the earlier decisions it
     * conflicts with, or null when every pair is allowed.
     */
    static FineCspResumeCause earliestInvalidSelectedPair(
            int selectedGroups,
            FineCspSelectedPairAllowed allowed,
            FineCspWorkCharger work
    ) {
        // Every pair is charged, with no early exit, so n decisions cost n(n-1)/2 units, for
        // example 1891 for 62. The pair order is fixed, so the result is deterministic.
        if (selectedGroups < 2 || selectedGroups > 62) {
            throw new IllegalArgumentException("C3 fine CSP selected pair scan needs 2..62 decisions");
        }
        Objects.requireNonNull(allowed, "C3 fine CSP selected pair authority");
        Objects.requireNonNull(work, "C3 fine CSP selected pair work authority");
        int affected = -1;
        long conflict = 0L;
        for (int first = 0; first < selectedGroups; first++) {
            for (int second = first + 1; second < selectedGroups; second++) {
                work.reserve(1L, "broad_cut_pair_cursor");
                if (allowed.allowed(first, second)) {
                    continue;
                }
                // A smaller conflicting later index replaces the current cause, and an equal one
                // adds another earlier bit. For example, if (0,3), (1,2) and (2,3) are disallowed,
                // the result is depth 2 with mask 0b10.
                if (affected < 0 || second < affected) {
                    affected = second;
                    conflict = 1L << first;
                } else if (second == affected) {
                    conflict |= 1L << first;
                }
            }
        }
        return affected < 0 ? null : new FineCspResumeCause(affected, conflict);
    }

    static long reachabilityComponentConflictMask(
            int candidateComponent, int representativeComponent, int selectedGroups) {
        if (selectedGroups < 1 || selectedGroups > 62) {
            throw new IllegalArgumentException("C3 fine component conflict needs 1..62 selected decisions");
        }
        // A negative label counts as unknown and never conflicts. A known mismatch always reports
        // bit 0, and selectedGroups is only range-checked.
        return candidateComponent >= 0 && representativeComponent >= 0
                && candidateComponent != representativeComponent ? 1L : 0L;
    }

    /**
     * The generation must be at least 1, so a valid key is never 0L. For example, generation 2
     * with label 5 gives 0x0000000200000005.
     */
    static long reachabilityComponentKey(int treeGeneration, int component) {
        if (treeGeneration < 1 || component < 0) {
            throw new IllegalArgumentException(
                    "C3 fine reachability handoff needs a positive generation and label");
        }
        // Generation in the high 32 bits, component label in the low 32 bits.
        return (((long) treeGeneration) << 32) | Integer.toUnsignedLong(component);
    }

    static boolean reachabilityComponentHandoffKnown(
            long preparedComponentKey, int treeGeneration, int candidateComponent) {
        // A zero key means no prepared handoff. The handoff is usable only when the key's
        // generation equals the current tree generation and both labels are non-negative.
        return preparedComponentKey != 0L
                && treeGeneration > 0
                && (int) (preparedComponentKey >>> 32) == treeGeneration
                && (int) preparedComponentKey >= 0
                && candidateComponent >= 0;
    }

    /**
     * Charges one work unit when both component labels are known, then compares them.
     */
    static long reachabilityComponentConflictMask(
            int candidateComponent, int representativeComponent, int selectedGroups,
            FineCspWorkCharger work) {
        Objects.requireNonNull(work, "C3 fine component work authority");
        // Work is charged only for the case where a comparison actually happens, matching the
        // two-known-labels condition in the overload above.
        if (candidateComponent >= 0 && representativeComponent >= 0) {
            work.reserve(1L, "reachability_component_compare");
        }
        return reachabilityComponentConflictMask(
                candidateComponent, representativeComponent, selectedGroups);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            // An accepted value always has a zero mask. acceptedValue returns one shared instance.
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

    interface FineCartesianVisitor {
        /**
         * Applies one assignment. When this returns false the search does not call
         * {@code leave} for it.
         */
        boolean enter(int group, int candidate);

        boolean complete();

        void leave(int group, int candidate);
    }

}
