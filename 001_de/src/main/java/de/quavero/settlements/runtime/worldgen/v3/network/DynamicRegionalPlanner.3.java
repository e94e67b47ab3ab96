package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    private static final RegionalSettlementPlan.LocationRole[] REQUIRED_NON_TRADERS = {RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN};
    private static final RegionalSettlementPlan.LocationRole[] ADDITIONAL_NON_TRADERS = {
            RegionalSettlementPlan.LocationRole.HAMLET, RegionalSettlementPlan.LocationRole.VILLAGE, RegionalSettlementPlan.LocationRole.SMALL_TOWN};

    private record Coverage(int maximumDistanceBlocks,
                            RegionalSettlementPlan.Point farthest) {
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band placement always holds between 7 and 15 locations. List.copyOf makes
            // the list immutable and rejects null elements.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    private record TraderSites(UsableCell capital, UsableCell firstRegional,
                               UsableCell secondRegional) {
    }

    private enum RequiredRouteFailureReason { COMPLETE_DISCONNECTED, WORK_LIMIT, ENDPOINT_AUTHORITY_CHANGED }

    public static LocationSelection selectLocations(ZoneGrid input) {
        Objects.requireNonNull(input, "regional zone grid");
        List<UsableCell> component = selectConnectedComponent(input);
        // Coverage is measured only over cells that could carry a hamlet. Requiring seven of them
        // matches the three traders plus four required non-traders.
        List<UsableCell> coverageCells = component.stream()
                .filter(cell -> siteEligible(cell, RegionalSettlementPlan.LocationRole.HAMLET))
                .toList();
        if (coverageCells.size() < 7) {
            throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1, "the connected dry component contains fewer than seven points capable of carrying a compliant hamlet and access");
        }
        // Usable area is cell count times step squared, for example 7 cells at step 64 giving 7 ×
        // 4096 = 28672. multiplyExact throws ArithmeticException on overflow rather than wrapping.
        long usableArea = Math.multiplyExact(coverageCells.size(), Math.multiplyExact((long) input.gridStepBlocks(), input.gridStepBlocks()));
        ArrayList<RegionalSettlementPlan.Location> locations = new ArrayList<>(15);
        TraderSites traderSites = chooseTraderSites(input, component);
        // Trader sites take indices 0 to 2: the capital first, then two regional trader towns.
        locations.add(location(input, traderSites.capital(), RegionalSettlementPlan.LocationRole.CAPITAL, RegionalSettlementPlan.TraderRole.PRIMARY, 0));
        locations.add(location(input, traderSites.firstRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN, RegionalSettlementPlan.TraderRole.REGIONAL, 1));
        locations.add(location(input, traderSites.secondRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN, RegionalSettlementPlan.TraderRole.REGIONAL, 2));
        for (int index = 0; index < REQUIRED_NON_TRADERS.length; index++) {
            RegionalSettlementPlan.LocationRole role = REQUIRED_NON_TRADERS[index];
            // Each required non-trader is placed at the site farthest from the locations chosen so
            // far, and its index is the current list size, 3 to 6.
            UsableCell cell = chooseFarthestSite(input, component, locations, role, locations.size());
            locations.add(location(input, cell, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
        }

        Coverage coverage = coverage(coverageCells, locations);
        // Locations are added until every coverage cell is within 1500 blocks or the cap of 15 is
        // reached, at most 8 beyond the first 7.
        while (coverage.maximumDistanceBlocks() > 1500 && locations.size() < 15) {
            // The additional roles cycle from the seventh location: size 7 gives HAMLET, 8 gives
            // VILLAGE, 9 gives SMALL_TOWN, and 10 gives HAMLET again.
            RegionalSettlementPlan.LocationRole role = ADDITIONAL_NON_TRADERS[Math.floorMod(locations.size() - 7, ADDITIONAL_NON_TRADERS.length)];
            UsableCell cell = chooseFarthestSite(input, component, locations, role, locations.size());
            locations.add(location(input, cell, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
            coverage = coverage(coverageCells, locations);
        }
        // Still over 1500 blocks at 15 locations means the density cap cannot cover this
        // component.
        if (coverage.maximumDistanceBlocks() > 1500) {
            throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                    coverage.maximumDistanceBlocks(), coverage.farthest(), usableArea,
                    densityFailureDetail(input, 15, locations.size(), coverage.farthest(), usableArea, 15));
        }
        return new LocationSelection(locations, usableArea, coverage.maximumDistanceBlocks(), input.cells().size(), component.size());
    }

    private static LocationSelection selectC3Locations(ZoneGrid input,
                                                       C3LocalPlaceCatalog catalog,
                                                       PlacementContext placements,
                                                       C3PlanningSession session,
                                                       List<UsableCell> usableCells,
                                                       long usableArea,
                                                       int frozenLocationCount) {
        int minimumTarget = C3RegionalRoleSchedule.minimumTarget(session.regionalPlanVersion, input.zone());
        int maximumTarget = session.usesCapacityObjective() ? session.zonalCapacity
                : Objects.requireNonNull(catalog, "legacy C3 exact-target catalog").maximumSupportedTargetCount();
        // The frozen count must lie within the role schedule's minimum and the capacity or catalog
        // maximum. It is then used as both band bounds, so the band holds exactly one target.
        if (frozenLocationCount < minimumTarget || frozenLocationCount > maximumTarget) {
            throw new IllegalArgumentException("C3 target is outside the immutable supported catalog prefix");
        }
        return selectC3LocationsInBand(input, catalog, placements, session, usableCells, usableArea, frozenLocationCount, frozenLocationCount);
    }
    private static MinimumDiscovery discoverC3MinimumSelection(ZoneGrid input,
                                                               C3PlanningSession session,
                                                               List<UsableCell> usableCells,
                                                               long usableArea) {
        PlanningException bandFailure = null;
        boolean allAttemptedBandsExhausted = true;
        // Bands are tried from smallest to largest location count. The first band that yields a
        // selection wins.
        for (int[] band : List.of(new int[]{7, 10}, new int[]{11, 14}, new int[]{15, 15})) {
            int availableMaximum = session.usesLazyContinuation() ? 15 : session.catalog().maximumSupportedTargetCount();
            if (band[0] > availableMaximum) {
                break;
            }
            int supportedMaximum = Math.min(band[1], availableMaximum);
            // Each band gets a fresh placement context, so placements recorded by a failed band do
            // not carry into the next one. Lazy sessions use none.
            PlacementContext placements = session.usesLazyContinuation() ? null : session.newPlacementContext();
            try {
                LocationSelection selection = selectC3LocationsInBand(input, session.catalog, placements,
                        session, usableCells, usableArea, band[0], supportedMaximum);
                return new MinimumDiscovery(selection, placements);
            } catch (PlanningException failure) {
                // The exhaustion flag is an AND over every attempted band. One band that did not
                // exhaust its ordinary authority makes the final flag false.
                allAttemptedBandsExhausted = accumulateOrdinaryAuthorityExhaustion(
                        allAttemptedBandsExhausted, failure);
                // Only density and trader-separation failures may move on to a larger band. Any
                // other failure, or a performance blocker, is rethrown at once.
                if (!mayEscalateC3Band(failure.code(), failure.getMessage())) {
                    throw failure.withCompleteOrdinaryAuthorityExhausted(allAttemptedBandsExhausted);
                }
                bandFailure = failure;
            }
        }
        // bandFailure is null only when no band was attempted, that is when even the first band's
        // start of 7 exceeds the available maximum.
        throw Objects.requireNonNull(bandFailure, "C3 minimum discovery exhausted without a typed failure")
                .withCompleteOrdinaryAuthorityExhausted(allAttemptedBandsExhausted);
    }

    private record MinimumDiscovery(LocationSelection selection, PlacementContext placements) {
        private MinimumDiscovery {
            Objects.requireNonNull(selection, "minimum C3 location selection");
        }
    }

    interface FineCartesianVisitor {
        boolean enter(int item, int selectedCount);

        void leave(int item, int selectedCount);

        boolean complete();
    }


    static boolean accumulateOrdinaryAuthorityExhaustion(boolean allEarlierBandsExhausted,
                                                         PlanningException currentBandFailure) {
        Objects.requireNonNull(currentBandFailure, "ordinary C3 band failure");
        return allEarlierBandsExhausted
                && currentBandFailure.completeOrdinaryAuthorityExhausted();
    }

    static boolean mayEscalateC3Band(FailureCode code, String detail) {
        Objects.requireNonNull(code, "C3 band failure code");
        return (code == FailureCode.DENSITY_CAP_INSUFFICIENT
                || code == FailureCode.TRADER_ENVELOPE_SEPARATION)
                && !isPerformanceBlocker(detail);
    }

    /**
     * Exhaustion is complete only for a rejected outcome in which every tuple authority is
     * complete. The full cheap graph must also be built, the search must be complete with no
     * artificial top-K cut, and every compatible combination must have been exactly checked.
     */
    static boolean completeOrdinaryAuthorityExhausted(boolean outcomeAccepted,
                                                      TraderCombinationSearchDiagnostics diagnostics,
                                                      boolean allClassifiedTupleAuthoritiesComplete) {
        Objects.requireNonNull(diagnostics, "ordinary trader-search diagnostics");
        return !outcomeAccepted && allClassifiedTupleAuthoritiesComplete
                && diagnostics.completeCheapGraphBuilt()
                && diagnostics.searchComplete() && !diagnostics.artificialTopK()
                && diagnostics.exactCheckedCombinations() == diagnostics.compatibleCombinations();
    }

    static boolean accumulateClassifiedTupleAuthorityExhaustion(boolean allEarlierTupleAuthoritiesComplete,
                                                                PlanningException currentTupleFailure) {
        Objects.requireNonNull(currentTupleFailure, "ordinary C3 tuple failure");
        return allEarlierTupleAuthoritiesComplete
                && currentTupleFailure.completeRequiredNonTraderAuthorityExhausted();
    }


    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT, INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION, LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED, REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point,
                             int surfaceY,
                             int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The casts to long matter because Math.abs(Integer.MIN_VALUE) stays negative in int
            // and would slip past the ±30,000,000 world-border check.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private static boolean isPerformanceBlocker(String detail) {
        // Performance blockers are detected only by this marker substring in the failure message.
        return detail != null && detail.contains("PERFORMANCE_BLOCKER");
    }

    static void rethrowFineExactPerformanceBlocker(PlanningException failure) {
        Objects.requireNonNull(failure, "C3 fine exact failure");
        if (isPerformanceBlocker(failure.getMessage())) {
            throw failure;
        }
    }

    private static LocationSelection selectC3LocationsInBand(ZoneGrid input,
                                                             C3LocalPlaceCatalog catalog,
                                                             PlacementContext placements,
                                                             C3PlanningSession session,
                                                             List<UsableCell> usableCells,
                                                             long usableArea,
                                                             int minimumTargetCount,
                                                             int maximumTargetCount) {
        if (session.usesLazyContinuation()) {
            return selectLazyC3LocationsInBand(input, session, usableCells, usableArea, minimumTargetCount,
                    maximumTargetCount);
        }
        Objects.requireNonNull(catalog, "ordinary/fine C3 catalog");
        Objects.requireNonNull(placements, "ordinary/fine C3 placement context");
        // Catalogs carrying a fine candidate authority use the fine band search.
        if (catalog.fineCandidateAuthority() != null) {
            return selectFineC3LocationsInBand(input, catalog, placements, usableCells, usableArea,
                    minimumTargetCount, maximumTargetCount);
        }

        int arity = C3RegionalRoleSchedule.traderCount(minimumTargetCount);
        // A band must not span a change in trader count, since the search is run for a single
        // arity.
        if (maximumTargetCount < minimumTargetCount
                || C3RegionalRoleSchedule.traderCount(maximumTargetCount) != arity) {
            throw new IllegalArgumentException("C3 target band must have one trader arity");
        }
        C3TraderCombinationSearch.Outcome<C3BandPlacement> outcome =
                selectC3TraderPlacements(input, usableCells, usableArea, catalog, placements,
                        minimumTargetCount, maximumTargetCount);
        C3BandPlacement selected = outcome.result();
        placements.recordTraderCombinationSelection(new TraderCombinationSelectionEvidence(input.worldSeed(), input.zone(), selected.ordered().size(), arity,
                outcome.selectedCandidateIds(), outcome.selectionFingerprint(), outcome.diagnostics()), selected.ordered());
        return c3LocationSelection(input, usableCells, usableArea, selected.ordered(), selected.coverage(), placements);
    }
    static final class C3PlanningSession implements AutoCloseable {
        private final ZoneGrid input;
        private C3LocalPlaceCatalog catalog;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog.LazyContinuation lazyContinuation;
        private final ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> lazyRoutePairNogoods = new ArrayList<>();
        private final ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> lazyReachabilityCuts = new ArrayList<>();
        private PlacementContext finalPlacements;
        private LocationSelection boundTargetSelection;
        private TraderCombinationSelectionEvidence lazyTraderSelectionEvidence;
        private long lazyRoutingAuthorityRevision;
        private String lazyLastFailure = "none";

        private void acceptLazySelection(C3LocalPlaceCatalog.LazyResolvedSelection selection,
                                         TraderCombinationSelectionEvidence evidence) {
            if (!usesLazyContinuation()) {
                throw new IllegalStateException("ordinary/fine C3 session cannot accept a lazy selection");
            }
            Objects.requireNonNull(selection, "C3 lazy resolved selection");
            C3LocalPlaceCatalog selectedCatalog = selection.frozenCatalog();
            // The catalog is bound by the first lazy selection. Later selections must return the
            // same catalog instance.
            if (catalog == null) {
                catalog = selectedCatalog;
            } else if (catalog != selectedCatalog) {
                throw new IllegalStateException(
                        "C3 lazy frozen catalog changed after its first selection");
            }
            lazyTraderSelectionEvidence = Objects.requireNonNull(
                    evidence, "C3 lazy trader-combination evidence");
            // Records the routing authority revision current at acceptance, together with the
            // evidence.
            lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
        }

        private RegionalGridRoutePlanner.RoutingGridView activeRoutingGrid() {
            // Outside lazy mode, finalPlacements must already be set, otherwise this throws
            // NullPointerException.
            return usesLazyContinuation() ? routingGrid : Objects.requireNonNull(finalPlacements).routingGrid();
        }

        private String activeLastFailure() {
            return usesLazyContinuation() ? lazyLastFailure
                    : Objects.requireNonNull(finalPlacements).lastFailure();
        }

        private String activeRouteLearningTelemetry() {
            if (!usesLazyContinuation()) {
                return Objects.requireNonNull(finalPlacements).routeLearningTelemetry();
            }
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics =
                    Objects.requireNonNull(lazyContinuation).diagnostics();
            return ";lazy_route_pair_nogoods=" + diagnostics.routePairNogoods()
                    + ";lazy_reachability_cuts=" + diagnostics.reachabilityCuts()
                    + ";lazy_reachability_cut_modeled_bytes="
                    + diagnostics.reachabilityCutModeledBytes()
                    + ";lazy_reachability_cut_oversize_bypasses="
                    + diagnostics.reachabilityCutOversizeBypasses()
                    + ";lazy_states=" + diagnostics.search().statesVisited()
                    + ";lazy_exact_calls=" + diagnostics.search().exactCalls()
                    + ";lazy_accepted_seals=" + diagnostics.acceptedSeals()
                    + ";lazy_exact_location_rejects=" + diagnostics.exactLocationRejects()
                    + ";lazy_gateway_rejects=" + diagnostics.gatewayRejects()
                    + ";lazy_native_envelope_rejects=" + diagnostics.nativeEnvelopeRejects()
                    + ";lazy_coverage_distance_checks=" + diagnostics.coverageDistanceChecks()
                    + ";lazy_support_work=" + diagnostics.supportWork()
                    + ";lazy_scanned_points=" + diagnostics.scannedPoints()
                    + ";lazy_conflict_checks=" + diagnostics.conflictChecks()
                    + ";lazy_rank_work=" + diagnostics.rankWork();
        }

        /**
         * Returns true only when this failure added a new route-pair nogood or a retained
         * reachability cut. False means it added no new constraint.
         */
        private boolean rejectLazyRequiredRoute(RequiredRouteFailure failure,
                                                List<RegionalSettlementPlan.Location> locations) {
            if (!usesLazyContinuation()
                    || failure.reason() != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException(
                        "only a complete lazy disconnection may become route authority");
            }
            C3LocalPlaceCatalog.LazyResolvedSelection selected = Objects.requireNonNull(lazyContinuation).currentSelection();
            // The continuation's current selection must match the locations being routed. A
            // missing or differently sized selection is an error.
            if (selected == null || selected.targetCount() != locations.size()) {
                throw new IllegalStateException("C3 lazy route rejection lost its current selection");
            }
            RegionalSettlementPlan.Location left = locations.get(failure.left());
            RegionalSettlementPlan.Location right = locations.get(failure.right());
            C3LocalPlaceCatalog.LazyRoutePairNogood pair = new C3LocalPlaceCatalog.LazyRoutePairNogood(
                    failure.left(), left.center(), failure.right(), right.center());
            // Work on copies so the session lists change only after the continuation accepts the
            // new constraints. If replaceRouteConstraints throws, the session state is left as it
            // was.
            ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> nextPairs =
                    new ArrayList<>(lazyRoutePairNogoods);
            boolean pairAdded = !nextPairs.contains(pair);
            if (pairAdded) {
                nextPairs.add(pair);
            }
            ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> nextCuts =
                    new ArrayList<>(lazyReachabilityCuts);
            boolean cutAdded = false;
            C3LocalPlaceCatalog.LazyReachabilityCut oversizeCut = null;
            RegionalGridRoutePlanner.ReachabilityCutWitness witness = failure.reachabilityCutWitness();
            if (witness != null) {
                RegionalSettlementPlan.Point leftPort = routePort(routingGrid, left);
                RegionalSettlementPlan.Point rightPort = routePort(routingGrid, right);
                // The witness must separate the two failed route ports before it may become a cut.
                DynamicRegionalPlanner.requireFailedPortsSplit(witness, leftPort, rightPort);
                C3LocalPlaceCatalog.LazyReachabilityCut cut =
                        C3LocalPlaceCatalog.LazyReachabilityCut.fromWitness(witness);
                if (cut.retainable()) {
                    cutAdded = !nextCuts.contains(cut);
                    if (cutAdded) {
                        nextCuts.add(cut);
                    }
                } else {
                    // A cut that is not retainable is never added to the mirror list. It is only
                    // offered to the continuation, which must refuse to keep it.
                    oversizeCut = cut;
                }
            }
            // Even when nothing new was added, an oversized cut is still offered, and its
            // retention is an error.
            if (!pairAdded && !cutAdded) {
                if (oversizeCut != null
                        && lazyContinuation.addReachabilityCut(oversizeCut)) {
                    throw new IllegalStateException(
                            "C3 lazy oversized reachability marker was retained");
                }
                return false;
            }
            try {
                lazyContinuation.replaceRouteConstraints(nextPairs, nextCuts);
            } catch (LazyC3CandidateSearch.PlanningUnknownException unknown) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "C3_LAZY_ROUTE_CONSTRAINT_WORK_LIMIT_UNKNOWN:seed="
                                + input.worldSeed() + ";zone=" + input.zone().serializedName()
                                + ";route=" + failure.fromId() + "->" + failure.toId()
                                + ";detail=" + unknown.getMessage());
            }
            if (oversizeCut != null && lazyContinuation.addReachabilityCut(oversizeCut)) {
                throw new IllegalStateException(
                        "C3 lazy oversized reachability marker was retained");
            }
            C3LocalPlaceCatalog.LazyContinuationDiagnostics routeDiagnostics = lazyContinuation.diagnostics();
            int retainedCuts = routeDiagnostics.reachabilityCuts();
            // The continuation may decline a cut it was just given. The mirror accepts only that
            // case, exactly one fewer cut than just added, and drops its last cut so both lists
            // stay equal. Any other mismatch is a hard error.
            if (retainedCuts != nextCuts.size()) {
                if (!cutAdded || retainedCuts != nextCuts.size() - 1) {
                    throw new IllegalStateException(
                            "C3 lazy retained-cut mirror drifted from its continuation");
                }
                nextCuts.removeLast();
                cutAdded = false;
            }
            if (!pairAdded && !cutAdded) {
                return false;
            }
            // The constraints changed, so the current selection, its trader evidence and any bound
            // target selection are discarded. This forces the next attempt to select again.
            lazyContinuation.invalidateSelection();
            lazyRoutePairNogoods.clear();
            lazyRoutePairNogoods.addAll(nextPairs);
            lazyReachabilityCuts.clear();
            lazyReachabilityCuts.addAll(nextCuts);
            lazyTraderSelectionEvidence = null;
            boundTargetSelection = null;
            lazyLastFailure = "C3_LAZY_REQUIRED_ROUTE_CONSTRAINT:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName() + ";route=" + failure.fromId()
                    + "->" + failure.toId() + ";pairs=" + lazyRoutePairNogoods.size()
                    + ";cuts=" + lazyReachabilityCuts.size() + ";pair_added=" + pairAdded
                    + ";cut_added=" + cutAdded
                    + ";cut_modeled_bytes=" + routeDiagnostics.reachabilityCutModeledBytes()
                    + ";cut_oversize_bypasses=" + routeDiagnostics.reachabilityCutOversizeBypasses()
                    + ";cut_oversize_bypassed=" + (oversizeCut != null);
            return true;
        }
    }

    private enum C3PlanningMode { ORDINARY, FINE, LAZY }
}
