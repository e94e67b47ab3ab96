package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY,
                             int inlandClearanceBlocks, int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
            // passing the bound.
            if (Math.abs((long) point.x()) > 30000000L || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Clearance and suitability must be non-negative.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int decision);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int selectedPrefixLength);

        long selectedPrefixRevision(int[] selectedCandidates, int selectedPrefixLength);
    }

    /**
     * Per-decision slices. Minimum squared distances are laid out as depth * cellCount + cell, and
     * the uncovered bitmaps as depth * wordCount + cell >>> 6. A revision of zero in any marker
     * means no prefix is held.
     */
    static final class FineCoveragePrefixMemo {
        /**
         * 1500 * 1500 = 2,250,000. Squared distances are compared against it, so no root is taken.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1500L, 1500);
        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private int[] queryCandidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        private int publishedDepth;
        /**
         * Witness of the final-decision completion and the selected prefix
         * it was prepared for.
         */
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        /**
         * Candidate snapshot of the last prepared query prefix, identified
         * by its depth and revision.
         */
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        /**
         * Prefix of the last published failure snapshot.
         */
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        /**
         * Count of cells in the depth-five slice whose best distance exceeds
         * the coverage radius, and the prefix depth that count belongs to.
         */
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        /**
         * Returns the revision of the selected prefix; a retained failed
         * prefix reuses its stored revision.
         */
        long probeCompletionPrefixRevision(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int retainedPrefixDepth,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(search, "C3 fine completion revision authority");
            Objects.requireNonNull(selectedCandidates, "C3 fine completion revision selected values");
            Objects.requireNonNull(workCharger, "C3 fine completion revision work authority");
            if (selectedPrefixLength < 1 || selectedPrefixLength > depthCount
                    || retainedPrefixDepth < -1 || retainedPrefixDepth > selectedPrefixLength) {
                throw new IllegalArgumentException("C3 fine completion revision escaped its prefix authority");
            }
            // A retained failed prefix at full length reuses its stored revision, with no probe
            // and no charge.
            if (retainedPrefixDepth == selectedPrefixLength) {
                return requireRetainedFailurePrefixRevision(selectedPrefixLength);
            }
            workCharger.reserve(1L, "coverage_memo_revision_probe");
            return search.selectedPrefixRevision(selectedCandidates, selectedPrefixLength);
        }

        /**
         * Uses the adjacent prefix probe when the retained prefix is the
         * direct parent of a prefix longer than two, otherwise the full
         * prefix probe.
         */
        int probeQueryPrefixAfterRevisionMiss(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int retainedPrefixDepth,
                FineCspWorkCharger workCharger
        ) {
            // The adjacent probe needs the retained prefix to be the direct parent of a prefix
            // longer than two.
            return selectedPrefixLength > 2 && retainedPrefixDepth == selectedPrefixLength - 1
                    ? probeAdjacentQueryPrefix(search, selectedCandidates, selectedPrefixLength,
                    retainedPrefixDepth, workCharger)
                    : probeQueryPrefix(search, selectedCandidates, selectedPrefixLength, workCharger);
        }

        /**
         * Recomputes the coverage slices from the common prefix up to the
         * selected prefix length and returns the coverage of the last slice.
         */
        private C3Coverage evaluatePreparedQuery(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int common,
                long preparedPrefixRevision,
                FineCspWorkCharger workCharger
        ) {
            if (selectedPrefixLength < 1 || selectedPrefixLength > depthCount
                    || common < 0 || common > selectedPrefixLength || preparedPrefixRevision < 0L) {
                throw new IllegalArgumentException("C3 fine prepared coverage query escaped authority");
            }
            // Work is charged up front at one unit per cell per rewritten slice. For example, 1000
            // cells, prefix length 5 and common 2 give 3000 units. The cast comes before the
            // subtraction, and multiplyExact throws on overflow.
            long reference = Math.multiplyExact(cellCount, (long) selectedPrefixLength - common);
            workCharger.reserve(reference, "coverage_memo_update");
            // The markers that describe the slices about to be rewritten are dropped before any
            // slice changes. If a reservation throws inside the loop, no stale revision still
            // claims those slices.
            invalidateCompletionPrefixBeforeUpdate(selectedPrefixLength, common);
            if (preparedPrefixRevision != 0L) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
            invalidateCachedUncoveredBeforeUpdate(common);
            if (preparedPrefixRevision != 0L) {
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(selectedCandidates, 0, queryCandidateByDecision, 0,
                        selectedPrefixLength);
            }
            // publishedDepth drops to common first and advances only after each slice is fully
            // written. It never counts a half-written slice.
            publishedDepth = common;
            for (int depth = common; depth < selectedPrefixLength; depth++) {
                int candidate = selectedCandidates[depth];
                LocalPlaceEnvelope envelope = search.catalog.template(search.ordinalByDepth[depth]).envelope();
                int candidateX = search.authority.x(candidate);
                int candidateZ = search.authority.z(candidate);
                int offset = depth * cellCount;
                int parentOffset = offset - cellCount;
                int uncoveredBase = depth * wordCount;
                workCharger.reserve(wordCount, "coverage_memo_uncovered_clear");
                // Bits are only ever set in the loop, so the slice's words are cleared first.
                Arrays.fill(uncoveredWordsBySlice, uncoveredBase, uncoveredBase + wordCount, 0L);
                int maximum = 0;
                int farthest = 0;
                // Ties at distance zero are compared against the first cell. An empty cell list
                // throws here.
                RegionalSettlementPlan.Point farthestPoint = search.coverageCells.getFirst().point();
                // Only the depth-five slice counts its uncovered cells. That count later gates the
                // sparse depth-six preparation.
                boolean finalDecision = depth + 1 == 5;
                int uncovered = 0;
                for (int cell = 0; cell < cellCount; cell++) {
                    UsableCell usableCell = search.coverageCells.get(cell);
                    long squared = envelope.squaredDistanceTo(
                            Math.subtractExact(usableCell.point().x(), candidateX),
                            Math.subtractExact(usableCell.point().z(), candidateZ)
                    );
                    // Each slice holds, per cell, the smallest squared distance to any candidate
                    // of the prefix so far. Depth zero has no parent slice, and parentOffset is
                    // negative there.
                    long minimum = depth == 0 ? squared : Math.min(minimumSquaredBySlice[parentOffset + cell], squared);
                    minimumSquaredBySlice[offset + cell] = minimum;
                    if (minimum > COVERAGE_RADIUS_SQUARED) {
                        // Cell c sets bit c & 63 of word c >>> 6. For example, cell 130 sets bit 2
                        // of word 2.
                        uncoveredWordsBySlice[uncoveredBase + (cell >>> 6)] |= 1L << (cell & 63);
                        if (finalDecision) {
                            uncovered++;
                        }
                    }
                    int distance = ceilDistance(minimum);
                    // Equal distances go to the smaller point by x, then z. The result therefore
                    // does not depend on cell order. Exact duplicate points keep the first cell.
                    if (distance > maximum
                            || (distance == maximum
                            && POINT_ORDER.compare(usableCell.point(), farthestPoint) < 0)) {
                        maximum = distance;
                        farthest = cell;
                        farthestPoint = usableCell.point();
                    }
                }
                maximumDistanceBySlice[depth] = maximum;
                farthestCellBySlice[depth] = farthest;
                if (finalDecision) {
                    // Only the depth-five slice keeps its uncovered-cell count.
                    cachedUncoveredCount = uncovered;
                    cachedUncoveredPrefixDepth = depth + 1;
                }
                candidateByDecision[depth] = candidate;
                publishedDepth = depth + 1;
            }
            // The scratch copy is marked with its revision only after every slice up to the prefix
            // length is written.
            if (preparedPrefixRevision != 0L) {
                queryScratchPrefixDepth = selectedPrefixLength;
                queryScratchPrefixRevision = preparedPrefixRevision;
            }
            int slice = selectedPrefixLength - 1;
            return new C3Coverage(maximumDistanceBySlice[slice],
                    search.coverageCells.get(farthestCellBySlice[slice]).point());
        }

        /**
         * Completes the final decision with the given candidate. A null
         * result publishes a failure snapshot of the prefix and candidate.
         */
        private C3Coverage completeExactlyWithCandidate(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int selectedCandidate,
                int retainedSameParentPrefixDepth,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(search, "C3 fine coverage memo search");
            Objects.requireNonNull(selectedCandidates, "C3 fine coverage selected values");
            Objects.requireNonNull(workCharger, "C3 fine coverage work authority");
            // Completion applies only to the last decision of the active target, so the prefix is
            // one short of activeMaximumTargetCount.
            if (selectedPrefixLength < 1 || selectedPrefixLength >= depthCount
                    || selectedPrefixLength != search.activeMaximumTargetCount - 1
                    || search.coverageCells.size() != cellCount
                    || retainedSameParentPrefixDepth < -1
                    || retainedSameParentPrefixDepth > selectedPrefixLength) {
                throw new IllegalArgumentException("C3 fine coverage completion escaped its final decision");
            }
            boolean preparedSameParentCache = retainedSameParentPrefixDepth == selectedPrefixLength;
            long preparedPrefixRevision = probeCompletionPrefixRevision(search, selectedCandidates,
                    selectedPrefixLength, retainedSameParentPrefixDepth, workCharger);
            boolean preparedCompletionPrefix = preparedSameParentCache
                    || completionPrefixMatches(selectedPrefixLength, preparedPrefixRevision);
            if (!preparedCompletionPrefix) {
                int common = probeQueryPrefixAfterRevisionMiss(
                        search,
                        selectedCandidates,
                        selectedPrefixLength,
                        preparedSameParentCache ? -1 : retainedSameParentPrefixDepth,
                        workCharger
                );
                if (canPrepareSparseCompletionParent(selectedPrefixLength, common)) {
                    prepareSparseCompletionParent(search, selectedCandidates, selectedPrefixLength,
                            common, preparedPrefixRevision, workCharger);
                } else {
                    evaluatePreparedQuery(search, selectedCandidates, selectedPrefixLength,
                            common, preparedPrefixRevision, workCharger);
                    publishCompletionPrefix(search.coverageCells, selectedPrefixLength,
                            preparedPrefixRevision, workCharger);
                }
            }
            int uncoveredBase = (selectedPrefixLength - 1) * wordCount;
            int ordinal = search.ordinalByDepth[selectedPrefixLength];
            LocalPlaceEnvelope envelope = search.catalog.template(ordinal).envelope();
            int candidateX = search.authority.x(selectedCandidate);
            int candidateZ = search.authority.z(selectedCandidate);
            C3Coverage coverage;
            // The sparse path writes the depth-six slice but leaves publishedDepth at common, one
            // below the prefix length. This branch therefore catches exactly that case. In that
            // slice only the entries of cells still uncovered at depth five hold current minima,
            // so the dense completion below must not read it.
            if (publishedDepth == selectedPrefixLength - 1) {
                // The parent slice was prepared sparsely.
                coverage = completeSparsePreparedCoverageSliceExactly(
                        search,
                        selectedCandidates,
                        selectedPrefixLength,
                        preparedPrefixRevision,
                        envelope,
                        candidateX,
                        candidateZ,
                        workCharger
                );
            } else if (publishedDepth < selectedPrefixLength) {
                throw new IllegalStateException("C3 fine exact completion has no prepared parent authority");
            } else {
                // selectedPrefixLength is below depthCount, so the parent slice read at
                // selectedPrefixLength - 1 never overlaps the region at depthCount - 1 passed
                // after it.
                coverage = completePreparedCoverageSliceExactly(
                        search.coverageCells,
                        minimumSquaredBySlice,
                        (selectedPrefixLength - 1) * cellCount,
                        minimumSquaredBySlice,
                        (depthCount - 1) * cellCount,
                        uncoveredWordsBySlice,
                        uncoveredBase,
                        wordCount,
                        completionWitnessCell,
                        completionWitnessX,
                        completionWitnessZ,
                        envelope,
                        candidateX,
                        candidateZ,
                        workCharger
                );
            }
            // A failed completion publishes the prefix plus this candidate, so the snapshot length
            // is selectedPrefixLength + 1.
            if (coverage == null) {
                search.coverageFailureCandidates = publishFailureCandidates(
                        search.coverageFailureCandidates,
                        selectedPrefixLength + 1,
                        preparedPrefixRevision,
                        selectedCandidate,
                        workCharger
                );
                search.coverageFailureWasLast = true;
            }
            return coverage;
        }

        private boolean completionPrefixMatches(int prefixDepth, long prefixRevision) {
            // Revision zero means no prefix is held, so it never matches. Depth six is also
            // accepted with publishedDepth one short, because the sparse preparation leaves
            // publishedDepth at five.
            return prefixRevision >= 1L && completionPrefixRevision == prefixRevision
                    && completionPrefixDepth == prefixDepth
                    && (publishedDepth >= prefixDepth
                    || prefixDepth == 6
                    && publishedDepth == prefixDepth - 1);
        }

        /**
         * Returns the revision of the retained failed prefix, which must
         * still match the prepared completion prefix.
         */
        long requireRetainedFailurePrefixRevision(int prefixDepth) {
            long prefixRevision = failurePrefixRevision;
            // Both the failure markers and the completion prefix must still name this prefix and
            // revision.
            if (failurePrefixDepth == prefixDepth
                    && completionPrefixMatches(prefixDepth, prefixRevision)) {
                return prefixRevision;
            }
            throw new IllegalStateException(
                    "C3 fine retained sibling lost its failed-prefix authority"
            );
        }

        /**
         * The sparse depth-six preparation applies only when the depth-five
         * uncovered count is cached for the common prefix and its work does
         * not exceed a full slice.
         */
        boolean canPrepareSparseCompletionParent(int prefixDepth, int common) {
            // The sparse cost must not exceed a full slice: one unit per uncovered cell, one per
            // word, plus one, against cellCount. For example, 4096 cells in 64 words with 100
            // uncovered gives 165 ≤ 4096. cachedUncoveredPrefixDepth == common ties the count to
            // slice common - 1, the depth-five slice.
            return prefixDepth == 6
                    && common == prefixDepth - 1
                    && publishedDepth >= common
                    && cachedUncoveredPrefixDepth == common
                    && cachedUncoveredCount >= 0
                    && cachedUncoveredCount <= cellCount
                    && Math.addExact(
                    Math.addExact((long) cachedUncoveredCount, wordCount), 1L
            ) <= cellCount;
        }

        /**
         * Builds the depth-six slice from the depth-five slice, visiting only
         * the cells that are still uncovered there.
         */
        void prepareSparseCompletionParent(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int selectedPrefixLength,
                int common,
                long preparedPrefixRevision,
                FineCspWorkCharger workCharger
        ) {
            List<UsableCell> coverageCells = Objects.requireNonNull(
                    search.coverageCells(),
                    "C3 fine sparse completion cells"
            );
            // The gate is checked again here because this method can be called directly, and a
            // revision must exist.
            if (!canPrepareSparseCompletionParent(selectedPrefixLength, common)
                    || preparedPrefixRevision < 1L || coverageCells.size() != cellCount) {
                throw new IllegalStateException("C3 fine sparse completion escaped its D5 authority");
            }
            int parentCandidate = selectedCandidates[selectedPrefixLength - 1];
            // Charges exactly the amount the gate bounded.
            long preparationWork = Math.addExact(Math.addExact(
                    (long) cachedUncoveredCount, wordCount), 1L);
            workCharger.reserve(preparationWork, "coverage_memo_sparse_parent_prepare");
            invalidateCompletionPrefixBeforeUpdate(
                    selectedPrefixLength,
                    common
            );
            invalidateCachedUncoveredBeforeUpdate(common);
            // The scratch is marked invalid before the candidates are copied and marked valid
            // again only at the end.
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            System.arraycopy(selectedCandidates, 0, queryCandidateByDecision, 0,
                    selectedPrefixLength);
            publishedDepth = common;
            LocalPlaceEnvelope parentEnvelope = search.envelopeAtDepth(selectedPrefixLength - 1);
            int parentX = search.candidateX(parentCandidate);
            int parentZ = search.candidateZ(parentCandidate);
            int parentOffset = (common - 1) * cellCount;
            int offset = (selectedPrefixLength - 1) * cellCount;
            int parentUncoveredBase = (common - 1) * wordCount;
            int uncoveredBase = (selectedPrefixLength - 1) * wordCount;
            // For example, 100 cells give two words and 36 valid bits in the last word. A multiple
            // of 64 keeps the full mask.
            int trailingBits = cellCount & 63;
            int baseUncovered = 0;
            int uncovered = 0;
            // If no cell stays uncovered, maximum and farthest remain -1, and the witness becomes
            // -1 with zero coordinates.
            int maximum = -1;
            int farthest = -1;
            int farthestX = 0;
            int farthestZ = 0;
            for (int word = 0; word < wordCount; word++) {
                long validBits = word == wordCount - 1 && trailingBits != 0
                        ? (1L << trailingBits) - 1L : 0xffff_ffff_ffff_ffffL;
                long candidateBits = uncoveredWordsBySlice[parentUncoveredBase + word];
                // Bits past the last cell must stay clear.
                if ((candidateBits & ~validBits) != 0L) {
                    throw new IllegalStateException("C3 fine D5 uncovered bitmap exposes padding bits");
                }
                candidateBits &= validBits;
                baseUncovered = Math.addExact(baseUncovered, Long.bitCount(candidateBits));
                long kept = 0L;
                while (candidateBits != 0L) {
                    int bit = Long.numberOfTrailingZeros(candidateBits);
                    // Clears the lowest set bit, so each uncovered cell is visited once.
                    candidateBits &= candidateBits - 1;
                    int cell = (word << 6) + bit;
                    UsableCell usableCell = coverageCells.get(cell);
                    long parentSquared = parentEnvelope.squaredDistanceTo(
                            Math.subtractExact(usableCell.point().x(), parentX),
                            Math.subtractExact(usableCell.point().z(), parentZ)
                    );
                    // Cells whose bit is clear at depth five are already within the radius. A
                    // running minimum can only shrink, so they stay covered and are skipped. Their
                    // depth-six entries are not written.
                    long minimum = Math.min(minimumSquaredBySlice[parentOffset + cell], parentSquared);
                    minimumSquaredBySlice[offset + cell] = minimum;
                    if (minimum > COVERAGE_RADIUS_SQUARED) {
                        kept |= 1L << bit;
                        int distance = ceilDistance(minimum);
                        int pointX = usableCell.point().x();
                        int pointZ = usableCell.point().z();
                        // Same tie rule as POINT_ORDER, using the cached coordinates.
                        if (distance > maximum
                                || (distance == maximum && (farthest < 0
                                || pointX < farthestX
                                || pointX == farthestX && pointZ < farthestZ))) {
                            maximum = distance;
                            farthest = cell;
                            farthestX = pointX;
                            farthestZ = pointZ;
                        }
                    }
                }
                uncovered = Math.addExact(uncovered, Long.bitCount(kept));
                uncoveredWordsBySlice[uncoveredBase + word] = kept;
            }
            // The bitmap recount must equal the cached count, and a nonzero kept count must have
            // produced a farthest cell.
            if (baseUncovered != cachedUncoveredCount
                    || farthest < 0 && uncovered != 0) {
                throw new IllegalStateException("C3 fine cached D5 uncovered count contradicted its exact bitmap");
            }
            maximumDistanceBySlice[selectedPrefixLength - 1] = maximum;
            farthestCellBySlice[selectedPrefixLength - 1] = farthest;
            int witnessCell = uncovered == 0 ? -1 : farthest;
            int witnessX = witnessCell < 0 ? 0 : farthestX;
            int witnessZ = witnessCell < 0 ? 0 : farthestZ;
            queryScratchPrefixDepth = selectedPrefixLength;
            queryScratchPrefixRevision = preparedPrefixRevision;
            completionWitnessCell = witnessCell;
            completionWitnessX = witnessX;
            completionWitnessZ = witnessZ;
            completionPrefixDepth = selectedPrefixLength;
            completionPrefixRevision = preparedPrefixRevision;
        }

        /**
         * Records the farthest uncovered cell of the prepared prefix as the
         * completion witness, then publishes the prefix revision.
         */
        private void publishCompletionPrefix(
                List<UsableCell> coverageCells,
                int selectedPrefixLength,
                long preparedPrefixRevision,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(coverageCells, "C3 fine coverage completion cells");
            Objects.requireNonNull(workCharger, "C3 fine coverage completion-prefix work authority");
            if (selectedPrefixLength < 1 || selectedPrefixLength >= depthCount
                    || preparedPrefixRevision < 1L
                    || publishedDepth < selectedPrefixLength
                    || coverageCells.size() != cellCount) {
                throw new IllegalStateException("C3 fine coverage completion prefix escaped its prepared slice");
            }
            workCharger.reserve(1L, "coverage_completion_witness_prepare");
            int witnessCell = -1;
            int witnessX = 0;
            int witnessZ = 0;
            int slice = selectedPrefixLength - 1;
            // A witness is recorded only when some cell of the slice lies beyond 1500 blocks, the
            // same coverage radius. Otherwise the witness cell is -1.
            if (maximumDistanceBySlice[slice] > 1500) {
                witnessCell = farthestCellBySlice[slice];
                if (witnessCell < 0 || witnessCell >= cellCount) {
                    throw new IllegalStateException("C3 fine coverage completion witness escaped its prepared slice");
                }
                RegionalSettlementPlan.Point point = coverageCells.get(witnessCell).point();
                witnessX = point.x();
                witnessZ = point.z();
            }
            completionWitnessCell = witnessCell;
            completionWitnessX = witnessX;
            completionWitnessZ = witnessZ;
            completionPrefixDepth = selectedPrefixLength;
            completionPrefixRevision = preparedPrefixRevision;
        }

        /**
         * Forgets the completion prefix when an update rewrites one of its
         * slices.
         */
        private void invalidateCompletionPrefixBeforeUpdate(
                int commonParentPrefixLength,
                int updateStart
        ) {
            if (commonParentPrefixLength < 1 || commonParentPrefixLength > depthCount
                    || updateStart < 0 || updateStart > commonParentPrefixLength) {
                throw new IllegalArgumentException("C3 fine coverage update escaped its prefix authority");
            }
            // Dropped only when the update starts below the completion depth and reaches at least
            // that depth, meaning one of its slices is rewritten.
            if (completionPrefixRevision != 0L
                    && commonParentPrefixLength >= completionPrefixDepth
                    && updateStart < completionPrefixDepth) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
        }

        /**
         * Drops the cached uncovered count when its slice is about to be
         * rewritten.
         */
        private void invalidateCachedUncoveredBeforeUpdate(int updateStart) {
            if (updateStart < 0 || updateStart > depthCount) {
                throw new IllegalArgumentException(
                        "C3 fine uncovered-count update escaped its prefix authority"
                );
            }
            // The cached count belongs to slice cachedUncoveredPrefixDepth - 1. For example, with
            // depth 5, updateStart 4 drops it and updateStart 5 keeps it.
            if (cachedUncoveredPrefixDepth > updateStart) {
                cachedUncoveredPrefixDepth = 0;
                cachedUncoveredCount = 0;
            }
        }

        /**
         * Publishes the failed prefix plus the failing candidate as a
         * snapshot. Unless the same failed prefix is already held, the query
         * buffer is handed out and the recycled array becomes the new query
         * buffer.
         */
        int[] publishFailureCandidates(
                int[] fallbackFailureCandidates,
                int selectedPrefixLength,
                long completedPrefixRevision,
                int failedCandidate,
                FineCspWorkCharger workCharger
        ) {
            Objects.requireNonNull(workCharger, "C3 fine coverage failure work authority");
            // The caller's array must be a separate full-length array, and the failed prefix must
            // be the prepared completion prefix.
            if (fallbackFailureCandidates == null
                    || fallbackFailureCandidates == queryCandidateByDecision
                    || fallbackFailureCandidates.length != depthCount
                    || selectedPrefixLength < 2 || selectedPrefixLength > depthCount
                    || completedPrefixRevision < 1L || failedCandidate < 0) {
                throw new IllegalStateException("C3 fine coverage failure escaped its active target");
            }
            int failedPrefixLength = selectedPrefixLength - 1;
            if (!completionPrefixMatches(failedPrefixLength, completedPrefixRevision)) {
                throw new IllegalStateException("C3 fine coverage failure escaped its prepared prefix");
            }
            // Same failed prefix: only the final candidate changes.
            if (failurePrefixRevision == completedPrefixRevision
                    && failurePrefixDepth == failedPrefixLength) {
                workCharger.reserve(1L, "coverage_failure_snapshot_publish");
                fallbackFailureCandidates[failedPrefixLength] = failedCandidate;
                return fallbackFailureCandidates;
            }
            if (queryScratchPrefixRevision != completedPrefixRevision
                    || queryScratchPrefixDepth != failedPrefixLength) {
                // Rebuild the query snapshot from the published candidates.
                if (publishedDepth < failedPrefixLength) {
                    throw new IllegalStateException(
                            "C3 fine sparse coverage failure lost its query snapshot"
                    );
                }
                // One unit per copied candidate.
                workCharger.reserve(failedPrefixLength, "coverage_failure_snapshot_rebuild");
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(candidateByDecision, 0, queryCandidateByDecision, 0,
                        failedPrefixLength);
                queryScratchPrefixDepth = failedPrefixLength;
                queryScratchPrefixRevision = completedPrefixRevision;
            }
            workCharger.reserve(1L, "coverage_failure_snapshot_publish");
            queryCandidateByDecision[failedPrefixLength] = failedCandidate;
            int[] newFailureCandidates = queryCandidateByDecision;
            // Captured before the failure fields are overwritten. The recycled array still holds
            // the previous failed prefix, so the scratch markers take over that prefix's depth and
            // revision.
            int rehydratedPrefixDepth = failurePrefixDepth;
            long rehydratedRevision = failurePrefixRevision;
            // Ownership swap. The filled query buffer is handed out as the snapshot, and the
            // caller's previous snapshot array becomes the new query buffer. That is why the
            // caller's array must not already be the query buffer.
            queryCandidateByDecision = fallbackFailureCandidates;
            // The recycled array takes over the previous failure prefix.
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = rehydratedPrefixDepth;
            queryScratchPrefixRevision = rehydratedRevision;
            failurePrefixDepth = failedPrefixLength;
            failurePrefixRevision = completedPrefixRevision;
            return newFailureCandidates;
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    /**
     * Orders points by x, then z. Used to break ties between equally distant cells.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);
}
