package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String cause);
    }

    static final class FineStaticGeometryDomains {
        private static final int[] EMPTY_INDEX = new int[0];
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final FineForbiddenDeltaTable forbiddenDeltas;
        private final int[] ordinalByDepth;
        private final byte[] traderByDepth;
        private final int depthCount;
        private final int candidateCount;
        private final int[] removalTags;
        private final int[] removedByOwner;
        private final int[] removedTotals;
        private final int[] activeCandidates;
        private final int[] stagedRemovedByFuture;
        private final long[] minimumPrimaryByOwnerPrefix;
        private final long[] maximumPrimaryByOwnerPrefix;
        private final long[] stagedMinimumPrimaryByFuture;
        private final long[] stagedMaximumPrimaryByFuture;
        private final long[] packedCoarseAnchorByDepth;
        private final boolean primaryIntervalsEnabled;
        private final int directMinimumXUnit;
        private final int[] directRowByXUnit;
        private final int[] directMinimumZUnits;
        private final int[] directRowOffsets;
        // Candidate index plus one per lattice slot; zero marks an empty slot.
        private final int[] directCandidatePlusOne;
        private int activeDepth;
        private boolean enabled = true;
        private long preparedSelectedRevision = -1L;
        private int preparedPrimaryDepth = -1;
        private long preparedPrimaryMinimum = Long.MAX_VALUE;
        private long preparedPrimaryMaximum = -1L;

        private record DirectIndexShape(
                int minimumXUnit,
                int xSpanUnits,
                int rowCount,
                int latticeEntries) {

            /**
             * Rejecting empty shapes keeps an enabled index's arrays non-empty, which
             * directIndexEnabled relies on.
             */
            private DirectIndexShape {
                if (xSpanUnits < 1 || rowCount < 1 || latticeEntries < 1) {
                    throw new IllegalArgumentException(
                            "invalid fine geometry direct index shape");
                }
            }
        }

        /**
         * The direct index is off and there are no coarse anchors, so primary intervals stay
         * disabled.
         */
        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                FineCspWorkCharger work) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    null, null, work, false);
        }

        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    null, null, work, enableDirectIndex);
        }

        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                C3LocalPlaceCatalog catalog,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    catalog, null, work, enableDirectIndex);
        }

        FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                RegionalSettlementPlan.Point[] coarseAnchorsByDepth,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this(authority, forbiddenDeltas, ordinalByDepth, traderIndexByDepth,
                    null, coarseAnchorsByDepth, work, enableDirectIndex);
        }

        private FineStaticGeometryDomains(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineForbiddenDeltaTable forbiddenDeltas,
                int[] ordinalByDepth,
                int[] traderIndexByDepth,
                C3LocalPlaceCatalog catalog,
                RegionalSettlementPlan.Point[] coarseAnchorsByDepth,
                FineCspWorkCharger work,
                boolean enableDirectIndex) {
            this.authority = Objects.requireNonNull(authority,
                    "fine static-geometry candidate authority");
            this.forbiddenDeltas = Objects.requireNonNull(forbiddenDeltas,
                    "fine static-geometry forbidden deltas");
            Objects.requireNonNull(ordinalByDepth, "fine static-geometry schedule");
            Objects.requireNonNull(traderIndexByDepth,
                    "fine static-geometry trader schedule");
            Objects.requireNonNull(work, "fine static-geometry work authority");
            // Schedules must have between 1 and 62 depths.
            if (ordinalByDepth.length < 1
                    || ordinalByDepth.length > 62) {
                throw new IllegalArgumentException(
                        "fine static-geometry depth must be in [1,62]");
            }
            if (traderIndexByDepth.length != ordinalByDepth.length) {
                throw new IllegalArgumentException(
                        "fine static-geometry schedules differ in length");
            }
            if (coarseAnchorsByDepth != null
                    && coarseAnchorsByDepth.length != ordinalByDepth.length) {
                throw new IllegalArgumentException(
                        "fine static-geometry coarse anchors differ in length");
            }
            this.depthCount = ordinalByDepth.length;
            this.candidateCount = authority.candidateCount();
            // Authorities with more than 33554430 candidates are rejected.
            if (candidateCount > 33554430) {
                throw new IllegalArgumentException(
                        "fine static-geometry candidate authority cannot be packed");
            }
            DirectIndexShape directShape = enableDirectIndex
                    ? directIndexShape(authority, work)
                    : null;
            int domainEntries = Math.multiplyExact(depthCount,
                    candidateCount);
            int causeEntries = Math.multiplyExact(depthCount,
                    depthCount);
            // Charged before any array is allocated, at one unit per slot. That covers
            // domainEntries for removalTags, three depth-by-depth tables and eight per-depth
            // arrays, including the ordinal copy and the trader flags. Example: 4 depths and 100
            // candidates give 400 + 3 * 16 + 8 * 4 = 480 units.
            long allocationEntries = Math.addExact(domainEntries, Math.addExact(
                    Math.multiplyExact(3L, causeEntries),
                    Math.multiplyExact(8L, depthCount)));
            work.reserve(allocationEntries, "geometry_domain_allocation");
            if (directShape != null) {
                // One unit per slot of the four index arrays built below: xSpanUnits + rowCount +
                // (rowCount + 1) + latticeEntries. Example: a span of 5, 3 rows and 20 slots give
                // 5 + 3 + 4 + 20 = 32.
                long directZeroFill = Math.addExact(
                        Math.addExact(directShape.xSpanUnits(),
                                directShape.rowCount()),
                        Math.addExact(Math.addExact(
                                directShape.rowCount(), 1L),
                                directShape.latticeEntries()));
                work.reserve(directZeroFill,
                        "geometry_domain_index_allocation");
                work.reserve(Math.addExact(Math.multiplyExact(
                        3L, directShape.rowCount()), 1L),
                        "geometry_domain_index_row_metadata");
                work.reserve(candidateCount,
                        "geometry_domain_index_candidate_store");
            }
            // The schedule is copied, so later changes to the caller's array do not reach this
            // object.
            this.ordinalByDepth = ordinalByDepth.clone();
            this.traderByDepth = new byte[depthCount];
            for (int depth = 0; depth < depthCount; depth++) {
                // A negative trader index leaves the depth flagged 0. Any non-negative index
                // becomes 1.
                if (traderIndexByDepth[depth] >= 0) {
                    traderByDepth[depth] = 1;
                }
            }
            this.removalTags = new int[domainEntries];
            this.removedByOwner = new int[causeEntries];
            this.removedTotals = new int[depthCount];
            this.activeCandidates = new int[depthCount];
            this.stagedRemovedByFuture = new int[depthCount];
            this.minimumPrimaryByOwnerPrefix = new long[causeEntries];
            this.maximumPrimaryByOwnerPrefix = new long[causeEntries];
            this.stagedMinimumPrimaryByFuture = new long[depthCount];
            this.stagedMaximumPrimaryByFuture = new long[depthCount];
            this.packedCoarseAnchorByDepth = new long[depthCount];
            this.primaryIntervalsEnabled = catalog != null
                    || coarseAnchorsByDepth != null;
            // -1 marks a depth with no active candidate. The staged intervals start empty, with
            // the minimum above the maximum.
            Arrays.fill(activeCandidates, -1);
            Arrays.fill(stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
            Arrays.fill(stagedMaximumPrimaryByFuture, -1L);
            for (int decisionDepth = 0;
                    decisionDepth < depthCount;
                    decisionDepth++) {
                if (primaryIntervalsEnabled) {
                    // When a catalog is given, it supplies each depth's anchor by ordinal and the
                    // explicit anchors are ignored. Without a catalog, a null anchor fails
                    // construction. Without either, packedCoarseAnchorByDepth stays all zero.
                    RegionalSettlementPlan.Point anchor = catalog != null
                            ? catalog.coarseAnchor(
                                    ordinalByDepth[decisionDepth])
                            : Objects.requireNonNull(
                                    coarseAnchorsByDepth[decisionDepth],
                                    "fine static-geometry coarse anchor");
                    packedCoarseAnchorByDepth[decisionDepth] = packPoint(
                            anchor.x(), anchor.z());
                }
            }
            // The shared empty array marks a disabled index, and directIndexEnabled reads its
            // length.
            if (directShape == null) {
                this.directMinimumXUnit = 0;
                this.directRowByXUnit = EMPTY_INDEX;
                this.directMinimumZUnits = EMPTY_INDEX;
                this.directRowOffsets = EMPTY_INDEX;
                this.directCandidatePlusOne = EMPTY_INDEX;
            } else {
                this.directMinimumXUnit = directShape.minimumXUnit();
                this.directRowByXUnit = new int[directShape.xSpanUnits()];
                this.directMinimumZUnits = new int[directShape.rowCount()];
                this.directRowOffsets = new int[directShape.rowCount() + 1];
                this.directCandidatePlusOne = new int[directShape.latticeEntries()];
                buildDirectIndex(directShape);
            }
        }

        private void buildDirectIndex(DirectIndexShape shape) {
            int latticeOffset = 0;
            for (int row = 0; row < shape.rowCount(); row++) {
                int start = authority.rowStartCandidate(row);
                int end = authority.rowEndCandidate(row);
                // A row's X unit comes from its first candidate alone, and its Z span from its
                // first and last candidates. Each row's candidates must therefore be in ascending
                // Z order. floorDiv keeps negative coordinates on the grid: -1 and -16 both map to
                // unit -1.
                int xUnit = Math.floorDiv(authority.x(start), 16);
                int xIndex = Math.toIntExact(
                        Math.subtractExact((long) xUnit,
                                (long) shape.minimumXUnit()));
                if (directRowByXUnit[xIndex] != 0) {
                    throw new IllegalStateException(
                            "fine geometry direct index repeated an X row");
                }
                // Stored as row plus one so that zero means no row at this X unit.
                directRowByXUnit[xIndex] = row + 1;
                int minimumZUnit = Math.floorDiv(authority.z(start), 16);
                int maximumZUnit = Math.floorDiv(
                        authority.z(end - 1), 16);
                directMinimumZUnits[row] = minimumZUnit;
                directRowOffsets[row] = latticeOffset;
                // Example: Z values 32, 48 and 96 are units 2, 3 and 6, which gives five slots.
                // The candidates fill slots 0, 1 and 4, and slots 2 and 3 stay zero.
                int rowEntries = Math.addExact(Math.subtractExact(
                        maximumZUnit, minimumZUnit), 1);
                for (int candidate = start; candidate < end; candidate++) {
                    int zUnit = Math.floorDiv(authority.z(candidate), 16);
                    int index = Math.addExact(latticeOffset,
                            Math.subtractExact(zUnit, minimumZUnit));
                    if (directCandidatePlusOne[index] != 0) {
                        throw new IllegalStateException(
                                "fine geometry direct index repeated a candidate point");
                    }
                    directCandidatePlusOne[index] = candidate + 1;
                }
                latticeOffset = Math.addExact(latticeOffset, rowEntries);
            }
            directRowOffsets[shape.rowCount()] = latticeOffset;
            // The rows must fill exactly the lattice size measured for the shape, or construction
            // fails.
            if (latticeOffset != shape.latticeEntries()) {
                throw new IllegalStateException(
                        "fine geometry direct index shape changed during construction");
            }
        }

        int candidateIndexAt(int x, int z, FineCspWorkCharger work) {
            Objects.requireNonNull(work,
                    "fine geometry direct index work");
            // Without the direct index the authority does the lookup and charges one unit for each
            // probe it reports.
            if (directRowByXUnit.length == 0) {
                return authority.indexOf(x, z, () ->
                        work.reserve(1L,
                                "geometry_domain_index_probe"));
            }
            // With the direct index a lookup always costs exactly one unit, whether it hits or
            // misses.
            work.reserve(1L, "geometry_domain_index_probe");
            // Only points on the 16-block grid can be candidates here. floorMod makes -16 count as
            // on the grid.
            if (Math.floorMod(x, 16) != 0
                    || Math.floorMod(z, 16) != 0) {
                return -1;
            }
            int xUnit = Math.floorDiv(x, 16);
            // Widened to long so that a unit far below directMinimumXUnit cannot wrap around into
            // range.
            long xIndex = (long) xUnit - directMinimumXUnit;
            if (xIndex < 0L || xIndex >= directRowByXUnit.length) {
                return -1;
            }
            int rowPlusOne = directRowByXUnit[(int) xIndex];
            if (rowPlusOne == 0) {
                return -1;
            }
            int row = rowPlusOne - 1;
            int zUnit = Math.floorDiv(z, 16);
            long zIndex = (long) zUnit - directMinimumZUnits[row];
            int rowLength = directRowOffsets[row + 1]
                    - directRowOffsets[row];
            if (zIndex < 0L || zIndex >= rowLength) {
                return -1;
            }
            // An empty slot holds zero, so a grid point with no candidate returns -1.
            return directCandidatePlusOne[Math.addExact(
                    directRowOffsets[row], (int) zIndex)] - 1;
        }

        boolean directIndexEnabled() {
            return directRowByXUnit.length != 0;
        }

        boolean preparePrefix(
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work) {
            // Without a revision the result can't be reused. Any cached revision is dropped and no
            // primary interval is published.
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
            return preparePrefixUncached(
                    selectedCandidates, selectedDepth, work);
        }

        boolean preparePrefix(
                int[] selectedCandidates,
                int selectedDepth,
                long selectedRevision,
                FineCspWorkCharger work) {
            Objects.requireNonNull(work,
                    "fine static-geometry prefix work");
            // Revisions start at 1 because -1 marks that no revision is prepared.
            if (selectedRevision < 1L) {
                throw new IllegalArgumentException(
                        "fine static-geometry revision escaped its authority");
            }
            // The probe is charged even when the cached revision matches.
            work.reserve(1L, "geometry_domain_revision_probe");
            if (enabled && preparedSelectedRevision == selectedRevision
                    && activeDepth == selectedDepth) {
                return true;
            }
            // Cleared before any work, so an exception or failure partway through leaves no stale
            // revision behind.
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
            boolean prepared = preparePrefixUncached(
                    selectedCandidates, selectedDepth, work);
            if (prepared) {
                publishPreparedPrimaryInterval(selectedDepth);
                preparedSelectedRevision = selectedRevision;
            }
            return prepared;
        }

        void requirePreparedPrefixFromSuccessfulForward(int selectedDepth) {
            // Only a prefix prepared through a revisioned call passes. selectedDepth must also be
            // below depthCount, so a complete prefix never passes.
            if (selectedDepth < 0 || selectedDepth >= depthCount
                    || !enabled || preparedSelectedRevision < 1L
                    || activeDepth != selectedDepth
                    || (primaryIntervalsEnabled
                            && preparedPrimaryDepth != selectedDepth)) {
                throw new IllegalStateException(
                        "fine static-geometry forward handoff escaped its exact prefix");
            }
        }

        boolean prepareExtendedPrefix(
                int[] selectedCandidates,
                int selectedDepth,
                long parentRevision,
                long selectedRevision,
                FineCspWorkCharger work) {
            Objects.requireNonNull(work,
                    "fine static-geometry prefix work");
            if (parentRevision < 1L || selectedRevision < 1L) {
                throw new IllegalArgumentException(
                        "fine static-geometry revision escaped its authority");
            }
            work.reserve(1L, "geometry_domain_revision_probe");
            if (enabled && activeDepth == selectedDepth
                    && preparedSelectedRevision == selectedRevision) {
                return true;
            }
            boolean exactParent = enabled && selectedDepth > 0
                    && activeDepth == selectedDepth - 1
                    && preparedSelectedRevision == parentRevision;
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
            boolean prepared;
            // Fast path: the active state already holds the parent prefix at depth selectedDepth -
            // 1, so only the last selected candidate is applied. The earlier entries of
            // selectedCandidates are not compared, so the caller must pass the parent's prefix
            // unchanged in them.
            if (exactParent) {
                if (selectedDepth > depthCount || selectedCandidates == null
                        || selectedCandidates.length < selectedDepth) {
                    throw new IllegalArgumentException(
                            "fine static-geometry prefix escaped its authority");
                }
                int selectedCandidate = selectedCandidates[selectedDepth - 1];
                if (selectedCandidate < 0 || selectedCandidate >= candidateCount) {
                    throw new IllegalArgumentException(
                            "fine static-geometry selected candidate is absent");
                }
                prepared = applySelected(
                        selectedDepth - 1, selectedCandidate, work);
                if (!prepared) {
                    // A failed extension disables the domains. After that, preparePrefixUncached
                    // returns false at once and the revision fast paths never match.
                    enabled = false;
                    return false;
                }
            } else {
                prepared = preparePrefixUncached(
                        selectedCandidates, selectedDepth, work);
            }
            if (prepared) {
                publishPreparedPrimaryInterval(selectedDepth);
                preparedSelectedRevision = selectedRevision;
            }
            return prepared;
        }

        private void publishPreparedPrimaryInterval(int selectedDepth) {
            invalidatePreparedPrimaryInterval();
            // A full-depth prefix, or one that doesn't match the active depth, publishes nothing
            // and leaves the interval invalid.
            if (!primaryIntervalsEnabled || selectedDepth >= depthCount
                    || activeDepth != selectedDepth) {
                return;
            }
            long minimum = Long.MAX_VALUE;
            long maximum = -1L;
            if (selectedDepth > 0) {
                // Element (selectedDepth, selectedDepth - 1) of the depth-by-depth prefix tables.
                // Example: with 4 depths, selected depth 2 reads index 2 * 4 + 1 = 9.
                int interval = selectedDepth * depthCount + selectedDepth - 1;
                minimum = minimumPrimaryByOwnerPrefix[interval];
                maximum = maximumPrimaryByOwnerPrefix[interval];
                // A negative maximum marks an empty interval. A non-empty interval needs 0 <=
                // minimum <= maximum.
                if (maximum >= 0L && (minimum < 0L || minimum > maximum)) {
                    throw new IllegalStateException(
                            "fine static-geometry prepared primary interval escaped authority");
                }
            }
            this.preparedPrimaryMinimum = minimum;
            this.preparedPrimaryMaximum = maximum;
            this.preparedPrimaryDepth = selectedDepth;
        }

        private void invalidatePreparedPrimaryInterval() {
            preparedPrimaryDepth = -1;
            preparedPrimaryMinimum = Long.MAX_VALUE;
            preparedPrimaryMaximum = -1L;
        }

        private boolean preparedPrimaryIntervalMatches(int depth) {
            return primaryIntervalsEnabled && preparedSelectedRevision >= 1L
                    && preparedPrimaryDepth == depth && activeDepth == depth;
        }

        private boolean preparePrefixUncached(
                int[] selectedCandidates,
                int selectedDepth,
                FineCspWorkCharger work) {
            Objects.requireNonNull(selectedCandidates,
                    "fine static-geometry selected candidates");
            Objects.requireNonNull(work,
                    "fine static-geometry prefix work");
            if (!enabled) {
                return false;
            }
            if (selectedDepth < 0 || selectedDepth > depthCount
                    || selectedCandidates.length < selectedDepth) {
                throw new IllegalArgumentException(
                        "fine static-geometry prefix escaped its authority");
            }
            // Finds the longest common prefix of the active and selected candidates, charging one
            // unit per comparison, so only the differing tail is applied.
            int common = Math.min(activeDepth, selectedDepth);
            int matching = 0;
            while (matching < common) {
                work.reserve(1L,
                        "geometry_domain_lcp_probe");
                if (activeCandidates[matching] != selectedCandidates[matching]) {
                    break;
                }
                matching++;
            }
            rollbackTo(matching, work);
            for (int selected = matching;
                    selected < selectedDepth;
                    selected++) {
                int candidate = selectedCandidates[selected];
                if (candidate < 0 || candidate >= candidateCount) {
                    throw new IllegalArgumentException(
                            "fine static-geometry selected candidate is absent");
                }
                // A candidate that can't be applied disables the domains for good and drops the
                // cached revision.
                if (!applySelected(selected, candidate, work)) {
                    enabled = false;
                    preparedSelectedRevision = -1L;
                    return false;
                }
            }
            return true;
        }

    }
}
