package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;
    private final boolean exactSurfacePreflight;
    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;

    // Stackless signal that carries the typed lazy-preparation transition.
    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired preparation) {
            // No message, no cause, suppression off and no stack trace, so this exception stays
            // cheap to throw; it only carries the preparation out to a caller.
            super(null, null, false, false);
            this.preparation = Objects.requireNonNull(preparation, "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }

    private record FineBroadResult(List<BroadPlacement> selected, FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
        FineBroadResult(List<BroadPlacement> selected, FineCandidateAuthority authority,
                List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
            // Copies make the record immune to later changes in the caller's lists, and they
            // reject null elements.
            selected = List.copyOf(selected);
            authority = Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // A fine result must carry exactly seven unary receipts, and every one must be
            // accepted; anything else is rejected at construction.
            if (unaryReceipts.size() != 7
                    || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
            this.selected = selected;
            this.authority = authority;
            this.unaryReceipts = unaryReceipts;
        }
    }

    private record FineRefinementAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Parses as (result == null) == (failure == null), so it throws when both are null or
            // both are set: an attempt holds exactly one of a result or a failure.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    /**
     * Pairs a chosen template with the anchor it was placed at.
     */
    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {}

    private static C3LocalPlaceCatalog resolveDenseReference(LazyPreparation preparation) {
        preparation = Objects.requireNonNull(preparation, "C3 dense-reference preparation");
        DenseReferencePreparation dense = Objects.requireNonNull(preparation.denseReference(),
                "C3 dense-reference transition state");
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants =
                new ArrayList<>(dense.scheduledVariants());
        ArrayList<List<CoarseStencil>> stencils = new ArrayList<>(dense.scheduledStencils());
        // The lists are copied into fresh ArrayLists because the record holds unmodifiable ones.
        // authoredVariantsLoaded() hands out a clone, so refinement cannot alter the stored
        // reference state.
        var refined = refineMinimumPrefixAtSixteenBlocks(dense.worldSeed(), dense.grid(),
                dense.routingGrid(), dense.assets(), variants, stencils, dense.authoredVariantsLoaded(),
                dense.stencilStep(), dense.routingStep(), dense.exactSurfaceMask(), dense.exactUnaryMask(), true);
        // Without a result the attempt holds a failure, so refined.failure() is non-null here.
        if (refined.result() == null) {
            throw new IllegalStateException(refined.failure().detail(dense.grid().zone()));
        }
        var result = refined.result();
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = result.selected().stream()
                .map(BroadPlacement::template).toList();
        List<RegionalSettlementPlan.Point> anchors = result.selected().stream()
                .map(BroadPlacement::anchor).toList();
        return new C3LocalPlaceCatalog(dense.worldSeed(), dense.grid().zone(),
                templates.getFirst().assetCatalogHash(), templates, anchors,
                result.authority().coverageCells().stream().map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()), result.authority(), result.unaryReceipts(),
                true, dense.grid());
    }

    /**
     * This signal fires before any broad placement exists, so the lists of broad templates and
     * anchors are empty and coverage is the whole grid.
     */
    private static LazyPreparationSignal broadPrefixLazyTransition(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask) {
        LazyPreparation preparation = snapshotLazyPreparation(C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED,
                worldSeed, grid, routingGrid, assets, scheduledVariants, scheduledStencils,
                authoredVariantsLoaded, stencilStep, routingStep, exactSurfaceMask, exactUnaryMask,
                List.of(), List.of(), grid.cells());
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.BROAD_PREFIX_EXHAUSTED, preparation));
    }

    /**
     * Unlike the broad case, this one carries the broad templates, anchor origins and coverage
     * found so far.
     */
    private static LazyPreparationSignal traderSurfacePrefixLazyTransition(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
            List<RegionalSettlementPlan.Point> broadAnchorOrigins,
            List<DynamicRegionalPlanner.UsableCell> coverageCells) {
        LazyPreparation preparation = snapshotLazyPreparation(
                C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, worldSeed, grid, routingGrid,
                assets, scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep,
                routingStep, exactSurfaceMask, exactUnaryMask, broadTemplates, broadAnchorOrigins,
                coverageCells);
        return new LazyPreparationSignal(new C3V7Preparation.LazyRequired(
                C3V7Preparation.Trigger.TRADER_SURFACE_PREFIX_EXHAUSTED, preparation));
    }

    private static LazyPreparation snapshotLazyPreparation(C3V7Preparation.Trigger trigger,
            long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<? extends List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask,
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
            List<RegionalSettlementPlan.Point> broadAnchorOrigins,
            List<DynamicRegionalPlanner.UsableCell> coverageCells) {
        // The schedule must have 15 partitions, one stencil list and one loaded flag per
        // partition, and a stencil step no finer than the routing step.
        if (scheduledVariants.size() != 15
                || scheduledStencils.size() != scheduledVariants.size()
                || authoredVariantsLoaded.length != scheduledVariants.size()
                || stencilStep < routingStep) {
            throw new IllegalArgumentException("C3 lazy preparation schedule is incomplete");
        }
        for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
            // Within a partition, the variants and stencils are parallel lists and must have equal
            // length.
            if (scheduledVariants.get(ordinal).size() != scheduledStencils.get(ordinal).size()) {
                throw new IllegalArgumentException("C3 lazy preparation variant/stencil state drifted");
            }
        }
        PrimitiveRoutingComponentAuthority primitive = exactUnaryAuthority(routingGrid);
        // The dense reference copies the schedule as it stood before completion.
        // resolveDenseReference can then rerun refinement from that exact state.
        DenseReferencePreparation denseReference = new DenseReferencePreparation(worldSeed, grid,
                routingGrid, assets, copyTemplateSchedule(scheduledVariants),
                copyStencilSchedule(scheduledStencils), authoredVariantsLoaded, stencilStep, routingStep,
                exactSurfaceMask, exactUnaryMask);
        // Each of the 15 ordinals gets its full authored variant list, with already prepared
        // templates swapped in where identity and template hash match.
        List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeVariants =
                completeAuthoredVariants(worldSeed, grid.zone(), assets, scheduledVariants);
        // Stencils are rebuilt at the routing step, and routingStep is passed for both step
        // arguments below. The lazy state therefore works at routing resolution even when
        // stencilStep was coarser.
        List<List<CoarseStencil>> completeStencils = lazySupportStencils(completeVariants, routingStep);
        boolean[] completeAuthoredVariants = new boolean[completeVariants.size()];
        Arrays.fill(completeAuthoredVariants, true);
        // Existing masks are reused so that work already recorded in them carries over; only a
        // missing mask is built fresh.
        ExactTraderSurfaceMask retainedSurfaceMask = exactSurfaceMask == null
                ? new ExactTraderSurfaceMask(primitive) : exactSurfaceMask;
        ExactLocalPlacementUnaryMask retainedUnaryMask = exactUnaryMask == null
                ? new ExactLocalPlacementUnaryMask(primitive) : exactUnaryMask;
        return new LazyPreparation(trigger, 4, 7, 7, 15, null, worldSeed, grid, routingGrid, assets,
                completeVariants, completeStencils, completeAuthoredVariants, routingStep, routingStep,
                primitive, retainedSurfaceMask, retainedUnaryMask,
                broadTemplates,
                broadAnchorOrigins,
                grid.cells(), primaryOwnerIndexes(grid.cells(), broadAnchorOrigins), new int[0],
                coverageCells, true, denseReference);
    }

    /**
     * Builds the lazy preparation for the case where an ordinary catalog ran out of exact
     * candidates.
     */
    static LazyPreparation lazyPreparationAfterOrdinary(C3LocalPlaceCatalog ordinaryCatalog,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(ordinaryCatalog, "ordinary C3 lazy source catalog");
        Objects.requireNonNull(grid, "ordinary C3 lazy source grid");
        Objects.requireNonNull(assets, "ordinary C3 lazy source assets");
        // Adapt before the hash comparison below, since that comparison plans from these adapted
        // assets.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        // The catalog must come from this same seed, zone and grid, must be an ordinary one (no
        // fine authority), and must pair each anchor with a template. Its asset hash must match
        // the hash planned for ordinal 0 from the adapted assets.
        if (ordinaryCatalog.worldSeed != grid.worldSeed() || ordinaryCatalog.zone != grid.zone()
                || ordinaryCatalog.sourceGrid == null || !ordinaryCatalog.sourceGrid.equals(grid)
                || ordinaryCatalog.fineCandidateAuthority != null
                || ordinaryCatalog.coarseAnchors.isEmpty()
                || ordinaryCatalog.coarseAnchors.size() != ordinaryCatalog.templates.size()
                || !ordinaryCatalog.assetCatalogHash.equals(C3LocalPlaceTemplatePlanner.planVariants(
                ordinaryCatalog.worldSeed, ordinaryCatalog.zone, 0,
                C3RegionalRoleSchedule.role(0), assets).getFirst().assetCatalogHash())) {
            throw new IllegalArgumentException("ordinary C3 lazy preparation differs from its catalog");
        }
        PrimitiveRoutingComponentAuthority primitive = exactUnaryAuthority(routingGrid);
        // The catalog must have been built with exact surface preflight.
        if (!ordinaryCatalog.exactSurfacePreflight
                || !primitive.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException("ordinary C3 lazy preparation requires exact surface authority");
        }
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeVariants =
                new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authored =
                    new ArrayList<>(C3LocalPlaceTemplatePlanner.planVariants(ordinaryCatalog.worldSeed,
                            ordinaryCatalog.zone, ordinal, C3RegionalRoleSchedule.role(ordinal), assets));
            // Templates are indexed by ordinal. Ordinals past the catalog's template count keep
            // only the freshly authored variants.
            if (ordinal < ordinaryCatalog.templates.size()) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate retained =
                        ordinaryCatalog.templates.get(ordinal);
                int retainedIndex = authoredVariantIndex(authored, retained);
                if (retainedIndex < 0) {
                    throw new IllegalArgumentException("ordinary C3 template is absent from its authored variants");
                }
                // The retained template replaces its authored twin in place, so the list order
                // stays the authored order.
                authored.set(retainedIndex, retained);
            }
            completeVariants.add(List.copyOf(authored));
        }
        int routingStep = routingGrid.gridStepBlocks();
        boolean[] completeAuthoredVariants = new boolean[completeVariants.size()];
        Arrays.fill(completeAuthoredVariants, true);
        List<DynamicRegionalPlanner.UsableCell> coverageCells = grid.cells().stream()
                .filter(cell -> ordinaryCatalog.coarseUsablePoints.contains(cell.point())).toList();
        // Filtering keeps cells in grid order. A count mismatch means the catalog's usable points
        // and this grid's cells do not line up one to one.
        if (coverageCells.size() != ordinaryCatalog.coarseUsablePoints.size()) {
            throw new IllegalArgumentException("ordinary C3 lazy coverage escaped its source grid");
        }
        // Unlike the snapshot path, this starts from fresh masks, passes false for the surface
        // flag and carries no dense-reference state.
        return new LazyPreparation(C3V7Preparation.Trigger.ORDINARY_EXACT_EXHAUSTED, 4, 7, 7, 15, null,
                ordinaryCatalog.worldSeed, grid, routingGrid, assets, completeVariants,
                lazySupportStencils(completeVariants, routingStep), completeAuthoredVariants, routingStep,
                routingStep, primitive, new ExactTraderSurfaceMask(primitive),
                new ExactLocalPlacementUnaryMask(primitive), ordinaryCatalog.templates,
                ordinaryCatalog.coarseAnchors,
                grid.cells(), primaryOwnerIndexes(grid.cells(), ordinaryCatalog.coarseAnchors), new int[0],
                coverageCells, false, null);
    }

    /**
     * The routing grid must be both a primitive authority and monotone undirected, and must have
     * both the unary and the surface preflight authority.
     */
    private static PrimitiveRoutingComponentAuthority exactUnaryAuthority(
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        if (!(Objects.requireNonNull(routingGrid, "C3 lazy preparation routing grid")
                instanceof PrimitiveRoutingComponentAuthority primitive)
                || !(routingGrid instanceof RegionalGridRoutePlanner.MonotoneUndirectedRoutingGridView)
                || !primitive.hasExactLocalPlacementUnaryPreflightAuthority()
                || !primitive.hasExactLocalEnvelopeSurfacePreflightAuthority()) {
            throw new IllegalArgumentException("C3 lazy preparation requires monotone primitive exact unary and surface authority");
        }
        return primitive;
    }

    private static List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeAuthoredVariants(
            long worldSeed, MacroZone zone, RuntimeAssetCatalog.Snapshot assets,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> existingSchedule) {
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> complete =
                new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> existing = List.copyOf(existingSchedule.get(ordinal));
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authored =
                    new ArrayList<>(C3LocalPlaceTemplatePlanner.planVariants(worldSeed, zone, ordinal,
                            C3RegionalRoleSchedule.role(ordinal), assets));
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate retained : existing) {
                int retainedIndex = authoredVariantIndex(authored, retained);
                if (retainedIndex < 0) {
                    throw new IllegalStateException("C3 prepared variant is absent from its authored schedule");
                }
                authored.set(retainedIndex, retained);
            }
            complete.add(List.copyOf(authored));
        }
        return List.copyOf(complete);
    }

    /**
     * A variant matches only when both identity and template hash agree. The first such index is
     * returned, or -1 when none matches.
     */
    private static int authoredVariantIndex(List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> authored,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate retained) {
        for (int index = 0; index < authored.size(); index++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidate = authored.get(index);
            if (candidate.identity().equals(retained.identity())
                    && candidate.evidence().templateHash().equals(retained.evidence().templateHash())) {
                return index;
            }
        }
        return -1;
    }

    private static List<List<CoarseStencil>> lazySupportStencils(
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            int routingStep) {
        return variants.stream().map(partition -> partition.stream()
                .map(template -> coarseSupportStencil(template.envelope(), routingStep)).toList()).toList();
    }

    /**
     * Builds a new Snapshot record from the same component values, passed through as they are.
     */
    private static RuntimeAssetCatalog.Snapshot copyAssetSnapshot(RuntimeAssetCatalog.Snapshot assets) {
        assets = Objects.requireNonNull(assets, "C3 lazy preparation assets");
        return new RuntimeAssetCatalog.Snapshot(assets.buildingDefinitions(), assets.roadDefinitions(),
                assets.roadProfiles(), assets.plannerBuildings(), assets.plannerRoads(),
                assets.worldgenConfiguration(), assets.generation(), assets.materializationReadiness());
    }

    private static List<List<CoarseStencil>> copyStencilSchedule(
            List<? extends List<CoarseStencil>> scheduledStencils) {
        return scheduledStencils.stream()
                .map(partition -> partition.stream().map(C3LocalPlaceCatalog::copyStencil).toList())
                .toList();
    }

    private static List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> copyTemplateSchedule(
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants) {
        return scheduledVariants.stream().map(List::copyOf).toList();
    }

    /**
     * Builds a new stencil record from the same component values.
     */
    private static CoarseStencil copyStencil(CoarseStencil stencil) {
        stencil = Objects.requireNonNull(stencil, "C3 lazy preparation stencil");
        return new CoarseStencil(stencil.checks(), stencil.routingPoints(), stencil.stepBlocks(),
                stencil.routingStepBlocks(), stencil.envelope(), stencil.placementSupportSurface());
    }

    /**
     * This is the state needed to rerun the dense refinement. Lists are copied on entry, and the
     * flag array is cloned both in and out, so callers cannot change it through this record.
     */
    private record DenseReferencePreparation(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets,
            List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<List<CoarseStencil>> scheduledStencils, boolean[] authoredVariantsLoaded,
            int stencilStep, int routingStep, ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask) {
        private DenseReferencePreparation {
            grid = Objects.requireNonNull(grid, "C3 dense-reference grid");
            routingGrid = Objects.requireNonNull(routingGrid, "C3 dense-reference routing grid");
            assets = copyAssetSnapshot(assets);
            // List.copyOf rejects null elements, so a partition holding a null template fails
            // here.
            scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
            scheduledStencils = copyStencilSchedule(scheduledStencils);
            authoredVariantsLoaded = Objects.requireNonNull(authoredVariantsLoaded,
                    "C3 dense-reference authored-variant state").clone();
        }

        @Override
        public boolean[] authoredVariantsLoaded() {
            return authoredVariantsLoaded.clone();
        }
    }
}
