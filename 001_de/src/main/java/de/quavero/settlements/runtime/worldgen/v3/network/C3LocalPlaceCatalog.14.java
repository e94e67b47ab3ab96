package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Per-zone catalog of local place templates, their anchors and the usable cells they were chosen
 * from.
 */
public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

    private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // Child indexes are limited to 0..255, the range lazyChildIndex searches.
            if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired preparation) {
            // The four-argument super constructor leaves out the message, cause, suppression and
            // stack trace, so throwing this signal only carries the lazy preparation up the stack.
            super(null, null, false, false);
            this.preparation = Objects.requireNonNull(preparation, "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }

    /**
     * Internal failure for a missing minimum prefix. Callers turn it into a plain
     * IllegalStateException through externalFailure.
     */
    private static final class MinimumPrefixMissing extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        private final int ordinal;

        private MinimumPrefixMissing(int ordinal, String message) {
            super(message);
            this.ordinal = ordinal;
        }

        /**
         * The ordinal must lie in 0..6. Outside that range, this throws instead of returning the
         * translated failure.
         */
        private IllegalStateException externalFailure() {
            if (ordinal < 0 || ordinal >= 7) {
                throw new IllegalStateException("invalid C3 minimum-prefix failure ordinal");
            }
            return new IllegalStateException(getMessage());
        }
    }

    private enum BroadStencilMode {
        ORDINARY,
        SUPPORT_REQUIRED
    }

    /**
     * A chosen template paired with the anchor point it is placed at.
     */
    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {
    }

    private static int[] primaryCandidateIds(List<DynamicRegionalPlanner.UsableCell> ownerCells,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            List<BroadPlacement> primaryPrefix, int[] primaryOwnerIndexes, V8PrimaryOutpostCandidate primaryOutpost) {
        // The prefix must hold at least the capital (ordinal 0) and the primary outpost (ordinal
        // 1), with exactly one owner index per placement.
        if (primaryPrefix.size() != primaryOwnerIndexes.length || primaryPrefix.size() < 2) {
            throw new IllegalArgumentException("C3 v8 primary candidate identity differs from its prefix");
        }
        int[] candidateIds = new int[primaryPrefix.size()];
        for (int ordinal = 0; ordinal < primaryPrefix.size(); ordinal++) {
            BroadPlacement placement = primaryPrefix.get(ordinal);
            int variant = authoredVariantIndex(scheduledVariants.get(ordinal), placement.template());
            int spatialOwner;
            int child;
            if (ordinal == 1) {
                // The primary outpost shares the capital's owner cell and keeps its pre-chosen child.
                if (variant != primaryOutpost.variantOrdinal()
                        || !placement.template().equals(primaryOutpost.template())
                        || !placement.anchor().equals(primaryOutpost.entry().anchor())) {
                    throw new IllegalArgumentException("C3 v8 primary outpost identity drifted from its broad prefix");
                }
                // Uses the capital's owner index, not primaryOwnerIndexes[1], so the outpost's
                // slot in that array does not affect its candidate id.
                spatialOwner = primaryOwnerIndexes[0];
                child = primaryOutpost.childIndex();
            } else {
                spatialOwner = primaryOwnerIndexes[ordinal];
                child = lazyChildIndex(ownerCells, spatialOwner, placement.anchor());
            }
            // A child of -1 means no fine point of the owner matched the anchor. A negative
            // variant is rejected the same way.
            if (variant < 0 || child < 0) {
                throw new IllegalArgumentException("C3 v8 primary candidate escaped its lazy authority");
            }
            // Packs variant and spatial owner into one index as variant * ownerCells.size() +
            // owner. For example, variant 2 with 40 owner cells and owner 7 gives 87. The exact
            // arithmetic throws ArithmeticException instead of wrapping on overflow.
            int encodedOwner = Math.addExact(Math.multiplyExact(variant, ownerCells.size()), spatialOwner);
            candidateIds[ordinal] = LazyC3CandidateSearch.candidateId(encodedOwner, child);
        }
        return candidateIds;
    }

    private static int lazyChildIndex(List<DynamicRegionalPlanner.UsableCell> ownerCells, int owner,
            RegionalSettlementPlan.Point anchor) {
        // Scans the same 256 children the outpost candidate allows. The first child whose fine
        // point equals the anchor wins, and -1 means none matched.
        for (int child = 0; child < 256; child++) {
            if (lazyFinePoint(ownerCells, owner, child).equals(anchor)) {
                return child;
            }
        }
        return -1;
    }

    /**
     * Hashes a canonical text of seed, zone, grid step, preferred capital, routing revision, every
     * cell and every variant template. Cell order, variant order and the text layout all change
     * the result.
     */
    private static String v8CapacityInputFingerprint(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            long routingRevision,
            List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> completeVariants) {
        // 16384 is only the starting buffer capacity and does not limit the input.
        StringBuilder canonical = new StringBuilder(16384);
        canonical.append("c3-v8-cheap-capacity-v1\n").append(worldSeed).append('|').append(grid.zone().serializedName())
                .append('|').append(grid.gridStepBlocks()).append('|').append(grid.preferredCapital().x()).append('|')
                .append(grid.preferredCapital().z()).append('|').append(routingRevision).append('\n');
        for (DynamicRegionalPlanner.UsableCell cell : grid.cells()) {
            canonical.append(cell.point().x()).append('|').append(cell.point().z()).append('|').append(cell.surfaceY())
                    .append('|').append(cell.inlandClearanceBlocks()).append('|').append(cell.suitabilityScore())
                    .append('\n');
        }
        for (int ordinal = 0; ordinal < completeVariants.size(); ordinal++) {
            for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template : completeVariants.get(ordinal)) {
                canonical.append(ordinal).append('|').append(template.identity().layoutVariantOrdinal()).append('|')
                        .append(template.identity().role().serializedName()).append('|')
                        .append(template.identity().traderRole().serializedName()).append('|')
                        .append(template.evidence().templateHash()).append('|').append(template.assetCatalogHash())
                        .append('\n');
            }
        }
        return CityWorldV3Math.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    static C3V7Preparation prepareV7(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets) {
        boolean transferredWorkspace = false;
        try {
            C3LocalPlaceCatalog ordinary = prepareOrdinaryWithRoutingWorkspace(worldSeed, grid, routingGrid, assets);
            return new C3V7Preparation.OrdinaryReady(ordinary);
        } catch (LazyPreparationSignal transition) {
            // The lazy preparation takes over the routing workspace, so it must not be released here.
            transferredWorkspace = true;
            return transition.preparation();
        } finally {
            // Runs on normal return and on every other exception, so the workspace is released
            // unless the lazy path took it over. A null routing grid fails the instanceof test and
            // releases nothing.
            if (!transferredWorkspace && routingGrid instanceof PrimitiveRoutingComponentAuthority primitive) {
                primitive.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * Unlike prepareV7, this does not release the routing workspace, and it resolves a lazy
     * transition straight into a dense catalog.
     */
    private static C3LocalPlaceCatalog createWithRoutingWorkspace(long worldSeed, DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid, RuntimeAssetCatalog.Snapshot assets) {
        try {
            return prepareOrdinaryWithRoutingWorkspace(worldSeed, grid, routingGrid, assets);
        } catch (LazyPreparationSignal transition) {
            return resolveDenseReference(transition.preparation().preparation());
        }
    }

    private static C3LocalPlaceCatalog prepareOrdinaryWithRoutingWorkspace(long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets) {
        Objects.requireNonNull(grid, "C3 coarse-pocket zone grid");
        Objects.requireNonNull(assets, "C3 local-place catalog assets");
        // Reassigned after the null check, so all template planning uses the adapted catalog.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        if (grid.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("C3 coarse-pocket grid seed drifted");
        }
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants = new ArrayList<>(15);
        boolean[] authoredVariantsLoaded = new boolean[15];
        // Each mask is null unless the routing grid is a primitive authority with that preflight.
        // A null grid never matches.
        ExactTraderSurfaceMask exactSurfaceMask = routingGrid instanceof PrimitiveRoutingComponentAuthority surfaceAuthority
                && surfaceAuthority.hasExactLocalEnvelopeSurfacePreflightAuthority()
                ? new ExactTraderSurfaceMask(surfaceAuthority) : null;
        ExactLocalPlacementUnaryMask exactUnaryMask = routingGrid instanceof PrimitiveRoutingComponentAuthority unaryAuthority
                && unaryAuthority.hasExactLocalPlacementUnaryPreflightAuthority()
                ? new ExactLocalPlacementUnaryMask(unaryAuthority) : null;
        // Plans one template for each of the 15 scheduled ordinals.
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            scheduledVariants.add(List.of(C3LocalPlaceTemplatePlanner.plan(worldSeed, grid.zone(), ordinal,
                    C3RegionalRoleSchedule.role(ordinal), assets)));
        }
        // pocketSelection stays null without a routing grid. The fallback check at the erosion
        // source allows for that.
        DynamicRegionalPlanner.C3ConnectedComponentSelection pocketSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(grid, routingGrid);
        List<DynamicRegionalPlanner.UsableCell> pocket = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(grid) : pocketSelection.cells();
        Set<RegionalSettlementPlan.Point> dryPoints = new HashSet<>();
        for (DynamicRegionalPlanner.UsableCell cell : pocket) {
            dryPoints.add(cell.point());
        }
        // With routing, the stencil step is capped at 64 blocks. For example, a grid step of 128
        // gives 64. Without routing, both steps equal the grid step.
        int stencilStep = routingGrid == null ? grid.gridStepBlocks() : Math.min(64, grid.gridStepBlocks());
        int routingStep = routingGrid == null ? stencilStep : routingGrid.gridStepBlocks();
        ArrayList<List<CoarseStencil>> scheduledStencils = new ArrayList<>(scheduledVariants.size());
        for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants : scheduledVariants) {
            scheduledStencils.add(variants.stream().map(template -> coarseStencil(template, stencilStep, routingStep))
                    .toList());
        }
        // Variants 4 and 5 are the hamlet templates that decide which cells survive erosion.
        List<CoarseStencil> hamletStencils = List.of(4, 5).stream()
                .flatMap(ordinal -> scheduledStencils.get(ordinal).stream()).toList();
        BroadStencilMode broadStencilMode = BroadStencilMode.ORDINARY;
        // Effectively final copy for the lambda, because hamletStencils is reassigned by the
        // fallbacks below.
        List<CoarseStencil> ordinaryHamletStencils = hamletStencils;
        // After a certified routing fallback, erosion tests every grid cell. dryPoints still comes
        // only from the pocket.
        List<DynamicRegionalPlanner.UsableCell> erosionSource = pocketSelection != null
                && pocketSelection.certifiedRoutingFallback() ? grid.cells() : pocket;
        List<DynamicRegionalPlanner.UsableCell> erodedCandidates = erosionSource.stream()
                .filter(cell -> ordinaryHamletStencils.stream()
                        .anyMatch(stencil -> supports(cell.point(), stencil, dryPoints, routingGrid))).toList();
        // Fallback chain: authored hamlet variants first, then support-only stencils for all
        // variants. Each step runs only while fewer than seven cells survive and a routing grid
        // exists.
        if (erodedCandidates.size() < 7 && routingGrid != null) {
            for (int ordinal : List.of(4, 5)) {
                loadAuthoredVariants(worldSeed, grid.zone(), ordinal, assets, scheduledVariants, scheduledStencils,
                        authoredVariantsLoaded, stencilStep, routingStep, BroadStencilMode.ORDINARY);
            }
            hamletStencils = List.of(4, 5).stream()
                    .flatMap(ordinal -> scheduledStencils.get(ordinal).stream()).toList();
            List<CoarseStencil> completeHamletStencils = hamletStencils;
            erodedCandidates = erosionSource.stream()
                    .filter(cell -> completeHamletStencils.stream()
                            .anyMatch(stencil -> supports(cell.point(), stencil, dryPoints, routingGrid))).toList();
        }
        if (erodedCandidates.size() < 7 && routingGrid != null) {
            // Fall back to support-only stencils for every scheduled variant.
            broadStencilMode = BroadStencilMode.SUPPORT_REQUIRED;
            for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
                scheduledStencils.set(ordinal,
                        scheduledVariants.get(ordinal).stream()
                                .map(template -> coarseSupportStencil(template.envelope(), stencilStep)).toList());
            }
            hamletStencils = List.of(4, 5).stream()
                    .flatMap(ordinal -> scheduledStencils.get(ordinal).stream()).toList();
            List<CoarseStencil> supportHamletStencils = hamletStencils;
            erodedCandidates = erosionSource.stream()
                    .filter(cell -> supportHamletStencils.stream()
                            .anyMatch(stencil -> supports(cell.point(), stencil, dryPoints, routingGrid))).toList();
        }
        // Without a routing grid no fallback ran, so the first erosion result is final.
        if (erodedCandidates.size() < 7) {
            throw new IllegalStateException("C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                    + grid.zone().serializedName() + ";usable=" + erodedCandidates.size() + ";hamlet_templates="
                    + hamletStencils.size());
        }
        // The preferred capital is carried over unchanged, whether or not its cell survived
        // erosion.
        DynamicRegionalPlanner.ZoneGrid erodedGrid = new DynamicRegionalPlanner.ZoneGrid(worldSeed, grid.zone(),
                grid.gridStepBlocks(), erodedCandidates, grid.preferredCapital());
        DynamicRegionalPlanner.C3ConnectedComponentSelection erodedSelection = routingGrid == null ? null
                : DynamicRegionalPlanner.selectC3ConnectedComponentWithEvidence(erodedGrid, routingGrid);
        List<DynamicRegionalPlanner.UsableCell> usable = routingGrid == null
                ? DynamicRegionalPlanner.selectC3ConnectedComponent(erodedGrid) : erodedSelection.cells();
        // Erosion can split the pocket, so the connected component is chosen again and its size
        // checked again.
        if (usable.size() < 7) {
            throw new IllegalStateException("C3_A_USABLE_HAMLET_STENCIL_INSUFFICIENT:zone="
                    + grid.zone().serializedName() + ";usable=" + usable.size() + ";hamlet_templates="
                    + hamletStencils.size());
        }
        // The mode is fixed here so that every retry uses the same stencil mode.
        BroadStencilMode selectedBroadStencilMode = broadStencilMode;
        List<DynamicRegionalPlanner.UsableCell> selectedUsable = usable;
        List<BroadPlacement> selected;
        try {
            selected = selectBroadPlacements(worldSeed, grid, usable, dryPoints, routingGrid, assets, scheduledVariants,
                    scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, selectedBroadStencilMode);
        } catch (MinimumPrefixMissing firstFailure) {
            // Without a routing grid there is no component retry. The private failure becomes a
            // plain IllegalStateException with the same message.
            if (routingGrid == null) {
                throw firstFailure.externalFailure();
            }
            RegionalGridRoutePlanner.CertifiedSiteComponents complete = routingGrid.certifiedSiteComponents(
                    erodedGrid.cells(), 10, erodedGrid.cells().size());
            if (complete == null) {
                throw firstFailure.externalFailure();
            }
            // Retry on the other certified components before escalating to lazy preparation.
            selected = null;
            for (List<DynamicRegionalPlanner.UsableCell> component
                    : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(erodedGrid, complete)) {
                // Skips the component that just failed. Lists are compared element by element.
                if (component.equals(usable)) {
                    continue;
                }
                try {
                    selected = selectBroadPlacements(worldSeed, grid, component, dryPoints, routingGrid, assets,
                            scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                            selectedBroadStencilMode);
                    selectedUsable = component;
                } catch (MinimumPrefixMissing missing) {
                    continue;
                }
                // Reached only after a successful selection. A failure moves on to the next
                // component.
                break;
            }
            if (selected == null) {
                throw broadPrefixLazyTransition(worldSeed, grid, routingGrid, assets, scheduledVariants,
                        scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, exactSurfaceMask,
                        exactUnaryMask);
            }
        }
        boolean exactSurfacePreflight = exactSurfaceMask != null;
        // Runs only when an exact surface mask exists, which also means routingGrid is a non-null
        // PrimitiveRoutingComponentAuthority.
        if (exactSurfaceMask != null && !allSelectedTraderPartitionsHaveSurfaceSurvivor(selected, selectedUsable,
                scheduledVariants, scheduledStencils, dryPoints, routingGrid, exactSurfaceMask)) {
            // Keeps the failing selection before the retries overwrite selected and
            // selectedUsable. The trader-surface lazy transition receives it.
            List<RegionalSettlementPlan.Point> surfacePreferredAnchors = selected.stream().map(BroadPlacement::anchor)
                    .toList();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> surfacePreferredTemplates = selected.stream()
                    .map(BroadPlacement::template).toList();
            List<DynamicRegionalPlanner.UsableCell> surfacePreferredCoverage = List.copyOf(selectedUsable);
            RegionalGridRoutePlanner.CertifiedSiteComponents complete = routingGrid.certifiedSiteComponents(
                    erodedGrid.cells(), 10, erodedGrid.cells().size());
            if (complete == null) {
                throw new IllegalStateException("C3_EXACT_TRADER_SURFACE_COMPONENT_PROOF_MISSING:zone="
                        + grid.zone().serializedName());
            }
            // The current component is tried first, then the remaining certified components in order.
            ArrayList<List<DynamicRegionalPlanner.UsableCell>> surfaceComponents = new ArrayList<>();
            surfaceComponents.add(selectedUsable);
            for (List<DynamicRegionalPlanner.UsableCell> component
                    : DynamicRegionalPlanner.orderedC3CertifiedSiteComponents(erodedGrid, complete)) {
                if (!component.equals(selectedUsable)) {
                    surfaceComponents.add(component);
                }
            }
            selected = null;
            for (List<DynamicRegionalPlanner.UsableCell> component : surfaceComponents) {
                try {
                    // This retry passes the surface mask, which the first selection did not.
                    selected = selectBroadPlacements(worldSeed, grid, component, dryPoints, routingGrid, assets,
                            scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                            selectedBroadStencilMode, exactSurfaceMask);
                    selectedUsable = component;
                } catch (MinimumPrefixMissing missing) {
                    continue;
                }
                break;
            }
            if (selected == null) {
                throw traderSurfacePrefixLazyTransition(worldSeed, grid, routingGrid, assets, scheduledVariants,
                        scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep, exactSurfaceMask,
                        exactUnaryMask, surfacePreferredTemplates, surfacePreferredAnchors, surfacePreferredCoverage);
            }
            exactSurfacePreflight = true;
        }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = selected.stream()
                .map(BroadPlacement::template).toList();
        List<RegionalSettlementPlan.Point> anchors = selected.stream().map(BroadPlacement::anchor).toList();
        // getFirst throws on an empty selection. The catalog's asset hash is taken from the first
        // template only.
        return new C3LocalPlaceCatalog(worldSeed, grid.zone(), templates.getFirst().assetCatalogHash(), templates,
                anchors,
                selectedUsable.stream().map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()), null, exactSurfacePreflight, grid);
    }
}
