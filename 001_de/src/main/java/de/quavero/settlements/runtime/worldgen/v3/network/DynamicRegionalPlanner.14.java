package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String label);
    }

    /**
     * Bookkeeping for fine static-geometry domains, which stages, applies and rolls back candidate
     * removals per depth.
     */
    static final class FineStaticGeometryDomains {
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final FineForbiddenDeltaTable forbiddenDeltas;
        private final int[] ordinalByDepth;
        private final byte[] traderByDepth;
        private final int depthCount;
        private final int candidateCount;
        // Each tag packs the owner depth + 1 in the low 6 bits and the selected candidate + 1 above them.
        private final int[] removalTags;
        /**
         * Indexed [futureDepth * depthCount + ownerDepth], holding the published removal count for
         * that pair.
         */
        private final int[] removedByOwner;
        private final int[] removedTotals;
        private final int[] activeCandidates;
        private final int[] stagedRemovedByFuture;
        /**
         * Same layout as removedByOwner, prefix over owners 0..owner.
         */
        private final long[] minimumPrimaryByOwnerPrefix;
        private final long[] maximumPrimaryByOwnerPrefix;
        private final long[] stagedMinimumPrimaryByFuture;
        private final long[] stagedMaximumPrimaryByFuture;
        private final long[] packedCoarseAnchorByDepth;
        private final boolean primaryIntervalsEnabled;
        private final int directMinimumXUnit;
        private final int[] directRowByXUnit;
        private int activeDepth;
        private int trailSize;
        private boolean enabled = true;
        private long preparedSelectedRevision = -1L;
        private long preparedPrimaryMinimum = Long.MAX_VALUE;
        private long preparedPrimaryMaximum = -1L;

        private boolean applySelected(int selectedDepth, int selectedCandidate, FineCspWorkCharger work) {
            if (activeDepth != selectedDepth || activeCandidates[selectedDepth] != -1)
                throw new IllegalStateException("fine static-geometry application escaped its unpublished suffix");
            // Staged counts are zeroed, but staged min/max are not; stageRemoval overwrites them
            // when a depth's count is still 0.
            int futureCount = depthCount - selectedDepth - 1;
            if (futureCount > 0) {
                work.reserve(futureCount, "geometry_domain_stage_clear");
                Arrays.fill(stagedRemovedByFuture, selectedDepth + 1, depthCount, 0);
            }
            int selectedOrdinal = ordinalByDepth[selectedDepth];
            int selectedX = authority.x(selectedCandidate);
            int selectedZ = authority.z(selectedCandidate);
            int removalTag = packedRemovalTag(selectedDepth, selectedCandidate);
            for (int futureDepth = selectedDepth + 1; futureDepth < depthCount; futureDepth++) {
                work.reserve(1L, "geometry_domain_future_depth_cursor");
                int filteredDepth = futureDepth;
                int futureOrdinal = ordinalByDepth[filteredDepth];
                int minimumGap = minimumGap(filteredDepth);
                boolean prepared;
                if (directIndexEnabled()) {
                    prepared = forbiddenDeltas.preparePair(futureOrdinal, selectedOrdinal, minimumGap,
                            work, "pair_gap");
                    if (prepared) {
                        stageCandidateWindowRemovals(filteredDepth, futureOrdinal, selectedOrdinal,
                                selectedX, selectedZ, minimumGap, removalTag, work);
                    }
                } else {
                    prepared = forbiddenDeltas.forEachForbiddenDelta(futureOrdinal, selectedOrdinal,
                            minimumGap, work, (deltaXUnits, deltaZUnits) -> {
                                int candidate;
                                // Deltas are in units of 16. A product or coordinate that
                                // overflows an int lies outside the authority and is skipped.
                                try {
                                    int futureX = Math.toIntExact(Math.subtractExact(selectedX,
                                            Math.multiplyExact((long)deltaXUnits, 16)));
                                    int futureZ = Math.toIntExact(Math.subtractExact(selectedZ,
                                            Math.multiplyExact((long)deltaZUnits, 16)));
                                    candidate = candidateIndexAt(futureX, futureZ, work);
                                } catch (ArithmeticException outsideAuthority) {
                                    candidate = -1;
                                }
                                if (candidate < 0)
                                    return;
                                work.reserve(1L, "geometry_domain_support_probe");
                                if (authority.supports(futureOrdinal, candidate))
                                    stageRemoval(filteredDepth, candidate, removalTag, work);
                            });
                }
                if (!prepared)
                    return false;
            }
            if (futureCount > 0)
                work.reserve(Math.multiplyExact(4L, futureCount), "geometry_domain_count_commit");
            // All checks run before any count is written, so a thrown check leaves removedByOwner,
            // removedTotals and trailSize untouched. Each owner column must already be zero, which
            // a rollback past this owner guarantees.
            int stagedTotal = 0;
            for (int futureDepth = selectedDepth + 1; futureDepth < depthCount; futureDepth++) {
                int cause = futureDepth * depthCount + selectedDepth;
                if (removedByOwner[cause] != 0)
                    throw new IllegalStateException("fine static-geometry owner column was not invalidated");
                int staged = stagedRemovedByFuture[futureDepth];
                if (staged < 0 || removedTotals[futureDepth] > Integer.MAX_VALUE - staged)
                    throw new IllegalStateException("fine static-geometry staged count escaped its authority");
                long stagedMinimum = stagedMinimumPrimaryByFuture[futureDepth];
                long stagedMaximum = stagedMaximumPrimaryByFuture[futureDepth];
                if (staged > 0 && (stagedMinimum < 0L || stagedMaximum < stagedMinimum))
                    throw new IllegalStateException("fine static-geometry staged primary interval escaped its authority");
                stagedTotal = Math.addExact(stagedTotal, staged);
            }
            if (trailSize > Integer.MAX_VALUE - stagedTotal)
                throw new IllegalStateException("fine static-geometry live removal count overflowed");
            for (int futureDepth = selectedDepth + 1; futureDepth < depthCount; futureDepth++) {
                int staged = stagedRemovedByFuture[futureDepth];
                removedByOwner[futureDepth * depthCount + selectedDepth] = staged;
                removedTotals[futureDepth] += staged;
                int interval = futureDepth * depthCount + selectedDepth;
                long minimum = staged == 0 ? Long.MAX_VALUE : stagedMinimumPrimaryByFuture[futureDepth];
                long maximum = staged == 0 ? -1L : stagedMaximumPrimaryByFuture[futureDepth];
                // Each prefix cell holds the min and max squared primary distance over removals by
                // owners 0..selectedDepth. The cell for the previous owner is still valid because
                // activeDepth equals selectedDepth. A maximum of -1 marks an empty prefix, and
                // Long.MAX_VALUE / -1 are the empty sentinels.
                if (selectedDepth > 0) {
                    int previous = interval - 1;
                    long previousMaximum = maximumPrimaryByOwnerPrefix[previous];
                    if (previousMaximum >= 0L) {
                        minimum = Math.min(minimum, minimumPrimaryByOwnerPrefix[previous]);
                        maximum = Math.max(maximum, previousMaximum);
                    }
                }
                minimumPrimaryByOwnerPrefix[interval] = minimum;
                maximumPrimaryByOwnerPrefix[interval] = maximum;
            }
            trailSize += stagedTotal;
            // Publishing the candidate is what makes every tag staged above live at once. Before
            // this line the new tags decode as stale because activeCandidates[selectedDepth] is
            // still -1. An early false return therefore leaves no visible removal and no change to
            // activeDepth.
            activeCandidates[selectedDepth] = selectedCandidate;
            activeDepth = selectedDepth + 1;
            return true;
        }

        private void stageCandidateWindowRemovals(int futureDepth, int futureOrdinal,
                int selectedOrdinal, int selectedX, int selectedZ, int minimumGap,
                int removalTag, FineCspWorkCharger work) {
            int minimumDeltaX = forbiddenDeltas.minimumDeltaXUnits(futureOrdinal, selectedOrdinal, minimumGap);
            int minimumDeltaZ = forbiddenDeltas.minimumDeltaZUnits(futureOrdinal, selectedOrdinal, minimumGap);
            int preparedWidth = forbiddenDeltas.width(futureOrdinal, selectedOrdinal, minimumGap);
            int preparedHeight = forbiddenDeltas.height(futureOrdinal, selectedOrdinal, minimumGap);
            // A future candidate is forbidden when selected - future lies in the prepared delta
            // window. For example, with selectedXUnit 10, minimumDeltaX -2 and width 5, the future
            // x units run from 8 to 12.
            long maximumDeltaX = Math.addExact(minimumDeltaX, (long)preparedWidth - 1L);
            long maximumDeltaZ = Math.addExact(minimumDeltaZ, (long)preparedHeight - 1L);
            int selectedXUnit = Math.floorDiv(selectedX, 16);
            int selectedZUnit = Math.floorDiv(selectedZ, 16);
            long minimumFutureXUnit = Math.subtractExact(selectedXUnit, maximumDeltaX);
            long maximumFutureXUnit = Math.subtractExact((long)selectedXUnit, (long)minimumDeltaX);
            long minimumFutureZUnit = Math.subtractExact(selectedZUnit, maximumDeltaZ);
            long maximumFutureZUnit = Math.subtractExact((long)selectedZUnit, (long)minimumDeltaZ);
            long firstXIndex = Math.max(0L, Math.subtractExact(minimumFutureXUnit, (long)directMinimumXUnit));
            long lastXIndex = Math.min((long)directRowByXUnit.length - 1L,
                    Math.subtractExact(maximumFutureXUnit, (long)directMinimumXUnit));
            if (firstXIndex > lastXIndex)
                return;
            for (long xIndex = firstXIndex; xIndex <= lastXIndex; xIndex++) {
                work.reserve(1L, "geometry_domain_window_x_cursor");
                int rowPlusOne = directRowByXUnit[(int)xIndex];
                // A stored value of 0 means no candidate row exists at this x unit; other values
                // are row + 1.
                if (rowPlusOne == 0)
                    continue;
                int row = rowPlusOne - 1;
                int rowStart = authority.rowStartCandidate(row);
                int rowEnd = authority.rowEndCandidate(row);
                int rowMinimumZUnit = Math.floorDiv(authority.z(rowStart), 16);
                int rowMaximumZUnit = Math.floorDiv(authority.z(rowEnd - 1), 16);
                // A row's z range comes from its first and last candidates, so rows are expected
                // to be ordered by z.
                if (maximumFutureZUnit < rowMinimumZUnit || minimumFutureZUnit > rowMaximumZUnit)
                    continue;
                int firstZUnit = Math.toIntExact(Math.max(minimumFutureZUnit, (long)rowMinimumZUnit));
                int firstZ = Math.multiplyExact(firstZUnit, 16);
                int fromCandidate = authority.firstCandidateAtOrAfterZ(row, firstZ,
                        () -> work.reserve(1L, "geometry_domain_window_z_split_probe"));
                int futureXUnit = Math.addExact(directMinimumXUnit, (int)xIndex);
                int deltaX = Math.toIntExact(Math.subtractExact((long)selectedXUnit, (long)futureXUnit));
                long preparedXIndex = (long)deltaX - minimumDeltaX;
                int cachedZWord = -1;
                long cachedForbiddenWord = 0L;
                rowWords:
                while (true) {
                    work.reserve(1L, "geometry_domain_window_support_word_cursor");
                    int firstCandidate = authority.nextSupportedCandidateInRow(futureOrdinal, row, fromCandidate);
                    if (firstCandidate < 0)
                        break;
                    int candidateWordIndex = firstCandidate >>> 6;
                    int candidateWordStart = candidateWordIndex << 6;
                    int candidateWordEnd = Math.min(rowEnd, Math.addExact(candidateWordStart, 64));
                    long candidates = authority.supportedCandidateWord(futureOrdinal, candidateWordIndex);
                    // Support words index candidates globally in groups of 64. Bits below the
                    // cursor and bits past the row end are masked off so only this row's remaining
                    // candidates are visited.
                    candidates &= (-1L) << (firstCandidate & 63);
                    int retainedBits = candidateWordEnd - candidateWordStart;
                    if (retainedBits < 64)
                        candidates &= (1L << retainedBits) - 1L;
                    while (candidates != 0L) {
                        int candidate = Math.addExact(candidateWordStart, Long.numberOfTrailingZeros(candidates));
                        int futureZUnit = Math.floorDiv(authority.z(candidate), 16);
                        // Candidates in a row are ordered by z, so the rest of this row is out of the window.
                        if (futureZUnit > maximumFutureZUnit)
                            break rowWords;
                        int deltaZ = Math.toIntExact(Math.subtractExact((long)selectedZUnit, (long)futureZUnit));
                        long preparedZIndex = (long)deltaZ - minimumDeltaZ;
                        boolean forbidden;
                        if (preparedXIndex >= 0L && preparedXIndex < preparedWidth
                                && preparedZIndex >= 0L && preparedZIndex < preparedHeight) {
                            int zIndex = (int)preparedZIndex;
                            int zWord = zIndex >>> 6;
                            // z only grows along the row, so one forbidden-table word serves
                            // consecutive candidates until zIndex crosses into the next 64-bit
                            // word.
                            if (zWord != cachedZWord) {
                                cachedForbiddenWord = forbiddenDeltas.forbiddenWord(futureOrdinal,
                                        selectedOrdinal, minimumGap, (int)preparedXIndex, zWord, work);
                                cachedZWord = zWord;
                            }
                            forbidden = (cachedForbiddenWord & (1L << (zIndex & 63))) != 0L;
                        } else {
                            forbidden = forbiddenDeltas.forbiddenAtPreparedDeltaUnits(futureOrdinal,
                                    selectedOrdinal, minimumGap, deltaX, deltaZ, work);
                        }
                        if (forbidden)
                            stageRemoval(futureDepth, candidate, removalTag, work);
                        candidates &= candidates - 1L;
                    }
                    // The next pass restarts at the following word of the same row.
                    if (candidateWordEnd >= rowEnd)
                        break;
                    fromCandidate = candidateWordEnd;
                }
            }
        }

        /**
         * The first live owner keeps the entry, so each removal counts once and removedTotals
         * cannot pass the supported count. With primary intervals disabled every distance is 0.
         */
        private void stageRemoval(int futureDepth, int candidate, int removalTag, FineCspWorkCharger work) {
            int entry = Math.addExact(Math.multiplyExact(futureDepth, candidateCount), candidate);
            if (removalOwner(entry) >= 0)
                return;
            work.reserve(1L, "geometry_domain_removal");
            int staged = stagedRemovedByFuture[futureDepth];
            long primarySquared = primaryIntervalsEnabled
                    ? squaredDistanceToPackedPoint(authority.x(candidate), authority.z(candidate),
                    packedCoarseAnchorByDepth[futureDepth]) : 0L;
            removalTags[entry] = removalTag;
            stagedRemovedByFuture[futureDepth] = Math.incrementExact(staged);
            if (staged == 0) {
                stagedMinimumPrimaryByFuture[futureDepth] = primarySquared;
                stagedMaximumPrimaryByFuture[futureDepth] = primarySquared;
            } else {
                stagedMinimumPrimaryByFuture[futureDepth] = Math.min(
                        stagedMinimumPrimaryByFuture[futureDepth], primarySquared);
                stagedMaximumPrimaryByFuture[futureDepth] = Math.max(
                        stagedMaximumPrimaryByFuture[futureDepth], primarySquared);
            }
        }

        /**
         * Every count is validated before any is cleared, so a failing restore leaves the state
         * intact. Prefix interval cells of rolled-back owners are left as they are. They are read
         * only for owner activeDepth - 1 and are rewritten when that owner is applied again.
         */
        private void rollbackTo(int retainedDepth, FineCspWorkCharger work) {
            if (retainedDepth < 0 || retainedDepth > activeDepth)
                throw new IllegalArgumentException("fine static-geometry rollback escaped its active prefix");
            int previousActiveDepth = activeDepth;
            long ownerFutureCells = 0L;
            for (int owner = retainedDepth; owner < previousActiveDepth; owner++)
                ownerFutureCells = Math.addExact(ownerFutureCells, (long)depthCount - owner - 1L);
            int clearedOwners = previousActiveDepth - retainedDepth;
            long restoreWork = Math.addExact(Math.multiplyExact(2L, ownerFutureCells), clearedOwners);
            if (restoreWork > 0L)
                work.reserve(restoreWork, "geometry_domain_restore");
            int restored = 0;
            for (int owner = retainedDepth; owner < previousActiveDepth; owner++) {
                for (int futureDepth = owner + 1; futureDepth < depthCount; futureDepth++) {
                    int count = removedByOwner[futureDepth * depthCount + owner];
                    if (count < 0 || count > removedTotals[futureDepth])
                        throw new IllegalStateException("fine static-geometry restore count escaped its authority");
                    restored = Math.addExact(restored, count);
                }
            }
            if (restored > trailSize)
                throw new IllegalStateException("fine static-geometry restore exceeded live removals");
            for (int owner = retainedDepth; owner < previousActiveDepth; owner++) {
                for (int futureDepth = owner + 1; futureDepth < depthCount; futureDepth++) {
                    int cause = futureDepth * depthCount + owner;
                    int count = removedByOwner[cause];
                    removedTotals[futureDepth] -= count;
                    removedByOwner[cause] = 0;
                }
            }
            trailSize -= restored;
            Arrays.fill(activeCandidates, retainedDepth, previousActiveDepth, -1);
            activeDepth = retainedDepth;
        }

        boolean removed(int depth, int candidate) {
            return removalOwner(depth, candidate) >= 0;
        }

        int removalOwner(int depth, int candidate) {
            requireDepthAndCandidate(depth, candidate);
            return removalOwner(depth * candidateCount + candidate);
        }

        /**
         * A tag is live only while its owner depth is still inside the active prefix and that
         * depth still holds the same selected candidate. Rollback and reset therefore never clear
         * removalTags: lowering activeDepth or writing -1 into activeCandidates makes the old tags
         * read as "not removed". A zero tag decodes to owner -1, which is never live.
         */
        private int removalOwner(int entry) {
            int tag = removalTags[entry];
            int owner = (tag & 63) - 1;
            if (owner < 0 || owner >= activeDepth)
                return -1;
            int selectedCandidate = (tag >>> 6) - 1;
            return activeCandidates[owner] == selectedCandidate ? owner : -1;
        }

        /**
         * When the prepared interval applies to this depth and is empty, returns 0 without
         * charging work. An out-of-range candidate skips this and is rejected by the checked
         * lookup.
         */
        long conflictCause(int depth, int candidate, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "fine static-geometry conflict work");
            if (candidate >= 0 && candidate < candidateCount
                    && preparedPrimaryIntervalMatches(depth)) {
                if (preparedPrimaryMaximum < 0L)
                    return 0L;
            }
            work.reserve(1L, "geometry_domain_owner_probe");
            int owner = removalOwner(depth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        long conflictCauseForTraderStage(int depth, int candidate, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "fine static-geometry trader-stage conflict work");
            if (candidate >= 0 && candidate < candidateCount
                    && preparedPrimaryIntervalMatches(depth)) {
                if (preparedPrimaryMaximum < 0L)
                    return 0L;
            }
            work.reserve(1L, "geometry_domain_owner_probe_trader_stage");
            int owner = removalOwner(depth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * Returns -1 when the primary interval proves no live owner removed anything at this
         * distance, 0 when the probe found no owner, and otherwise the owner's bit. Without
         * primary intervals the probe always runs.
         */
        long conflictCauseOrClearGroup(int depth, int candidate, FineCspWorkCharger work) {
            requireDepthAndCandidate(depth, candidate);
            Objects.requireNonNull(work, "fine static-geometry group conflict work");
            if (preparedPrimaryIntervalMatches(depth)) {
                long maximum = preparedPrimaryMaximum;
                if (maximum < 0L)
                    return -1L;
                long primarySquared = squaredDistanceToPackedPoint(
                        authority.x(candidate), authority.z(candidate), packedCoarseAnchorByDepth[depth]);
                if (primarySquared < preparedPrimaryMinimum || primarySquared > maximum)
                    return -1L;
                work.reserve(1L, "geometry_domain_owner_probe_group_first");
                int owner = removalOwner(depth * candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            work.reserve(1L, "geometry_domain_owner_probe_group_first");
            if (!primaryIntervalsEnabled) {
                int owner = removalOwner(depth * candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            if (activeDepth == 0)
                return -1L;
            if (depth < activeDepth)
                throw new IllegalArgumentException("fine static-geometry group escaped its active suffix");
            // This cell spans removals by all live owners 0..activeDepth-1. That is why depth must
            // not lie inside the active prefix.
            int interval = depth * depthCount + activeDepth - 1;
            long maximum = maximumPrimaryByOwnerPrefix[interval];
            if (maximum < 0L)
                return -1L;
            long packedAnchor = packedCoarseAnchorByDepth[depth];
            long primarySquared = squaredDistanceToPackedPoint(authority.x(candidate),
                    authority.z(candidate), packedAnchor);
            if (primarySquared < minimumPrimaryByOwnerPrefix[interval]
                    || primarySquared > maximum)
                return -1L;
            int owner = removalOwner(depth * candidateCount + candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * Returns -2 when nothing at this depth is removed and -1 when some but not all supported
         * candidates are removed. When the domain is empty, returns the mask of owners that
         * removed anything. A depth with no supported candidates returns mask 0.
         */
        long emptyCause(int depth, FineCspWorkCharger work) {
            requireDepth(depth);
            Objects.requireNonNull(work, "fine static-geometry empty work");
            work.reserve(1L, "geometry_domain_empty_probe");
            int removed = removedTotals[depth];
            int supported = authority.supportedCandidateCount(ordinalByDepth[depth]);
            if (removed != supported)
                return removed == 0 ? -2L : -1L;
            long cause = 0L;
            for (int owner = 0; owner < depth; owner++) {
                work.reserve(1L, "geometry_domain_cause_probe");
                if (removedByOwner[depth * depthCount + owner] > 0)
                    cause |= 1L << owner;
            }
            return cause;
        }

        long conflictCauseAfterEmptyProbe(int depth, int candidate, long domainState,
                FineCspWorkCharger work) {
            // -2 from emptyCause means nothing at this depth is removed, so no owner can conflict.
            if (domainState == -2L)
                return 0L;
            Objects.requireNonNull(work, "fine static-geometry forward conflict work");
            if (candidate >= 0 && candidate < candidateCount
                    && preparedPrimaryIntervalMatches(depth)) {
                if (preparedPrimaryMaximum < 0L)
                    return 0L;
            }
            work.reserve(1L, "geometry_domain_owner_probe_forward");
            int owner = removalOwner(depth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * removalTags is not cleared; activeDepth 0 makes every tag stale.
         */
        void reset() {
            Arrays.fill(removedByOwner, 0);
            Arrays.fill(removedTotals, 0);
            Arrays.fill(activeCandidates, -1);
            Arrays.fill(stagedRemovedByFuture, 0);
            Arrays.fill(stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
            Arrays.fill(stagedMaximumPrimaryByFuture, -1L);
            activeDepth = 0;
            trailSize = 0;
            preparedSelectedRevision = -1L;
            invalidatePreparedPrimaryInterval();
        }

        boolean enabled() {
            return enabled;
        }

        int activeDepth() {
            return activeDepth;
        }

        int trailSize() {
            return trailSize;
        }

        private int minimumGap(int depth) {
            // Trader depths use the larger gap.
            return traderByDepth[depth] == 0 ? 96 : 1_000;
        }

        private void requireDepth(int depth) {
            if (depth < 0 || depth >= depthCount)
                throw new IllegalArgumentException("fine static-geometry depth escaped its authority");
        }

        private void requireDepthAndCandidate(int depth, int candidate) {
            requireDepth(depth);
            if (candidate < 0 || candidate >= candidateCount)
                throw new IllegalArgumentException("fine static-geometry candidate escaped its authority");
        }

        /**
         * The owner is capped below 63 so that owner + 1 fits the 6-bit field and 1L << owner fits
         * a long cause mask. The candidate cap keeps (candidate + 1) << 6 inside an int. For
         * example, owner 2 with candidate 5 packs to (6 << 6) | 3 = 387.
         */
        private static int packedRemovalTag(int ownerDepth, int selectedCandidate) {
            if (ownerDepth < 0 || ownerDepth >= 63 || selectedCandidate < 0
                    || selectedCandidate > (Integer.MAX_VALUE >>> 6) - 1)
                throw new IllegalArgumentException("fine static-geometry removal tag escaped its authority");
            return ((selectedCandidate + 1) << 6) | (ownerDepth + 1);
        }
    }
}
