package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    private enum C3PlanningMode { ORDINARY, FINE, LAZY }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        /**
         * A blank location id is rejected as well as a null one.
         */
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank())
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    static final class C3PlanningSession implements AutoCloseable {
        private final ZoneGrid input;
        private C3LocalPlaceCatalog catalog;
        private final List<UsableCell> frozenUsableCells;
        private final long frozenUsableArea;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private final C3PlanningMode planningMode;
        private final int regionalPlanVersion;
        private final int zonalCapacity;
        private final C3LocalPlaceCatalog.LazyContinuation lazyContinuation;
        private PlacementContext finalPlacements;
        private PlacementContext minimumPlacements;
        private LocationSelection minimumSelection;
        /**
         * -1 marks a minimum that has not yet been discovered.
         */
        private int minimumLocationCount = -1;
        /**
         * -1 marks a target that has not yet been frozen; routing requires a frozen target.
         */
        private int frozenLocationCount = -1;
        private RouteAttemptContext routeAttempts;
        private int routeCombinationReplans;
        private RegionalSettlementPlan currentPlan;
        private boolean currentPlanComplete;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private LocationSelection pendingMinimumSelection;
        private LocationSelection boundTargetSelection;
        private TraderCombinationSelectionEvidence lazyTraderSelectionEvidence;
        private int lazyTargetedReplans;
        private long lazyRoutingAuthorityRevision;
        private String lazyLastFailure = "none";

        private RegionalSettlementPlan plan(boolean completeRouting) {
            // A cached plan is reused; a request for complete routing is delegated instead of
            // reselecting locations.
            if (currentPlan != null) return completeRouting ? completeRouting() : currentPlan;
            // Non-capacity modes discover the minimum here and freeze the target to it on the
            // first call.
            requireTargetBoundBeforeSearch();
            // Each pass selects, routes and either returns the plan or learns from a route
            // failure; every other path throws.
            while (true) {
                LocationSelection selection;
                try {
                    if (usesCapacityObjective()) {
                        selection = resolveBoundTargetSelection();
                    } else if (pendingMinimumSelection != null) {
                        // Outside lazy mode a pending minimum may only be replayed through the
                        // very placement context that produced it, which freezeTargetLocationCount
                        // guarantees by aliasing finalPlacements to minimumPlacements.
                        if (!usesLazyContinuation() && finalPlacements != minimumPlacements)
                            throw new IllegalStateException(
                                    "C3 fine minimum lost its incremental placement context");
                        // The pending minimum is consumed once, so a retry after a learned failure
                        // selects afresh.
                        selection = pendingMinimumSelection;
                        pendingMinimumSelection = null;
                    } else {
                        selection = selectC3Locations(input, catalog(), finalPlacements, this,
                                frozenUsableCells, frozenUsableArea, frozenLocationCount);
                    }
                } catch (PlanningException targetFailure) {
                    // Rethrow with the frozen target's identity in the diagnostic message.
                    throw new PlanningException(targetFailure.code(),
                            targetFailure.maximumUnservedDistanceBlocks(),
                            targetFailure.farthestUnservedPoint().orElse(null), frozenUsableArea,
                            "C3_FLEET_DENSITY_TARGET_UNPLACEABLE:seed=" + input.worldSeed()
                                    + ";zone=" + input.zone().serializedName()
                                    + ";minimum_locations=" + minimumLocationCount
                                    + ";target_locations=" + frozenLocationCount
                                    + ";usable_area_blocks=" + frozenUsableArea
                                    + ";candidate_budget=15;cause=" + targetFailure.getMessage(),
                            targetFailure.exactNonTraderFailureEvidence(),
                            targetFailure.completeOrdinaryAuthorityExhausted(),
                            targetFailure.completeRequiredNonTraderAuthorityExhausted());
                }
                try {
                    RegionalSettlementPlan.RegionalRoadGraph regionalRoadGraph = roadGraph(input,
                            activeRoutingGrid(), selection.locations(), true, Objects.requireNonNull(routeAttempts),
                            completeRouting);
                    currentPlan = new RegionalSettlementPlan(regionalPlanVersion, input.worldSeed(),
                            input.zone(), input.gridStepBlocks(), selection.usableAreaBlocks(),
                            zonalCapacity,
                            selection.locations(), regionalRoadGraph,
                            selection.maximumUnservedDistanceBlocks(),
                            new RegionalSettlementPlan.PlanningDiagnostics(0, 0, 0, 0, 0,
                                    selection.candidateCells(), selection.usableConnectedCells(),
                                    selection.exactLocalEnvelopeSealAttempts(),
                                    selection.targetedLocalReplans(),
                                    selection.exactEnvelopeDistanceChecks(),
                                    selection.localPlanProposals(),
                                    selection.acceptedLocalEnvelopeSeals(),
                                    selection.rejectedExactLocationCandidates(),
                                    selection.rejectedGatewayCandidates(),
                                    selection.rejectedNativeEnvelopeCandidates()));
                    // Records whether the cached plan was built with complete routing.
                    currentPlanComplete = completeRouting;
                    return currentPlan;
                } catch (RequiredRouteFailure rejected) {
                    // A changed endpoint authority is recoverable: the endpoint is rejected and
                    // the loop selects and routes again. Only a refused rejection ends planning.
                    if (rejected.reason() == RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED) {
                        if (!rejectChangedRoutingEndpoint(rejected, selection.locations())) {
                            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                                    -1, activeLastFailure());
                        }
                        routeCombinationReplans++;
                        continue;
                    }
                    // Exhausting the routing work budget is terminal and is never retried.
                    if (rejected.reason() == RequiredRouteFailureReason.WORK_LIMIT)
                        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                                "C3_REQUIRED_ROUTE_WORK_LIMIT:seed=" + input.worldSeed()
                                        + ";zone=" + input.zone().serializedName()
                                        + ";route=" + rejected.fromId() + "->" + rejected.toId()
                                        + ";attempt=" + (routeCombinationReplans + 1)
                                        + ";searches=" + routeAttempts.searches()
                                        + ";fast_threshold=" + routeAttempts.nominalExactBudget()
                                        + ";expansions=" + routeAttempts.totalExpansions() + "/"
                                        + routeAttempts.expansionBudget()
                                        + ";reason=" + rejected.reason()
                                        + activeRouteLearningTelemetry());
                    // Any other failure, such as a disconnected graph, is handed to whichever
                    // component owns the selection so the next pass avoids it. A failure it cannot
                    // learn from ends planning.
                    boolean routeLearned = usesLazyContinuation()
                            ? rejectLazyRequiredRoute(rejected, selection.locations())
                            : Objects.requireNonNull(finalPlacements).rejectRequiredRoute(rejected,
                            selection.locations());
                    if (!routeLearned)
                        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                                activeLastFailure());
                    // This counter feeds the attempt number in the work-limit diagnostic.
                    routeCombinationReplans++;
                }
            }
        }

        private boolean rejectChangedRoutingEndpoint(RequiredRouteFailure rejected,
                                                     List<RegionalSettlementPlan.Location> locations) {
            int ordinal = rejected.rejectedEndpointOrdinal();
            if (rejected.reason() != RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED
                    || ordinal < 0 || ordinal >= locations.size())
                throw new IllegalArgumentException("invalid changed routing endpoint failure");
            RegionalSettlementPlan.Location location = locations.get(ordinal);
            if (usesLazyContinuation()) {
                C3LocalPlaceCatalog.LazyResolvedSelection selected = Objects.requireNonNull(
                        lazyContinuation).currentSelection();
                // The catalog's current selection must still hold the anchor that was routed;
                // otherwise the rejection would land on a different placement.
                if (selected == null || !selected.placements().get(ordinal).anchor()
                        .equals(location.center()))
                    throw new IllegalStateException(
                            "C3 lazy routing mutation lost its current endpoint selection");
                lazyLastFailure = "C3_LAZY_ROUTING_AUTHORITY_CHANGED:seed="
                        + input.worldSeed() + ";zone=" + input.zone().serializedName()
                        + ";route=" + rejected.fromId() + "->" + rejected.toId()
                        + ";ordinal=" + ordinal;
                lazyContinuation.routingAuthorityChanged();
                // Record the revision now so synchronizeBoundRoutingAuthority does not notify the
                // continuation a second time for the same change.
                lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
                lazyTraderSelectionEvidence = null;
                boundTargetSelection = null;
                return true;
            }
            return Objects.requireNonNull(finalPlacements).rejectAcceptedAnchor(ordinal,
                    location.center(),
                    "route_gateway_authority_mutation:route=" + rejected.fromId() + "->"
                            + rejected.toId());
        }

        private static RegionalSettlementPlan withRoadGraph(RegionalSettlementPlan plan,
                                                            RegionalSettlementPlan.RegionalRoadGraph regionalRoadGraph) {
            return new RegionalSettlementPlan(plan.planVersion(), plan.worldSeed(), plan.zone(),
                    plan.analyticalGridStepBlocks(), plan.usableAreaBlocks(), plan.zonalCapacity(), plan.locations(),
                    regionalRoadGraph, plan.maximumUnservedDistanceBlocks(), plan.diagnostics());
        }

        /**
         * A frozenLocationCount of -1 means no target yet. The capacity objective must never reach
         * that state, because it cannot negotiate a minimum.
         */
        private void requireTargetBoundBeforeSearch() {
            if (frozenLocationCount >= 0) return;
            if (usesCapacityObjective())
                throw new IllegalStateException("C3 v8 capacity objective lost its immutable target");
            LocationSelection discovered = discoverMinimumSelection();
            freezeTargetLocationCount(discovered.locations().size());
        }

        /**
         * The routing revision is synchronized first, so a cached selection built against an older
         * revision is dropped before it is returned.
         */
        LocationSelection resolveBoundTargetSelection() {
            if (!usesCapacityObjective())
                throw new IllegalStateException(
                        "only a bound v8 capacity objective has a direct target selection");
            synchronizeBoundRoutingAuthority();
            if (boundTargetSelection == null) {
                // No placement context is passed; the bound target is resolved from the catalog
                // alone.
                boundTargetSelection = selectC3Locations(input, catalog, null, this,
                        frozenUsableCells, frozenUsableArea, frozenLocationCount);
            }
            // The resolved selection must have exactly the frozen size, or routing would run
            // against the wrong target.
            if (boundTargetSelection.locations().size() != frozenLocationCount)
                throw new IllegalStateException(
                        "C3 v8 resolved selection differs from its immutable target");
            return boundTargetSelection;
        }

        /**
         * Any revision change since the last check invalidates cached trader evidence and the
         * bound selection.
         */
        private void synchronizeBoundRoutingAuthority() {
            long revision = routingGrid.routingAuthorityRevision();
            if (revision == lazyRoutingAuthorityRevision) return;
            Objects.requireNonNull(lazyContinuation).routingAuthorityChanged();
            lazyRoutingAuthorityRevision = revision;
            lazyTraderSelectionEvidence = null;
            boundTargetSelection = null;
        }

        /**
         * Minimum discovery runs at most once per session: minimumLocationCount stays set after
         * updateEarlierFleetTraders clears minimumSelection, so a later call rebuilds the
         * selection from the current plan only when that plan still has exactly the minimum count,
         * and otherwise throws.
         */
        LocationSelection discoverMinimumSelection() {
            if (usesCapacityObjective())
                throw new IllegalStateException(
                        "C3 v8 capacity objective cannot discover or negotiate a minimum");
            if (minimumSelection == null && minimumLocationCount < 0) {
                MinimumDiscovery discovery = discoverC3MinimumSelection(input, this,
                        frozenUsableCells, frozenUsableArea);
                minimumSelection = discovery.selection();
                minimumPlacements = discovery.placements();
                minimumLocationCount = minimumSelection.locations().size();
            }
            if (minimumSelection != null) return minimumSelection;
            if (currentPlan != null && currentPlan.locations().size() == minimumLocationCount) {
                return new LocationSelection(currentPlan.locations(), currentPlan.usableAreaBlocks(),
                        currentPlan.maximumUnservedDistanceBlocks(),
                        currentPlan.diagnostics().candidateCells(),
                        currentPlan.diagnostics().usableConnectedCells(),
                        currentPlan.diagnostics().exactLocalEnvelopeSealAttempts(),
                        currentPlan.diagnostics().targetedLocalReplans(),
                        currentPlan.diagnostics().exactEnvelopeDistanceChecks(),
                        currentPlan.diagnostics().localPlanProposals(),
                        currentPlan.diagnostics().acceptedLocalEnvelopeSeals(),
                        currentPlan.diagnostics().rejectedExactLocationCandidates(),
                        currentPlan.diagnostics().rejectedGatewayCandidates(),
                        currentPlan.diagnostics().rejectedNativeEnvelopeCandidates());
            }
            throw new IllegalStateException("minimum C3 density selection is no longer available");
        }

        void freezeTargetLocationCount(int targetLocationCount) {
            // The capacity target is set before this point; re-freezing accepts only the identical
            // count and does nothing.
            if (usesCapacityObjective()) {
                if (targetLocationCount != frozenLocationCount)
                    throw new IllegalArgumentException(
                            "C3 v8 capacity target is immutable after allocator binding");
                return;
            }
            // The -1 sentinel also fails this check, so an undiscovered minimum is rejected the
            // same way as a minimum below 7.
            int minimum = minimumLocationCount;
            if (minimum < 7)
                throw new IllegalStateException(
                        "legacy C3 target freezing requires completed minimum discovery");
            // Lazy planning cannot raise the target above the discovered minimum.
            if (usesLazyContinuation() && targetLocationCount != minimum)
                throw new IllegalArgumentException(
                        "C3 lazy density target is frozen to its exact discovered minimum");
            if (targetLocationCount < minimum
                    || targetLocationCount > catalog().maximumSupportedTargetCount())
                throw new IllegalArgumentException(
                        "C3 density target must remain between exact minimum and the immutable catalog prefix");
            // Route attempts are sized to the target, so the target cannot change once routing has
            // started or a plan is cached.
            if (routeAttempts != null || currentPlan != null)
                throw new IllegalStateException("C3 density target must be frozen before regional routing");
            frozenLocationCount = targetLocationCount;
            // Lazy mode keeps no placement context; it replays the discovered minimum through the
            // continuation.
            if (usesLazyContinuation()) {
                finalPlacements = null;
                pendingMinimumSelection = minimumSelection;
                routeAttempts = new RouteAttemptContext(targetLocationCount);
                return;
            }
            // Only an eligible minimum is replayed with its own placements. For example, minimum 9
            // and target 9 with fine authority replays; target 10 starts a fresh context.
            if (minimumReplayEligible(catalog().fineCandidateAuthority() != null,
                    minimum, targetLocationCount)
                    && minimumSelection != null
                    && minimumPlacements != null) {
                minimumPlacements.freezeFineAcceptedTarget(targetLocationCount);
                finalPlacements = minimumPlacements;
                pendingMinimumSelection = minimumSelection;
            } else {
                finalPlacements = newPlacementContext();
            }
            routeAttempts = new RouteAttemptContext(targetLocationCount);
        }

        /**
         * The discovered minimum selection is replayed as the frozen target only with a fine candidate
         * authority, a minimum of 7 to 15 locations, and a target equal to that minimum.
         */
        static boolean minimumReplayEligible(boolean fineAuthorityPresent, int discoveredMinimum,
                                            int frozenTarget) {
            // For example, (true, 9, 9) is eligible, while (true, 9, 10) and (true, 16, 16) are
            // not.
            return fineAuthorityPresent
                    && discoveredMinimum >= 7
                    && discoveredMinimum <= 15
                    && frozenTarget == discoveredMinimum;
        }

        long usableAreaBlocks() { return frozenUsableArea; }

        /**
         * A null list counts as empty and the list is copied. An unchanged list returns early, so
         * cached selections and plans survive.
         */
        void updateEarlierFleetTraders(List<FleetTraderEnvelope> earlierFleetTraders) {
            List<FleetTraderEnvelope> normalized = earlierFleetTraders == null
                    ? List.of() : List.copyOf(earlierFleetTraders);
            if (this.earlierFleetTraders.equals(normalized)) return;
            // In lazy mode every cached selection, the minimum and the plan are dropped, so the
            // next plan call starts from the continuation's new trader state.
            if (usesLazyContinuation()) {
                lazyContinuation.replaceEarlierFleetTraders(normalized);
                this.earlierFleetTraders = normalized;
                lazyTraderSelectionEvidence = null;
                pendingMinimumSelection = null;
                minimumSelection = null;
                minimumPlacements = null;
                boundTargetSelection = null;
                currentPlan = null;
                currentPlanComplete = false;
                return;
            }
            this.earlierFleetTraders = normalized;
            // Without a plan, the minimum's placements were computed against the old traders and
            // are discarded. With a plan, the placement context reconciles the traders against the
            // plan's locations.
            if (currentPlan == null) {
                pendingMinimumSelection = null;
                if (finalPlacements != null)
                    finalPlacements.replaceEarlierFleetTraders(this.earlierFleetTraders);
                minimumSelection = null;
                minimumPlacements = null;
                pendingMinimumSelection = null;
            } else {
                finalPlacements.updateEarlierFleetTraders(this.earlierFleetTraders,
                        currentPlan.locations());
                currentPlan = null;
                currentPlanComplete = false;
            }
        }

        /**
         * The rejection must name the sealed location exactly: same ordinal, id and anchor in the
         * current plan.
         */
        void rejectAcceptedAnchor(String locationId, int ordinal, RegionalSettlementPlan.Point anchor, String reason) {
            if (currentPlan == null)
                throw new IllegalStateException("C3 materialization rejection has no current zone plan");
            if (ordinal < 0 || ordinal >= currentPlan.locations().size())
                throw new IllegalArgumentException("C3 materialization rejection ordinal is outside the sealed zone plan");
            RegionalSettlementPlan.Location location = currentPlan.locations().get(ordinal);
            if (!location.id().equals(locationId) || !location.center().equals(anchor))
                throw new IllegalArgumentException("C3 materialization rejection does not match the sealed location");
            if (usesLazyContinuation()) {
                // Lazy acceptance replans share a fixed budget of 8. The failure carries the
                // ordinal in its distance slot.
                if (lazyTargetedReplans >= 8) {
                    lazyLastFailure = "C3_LAZY_ACCEPTANCE_REPLAN_BUDGET_EXHAUSTED:ordinal="
                            + ordinal + ";budget=8";
                    throw new PlanningException(
                            FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, ordinal, lazyLastFailure);
                }
                C3LocalPlaceCatalog.LazyResolvedSelection selection = Objects.requireNonNull(
                        lazyContinuation).currentSelection();
                if (selection == null || selection.targetCount() != currentPlan.locations().size()
                        || !selection.placements().get(ordinal).anchor().equals(anchor))
                    throw new IllegalStateException(
                            "C3 lazy materialization rejection lost its current selection");
                C3LocalPlaceCatalog.LazyResolvedPlacement rejected = selection.placements().get(ordinal);
                String rejectionProof = "C3_LAZY_ACCEPTANCE_ANCHOR_REPLAN:seed=" + input.worldSeed()
                        + ";zone=" + input.zone().serializedName()
                        + ";location=" + locationId + ";ordinal=" + ordinal
                        + ";anchor=" + anchor.x() + "," + anchor.z()
                        + ";reason=" + ((reason != null && !reason.isBlank()) ? reason : "unknown")
                        + ";attempt=" + (lazyTargetedReplans + 1)
                        + ";replan_budget=8";
                // The counter and caches change only after the continuation accepts the rejection,
                // so a throw leaves them untouched.
                lazyContinuation.rejectSelected(ordinal, rejected.candidateId(), rejectionProof);
                lazyLastFailure = rejectionProof;
                lazyTargetedReplans++;
                lazyTraderSelectionEvidence = null;
                boundTargetSelection = null;
                // Dropping the plan forces the next plan call to reselect around the rejected
                // anchor.
                currentPlan = null;
                currentPlanComplete = false;
                return;
            }
            // A refused rejection in the placement context is reported with its own last failure
            // text.
            if (!Objects.requireNonNull(finalPlacements).rejectAcceptedAnchor(ordinal, anchor, reason))
                throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES,
                        ordinal, finalPlacements.lastFailure());
            currentPlan = null;
            currentPlanComplete = false;
        }

        /**
         * Remaining budget out of 8. For example, after 3 targeted replans this returns 5.
         */
        int remainingTargetedReplans() {
            if (usesLazyContinuation()) return 8 - lazyTargetedReplans;
            return 8 - Objects.requireNonNull(finalPlacements).targetedReplans();
        }

        /**
         * The lazy evidence is null after any authority change, trader update or rejection until a
         * new selection sets it.
         */
        TraderCombinationSelectionEvidence traderCombinationSelectionEvidence() {
            if (usesLazyContinuation())
                return Objects.requireNonNull(lazyTraderSelectionEvidence,
                        "C3 lazy zone has no trader-combination selection evidence");
            return Objects.requireNonNull(finalPlacements).traderCombinationSelectionEvidence();
        }

        /**
         * The outpost pair must be the first two placements: the owning city at index 0 and the
         * outpost at index 1.
         */
        C3LocalPlaceCatalog.LazyPrimaryTraderOutpostSelection primaryTraderOutpostSelection() {
            if (!usesCapacityObjective())
                throw new IllegalStateException(
                        "only current capacity planning has a primary-trader outpost selection");
            C3LocalPlaceCatalog.LazyResolvedSelection resolved = Objects.requireNonNull(
                    Objects.requireNonNull(lazyContinuation).currentSelection(),
                    "C3 primary-trader outpost selection has no resolved lazy pair");
            C3LocalPlaceCatalog.LazyPrimaryTraderOutpostSelection outpost =
                    resolved.primaryTraderOutpostSelection()
                            .orElseThrow(() -> new IllegalStateException(
                                    "current C3 selection lacks its primary-trader outpost"));
            // A target below 2 cannot hold the pair.
            if (resolved.targetCount() < 2
                    || resolved.placements().getFirst().candidateId()
                    != outpost.owningCityCandidateId()
                    || resolved.placements().get(1).candidateId()
                    != outpost.outpostCandidateId()) {
                throw new IllegalStateException(
                        "C3 primary-trader outpost selection differs from its TOTAL0/TOTAL1 pair");
            }
            return outpost;
        }

        /**
         * Only ordinary and fine modes own a placement context.
         */
        private PlacementContext newPlacementContext() {
            if (usesLazyContinuation())
                throw new IllegalStateException(
                        "C3 lazy planning may not allocate an ordinary/fine placement context");
            return new PlacementContext(input, routingGrid, catalog(), gridBuild, earlierFleetTraders);
        }

        /**
         * The catalog field is not final and may still be unset, so every access goes through this
         * check.
         */
        C3LocalPlaceCatalog catalog() { return Objects.requireNonNull(catalog,
                "C3 lazy catalog is not frozen before exact target selection"); }
        boolean usesLazyContinuation() { return planningMode == C3PlanningMode.LAZY; }

        /**
         * The capacity objective applies only to lazy planning with plan version 5 and a zonal
         * capacity at or above the zone's scheduled minimum target; other lazy sessions use
         * minimum discovery.
         */
        boolean usesCapacityObjective() {
            return planningMode == C3PlanningMode.LAZY
                    && regionalPlanVersion == 5
                    && zonalCapacity >= C3RegionalRoleSchedule.minimumTarget(
                            regionalPlanVersion, input.zone());
        }

        /**
         * Only lazy sessions hold a continuation to release.
         */
        @Override
        public void close() {
            if (lazyContinuation != null) lazyContinuation.close();
        }
    }

    /**
     * Placements may be null; freezeTargetLocationCount then builds a fresh context instead of
     * replaying.
     */
    private record MinimumDiscovery(LocationSelection selection, PlacementContext placements) {
        private MinimumDiscovery {
            Objects.requireNonNull(selection, "minimum C3 location selection");
        }
    }
}
