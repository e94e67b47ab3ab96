package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;
    private final int roleSchedulePlanVersion;

    /**
     * Immutable snapshot of one lazy C3 preparation. Inputs are copied and checked against their
     * source grid, and the routing workspace is released at most once, either here or by the
     * single continuation that takes it over.
     */
    static final class LazyPreparation implements AutoCloseable {
        private final C3V7Preparation.Trigger trigger;
        private final int roleSchedulePlanVersion;
        private final int minimumTargetCount;
        private final int minimumTargetLocations;
        private final int capacityTargetCount;
        private final String capacityInputFingerprint;
        private final long worldSeed;
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final RuntimeAssetCatalog.Snapshot assets;
        private final List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants;
        private final List<List<CoarseStencil>> scheduledStencils;
        private final boolean[] authoredVariantsLoaded;
        private final int stencilStep;
        private final int routingStep;
        private final PrimitiveRoutingComponentAuthority exactUnaryAuthority;
        private final ExactTraderSurfaceMask exactSurfaceMask;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates;
        private final List<RegionalSettlementPlan.Point> broadAnchorOrigins;
        private final List<DynamicRegionalPlanner.UsableCell> ownerCells;
        private final int[] primaryOwnerIndexes;
        private final int[] primaryCandidateIds;
        private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
        private final boolean ownsRoutingWorkspace;
        private final DenseReferencePreparation denseReference;
        private boolean continuationOpened;
        private boolean continuationOwnsWorkspace;
        private boolean routingWorkspaceReleased;
        private boolean closed;
        private int boundTargetCount;

        private LazyPreparation(C3V7Preparation.Trigger trigger, int roleSchedulePlanVersion,
                                int minimumTargetCount, int minimumTargetLocations, int capacityTargetCount,
                                String capacityInputFingerprint, long worldSeed,
                                DynamicRegionalPlanner.ZoneGrid grid,
                                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                                RuntimeAssetCatalog.Snapshot assets,
                                List<? extends List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
                                List<? extends List<CoarseStencil>> scheduledStencils,
                                boolean[] authoredVariantsLoaded, int stencilStep, int routingStep,
                                PrimitiveRoutingComponentAuthority exactUnaryAuthority,
                                ExactTraderSurfaceMask exactSurfaceMask,
                                ExactLocalPlacementUnaryMask exactUnaryMask,
                                List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates,
                                List<RegionalSettlementPlan.Point> broadAnchorOrigins,
                                List<DynamicRegionalPlanner.UsableCell> ownerCells,
                                int[] primaryOwnerIndexes,
                                int[] primaryCandidateIds,
                                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                                boolean ownsRoutingWorkspace,
                                DenseReferencePreparation denseReference) {
            this.trigger = Objects.requireNonNull(trigger, "C3 lazy preparation trigger");
            this.roleSchedulePlanVersion = roleSchedulePlanVersion;
            this.minimumTargetCount = minimumTargetCount;
            this.minimumTargetLocations = minimumTargetLocations;
            this.capacityTargetCount = capacityTargetCount;
            this.capacityInputFingerprint = capacityInputFingerprint;
            this.worldSeed = worldSeed;
            var sourceGrid = Objects.requireNonNull(grid, "C3 lazy preparation grid");
            // Rebuilt from the source grid's components, so this holder keeps its own ZoneGrid
            // instance rather than the caller's.
            this.grid = new DynamicRegionalPlanner.ZoneGrid(
                    sourceGrid.worldSeed(), sourceGrid.zone(), sourceGrid.gridStepBlocks(),
                    sourceGrid.cells(), sourceGrid.preferredCapital());
            this.routingGrid = Objects.requireNonNull(routingGrid, "C3 lazy preparation routing grid");
            this.assets = copyAssetSnapshot(assets);
            this.scheduledVariants = scheduledVariants.stream().map(List::copyOf).toList();
            this.scheduledStencils = copyStencilSchedule(scheduledStencils);
            this.authoredVariantsLoaded =
                    Objects.requireNonNull(authoredVariantsLoaded, "C3 lazy preparation authored-variant state")
                            .clone();
            this.stencilStep = stencilStep;
            this.routingStep = routingStep;
            this.exactUnaryAuthority = Objects.requireNonNull(exactUnaryAuthority,
                    "C3 lazy exact unary authority");
            this.exactSurfaceMask = exactSurfaceMask;
            this.exactUnaryMask = exactUnaryMask;
            this.broadTemplates = List.copyOf(Objects.requireNonNull(broadTemplates,
                    "C3 lazy broad templates"));
            this.broadAnchorOrigins = List.copyOf(Objects.requireNonNull(broadAnchorOrigins,
                    "C3 lazy broad anchor origins"));
            // Owner indexes are positions in the source grid's cell order, so the caller's list
            // must match it element for element, in the same order.
            this.ownerCells = List.copyOf(sourceGrid.cells());
            if (!this.ownerCells.equals(List.copyOf(Objects.requireNonNull(ownerCells,
                    "C3 lazy owner cells")))) {
                throw new IllegalArgumentException(
                        "C3 lazy owner cells must be the complete source grid");
            }
            this.primaryOwnerIndexes = Objects.requireNonNull(primaryOwnerIndexes,
                    "C3 lazy primary owner indexes").clone();
            this.primaryCandidateIds = Objects.requireNonNull(primaryCandidateIds,
                    "C3 lazy primary candidate ids").clone();
            this.coverageCells = List.copyOf(Objects.requireNonNull(coverageCells,
                    "C3 lazy coverage cells"));
            this.ownsRoutingWorkspace = ownsRoutingWorkspace;
            this.denseReference = denseReference;
            validate();
        }

        private void validate() {
            // A 256-block grid, 15 scheduled ordinals and 1 <= minimumTargetCount <=
            // minimumTargetLocations <= capacityTargetCount <= 15 always hold. The primary trigger
            // needs plan version 5, its own workspace, no dense reference or exact masks, and a
            // 64-character fingerprint. The legacy trigger needs version 4, both masks, a fixed
            // 7/7/15 target shape, no candidate ids, and a dense reference exactly when it owns
            // the workspace.
            boolean currentPrimary = trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
            // routingGrid must be the very same object as exactUnaryAuthority, not just an equal
            // one, so routing and exact checks read one workspace.
            if (grid.worldSeed() != worldSeed || routingGrid != exactUnaryAuthority
                    || grid.gridStepBlocks() != 256
                    || routingStep != routingGrid.gridStepBlocks() || stencilStep != routingStep
                    || scheduledVariants.size() != 15
                    || scheduledStencils.size() != scheduledVariants.size()
                    || authoredVariantsLoaded.length != scheduledVariants.size()
                    || !allAuthoredVariantsLoaded(authoredVariantsLoaded)
                    || roleSchedulePlanVersion != (currentPrimary ? 5 : 4)
                    || minimumTargetCount < 1
                    || minimumTargetCount > minimumTargetLocations
                    || minimumTargetLocations > capacityTargetCount
                    || capacityTargetCount > 15
                    || (currentPrimary && minimumTargetCount
                    != C3RegionalRoleSchedule.minimumTarget(roleSchedulePlanVersion, grid.zone()))
                    || (currentPrimary && (!ownsRoutingWorkspace || denseReference != null
                    || exactSurfaceMask != null || exactUnaryMask != null
                    || capacityInputFingerprint == null
                    || capacityInputFingerprint.length() != 64
                    || broadTemplates.size() != capacityTargetCount
                    || primaryCandidateIds.length != capacityTargetCount))
                    || (!currentPrimary && (ownsRoutingWorkspace != (denseReference != null)
                    || exactSurfaceMask == null || exactUnaryMask == null
                    || capacityInputFingerprint != null
                    || minimumTargetCount != 7
                    || minimumTargetLocations != minimumTargetCount
                    || primaryCandidateIds.length != 0
                    || capacityTargetCount != 15))
                    || broadTemplates.size() != broadAnchorOrigins.size()
                    || primaryOwnerIndexes.length != broadAnchorOrigins.size()
                    || ownerCells.size() != grid.cells().size()
                    || coverageCells.size() < minimumTargetCount) {
                throw new IllegalArgumentException("invalid C3 lazy preparation state");
            }
            var sourcePoints = grid.cells().stream()
                    .map(DynamicRegionalPlanner.UsableCell::point)
                    .collect(Collectors.toUnmodifiableSet());
            for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
                var variants = scheduledVariants.get(ordinal);
                var stencils = scheduledStencils.get(ordinal);
                // Every ordinal needs at least one variant and exactly one stencil per variant.
                // Each stencil must sit on the support surface at the routing step.
                if (variants.isEmpty() || stencils.size() != variants.size()) {
                    throw new IllegalArgumentException("C3 lazy variant/stencil schedule drifted");
                }
                for (var template : variants) {
                    if (template.identity().worldSeed() != worldSeed
                            || template.identity().zone() != grid.zone()
                            || template.identity().ordinal() != ordinal
                            || template.identity().role() != C3RegionalRoleSchedule.totalRole(
                            roleSchedulePlanVersion, grid.zone(), ordinal)
                            || template.identity().traderRole()
                            != C3RegionalRoleSchedule.totalTraderRole(
                            roleSchedulePlanVersion, grid.zone(), ordinal)) {
                        throw new IllegalArgumentException(
                                "C3 lazy template schedule identity drifted");
                    }
                }
                for (var stencil : stencils) {
                    if (!stencil.placementSupportSurface() || stencil.stepBlocks() != stencilStep
                            || stencil.routingStepBlocks() != stencilStep) {
                        throw new IllegalArgumentException("C3 lazy support stencil drifted");
                    }
                }
            }
            for (int ordinal = 0; ordinal < broadAnchorOrigins.size(); ordinal++) {
                var anchor = broadAnchorOrigins.get(ordinal);
                int primaryOwner = primaryOwnerIndexes[ordinal];
                // Primary anchors must be a child point of their owner cell. Legacy anchors must
                // be a source cell point themselves.
                boolean authorized = currentPrimary
                        ? primaryOwner >= 0 && primaryOwner < ownerCells.size()
                        && lazyChildIndex(ownerCells, primaryOwner, anchor) >= 0
                        : sourcePoints.contains(anchor);
                if (!authorized) {
                    throw new IllegalArgumentException("C3 lazy broad anchor escaped its source grid");
                }
            }
            var seenPrimaryOwners = new BitSet(ownerCells.size());
            for (int primary = 0; primary < primaryOwnerIndexes.length; primary++) {
                int owner = primaryOwnerIndexes[primary];
                // Duplicate owners are rejected only on the legacy path. Primary anchors are fine
                // points, so several of them may share one coarse owner cell.
                boolean duplicateLegacyOwner = !currentPrimary && owner >= 0 && seenPrimaryOwners.get(owner);
                boolean anchorOwned = currentPrimary
                        ? owner >= 0 && owner < ownerCells.size()
                        && lazyChildIndex(ownerCells, owner, broadAnchorOrigins.get(primary)) >= 0
                        : owner >= 0 && owner < ownerCells.size()
                        && ownerCells.get(owner).point().equals(broadAnchorOrigins.get(primary));
                if (!anchorOwned || duplicateLegacyOwner) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary owner subset drifted from its broad anchors");
                }
                // A negative or out-of-range owner has already thrown above, so only valid owner
                // indexes reach the BitSet.
                seenPrimaryOwners.set(owner);
            }
            for (var cell : coverageCells) {
                if (!sourcePoints.contains(cell.point())) {
                    throw new IllegalArgumentException("C3 lazy coverage escaped its source grid");
                }
            }
            // Each broad template must be one of the authored variants scheduled for the same
            // ordinal.
            for (int ordinal = 0; ordinal < broadTemplates.size(); ordinal++) {
                if (authoredVariantIndex(scheduledVariants.get(ordinal), broadTemplates.get(ordinal)) < 0) {
                    throw new IllegalArgumentException(
                            "C3 lazy broad template escaped its authored schedule");
                }
            }
            if (currentPrimary) {
                validatePrimaryCandidateIds();
            }
        }

        /**
         * A candidate's owner index packs variant * ownerCells.size() + spatial owner. With 40
         * owner cells, owner index 85 is variant 2 at spatial cell 5, and the variant must be the
         * authored index of this ordinal's broad template.
         */
        private void validatePrimaryCandidateIds() {
            for (int ordinal = 0; ordinal < primaryCandidateIds.length; ordinal++) {
                int candidateId = primaryCandidateIds[ordinal];
                if (candidateId < 0) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary candidate identity is negative");
                }
                int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
                int spatialOwner = Math.floorMod(owner, ownerCells.size());
                int variant = Math.floorDiv(owner, ownerCells.size());
                int authored = authoredVariantIndex(scheduledVariants.get(ordinal), broadTemplates.get(ordinal));
                if (authored < 0 || variant != authored || spatialOwner < 0
                        || spatialOwner >= ownerCells.size()) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary candidate escaped its template/owner authority");
                }
                // Ordinal 1 is checked only against ordinal 0's spatial owner cell, not against
                // its own anchor point. Every other ordinal must resolve, through its child index,
                // to exactly its broad anchor.
                if (ordinal == 1) {
                    int cityOwner = LazyC3CandidateSearch.ownerIndex(primaryCandidateIds[0]);
                    if (spatialOwner != Math.floorMod(cityOwner, ownerCells.size())) {
                        throw new IllegalArgumentException(
                                "C3 lazy primary outpost is not owned by its city candidate");
                    }
                } else {
                    var candidatePoint = lazyFinePoint(ownerCells, spatialOwner,
                            LazyC3CandidateSearch.childIndex(candidateId));
                    if (!candidatePoint.equals(broadAnchorOrigins.get(ordinal))) {
                        throw new IllegalArgumentException(
                                "C3 lazy primary candidate drifted from its broad anchor");
                    }
                }
            }
        }

        C3V7Preparation.Trigger trigger() { return trigger; }
        int roleSchedulePlanVersion() { return roleSchedulePlanVersion; }
        int minimumTargetCount() { return minimumTargetCount; }
        int minimumTargetLocations() { return minimumTargetLocations; }
        int capacityTargetCount() { return capacityTargetCount; }
        String capacityInputFingerprint() { return capacityInputFingerprint; }

        /**
         * Coverage area is cells × step². With the fixed 256 step, each cell is 65,536 blocks, so
         * 10 cells give 655,360. multiplyExact throws ArithmeticException instead of wrapping.
         */
        long usableAreaBlocks() {
            return Math.multiplyExact(coverageCells.size(),
                    Math.multiplyExact((long) grid.gridStepBlocks(), grid.gridStepBlocks()));
        }

        /**
         * Only the primary trigger binds a target, and it must lie in [minimumTargetLocations,
         * capacityTargetCount]. Zero means unbound, which cannot clash with a real target because
         * the minimum is at least 1. Binding the same value again is accepted; binding a different
         * one throws.
         */
        synchronized void bindTargetCount(int targetCount) {
            if (trigger != C3V7Preparation.Trigger.PRIMARY_COARSE_READY || targetCount < minimumTargetLocations
                    || targetCount > capacityTargetCount) {
                throw new IllegalArgumentException("C3 lazy target escaped its pre-search capacity");
            }
            if (boundTargetCount != 0 && boundTargetCount != targetCount) {
                throw new IllegalStateException(
                        "C3 lazy target is already bound to another allocator decision");
            }
            boundTargetCount = targetCount;
        }

        synchronized int boundTargetCount() { return boundTargetCount; }
        private static boolean allAuthoredVariantsLoaded(boolean[] loaded) {
            for (boolean current : loaded) {
                if (!current) {
                    return false;
                }
            }
            return true;
        }
        long worldSeed() { return worldSeed; }
        DynamicRegionalPlanner.ZoneGrid grid() { return grid; }
        RegionalGridRoutePlanner.RoutingGridView routingGrid() { return routingGrid; }
        RuntimeAssetCatalog.Snapshot assets() { return assets; }
        List<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants() {
            return scheduledVariants;
        }
        List<List<CoarseStencil>> scheduledStencils() { return scheduledStencils; }
        /**
         * The arrays below are cloned on the way in and on the way out, so callers never change
         * the validated state.
         */
        boolean[] authoredVariantsLoaded() { return authoredVariantsLoaded.clone(); }
        int stencilStep() { return stencilStep; }
        int routingStep() { return routingStep; }
        PrimitiveRoutingComponentAuthority exactUnaryAuthority() { return exactUnaryAuthority; }
        ExactTraderSurfaceMask exactSurfaceMask() { return exactSurfaceMask; }
        ExactLocalPlacementUnaryMask exactUnaryMask() { return exactUnaryMask; }
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> broadTemplates() {
            return broadTemplates;
        }
        List<RegionalSettlementPlan.Point> broadAnchorOrigins() { return broadAnchorOrigins; }
        List<DynamicRegionalPlanner.UsableCell> ownerCells() { return ownerCells; }
        int[] primaryOwnerIndexes() { return primaryOwnerIndexes.clone(); }
        int[] primaryCandidateIds() { return primaryCandidateIds.clone(); }
        List<DynamicRegionalPlanner.UsableCell> coverageCells() { return coverageCells; }

        /**
         * Only one continuation is ever opened, and never after close. The primary trigger also
         * needs a bound target and terminal exact preflight authority first.
         */
        synchronized LazyContinuation openContinuation(LazySessionConstraints constraints) {
            if (closed || continuationOpened) {
                throw new IllegalStateException("C3 lazy preparation permits exactly one continuation");
            }
            if (trigger == C3V7Preparation.Trigger.PRIMARY_COARSE_READY && (boundTargetCount == 0
                    || !exactUnaryAuthority.hasExactLocalPlacementUnaryPreflightAuthority())) {
                throw new IllegalStateException(
                        "C3 v8 lazy continuation requires a bound target and terminal Exact");
            }
            continuationOpened = true;
            // Ownership moves to the continuation before it is built. If construction fails, the
            // workspace is released and this preparation is closed before the failure is rethrown.
            continuationOwnsWorkspace = true;
            try {
                return new LazyContinuation(this, constraints);
            } catch (RuntimeException | Error failure) {
                releaseFromContinuation();
                throw failure;
            }
        }

        boolean ownsRoutingWorkspace() { return ownsRoutingWorkspace; }

        private DenseReferencePreparation denseReference() { return denseReference; }

        /**
         * Repeated calls do nothing. While a continuation holds the workspace, close leaves it to
         * that continuation.
         */
        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (!continuationOwnsWorkspace) {
                releaseOwnedRoutingWorkspace();
            }
        }

        /**
         * Does nothing unless an opened continuation still holds the workspace. Otherwise it gives
         * up that hold, marks this preparation closed and releases the workspace.
         */
        private synchronized void releaseFromContinuation() {
            if (!continuationOpened || !continuationOwnsWorkspace) {
                return;
            }
            continuationOwnsWorkspace = false;
            closed = true;
            releaseOwnedRoutingWorkspace();
        }

        /**
         * The flag makes the release happen at most once. The authority is only told to release
         * when this preparation owns the workspace. Callers already hold the monitor.
         */
        private void releaseOwnedRoutingWorkspace() {
            if (routingWorkspaceReleased) {
                return;
            }
            routingWorkspaceReleased = true;
            if (ownsRoutingWorkspace) {
                exactUnaryAuthority.releaseCertifiedSiteComponentWorkspace();
            }
        }
    }

    /**
     * Failed route pair between two ordinal/anchor endpoints, stored in canonical endpoint order.
     */
    record LazyRoutePairNogood(int leftOrdinal, RegionalSettlementPlan.Point leftAnchor,
                               int rightOrdinal, RegionalSettlementPlan.Point rightAnchor) {
        /**
         * Ordinals must be distinct and within [0, 15). Endpoints are swapped into
         * compareLazyEndpoint order, so (a, b) and (b, a) build equal records.
         */
        LazyRoutePairNogood {
            Objects.requireNonNull(leftAnchor, "C3 lazy route-pair left anchor");
            Objects.requireNonNull(rightAnchor, "C3 lazy route-pair right anchor");
            if (leftOrdinal < 0 || rightOrdinal < 0 || leftOrdinal >= 15 || rightOrdinal >= 15
                    || leftOrdinal == rightOrdinal) {
                throw new IllegalArgumentException("invalid C3 lazy route-pair scope");
            }
            if (compareLazyEndpoint(leftOrdinal, leftAnchor, rightOrdinal, rightAnchor) > 0) {
                int ordinal = leftOrdinal;
                RegionalSettlementPlan.Point anchor = leftAnchor;
                leftOrdinal = rightOrdinal;
                leftAnchor = rightAnchor;
                rightOrdinal = ordinal;
                rightAnchor = anchor;
            }
        }

        /**
         * The query is put into the same canonical order first, so a match does not depend on the
         * order of the arguments.
         */
        private boolean blocks(int firstOrdinal, RegionalSettlementPlan.Point firstAnchor,
                               int secondOrdinal, RegionalSettlementPlan.Point secondAnchor) {
            if (compareLazyEndpoint(firstOrdinal, firstAnchor, secondOrdinal, secondAnchor) > 0) {
                int ordinal = firstOrdinal;
                RegionalSettlementPlan.Point anchor = firstAnchor;
                firstOrdinal = secondOrdinal;
                firstAnchor = secondAnchor;
                secondOrdinal = ordinal;
                secondAnchor = anchor;
            }
            return leftOrdinal == firstOrdinal
                    && rightOrdinal == secondOrdinal
                    && leftAnchor.equals(firstAnchor)
                    && rightAnchor.equals(secondAnchor);
        }
    }

}
