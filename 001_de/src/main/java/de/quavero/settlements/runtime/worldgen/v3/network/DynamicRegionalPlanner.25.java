package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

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
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Casting to long before Math.abs stops Integer.MIN_VALUE from staying negative and
            // passing the check. Coordinates exactly at plus or minus 30,000,000 are accepted.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

    private record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    /**
     * Total order on points by x then z, used to break coverage ties deterministically.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondMaximumTemplateRadius,
            C3TraderCombinationSearch.PrimitiveRank target) {
        long totalCoarseSquared = 0L;
        long suitability = 0L;
        long preference = 0L;
        long totalMiddle = 0L;
        long maximumMiddle = 0L;

        totalCoarseSquared = Math.addExact(totalCoarseSquared, first.rank().primary());
        // Subtracting suitability makes higher-scoring cells lower this component. Every sum uses
        // exact arithmetic and throws ArithmeticException instead of wrapping.
        suitability = Math.subtractExact(suitability, first.value().suitabilityScore());

        int gap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                second.value().point(), secondMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(gap));
        // Deviation of the gap from 2000 blocks. A gap of 2000 gives 0, and gaps of 1500 and 2500
        // both give 500.
        long middle = Math.abs(gap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, middle);
        maximumMiddle = Math.max(maximumMiddle, middle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, second.rank().primary());
        suitability = Math.subtractExact(suitability, second.value().suitabilityScore());
        // The argument order passed to set must be the same in all three rank builders, or ranks
        // from different builders stop lining up field for field.
        target.set(totalCoarseSquared, preference, totalMiddle, suitability, maximumMiddle);
    }

    /**
     * Computes the two features one pair contributes to a rank, for reuse by the pair-cached rank.
     */
    private static void exactTraderPairFeatures(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondMaximumTemplateRadius,
            C3TraderCombinationSearch.PrimitivePairFeatures target) {
        int gap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                second.value().point(), secondMaximumTemplateRadius);
        long preference = preferencePenalty(gap);
        long middle = Math.abs(gap - 2000L);
        target.set(preference, middle);
    }

    private static void exactTraderCombinationRankPairCached(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            long firstSecondPreference,
            long firstSecondMiddle,
            long firstThirdPreference,
            long firstThirdMiddle,
            long secondThirdPreference,
            long secondThirdMiddle,
            C3TraderCombinationSearch.PrimitiveRank target) {
        // Same aggregation as the three-candidate rank, with the pairwise features precomputed.
        long totalCoarseSquared = 0L;
        long suitability = 0L;
        long preference = 0L;
        long totalMiddle = 0L;
        long maximumMiddle = 0L;

        totalCoarseSquared = Math.addExact(totalCoarseSquared, first.rank().primary());
        suitability = Math.subtractExact(suitability, first.value().suitabilityScore());
        // Each cached pair value must come from the same gap, preferencePenalty and |gap - 2000|
        // steps used in exactTraderPairFeatures. Otherwise cached ranks differ from the directly
        // computed three-candidate rank.
        preference = Math.addExact(preference, firstSecondPreference);
        totalMiddle = Math.addExact(totalMiddle, firstSecondMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstSecondMiddle);
        preference = Math.addExact(preference, firstThirdPreference);
        totalMiddle = Math.addExact(totalMiddle, firstThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, second.rank().primary());
        suitability = Math.subtractExact(suitability, second.value().suitabilityScore());
        preference = Math.addExact(preference, secondThirdPreference);
        totalMiddle = Math.addExact(totalMiddle, secondThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, secondThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, third.rank().primary());
        suitability = Math.subtractExact(suitability, third.value().suitabilityScore());
        target.set(totalCoarseSquared, preference, totalMiddle, suitability, maximumMiddle);
    }

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondMaximumTemplateRadius,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            int thirdMaximumTemplateRadius,
            C3TraderCombinationSearch.PrimitiveRank target) {
        long totalCoarseSquared = 0L;
        long suitability = 0L;
        long preference = 0L;
        long totalMiddle = 0L;
        long maximumMiddle = 0L;

        totalCoarseSquared = Math.addExact(totalCoarseSquared, first.rank().primary());
        suitability = Math.subtractExact(suitability, first.value().suitabilityScore());
        int firstSecondGap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                second.value().point(), secondMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(firstSecondGap));
        long firstSecondMiddle = Math.abs(firstSecondGap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, firstSecondMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstSecondMiddle);
        int firstThirdGap = approximateEnvelopeGap(
                first.value().point(), firstMaximumTemplateRadius,
                third.value().point(), thirdMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(firstThirdGap));
        long firstThirdMiddle = Math.abs(firstThirdGap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, firstThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, firstThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, second.rank().primary());
        suitability = Math.subtractExact(suitability, second.value().suitabilityScore());
        int secondThirdGap = approximateEnvelopeGap(
                second.value().point(), secondMaximumTemplateRadius,
                third.value().point(), thirdMaximumTemplateRadius);
        preference = Math.addExact(preference, preferencePenalty(secondThirdGap));
        long secondThirdMiddle = Math.abs(secondThirdGap - 2000L);
        totalMiddle = Math.addExact(totalMiddle, secondThirdMiddle);
        maximumMiddle = Math.max(maximumMiddle, secondThirdMiddle);

        totalCoarseSquared = Math.addExact(totalCoarseSquared, third.rank().primary());
        suitability = Math.subtractExact(suitability, third.value().suitabilityScore());
        target.set(totalCoarseSquared, preference, totalMiddle, suitability, maximumMiddle);
    }

    private static String traderCombinationFailureDetail(
            ZoneGrid input,
            C3TraderCombinationSearch.Outcome<?> outcome,
            ExactTraderCombinationFailureAccumulator exactFailureEvidence) {
        TraderCombinationSearchDiagnostics diagnostics = outcome.diagnostics();
        // Diagnostics are flattened into one semicolon-separated key=value string, with the
        // failure reason first.
        return outcome.failureReason()
                + ":seed=" + input.worldSeed()
                + ";zone=" + input.zone().serializedName()
                + ";arity=" + diagnostics.arity()
                + ";candidate_counts=" + diagnostics.candidateCounts()
                + ";candidates=" + diagnostics.fullGraphCandidates()
                + ";pairs=" + diagnostics.compatiblePairs()
                + "/" + diagnostics.fullGraphPairs()
                + ";combinations=" + diagnostics.compatibleCombinations()
                + "/" + diagnostics.possibleCombinations()
                + ";pre_pruned=" + diagnostics.prePrunedCombinations()
                + ";exact_checked=" + diagnostics.exactCheckedCombinations()
                + ";cache_hits=" + diagnostics.cacheHits()
                + ";time_nanos=" + diagnostics.elapsedNanos()
                + ";allocated_bytes=" + diagnostics.allocatedBytes()
                + ";complete_graph=" + diagnostics.completeCheapGraphBuilt()
                + ";search_complete=" + diagnostics.searchComplete()
                + ";artificial_top_k=" + diagnostics.artificialTopK()
                + ";exact_failure_evidence=" + exactFailureEvidence.detail()
                + ",accounts_for_exact_checked=" + exactFailureEvidence.accountsFor(diagnostics.exactCheckedCombinations())
                + ";detail=" + diagnostics.failureReason();
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid input,
            List<UsableCell> cells,
            List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PlacementContext placements) {
        return chooseC3FarthestSite(input, cells, selected, template, placements, null);
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid input,
            List<UsableCell> cells,
            List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PlacementContext placements,
            RequiredNonTraderFallbackWorkBudget fallbackBudget) {
        int ordinal = template.identity().ordinal();
        // selected must be non-empty, because the ranking rejects an empty envelope array with
        // IllegalArgumentException.
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        // Without a budget this path uses the combination-search attempt and charges nothing. With
        // a budget, the ranking is charged before it runs, and each candidate is charged by the
        // number of separation checks it needs.
        if (fallbackBudget != null) {
            fallbackBudget.chargeRanking(cells.size(), selectedEnvelopes.length);
        }
        int[] ranked = c3FarthestCandidateOrder(
                input, cells, selectedEnvelopes,
                placements.coarseAnchor(ordinal), ordinal);
        ExactNonTraderFailureAccumulator failures = new ExactNonTraderFailureAccumulator(
                ordinal, ranked.length, template.evidence().templateHash());
        // Candidates are tried in rank order. The first one that is at least 96 blocks from every
        // selected place and passes the exact attempt wins. Each rejection is recorded against its
        // rank.
        for (int rank = 0; rank < ranked.length; rank++) {
            int candidateIndex = ranked[rank];
            UsableCell cell = cells.get(candidateIndex);
            if (fallbackBudget != null) {
                fallbackBudget.chargeWork(selected.size());
            }
            if (!c3LocationSeparated(placements, template, cell.point(), selected)) {
                failures.recordSpatialConflict(rank, cell.point());
                continue;
            }
            PlacementAttempt attempt = fallbackBudget == null
                    ? placements.attemptForCombinationSearch(template, cell)
                    : placements.attemptForRequiredNonTraderFallback(template, cell, fallbackBudget);
            if (attempt.placement() != null) {
                return attempt.placement();
            }
            failures.recordExactFailure(rank, cell.point(), attempt);
        }
        ExactNonTraderFailureEvidence evidence = failures.freeze();
        // Reached only when every ranked candidate failed, which includes an empty cells list.
        throw new PlanningException(
                FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                -1,
                "no exact asset-envelope candidate survived for ordinal="
                        + template.identity().ordinal()
                        + "; exact_nontrader_evidence=" + evidence.detail()
                        + "; last=" + placements.lastFailure(),
                evidence);
    }

    private static boolean c3LocationSeparated(
            PlacementContext placements,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point point,
            List<C3Placement> selected) {
        for (C3Placement existing : selected) {
            if (!placements.separatedAtLeast(template, point,
                    existing.template(), existing.location().center(),
                    96)) {
                return false;
            }
        }
        return true;
    }

    private static C3Coverage c3Coverage(List<UsableCell> cells, List<C3Placement> locations) {
        int maximum = 0;
        // Throws NoSuchElementException when cells is empty.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        LocalPlaceEnvelope.PlacedEnvelope[] placedEnvelopes = c3PlacedEnvelopes(locations);
        for (UsableCell cell : cells) {
            int distance = c3DistanceToNearestEnvelope(cell.point(), placedEnvelopes);
            // Ties on distance go to the lowest point by x then z, so the result does not depend
            // on list order. With no placements every distance is Integer.MAX_VALUE, and that
            // lowest point is returned.
            if (distance > maximum || (distance == maximum && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                maximum = distance;
                farthest = cell.point();
            }
        }
        return new C3Coverage(maximum, farthest);
    }

    private static LocalPlaceEnvelope.PlacedEnvelope[] c3PlacedEnvelopes(List<C3Placement> locations) {
        // Each array index matches the list index of its placement.
        LocalPlaceEnvelope.PlacedEnvelope[] result = new LocalPlaceEnvelope.PlacedEnvelope[locations.size()];
        for (int index = 0; index < locations.size(); index++) {
            C3Placement location = locations.get(index);
            RegionalSettlementPlan.Point anchor = location.location().center();
            result[index] = location.template().envelope().at(anchor.x(), anchor.z());
        }
        return result;
    }

    private static LocalPlaceEnvelope.PlacedEnvelope c3PlacedEnvelope(C3Placement location) {
        RegionalSettlementPlan.Point anchor = location.location().center();
        return location.template().envelope().at(anchor.x(), anchor.z());
    }

    private static int c3DistanceToNearestEnvelope(
            RegionalSettlementPlan.Point point,
            LocalPlaceEnvelope.PlacedEnvelope[] locations) {
        return c3DistanceToNearestEnvelope(point.x(), point.z(), locations);
    }

    private static int c3DistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations) {
        return c3DistanceToNearestEnvelope(x, z, locations, locations.length);
    }

    private static int c3DistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations, int locationCount) {
        return ceilDistance(c3SquaredDistanceToNearestEnvelope(x, z, locations, locationCount));
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations) {
        return c3SquaredDistanceToNearestEnvelope(x, z, locations, locations.length);
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x, int z, LocalPlaceEnvelope.PlacedEnvelope[] locations, int locationCount) {
        // With locationCount 0 this stays Long.MAX_VALUE, which ceilDistance maps to
        // Integer.MAX_VALUE.
        long minimum = Long.MAX_VALUE;
        for (int index = 0; index < locationCount; index++) {
            long squared = locations[index].squaredDistanceTo(x, z);
            minimum = Math.min(minimum, squared);
        }
        return minimum;
    }

    static int[] c3FarthestCandidateOrder(
            ZoneGrid input,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            RegionalSettlementPlan.Point coarseAnchor,
            int ordinal) {
        return c3FarthestCandidateOrder(input, cells, selectedEnvelopes,
                selectedEnvelopes.length, coarseAnchor, ordinal);
    }

    private static int[] c3FarthestCandidateOrder(
            ZoneGrid input,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            int selectedEnvelopeCount,
            RegionalSettlementPlan.Point coarseAnchor,
            int ordinal) {
        Objects.requireNonNull(input, "C3 farthest-site input");
        Objects.requireNonNull(cells, "C3 farthest-site candidates");
        Objects.requireNonNull(selectedEnvelopes, "selected C3 envelopes");
        Objects.requireNonNull(coarseAnchor, "C3 coarse anchor");
        // Only the first selectedEnvelopeCount entries are used, and there must be at least one.
        if (selectedEnvelopeCount < 1 || selectedEnvelopeCount > selectedEnvelopes.length) {
            throw new IllegalArgumentException("C3 farthest-site ranking requires a selected envelope");
        }
        int size = cells.size();
        // Keys are computed once per cell, so the sort compares array entries instead of
        // recomputing distances.
        long[] coarseSquared = new long[size];
        int[] nearestEnvelopeDistance = new int[size];
        int[] suitability = new int[size];
        long[] stableTie = new long[size];
        for (int index = 0; index < size; index++) {
            UsableCell cell = Objects.requireNonNull(cells.get(index), "C3 farthest-site candidate");
            RegionalSettlementPlan.Point point = cell.point();
            coarseSquared[index] = point.squaredDistance(coarseAnchor);
            nearestEnvelopeDistance[index] = c3DistanceToNearestEnvelope(
                    point.x(), point.z(), selectedEnvelopes, selectedEnvelopeCount);
            suitability[index] = cell.suitabilityScore();
            stableTie[index] = tie(input, point, ordinal);
        }
        return stableC3FarthestIndexSort(
                coarseSquared, nearestEnvelopeDistance, suitability, stableTie);
    }

    // Bottom-up merge sort of candidate indices; equal keys keep their index order.
    private static int[] stableC3FarthestIndexSort(
            long[] coarseSquared,
            int[] nearestEnvelopeDistance,
            int[] suitability,
            long[] stableTie) {
        int size = coarseSquared.length;
        int[] order = new int[size];
        int[] scratch = new int[size];
        for (int index = 0; index < size; index++) {
            order[index] = index;
        }
        // Width jumps straight to size once doubling would pass it, so width never overflows int.
        // Each pass merges runs of width into runs of twice that width; with size 5 the widths run
        // 1, 2, 4.
        for (int width = 1; width < size; width = width > size / 2 ? size : width * 2) {
            for (int left = 0; left < size; left = (int) Math.min(
                    size, (long) left + ((long) width * 2L))) {
                int middle = (int) Math.min(size, (long) left + width);
                int right = (int) Math.min(size, (long) middle + width);
                int first = left;
                int second = middle;
                for (int output = left; output < right; output++) {
                    // On a tie (<= 0) the merge takes from the left run, which keeps it stable.
                    // The right run is used once the left run is spent or the right head compares
                    // lower.
                    if (second >= right || (first < middle
                            && c3FarthestIndexCompare(order[first], order[second],
                            coarseSquared, nearestEnvelopeDistance,
                            suitability, stableTie) <= 0)) {
                        scratch[output] = order[first++];
                    } else {
                        scratch[output] = order[second++];
                    }
                }
            }
            // Each pass writes every index in [0, size) to scratch, so swapping the buffers makes
            // order the merged result. A size of 0 or 1 skips the loop and returns the identity
            // order.
            int[] swap = order;
            order = scratch;
            scratch = swap;
        }
        return order;
    }

    /**
     * Ranking order is smaller squared distance to the coarse anchor first, then larger distance
     * to the nearest selected envelope, then higher suitability, then larger tie value, then lower
     * index. Two distinct indices never compare equal.
     */
    private static int c3FarthestIndexCompare(
            int left,
            int right,
            long[] coarseSquared,
            int[] nearestEnvelopeDistance,
            int[] suitability,
            long[] stableTie) {
        int compared = Long.compare(coarseSquared[left], coarseSquared[right]);
        if (compared != 0) {
            return compared;
        }
        compared = Integer.compare(nearestEnvelopeDistance[right], nearestEnvelopeDistance[left]);
        if (compared != 0) {
            return compared;
        }
        compared = Integer.compare(suitability[right], suitability[left]);
        if (compared != 0) {
            return compared;
        }
        compared = Long.compare(stableTie[right], stableTie[left]);
        return compared != 0 ? compared : Integer.compare(left, right);
    }

    private static int approximateEnvelopeGap(
            RegionalSettlementPlan.Point firstPoint,
            int firstMaximumTemplateRadius,
            RegionalSettlementPlan.Point secondPoint,
            int secondMaximumTemplateRadius) {
        // Center distance minus both radii, floored. It is negative when the radius circles
        // overlap. Points 3000 apart with radii 400 and 600 give 2000.
        return (int) Math.floor(firstPoint.distance(secondPoint)
                - firstMaximumTemplateRadius
                - secondMaximumTemplateRadius);
    }

    /**
     * Radius of the circle around the anchor that holds the envelope bounds, measured at the
     * farthest corner. Bounds x -3..5 and z -4..2 give corner squares 25, 13, 41 and 29, so the
     * radius is ceil(sqrt 41) = 7.
     */
    private static int maximumTemplateRadius(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        LocalPlaceEnvelope.Bounds bounds = template.envelope().bounds();
        long maximumSquared = 0L;
        for (int x : new int[]{bounds.minX(), bounds.maxX()}) {
            for (int z : new int[]{bounds.minZ(), bounds.maxZ()}) {
                maximumSquared = Math.max(
                        maximumSquared,
                        Math.addExact((long) x * x, (long) z * z));
            }
        }
        return ceilDistance(maximumSquared);
    }

    // Exact integer ceiling of the square root; Long.MAX_VALUE stands for "no envelope".
    private static int ceilDistance(long squaredDistance) {
        if (squaredDistance == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long floor = (long) Math.sqrt(squaredDistance);
        // The double square root can be off by one for large inputs, so these loops settle floor
        // on the exact integer root.
        while (Math.multiplyExact(floor, floor) > squaredDistance) {
            floor--;
        }
        // The bound stops floor + 1 from going past int range before it is squared.
        while (floor < Integer.MAX_VALUE && Math.multiplyExact(floor + 1L, floor + 1L) <= squaredDistance) {
            floor++;
        }
        // Rounds up unless the root is exact: 16 gives 4 and 17 gives 5. toIntExact throws if the
        // result does not fit an int.
        return Math.toIntExact(Math.multiplyExact(floor, floor) == squaredDistance ? floor : floor + 1L);
    }

    private static RegionalGridRoutePlanner.RoutingGridView coarseRoutingView(ZoneGrid input) {
        Objects.requireNonNull(input, "regional zone grid");
        // toUnmodifiableMap throws IllegalStateException if two cells share a point. sample
        // returns null for points with no usable cell.
        Map<RegionalSettlementPlan.Point, UsableCell> cells = input.cells().stream()
                .collect(Collectors.toUnmodifiableMap(UsableCell::point, Function.identity()));
        return new RegionalGridRoutePlanner.RoutingGridView() {
            @Override
            public int gridStepBlocks() {
                return input.gridStepBlocks();
            }

            @Override
            public UsableCell sample(RegionalSettlementPlan.Point point) {
                return cells.get(point);
            }
        };
    }

    private static List<UsableCell> selectConnectedComponent(ZoneGrid input) {
        return selectConnectedComponent(input, null);
    }

    /**
     * Behaves the same as selectConnectedComponent: both pass no routing grid.
     */
    static List<UsableCell> selectC3ConnectedComponent(ZoneGrid input) {
        return selectConnectedComponent(input, null);
    }

    static List<UsableCell> selectC3ConnectedComponent(
            ZoneGrid input, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        return selectC3ConnectedComponentWithEvidence(input, routingGrid).cells();
    }

}
