package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public final class C3LocalPlaceCatalog {

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point anchor) {}

    record V8CoverageImprovement(int candidateIndex, long maximumSquaredDistance) {
        V8CoverageImprovement {
            if (candidateIndex < 0 || maximumSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid C3 v8 coverage improvement");
            }
        }
    }

    /// Coverage improvement together with the replacement ordinal and candidate index that produced it,
    /// and the candidate's squared distance to the farthest uncovered witness.
    private record V8AppliedCoverageImprovement(
            int ordinal,
            int candidateIndex,
            long maximumSquaredDistance,
            long witnessSquaredDistance
    ) {
        private V8AppliedCoverageImprovement {
            if (ordinal < 2 || candidateIndex < 0 || maximumSquaredDistance < 0L || witnessSquaredDistance < 0L) {
                throw new IllegalArgumentException("invalid applied C3 v8 coverage improvement");
            }
        }
    }

    /**
     * A private type lets selectBroadPlacements tell a missing minimum-prefix slot apart from any
     * other IllegalStateException.
     */
    private static final class MinimumPrefixMissing extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        /**
         * Only ordinals 0 to 6 are valid here. Those become a plain IllegalStateException with the
         * same message; any other ordinal throws instead of returning.
         */
        private IllegalStateException externalFailure() {
            return switch (ordinal) {
                case 0, 1, 2, 3, 4, 5, 6 -> new IllegalStateException(getMessage());
                default -> throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            };
        }
    }

    @FunctionalInterface
    interface PrefixResolver<T> {
        /// Resolves the value for the given ordinal after the frozen prefix; empty when none fits.
        Optional<T> resolve(int ordinal, List<T> frozenPrefix);
    }

    private static Optional<V8AppliedCoverageImprovement> v8CoverageImprovementCandidate(
            List<DynamicRegionalPlanner.UsableCell> usable, List<? extends List<MinimumPrefixCandidate>> prebuiltBroadPartitions,
            V8CoverageGapIndex coverageGapIndex,
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> originalRoads, ArrayList<BroadPlacement> placements
    ) {
        // Placed envelopes are listed in placement order, so index i is the envelope at ordinal i.
        List<LocalPlaceEnvelope.PlacedEnvelope> frozenPrefix = placements.stream()
                .map(placement -> placement.template().envelope().at(placement.anchor().x(), placement.anchor().z()))
                .toList();
        // The witness is taken once from the whole current prefix and shared by every replacement
        // ordinal. If nothing is left uncovered, no replacement is tried at all.
        Optional<RegionalSettlementPlan.Point> optionalWitness = v8FarthestUncoveredWitness(usable, frozenPrefix);
        if (optionalWitness.isEmpty()) {
            return Optional.empty();
        }
        RegionalSettlementPlan.Point witness = optionalWitness.orElseThrow();
        V8AppliedCoverageImprovement best = null;
        MinimumPrefixCandidate bestCandidate = null;
        // Ordinals 0 and 1 are never replaced, so the partition list is offset by two. Partition 0
        // holds the candidates for ordinal 2, and so on. This matches the ordinal >= 2 check in
        // V8AppliedCoverageImprovement.
        for (int replaceOrdinal = 2; replaceOrdinal < placements.size(); replaceOrdinal++) {
            List<MinimumPrefixCandidate> partition = prebuiltBroadPartitions.get(replaceOrdinal - 2);
            int[] variants = new int[partition.size()];
            ArrayList<LocalPlaceEnvelope.PlacedEnvelope> candidateEnvelopes = new ArrayList<>(partition.size());
            ArrayList<RegionalSettlementPlan.Point> candidateAnchors = new ArrayList<>(partition.size());
            ArrayList<Integer> externallyAdmissible = new ArrayList<>();

            BitSet blocked = coverageGapIndex.blockedCandidateIndexes(
                    replaceOrdinal - 2, frozenPrefix, replaceOrdinal, -1);
            for (int candidateIndex = 0; candidateIndex < partition.size(); candidateIndex++) {
                MinimumPrefixCandidate candidate = partition.get(candidateIndex);
                variants[candidateIndex] = candidate.variantOrdinal();
                candidateEnvelopes.add(candidate.placedEnvelope());
                candidateAnchors.add(candidate.anchor());
                // A candidate stays eligible only if the gap index does not block it and swapping
                // it in still keeps the gateway road.
                if (!blocked.get(candidateIndex) && v8RepairKeepsGatewayRoad(
                        originalRoads, frozenPrefix, replaceOrdinal, candidate.placedEnvelope())) {
                    externallyAdmissible.add(candidateIndex);
                }
            }

            Optional<V8CoverageImprovement> optional = v8CoverageImprovementCandidate(usable, frozenPrefix, replaceOrdinal,
                    candidateEnvelopes, variants, candidateAnchors, externallyAdmissible);
            if (optional.isEmpty()) {
                continue;
            }
            V8CoverageImprovement improvement = optional.orElseThrow();
            MinimumPrefixCandidate candidate = partition.get(improvement.candidateIndex());
            // Distance from the chosen candidate to the shared witness. It is used only as the
            // second tie-breaker.
            long witnessDistance = candidate.placedEnvelope().squaredDistanceTo(witness.x(), witness.z());
            V8AppliedCoverageImprovement applied = new V8AppliedCoverageImprovement(
                    replaceOrdinal, improvement.candidateIndex(), improvement.maximumSquaredDistance(), witnessDistance);
            // Only the single best replacement across all ordinals is kept. The first one found
            // always seeds the comparison.
            if (best == null || betterV8AppliedCoverageImprovement(applied, candidate, best, bestCandidate)) {
                best = applied;
                bestCandidate = candidate;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Gives a strict order so the winner does not depend on loop order. Lower is better at each
     * step: worst-case squared distance, then distance to the witness, variant ordinal, anchor x,
     * anchor z, replacement ordinal, and finally candidate index.
     */
    private static boolean betterV8AppliedCoverageImprovement(
            V8AppliedCoverageImprovement candidate, MinimumPrefixCandidate candidatePlacement,
            V8AppliedCoverageImprovement incumbent, MinimumPrefixCandidate incumbentPlacement
    ) {
        int compared = Long.compare(candidate.maximumSquaredDistance(), incumbent.maximumSquaredDistance());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Long.compare(candidate.witnessSquaredDistance(), incumbent.witnessSquaredDistance());
        if (compared != 0) {
            return compared < 0;
        }
        compared = Integer.compare(candidatePlacement.variantOrdinal(), incumbentPlacement.variantOrdinal());
        if (compared != 0) {
            return compared < 0;
        }
        if (candidatePlacement.anchor().x() != incumbentPlacement.anchor().x()) {
            return candidatePlacement.anchor().x() < incumbentPlacement.anchor().x();
        }
        if (candidatePlacement.anchor().z() != incumbentPlacement.anchor().z()) {
            return candidatePlacement.anchor().z() < incumbentPlacement.anchor().z();
        }
        if (candidate.ordinal() != incumbent.ordinal()) {
            return candidate.ordinal() < incumbent.ordinal();
        }
        return candidate.candidateIndex() < incumbent.candidateIndex();
    }

    private static int v8OwnerIndex(List<DynamicRegionalPlanner.UsableCell> ownerCells, RegionalSettlementPlan.Point anchor) {
        for (int owner = 0; owner < ownerCells.size(); owner++) {
            if (ownerCells.get(owner).point().equals(anchor)) {
                return owner;
            }
        }
        // The anchor must equal an owner cell point exactly. If none matches, this throws; if
        // several match, the first index is used.
        throw new IllegalArgumentException("v8 broad city escaped its owner cells");
    }

    private static List<BroadPlacement> selectBroadPlacements(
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
            BroadStencilMode broadStencilMode
    ) {
        // Uses the default minimum of 7 placements and runs without an exact surface mask.
        return selectBroadPlacements(7, worldSeed, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                null);
    }

    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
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
            BroadStencilMode broadStencilMode
    ) {
        return selectBroadPlacements(requiredCount, worldSeed, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                null);
    }

    private static List<BroadPlacement> selectBroadPlacements(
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
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        // Uses the default minimum of 7 placements with the given surface mask.
        return selectBroadPlacements(7, worldSeed, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                exactSurfaceMask);
    }

    /// Freezes the longest supported broad prefix; when the minimum schedule cannot be met greedily, the
    /// minimum prefix is completed first and then extended.
    private static List<BroadPlacement> selectBroadPlacements(
            int requiredCount,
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
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        PrefixResolver<BroadPlacement> unboundedResolver = (ordinal, frozenPrefix) -> resolveBroadPlacement(
                worldSeed, ordinal, frozenPrefix, grid, usable, dryPoints, routingGrid, assets,
                scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                broadStencilMode, exactSurfaceMask);
        // With a surface mask, the greedy pass wraps each resolution so a performance blocker past
        // the minimum prefix ends the prefix instead of failing. Without a mask, exceptions pass
        // through unchanged.
        PrefixResolver<BroadPlacement> greedyResolver = exactSurfaceMask == null ? unboundedResolver
                : (ordinal, frozenPrefix) -> {
                    return resolveOptionalExactSurfaceBound(
                            ordinal, () -> unboundedResolver.resolve(ordinal, frozenPrefix));
                };
        try {
            // Grows greedily up to 15 placements, and needs requiredCount of them. A gap inside
            // the required range is reported as MinimumPrefixMissing.
            return freezeMaximumSupportedPrefix(
                    requiredCount,
                    15,
                    greedyResolver,
                    ordinal -> minimumPrefixMissing(grid.zone(), ordinal));
        } catch (MinimumPrefixMissing failure) {
            // Fallback when the greedy pass cannot fill the required prefix. It completes the
            // minimum by another route, handing over the caught failure, and then extends greedily
            // up to 15 again.
            List<BroadPlacement> completedMinimum = completeMinimumSchedulePrefix(requiredCount,
                    worldSeed, grid, usable, dryPoints, routingGrid, assets, scheduledVariants,
                    scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode,
                    exactSurfaceMask, () -> failure);
            return extendSupportedPrefix(
                    15, completedMinimum, greedyResolver);
        }
    }

    static <T> Optional<T> resolveOptionalExactSurfaceBound(
            int ordinal, Supplier<Optional<T>> resolver
    ) {
        Objects.requireNonNull(resolver, "C3 exact-surface optional resolver");
        try {
            return Objects.requireNonNull(resolver.get(), "C3 exact-surface optional resolution");
        } catch (IllegalStateException blocker) {
            // Only ordinals 7 and above may swallow a performance blocker, and then they resolve
            // to empty. Any other IllegalStateException, or any blocker below 7, is rethrown.
            if (ordinal >= 7 && ExactTraderSurfaceMask.isPerformanceBlocker(blocker)) {
                return Optional.empty();
            }
            throw blocker;
        }
    }

    private static Optional<BroadPlacement> resolveBroadPlacement(
            long worldSeed,
            int ordinal,
            List<BroadPlacement> frozenPrefix,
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
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        BroadDistanceWorkspace distanceWorkspace = BroadDistanceWorkspace.create(usable, frozenPrefix);
        // Ordinal 0 aims at the zone's preferred capital. Every later ordinal aims at the witness
        // of the next unserved pocket, given the prefix frozen so far.
        RegionalSettlementPlan.Point preferred = ordinal == 0
                ? grid.preferredCapital()
                : nextUnservedPocket(grid, distanceWorkspace, routingGrid).witness();
        int variantOrdinal = 0;
        // Variants are tried in list order and the first one with an anchor wins. The lists are
        // read again on each pass because loadAuthoredVariants replaces them.
        while (true) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = scheduledVariants.get(ordinal);
            List<CoarseStencil> stencils = scheduledStencils.get(ordinal);
            if (variantOrdinal >= variants.size()) {
                // Authored fallback variants are loaded lazily once the scheduled ones are exhausted.
                if (!authoredVariantsLoaded[ordinal]) {
                    loadAuthoredVariants(worldSeed, grid.zone(), ordinal, assets, scheduledVariants,
                            scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, broadStencilMode);
                    // Retry only if the authored list is longer than what was already tried.
                    // Otherwise this ordinal has no placement.
                    if (variantOrdinal < scheduledVariants.get(ordinal).size()) {
                        continue;
                    }
                }
                return Optional.empty();
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate variant = variants.get(variantOrdinal);
            // Variants with no trader role, or a run without a mask, use the plain anchor search.
            // Trader variants under a mask need a surface-clear anchor.
            Optional<RegionalSettlementPlan.Point> anchor = exactSurfaceMask == null
                    || variant.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE
                    ? findBroadAnchor(grid, distanceWorkspace, dryPoints, variant.envelope(),
                            stencils.get(variantOrdinal), preferred, routingGrid)
                    : findBroadSurfaceClearAnchor(grid, distanceWorkspace, dryPoints, variant,
                            stencils.get(variantOrdinal), preferred, routingGrid, exactSurfaceMask);
            if (anchor.isPresent()) {
                return Optional.of(new BroadPlacement(variant, anchor.orElseThrow()));
            }
            variantOrdinal++;
        }
    }

    private static void loadAuthoredVariants(long worldSeed, MacroZone zone, int ordinal,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            BroadStencilMode broadStencilMode
    ) {
        if (authoredVariantsLoaded[ordinal]) {
            return;
        }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authoredVariants = C3LocalPlaceTemplatePlanner
                .planVariants(worldSeed, zone, ordinal, C3RegionalRoleSchedule.role(ordinal), assets);
        // The first authored variant must match the scheduled ordinary variant in identity and
        // template hash. Variants already tried by index are not tried again, so a mismatch here
        // would skew the sequence and is treated as fatal.
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate ordinary = scheduledVariants.get(ordinal).getFirst();
        if (!authoredVariants.getFirst().identity().equals(ordinary.identity())
                || !authoredVariants.getFirst().evidence().templateHash()
                .equals(ordinary.evidence().templateHash())) {
            throw new IllegalStateException("C3 ordinary/fallback template sequence drifted");
        }
        // Variants and stencils are rebuilt in the same order, so stencils.get(i) always belongs
        // to variants.get(i).
        scheduledVariants.set(ordinal, List.copyOf(authoredVariants));
        scheduledStencils.set(ordinal, authoredVariants.stream()
                .map(template -> broadStencilMode == BroadStencilMode.ORDINARY
                        ? coarseStencil(template, stencilStep, routingStep)
                        : coarseSupportStencil(template.envelope(), stencilStep))
                .toList());
        // The flag is set only after both lists are replaced. A load that throws leaves it false.
        authoredVariantsLoaded[ordinal] = true;
    }

    private static MinimumPrefixMissing minimumPrefixMissing(MacroZone zone, int ordinal) {
        return new MinimumPrefixMissing(ordinal,
                "C3_COARSE_MINIMUM_SCHEDULE_PREFIX_MISSING:zone=" + zone.serializedName()
                        + ";ordinal=" + ordinal
                        + ";role=" + C3RegionalRoleSchedule.role(ordinal).serializedName());
    }

    private static <T> List<T> extendSupportedPrefix(
            int maximumCount, List<T> frozenPrefix, PrefixResolver<T> resolver
    ) {
        // Each step hands the resolver an immutable snapshot of the placements so far. The loop
        // stops at the first empty result. A prefix already at maximumCount comes back unchanged,
        // and null results are rejected.
        ArrayList<T> selected = new ArrayList<>(List.copyOf(frozenPrefix));
        for (int ordinal = selected.size(); ordinal < maximumCount; ordinal++) {
            Optional<T> next = Objects.requireNonNull(
                    resolver.resolve(ordinal, List.copyOf(selected)), "C3 prefix resolver result");
            if (next.isEmpty()) {
                break;
            }
            selected.add(Objects.requireNonNull(next.orElseThrow(), "C3 resolved prefix value"));
        }
        return List.copyOf(selected);
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

}
