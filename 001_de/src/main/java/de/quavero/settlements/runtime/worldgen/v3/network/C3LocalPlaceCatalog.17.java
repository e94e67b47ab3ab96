package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

    /** Exact retained/final unary receipt paired with an accepted template. */
    record LazyResolvedPlacement(
            int ordinal,
            int candidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            DynamicRegionalPlanner.UsableCell candidate,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt) {
        LazyResolvedPlacement {
            Objects.requireNonNull(template, "C3 lazy resolved template");
            Objects.requireNonNull(candidate, "C3 lazy resolved candidate");
            Objects.requireNonNull(receipt, "C3 lazy resolved unary receipt");
            // The ordinal range 0..14 matches the 15-place limit of a resolved selection. The
            // receipt must be accepted and must match the zone, ordinal, template hash and anchor
            // point. The candidate's surface Y must also equal the sampled anchor's.
            if (ordinal < 0 || ordinal >= 15
                    || !receipt.accepted()
                    || !receipt.matches(
                    template.identity().zone(),
                    ordinal,
                    template.evidence().templateHash(),
                    candidate.point())
                    || candidate.surfaceY() != receipt.anchorSample().surfaceY()) {
                throw new IllegalArgumentException(
                        "C3 lazy resolved placement escaped its exact receipt");
            }
        }

        RegionalSettlementPlan.Point anchor() {
            return candidate.point();
        }
    }

    /** Validated primary-trader outpost selection together with its sealed route. */
    record LazyPrimaryTraderOutpostSelection(
            int owningCityCandidateId,
            int outpostCandidateId,
            String outpostId,
            String edgeId,
            int rotationQuarterTurns,
            WorldBlueprintV3.EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            RegionalGridRoutePlanner.Route route,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            int widthBlocks,
            String materialProfile,
            boolean vehicleEligible,
            int shortestBoundsGapBlocks) {

        LazyPrimaryTraderOutpostSelection {
            // A valid selection has a 5-block, vehicle-eligible road and a quarter-turn count of
            // 0..3. The gap between bounds must be 50 to 100 blocks inclusive.
            if (owningCityCandidateId < 0
                    || outpostCandidateId < 0
                    || outpostId == null
                    || outpostId.isBlank()
                    || edgeId == null
                    || edgeId.isBlank()
                    || rotationQuarterTurns < 0
                    || rotationQuarterTurns > 3
                    || widthBlocks != 5
                    || materialProfile == null
                    || materialProfile.isBlank()
                    || !vehicleEligible
                    || shortestBoundsGapBlocks < 50
                    || shortestBoundsGapBlocks > 100) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy primary-trader outpost selection");
            }
            Objects.requireNonNull(cityTraderGateway, "primary outpost owner gateway");
            Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            Objects.requireNonNull(gatewaySelectionTier, "primary outpost gateway tier");
            Objects.requireNonNull(route, "primary outpost sealed route");
            Objects.requireNonNull(
                    gatewayRoadEnvelope, "primary outpost road envelope");
        }
    }

    /** Fully validated C3 lazy local-place schedule. */
    record LazyResolvedSelection(
            int targetCount,
            List<LazyResolvedPlacement> placements,
            C3LocalPlaceCatalog frozenCatalog,
            Optional<LazyPrimaryTraderOutpostSelection> primaryTraderOutpostSelection) {
        LazyResolvedSelection {
            placements = List.copyOf(
                    Objects.requireNonNull(placements, "C3 lazy resolved placements"));
            Objects.requireNonNull(frozenCatalog, "C3 lazy frozen catalog");
            primaryTraderOutpostSelection = Objects.requireNonNull(
                    primaryTraderOutpostSelection, "C3 lazy primary-trader outpost selection");
            // The placements, the target count and the frozen catalog's templates must all have
            // the same size, from 1 to 15.
            if (targetCount < 1
                    || targetCount > 15
                    || placements.size() != targetCount
                    || frozenCatalog.templates().size() != targetCount) {
                throw new IllegalArgumentException("invalid C3 lazy resolved selection");
            }
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                LazyResolvedPlacement placement = placements.get(ordinal);
                // The placement at index i must carry ordinal i. Its template must be the very
                // instance the catalog holds for i, compared by reference.
                if (placement.ordinal() != ordinal
                        || placement.template() != frozenCatalog.template(ordinal)) {
                    throw new IllegalArgumentException(
                            "C3 lazy frozen template identity drifted");
                }
            }
            // Only the template at ordinal 1 decides the primary-trader schedule, so a one-place
            // schedule never carries an outpost selection.
            boolean primaryOutpostSchedule = targetCount > 1
                    && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(placements.get(1).template());
            if (primaryOutpostSchedule != primaryTraderOutpostSelection.isPresent()) {
                throw new IllegalArgumentException(
                        "C3 lazy primary-trader authority differs from its TOTAL1 template");
            }
            if (primaryTraderOutpostSelection.isPresent()) {
                LazyPrimaryTraderOutpostSelection selection =
                        primaryTraderOutpostSelection.orElseThrow();
                // The owning city must be placement 0 and the outpost placement 1.
                if (placements.getFirst().candidateId() != selection.owningCityCandidateId()
                        || placements.get(1).candidateId()
                        != selection.outpostCandidateId()) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary-trader authority differs from its selected pair");
                }
            }
        }

        /**
         * The result is indexed by ordinal, in the same order as placements.
         */
        int[] candidateIds() {
            int[] result = new int[placements.size()];
            for (int ordinal = 0; ordinal < result.length; ordinal++) {
                result[ordinal] = placements.get(ordinal).candidateId();
            }
            return result;
        }

        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts() {
            return placements.stream()
                    .map(LazyResolvedPlacement::receipt)
                    .toList();
        }
    }

    /** Upper bound (8 MiB) on the modeled bytes of retained reachability cuts. */
    private static final long LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES = 8L * 1024L * 1024L;

    /**
     * Port partition that makes two ports unreachable from each other: either an explicit
     * pair of disjoint partitions, or one component checked against its complement.
     */
    static final class LazyReachabilityCut {
        private final long[] firstPortKeys;
        private final long[] secondPortKeys;
        private final boolean firstComponentAgainstComplement;
        private final long modeledBytes;
        private final int hashCode;

        LazyReachabilityCut(List<RegionalSettlementPlan.Point> firstPorts,
                            List<RegionalSettlementPlan.Point> secondPorts) {
            Objects.requireNonNull(firstPorts, "C3 lazy reachability first ports");
            Objects.requireNonNull(secondPorts, "C3 lazy reachability second ports");
            if (firstPorts.isEmpty() || secondPorts.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability cut needs two non-empty partitions");
            }
            long requested = lazyReachabilityCutModeledBytes(
                    Math.addExact(firstPorts.size(), secondPorts.size()));
            // An oversized cut skips canonicalization and the disjointness check. It keeps no
            // keys, and Long.MAX_VALUE makes retainable() false.
            if (requested > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES) {
                // Oversized cuts keep no keys and are never retained.
                firstPortKeys = new long[0];
                secondPortKeys = new long[0];
                firstComponentAgainstComplement = false;
                modeledBytes = Long.MAX_VALUE;
                hashCode = 0;
                return;
            }
            firstPortKeys = canonicalLazyPortKeys(firstPorts, "first");
            secondPortKeys = canonicalLazyPortKeys(secondPorts, "second");
            requireDisjointLazyPortKeys(firstPortKeys, secondPortKeys);
            firstComponentAgainstComplement = false;
            modeledBytes = requested;
            // The keys are fixed after construction, so the hash is computed once. It agrees with
            // equals, which compares the mode flag and both key arrays.
            hashCode = lazyReachabilityCutHash(firstPortKeys, secondPortKeys, false);
        }

        private LazyReachabilityCut(long[] firstPortKeys, long modeledBytes) {
            this.firstPortKeys = firstPortKeys;
            this.secondPortKeys = new long[0];
            this.firstComponentAgainstComplement = true;
            this.modeledBytes = modeledBytes;
            this.hashCode = lazyReachabilityCutHash(firstPortKeys, secondPortKeys, true);
        }

        static LazyReachabilityCut fromWitness(
                RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "C3 lazy reachability-cut witness");
            long requested = lazyReachabilityCutModeledBytes(witness.pointCount());
            if (requested > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES) {
                return new LazyReachabilityCut(new long[0], Long.MAX_VALUE);
            }
            // Complement mode with the witness keys as returned; there is no second partition.
            return new LazyReachabilityCut(witness.canonicalPointKeys(), requested);
        }

        boolean retainable() {
            return modeledBytes <= LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES;
        }

        private long modeledBytes() {
            return modeledBytes;
        }

        /**
         * In complement mode, two ports are separated when exactly one is in the component. In
         * pair mode, one must be in the first partition and the other in the second, in either
         * order. A cut with no keys separates nothing.
         */
        private boolean separates(RegionalSettlementPlan.Point first,
                                  RegionalSettlementPlan.Point second) {
            long firstKey = lazyReachabilityPortKey(first);
            long secondKey = lazyReachabilityPortKey(second);
            boolean firstInComponent = containsLazyPortKey(firstPortKeys, firstKey);
            // This tests membership in the first partition; the second partition is only read in
            // pair mode.
            boolean secondInComponent = containsLazyPortKey(firstPortKeys, secondKey);
            if (firstComponentAgainstComplement) {
                return firstInComponent != secondInComponent;
            }
            return firstInComponent && containsLazyPortKey(secondPortKeys, secondKey)
                    || secondInComponent && containsLazyPortKey(secondPortKeys, firstKey);
        }

        @Override
        public boolean equals(Object other) {
            return this == other
                    || other instanceof LazyReachabilityCut cut
                    && firstComponentAgainstComplement == cut.firstComponentAgainstComplement
                    && Arrays.equals(firstPortKeys, cut.firstPortKeys)
                    && Arrays.equals(secondPortKeys, cut.secondPortKeys);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /** Per-session route constraints and retained reachability cuts. */
    static final class LazySessionConstraints {
        private List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders;
        private List<LazyRoutePairNogood> routePairNogoods = List.of();
        private List<LazyReachabilityCut> reachabilityCuts = List.of();
        // Fixed baseline charged before any cut is retained.
        private long reachabilityCutModeledBytes = 2048L;
        private long reachabilityCutOversizeBypasses;
        private long revision;

        LazySessionConstraints(List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders) {
            this.earlierFleetTraders = normalizeEarlierFleetTraders(earlierFleetTraders);
        }

        private void replaceEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> updated) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> normalized =
                    normalizeEarlierFleetTraders(updated);
            // An equal list leaves the revision alone; the revision moves only when content
            // changes.
            if (earlierFleetTraders.equals(normalized)) {
                return;
            }
            // The revision is computed first, so an overflow throws before the trader list is
            // replaced.
            long nextRevision = Math.incrementExact(revision);
            earlierFleetTraders = normalized;
            revision = nextRevision;
        }

        private boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            Objects.requireNonNull(nogood, "C3 lazy route-pair nogood");
            if (routePairNogoods.contains(nogood)) {
                return false;
            }
            // The duplicate check runs first, so re-adding a known nogood at the cap returns false
            // instead of throwing.
            if (routePairNogoods.size() >= 128) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=route-pair-nogood-cap");
            }
            ArrayList<LazyRoutePairNogood> expanded =
                    new ArrayList<>(routePairNogoods.size() + 1);
            expanded.addAll(routePairNogoods);
            expanded.add(nogood);
            long nextRevision = Math.incrementExact(revision);
            routePairNogoods = List.copyOf(expanded);
            revision = nextRevision;
            return true;
        }

        private boolean addReachabilityCut(LazyReachabilityCut cut) {
            Objects.requireNonNull(cut, "C3 lazy reachability cut");
            if (reachabilityCuts.contains(cut)) {
                return false;
            }
            // The subtraction form keeps the check from overflowing. With only the 2048-byte
            // baseline charged, a cut fits if it models at most 8388608 - 2048 = 8386560 bytes. A
            // cut that is too big is counted as a bypass and dropped, never an error.
            if (!cut.retainable()
                    || cut.modeledBytes()
                    > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES - reachabilityCutModeledBytes) {
                long nextBypasses = Math.incrementExact(reachabilityCutOversizeBypasses);
                reachabilityCutOversizeBypasses = nextBypasses;
                return false;
            }
            // The cap is checked after the bypass test. At 128 retained cuts an oversized cut
            // still only counts a bypass, while a retainable one throws.
            if (reachabilityCuts.size() >= 128) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap");
            }
            ArrayList<LazyReachabilityCut> expanded =
                    new ArrayList<>(reachabilityCuts.size() + 1);
            expanded.addAll(reachabilityCuts);
            expanded.add(cut);
            // Every exact increment runs before any field is assigned. On overflow the
            // ArithmeticException leaves cuts, bytes and revision all unchanged.
            long nextModeledBytes =
                    Math.addExact(reachabilityCutModeledBytes, cut.modeledBytes());
            long nextRevision = Math.incrementExact(revision);
            reachabilityCuts = List.copyOf(expanded);
            reachabilityCutModeledBytes = nextModeledBytes;
            revision = nextRevision;
            return true;
        }

        private void replaceRouteConstraints(List<LazyRoutePairNogood> pairs,
                                             List<LazyReachabilityCut> cuts) {
            List<LazyRoutePairNogood> normalizedPairs = boundedDistinctList(
                    pairs,
                    128,
                    "C3 lazy route-pair constraints",
                    "route-pair-nogood-cap");
            // Both lists are normalized before any field changes, so a cap or null failure leaves
            // the session unchanged.
            LazyCutNormalization cutNormalization = normalizeLazyCuts(cuts);
            List<LazyReachabilityCut> normalizedCuts = cutNormalization.cuts();
            long nextBypasses = Math.addExact(
                    reachabilityCutOversizeBypasses,
                    cutNormalization.oversizeBypasses());
            // An unchanged replacement does not bump the revision, but its bypasses are still
            // added.
            if (routePairNogoods.equals(normalizedPairs)
                    && reachabilityCuts.equals(normalizedCuts)) {
                reachabilityCutOversizeBypasses = nextBypasses;
                return;
            }
            long nextRevision = Math.incrementExact(revision);
            routePairNogoods = normalizedPairs;
            reachabilityCuts = normalizedCuts;
            // Bytes are recomputed from the 2048 baseline, not added to the current total.
            reachabilityCutModeledBytes = cutNormalization.modeledBytes();
            reachabilityCutOversizeBypasses = nextBypasses;
            revision = nextRevision;
        }

        private boolean routePairAllowed(
                int firstOrdinal,
                RegionalSettlementPlan.Point firstAnchor,
                int secondOrdinal,
                RegionalSettlementPlan.Point secondAnchor,
                LazyCumulativeWorkBudget conflictWork) {
            for (LazyRoutePairNogood nogood : routePairNogoods) {
                // One unit of work is charged per nogood examined, including the one that blocks.
                conflictWork.record();
                if (nogood.blocks(firstOrdinal, firstAnchor, secondOrdinal, secondAnchor)) {
                    return false;
                }
            }
            return true;
        }

        private boolean reachabilityAllowed(
                RegionalSettlementPlan.Point firstPort,
                RegionalSettlementPlan.Point secondPort,
                LazyCumulativeWorkBudget conflictWork) {
            for (LazyReachabilityCut cut : reachabilityCuts) {
                // One unit of work is charged per cut examined; with no cuts every pair is
                // allowed.
                conflictWork.record();
                if (cut.separates(firstPort, secondPort)) {
                    return false;
                }
            }
            return true;
        }

        private static List<DynamicRegionalPlanner.FleetTraderEnvelope> normalizeEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> traders) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> normalized =
                    traders == null ? List.of() : List.copyOf(traders);
            if (normalized.size() > 75
                    || normalized.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("invalid C3 lazy earlier-fleet Trader scope");
            }
            return normalized;
        }

        private static <T> List<T> boundedDistinctList(List<T> values, int maximum,
                                                       String authority, String unknownReason) {
            // A null list is treated as empty and a null element is rejected. Duplicates are
            // dropped, keeping the first occurrence's order. Only distinct values count toward the
            // maximum.
            List<T> normalized = values == null ? List.of() : values;
            ArrayList<T> distinct = new ArrayList<>(normalized.size());
            for (T value : normalized) {
                if (value == null) {
                    throw new IllegalArgumentException(authority + " escaped its bound");
                }
                if (distinct.contains(value)) {
                    continue;
                }
                if (distinct.size() >= maximum) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=" + unknownReason);
                }
                distinct.add(value);
            }
            return List.copyOf(distinct);
        }

        private static LazyCutNormalization normalizeLazyCuts(List<LazyReachabilityCut> values) {
            List<LazyReachabilityCut> normalized = values == null ? List.of() : values;
            ArrayList<LazyReachabilityCut> retained = new ArrayList<>(normalized.size());
            // This baseline must match the field initializer, or replacing and adding cuts would
            // charge different totals.
            long modeledBytes = 2048L;
            long oversizeBypasses = 0L;
            for (LazyReachabilityCut cut : normalized) {
                if (cut == null) {
                    throw new IllegalArgumentException(
                            "C3 lazy reachability-cut constraints escaped their bound");
                }
                if (retained.contains(cut)) {
                    continue;
                }
                if (!cut.retainable()
                        || cut.modeledBytes()
                        > LAZY_REACHABILITY_CUT_MODEL_MAX_BYTES - modeledBytes) {
                    oversizeBypasses = Math.incrementExact(oversizeBypasses);
                    continue;
                }
                if (retained.size() >= 128) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap");
                }
                retained.add(cut);
                modeledBytes = Math.addExact(modeledBytes, cut.modeledBytes());
            }
            return new LazyCutNormalization(
                    List.copyOf(retained), modeledBytes, oversizeBypasses);
        }

        private record LazyCutNormalization(
                List<LazyReachabilityCut> cuts,
                long modeledBytes,
                long oversizeBypasses) {
        }
    }

}
