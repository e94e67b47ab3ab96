package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DynamicRegionalPlanner {
    @FunctionalInterface
    interface FineCspWorkCharger {
        /**
         * Units are charged before the work they cover. The action names what was charged.
         */
        void reserve(long units, String action);
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                               RegionalSettlementPlan.Location location) {}

    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            // A null or blank location id is rejected because it names the conflicting trader in
            // failure text.
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    /**
     * Anchor identity: all three fields must match, so the same point with a different template
     * hash is a different anchor.
     */
    private record PlacementKey(int ordinal, RegionalSettlementPlan.Point point, String templateHash) {
    }

    /**
     * Only COMPLETE_DISCONNECTED may be turned into a pair nogood.
     */
    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FinePrimaryDistanceCache finePrimaryDistanceCache;
        private final FineBranchDistanceMemo fineBranchDistanceMemo;
        private FineCspProductionSearch fineCspSearch;
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget;
        private final TranslationRelativeSeparationCache separationCache = new TranslationRelativeSeparationCache(16_384);
        private final FineForbiddenDeltaTable fineForbiddenDeltas;
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private final RoutePairNogoodIndex routePairNogoods;
        private final ReachabilityCutIndex routeReachabilityCuts = new ReachabilityCutIndex();
        private final FineReachabilityLabelMemo fineReachabilityLabels;
        private final Map<Integer, PlacementKey> committedSelection = new HashMap<>();
        private int sealAttempts;
        private int targetedReplans;
        private int exactDistanceChecks;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private boolean pendingRouteReselection;
        private long cacheHits;
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence;
        /**
         * "none" until some check records a failure. Each failure overwrites the previous one.
         */
        private String lastFailure = "none";

        private FinePrimaryDistanceCache finePrimaryDistanceCache() {
            // A null cache means this context was built without fine authority. Failing here stops
            // fine-only state from being used outside it.
            return Objects.requireNonNull(finePrimaryDistanceCache,
                    "C3 fine primary-distance cache escaped its fine placement context");
        }

        private FineBranchDistanceMemo prepareFineBranchDistanceMemo(LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes) {
            return Objects.requireNonNull(fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").prepare(
                    catalog.fineCandidateAuthority(), selectedEnvelopes);
        }

        private FineBranchDistanceMemo prepareFineBranchDistanceMemoStable(
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes, int selectedDepth, int firstChangedDepth) {
            // Passes the selected depth and the first changed depth so the memo can work from the
            // unchanged prefix.
            return Objects.requireNonNull(fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").prepareStablePrefix(
                    catalog.fineCandidateAuthority(), selectedEnvelopes, selectedDepth, firstChangedDepth);
        }

        private void resetFineBranchDistanceMemo() {
            Objects.requireNonNull(fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").resetActiveBranch();
        }

        /** Non-trader fallback budget, created lazily; only available without a fine candidate authority. */
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget() {
            // This fallback belongs only to the ordinary path. In a fine context it throws before
            // creating a budget.
            if (catalog.fineCandidateAuthority() != null) {
                throw new IllegalStateException("ordinary required-nontrader fallback escaped into fine authority");
            }
            // The budget is created once with fixed limits and reused for the rest of this
            // context.
            if (requiredNonTraderFallbackWorkBudget == null) {
                requiredNonTraderFallbackWorkBudget = new RequiredNonTraderFallbackWorkBudget(
                        250_000L, 64_000_000L, 32_768);
            }
            return requiredNonTraderFallbackWorkBudget;
        }

        private long cacheHits() {
            return cacheHits;
        }

        private void recordTraderCombinationSelection(TraderCombinationSelectionEvidence evidence,
                List<C3Placement> selected) {
            // Keys are indexed by position in the selected list, not by template ordinal, so
            // reordering the same placements also counts as a change.
            LinkedHashMap<Integer, PlacementKey> selectedKeys = new LinkedHashMap<>();
            for (int ordinal = 0; ordinal < selected.size(); ordinal++) {
                C3Placement placement = selected.get(ordinal);
                selectedKeys.put(ordinal, new PlacementKey(ordinal, placement.location().center(),
                        placement.template().evidence().templateHash()));
            }
            // Map equality compares entries only, so this LinkedHashMap matches the HashMap when
            // both hold the same positions and keys. The first selection never counts as a replan.
            // A changed selection that follows a new pair nogood only clears the pending flag. Any
            // other change counts against the limit of 8 replans, and the ninth such change
            // throws.
            if (!committedSelection.isEmpty() && !committedSelection.equals(selectedKeys)) {
                if (pendingRouteReselection) {
                    pendingRouteReselection = false;
                } else {
                    if (targetedReplans >= 8) {
                        throw new IllegalStateException("post-selection trader replan exceeded the fixed zone budget");
                    }
                    targetedReplans++;
                }
            } else if (pendingRouteReselection) {
                throw new IllegalStateException("required-route pair nogood did not change the selected anchor vector");
            }
            committedSelection.clear();
            committedSelection.putAll(selectedKeys);
            traderCombinationSelectionEvidence = Objects.requireNonNull(evidence, "selected trader-combination evidence");
        }

        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence() {
            return Objects.requireNonNull(traderCombinationSelectionEvidence,
                    "C3 zone has no successful trader-combination selection evidence");
        }

        private boolean availableForTraderGraph(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point point) {
            int ordinal = template.identity().ordinal();
            PlacementKey key = new PlacementKey(ordinal, point, template.evidence().templateHash());
            return !routeRejectedAnchors.contains(key)
                    && separatedFromEarlierFleetTraders(template, point);
        }

        /** Primitive-coordinate availability check for one fine trader candidate. */
        private boolean availableForFineTrader(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int x, int z) {
            return !fineRouteRejected(template, x, z) && separatedFromEarlierFleetTraders(template, x, z);
        }

        private boolean fineRouteRejected(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int x, int z) {
            // Linear scan that matches ordinal, coordinates and template hash without building a
            // Point. This is the same match as the PlacementKey lookup in availableForTraderGraph.
            for (PlacementKey key : routeRejectedAnchors) {
                if (key.ordinal() == template.identity().ordinal()
                        && key.point().x() == x && key.point().z() == z
                        && key.templateHash().equals(template.evidence().templateHash())) {
                    return true;
                }
            }
            return false;
        }

        private boolean rejectRequiredRoute(RequiredRouteFailure failure, List<RegionalSettlementPlan.Location> locations) {
            // WORK_LIMIT and ENDPOINT_AUTHORITY_CHANGED do not prove the pair can never connect,
            // so they must not be learned as nogoods.
            if (failure.reason() != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only a completely disconnected route may become a pair nogood");
            }
            RegionalSettlementPlan.Location left = locations.get(failure.left());
            RegionalSettlementPlan.Location right = locations.get(failure.right());
            boolean added = routePairNogoods.add(failure.left(), left.center(), failure.right(), right.center());
            // The fine search is told only about nogoods that are new, so a duplicate does not
            // re-record or resume it.
            if (added && fineCspSearch != null) {
                fineCspSearch.recordRoutePairNogood(failure.left(), left.center(), failure.right(), right.center());
            }
            boolean cutRetained = false;
            RegionalGridRoutePlanner.ReachabilityCutWitness witness = failure.reachabilityCutWitness();
            if (witness != null) {
                RegionalSettlementPlan.Point leftPort = routePort(routingGrid, left);
                RegionalSettlementPlan.Point rightPort = routePort(routingGrid, right);
                // The witness must split the two failed ports before it is kept as a cut. Labels
                // are rebuilt only when the cut was actually retained.
                requireFailedPortsSplit(witness, leftPort, rightPort);
                cutRetained = routeReachabilityCuts.add(witness);
                if (cutRetained) {
                    materializeFineReachabilityLabels();
                }
            }
            // Failure text is built before the fine search resumes, so it reflects the state that
            // produced the nogood.
            lastFailure = "C3_REQUIRED_ROUTE_PAIR_NOGOOD:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";route=" + failure.fromId() + "->" + failure.toId()
                    + ";left_anchor=" + left.center().x() + "," + left.center().z()
                    + ";right_anchor=" + right.center().x() + "," + right.center().z()
                    + ";entries=" + routePairNogoods.size()
                    + ";active_scopes=" + routePairNogoods.activeScopes()
                    + ";retained_bytes=" + routePairNogoods.retainedModeledBytes()
                    + ";budget_bytes=" + routePairNogoods.maximumModeledBytes()
                    + ";cut_points=" + (witness == null ? 0 : witness.pointCount())
                    + ";cut_retained=" + cutRetained
                    + ";cuts=" + routeReachabilityCuts.size()
                    + ";cut_retained_bytes=" + routeReachabilityCuts.retainedModeledBytes()
                    + ";added=" + added;
            if (added && fineCspSearch != null) {
                fineCspSearch.resumeAfterRouteLearning(failure.left(), failure.right(), cutRetained);
            }
            // A duplicate nogood leaves no pending reselection, so the next selection may repeat
            // the current one.
            pendingRouteReselection = added;
            return added;
        }

        private int sealAttempts() {
            return sealAttempts;
        }

        private int targetedReplans() {
            return targetedReplans;
        }

        private int exactDistanceChecks() {
            // The total includes the separation cache's own exact checks. addExact throws rather
            // than wrapping past int range.
            return Math.addExact(exactDistanceChecks, separationCache.exactDistanceChecks());
        }

        private int proposalCount() {
            // Returns 0 before any seal attempt. After that it counts the first proposal plus one
            // per targeted replan, so 3 replans give 4 proposals.
            return sealAttempts == 0 ? 0 : targetedReplans + 1;
        }

        private int acceptedSeals() {
            return acceptedSeals;
        }

        private int exactLocationRejects() {
            return exactLocationRejects;
        }

        private int gatewayRejects() {
            return gatewayRejects;
        }

        private int nativeEnvelopeRejects() {
            return nativeEnvelopeRejects;
        }

        private RegionalSettlementPlan.Point coarseAnchor(int ordinal) {
            return catalog.coarseAnchor(ordinal);
        }

        private boolean separatedAtLeast(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstPoint, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondPoint,
                int minimumBlocks) {
            return routePairAllowed(first, firstPoint, second, secondPoint)
                    && separationCache.separatedAtLeast(first.identity().ordinal(), first.envelope(), firstPoint,
                            second.identity().ordinal(), second.envelope(), secondPoint, minimumBlocks);
        }

        private boolean routePairAllowed(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstPoint, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondPoint) {
            if (!routePairNogoods.allows(first.identity().ordinal(), firstPoint, second.identity().ordinal(), secondPoint)) {
                return false;
            }
            // Nogoods are checked first, so a learned pair is rejected without computing port
            // keys.
            try {
                // Rejects pairs whose outward ports are separated by a retained reachability cut.
                return !routeReachabilityCuts.separates(
                        templateOutwardPortKey(first, firstPoint), templateOutwardPortKey(second, secondPoint));
            } catch (ArithmeticException outsideWorldCoordinates) {
                // Ports that cannot be keyed are not checked against the cuts.
                return true;
            }
        }

        private boolean routePairAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstPoint, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondPoint) {
            if (!routePairNogoods.allows(first.identity().ordinal(), firstPoint, second.identity().ordinal(), secondPoint)) {
                return false;
            }
            try {
                return !routeReachabilityCuts.separatesPure(
                        templateOutwardPortKey(first, firstPoint), templateOutwardPortKey(second, secondPoint));
            } catch (ArithmeticException outsideWorldCoordinates) {
                return true;
            }
        }

        /** Same check from primitive coordinates, charging its work to the given charger. */
        private boolean routePairAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                FineCspWorkCharger work) {
            if (!routePairNogoods.allowsPure(first.identity().ordinal(), firstX, firstZ,
                    second.identity().ordinal(), secondX, secondZ, work)) {
                return false;
            }
            return fineRouteCutAllowedPure(first, firstX, firstZ, second, secondX, secondZ, work);
        }

        private boolean fineRouteCutAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX,
                int firstZ, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                FineCspWorkCharger work) {
            // With no cuts retained, this returns before charging any work.
            if (routeReachabilityCuts.size() == 0) {
                return true;
            }
            try {
                // Two units cover the two port keys. The cut test charges its own work.
                work.reserve(2L, "route_port_key");
                return !routeReachabilityCuts.separatesPure(outwardPortKey(first.gateway(), firstX, firstZ),
                        outwardPortKey(second.gateway(), secondX, secondZ), work);
            } catch (ArithmeticException outsideWorldCoordinates) {
                return true;
            }
        }

        private int routeReachabilityGeneration() {
            return routeReachabilityCuts.generation();
        }

        private int fineReachabilityLabelCached(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate, int generation) {
            // Only labels of the current generation, which must be at least 1, may be read.
            // Without a memo the answer is -1, meaning unknown.
            if (generation < 1 || generation != routeReachabilityCuts.generation()) {
                throw new IllegalArgumentException("C3 fine cached reachability label escaped its current generation");
            }
            return fineReachabilityLabels == null
                    ? -1
                    : fineReachabilityLabels.find(generation, template.identity().ordinal(), candidate);
        }

        private boolean fineReachabilityComponentOrUnknown(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate,
                int generation, int requiredLabel) {
            // Without a memo every candidate is treated as possibly in the required component.
            return fineReachabilityLabels == null
                    || fineReachabilityLabels.retainsComponentOrUnknown(
                    generation, template.identity().ordinal(), candidate, requiredLabel);
        }

        /** Computes the fine reachability labels for the current cut generation when the memo is cacheable. */
        private void materializeFineReachabilityLabels() {
            if (fineReachabilityLabels == null || !fineReachabilityLabels.cacheable()) {
                return;
            }
            C3LocalPlaceCatalog.FineCandidateAuthority authority =
                    Objects.requireNonNull(catalog.fineCandidateAuthority());
            // Label materialization is charged to the non-trader fine work budget, 1 unit per port
            // key. Unkeyable ports get -1.
            FineCspWorkCharger work = fineNonTraderWorkBudget()::recordCspWork;
            fineReachabilityLabels.materialize(
                    routeReachabilityCuts.generation(), work, (ordinal, candidate, labelWork) -> {
                        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                        try {
                            labelWork.reserve(1L, "route_port_key");
                            return routeReachabilityCuts.labelPure(
                                    outwardPortKey(template.gateway(), authority.x(candidate), authority.z(candidate)),
                                    labelWork);
                        } catch (ArithmeticException outsideWorldCoordinates) {
                            return -1;
                        }
                    });
        }

        private int fineReachabilityLabel(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int candidate,
                int x, int z, FineCspWorkCharger work) {
            int generation = routeReachabilityCuts.generation();
            // Generation 0 means no cut exists yet, so every port shares label 0.
            if (generation == 0) {
                return 0;
            }
            int ordinal = template.identity().ordinal();
            int cached = fineReachabilityLabels == null
                    ? -1
                    : fineReachabilityLabels.find(generation, ordinal, candidate);
            // A cached label is returned without charging work. A freshly computed label is not
            // stored here.
            if (cached >= 0) {
                return cached;
            }
            try {
                work.reserve(1L, "route_port_key");
                int label = routeReachabilityCuts.labelPure(
                        outwardPortKey(template.gateway(), x, z), work);
                return label;
            } catch (ArithmeticException outsideWorldCoordinates) {
                // -1 marks a port outside keyable coordinates, meaning its label is unknown.
                return -1;
            }
        }

        /** Checks route legality first, then the geometric gap. */
        private boolean finePairAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work) {
            if (!routePairAllowedPure(first, firstX, firstZ, second, secondX, secondZ, work)) {
                return false;
            }
            return fineGeometryAllowedPure(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work);
        }

        /** Checks pair nogoods and the geometric gap, without consulting reachability cuts. */
        private boolean finePairNogoodAndGeometryAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work) {
            if (!finePairNogoodAllowedPure(first, firstX, firstZ, second, secondX, secondZ, work)) {
                return false;
            }
            return fineGeometryAllowedPure(
                    first, firstX, firstZ, second, secondX, secondZ, minimumGap, work);
        }

        private boolean finePairNogoodAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ, FineCspWorkCharger work) {
            return routePairNogoods.allowsPure(first.identity().ordinal(), firstX, firstZ,
                    second.identity().ordinal(), secondX, secondZ, work);
        }

        private boolean fineGeometryAllowedPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first, int firstX, int firstZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work) {
            // Forbidden deltas exist only in a fine context. The gap work is charged under
            // "pair_gap".
            return Objects.requireNonNull(fineForbiddenDeltas,
                    "C3 fine forbidden deltas escaped its fine placement context").separatedAtLeast(
                    first.identity().ordinal(), firstX, firstZ,
                    second.identity().ordinal(), secondX, secondZ, minimumGap, work, "pair_gap");
        }

        /** Charged variant of the gap check against earlier fleet traders. */
        private boolean separatedFromEarlierFleetTradersPure(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int x, int z, FineCspWorkCharger work) {
            // Unlike the unpriced check, this has no bounding-box shortcut. It charges 1 unit per
            // earlier trader plus the gap work, and it neither counts checks nor sets lastFailure.
            for (FleetTraderEnvelope earlier : earlierFleetTraders) {
                work.reserve(1L, "earlier_fleet_cursor");
                if (!template.envelope().hasMinimumGapAt(x, z, earlier.envelope(),
                        earlier.anchor().x(), earlier.anchor().z(), 1_000, work, "earlier_fleet_gap")) {
                    return false;
                }
            }
            return true;
        }

        private String routeLearningTelemetry() {
            // Starts with ";" so it can be appended to a failure string.
            return ";pair_nogoods=" + routePairNogoods.size()
                    + ";pair_nogood_bytes=" + routePairNogoods.retainedModeledBytes()
                    + ";reachability_cuts=" + routeReachabilityCuts.size()
                    + ";cut_checks=" + routeReachabilityCuts.checks()
                    + ";cut_rejections=" + routeReachabilityCuts.rejections()
                    + ";cut_oversize_bypasses=" + routeReachabilityCuts.oversizeBypasses()
                    + ";cut_retained_bytes=" + routeReachabilityCuts.retainedModeledBytes();
        }

        private boolean separatedFromEarlierFleetTraders(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point point) {
            return separatedFromEarlierFleetTraders(template, point.x(), point.z());
        }

        /** Checks the template envelope translated to (x, z) against every earlier fleet trader. */
        private boolean separatedFromEarlierFleetTraders(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, int x, int z) {
            LocalPlaceEnvelope.PlacedEnvelope placed = template.envelope().at(x, z);
            // Bounding-box prefilter: if the boxes are already at least 1,000 apart, the envelopes
            // are too, and the exact check is skipped. For example, boxes 600 apart in x and 800
            // in z give 360,000 + 640,000 = 1,000,000, which meets the threshold. Only exact
            // checks are counted. An empty fleet list always passes.
            long thresholdSquared = 1_000L * 1_000L;
            for (FleetTraderEnvelope earlier : earlierFleetTraders) {
                LocalPlaceEnvelope.PlacedEnvelope other = earlier.envelope().at(
                        earlier.anchor().x(), earlier.anchor().z());
                if (boundsSquaredMinimumDistance(placed.bounds(), other.bounds()) >= thresholdSquared) {
                    continue;
                }
                exactDistanceChecks++;
                if (!placed.hasMinimumGap(other, 1_000)) {
                    // Records the first conflicting trader only, then stops.
                    lastFailure = "C3_FLEET_TRADER_ENVELOPE_GAP:seed=" + input.worldSeed()
                            + ";zone=" + input.zone().serializedName()
                            + ";ordinal=" + template.identity().ordinal()
                            + ";anchor=" + x + "," + z
                            + ";conflicts_with=" + earlier.locationId();
                    return false;
                }
            }
            return true;
        }
    }

    private static long boundsSquaredMinimumDistance(
            LocalPlaceEnvelope.Bounds first, LocalPlaceEnvelope.Bounds second) {
        long dx = intervalDistance(first.minX(), first.maxX(), second.minX(), second.maxX());
        long dz = intervalDistance(first.minZ(), first.maxZ(), second.minZ(), second.maxZ());
        // Exact arithmetic throws on overflow instead of wrapping. A wrapped value could wrongly
        // pass or skip the prefilter.
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

}
