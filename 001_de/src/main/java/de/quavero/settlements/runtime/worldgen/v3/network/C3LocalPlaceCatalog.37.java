package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;

    private final MacroZone zone;

    private final String assetCatalogHash;

    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

    private final List<RegionalSettlementPlan.Point> coarseAnchors;

    private final FineCandidateAuthority fineCandidateAuthority;

    private final List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> fineWitnessUnaryReceipts;

    private final boolean exactSurfacePreflight;

    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;

    /**
     * This is an immutable, validated index of fine candidates. It holds their sorted point keys,
     * surface heights and owning coverage cells, a support bitset per ordinal, and a grouping of
     * candidates into rows of equal x.
     */
    static final class FineCandidateAuthority {
        private final int sourceGridStepBlocks;
        private final List<DynamicRegionalPlanner.UsableCell> sourceGridCells;
        private final RegionalSettlementPlan.Point sourcePreferredCapital;
        private final List<DynamicRegionalPlanner.UsableCell> coverageCells;
        private final long[] pointKeys;
        private final int[] surfaceYs;
        private final int[] ownerCoverageIndexes;
        private final long[][] supportedWordsByOrdinal;
        private final int[] supportedCandidateCounts;
        private final int[] rowStarts;
        private final BitSet[] supportedRowsByOrdinal;

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedByOrdinal) {
            this(sourceGrid, coverageCells, pointKeys, surfaceYs, ownerCoverageIndexes,
                supportedByOrdinal, null);
        }

        FineCandidateAuthority(
                DynamicRegionalPlanner.ZoneGrid sourceGrid,
                List<DynamicRegionalPlanner.UsableCell> coverageCells,
                long[] pointKeys,
                int[] surfaceYs,
                int[] ownerCoverageIndexes,
                BitSet[] supportedByOrdinal,
                FineSupportWorkBudget supportWork) {
            Objects.requireNonNull(sourceGrid, "C3 fine source grid");
            int coverageCount = coverageCells == null ? 0 : coverageCells.size();
            int candidateCount = pointKeys == null ? 0 : pointKeys.length;
            int surfaceCount = surfaceYs == null ? 0 : surfaceYs.length;
            int ownerCount = ownerCoverageIndexes == null ? 0 : ownerCoverageIndexes.length;
            int ordinalCount = supportedByOrdinal == null ? 0 : supportedByOrdinal.length;
            // The caps tie together: 1286400 is 5025 cells times 256 candidates, and a 256-block
            // cell holds 16 by 16 points on the 16-block lattice. At most 15 ordinals are
            // accepted, matching the limit in the two static work and memory helpers below.
            if (sourceGrid.gridStepBlocks() != 256
                    || sourceGrid.cells().size() > 5025
                    || coverageCount > 5025
                    || candidateCount > 1286400
                    || candidateCount != surfaceCount
                    || candidateCount != ownerCount
                    || ordinalCount > 15) {
                throw new IllegalArgumentException(
                    "C3 fine candidate authority exceeds its production bounds");
            }
            requireFineParentLattice(sourceGrid.cells());
            this.sourceGridStepBlocks = sourceGrid.gridStepBlocks();
            // Inputs are copied, so later changes by the caller cannot alter the validated
            // snapshot. List.copyOf also rejects null elements.
            this.sourceGridCells = List.copyOf(sourceGrid.cells());
            this.sourcePreferredCapital = sourceGrid.preferredCapital();
            this.coverageCells = coverageCells == null ? List.of() : List.copyOf(coverageCells);
            this.pointKeys = pointKeys == null ? new long[0] : Arrays.copyOf(pointKeys, candidateCount);
            this.surfaceYs = surfaceYs == null ? new int[0] : Arrays.copyOf(surfaceYs, surfaceCount);
            this.ownerCoverageIndexes = ownerCoverageIndexes == null
                    ? new int[0]
                    : Arrays.copyOf(ownerCoverageIndexes, ownerCount);
            if (supportedByOrdinal == null) {
                this.supportedWordsByOrdinal = new long[0][];
                this.supportedCandidateCounts = new int[0];
            } else {
                this.supportedWordsByOrdinal = new long[supportedByOrdinal.length][];
                // With a null budget, an unbounded one is used, so the recording below still runs.
                // The units recorded per ordinal are 1 for the ordinal, 1 for the freeze, the word
                // count, and 1 for the count. In total that is 3 × ordinals + all words, which is
                // the same as supportedCandidateCountBuildWork.
                FineSupportWorkBudget countWork = supportWork == null
                    ? new FineSupportWorkBudget(Long.MAX_VALUE)
                    : supportWork;
                countWork.record(supportedByOrdinal.length);
                this.supportedCandidateCounts = new int[supportedByOrdinal.length];
                for (int ordinal = 0; ordinal < supportedByOrdinal.length; ordinal++) {
                    BitSet supported = Objects.requireNonNull(
                        supportedByOrdinal[ordinal], "C3 fine ordinal support");
                    long[] frozenWords = supported.toLongArray();
                    this.supportedWordsByOrdinal[ordinal] = frozenWords;
                    countWork.record();
                    int cardinalityWords = frozenWords.length;
                    countWork.record(cardinalityWords);
                    int cardinality = 0;
                    for (long word : frozenWords) {
                        // addExact throws ArithmeticException instead of wrapping if a count ever
                        // overflows.
                        cardinality = Math.addExact(cardinality, Long.bitCount(word));
                    }
                    countWork.record();
                    this.supportedCandidateCounts[ordinal] = cardinality;
                }
            }
            // These checks run after the counting loop, so a null ordinal BitSet fails there with
            // NullPointerException first. The minimum of 7 matches the seven witness ordinals that
            // fineWitnessUnaryReceipt accepts.
            if (this.coverageCells.size() < 7
                    || this.pointKeys.length < 7
                    || supportedWordsByOrdinal.length < 7) {
                throw new IllegalArgumentException(
                    "invalid C3 fine candidate authority");
            }
            // Coverage must be strictly ascending by (x, z) and every cell must appear in the source grid.
            HashSet<RegionalSettlementPlan.Point> uniqueCoverage = new HashSet<>();
            RegionalSettlementPlan.Point previousCoverage = null;
            int sourceCellIndex = 0;
            for (DynamicRegionalPlanner.UsableCell coverageCell : this.coverageCells) {
                RegionalSettlementPlan.Point point = coverageCell.point();
                if (!uniqueCoverage.add(point)
                        || previousCoverage != null
                        && (previousCoverage.x() > point.x()
                        || previousCoverage.x() == point.x()
                        && previousCoverage.z() >= point.z())) {
                    throw new IllegalArgumentException(
                        "C3 fine coverage authority is not canonical");
                }
                // This is a merge walk that assumes the source cells are ascending by (x, z) like
                // the coverage. The match uses equals on the whole cell, not only on its point.
                while (sourceCellIndex < sourceGridCells.size()
                        && comparePoints(sourceGridCells.get(sourceCellIndex).point(), point)
                        < 0) {
                    sourceCellIndex++;
                }
                if (sourceCellIndex >= sourceGridCells.size()
                        || !sourceGridCells.get(sourceCellIndex).equals(coverageCell)) {
                    throw new IllegalArgumentException(
                        "C3 fine coverage escaped its source-grid evidence");
                }
                previousCoverage = point;
            }
            // Each candidate is a 16-block aligned point inside its owner's 256-block cell, in strictly ascending key order.
            BitSet representedOwners = new BitSet(this.coverageCells.size());
            for (int index = 0; index < this.pointKeys.length; index++) {
                long key = this.pointKeys[index];
                int ownerIndex = this.ownerCoverageIndexes[index];
                // The index is clamped only so that get() cannot throw before the range test below
                // rejects a bad owner index with IllegalArgumentException.
                RegionalSettlementPlan.Point owner = this.coverageCells.get(
                    Math.max(0, Math.min(ownerIndex, this.coverageCells.size() - 1))).point();
                // The allowed offsets from the owner, -128 through 112 in steps of 16, give
                // exactly 16 positions per axis. For example, an owner at x = 256 admits x = 128,
                // 144, ..., 368.
                if (Math.floorMod(keyX(key), 16) != 0
                        || Math.floorMod(keyZ(key), 16) != 0
                        || Math.abs((long) keyX(key)) > 30000000L
                        || Math.abs((long) keyZ(key)) > 30000000L
                        || ownerIndex < 0
                        || ownerIndex >= this.coverageCells.size()
                        || keyX(key) < owner.x() - 128L
                        || keyX(key) > owner.x() + 112L
                        || keyZ(key) < owner.z() - 128L
                        || keyZ(key) > owner.z() + 112L
                        || index > 0
                        && comparePointKeys(this.pointKeys[index - 1], key) >= 0) {
                    throw new IllegalArgumentException(
                        "C3 fine candidates are not canonical 16-block points");
                }
                representedOwners.set(ownerIndex);
            }
            // Every coverage cell must own at least one candidate.
            if (representedOwners.cardinality() != this.coverageCells.size()) {
                throw new IllegalArgumentException(
                    "C3 fine candidate authority has an unrepresented 256-block owner");
            }
            for (long[] supportedWords : supportedWordsByOrdinal) {
                // Each ordinal needs at least one supported candidate and no bit at or beyond the
                // candidate count.
                if (supportedWords.length == 0
                        || nextSetBit(supportedWords, this.pointKeys.length) >= 0) {
                    throw new IllegalArgumentException(
                        "C3 fine ordinal support escaped its point authority");
                }
            }
            // Rows group consecutive candidates sharing the same x.
            int rowCount = 1;
            for (int candidate = 1; candidate < this.pointKeys.length; candidate++) {
                if (keyX(this.pointKeys[candidate - 1]) != keyX(this.pointKeys[candidate])) {
                    rowCount++;
                }
            }
            rowStarts = new int[rowCount + 1];
            int row = 0;
            rowStarts[0] = 0;
            for (int candidate = 1; candidate < this.pointKeys.length; candidate++) {
                if (keyX(this.pointKeys[candidate - 1]) != keyX(this.pointKeys[candidate])) {
                    rowStarts[++row] = candidate;
                }
            }
            rowStarts[rowCount] = this.pointKeys.length;
            supportedRowsByOrdinal = new BitSet[supportedWordsByOrdinal.length];
            for (int ordinal = 0; ordinal < supportedWordsByOrdinal.length; ordinal++) {
                BitSet supportedRows = new BitSet(rowCount);
                long[] supportedWords = supportedWordsByOrdinal[ordinal];
                row = 0;
                // After a row is marked, the scan jumps to the next row's first candidate. This
                // keeps the cost per ordinal proportional to the supported rows, not the supported
                // candidates.
                for (int candidate = nextSetBit(supportedWords, 0); candidate >= 0;
                     candidate = nextSetBit(supportedWords, rowStarts[row + 1])) {
                    while (candidate >= rowStarts[row + 1]) {
                        row++;
                    }
                    supportedRows.set(row);
                }
                supportedRowsByOrdinal[ordinal] = supportedRows;
            }
        }

        List<DynamicRegionalPlanner.UsableCell> coverageCells() {
            return coverageCells;
        }

        int candidateCount() {
            return pointKeys.length;
        }

        int supportedOrdinalCount() {
            return supportedWordsByOrdinal.length;
        }

        boolean supports(int ordinal, int candidateIndex) {
            requireOrdinalAndCandidate(ordinal, candidateIndex);
            long[] words = supportedWordsByOrdinal[ordinal];
            // toLongArray drops trailing zero words, so an index past the stored words means the
            // bit is clear, not that the request is invalid.
            int wordIndex = candidateIndex >>> 6;
            return wordIndex < words.length
                    && (words[wordIndex] & 1L << (candidateIndex & 63)) != 0L;
        }

        BitSet supportedCandidates(int ordinal) {
            requireOrdinal(ordinal);
            // The returned BitSet is built from the words, so changes to it do not reach the
            // stored support.
            return BitSet.valueOf(supportedWordsByOrdinal[ordinal]);
        }

        long supportedCandidateWord(int ordinal, int wordIndex) {
            requireOrdinal(ordinal);
            // The valid range is ceil(candidates / 64), not the stored length. For example, 130
            // candidates allow word indexes 0 to 2, and any trimmed word reads as 0.
            int wordCount = Math.toIntExact(
                Math.floorDiv(Math.addExact(pointKeys.length, 63L), 64L));
            if (wordIndex < 0 || wordIndex >= wordCount) {
                throw new IllegalArgumentException(
                    "C3 fine support word escaped its authority");
            }
            long[] words = supportedWordsByOrdinal[ordinal];
            return wordIndex < words.length ? words[wordIndex] : 0L;
        }

        int supportedCandidateCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedCandidateCounts[ordinal];
        }

        /**
         * This applies the same 15-ordinal bound as the constructor and models the int array of
         * per-ordinal counts.
         */
        static long supportedCandidateCountModeledBytes(int ordinalCount) {
            if (ordinalCount < 0 || ordinalCount > 15) {
                throw new IllegalArgumentException(
                    "invalid C3 fine supported-count memory authority");
            }
            return FineForbiddenDeltaTable.primitiveArrayBytes(ordinalCount, Integer.BYTES);
        }

        /**
         * This must stay equal to what the constructor records. For example, 7 ordinals whose
         * highest set bit is 100 give length 101, which is 2 words each, so the work is 21 + 14 =
         * 35.
         */
        static long supportedCandidateCountBuildWork(BitSet[] supportedByOrdinal) {
            Objects.requireNonNull(
                supportedByOrdinal, "C3 fine supported-count work authority");
            if (supportedByOrdinal.length > 15) {
                throw new IllegalArgumentException(
                    "invalid C3 fine supported-count work authority");
            }
            long work = Math.multiplyExact(3L, supportedByOrdinal.length);
            for (BitSet supported : supportedByOrdinal) {
                work = Math.addExact(work, supportedCandidateCountWordCount(Objects.requireNonNull(
                    supported, "C3 fine supported-count partition")));
            }
            return work;
        }

        private static int supportedCandidateCountWordCount(BitSet supported) {
            return Math.toIntExact(
                Math.floorDiv(Math.addExact(supported.length(), 63L), 64L));
        }

        int rowCount() {
            return rowStarts.length - 1;
        }

        int supportedRowCount(int ordinal) {
            requireOrdinal(ordinal);
            return supportedRowsByOrdinal[ordinal].cardinality();
        }

        int nextSupportedRow(int ordinal, int fromRow) {
            requireOrdinal(ordinal);
            // fromRow may equal rowCount, and then the result is -1 because no row bit is set that
            // far.
            if (fromRow < 0 || fromRow > rowCount()) {
                throw new IllegalArgumentException(
                    "C3 fine support-row iteration escaped its authority");
            }
            return supportedRowsByOrdinal[ordinal].nextSetBit(fromRow);
        }

        int rowStartCandidate(int row) {
            requireRow(row);
            return rowStarts[row];
        }

        int rowEndCandidate(int row) {
            requireRow(row);
            return rowStarts[row + 1];
        }

        /**
         * The search relies on z ascending within a row. It returns the row end when every z in
         * the row is smaller. The probe runs once per halving step.
         */
        int firstCandidateAtOrAfterZ(int row, int z, Runnable probe) {
            requireRow(row);
            Objects.requireNonNull(probe, "C3 fine row split probe");
            int low = rowStarts[row];
            int high = rowStarts[row + 1];
            while (low < high) {
                probe.run();
                int middle = low + ((high - low) >>> 1);
                if (keyZ(pointKeys[middle]) < z) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        int nextSupportedCandidateInRow(int ordinal, int row, int fromCandidateIndex) {
            requireOrdinal(ordinal);
            requireRow(row);
            // A start index before or after this row is clamped, so the answer always lies inside
            // the row or is -1.
            int start = Math.max(rowStarts[row], fromCandidateIndex);
            if (start >= rowStarts[row + 1]) {
                return -1;
            }
            int candidate = nextSetBit(supportedWordsByOrdinal[ordinal], start);
            return candidate >= 0 && candidate < rowStarts[row + 1] ? candidate : -1;
        }

        int previousSupportedCandidateInRow(int ordinal, int row, int fromCandidateIndex) {
            requireOrdinal(ordinal);
            requireRow(row);
            // An end index past this row is clamped to the row's last candidate.
            int end = Math.min(rowStarts[row + 1] - 1, fromCandidateIndex);
            if (end < rowStarts[row]) {
                return -1;
            }
            int candidate = previousSetBit(supportedWordsByOrdinal[ordinal], end);
            return candidate >= rowStarts[row] ? candidate : -1;
        }

        int nextSupportedCandidate(int ordinal, int fromCandidateIndex) {
            if (ordinal < 0
                    || ordinal >= supportedWordsByOrdinal.length
                    || fromCandidateIndex < 0
                    || fromCandidateIndex > pointKeys.length) {
                throw new IllegalArgumentException(
                    "C3 fine support iteration escaped its authority");
            }
            return nextSetBit(supportedWordsByOrdinal[ordinal], fromCandidateIndex);
        }

        int x(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyX(pointKeys[candidateIndex]);
        }

        int z(int candidateIndex) {
            requireCandidate(candidateIndex);
            return keyZ(pointKeys[candidateIndex]);
        }

        int surfaceY(int candidateIndex) {
            requireCandidate(candidateIndex);
            return surfaceYs[candidateIndex];
        }

        int ownerCoverageIndex(int candidateIndex) {
            requireCandidate(candidateIndex);
            return ownerCoverageIndexes[candidateIndex];
        }

        int indexOf(int x, int z) {
            return indexOf(x, z, () -> {
            });
        }

        /**
         * This is a binary search over the strictly ascending keys. It returns -1 when the point
         * is not a candidate, and the probe runs once per step.
         */
        int indexOf(int x, int z, Runnable probe) {
            Objects.requireNonNull(probe, "C3 fine candidate index probe");
            long key = pointKey(x, z);
            int low = 0;
            int high = pointKeys.length - 1;
            while (low <= high) {
                probe.run();
                int middle = low + ((high - low) >>> 1);
                int compared = comparePointKeys(pointKeys[middle], key);
                if (compared < 0) {
                    low = middle + 1;
                } else if (compared > 0) {
                    high = middle - 1;
                } else {
                    return middle;
                }
            }
            return -1;
        }

        /**
         * The comparison is against the values copied at construction.
         */
        boolean matchesSourceGrid(DynamicRegionalPlanner.ZoneGrid sourceGrid) {
            return sourceGrid != null
                    && sourceGrid.gridStepBlocks() == sourceGridStepBlocks
                    && sourceGrid.preferredCapital().equals(sourcePreferredCapital)
                    && sourceGrid.cells().equals(sourceGridCells);
        }

        private void requireOrdinalAndCandidate(int ordinal, int candidateIndex) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
            requireCandidate(candidateIndex);
        }

        private void requireCandidate(int candidateIndex) {
            if (candidateIndex < 0 || candidateIndex >= pointKeys.length) {
                throw new IllegalArgumentException("C3 fine candidate is outside its authority");
            }
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= supportedWordsByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine ordinal is outside its authority");
            }
        }

        /**
         * This mirrors BitSet.nextSetBit on the frozen words and returns -1 when no set bit is at
         * or after fromIndex.
         */
        private static int nextSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);
            }
            int wordIndex = fromIndex >>> 6;
            if (wordIndex >= words.length) {
                return -1;
            }
            long word = words[wordIndex] & (-1L << (fromIndex & 63));
            while (word == 0L) {
                if (++wordIndex >= words.length) {
                    return -1;
                }
                word = words[wordIndex];
            }
            return Math.addExact(
                Math.multiplyExact(wordIndex, Long.SIZE),
                Long.numberOfTrailingZeros(word));
        }

        /**
         * This mirrors BitSet.previousSetBit: -1 is accepted and answers -1.
         */
        private static int previousSetBit(long[] words, int fromIndex) {
            if (fromIndex < 0) {
                if (fromIndex == -1) {
                    return -1;
                }
                throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
            }
            if (words.length == 0) {
                return -1;
            }
            int requestedWord = fromIndex >>> 6;
            int wordIndex = Math.min(requestedWord, words.length - 1);
            // If fromIndex lies past the last stored word, the whole last word is searched. The
            // words are trimmed of trailing zeros, so every later bit counts as clear.
            int bitIndex = requestedWord >= words.length ? 63 : fromIndex & 63;
            long word = words[wordIndex] & (
                bitIndex == 63 ? -1L : (1L << (bitIndex + 1)) - 1L);
            while (word == 0L) {
                if (--wordIndex < 0) {
                    return -1;
                }
                word = words[wordIndex];
            }
            return Math.addExact(
                Math.multiplyExact(wordIndex, Long.SIZE),
                Long.SIZE - 1 - Long.numberOfLeadingZeros(word));
        }

        private void requireRow(int row) {
            if (row < 0 || row >= rowCount()) {
                throw new IllegalArgumentException("C3 fine row is outside its authority");
            }
        }

        private static int comparePoints(
                RegionalSettlementPlan.Point left,
                RegionalSettlementPlan.Point right) {
            int compared = Integer.compare(left.x(), right.x());
            return compared != 0 ? compared : Integer.compare(left.z(), right.z());
        }
    }

    public long worldSeed() {
        return worldSeed;
    }

    FineCandidateAuthority fineCandidateAuthority() {
        return fineCandidateAuthority;
    }

    boolean exactSurfacePreflight() {
        return exactSurfacePreflight;
    }

    /**
     * An absent authority or a point that is not a candidate answers false without checking the
     * ordinal. Only a found candidate reaches the ordinal check in supports.
     */
    boolean fineSupports(int ordinal, RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 fine support point");
        if (fineCandidateAuthority == null) {
            return false;
        }
        int candidateIndex = fineCandidateAuthority.indexOf(point.x(), point.z());
        return candidateIndex >= 0 && fineCandidateAuthority.supports(ordinal, candidateIndex);
    }

    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult fineWitnessUnaryReceipt(
            int ordinal,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(template, "C3 fine unary witness template");
        Objects.requireNonNull(anchor, "C3 fine unary witness anchor");
        // A mismatched request answers null, and the template is compared by identity. A stored
        // receipt that no longer matches is treated as corruption and throws.
        if (fineCandidateAuthority == null
                || ordinal < 0
                || ordinal >= 7
                || template != templates.get(ordinal)
                || !anchor.equals(coarseAnchors.get(ordinal))) {
            return null;
        }
        GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
            fineWitnessUnaryReceipts.get(ordinal);
        if (!receipt.matches(
                zone,
                ordinal,
                template.evidence().templateHash(),
                anchor)
                || !receipt.accepted()) {
            throw new IllegalStateException(
                "C3 fine unary witness receipt drifted after publication");
        }
        return receipt;
    }

    public MacroZone zone() {
        return zone;
    }

    public String assetCatalogHash() {
        return assetCatalogHash;
    }

    public List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates() {
        return templates;
    }

    /**
     * Each template can serve one target, so the template count caps the targets.
     */
    public int maximumSupportedTargetCount() {
        return templates.size();
    }

    public boolean hasCoarseSimulation() {
        return !coarseAnchors.isEmpty();
    }
}
