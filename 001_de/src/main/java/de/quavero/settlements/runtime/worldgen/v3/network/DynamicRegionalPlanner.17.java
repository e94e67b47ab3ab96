package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.List;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    interface FineSparseCoverageAuthority {
        java.util.List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] candidates, int depth);

        long selectedPrefixRevision(int[] candidates, int depth);
    }

    /**
     * Coordinates must lie within 30,000,000 blocks of the origin on each axis, and clearance and
     * score must not be negative.
     */
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = java.util.Objects.requireNonNull(point, "analytical cell point");
            // The cast to long comes before Math.abs because Math.abs(Integer.MIN_VALUE) stays
            // negative in int arithmetic.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    /**
     * maximumDistanceBlocks is the rounded-up distance to the farthest cell, and farthest is that
     * cell's point.
     */
    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    // Per-depth slices of squared minimum distances and uncovered-cell bitmaps for the decision prefixes,
    // together with the maximum distance and farthest cell recorded for each slice.
    static final class FineCoveragePrefixMemo {
        /**
         * 1500 squared is 2,250,000. Squared distances are compared against it so no square root
         * is needed.
         */
        private static final long COVERAGE_RADIUS_SQUARED = 1500L * 1500;

        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        private int publishedDepth;
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        /**
         * Only the revisions and depths of the completion, scratch and failure prefixes are
         * cleared. The published depth, cached counts and witness are left as they are.
         */
        void resetRevisions() {
            completionPrefixRevision = 0L;
            completionPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            failurePrefixRevision = 0L;
            failurePrefixDepth = 0;
        }

        /**
         * Decides completion from the prefix's farthest cell alone. The probe costs one more unit
         * after the witness unit.
         */
        static boolean completesCoverageSlice(
                List<UsableCell> coverageCells,
                long[] uncoveredWords,
                int uncoveredOffset,
                int wordCount,
                int prefixMaximumDistance,
                int prefixFarthestCell,
                LocalPlaceEnvelope candidateEnvelope,
                int x,
                int z,
                FineCspWorkCharger work) {
            validateCoverageSlice(coverageCells, uncoveredWords, uncoveredOffset, wordCount, prefixFarthestCell,
                    candidateEnvelope, work);
            work.reserve(1L, "coverage_completion_witness");
            // A prefix whose farthest cell is already within 1500 blocks is complete for any
            // candidate, so only the witness unit is charged.
            if (prefixMaximumDistance <= 1500) return true;

            work.reserve(1L, "coverage_completion_probe");
            UsableCell witnessCell = coverageCells.get(prefixFarthestCell);
            return completesAfterWitnessProbe(coverageCells, uncoveredWords, uncoveredOffset, wordCount,
                    prefixFarthestCell, witnessCell.point().x(), witnessCell.point().z(), candidateEnvelope,
                    x, z, work);
        }

        /**
         * Same as completesCoverageSlice, but uses a witness cell and coordinates prepared earlier
         * instead of reading them from the cell list.
         */
        static boolean completesPreparedCoverageSlice(
                List<UsableCell> coverageCells,
                long[] uncoveredWords,
                int uncoveredOffset,
                int wordCount,
                int completionWitnessCell,
                int completionWitnessX,
                int completionWitnessZ,
                LocalPlaceEnvelope candidateEnvelope,
                int x,
                int z,
                FineCspWorkCharger work) {
            validateCoverageAuthority(coverageCells, uncoveredWords, uncoveredOffset, wordCount, candidateEnvelope, work);
            // The witness is either -1 or a valid index into coverageCells.
            if (completionWitnessCell < -1 || completionWitnessCell >= coverageCells.size()) {
                throw new IllegalArgumentException("C3 fine prepared coverage witness escaped its authority");
            }
            // Witness -1 means the prepared prefix left no cell uncovered, so no probe is charged.
            if (completionWitnessCell < 0) return true;

            work.reserve(1L, "coverage_completion_probe");
            return completesAfterWitnessProbe(coverageCells, uncoveredWords, uncoveredOffset, wordCount,
                    completionWitnessCell, completionWitnessX, completionWitnessZ, candidateEnvelope,
                    x, z, work);
        }

        /**
         * Completes the depth-6 prefix with the given candidate. It returns the exact maximum
         * distance and farthest cell, or null when some cell is left beyond 1500 blocks. As a side
         * effect it reduces and publishes the depth-5 parent slice.
         */
        C3Coverage completeSparsePreparedCoverageSliceExactly(
                FineSparseCoverageAuthority search,
                int[] candidates,
                int prefixDepth,
                long prefixRevision,
                LocalPlaceEnvelope candidateEnvelope,
                int x,
                int z,
                FineCspWorkCharger work) {
            java.util.Objects.requireNonNull(search, "C3 fine sparse completion search");
            java.util.Objects.requireNonNull(candidates, "C3 fine sparse completion selected values");
            java.util.Objects.requireNonNull(candidateEnvelope, "C3 fine sparse completion candidate envelope");
            java.util.Objects.requireNonNull(work, "C3 fine sparse completion work authority");
            List<UsableCell> coverageCells = java.util.Objects.requireNonNull(
                    search.coverageCells(),
                    "C3 fine sparse completion cells");

            // Recheck the published depth, cached uncovered count and completion prefix before touching any slice.
            int parentDepth = prefixDepth - 1;
            // Only a depth-6 prefix over a published depth-5 parent is accepted. Because
            // publishedDepth is advanced at the end, a second call for the same prefix fails here
            // instead of reducing the parent slice twice.
            if (prefixDepth != 6 || publishedDepth != parentDepth
                    || cachedUncoveredPrefixDepth != parentDepth
                    || cachedUncoveredCount < 0 || cachedUncoveredCount > cellCount
                    || !completionPrefixMatches(prefixDepth, prefixRevision)
                    || coverageCells.size() != cellCount) {
                throw new IllegalStateException("C3 fine sparse exact completion escaped its prepared authority");
            }

            // Rows are cellCount wide. With 100 cells and depthCount 8, the base row starts at
            // 400, the parent row at 500 and the candidate scratch row at 700.
            int baseMinimumOffset = (parentDepth - 1) * cellCount;
            int parentMinimumOffset = (prefixDepth - 1) * cellCount;
            int candidateScratchOffset = (depthCount - 1) * cellCount;
            int baseUncoveredOffset = (parentDepth - 1) * wordCount;
            int parentUncoveredOffset = (prefixDepth - 1) * wordCount;
            validateCoverageAuthority(coverageCells, uncoveredWordsBySlice, parentUncoveredOffset, wordCount,
                    candidateEnvelope, work);
            if (completionWitnessCell < -1 || completionWitnessCell >= cellCount) {
                throw new IllegalStateException("C3 fine sparse completion witness escaped its U6 bitmap");
            }

            // Probe every cell still uncovered after the parent prefix against the candidate, witness first, and
            // keep the squared distances in the scratch row. Any cell out of range fails the completion.
            int parentUncoveredCount = 0;
            // With no witness, the parent left nothing uncovered, so no probe runs and
            // parentUncoveredCount stays 0, which is checked again after the partition scan.
            if (completionWitnessCell >= 0) {
                work.reserve(1L, "coverage_completion_probe");
                // subtractExact throws instead of wrapping when the candidate coordinate is far
                // from the cell.
                long squared = candidateEnvelope.squaredDistanceTo(
                        java.lang.Math.subtractExact(completionWitnessX, x),
                        java.lang.Math.subtractExact(completionWitnessZ, z));
                // A null return means some uncovered cell stays beyond the radius. It happens
                // before the tail work is reserved and before any field or reduction is published,
                // though scratch entries already written stay in the array.
                if (squared > COVERAGE_RADIUS_SQUARED) return null;
                minimumSquaredBySlice[candidateScratchOffset + completionWitnessCell] = squared;
                parentUncoveredCount = 1;
                for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
                    work.reserve(1L, "coverage_completion_word");
                    long bits = uncoveredWordsBySlice[parentUncoveredOffset + wordIndex];
                    while (bits != 0L) {
                        int bit = java.lang.Long.numberOfTrailingZeros(bits);
                        bits &= bits - 1L;
                        // wordIndex << 6 is wordIndex * 64. Word 2, bit 5 is cell 133.
                        int cellIndex = (wordIndex << 6) + bit;
                        // The witness was already probed and counted above, so it is skipped here
                        // to avoid counting it twice.
                        if (cellIndex == completionWitnessCell) continue;
                        // A set bit past cellCount in the last word would index a cell that does
                        // not exist.
                        if (cellIndex >= cellCount) {
                            throw new IllegalStateException("C3 fine sparse U6 bitmap exposes padding bits");
                        }

                        work.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = coverageCells.get(cellIndex);
                        squared = candidateEnvelope.squaredDistanceTo(
                                java.lang.Math.subtractExact(cell.point().x(), x),
                                java.lang.Math.subtractExact(cell.point().z(), z));
                        if (squared > COVERAGE_RADIUS_SQUARED) return null;
                        minimumSquaredBySlice[candidateScratchOffset + cellIndex] = squared;
                        parentUncoveredCount = java.lang.Math.incrementExact(parentUncoveredCount);
                    }
                }
            }

            int baseUncoveredCount = cachedUncoveredCount;
            // Cells uncovered after the parent are a subset of those uncovered at the base, so
            // their count cannot exceed the cached base count.
            if (parentUncoveredCount > baseUncoveredCount) {
                throw new IllegalStateException("C3 fine sparse U6 count escaped its U5 parent");
            }

            // Charge the remaining tail: one unit per cell uncovered only at the base prefix, two per cell
            // already covered at the base prefix, and one per bitmap word.
            int baseOnlyCount = java.lang.Math.subtractExact(baseUncoveredCount, parentUncoveredCount);
            int baseCoveredCount = java.lang.Math.subtractExact(cellCount, baseUncoveredCount);
            long exactTailWork = java.lang.Math.addExact(
                    java.lang.Math.addExact(baseOnlyCount, java.lang.Math.multiplyExact(2L, baseCoveredCount)),
                    wordCount);
            work.reserve(exactTailWork, "coverage_completion_sparse_exact_tail");

            int parentCandidate = candidates[prefixDepth - 1];
            LocalPlaceEnvelope parentEnvelope = search.envelopeAtDepth(parentDepth);
            int parentX = search.candidateX(parentCandidate);
            int parentZ = search.candidateZ(parentCandidate);
            int parentMaximum = maximumDistanceBySlice[parentDepth];
            int parentFarthest = farthestCellBySlice[parentDepth];
            int parentFarthestX = 0;
            int parentFarthestZ = 0;
            if (parentFarthest >= 0) {
                if (parentFarthest >= cellCount) {
                    throw new IllegalStateException("C3 fine sparse D6 farthest escaped its partial slice");
                }
                var point = coverageCells.get(parentFarthest).point();
                parentFarthestX = point.x();
                parentFarthestZ = point.z();
            } else if (parentUncoveredCount != 0 || parentMaximum != -1) {
                throw new IllegalStateException("C3 fine sparse D6 reduction contradicted its U5 partition");
            }

            // When the parent prefix left no cell uncovered, its maximum and farthest cell are reduced below.
            // Otherwise the completion witness must be the parent's farthest cell, lying beyond the radius.
            boolean reduceCoveredParent = parentUncoveredCount == 0;
            // If the parent still leaves cells uncovered, its stored maximum must exceed the
            // radius and the prepared witness must be that farthest cell, so probing the witness
            // first is the cheapest rejection.
            if (!reduceCoveredParent && (parentMaximum <= 1500
                    || completionWitnessCell != parentFarthest)) {
                throw new IllegalStateException("C3 fine sparse D6 witness contradicted its U6 maximum");
            }

            int maximum = -1;
            int farthest = -1;
            int farthestX = 0;
            int farthestZ = 0;
            int observedBaseUncovered = 0;
            int observedParentUncovered = 0;
            // cellCount & 63 is cellCount % 64. With 100 cells the second word keeps 36 valid
            // bits, and 0 means the last word is full.
            int finalWordBits = cellCount & 63;
            for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
                long validBits = wordIndex == wordCount - 1 && finalWordBits != 0
                        ? (1L << finalWordBits) - 1L
                        : -1L;
                long rawBaseBits = uncoveredWordsBySlice[baseUncoveredOffset + wordIndex];
                long rawParentBits = uncoveredWordsBySlice[parentUncoveredOffset + wordIndex];
                // Padding bits past cellCount must be clear, and every parent-uncovered bit must
                // also be set at the base, because coverage only grows with depth.
                if (((rawBaseBits | rawParentBits) & ~validBits) != 0L
                        || (rawParentBits & ~rawBaseBits) != 0L) {
                    throw new IllegalStateException("C3 fine sparse U5/U6 partition escaped its exact bitmaps");
                }
                long baseBits = rawBaseBits & validBits;
                long parentBits = rawParentBits & validBits;
                observedBaseUncovered = java.lang.Math.addExact(
                        observedBaseUncovered, java.lang.Long.bitCount(baseBits));
                observedParentUncovered = java.lang.Math.addExact(
                        observedParentUncovered, java.lang.Long.bitCount(parentBits));

                // Cells still uncovered after the parent prefix use the candidate distances from the scratch row.
                long bits = parentBits;
                while (bits != 0L) {
                    int bit = java.lang.Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (wordIndex << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long minimumSquared = minimumSquaredBySlice[candidateScratchOffset + cellIndex];
                    int distance = ceilDistance(minimumSquared);
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    // Ties on distance go to the smaller x, then the smaller z, so the farthest
                    // cell does not depend on the order the bits are visited. && binds tighter
                    // than ||.
                    if (distance > maximum
                            || distance == maximum
                            && (farthest < 0
                            || pointX < farthestX
                            || pointX == farthestX && pointZ < farthestZ)) {
                        maximum = distance;
                        farthest = cellIndex;
                        farthestX = pointX;
                        farthestZ = pointZ;
                    }
                }

                // Cells uncovered at the base prefix but covered by the parent combine the stored parent minimum
                // with one candidate probe.
                bits = baseBits & ~parentBits;
                while (bits != 0L) {
                    int bit = java.lang.Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (wordIndex << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long parentMinimumSquared = minimumSquaredBySlice[parentMinimumOffset + cellIndex];
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    // The parent's maximum is rebuilt from all cells only when the parent left
                    // nothing uncovered. Otherwise the stored maximum above 1500 and its witness
                    // are kept as they are.
                    if (reduceCoveredParent) {
                        int parentDistance = ceilDistance(parentMinimumSquared);
                        if (parentDistance > parentMaximum
                                || parentDistance == parentMaximum
                                && (parentFarthest < 0
                                || pointX < parentFarthestX
                                || pointX == parentFarthestX && pointZ < parentFarthestZ)) {
                            parentMaximum = parentDistance;
                            parentFarthest = cellIndex;
                            parentFarthestX = pointX;
                            parentFarthestZ = pointZ;
                        }
                    }

                    long candidateSquared = candidateEnvelope.squaredDistanceTo(
                            java.lang.Math.subtractExact(cell.point().x(), x),
                            java.lang.Math.subtractExact(cell.point().z(), z));
                    long minimumSquared = java.lang.Math.min(parentMinimumSquared, candidateSquared);
                    int distance = ceilDistance(minimumSquared);
                    if (distance > maximum
                            || distance == maximum
                            && (farthest < 0
                            || pointX < farthestX
                            || pointX == farthestX && pointZ < farthestZ)) {
                        maximum = distance;
                        farthest = cellIndex;
                        farthestX = pointX;
                        farthestZ = pointZ;
                    }
                }

                // Cells already covered at the base prefix get a fresh parent minimum from the base minimum and
                // the parent envelope, which is stored before the candidate is considered.
                bits = validBits & ~baseBits;
                while (bits != 0L) {
                    int bit = java.lang.Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (wordIndex << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    int deltaX = java.lang.Math.subtractExact(cell.point().x(), parentX);
                    int deltaZ = java.lang.Math.subtractExact(cell.point().z(), parentZ);
                    long parentSquared = parentEnvelope.squaredDistanceTo(deltaX, deltaZ);
                    long parentMinimumSquared = java.lang.Math.min(
                            minimumSquaredBySlice[baseMinimumOffset + cellIndex],
                            parentSquared);
                    // This overwrites the parent row only for cells covered at the base. Base-only
                    // cells keep the parent minimum already stored there, which the previous loop
                    // reads.
                    minimumSquaredBySlice[parentMinimumOffset + cellIndex] = parentMinimumSquared;
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    if (reduceCoveredParent) {
                        int parentDistance = ceilDistance(parentMinimumSquared);
                        if (parentDistance > parentMaximum
                                || parentDistance == parentMaximum
                                && (parentFarthest < 0
                                || pointX < parentFarthestX
                                || pointX == parentFarthestX && pointZ < parentFarthestZ)) {
                            parentMaximum = parentDistance;
                            parentFarthest = cellIndex;
                            parentFarthestX = pointX;
                            parentFarthestZ = pointZ;
                        }
                    }

                    long candidateSquared = candidateEnvelope.squaredDistanceTo(
                            java.lang.Math.subtractExact(cell.point().x(), x),
                            java.lang.Math.subtractExact(cell.point().z(), z));
                    long minimumSquared = java.lang.Math.min(parentMinimumSquared, candidateSquared);
                    int distance = ceilDistance(minimumSquared);
                    if (distance > maximum
                            || distance == maximum
                            && (farthest < 0
                            || pointX < farthestX
                            || pointX == farthestX && pointZ < farthestZ)) {
                        maximum = distance;
                        farthest = cellIndex;
                        farthestX = pointX;
                        farthestZ = pointZ;
                    }
                }
            }

            // The popcounts must match the cached counts, and a witness must exist exactly when
            // the parent left cells uncovered. An empty cell list ends here with farthest still
            // -1.
            if (observedBaseUncovered != baseUncoveredCount
                    || observedParentUncovered != parentUncoveredCount
                    || (parentUncoveredCount == 0) != (completionWitnessCell < 0)
                    || parentFarthest < 0
                    || farthest < 0
                    || maximum > 1500) {
                throw new IllegalStateException("C3 fine sparse exact completion contradicted its partition");
            }

            // Results are written back only after every consistency check has passed, so a thrown
            // check leaves the published maxima, farthest cells, decisions and depth as they were.
            C3Coverage coverage = new C3Coverage(maximum, coverageCells.get(farthest).point());
            maximumDistanceBySlice[parentDepth] = parentMaximum;
            farthestCellBySlice[parentDepth] = parentFarthest;
            candidateByDecision[parentDepth] = parentCandidate;
            publishedDepth = prefixDepth;
            return coverage;
        }

    }
}
