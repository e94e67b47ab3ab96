package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

public final class C3LocalPlaceCatalog {

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
    }

    /*
     * Enumerates the supported candidates of every required slot, then selects one
     * pairwise-compatible candidate per slot.
     */
    private static List<BroadPlacement> completeMinimumSchedulePrefix(
            int required,
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode,
            ExactTraderSurfaceMask exactSurfaceMask,
            java.util.function.Supplier<? extends RuntimeException> noCompletePrefix) {
        // Matches the solver's limit of one to fifteen partitions.
        if (required < 1 || required > 15) {
            throw new IllegalArgumentException(
                    "C3 complete-prefix requirement must be in 1..15");
        }
        ArrayList<List<MinimumPrefixCandidate>> partitions =
                new ArrayList<>(required);
        // Must leave entries at index ordinal in both scheduledVariants and scheduledStencils,
        // since they are read right after. The two lists are parallel by variant index.
        for (int ordinal = 0; ordinal < required; ordinal++) {
            loadAuthoredVariants(
                    worldSeed,
                    grid.zone(),
                    ordinal,
                    assets,
                    scheduledVariants,
                    scheduledStencils,
                    authoredVariantsLoaded,
                    stencilStep,
                    routingStep,
                    broadStencilMode);
            ArrayList<MinimumPrefixCandidate> candidates = new ArrayList<>();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> candidateVariants =
                    scheduledVariants.get(ordinal);
            List<CoarseStencil> candidateStencils =
                    scheduledStencils.get(ordinal);
            for (int variant = 0; variant < candidateVariants.size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        candidateVariants.get(variant);
                CoarseStencil stencil = candidateStencils.get(variant);
                for (DynamicRegionalPlanner.UsableCell cell : usable) {
                    RegionalSettlementPlan.Point anchor = cell.point();
                    if (!supports(anchor, stencil, dryPoints, routingGrid)) {
                        continue;
                    }
                    // The exact surface check applies only to templates with a trader role, and
                    // only when a mask is supplied. A null mask admits every supported anchor.
                    if (exactSurfaceMask != null
                            && template.identity().traderRole()
                            != RegionalSettlementPlan.TraderRole.NONE
                            && !exactSurfaceMask.clear(
                            template.envelope(), anchor)) {
                        continue;
                    }
                    candidates.add(new MinimumPrefixCandidate(
                            template,
                            anchor,
                            variant,
                            template.envelope().at(anchor.x(), anchor.z()),
                            cell.suitabilityScore()));
                }
            }
            // Deterministic canonical order for each partition.
            candidates.sort(Comparator
                    .comparingInt(MinimumPrefixCandidate::variantOrdinal)
                    .thenComparingInt(candidate -> candidate.anchor().x())
                    .thenComparingInt(candidate -> candidate.anchor().z()));
            // A slot with no supported anchor fails before the solver runs. requireNonNull turns a
            // supplier that returns null into a NullPointerException.
            if (candidates.isEmpty()) {
                throw Objects.requireNonNull(noCompletePrefix.get(),
                        "C3 minimum-prefix failure");
            }
            partitions.add(List.copyOf(candidates));
        }
        List<MinimumPrefixCandidate> selected =
                completeOrderedMinimumPrefix(
                        partitions,
                        (partitionOrdinal, candidates, available, selectedCandidates) ->
                                rankMinimumPrefixCandidates(
                                        partitionOrdinal,
                                        candidates,
                                        available,
                                        selectedCandidates,
                                        grid,
                                        usable,
                                        routingGrid),
                        (left, right) -> left.placedEnvelope().hasMinimumGap(
                                right.placedEnvelope(),
                                96),
                        noCompletePrefix);
        // One placement per slot, in slot order. The list size always equals `required`.
        return selected.stream()
                .map(candidate -> new BroadPlacement(
                        candidate.template(), candidate.anchor()))
                .toList();
    }

    /**
     * Shared minimum-prefix solver.
     *
     * <p>Selects one candidate per partition so that every pair is compatible. A
     * depth-first search tries candidates in the ranker's order and narrows every
     * later partition to the candidates compatible with the choice. When no complete
     * prefix exists, the supplied failure is thrown.
     */
    static <T> List<T> completeOrderedMinimumPrefix(
            List<List<T>> partitions,
            PrefixRanker<T> ranker,
            PrefixCompatibility<T> compatibility,
            java.util.function.Supplier<? extends RuntimeException> noCompletePrefix) {
        Objects.requireNonNull(partitions, "C3 minimum-prefix partitions");
        Objects.requireNonNull(ranker, "C3 minimum-prefix ranker");
        Objects.requireNonNull(compatibility, "C3 minimum-prefix compatibility");
        Objects.requireNonNull(noCompletePrefix,
                "C3 minimum-prefix failure supplier");
        // List.copyOf rejects null elements and detaches the partitions from the caller's lists,
        // so indexes stay stable for the whole search.
        List<List<T>> frozen = partitions.stream().map(List::copyOf).toList();
        // Every pair is evaluated once before the search starts.
        MinimumPrefixCompatibilityGraph<T> graph =
                MinimumPrefixCompatibilityGraph.create(
                        frozen, compatibility);
        if (frozen.isEmpty() || frozen.size() > 15) {
            throw new IllegalArgumentException(
                    "C3 complete prefix needs between one and fifteen partitions");
        }
        BitSet[] available = new BitSet[frozen.size()];
        for (int ordinal = 0; ordinal < available.length; ordinal++) {
            // Every candidate starts available. Only forward narrowing removes options.
            available[ordinal] = new BitSet(graph.partition(ordinal).size());
            available[ordinal].set(
                    0, graph.partition(ordinal).size());
        }
        ArrayList<T> selected = new ArrayList<>(available.length);
        if (!searchMinimumSchedulePrefix(
                0, graph, available, selected, ranker)) {
            throw Objects.requireNonNull(noCompletePrefix.get(),
                    "C3 minimum-prefix failure");
        }
        return List.copyOf(selected);
    }

    private static <T> boolean searchMinimumSchedulePrefix(
            int ordinal,
            MinimumPrefixCompatibilityGraph<T> graph,
            BitSet[] available,
            ArrayList<T> selected,
            PrefixRanker<T> ranker) {
        // Every partition has a choice, and each was checked against all earlier choices when they
        // were narrowed.
        if (ordinal == available.length) {
            return true;
        }
        // Indexes come out in ascending order, which is the order the ranker receives them in.
        List<Integer> candidates =
                bitIndexes(available[ordinal]);
        List<Integer> ranked =
                List.copyOf(Objects.requireNonNull(
                        ranker.rank(ordinal,
                                graph.partition(ordinal),
                                candidates,
                                List.copyOf(selected)),
                        "C3 minimum-prefix ranked candidates"));
        // The ranker must return a permutation of the available indexes. The search trusts this to
        // cover every option, so an omission could turn a solvable prefix into a false failure.
        requireCompleteRanking(
                available[ordinal], ranked,
                graph.partition(ordinal).size());
        for (int candidate : ranked) {
            // Cloning the array copies only references. Each narrowed later partition gets a fresh
            // BitSet below, so the caller's sets are never changed and backtracking to the next
            // candidate starts from the unchanged `available`. For example, if partition 1 has
            // {0,1,2} available and this candidate's row is {0,3}, then next[1] becomes {0}.
            BitSet[] next = available.clone();
            boolean viable = true;
            // Forward check: a candidate that leaves any later partition with no compatible option
            // is skipped without recursing, so a dead end is found at the earliest ordinal that
            // causes it.
            for (int future = ordinal + 1;
                 future < available.length; future++) {
                BitSet compatible =
                        (BitSet) available[future].clone();
                compatible.and(graph.compatible(
                        ordinal, future, candidate));
                if (compatible.isEmpty()) {
                    viable = false;
                    break;
                }
                next[future] = compatible;
            }
            if (!viable) {
                continue;
            }
            selected.add(graph.partition(ordinal).get(candidate));
            if (searchMinimumSchedulePrefix(
                    ordinal + 1, graph, next, selected, ranker)) {
                return true;
            }
            // Undoes this ordinal's choice so that `selected` again holds exactly one value per
            // ordinal below the current one before the next ranked candidate is tried.
            selected.removeLast();
        }
        return false;
    }

    /**
     * Returns the set bit positions in ascending order as an immutable list.
     */
    private static List<Integer> bitIndexes(BitSet bits) {
        ArrayList<Integer> values = new ArrayList<>(
                bits.cardinality());
        for (int index = bits.nextSetBit(0);
             index >= 0;
             index = bits.nextSetBit(index + 1)) {
            values.add(index);
        }
        return List.copyOf(values);
    }

    private static void requireCompleteRanking(
            BitSet available,
            List<Integer> ranked,
            int partitionSize) {
        // Checking the size first catches extra or missing entries. The loop below catches
        // duplicates, out-of-range values and indexes that are not available.
        if (ranked.size() != available.cardinality()) {
            throw new IllegalArgumentException(
                    "C3 minimum-prefix ranker omitted or added candidates");
        }
        BitSet remaining = (BitSet) available.clone();
        for (Integer candidate : ranked) {
            int checkedCandidate = Objects.requireNonNull(
                    candidate, "C3 minimum-prefix ranked candidate");
            if (checkedCandidate < 0
                    || checkedCandidate >= partitionSize
                    || !remaining.get(checkedCandidate)) {
                throw new IllegalArgumentException(
                        "C3 minimum-prefix ranker duplicated or escaped candidates");
            }
            remaining.clear(checkedCandidate);
        }
        if (!remaining.isEmpty()) {
            throw new IllegalArgumentException(
                    "C3 minimum-prefix ranker omitted candidates");
        }
    }

    private static List<Integer> rankMinimumPrefixCandidates(
            int ordinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> available,
            List<MinimumPrefixCandidate> selected,
            DynamicRegionalPlanner.ZoneGrid grid,
            List<DynamicRegionalPlanner.UsableCell> usable,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        List<BroadPlacement> placements =
                selected.stream()
                        .map(selectedCandidate -> new BroadPlacement(
                                selectedCandidate.template(),
                                selectedCandidate.anchor()))
                        .toList();
        // Rebuilt on every ranking call from the currently selected prefix, so nearest-placed
        // distances reflect exactly the choices made at earlier ordinals.
        BroadDistanceWorkspace distances =
                BroadDistanceWorkspace.create(usable, placements);
        return rankMinimumPrefixCandidates(
                ordinal, candidates, available, distances, grid, routingGrid);
    }

    private static List<Integer> rankMinimumPrefixCandidates(
            int ordinal,
            List<MinimumPrefixCandidate> candidates,
            List<Integer> available,
            BroadDistanceWorkspace distances,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(
                distances, "C3 minimum-prefix distance workspace");
        // The first slot is pulled toward the preferred capital. Each later slot is pulled toward
        // the witness point of the next pocket that the placements so far leave unserved.
        RegionalSettlementPlan.Point target = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(grid, distances, routingGrid)
                        .witness();
        ArrayList<RankedMinimumPrefixCandidate> ranked =
                new ArrayList<>(available.size());
        for (int candidateIndex : available) {
            MinimumPrefixCandidate candidate =
                    candidates.get(candidateIndex);
            int cell = distances.indexAt(candidate.anchor().x(),
                    candidate.anchor().z());
            // A negative index means the anchor is not one of the usable cells the workspace was
            // built from.
            if (cell < 0) {
                throw new IllegalStateException(
                        "C3 minimum-prefix candidate escaped A_usable");
            }
            ranked.add(new RankedMinimumPrefixCandidate(
                    candidateIndex,
                    candidate.variantOrdinal(),
                    candidate.anchor().squaredDistance(target),
                    distances.distanceToNearestAt(cell),
                    candidate.suitabilityScore(),
                    candidate.anchor()));
        }
        // Variant ordinal dominates, so a lower variant anywhere wins over any distance. Within a
        // variant, nearness to the target comes first. Then come the largest distance from already
        // placed sites, higher suitability, and x then z to make the order total and
        // deterministic.
        ranked.sort(Comparator
                .comparingInt(
                        RankedMinimumPrefixCandidate::variantOrdinal)
                .thenComparingLong(
                        RankedMinimumPrefixCandidate::targetDistance)
                .thenComparing(Comparator
                        .comparingLong(
                                RankedMinimumPrefixCandidate::nearestDistance)
                        .reversed())
                .thenComparing(Comparator
                        .comparingInt(
                                RankedMinimumPrefixCandidate::suitabilityScore)
                        .reversed())
                .thenComparingInt(candidate -> candidate.anchor().x())
                .thenComparingInt(candidate -> candidate.anchor().z()));
        return ranked.stream()
                .map(RankedMinimumPrefixCandidate::candidateIndex)
                .toList();
    }

    // Mirrors the first rank of rankMinimumPrefixCandidates(...): smaller
    // variant, then smaller target distance, larger nearest-placed distance,
    // larger stored suitability, smaller x, then smaller z. Returns -1 when no
    // candidate is available.
    private static int firstRankedMinimumPrefixCandidate(
            int ordinal,
            List<MinimumPrefixCandidate> candidates,
            BitSet available,
            BroadDistanceWorkspace distances,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency routingAdjacency) {
        Objects.requireNonNull(candidates, "C3 first-ranked partition");
        Objects.requireNonNull(available, "C3 first-ranked candidates");
        Objects.requireNonNull(
                distances, "C3 first-ranked distance workspace");
        // BitSet.length() is the highest set bit plus one, so this rejects any available index
        // past the end of the partition.
        if (available.length() > candidates.size()) {
            throw new IllegalArgumentException(
                    "C3 first-ranked candidates escaped their partition");
        }
        RegionalSettlementPlan.Point target = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(
                        grid, distances, routingGrid, routingAdjacency).witness();
        int bestIndex = -1;
        long bestTargetDistance = 0;
        long bestNearestDistance = 0;
        for (int candidateIndex = available.nextSetBit(0);
             candidateIndex >= 0;
             candidateIndex = available.nextSetBit(candidateIndex + 1)) {
            MinimumPrefixCandidate candidate =
                    candidates.get(candidateIndex);
            int cell = distances.indexAt(candidate.anchor().x(),
                    candidate.anchor().z());
            if (cell < 0) {
                throw new IllegalStateException(
                        "C3 minimum-prefix candidate escaped A_usable");
            }
            long targetDistance =
                    candidate.anchor().squaredDistance(target);
            long nearestDistance = distances.distanceToNearestAt(cell);
            // The first available candidate becomes the incumbent unconditionally, and a strict
            // "better" keeps the earlier one on a full tie. An empty set leaves -1.
            if (bestIndex < 0 || betterRankedMinimumPrefixCandidate(
                    candidate,
                    targetDistance,
                    nearestDistance,
                    candidates.get(bestIndex),
                    bestTargetDistance,
                    bestNearestDistance)) {
                bestIndex = candidateIndex;
                bestTargetDistance = targetDistance;
                bestNearestDistance = nearestDistance;
            }
        }
        return bestIndex;
    }

    private static boolean betterRankedMinimumPrefixCandidate(
            MinimumPrefixCandidate candidate,
            long targetDistance,
            long nearestDistance,
            MinimumPrefixCandidate incumbent,
            long incumbentTargetDistance,
            long incumbentNearestDistance) {
        // Must stay in step with the comparator in rankMinimumPrefixCandidates. Otherwise the
        // first-ranked pick would differ from the head of the full ranking.
        if (candidate.variantOrdinal() != incumbent.variantOrdinal()) {
            return candidate.variantOrdinal()
                    < incumbent.variantOrdinal();
        }
        if (targetDistance != incumbentTargetDistance) {
            return targetDistance < incumbentTargetDistance;
        }
        if (nearestDistance != incumbentNearestDistance) {
            return nearestDistance > incumbentNearestDistance;
        }
        if (candidate.suitabilityScore() != incumbent.suitabilityScore()) {
            return candidate.suitabilityScore()
                    > incumbent.suitabilityScore();
        }
        if (candidate.anchor().x() != incumbent.anchor().x()) {
            return candidate.anchor().x() < incumbent.anchor().x();
        }
        return candidate.anchor().z() < incumbent.anchor().z();
    }

    private record MinimumPrefixCandidate(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor,
            int variantOrdinal,
            LocalPlaceEnvelope.PlacedEnvelope placedEnvelope,
            int suitabilityScore) {
        private MinimumPrefixCandidate {
            Objects.requireNonNull(template, "C3 minimum-prefix template");
            Objects.requireNonNull(anchor, "C3 minimum-prefix anchor");
            Objects.requireNonNull(
                    placedEnvelope, "C3 minimum-prefix envelope");
            // Negative variant ordinals or suitability scores are rejected, so ranking never sees
            // them.
            if (variantOrdinal < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException(
                        "invalid C3 minimum-prefix candidate evidence");
            }
        }
    }

    private record RankedMinimumPrefixCandidate(
            int candidateIndex,
            int variantOrdinal,
            long targetDistance,
            long nearestDistance,
            int suitabilityScore,
            RegionalSettlementPlan.Point anchor) {
    }

    /**
     * Compatibility between the candidates of every earlier partition and every
     * later partition.
     *
     * <p>Every pair is tested exactly once while the graph is constructed. Only
     * forward pairs are evaluated, so the declared rule is treated as symmetric.
     */
    private static final class MinimumPrefixCompatibilityGraph<T> {
        private final List<List<T>> partitions;
        /**
         * Indexed as [leftPartition][rightPartition][leftCandidate] and giving a BitSet over the
         * right partition's candidates. Only entries with left < right are filled, so callers must
         * pass the earlier partition first, as the search does.
         */
        private final BitSet[][][] forwardCompatibility;
        private final long possiblePairCount;
        private final long compatiblePairCount;

        private MinimumPrefixCompatibilityGraph(
                List<List<T>> partitions,
                BitSet[][][] forwardCompatibility,
                long possiblePairCount,
                long compatiblePairCount) {
            this.partitions = List.copyOf(partitions);
            this.forwardCompatibility = forwardCompatibility;
            this.possiblePairCount = possiblePairCount;
            this.compatiblePairCount = compatiblePairCount;
            // compatibleCount can never exceed possibleCount because each tested pair adds at most
            // one to it. This check guards that accounting.
            if (possiblePairCount < compatiblePairCount
                    || compatiblePairCount < 0) {
                throw new IllegalArgumentException(
                        "invalid C3 minimum-prefix compatibility accounting");
            }
        }

        private static <T> MinimumPrefixCompatibilityGraph<T> create(
                List<List<T>> partitions,
                PrefixCompatibility<T> compatibility) {
            Objects.requireNonNull(
                    compatibility,
                    "C3 minimum-prefix compatibility");
            int partitionCount = partitions.size();
            if (partitionCount < 1
                    || partitionCount > 15
                    || partitions.stream().anyMatch(List::isEmpty)) {
                throw new IllegalArgumentException(
                        "C3 minimum-prefix graph needs one to fifteen non-empty partitions");
            }
            BitSet[][][] forward =
                    new BitSet[partitionCount][partitionCount][];
            long possibleCount = 0;
            long compatibleCount = 0;
            for (int leftPartition = 0;
                 leftPartition < partitionCount - 1;
                 leftPartition++) {
                List<T> leftCandidates = partitions.get(leftPartition);
                for (int rightPartition = leftPartition + 1;
                     rightPartition < partitionCount;
                     rightPartition++) {
                    List<T> rightCandidates =
                            partitions.get(rightPartition);
                    // Counts every cross-partition pair, with overflow raising
                    // ArithmeticException. For example, partitions of sizes 2, 3 and 4 give 2*3 +
                    // 2*4 + 3*4 = 26 possible pairs.
                    possibleCount = Math.addExact(
                            possibleCount,
                            Math.multiplyExact(
                                    (long) leftCandidates.size(),
                                    rightCandidates.size()));
                    BitSet[] rows = new BitSet[leftCandidates.size()];
                    for (int left = 0;
                         left < leftCandidates.size();
                         left++) {
                        BitSet row = new BitSet(rightCandidates.size());
                        for (int right = 0;
                             right < rightCandidates.size();
                             right++) {
                            // The rule is evaluated only as (earlier, later). A compatibility that
                            // is not symmetric is therefore seen only in that direction.
                            if (compatibility.compatible(
                                    leftCandidates.get(left),
                                    rightCandidates.get(right))) {
                                row.set(right);
                                compatibleCount = Math.incrementExact(
                                        compatibleCount);
                            }
                        }
                        rows[left] = row;
                    }
                    forward[leftPartition][rightPartition] = rows;
                }
            }
            return new MinimumPrefixCompatibilityGraph<>(
                    partitions,
                    forward,
                    possibleCount,
                    compatibleCount);
        }

        private List<T> partition(int ordinal) {
            return partitions.get(ordinal);
        }

        private BitSet compatible(
                int leftPartition,
                int rightPartition,
                int leftCandidate) {
            return forwardCompatibility
                    [leftPartition][rightPartition][leftCandidate];
        }
    }

    private static final class MinimumPrefixMissing
            extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        private IllegalStateException externalFailure() {
            // Only ordinals 0 through 6 are accepted. The returned exception keeps the message but
            // drops this type and the ordinal.
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException(
                        "invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    /** Freezes a prefix that must hold at least seven values. */
    static <T> List<T> freezeMaximumSupportedPrefix(
            int maximumCount,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> minimumFailure) {
        // With a fixed requirement of seven, any maximumCount below seven fails the bounds check
        // in the overload below.
        return freezeMaximumSupportedPrefix(
                7, maximumCount, resolver, minimumFailure);
    }

    static <T> List<T> freezeMaximumSupportedPrefix(
            int requiredCount,
            int maximumCount,
            PrefixResolver<T> resolver,
            IntFunction<? extends RuntimeException> minimumFailure) {
        // For example, required 7 with maximum 5 throws, while 7 with 15 resolves up to fifteen
        // values.
        if (requiredCount < 1
                || requiredCount > maximumCount
                || maximumCount > 15) {
            throw new IllegalArgumentException(
                    "C3 prefix bounds must satisfy 1 <= required <= maximum <= 15");
        }
        Objects.requireNonNull(resolver, "C3 prefix resolver");
        Objects.requireNonNull(minimumFailure,
                "C3 minimum-prefix failure factory");
        ArrayList<T> selected = new ArrayList<>(maximumCount);
        // Greedy with no backtracking: each value is fixed once accepted. The resolver sees an
        // immutable snapshot of the accepted prefix.
        for (int ordinal = 0; ordinal < maximumCount; ordinal++) {
            Optional<T> next = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(selected)),
                    "C3 prefix resolver result");
            // An empty result before the required count is a failure for that ordinal. At or after
            // the required count it simply ends the prefix.
            if (next.isEmpty()) {
                if (ordinal < requiredCount) {
                    throw Objects.requireNonNull(
                            minimumFailure.apply(ordinal),
                            "C3 minimum-prefix failure");
                }
                break;
            }
            selected.add(Objects.requireNonNull(
                    next.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(selected);
    }

    /**
     * Orders the currently available candidate indexes of one partition.
     *
     * <p>The implementation must return exactly the available indexes; omissions
     * or duplicates are rejected.
     */
    @FunctionalInterface
    interface PrefixRanker<T> {
        List<Integer> rank(
                int ordinal,
                List<T> partition,
                List<Integer> available,
                List<T> selected);
    }

    @FunctionalInterface
    interface PrefixCompatibility<T> {
        boolean compatible(T left, T right);
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    @FunctionalInterface
    interface PrefixResolver<T> {
        Optional<T> resolve(int ordinal, List<T> acceptedPrefix);
    }

}
