package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;

import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String reason);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The coordinates are widened to long before Math.abs, so Integer.MIN_VALUE cannot
            // stay negative and slip past the 30,000,000 bound.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                               RegionalSettlementPlan.Location location) {
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        /**
         * A complete band holds 7 to 15 placements. The list is copied so later changes to the
         * caller's list do not reach the record.
         */
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    static final class FineCoveragePrefixMemo {
        /**
         * 1500 * 1500 = 2,250,000. Squared distances are compared against this to avoid square
         * roots, and it matches the 1500-block limit checked on whole distances below.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1500L, 1500);
        private final long[] minimumSquaredBySlice;
        private final int wordCount;
        private int publishedDepth;

        // Finishes the coverage of a parent slice with one more candidate envelope. Returns null as soon as an
        // uncovered cell stays out of the coverage radius.
        static C3Coverage completePreparedCoverageSliceExactly(List<UsableCell> coverageCells,
                                                               long[] minimumSquaredBySlice, int minimumSquaredOffset,
                                                               long[] candidateSquaredScratch,
                                                               int candidateSquaredScratchOffset,
                                                               long[] uncoveredWords, int uncoveredOffset,
                                                               int wordCount, int completionWitnessCell,
                                                               int completionWitnessX, int completionWitnessZ,
                                                               LocalPlaceEnvelope candidateEnvelope, int anchorX,
                                                               int anchorZ, FineCspWorkCharger work) {
            validateCoverageAuthority(coverageCells, uncoveredWords, uncoveredOffset, wordCount, candidateEnvelope,
                    work);
            Objects.requireNonNull(minimumSquaredBySlice, "C3 fine parent coverage distances");
            Objects.requireNonNull(candidateSquaredScratch, "C3 fine terminal coverage scratch");
            // Bounds are written as offset > length - size rather than offset + size > length, so
            // a large offset cannot overflow into a passing check. Both arrays must hold one slot
            // per coverage cell from their offsets.
            if (minimumSquaredOffset < 0 || minimumSquaredOffset > minimumSquaredBySlice.length - coverageCells.size()
                    || candidateSquaredScratchOffset < 0
                    || candidateSquaredScratchOffset > candidateSquaredScratch.length - coverageCells.size()
                    || completionWitnessCell < -1 || completionWitnessCell >= coverageCells.size()) {
                throw new IllegalArgumentException("C3 fine exact completion escaped its parent slice");
            }
            // A witness of -1 means the slice has no uncovered cells. The count then stays 0, no
            // probes run, and every cell is scored as covered.
            int uncoveredCount = 0;
            if (completionWitnessCell >= 0) {
                work.reserve(1L, "coverage_completion_probe");
                long squared = candidateEnvelope.squaredDistanceTo(Math.subtractExact(completionWitnessX, anchorX),
                        Math.subtractExact(completionWitnessZ, anchorZ));
                if (squared > COVERAGE_RADIUS_SQUARED) {
                    return null;
                }
                // The witness is written here because the scan below skips it. The second pass
                // reads every uncovered cell's distance from this scratch instead of probing
                // again.
                candidateSquaredScratch[candidateSquaredScratchOffset + completionWitnessCell] = squared;
                uncoveredCount = 1;
                // First pass: probe every uncovered cell against the candidate and give up with
                // null at the first one beyond the radius, before any full scoring work is
                // charged.
                for (int word = 0; word < wordCount; word++) {
                    work.reserve(1L, "coverage_completion_word");
                    long values = uncoveredWords[uncoveredOffset + word];
                    while (values != 0L) {
                        int bit = Long.numberOfTrailingZeros(values);
                        values &= values - 1L;
                        int cellIndex = (word << 6) + bit;
                        if (cellIndex == completionWitnessCell) {
                            continue;
                        }
                        // Bits at or past the cell count must be clear in the uncovered words;
                        // otherwise get() would index outside the cell list.
                        if (cellIndex >= coverageCells.size()) {
                            throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                        }
                        work.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = coverageCells.get(cellIndex);
                        squared = candidateEnvelope.squaredDistanceTo(
                                Math.subtractExact(cell.point().x(), anchorX),
                                Math.subtractExact(cell.point().z(), anchorZ));
                        if (squared > COVERAGE_RADIUS_SQUARED) {
                            return null;
                        }
                        candidateSquaredScratch[candidateSquaredScratchOffset + cellIndex] = squared;
                        uncoveredCount = Math.incrementExact(uncoveredCount);
                    }
                }
            }
            int complementCount = Math.subtractExact(coverageCells.size(), uncoveredCount);
            // The remaining charge covers one probe per covered cell plus one unit per word for
            // the scoring pass.
            work.reserve(Math.addExact((long) complementCount, (long) wordCount),
                    "coverage_completion_exact_complement");
            int maximum = -1;
            int farthestIndex = -1;
            int farthestX = 0;
            int farthestZ = 0;
            // Example: 70 cells use 2 words, and the last word keeps only its low 6 bits, mask
            // 0x3f. With exactly 64 cells this is 0 and the whole word is valid.
            int finalWordBits = coverageCells.size() & 0x3f;
            for (int word = 0; word < wordCount; word++) {
                // Padding bits past the last cell are masked off in the final word.
                long validBits = word == wordCount - 1 && finalWordBits != 0 ? (1L << finalWordBits) - 1L : -1L;
                long uncoveredBits = completionWitnessCell < 0 ? 0L
                        : uncoveredWords[uncoveredOffset + word] & validBits;
                // The witness bit is forced on, so the witness is scored as uncovered even if the
                // caller's bitmap omits it.
                if (completionWitnessCell >= 0 && word == completionWitnessCell >>> 6) {
                    uncoveredBits |= 1L << (completionWitnessCell & 0x3f);
                }
                // Uncovered cells take their distance from the candidate alone.
                long values = uncoveredBits;
                while (values != 0L) {
                    int bit = Long.numberOfTrailingZeros(values);
                    values &= values - 1L;
                    int cellIndex = (word << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long minimumSquared = candidateSquaredScratch[candidateSquaredScratchOffset + cellIndex];
                    int distance = DynamicRegionalPlanner.ceilDistance(minimumSquared);
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    // A larger distance always wins. On equal distance the smaller x, then the
                    // smaller z, wins, so the reported farthest cell does not depend on bit order.
                    if (distance <= maximum && (distance != maximum || farthestIndex >= 0 && pointX >= farthestX
                            && (pointX != farthestX || pointZ >= farthestZ))) {
                        continue;
                    }
                    maximum = distance;
                    farthestIndex = cellIndex;
                    farthestX = pointX;
                    farthestZ = pointZ;
                }
                // Covered cells keep the nearer of the parent distance and the candidate distance.
                values = validBits & ~uncoveredBits;
                while (values != 0L) {
                    int bit = Long.numberOfTrailingZeros(values);
                    values &= values - 1L;
                    int cellIndex = (word << 6) + bit;
                    UsableCell cell = coverageCells.get(cellIndex);
                    long candidateSquared = candidateEnvelope.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), anchorX),
                            Math.subtractExact(cell.point().z(), anchorZ));
                    long minimumSquared = Math.min(minimumSquaredBySlice[minimumSquaredOffset + cellIndex],
                            candidateSquared);
                    int distance = DynamicRegionalPlanner.ceilDistance(minimumSquared);
                    int pointX = cell.point().x();
                    int pointZ = cell.point().z();
                    if (distance <= maximum && (distance != maximum || farthestIndex >= 0 && pointX >= farthestX
                            && (pointX != farthestX || pointZ >= farthestZ))) {
                        continue;
                    }
                    maximum = distance;
                    farthestIndex = cellIndex;
                    farthestX = pointX;
                    farthestZ = pointZ;
                }
            }
            // Every uncovered cell passed the radius test, and covered cells can only get nearer.
            // A maximum above 1500 therefore means a parent slice distance was already outside the
            // radius.
            if (farthestIndex < 0 || maximum > 1500) {
                throw new IllegalStateException("C3 fine exact completion contradicted its parent coverage slice");
            }
            return new C3Coverage(maximum, coverageCells.get(farthestIndex).point());
        }

        private static void validateCoverageSlice(List<UsableCell> coverageCells, long[] uncoveredWords,
                                                  int uncoveredOffset, int wordCount, int prefixFarthestCell,
                                                  LocalPlaceEnvelope candidateEnvelope, FineCspWorkCharger work) {
            validateCoverageAuthority(coverageCells, uncoveredWords, uncoveredOffset, wordCount, candidateEnvelope,
                    work);
            if (prefixFarthestCell < 0 || prefixFarthestCell >= coverageCells.size()) {
                throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
            }
        }

        private static void validateCoverageAuthority(List<UsableCell> coverageCells, long[] uncoveredWords,
                                                      int uncoveredOffset, int wordCount,
                                                      LocalPlaceEnvelope candidateEnvelope,
                                                      FineCspWorkCharger work) {
            Objects.requireNonNull(coverageCells, "C3 fine coverage cells");
            Objects.requireNonNull(uncoveredWords, "C3 fine uncovered coverage words");
            Objects.requireNonNull(candidateEnvelope, "C3 fine coverage candidate envelope");
            Objects.requireNonNull(work, "C3 fine coverage work authority");
            // The slice needs at least one cell and exactly ceil(cells / 64) words, for example 2
            // words for 70 cells.
            if (coverageCells.isEmpty() || wordCount != wordCount(coverageCells.size()) || uncoveredOffset < 0
                    || uncoveredOffset > uncoveredWords.length - wordCount) {
                throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
            }
        }

        /**
         * Same early-exit radius test as the first pass of the exact completion, but without
         * filling scratch or scoring. True means every uncovered cell lies within the radius of
         * the candidate.
         */
        private static boolean completesAfterWitnessProbe(List<UsableCell> coverageCells, long[] uncoveredWords,
                                                          int uncoveredOffset, int wordCount, int witness,
                                                          int witnessX, int witnessZ,
                                                          LocalPlaceEnvelope candidateEnvelope, int anchorX,
                                                          int anchorZ, FineCspWorkCharger work) {
            long witnessSquared = candidateEnvelope.squaredDistanceTo(Math.subtractExact(witnessX, anchorX),
                    Math.subtractExact(witnessZ, anchorZ));
            if (witnessSquared > COVERAGE_RADIUS_SQUARED) {
                return false;
            }
            for (int word = 0; word < wordCount; word++) {
                work.reserve(1L, "coverage_completion_word");
                long values = uncoveredWords[uncoveredOffset + word];
                while (values != 0L) {
                    int bit = Long.numberOfTrailingZeros(values);
                    values &= values - 1L;
                    int cellIndex = (word << 6) + bit;
                    if (cellIndex == witness) {
                        continue;
                    }
                    if (cellIndex >= coverageCells.size()) {
                        throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                    }
                    work.reserve(1L, "coverage_completion_probe");
                    UsableCell cell = coverageCells.get(cellIndex);
                    long squared = candidateEnvelope.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), anchorX),
                            Math.subtractExact(cell.point().z(), anchorZ));
                    if (squared > COVERAGE_RADIUS_SQUARED) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * The depth limit of 15 matches the largest C3 band. The model is a fixed 512 bytes plus
         * one long per depth and cell, one long per depth and bitmap word, and five int arrays of
         * depth length.
         */
        static long modeledBytes(int depthCount, int cellCount) {
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            int values = Math.multiplyExact(depthCount, cellCount);
            long bytes = Math.addExact(512L, FinePrimaryDistanceCache.primitiveArrayBytes(values, Long.BYTES));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(
                    Math.multiplyExact(depthCount, wordCount(cellCount)), Long.BYTES));
            return Math.addExact(bytes, Math.multiplyExact(5L, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount,
                    Integer.BYTES)));
        }

        private static int wordCount(int cellCount) {
            if (cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage cell count");
            }
            // The sum is taken in long so a cell count near Integer.MAX_VALUE cannot overflow. For
            // example, 64 cells give 1 word and 65 give 2.
            return Math.toIntExact(Math.addExact(cellCount, 63L) >>> 6);
        }

        int publishedDepth() {
            return publishedDepth;
        }
    }

    private static int[] fineTraderCandidateOrder(ZoneGrid input,
                                                  C3LocalPlaceCatalog.FineCandidateAuthority authority,
                                                  int ordinal, RegionalSettlementPlan.Point coarseAnchor) {
        return fineTraderCandidateOrder(input, authority, ordinal, coarseAnchor, null);
    }

    static int[] fineTraderCandidateOrder(ZoneGrid input,
                                          C3LocalPlaceCatalog.FineCandidateAuthority authority,
                                          int ordinal, RegionalSettlementPlan.Point coarseAnchor,
                                          FineCspWorkCharger work) {
        int supportedCount = authority.supportedCandidateCount(ordinal);
        // A null charger means ordering runs without any work accounting.
        if (work != null) {
            work.reserve(supportedCount, "csp_trader_order_allocation");
        }
        int[] order = new int[supportedCount];
        int output = 0;
        for (int candidate = 0; ; ) {
            if (work != null) {
                work.reserve(1L, "csp_trader_support_cursor");
            }
            candidate = authority.nextSupportedCandidate(ordinal, candidate);
            if (candidate < 0) {
                break;
            }
            if (work != null) {
                work.reserve(1L, "csp_trader_support_scan");
            }
            order[output++] = candidate;
            // The cursor is moved past the returned candidate before the next lookup.
            candidate++;
        }
        // The support count must stay stable during the scan. More candidates would already fail
        // on the array store, and fewer are caught here.
        if (output != order.length) {
            throw new IllegalStateException("C3 fine trader support count changed during canonical ordering");
        }
        // Sort order is squared distance to the coarse anchor, then tie, then x, then z. These
        // keys give a total order, so the result is fixed even though quicksort is not stable.
        IntArrays.quickSort(order, (left, right) -> {
            if (work != null) {
                work.reserve(1L, "csp_trader_order_comparison");
            }
            long leftDistance = squaredDistance(authority.x(left), authority.z(left), coarseAnchor);
            long rightDistance = squaredDistance(authority.x(right), authority.z(right), coarseAnchor);
            int compared = Long.compare(leftDistance, rightDistance);
            if (compared != 0) {
                return compared;
            }
            compared = Long.compare(tie(input, authority.x(left), authority.z(left), ordinal),
                    tie(input, authority.x(right), authority.z(right), ordinal));
            if (compared != 0) return compared;
            compared = Integer.compare(authority.x(left), authority.x(right));
            return compared != 0 ? compared : Integer.compare(authority.z(left), authority.z(right));
        });
        return order;
    }

    static void requireFineCandidateAuthority(C3LocalPlaceCatalog.FineCandidateAuthority authority, int ordinal,
                                              int candidate, boolean candidateAndGeometryPrechecked,
                                              FineCspWorkCharger work) {
        // Prechecked callers skip both the support probe and its charge. Otherwise work must be
        // non-null.
        if (candidateAndGeometryPrechecked) {
            return;
        }
        work.reserve(1L, "candidate_authority_probe");
        if (!authority.supports(ordinal, candidate)) {
            throw new IllegalArgumentException("C3 fine CSP candidate escaped ordinal support");
        }
    }

    private static C3BandPlacement completeFineC3BandPlacement(
            ZoneGrid input, List<UsableCell> coverageCells, long usableArea,
            C3LocalPlaceCatalog catalog, PlacementContext placements, List<Integer> traderOrdinals,
            List<C3Placement> traders, C3LocalPlaceCatalog.FineCandidateAuthority authority, int minimumTargetCount,
            int maximumTargetCount) {
        // Traders are paired with ordinals by list position, so traderOrdinals and traders must
        // line up index for index.
        LinkedHashMap<Integer, C3Placement> traderByOrdinal = new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            traderByOrdinal.put(traderOrdinals.get(index), traders.get(index));
        }
        // All traders occupy their sites from the start, so each additional site keeps clear of
        // traders at later ordinals too.
        ArrayList<C3Placement> occupied = new ArrayList<>(traders);
        ArrayList<C3Placement> ordered = new ArrayList<>(maximumTargetCount);
        C3Coverage coverage = null;
        // Ordinals are filled in ascending order, using the trader where one exists and otherwise
        // the best fine site.
        for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
            C3Placement trader = traderByOrdinal.get(ordinal);
            if (trader != null) {
                ordered.add(trader);
            } else {
                C3Placement additional = chooseFineC3FarthestSite(
                        input, authority, occupied, catalog.template(ordinal), catalog.coarseAnchor(ordinal),
                        placements);
                ordered.add(additional);
                occupied.add(additional);
            }
            // Coverage is only measured once the minimum count is reached. The first count whose
            // farthest cell is within 1500 blocks is returned, so the band uses as few places as
            // the catalog order allows.
            if (ordered.size() >= minimumTargetCount) {
                coverage = c3Coverage(coverageCells, ordered);
                if (coverage.maximumDistanceBlocks() <= 1500) {
                    return new C3BandPlacement(List.copyOf(ordered), coverage);
                }
            }
        }
        // Coverage is still null only if the loop never reached the minimum count.
        coverage = Objects.requireNonNull(coverage, "C3 fine band never reached its minimum");
        throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                coverage.maximumDistanceBlocks(), coverage.farthest(), usableArea,
                densityFailureDetail(input, maximumTargetCount, ordered.size(), coverage.farthest(), usableArea,
                        15));
    }

    private static C3Placement chooseFineC3FarthestSite(
            ZoneGrid input, C3LocalPlaceCatalog.FineCandidateAuthority authority, List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point coarseAnchor,
            PlacementContext placements) {
        int ordinal = template.identity().ordinal();
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        FineFarthestRowBrowser ranked = fineFarthestRowBrowser(input, authority, ordinal, coarseAnchor,
                selectedEnvelopes, placements.fineNonTraderWorkBudget(), placements.fineNonTraderWorkspace(),
                placements.finePrimaryDistanceCache(), placements.prepareFineBranchDistanceMemo(selectedEnvelopes));
        try {
            // Candidates are taken in the browser's ranked order. The first one that passes
            // separation and is placed wins, and running out fails local envelope certification.
            for (;;) {
                int candidateIndex = ranked.nextCandidate();
                if (candidateIndex < 0) {
                    throw new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1,
                            "no exact fine asset-envelope candidate survived for ordinal="
                                    + ordinal + "; last=" + placements.lastFailure());
                }
                int x = authority.x(candidateIndex);
                int z = authority.z(candidateIndex);
                if (!fineLocationSeparated(placements, template, x, z, selected)) {
                    continue;
                }
                C3Placement placement = placements.placeForCombinationSearch(
                        template, authority, candidateIndex).orElse(null);
                if (placement != null) {
                    return placement;
                }
            }
        } finally {
            ranked.close();
        }
    }

    static FineFarthestRowBrowser fineFarthestRowBrowser(
            ZoneGrid input, C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal, RegionalSettlementPlan.Point coarseAnchor,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            FineNonTraderWorkBudget workBudget,
            FineRowStreamWorkspace workspace) {
        return fineFarthestRowBrowser(input, authority, ordinal, coarseAnchor, selectedEnvelopes, workBudget,
                workspace, null, null);
    }

    static FineFarthestRowBrowser fineFarthestRowBrowser(
            ZoneGrid input, C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal, RegionalSettlementPlan.Point coarseAnchor,
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
            FineNonTraderWorkBudget workBudget,
            FineRowStreamWorkspace workspace,
            FinePrimaryDistanceCache primaryDistanceCache) {
        Objects.requireNonNull(input, "C3 fine farthest-site input");
        Objects.requireNonNull(authority, "C3 fine farthest-site authority");
        Objects.requireNonNull(coarseAnchor, "C3 fine coarse anchor");
        Objects.requireNonNull(selectedEnvelopes, "selected fine C3 envelopes");
        Objects.requireNonNull(workBudget, "C3 fine nontrader work budget");
        Objects.requireNonNull(workspace, "C3 fine nontrader workspace");
        // Farthest-site ranking measures against already selected envelopes, so at least one is
        // required.
        if (selectedEnvelopes.length == 0) {
            throw new IllegalArgumentException("C3 fine farthest-site ranking requires a selected envelope");
        }
        // Without a cache there is no primary distance directory, and the browser is built with
        // null.
        FinePrimaryDistanceDirectory directory = primaryDistanceCache == null ? null :
                primaryDistanceCache.directory(authority, ordinal, coarseAnchor, workBudget);
        return new FineFarthestRowBrowser(input, authority, ordinal, coarseAnchor, selectedEnvelopes,
                workBudget, workspace, directory, null);
    }

}
