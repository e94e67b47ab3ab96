package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The cast to long matters because Math.abs(Integer.MIN_VALUE) stays negative and
            // would slip past an int comparison.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Clearance and suitability may be 0 but never negative.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String phase);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int decision);

        long selectedPrefixRevision(int[] selectedCandidates, int prefixLength);
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}
    /**
     * Points are ordered by x, then z. Coverage uses this order to pick one farthest cell among
     * equal distances.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

    static final class FineStaticGeometryDomains {

        private record DirectIndexShape(
                int minimumXUnit,
                int xSpanUnits,
                int rowCount,
                int latticeEntries
        ) {
            private DirectIndexShape {
                // Every dimension of the index must hold at least one entry.
                if (xSpanUnits < 1 || rowCount < 1 || latticeEntries < 1) {
                    throw new IllegalArgumentException(
                            "invalid fine geometry direct index shape");
                }
            }
        }

        record OptionalMemoryPlan(long coverageMemoBytes, long directIndexBytes) {
            OptionalMemoryPlan {
                if (coverageMemoBytes < 0L || directIndexBytes < 0L) {
                    throw new IllegalArgumentException(
                            "negative fine optional-memory selection");
                }
            }
        }

        private static DirectIndexShape directIndexShape(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                FineCspWorkCharger work) {
            Objects.requireNonNull(authority, "fine geometry direct index authority");
            int rowCount = authority.rowCount();
            // Only the first candidate of row 0 and the last candidate of the last row set the x
            // span. The span is therefore right only when candidates run in ascending x across
            // rows.
            int firstCandidate = authority.rowStartCandidate(0);
            int lastCandidate = authority.rowEndCandidate(rowCount - 1) - 1;
            // floorDiv rounds toward negative infinity, so x = -1 lands in unit -1, not 0. For x
            // from -32 to 48 the units run from -2 to 3, giving a span of 6.
            int minimumXUnit = Math.floorDiv(authority.x(firstCandidate), 16);
            int maximumXUnit = Math.floorDiv(authority.x(lastCandidate), 16);
            int xSpanUnits = Math.toIntExact(Math.addExact(
                    Math.subtractExact((long) maximumXUnit, (long) minimumXUnit),
                    1L));
            long latticeEntries = 0L;
            for (int row = 0; row < rowCount; row++) {
                // Public callers pass null, so work is charged here only on the optional-memory
                // path.
                if (work != null) {
                    work.reserve(1L, "geometry_domain_index_shape_probe");
                }
                int start = authority.rowStartCandidate(row);
                int end = authority.rowEndCandidate(row);
                // Each row must be non-empty and start on the 16-block grid in x and z. Its last z
                // must also be on the grid, so the z unit range below counts whole lattice steps.
                if (start >= end
                        || Math.floorMod(authority.x(start), 16) != 0
                        || Math.floorMod(authority.z(start), 16) != 0
                        || Math.floorMod(authority.z(end - 1), 16) != 0) {
                    throw new IllegalStateException(
                            "fine geometry direct index escaped its 16-block rows");
                }
                // A row covering z from 0 to 48 spans units 0 to 3 and adds 4 lattice entries.
                int minimumZUnit = Math.floorDiv(authority.z(start), 16);
                int maximumZUnit = Math.floorDiv(authority.z(end - 1), 16);
                latticeEntries = Math.addExact(
                        latticeEntries,
                        Math.addExact(
                                Math.subtractExact((long) maximumZUnit, (long) minimumZUnit),
                                1L));
            }
            return new DirectIndexShape(
                    minimumXUnit,
                    xSpanUnits,
                    rowCount,
                    Math.toIntExact(latticeEntries));
        }

        /**
         * This overload charges no work for the shape probe.
         */
        static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumAdditionalBytes) {
            return directIndexModeledBytesIfFit(authority, maximumAdditionalBytes, null);
        }

        /**
         * Four int arrays are modeled, sized by the x span, the row count, the row count plus one,
         * and the lattice entries.
         */
        private static long directIndexModeledBytes(DirectIndexShape shape) {
            long bytes = FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.xSpanUnits(),
                    4);
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.rowCount(),
                    4));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.rowCount() + 1,
                    4));
            return Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    shape.latticeEntries(),
                    4));
        }

        static long directIndexModeledBytes(
                C3LocalPlaceCatalog.FineCandidateAuthority authority) {
            // Unlike the fitting variant, shape overflow and shape violations propagate to the
            // caller here.
            return directIndexModeledBytes(directIndexShape(authority, null));
        }

        /**
         * Grants the requested coverage memo bytes first if they fit, then the direct index
         * bytes from what remains, when geometry domains are available.
         */
        static OptionalMemoryPlan optionalMemoryPlan(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long remainingArenaBytes,
                long requestedCoverageMemoBytes,
                boolean geometryDomainsAvailable,
                FineCspWorkCharger work) {
            Objects.requireNonNull(authority, "fine optional-memory candidate authority");
            Objects.requireNonNull(work, "fine optional-memory work authority");
            if (remainingArenaBytes < 0L || requestedCoverageMemoBytes < 0L) {
                throw new IllegalArgumentException("negative fine optional-memory authority");
            }
            // The coverage memo is all or nothing: it gets the full request or 0, never part of
            // it. With 1000 bytes left, a request of 600 is granted and the direct index is
            // weighed against 400. A request of 1200 gets 0 and the direct index is weighed
            // against all 1000.
            long coverageBytes = requestedCoverageMemoBytes <= remainingArenaBytes
                    ? requestedCoverageMemoBytes
                    : 0L;
            long remainingAfterCoverage = Math.subtractExact(
                    remainingArenaBytes,
                    coverageBytes);
            long directBytes = geometryDomainsAvailable
                    ? directIndexModeledBytesIfFit(
                            authority,
                            remainingAfterCoverage,
                            work)
                    : 0L;
            return new OptionalMemoryPlan(coverageBytes, directBytes);
        }

        /**
         * A result of 0 means the index is not granted. That happens when it does not fit or its
         * size cannot be represented. Shape violations still throw IllegalStateException or
         * IllegalArgumentException.
         */
        private static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long maximumAdditionalBytes,
                FineCspWorkCharger work) {
            if (maximumAdditionalBytes < 0L) {
                throw new IllegalArgumentException(
                        "negative fine geometry direct index byte authority");
            }
            try {
                DirectIndexShape shape = directIndexShape(authority, work);
                long requested = directIndexModeledBytes(shape);
                return requested <= maximumAdditionalBytes ? requested : 0L;
            } catch (ArithmeticException unrepresentable) {
                return 0L;
            }
        }

        static long modeledBytes(int depthCount, int candidateCount) {
            // int multiplication of depth by candidate count and of depth by depth throws
            // ArithmeticException on overflow. It is not caught here.
            if (depthCount < 1 || depthCount > 62
                    || candidateCount < 1) {
                throw new IllegalArgumentException(
                        "invalid fine static-geometry modeled authority");
            }
            int domainEntries = Math.multiplyExact(depthCount, candidateCount);
            int causeEntries = Math.multiplyExact(depthCount, depthCount);
            // The total is a 512-byte base, a depth-by-candidate int array, a depth-squared int
            // array, and two depth-squared long arrays. On top come four int arrays, one byte
            // array and three long arrays, each sized by depth.
            long bytes = 512L;
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    domainEntries,
                    4));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    causeEntries,
                    4));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            causeEntries,
                            8)));
            bytes = Math.addExact(bytes, Math.multiplyExact(4L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            depthCount,
                            4)));
            bytes = Math.addExact(bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            depthCount,
                            1));
            return Math.addExact(bytes, Math.multiplyExact(3L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            depthCount,
                            8)));
        }

        /**
         * x fills the high 32 bits and z the low 32; masking z stops a negative z from
         * sign-extending over x. For x = 1 and z = -1 the result is 0x00000001_FFFFFFFF.
         */
        private static long packPoint(int x, int z) {
            return (((long) x) << 32) | (z & 0xffffffffL);
        }

        private static int unpackPointX(long packed) {
            // The arithmetic shift restores the sign of x.
            return (int) (packed >> 32);
        }

        private static int unpackPointZ(long packed) {
            // Narrowing keeps only the low 32 bits, which gives back z with its sign.
            return (int) packed;
        }

        private static long squaredDistanceToPackedPoint(int x, int z, long packed) {
            // Differences are taken in long so that subtracting coordinates at opposite ends of
            // the int range cannot wrap. An overflow in the squares throws ArithmeticException.
            long dx = (long) x - unpackPointX(packed);
            long dz = (long) z - unpackPointZ(packed);
            return Math.addExact(
                    Math.multiplyExact(dx, dx),
                    Math.multiplyExact(dz, dz));
        }
    }

    /**
     * Coverage state per prefix depth, kept in flat slices indexed by decision depth.
     */
    static final class FineCoveragePrefixMemo {
        /**
         * 1500 blocks squared is 2,250,000. A cell counts as uncovered only when its minimum is
         * strictly greater, so a cell at exactly 1500 is covered.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1_500L, 1_500);
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int SPARSE_COMPLETION_BASE_PREFIX_DEPTH = 5;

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
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        // Completion witness cell and its coordinates; -1 means no witness.
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        FineCoveragePrefixMemo(int depthCount, int cellCount) {
            // Depth is capped at 15 here, while modeledBytes accepts up to 62.
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            this.depthCount = depthCount;
            this.cellCount = cellCount;
            this.wordCount = DynamicRegionalPlanner.wordCount(cellCount);
            // Slices are depth-major. Depth d (1-based) starts at (d - 1) * cellCount in the
            // minimum array and at (d - 1) * wordCount in the bitmap.
            int entries = Math.multiplyExact(depthCount, cellCount);
            this.minimumSquaredBySlice = new long[entries];
            this.uncoveredWordsBySlice = new long[Math.multiplyExact(depthCount, wordCount)];
            this.candidateByDecision = new int[depthCount];
            this.queryCandidateByDecision = new int[depthCount];
            this.maximumDistanceBySlice = new int[depthCount];
            this.farthestCellBySlice = new int[depthCount];
        }

        void prepareCompletionPrefixForTest(
                int[] prefixCandidates, int prefixDepth, long prefixRevision) {
            prepareCompletionPrefixForTest(
                    prefixCandidates,
                    prefixDepth,
                    prefixRevision,
                    (amount, phase) -> {
                    });
        }

        void prepareCompletionPrefixForTest(
                int[] prefixCandidates,
                int prefixDepth,
                long prefixRevision,
                FineCspWorkCharger work) {
            // The prefix must leave at least one decision after it, and revision 0 is reserved for
            // queries without a prepared prefix.
            if (prefixCandidates == null
                    || prefixCandidates.length < prefixDepth
                    || prefixDepth < 1
                    || prefixDepth >= depthCount
                    || prefixRevision < 1L) {
                throw new IllegalArgumentException("invalid C3 fine coverage test prefix");
            }
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            // Work is charged before any state changes, so a failed charge leaves the memo
            // untouched.
            work.reserve(1L, "coverage_completion_witness_prepare");
            System.arraycopy(prefixCandidates, 0, candidateByDecision, 0, prefixDepth);
            publishedDepth = prefixDepth;
            System.arraycopy(prefixCandidates, 0, queryCandidateByDecision, 0, prefixDepth);
            queryScratchPrefixDepth = prefixDepth;
            queryScratchPrefixRevision = prefixRevision;
            // A new completion prefix invalidates any earlier witness and the cached uncovered
            // count.
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            cachedUncoveredPrefixDepth = 0;
            cachedUncoveredCount = 0;
            completionPrefixDepth = prefixDepth;
            completionPrefixRevision = prefixRevision;
        }

        void rotateScratchForTest() {
            // After this, no query can match the scratch claim until it is prepared again.
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
        }

        boolean completionPrefixHitForTest(
                int prefixDepth, long prefixRevision, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            work.reserve(1L, "coverage_memo_revision_probe");
            return completionPrefixMatches(prefixDepth, prefixRevision);
        }

        void invalidateCompletionPrefixForTest(int prefixLength, int common) {
            invalidateCompletionPrefixBeforeUpdate(prefixLength, common);
        }

        /**
         * Seeds a synthetic sparse state whose only populated slice is at depth 5, checking
         * that the supplied bitmap agrees with the supplied minimum squared distances.
         */
        void prepareSparseBasePrefixForTest(
                List<UsableCell> coverageCells,
                int[] prefixCandidates,
                long[] baseMinimumSquared,
                long[] baseUncoveredWords) {
            int baseDepth = SPARSE_COMPLETION_BASE_PREFIX_DEPTH;
            // depthCount must be at least 7, leaving the base prefix of 5 plus room for more than
            // one decision after it.
            if (depthCount <= baseDepth + 1
                    || coverageCells == null
                    || coverageCells.size() != cellCount
                    || prefixCandidates == null
                    || prefixCandidates.length < baseDepth
                    || baseMinimumSquared == null
                    || baseMinimumSquared.length != cellCount
                    || baseUncoveredWords == null
                    || baseUncoveredWords.length != wordCount) {
                throw new IllegalArgumentException("invalid C3 fine sparse D5 test authority");
            }

            // A zero remainder means the last word is full. With 70 cells there are 2 words, and
            // the last has 6 valid bits, mask 0x3F.
            int finalWordBits = cellCount & 63;
            int uncoveredCount = 0;
            int maximum = -1;
            int farthestIndex = -1;
            RegionalSettlementPlan.Point farthest = null;
            for (int word = 0; word < wordCount; word++) {
                long validBits = word == wordCount - 1 && finalWordBits != 0
                        ? (1L << finalWordBits) - 1L
                        : -1L;
                // Padding bits must be clear so that bitCount counts only real cells.
                if ((baseUncoveredWords[word] & ~validBits) != 0L) {
                    throw new IllegalArgumentException(
                            "C3 fine sparse D5 test bitmap exposes padding bits");
                }
                uncoveredCount = Math.addExact(
                        uncoveredCount, Long.bitCount(baseUncoveredWords[word]));
            }
            for (int localCell = 0; localCell < cellCount; localCell++) {
                long minimumSquared = baseMinimumSquared[localCell];
                boolean uncovered = (baseUncoveredWords[localCell >>> 6]
                        & (1L << (localCell & 63))) != 0L;
                // A bit is set exactly when the minimum exceeds the radius squared, matching the
                // strict comparison the memo uses.
                if (minimumSquared < 0L
                        || uncovered != minimumSquared > COVERAGE_RADIUS_SQUARED) {
                    throw new IllegalArgumentException(
                            "C3 fine sparse D5 test minimum contradicts its bitmap");
                }
                RegionalSettlementPlan.Point point = coverageCells.get(localCell).point();
                int distance = ceilDistance(minimumSquared);
                // Equal distances go to the point that sorts first by x and then z. maximum starts
                // at -1 and farthest at null, so the first cell sets the maximum.
                if (distance > maximum
                        || distance == maximum
                        && (farthest == null
                        || POINT_ORDER.compare(point, farthest) < 0)) {
                    maximum = distance;
                    farthestIndex = localCell;
                    farthest = point;
                }
            }

            // Every slice other than depth 5 is left at Long.MIN_VALUE or -1, so only the base
            // slice holds values.
            Arrays.fill(minimumSquaredBySlice, Long.MIN_VALUE);
            Arrays.fill(uncoveredWordsBySlice, 0L);
            Arrays.fill(candidateByDecision, -1);
            Arrays.fill(queryCandidateByDecision, -1);
            Arrays.fill(maximumDistanceBySlice, -1);
            Arrays.fill(farthestCellBySlice, -1);
            int baseMinimumOffset = (baseDepth - 1) * cellCount;
            int baseUncoveredOffset = (baseDepth - 1) * wordCount;
            System.arraycopy(
                    baseMinimumSquared, 0, minimumSquaredBySlice, baseMinimumOffset, cellCount);
            System.arraycopy(
                    baseUncoveredWords, 0, uncoveredWordsBySlice, baseUncoveredOffset, wordCount);
            System.arraycopy(prefixCandidates, 0, candidateByDecision, 0, baseDepth);
            maximumDistanceBySlice[baseDepth - 1] = maximum;
            farthestCellBySlice[baseDepth - 1] = farthestIndex;
            // Completion, scratch and failure claims are cleared. Only the uncovered count
            // survives, tied to the base depth.
            completionPrefixDepth = 0;
            completionPrefixRevision = 0L;
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            failurePrefixDepth = 0;
            failurePrefixRevision = 0L;
            cachedUncoveredCount = uncoveredCount;
            cachedUncoveredPrefixDepth = baseDepth;
            publishedDepth = baseDepth;
        }

        void invalidateCoverageStateForTest(int prefixLength, int common) {
            invalidateCompletionPrefixBeforeUpdate(prefixLength, common);
            invalidateCachedUncoveredBeforeUpdate(common);
        }

        int publishedDepthForTest() {
            return publishedDepth;
        }

        int cachedUncoveredPrefixDepthForTest() {
            return cachedUncoveredPrefixDepth;
        }

        int cachedUncoveredCountForTest() {
            return cachedUncoveredCount;
        }

        long minimumSquaredForTest(int prefixDepth, int cellIndex) {
            if (prefixDepth < 1
                    || prefixDepth > depthCount
                    || cellIndex < 0
                    || cellIndex >= cellCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test cell");
            }
            // Reads the depth-major slice layout described at construction.
            return minimumSquaredBySlice[(prefixDepth - 1) * cellCount + cellIndex];
        }

        long uncoveredWordForTest(int prefixDepth, int wordIndex) {
            if (prefixDepth < 1
                    || prefixDepth > depthCount
                    || wordIndex < 0
                    || wordIndex >= wordCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test word");
            }
            return uncoveredWordsBySlice[(prefixDepth - 1) * wordCount + wordIndex];
        }

        int candidateForTest(int decision) {
            if (decision < 0 || decision >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test decision");
            }
            return candidateByDecision[decision];
        }

        int queryCandidateForTest(int decision) {
            if (decision < 0 || decision >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine query test decision");
            }
            return queryCandidateByDecision[decision];
        }

        int maximumDistanceForTest(int prefixDepth) {
            if (prefixDepth < 1 || prefixDepth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return maximumDistanceBySlice[prefixDepth - 1];
        }

        int farthestCellForTest(int prefixDepth) {
            if (prefixDepth < 1 || prefixDepth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return farthestCellBySlice[prefixDepth - 1];
        }

        /**
         * Evaluates coverage of the selected prefix without a prepared prefix revision.
         */
        private C3Coverage evaluate(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int prefixLength,
                FineCspWorkCharger work) {
            return evaluate(search, selectedCandidates, prefixLength, 0L, work);
        }

        /**
         * Probes the shared published prefix, then evaluates the query with the given
         * prepared prefix revision.
         */
        private C3Coverage evaluate(
                FineCspProductionSearch search,
                int[] selectedCandidates,
                int prefixLength,
                long preparedPrefixRevision,
                FineCspWorkCharger work) {
            Objects.requireNonNull(search, "C3 fine coverage memo search");
            Objects.requireNonNull(selectedCandidates, "C3 fine coverage selected values");
            Objects.requireNonNull(work, "C3 fine coverage work authority");
            // The revision may be 0, which the shorter overload passes when no prefix was
            // prepared.
            if (prefixLength < 1
                    || prefixLength > depthCount
                    || search.coverageCells.size() != cellCount
                    || preparedPrefixRevision < 0L) {
                throw new IllegalArgumentException("C3 fine coverage memo query escaped authority");
            }
            int common = probeQueryPrefix(search, selectedCandidates, prefixLength, work);
            return evaluatePreparedQuery(
                    search,
                    selectedCandidates,
                    prefixLength,
                    common,
                    preparedPrefixRevision,
                    work);
        }

        /**
         * Checks every query decision and returns the length of the leading prefix that
         * matches the published candidates.
         */
        int probeQueryPrefix(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int prefixLength,
                FineCspWorkCharger work) {
            if (prefixLength < 1
                    || prefixLength > depthCount) {
                throw new IllegalArgumentException(
                        "C3 fine coverage probe escaped its prefix authority");
            }
            int common = 0;
            // Every decision is checked and charged, even after the first mismatch, so placement
            // is always validated across the whole query. common only grows while the match stays
            // unbroken from decision 0. For published [4, 7, 9] and query [4, 8, 9] it stops at 1.
            for (int decision = 0; decision < prefixLength; decision++) {
                work.reserve(1L, "coverage_memo_prefix_probe");
                search.requireExactPlacement(selectedCandidates, decision);
                int candidate = selectedCandidates[decision];
                if (decision == common
                        && decision < publishedDepth
                        && candidateByDecision[decision] == candidate) {
                    common += 1;
                }
            }
            return common;
        }

        /**
         * Checks only the last decision of a query that extends the retained prefix by one,
         * after a recorded failure at that prefix length. Returns the full prefix length if
         * that decision is already published, otherwise the retained depth.
         */
        int probeAdjacentQueryPrefix(
                FineSparseCoverageAuthority search,
                int[] selectedCandidates,
                int prefixLength,
                int retainedPrefixDepth,
                FineCspWorkCharger work) {
            Objects.requireNonNull(search, "C3 fine adjacent coverage authority");
            Objects.requireNonNull(selectedCandidates, "C3 fine adjacent coverage selected values");
            Objects.requireNonNull(work, "C3 fine adjacent coverage work authority");
            // An adjacent handoff needs a prefix of at least 3, and the retained depth must be
            // exactly one shorter.
            if (prefixLength <= 2
                    || prefixLength > depthCount
                    || retainedPrefixDepth != prefixLength - 1) {
                throw new IllegalArgumentException(
                        "C3 fine adjacent coverage handoff escaped its prefix authority");
            }
            // Work is charged before the state checks, so a rejected handoff is still paid for.
            work.reserve(2L, "coverage_memo_adjacent_prefix_handoff");
            // The handoff is only valid right after a recorded failure at exactly this prefix
            // length, and when the published prefix still covers the retained depth.
            if (failurePrefixDepth != prefixLength
                    || failurePrefixRevision < 1L
                    || publishedDepth < retainedPrefixDepth) {
                throw new IllegalStateException(
                        "C3 fine adjacent coverage handoff lost its failed-prefix authority");
            }
            int decision = prefixLength - 1;
            search.requireExactPlacement(selectedCandidates, decision);
            int candidate = selectedCandidates[decision];
            // Earlier decisions are not rechecked here. The caller's retained depth stands for
            // them, and only the last decision is compared against the published candidates.
            return publishedDepth >= prefixLength
                    && candidateByDecision[decision] == candidate
                    ? prefixLength
                    : retainedPrefixDepth;
        }

    }

}
