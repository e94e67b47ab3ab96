package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final int roleSchedulePlanVersion;

    record LazyContinuationDiagnostics(
            LazyC3CandidateSearch.Diagnostics search,
            long acceptedSeals,
            long exactLocationRejects,
            long gatewayRejects,
            long nativeEnvelopeRejects,
            long coverageDistanceChecks,
            long supportWork,
            long scannedPoints,
            long conflictChecks,
            long rankWork,
            int earlierFleetTraders,
            int routePairNogoods,
            int reachabilityCuts,
            long reachabilityCutModeledBytes,
            long reachabilityCutOversizeBypasses,
            boolean selectionPresent) {
        LazyContinuationDiagnostics {
            Objects.requireNonNull(search, "C3 lazy search diagnostics");
            // Besides non-negativity, the work counters have upper caps. The modeled
            // reachability-cut bytes must lie between 2,048 and 8,388,608.
            if (acceptedSeals < 0L || exactLocationRejects < 0L
                    || gatewayRejects < 0L || nativeEnvelopeRejects < 0L
                    || coverageDistanceChecks < 0L || supportWork < 0L
                    || supportWork > 50_000_000L
                    || scannedPoints < 0L
                    || scannedPoints > 50_000_000L
                    || conflictChecks < 0L
                    || conflictChecks > 50_000_000L
                    || rankWork < 0L
                    || rankWork > 20_000_000L
                    || earlierFleetTraders < 0
                    || routePairNogoods < 0 || reachabilityCuts < 0
                    || reachabilityCutModeledBytes < 2_048L
                    || reachabilityCutModeledBytes > 8_388_608L
                    || reachabilityCutOversizeBypasses < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 lazy continuation diagnostics");
            }
            // The four outcome counts must add up exactly to the search's exact calls. addExact
            // throws if the sum overflows.
            long classifiedExactCalls = Math.addExact(
                    Math.addExact(acceptedSeals, exactLocationRejects),
                    Math.addExact(gatewayRejects, nativeEnvelopeRejects));
            if (classifiedExactCalls != search.exactCalls()) {
                throw new IllegalArgumentException(
                        "C3 lazy physical exact diagnostics drifted from search authority");
            }
        }
    }

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity) {
        LazySupportDiagnostics {
            // Capacity must be positive and entries cannot exceed it.
            if (hits < 0L || misses < 0L || evictions < 0L
                    || entries < 0 || capacity <= 0
                    || entries > capacity) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    interface LazyWorkRecorder {
        void record();
    }

    /**
     * One unit of work is recorded per cell-envelope pair, and a budget may throw partway through.
     * With no envelopes, every cell stays at Long.MAX_VALUE.
     */
    static long[] fullNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] placed,
            LazyWorkRecorder work) {
        Objects.requireNonNull(cells, "C3 lazy nearest-distance cells");
        Objects.requireNonNull(placed, "C3 lazy nearest-distance envelopes");
        Objects.requireNonNull(work, "C3 lazy nearest-distance work");
        long[] result = new long[cells.size()];
        for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(cellIndex);
            long nearest = Long.MAX_VALUE;
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                work.record();
                nearest = Math.min(nearest, envelope.squaredDistanceTo(
                        cell.point().x(), cell.point().z()));
            }
            result[cellIndex] = nearest;
        }
        return result;
    }

    /**
     * This costs one unit per cell instead of one per pair. It returns a new array and leaves
     * previous unchanged.
     */
    static long[] extendNearestDistances(
            List<DynamicRegionalPlanner.UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope newest,
            long[] previous,
            LazyWorkRecorder work) {
        Objects.requireNonNull(cells, "C3 lazy extended-distance cells");
        Objects.requireNonNull(newest, "C3 lazy extended-distance envelope");
        Objects.requireNonNull(previous, "C3 lazy previous nearest distances");
        Objects.requireNonNull(work, "C3 lazy extended-distance work");
        if (previous.length != cells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy previous distances differ from coverage cells");
        }
        long[] result = new long[cells.size()];
        for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = cells.get(cellIndex);
            work.record();
            result[cellIndex] = Math.min(
                    previous[cellIndex],
                    newest.squaredDistanceTo(cell.point().x(), cell.point().z()));
        }
        return result;
    }

    static int[] rankOwnerSubset(
            int spatialOwnerCount,
            int variantCount,
            BitSet includedSpatialOwners,
            long[] spatialTargetDistances,
            long[] spatialNearestDistances,
            long[] spatialStableTies) {
        Objects.requireNonNull(spatialTargetDistances, "C3 lazy owner target distances");
        Objects.requireNonNull(spatialNearestDistances, "C3 lazy owner nearest distances");
        Objects.requireNonNull(spatialStableTies, "C3 lazy owner stable ties");
        if (spatialOwnerCount < 1 || variantCount < 1
                || spatialTargetDistances.length != spatialOwnerCount
                || spatialNearestDistances.length != spatialOwnerCount
                || spatialStableTies.length != spatialOwnerCount
                || includedSpatialOwners != null
                && includedSpatialOwners.length() > spatialOwnerCount) {
            throw new IllegalArgumentException(
                    "invalid C3 lazy owner ranking domain");
        }
        // A null bit set means every spatial owner is included.
        int includedCount = includedSpatialOwners == null
                ? spatialOwnerCount
                : includedSpatialOwners.cardinality();
        // Ids are laid out as variant * spatialOwnerCount + spatialOwner. For example, with 4
        // spatial owners and 3 variants, variant 2 owner 1 is id 9. multiplyExact throws rather
        // than wrapping, and an empty bit set yields an empty array.
        int[] owners = new int[Math.multiplyExact(includedCount, variantCount)];
        int output = 0;
        for (int variant = 0; variant < variantCount; variant++) {
            if (includedSpatialOwners == null) {
                for (int spatialOwner = 0;
                     spatialOwner < spatialOwnerCount;
                     spatialOwner++) {
                    owners[output++] = Math.addExact(
                            Math.multiplyExact(variant, spatialOwnerCount),
                            spatialOwner);
                }
            } else {
                for (int spatialOwner = includedSpatialOwners.nextSetBit(0);
                     spatialOwner >= 0;
                     spatialOwner = includedSpatialOwners.nextSetBit(
                             spatialOwner + 1)) {
                    owners[output++] = Math.addExact(
                            Math.multiplyExact(variant, spatialOwnerCount),
                            spatialOwner);
                }
            }
        }
        if (output != owners.length) {
            throw new IllegalStateException(
                    "C3 lazy owner subset size drifted");
        }
        // Sorts by ascending target distance, then descending nearest distance, then descending
        // stable tie. The owner id breaks the last tie, so the order is total and repeatable.
        // Because ids are variant-major, the same spatial owner sorts lower variants first.
        // floorMod recovers the spatial owner from an id.
        IntArrays.quickSort(owners, (left, right) -> {
            int leftSpatial = Math.floorMod(left, spatialOwnerCount);
            int rightSpatial = Math.floorMod(right, spatialOwnerCount);
            int compared = Long.compare(
                    spatialTargetDistances[leftSpatial],
                    spatialTargetDistances[rightSpatial]);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(
                    spatialNearestDistances[rightSpatial],
                    spatialNearestDistances[leftSpatial]);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(
                    spatialStableTies[rightSpatial],
                    spatialStableTies[leftSpatial]);
            return compared != 0 ? compared : Integer.compare(left, right);
        });
        return owners;
    }

    /**
     * Returns the index of the last envelope if any coverage cell lies beyond 1,500 blocks of
     * every envelope, otherwise -1. If no cells are given, it returns -1.
     */
    static int terminalCoverageConflictDepth(
            List<DynamicRegionalPlanner.UsableCell> coverageCells,
            LocalPlaceEnvelope.PlacedEnvelope[] placed,
            long[] reusablePrefixNearestDistances,
            LazyWorkRecorder scanWork,
            LazyWorkRecorder coverageWork) {
        Objects.requireNonNull(coverageCells, "C3 lazy terminal coverage cells");
        Objects.requireNonNull(placed, "C3 lazy terminal placed envelopes");
        Objects.requireNonNull(scanWork, "C3 lazy terminal scan work");
        Objects.requireNonNull(coverageWork, "C3 lazy terminal coverage work");
        if (placed.length < 1) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal coverage requires at least one envelope");
        }
        if (reusablePrefixNearestDistances != null
                && reusablePrefixNearestDistances.length != coverageCells.size()) {
            throw new IllegalArgumentException(
                    "C3 lazy terminal prefix distances differ from coverage cells");
        }
        long maximumSquared = 1_500L * 1_500L;
        int terminalOrdinal = placed.length - 1;
        for (int cellIndex = 0; cellIndex < coverageCells.size(); cellIndex++) {
            DynamicRegionalPlanner.UsableCell cell = coverageCells.get(cellIndex);
            // With prefix distances, only the terminal envelope is measured. The prefix must
            // already hold each cell's minimum to placed[0..n-2]. Without it, all envelopes are
            // scanned from Long.MAX_VALUE.
            long minimumSquared = reusablePrefixNearestDistances == null
                    ? Long.MAX_VALUE : reusablePrefixNearestDistances[cellIndex];
            int firstEnvelope = reusablePrefixNearestDistances == null
                    ? 0 : terminalOrdinal;
            for (int ordinal = firstEnvelope; ordinal < placed.length; ordinal++) {
                scanWork.record();
                coverageWork.record();
                minimumSquared = Math.min(
                        minimumSquared,
                        placed[ordinal].squaredDistanceTo(
                                cell.point().x(), cell.point().z()));
            }
            // The bound is squared. A cell whose nearest envelope is 1,600 away gives 2,560,000,
            // which exceeds 2,250,000 and flags the terminal envelope.
            if (minimumSquared > maximumSquared) {
                return terminalOrdinal;
            }
        }
        return -1;
    }

    static final class LazyCumulativeWorkBudget implements LazyWorkRecorder {
        private final String reason;
        private final long maximumWork;
        private long work;
        private long[] categorizedWork;

        LazyCumulativeWorkBudget(String reason, long maximumWork) {
            this.reason = requireNonBlankLazyReason(reason);
            if (maximumWork < 1L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            record(1L);
        }

        void record(long additional) {
            if (additional < 0L) {
                throw new IllegalArgumentException(
                        "C3 lazy cumulative work is negative");
            }
            // work never exceeds maximumWork, so the subtraction cannot overflow. On failure work
            // is left unchanged. For example, with a bound of 10, work 8 and additional 3, the
            // exception reports work=11.
            if (additional > maximumWork - work) {
                // The reported request saturates at Long.MAX_VALUE instead of wrapping.
                long requested = additional > Long.MAX_VALUE - work
                        ? Long.MAX_VALUE : work + additional;
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=" + reason
                                + ";work=" + requested
                                + ";bound=" + maximumWork);
            }
            work += additional;
        }

        void record(long additional, V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // The total is checked first, so a rejected amount is never added to its category. The
            // category array is allocated on first use.
            record(additional);
            if (categorizedWork == null) {
                categorizedWork = new long[V8CoverageExactWorkKind.values().length];
            }
            categorizedWork[kind.ordinal()] = Math.addExact(
                    categorizedWork[kind.ordinal()], additional);
        }

        long categorizedWork(V8CoverageExactWorkKind kind) {
            Objects.requireNonNull(kind, "C3 v8 exact-work category");
            // Before any categorized record, every category reads as zero.
            return categorizedWork == null ? 0L : categorizedWork[kind.ordinal()];
        }

        long work() {
            return work;
        }

        long maximumWork() {
            return maximumWork;
        }

        private static String requireNonBlankLazyReason(String reason) {
            Objects.requireNonNull(reason, "C3 lazy work reason");
            if (reason.isBlank()) {
                throw new IllegalArgumentException(
                        "C3 lazy work reason is blank");
            }
            return reason;
        }
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    static final class LazyContinuation implements AutoCloseable {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final PersistentLazyAuthority authority;
        private final LazyC3CandidateSearch<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> search;
        private LazyResolvedSelection currentSelection;
        private long currentSelectionConstraintRevision = -1L;
        private C3LocalPlaceCatalog frozenCatalog;
        private int frozenTargetCount;
        private boolean released;

        private LazyContinuation(LazyPreparation preparation, LazySessionConstraints constraints) {
            this.preparation = Objects.requireNonNull(preparation,
                    "C3 lazy continuation preparation");
            this.constraints = Objects.requireNonNull(constraints,
                    "C3 lazy continuation constraints");
            this.authority = new PersistentLazyAuthority(preparation, constraints);
            // The search key joins the first scheduled template's asset hash, the world seed and
            // the zone name. getFirst throws if either schedule list is empty.
            this.search = new LazyC3CandidateSearch<>(preparation.scheduledVariants()
                            .getFirst().getFirst().assetCatalogHash()
                            + ":" + preparation.worldSeed()
                            + ":" + preparation.grid().zone().serializedName()
                            + ":persistent",
                    authority.ownerCount(), 15,
                    30_000_000L,
                    1_024L,
                    2_048, authority);
        }

        LazyResolvedSelection searchBand(int minimumTargetCount, int maximumTargetCount) {
            requireOpen();
            requireCanonicalLazyBand(minimumTargetCount, maximumTargetCount);
            int boundTarget = preparation.boundTargetCount();
            // A primary-coarse-ready preparation searches only its bound target, so any other band
            // is refused instead of being silently narrowed.
            if (preparation.trigger()
                    == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    && (minimumTargetCount != boundTarget
                    || maximumTargetCount != boundTarget)) {
                throw new IllegalArgumentException(
                        "C3 v8 lazy search must request its one immutable bound target");
            }
            // Frozen templates can only grow. Raising the minimum to the frozen count keeps every
            // earlier ordinal in later results.
            if (frozenTargetCount > maximumTargetCount) {
                throw new IllegalArgumentException(
                        "C3 lazy target band would shrink its frozen catalog");
            }
            int effectiveMinimum = Math.max(minimumTargetCount, frozenTargetCount);
            // The revision is captured before the search so that a constraint change made during
            // it is detected below. The selection is then stamped with this pre-search revision.
            long constraintRevision = constraints.revision;
            LazyC3CandidateSearch.SearchResult<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> result =
                    preparation.trigger()
                            == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                            ? search.search(boundTarget)
                            : search.searchBand(effectiveMinimum, maximumTargetCount);
            if (constraints.revision != constraintRevision) {
                throw new IllegalStateException(
                        "C3 lazy session constraints changed during search");
            }
            int[] candidateIds = result.candidateIds();
            // Templates must be frozen before freezeCatalog, which reads them back by ordinal.
            authority.freezeTemplates(candidateIds, result.targetCount());
            C3LocalPlaceCatalog selectedCatalog = freezeCatalog(result.targetCount());
            ArrayList<LazyResolvedPlacement> placements = new ArrayList<>(result.targetCount());
            for (int ordinal = 0; ordinal < result.targetCount(); ordinal++) {
                int candidateId = candidateIds[ordinal];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = authority.template(ordinal, candidateId);
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                        result.receipts().get(ordinal);
                placements.add(new LazyResolvedPlacement(ordinal, candidateId,
                        template, authority.candidate(
                        ordinal, candidateId, candidateIds, result.targetCount(), receipt),
                        receipt));
            }
            LazyResolvedSelection resolved = new LazyResolvedSelection(
                    result.targetCount(), placements, selectedCatalog,
                    authority.primaryTraderOutpostSelection(
                            candidateIds, result.targetCount()));
            this.currentSelection = resolved;
            this.currentSelectionConstraintRevision = constraintRevision;
            return resolved;
        }

        LazyResolvedSelection currentSelection() {
            requireOpen();
            // A selection made under an older constraint revision is dropped on read, not returned
            // stale.
            if (currentSelection != null
                    && currentSelectionConstraintRevision != constraints.revision) {
                invalidateSelection();
            }
            return currentSelection;
        }

        void rejectSelected(int ordinal, int candidateId, String proof) {
            requireOpen();
            String stableProof = Objects.requireNonNull(proof,
                    "C3 lazy selected-candidate reject proof");
            // A reject is accepted only against the live selection at the current revision, with a
            // matching ordinal and candidate.
            if (stableProof.isBlank() || currentSelection == null
                    || currentSelectionConstraintRevision != constraints.revision
                    || ordinal < 0 || ordinal >= currentSelection.targetCount()
                    || currentSelection.placements().get(ordinal).candidateId()
                    != candidateId) {
                throw new IllegalArgumentException(
                        "C3 lazy reject differs from the current ordinal/candidate selection");
            }
            search.rejectSelected(ordinal, candidateId, currentSelection.candidateIds(),
                    currentSelection.targetCount(), stableProof);
            // After a reject the old selection no longer holds, so the caller must search again.
            invalidateSelection();
        }

        void invalidateSelection() {
            requireOpen();
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
        }

        void routingAuthorityChanged() {
            invalidateSelection();
        }

        void replaceEarlierFleetTraders(List<DynamicRegionalPlanner.FleetTraderEnvelope> updated) {
            requireOpen();
            long priorRevision = constraints.revision;
            constraints.replaceEarlierFleetTraders(updated);
            // A replacement that leaves the revision unchanged keeps the current selection.
            if (constraints.revision != priorRevision) {
                invalidateSelection();
            }
        }

        void replaceRouteConstraints(
                List<LazyRoutePairNogood> pairNogoods,
                List<LazyReachabilityCut> reachabilityCuts) {
            requireOpen();
            long priorRevision = constraints.revision;
            constraints.replaceRouteConstraints(pairNogoods, reachabilityCuts);
            if (constraints.revision != priorRevision) {
                invalidateSelection();
            }
        }

        boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            requireOpen();
            boolean added = constraints.addRoutePairNogood(nogood);
            // Only a newly added nogood invalidates the selection. Duplicates leave it in place.
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        boolean addReachabilityCut(LazyReachabilityCut cut) {
            requireOpen();
            boolean added = constraints.addReachabilityCut(cut);
            // Only a newly added cut invalidates the selection.
            if (added) {
                invalidateSelection();
            }
            return added;
        }

        RegionalSettlementPlan.Point point(int candidateId) {
            requireOpen();
            return authority.point(candidateId);
        }

        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(int ordinal, int candidateId) {
            requireOpen();
            return authority.template(ordinal, candidateId);
        }

        int logicalCandidateCount(int ordinal) {
            requireOpen();
            return authority.logicalCandidateCount(ordinal);
        }

        /**
         * No open check is made, so diagnostics stay readable after close. selectionPresent is
         * then false.
         */
        LazyContinuationDiagnostics diagnostics() {
            return new LazyContinuationDiagnostics(
                    search.diagnostics(), authority.acceptedSeals(),
                    authority.exactLocationRejects(), authority.gatewayRejects(),
                    authority.nativeEnvelopeRejects(),
                    authority.coverageDistanceChecks(), authority.supportWork.work(),
                    authority.scanWork.work(),
                    authority.conflictWork.work(), authority.rankWork.work(),
                    constraints.earlierFleetTraders.size(),
                    constraints.routePairNogoods.size(),
                    constraints.reachabilityCuts.size(),
                    constraints.reachabilityCutModeledBytes,
                    constraints.reachabilityCutOversizeBypasses,
                    currentSelection != null);
        }

        LazySupportDiagnostics supportDiagnostics() {
            return authority.supportDiagnostics();
        }

        void releaseRoutingWorkspace() {
            close();
        }

        @Override
        public void close() {
            if (released) {
                return;
            }
            released = true;
            currentSelection = null;
            currentSelectionConstraintRevision = -1L;
            preparation.releaseFromContinuation();
        }

        private C3LocalPlaceCatalog freezeCatalog(int targetCount) {
            if (targetCount < frozenTargetCount) {
                throw new IllegalStateException(
                        "C3 lazy frozen catalog target regressed");
            }
            // An equal target count returns the catalog already built. Repeated searches at one
            // size therefore share one instance.
            if (targetCount == frozenTargetCount) {
                return Objects.requireNonNull(
                        frozenCatalog, "C3 lazy frozen catalog");
            }
            ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = new ArrayList<>(targetCount);
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                templates.add(authority.frozenTemplate(ordinal));
            }
            // This requires targetCount of at least 1. The catalog's asset hash is taken from
            // ordinal 0.
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first = templates.getFirst();
            frozenCatalog = new C3LocalPlaceCatalog(
                    preparation.worldSeed(), preparation.grid().zone(),
                    first.assetCatalogHash(), templates,
                    List.of(), Set.of(), null,
                    List.of(), false, null, preparation.roleSchedulePlanVersion());
            frozenTargetCount = targetCount;
            return frozenCatalog;
        }

        private void requireOpen() {
            if (released) {
                throw new IllegalStateException("C3 lazy continuation is released");
            }
        }
    }
}
