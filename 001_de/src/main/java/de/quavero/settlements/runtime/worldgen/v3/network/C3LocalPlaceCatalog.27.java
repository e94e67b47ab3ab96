package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {}

    /**
     * Places templates one ordinal at a time under separate budgets for states, conflict checks,
     * rank work and scanned points. Exceeding any budget throws IllegalStateException tagged
     * C3_FINE_PREFIX_PERFORMANCE_BLOCKER.
     */
    static final class FinePrefixSearch {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants;
        private final BitSet[][] support;
        private final FineComponentDomain domain;
        private final BitSet[][] blocked;
        private final BitSet[][] exactBlocked;
        private final int[][] availableCount;
        private final LongArrayList blockedTrail = new LongArrayList();
        private final int[] rowXs;
        private final int[] rowStarts;
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        private final long maximumSearchStates;
        private final long maximumConflictChecks;
        private final long maximumRankWork;
        private final long maximumScannedPoints;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final BitSet rankedDistanceCandidates = new BitSet();
        private long[] rankedTargetDistances;
        private long[] rankedNearestDistances;
        private int selectedCount;
        private long exploredStates;
        private long conflictChecks;
        private long rankWork;
        private long scannedPoints;

        private long[] rankedCandidates(int ordinal, boolean requiredMinimum) {
            int rankedCount = reserveFineRankWork(ordinal, requiredMinimum);
            // Null means an optional ranking was skipped because the rank budget was exhausted.
            if (rankedCount < 0) return null;
            var ranked = new LongArrayList(rankedCount);
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                var candidates = support[ordinal][variant];
                for (int candidate = candidates.nextSetBit(0); candidate >= 0;
                     candidate = candidates.nextSetBit(candidate + 1)) {
                    // Ordinals past blocked.length have no local-conflict masks, so only
                    // exactBlocked filters them. This must stay consistent with the count reserved
                    // in reserveFineRankWork.
                    if ((ordinal >= blocked.length || !blocked[ordinal][variant].get(candidate))
                            && !exactBlocked[ordinal][variant].get(candidate)) {
                        ranked.add(encodeFineCandidate(variant, candidate));
                    }
                }
            }
            var target = fineTarget();
            var placed = selectedEnvelopes();
            var rankedArray = ranked.toLongArray();
            if (rankedArray.length >= 64) {
                // Large candidate sets use precomputed distances instead of recomputing them per comparison.
                prepareRankDistances(rankedArray, target, placed);
                var targetDistances = rankedTargetDistances;
                var nearestDistances = rankedNearestDistances;
                // Order is variant priority, then nearer to the target, then farther from the
                // nearest placed envelope (arguments swapped), then point key. This is a total
                // order, so the result does not depend on the input order.
                LongArrays.quickSort(rankedArray, (left, right) -> {
                    int compared = compareFineVariantPriority(ordinal,
                            encodedVariant(left), encodedVariant(right));
                    if (compared != 0) return compared;
                    int leftCandidate = encodedCandidate(left);
                    int rightCandidate = encodedCandidate(right);
                    compared = Long.compare(targetDistances[leftCandidate],
                            targetDistances[rightCandidate]);
                    if (compared != 0) return compared;
                    compared = Long.compare(nearestDistances[rightCandidate],
                            nearestDistances[leftCandidate]);
                    if (compared != 0) return compared;
                    return comparePointKeys(domain.pointKeys()[leftCandidate],
                            domain.pointKeys()[rightCandidate]);
                });
                return rankedArray;
            }
            LongArrays.quickSort(rankedArray, (left, right) -> {
                int compared = compareFineVariantPriority(ordinal,
                        encodedVariant(left), encodedVariant(right));
                if (compared != 0) return compared;
                int leftCandidate = encodedCandidate(left);
                int rightCandidate = encodedCandidate(right);
                long leftKey = domain.pointKeys()[leftCandidate];
                long rightKey = domain.pointKeys()[rightCandidate];
                compared = Long.compare(squaredDistance(leftKey, target),
                        squaredDistance(rightKey, target));
                if (compared != 0) return compared;
                compared = Long.compare(nearestDistance(rightKey, placed),
                        nearestDistance(leftKey, placed));
                if (compared != 0) return compared;
                return comparePointKeys(leftKey, rightKey);
            });
            return rankedArray;
        }

        private void prepareRankDistances(long[] ranked, RegionalSettlementPlan.Point target,
                                          LocalPlaceEnvelope.PlacedEnvelope[] placed) {
            int candidateCount = domain.pointKeys().length;
            // These arrays are allocated once and sized to all domain points. Only entries for the
            // current ranked candidates are refreshed, and the comparator reads no others.
            if (rankedTargetDistances == null) {
                rankedTargetDistances = new long[candidateCount];
                rankedNearestDistances = new long[candidateCount];
            }
            rankedDistanceCandidates.clear();
            for (long encoded : ranked) rankedDistanceCandidates.set(encodedCandidate(encoded));
            for (int candidate = rankedDistanceCandidates.nextSetBit(0); candidate >= 0;
                 candidate = rankedDistanceCandidates.nextSetBit(candidate + 1)) {
                long key = domain.pointKeys()[candidate];
                rankedTargetDistances[candidate] = squaredDistance(key, target);
                rankedNearestDistances[candidate] = nearestDistance(key, placed);
            }
        }

        private int compareFineVariantPriority(int ordinal, int leftVariant, int rightVariant) {
            var left = variants.get(ordinal).get(leftVariant);
            var right = variants.get(ordinal).get(rightVariant);
            // Non-village roles keep list order. Villages prefer the smaller longest side, then
            // the smaller area, then index. Example: 30x30 sorts before 40x10 despite its larger
            // area.
            if (left.identity().role() != RegionalSettlementPlan.LocationRole.VILLAGE) {
                return Integer.compare(leftVariant, rightVariant);
            }
            var leftBounds = left.envelope().bounds();
            var rightBounds = right.envelope().bounds();
            // Bounds are inclusive, so minX 0 and maxX 9 give width 10. Exact arithmetic throws
            // instead of wrapping.
            long leftWidth = Math.addExact(Math.subtractExact(
                    (long) leftBounds.maxX(), leftBounds.minX()), 1L);
            long leftDepth = Math.addExact(Math.subtractExact(
                    (long) leftBounds.maxZ(), leftBounds.minZ()), 1L);
            long rightWidth = Math.addExact(Math.subtractExact(
                    (long) rightBounds.maxX(), rightBounds.minX()), 1L);
            long rightDepth = Math.addExact(Math.subtractExact(
                    (long) rightBounds.maxZ(), rightBounds.minZ()), 1L);
            int compared = Long.compare(Math.max(leftWidth, leftDepth),
                    Math.max(rightWidth, rightDepth));
            if (compared != 0) return compared;
            compared = Long.compare(Math.multiplyExact(leftWidth, leftDepth),
                    Math.multiplyExact(rightWidth, rightDepth));
            return compared != 0 ? compared : Integer.compare(leftVariant, rightVariant);
        }

        private int reserveFineRankWork(int ordinal, boolean requiredMinimum) {
            int rankedCount = 0;
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                // Ordinals tracked in availableCount use that live count. Later ordinals have no
                // local blocking, so their count is support minus exactBlocked, which is exact
                // only when exactBlocked bits lie inside support.
                rankedCount = Math.addExact(rankedCount, ordinal < availableCount.length
                        ? availableCount[ordinal][variant]
                        : Math.subtractExact(support[ordinal][variant].cardinality(),
                        exactBlocked[ordinal][variant].cardinality()));
            }
            // Written as a subtraction so that rankWork plus rankedCount cannot overflow. Optional
            // requests report -1 instead of throwing, and the caller then returns null.
            if (rankWork > maximumRankWork - rankedCount) {
                if (!requiredMinimum) return -1;
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:rank_work="
                        + (rankWork + rankedCount) + ";bound=" + maximumRankWork);
            }
            rankWork += rankedCount;
            return rankedCount;
        }

        private void blockLocalConflicts(LocalPlaceEnvelope.PlacedEnvelope selected,
                int ordinal, int variant, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate futureTemplate) {
            var bounds = selected.bounds();
            var relative = futureTemplate.envelope().bounds();
            // The window is the selected bounds widened by 95 and shifted by the future template's
            // relative extent, so every origin whose envelope could fall inside the 96 gap is
            // visited. Example: minX 1000 and relative maxX 20 give minimumX 885.
            int minimumX = clampWorldCoordinate(bounds.minX() - 95L - relative.maxX());
            int maximumX = clampWorldCoordinate(bounds.maxX() + 95L - relative.minX());
            int minimumZ = clampWorldCoordinate(bounds.minZ() - 95L - relative.maxZ());
            int maximumZ = clampWorldCoordinate(bounds.maxZ() + 95L - relative.minZ());
            // This needs rowXs sorted ascending, rowStarts one longer than rowXs, and keys sorted
            // by z within each row. A negative result is converted to the insertion point, which
            // is the first row with x at or above minimumX.
            int row = Arrays.binarySearch(rowXs, minimumX);
            if (row < 0) row = -row - 1;
            for (; row < rowXs.length && rowXs[row] <= maximumX; row++) {
                int start = rowStarts[row];
                int end = rowStarts[row + 1];
                for (int candidate = lowerBoundZ(start, end, minimumZ); candidate < end; candidate++) {
                    long key = domain.pointKeys()[candidate];
                    int z = keyZ(key);
                    if (z > maximumZ) break;
                    // Every visited point costs scan budget. Conflict budget is charged only for
                    // candidates that are still live.
                    requireFineScanBudget();
                    if (!support[ordinal][variant].get(candidate)
                            || blocked[ordinal][variant].get(candidate)
                            || exactBlocked[ordinal][variant].get(candidate)) continue;
                    requireFineConflictBudget();
                    var future = futureTemplate.envelope().at(rowXs[row], z);
                    if (!selected.hasMinimumGap(future, 96)) {
                        blocked[ordinal][variant].set(candidate);
                        // availableCount must stay equal to the unblocked support bits. The check
                        // above ensures each candidate is blocked and trailed at most once.
                        availableCount[ordinal][variant]--;
                        blockedTrail.add(encodeBlockedCandidate(ordinal, variant, candidate));
                    }
                }
            }
        }

        /**
         * Returns the first index in [start, end) whose z is at least the given z, or end if there
         * is none.
         */
        private int lowerBoundZ(int start, int end, int z) {
            int low = start;
            int high = end;
            while (low < high) {
                int middle = low + ((high - low) >>> 1);
                if (keyZ(domain.pointKeys()[middle]) < z) low = middle + 1;
                else high = middle;
            }
            return low;
        }

        // Packs ordinal (8 bits), variant (24 bits) and candidate (32 bits) into one trail entry.
        private static long encodeBlockedCandidate(int ordinal, int variant, int candidate) {
            // The ordinal must be below 7 so that it fits the top byte and keeps the packed value
            // non-negative. The variant must fit in 24 bits.
            if (ordinal < 0 || ordinal >= 7 || variant < 0
                    || variant > 0xffffff || candidate < 0) {
                throw new IllegalArgumentException("invalid C3 fine blocked-domain key");
            }
            return ((long) ordinal << 56) | ((long) variant << 32) | (candidate & 0xffffffffL);
        }

        private void requireFineSearchStateBudget() {
            exploredStates++;
            if (exploredStates > maximumSearchStates) {
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:states=" + exploredStates
                        + ";bound=" + maximumSearchStates);
            }
        }

        private void requireFineConflictBudget() {
            conflictChecks++;
            if (conflictChecks > maximumConflictChecks) {
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:conflicts=" + conflictChecks
                        + ";bound=" + maximumConflictChecks);
            }
        }

        private void requireFineScanBudget() {
            scannedPoints++;
            if (scannedPoints > maximumScannedPoints) {
                throw new IllegalStateException(
                        "C3_FINE_PREFIX_PERFORMANCE_BLOCKER:scanned_points="
                        + scannedPoints + ";bound=" + maximumScannedPoints);
            }
        }

        private static int clampWorldCoordinate(long coordinate) {
            // After clamping, toIntExact cannot throw.
            return Math.toIntExact(Math.max(Integer.MIN_VALUE,
                    Math.min(Integer.MAX_VALUE, coordinate)));
        }

        private static long squaredDistance(long key, RegionalSettlementPlan.Point target) {
            long dx = (long) keyX(key) - target.x();
            long dz = (long) keyZ(key) - target.z();
            // Throws ArithmeticException on overflow. This can happen when dx or dz reaches about
            // 2^31.5.
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

        private static long nearestDistance(long key,
                                            LocalPlaceEnvelope.PlacedEnvelope[] placed) {
            // With nothing placed this returns Long.MAX_VALUE for every key, so this ranking level
            // ties.
            long nearest = Long.MAX_VALUE;
            for (var envelope : placed) {
                nearest = Math.min(nearest, envelope.squaredDistanceTo(keyX(key), keyZ(key)));
            }
            return nearest;
        }

        // Picks the coverage cell farthest from all placed envelopes, ties going to the lowest x, then z.
        private RegionalSettlementPlan.Point fineTarget() {
            // The first placement aims at the preferred capital because no envelope exists yet to
            // measure from.
            if (selectedCount == 0) return grid.preferredCapital();
            var placed = selectedEnvelopes();
            // Needs a non-empty coverage list. A bestDistance of -1 lets the first cell replace
            // this placeholder.
            var best = domain.coverageCells().getFirst().point();
            long bestDistance = -1L;
            for (var coverageCell : domain.coverageCells()) {
                var point = coverageCell.point();
                long nearest = Long.MAX_VALUE;
                for (var placedEnvelope : placed) {
                    nearest = Math.min(nearest, placedEnvelope.squaredDistanceTo(point.x(),
                            point.z()));
                }
                // An equal distance replaces the best only when x is smaller, or when x is equal
                // and z is smaller. The pick therefore does not depend on the order of the
                // coverage cells.
                if (nearest <= bestDistance) {
                    if (nearest != bestDistance) continue;
                    if (point.x() > best.x() || point.x() == best.x()
                            && point.z() >= best.z()) continue;
                }
                best = point;
                bestDistance = nearest;
            }
            return best;
        }

        private boolean compatible(int ordinal, int variant, int candidate) {
            long key = domain.pointKeys()[candidate];
            var proposed = variants.get(ordinal).get(variant).envelope()
                    .at(keyX(key), keyZ(key));
            // Selections are indexed by ordinal, so ordinals 0 to selectedCount-1 are the placed
            // ones. A proposal must keep the 96 gap to each of them.
            for (int selectedOrdinal = 0; selectedOrdinal < selectedCount; selectedOrdinal++) {
                int selectedCandidate = selectedCells[selectedOrdinal];
                int selectedVariant = selectedVariants[selectedOrdinal];
                long selectedKey = domain.pointKeys()[selectedCandidate];
                var existing = variants.get(selectedOrdinal).get(selectedVariant).envelope()
                        .at(keyX(selectedKey), keyZ(selectedKey));
                if (!proposed.hasMinimumGap(existing, 96)) return false;
            }
            return true;
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes() {
            var result = new LocalPlaceEnvelope.PlacedEnvelope[selectedCount];
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                long key = domain.pointKeys()[selectedCells[ordinal]];
                result[ordinal] = variants.get(ordinal).get(selectedVariants[ordinal]).envelope()
                        .at(keyX(key), keyZ(key));
            }
            return result;
        }

        List<BroadPlacement> selectedPlacements() {
            var result = new ArrayList<BroadPlacement>(selectedCount);
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                long key = domain.pointKeys()[selectedCells[ordinal]];
                result.add(new BroadPlacement(variants.get(ordinal).get(selectedVariants[ordinal]),
                        new RegionalSettlementPlan.Point(keyX(key), keyZ(key))));
            }
            return List.copyOf(result);
        }

        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult>
                selectedUnaryReceipts() {
            var unaryMask = exactUnaryMask;
            // Requires a mask and all seven ordinals selected. Each receipt is re-evaluated, and
            // any rejection throws.
            if (unaryMask == null || selectedCount < 7) {
                throw new IllegalStateException(
                        "C3 fine prefix lacks exact unary witness authority");
            }
            var result = new ArrayList<GeneratorNativeRegionalGridFactory
                    .ExactLocalPlacementUnaryResult>(7);
            for (int ordinal = 0; ordinal < 7; ordinal++) {
                var template = variants.get(ordinal).get(selectedVariants[ordinal]);
                long key = domain.pointKeys()[selectedCells[ordinal]];
                var receipt = unaryMask.result(grid.zone(), template,
                        new RegionalSettlementPlan.Point(keyX(key), keyZ(key)));
                if (!receipt.accepted()) {
                    throw new IllegalStateException(
                            "selected C3 fine witness lost exact unary validity");
                }
                result.add(receipt);
            }
            return List.copyOf(result);
        }

        BitSet[] selectedSupport() {
            var result = new BitSet[selectedCount];
            for (int ordinal = 0; ordinal < selectedCount; ordinal++) {
                // The clone keeps callers away from search state. Only exactBlocked is removed;
                // local blocks remain.
                result[ordinal] = (BitSet) support[ordinal][selectedVariants[ordinal]].clone();
                result[ordinal].andNot(exactBlocked[ordinal][selectedVariants[ordinal]]);
            }
            return result;
        }

        // Packs variant into the high and candidate into the low 32 bits.
        private static long encodeFineCandidate(int variant, int candidate) {
            // The candidate is masked so that a sign bit cannot spill into the variant half. The
            // decoders below reverse this by shifting and truncating.
            return ((long) variant << 32) | (candidate & 0xffff_ffffL);
        }

        private static int encodedVariant(long encoded) {
            return (int) (encoded >> 32);
        }

        private static int encodedCandidate(long encoded) {
            return (int) encoded;
        }
    }
}
