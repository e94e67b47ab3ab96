package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;

    private record FineBroadResult(
        List<BroadPlacement> selected,
        FineCandidateAuthority authority,
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts
    ) {
        FineBroadResult {
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // Exactly seven receipts are required, the size of the minimum prefix, and every one
            // must be accepted.
            if (unaryReceipts.size() != 7
                || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException("C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    /**
     * Declaration order sets the ordinals that index the accumulator's counts and the order of the
     * detail output.
     */
    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    record FineFailureSummary(
        int componentsAttempted,
        int authorityMissing,
        int rawDomainInsufficient,
        int componentProofMissing,
        int coverageInsufficient,
        int requiredSupportEmpty,
        int requiredTraderSurfaceEmpty,
        int minimumSpatialPrefixMissing
    ) {
        private static final FineFailureSummary EMPTY =
            new FineFailureSummary(0, 0, 0, 0, 0, 0, 0, 0);

        FineFailureSummary {
            if (componentsAttempted < 0
                || authorityMissing < 0
                || rawDomainInsufficient < 0
                || componentProofMissing < 0
                || coverageInsufficient < 0
                || requiredSupportEmpty < 0
                || requiredTraderSurfaceEmpty < 0
                || minimumSpatialPrefixMissing < 0) {
                throw new IllegalArgumentException("invalid C3 fine failure summary");
            }
            // addExact throws ArithmeticException on overflow instead of wrapping. The stage
            // counts must add up to componentsAttempted, since the accumulator counts each
            // attempted component under exactly one stage.
            int total = Math.addExact(
                Math.addExact(
                    Math.addExact(authorityMissing, rawDomainInsufficient),
                    Math.addExact(componentProofMissing, coverageInsufficient)
                ),
                Math.addExact(
                    Math.addExact(requiredSupportEmpty, requiredTraderSurfaceEmpty),
                    minimumSpatialPrefixMissing
                )
            );
            if (componentsAttempted != total) {
                throw new IllegalArgumentException("invalid C3 fine failure summary");
            }
        }

        private static FineFailureSummary empty() {
            return EMPTY;
        }

        /**
         * The switch has no default, so a new stage without a case here fails to compile.
         */
        int count(FineFailureStage stage) {
            Objects.requireNonNull(stage, "C3 fine failure summary stage");
            return switch (stage) {
                case AUTHORITY_MISSING -> authorityMissing;
                case RAW_DOMAIN_INSUFFICIENT -> rawDomainInsufficient;
                case COMPONENT_PROOF_MISSING -> componentProofMissing;
                case COVERAGE_INSUFFICIENT -> coverageInsufficient;
                case REQUIRED_SUPPORT_EMPTY -> requiredSupportEmpty;
                case REQUIRED_TRADER_SURFACE_EMPTY -> requiredTraderSurfaceEmpty;
                case MINIMUM_SPATIAL_PREFIX_MISSING -> minimumSpatialPrefixMissing;
            };
        }

        /**
         * Writes nothing when no component was attempted. Otherwise all seven stages follow enum
         * declaration order, for example
         * ";components_attempted=2;stage_counts=AUTHORITY_MISSING=1,RAW_DOMAIN_INSUFFICIENT=0,...".
         */
        private void appendDetail(StringBuilder detail) {
            if (componentsAttempted == 0) {
                return;
            }
            detail.append(";components_attempted=")
                .append(componentsAttempted)
                .append(";stage_counts=");
            FineFailureStage[] stages = FineFailureStage.values();
            for (int index = 0; index < stages.length; ++index) {
                if (index != 0) {
                    detail.append(',');
                }
                FineFailureStage stage = stages[index];
                detail.append(stage.name()).append('=').append(count(stage));
            }
        }
    }

    /**
     * Keeps the first recorded failure as the reported evidence and counts every failure by stage.
     * stageCounts is indexed by enum ordinal, so a new FineFailureStage also needs a field in
     * FineFailureSummary and a case in count.
     */
    static final class FineFailureAccumulator {
        private final int[] stageCounts = new int[FineFailureStage.values().length];
        private FineFailureEvidence primary;
        private int componentsAttempted;

        void record(FineFailureEvidence failure) {
            Objects.requireNonNull(failure, "C3 fine component failure");
            if (primary == null) {
                primary = failure;
            }
            componentsAttempted = Math.addExact(componentsAttempted, 1);
            int ordinal = failure.stage().ordinal();
            stageCounts[ordinal] = Math.addExact(stageCounts[ordinal], 1);
        }

        boolean isEmpty() {
            return primary == null;
        }

        FineFailureEvidence primaryEvidence() {
            if (primary == null) {
                throw new IllegalStateException("C3 fine failure summary is empty");
            }
            // The summary constructor checks again that the stage counts add up to
            // componentsAttempted.
            return primary.withSummary(new FineFailureSummary(
                componentsAttempted,
                stageCounts[FineFailureStage.AUTHORITY_MISSING.ordinal()],
                stageCounts[FineFailureStage.RAW_DOMAIN_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.COMPONENT_PROOF_MISSING.ordinal()],
                stageCounts[FineFailureStage.COVERAGE_INSUFFICIENT.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_SUPPORT_EMPTY.ordinal()],
                stageCounts[FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY.ordinal()],
                stageCounts[FineFailureStage.MINIMUM_SPATIAL_PREFIX_MISSING.ordinal()]
            ));
        }
    }

    /**
     * Both failures must be at REQUIRED_TRADER_SURFACE_EMPTY, and current may be null. The earlier
     * failure is kept; the candidate only fills an empty slot.
     */
    static FineFailureEvidence retainFirstFineSurfaceFailure(
        FineFailureEvidence current,
        FineFailureEvidence candidate
    ) {
        Objects.requireNonNull(candidate, "C3 fine surface failure");
        if (candidate.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY
            || current != null && current.stage() != FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY) {
            throw new IllegalArgumentException("invalid C3 fine surface failure stage");
        }
        return current == null ? candidate : current;
    }

    private record FineSelectionAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineSelectionAttempt {
            // This parses as (result == null) == (failure == null), so exactly one of result and
            // failure must be present.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    private record FineRefinementAttempt(FineBroadResult result, FineFailureEvidence failure) {
        private FineRefinementAttempt {
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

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
        /**
         * Slots are indexed by ordinal and hold -1 while empty; selectedCount gives how many
         * leading slots are filled.
         */
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        private final long maximumSearchStates;
        private final long maximumConflictChecks;
        private final long maximumRankWork;
        private final long maximumScannedPoints;
        private final ExactTraderSurfaceMask exactSurfaceMask;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final BitSet rankedDistanceCandidates = new BitSet();
        private long[] rankedTargetDistances;
        private long[] rankedNearestDistances;
        private int selectedCount;
        private long exploredStates;
        private long conflictChecks;
        private long rankWork;
        private long scannedPoints;
        private int exactBackjumpOrdinal = -1;

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain
        ) {
            // The defaults are 2,000,000 search states, 50,000,000 conflict checks, 20,000,000
            // rank work and 50,000,000 scanned points, with both exact masks off.
            this(
                grid,
                variants,
                support,
                domain,
                2000000L,
                50000000L,
                20000000L,
                50000000L,
                null,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                2000000L,
                50000000L,
                20000000L,
                50000000L,
                exactSurfaceMask,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                2000000L,
                50000000L,
                20000000L,
                50000000L,
                exactSurfaceMask,
                exactUnaryMask
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                maximumSearchStates,
                maximumConflictChecks,
                20000000L,
                50000000L,
                null,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                maximumSearchStates,
                maximumConflictChecks,
                maximumRankWork,
                50000000L,
                null,
                null
            );
        }

        FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork,
            long maximumScannedPoints
        ) {
            this(
                grid,
                variants,
                support,
                domain,
                maximumSearchStates,
                maximumConflictChecks,
                maximumRankWork,
                maximumScannedPoints,
                null,
                null
            );
        }

        /**
         * Every work bound must be at least 1. A null surface or unary mask turns that exact check
         * off.
         */
        private FinePrefixSearch(
            DynamicRegionalPlanner.ZoneGrid grid,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            long maximumSearchStates,
            long maximumConflictChecks,
            long maximumRankWork,
            long maximumScannedPoints,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this.grid = Objects.requireNonNull(grid, "C3 fine prefix grid");
            this.variants = Objects.requireNonNull(variants, "C3 fine prefix variants");
            this.support = Objects.requireNonNull(support, "C3 fine prefix support");
            this.domain = Objects.requireNonNull(domain, "C3 fine prefix domain");
            if (maximumSearchStates < 1L
                || maximumConflictChecks < 1L
                || maximumRankWork < 1L
                || maximumScannedPoints < 1L) {
                throw new IllegalArgumentException("C3 fine prefix work bounds must be positive");
            }
            this.maximumSearchStates = maximumSearchStates;
            this.maximumConflictChecks = maximumConflictChecks;
            this.maximumRankWork = maximumRankWork;
            this.maximumScannedPoints = maximumScannedPoints;
            this.exactSurfaceMask = exactSurfaceMask;
            this.exactUnaryMask = exactUnaryMask;
            // Only the minimum prefix ordinals track blocked points and available counts.
            this.blocked = new BitSet[7][];
            this.exactBlocked = new BitSet[support.length][];
            this.availableCount = new int[7][];
            // exactBlocked covers every ordinal in support. availableCount starts at each
            // variant's support cardinality and changes as points are blocked and restored.
            for (int ordinal = 0; ordinal < support.length; ++ordinal) {
                exactBlocked[ordinal] = new BitSet[support[ordinal].length];
                if (ordinal < blocked.length) {
                    blocked[ordinal] = new BitSet[support[ordinal].length];
                    availableCount[ordinal] = new int[support[ordinal].length];
                }
                for (int variant = 0; variant < support[ordinal].length; ++variant) {
                    // Bits are indexed by position in domain.pointKeys(); the constructor size is
                    // only a capacity hint.
                    exactBlocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                    if (ordinal < blocked.length) {
                        blocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                        availableCount[ordinal][variant] = support[ordinal][variant].cardinality();
                    }
                }
            }
            // Index the point keys by runs of equal x; rowStarts ends with a sentinel.
            IntArrayList xs = new IntArrayList();
            IntArrayList starts = new IntArrayList();
            int previousX = Integer.MIN_VALUE;
            // A row is a run of adjacent keys with the same x; equal x values that are not
            // adjacent start separate rows. Example: x values 3, 3, 5 give rowXs [3, 5] and
            // rowStarts [0, 2, 3], so row i spans rowStarts[i] to rowStarts[i + 1] - 1.
            for (int candidate = 0; candidate < domain.pointKeys().length; ++candidate) {
                int x = C3LocalPlaceCatalog.keyX(domain.pointKeys()[candidate]);
                // candidate == 0 starts the first row even when its x equals the Integer.MIN_VALUE
                // seed.
                if (candidate == 0 || x != previousX) {
                    xs.add(x);
                    starts.add(candidate);
                    previousX = x;
                }
            }
            starts.add(domain.pointKeys().length);
            this.rowXs = xs.toIntArray();
            this.rowStarts = starts.toIntArray();
            Arrays.fill(selectedCells, -1);
            Arrays.fill(selectedVariants, -1);
        }

        boolean completeMinimum() {
            return completeOrdinal(0);
        }

        private boolean completeOrdinal(int ordinal) {
            // All seven minimum ordinals are placed. The exact unary check runs only on the full
            // proposal, and a rejection names the first failing ordinal as the backjump target.
            if (ordinal == 7) {
                selectedCount = ordinal;
                exactBackjumpOrdinal = firstRejectedExactUnaryOrdinal();
                if (exactBackjumpOrdinal >= 0) {
                    return false;
                }
                return true;
            }
            // The ranked array is built once per frame and walked in order; the first candidate
            // whose subtree completes wins.
            long[] ranked = rankedCandidates(ordinal, true);
            for (long encoded : ranked) {
                // This runs once for each candidate tried, before any check on it.
                requireFineSearchStateBudget();
                int variant = encodedVariant(encoded);
                int candidate = encodedCandidate(encoded);
                if (!compatible(ordinal, variant, candidate)
                    || !exactSurfaceClear(ordinal, variant, candidate)) {
                    continue;
                }
                selectedVariants[ordinal] = variant;
                selectedCells[ordinal] = candidate;
                selectedCount = ordinal + 1;
                // Everything pushed to the trail after this size belongs to this choice, and
                // restoreBlockedDomains(checkpoint) pops exactly those entries.
                int checkpoint = blockedTrail.size();
                // False means some later minimum ordinal has no variant with an available point,
                // so this choice is dropped without recursing. Blocks added before that early
                // false are still on the trail and are undone from the checkpoint below.
                boolean futurePossible = blockFutureDomains(ordinal, variant, candidate);
                if (futurePossible && completeOrdinal(ordinal + 1)) {
                    return true;
                }
                restoreBlockedDomains(checkpoint);
                selectedVariants[ordinal] = -1;
                selectedCells[ordinal] = -1;
                selectedCount = ordinal;
                // Unwind until the ordinal rejected by the exact unary check is reached.
                if (exactBackjumpOrdinal >= 0) {
                    if (exactBackjumpOrdinal < ordinal) {
                        return false;
                    }
                    // A deeper frame would already have consumed a target above this ordinal, so
                    // reaching this point means the unwind went past its target.
                    if (exactBackjumpOrdinal != ordinal) {
                        throw new IllegalStateException("C3 fine exact backjump skipped its target ordinal");
                    }
                    exactBackjumpOrdinal = -1;
                }
            }
            return false;
        }

        /**
         * Checks the seven selected placements in ordinal order, reports the lowest rejected one
         * and marks it exactly blocked. Without a unary mask every proposal is accepted and the
         * result is -1.
         */
        private int firstRejectedExactUnaryOrdinal() {
            if (exactUnaryMask == null) {
                return -1;
            }
            for (int ordinal = 0; ordinal < 7; ++ordinal) {
                int variant = selectedVariants[ordinal];
                int candidate = selectedCells[ordinal];
                // This is only called with all seven ordinals filled, so an empty slot here breaks
                // that rule.
                if (variant < 0 || candidate < 0) {
                    throw new IllegalStateException("C3 fine terminal unary received a partial proposal");
                }
                var template = variants.get(ordinal).get(variant);
                long key = domain.pointKeys()[candidate];
                var result = exactUnaryMask.result(
                    grid.zone(),
                    template,
                    new RegionalSettlementPlan.Point(
                        C3LocalPlaceCatalog.keyX(key),
                        C3LocalPlaceCatalog.keyZ(key)
                    )
                );
                if (!result.accepted()) {
                    recordExactBlock(ordinal, variant, candidate);
                    return ordinal;
                }
            }
            return -1;
        }

        /**
         * Only the minimum prefix is forward checked. Ordinals from 7 up are never blocked here;
         * extendMaximum handles them greedily.
         */
        private boolean blockFutureDomains(int selectedOrdinal, int selectedVariant, int selectedCandidate) {
            long selectedKey = domain.pointKeys()[selectedCandidate];
            LocalPlaceEnvelope.PlacedEnvelope placed = variants.get(selectedOrdinal).get(selectedVariant).envelope()
                .at(keyX(selectedKey), keyZ(selectedKey));
            for (int ordinal = selectedOrdinal + 1; ordinal < 7; ++ordinal) {
                boolean any = false;
                for (int variant = 0; variant < support[ordinal].length; ++variant) {
                    blockLocalConflicts(placed, ordinal, variant, variants.get(ordinal).get(variant));
                    any |= availableCount[ordinal][variant] > 0;
                }
                if (!any) {
                    return false;
                }
            }
            return true;
        }

        private void restoreBlockedDomains(int checkpoint) {
            // Entries are popped newest first, so nested choices are undone in the reverse order
            // of their blocking.
            while (blockedTrail.size() > checkpoint) {
                // Trail entries pack ordinal (top 8 bits), variant (next 24 bits) and candidate (low 32 bits).
                long encoded = blockedTrail.removeLong(blockedTrail.size() - 1);
                // Example: ordinal 2, variant 5, candidate 9 is stored as (2L << 56) | (5L << 32)
                // | 9. The 24-bit mask limits variants to 16,777,215.
                int ordinal = (int) (encoded >>> 56);
                int variant = (int) (encoded >>> 32) & 0xffffff;
                int candidate = (int) encoded;
                // The trail and the blocked bits must stay in step. A trail entry whose bit is
                // already clear is treated as a fatal state.
                if (!blocked[ordinal][variant].get(candidate)) {
                    throw new IllegalStateException("C3 fine prefix trail lost a blocked point");
                }
                blocked[ordinal][variant].clear(candidate);
                ++availableCount[ordinal][variant];
            }
        }

        /**
         * Each ordinal past the minimum prefix takes the first compatible, surface-clear candidate
         * in ranked order, with no backtracking. Extension stops at the first ordinal without a
         * candidate or when rankedCandidates returns null, and selectedCount is left at the prefix
         * length reached.
         */
        void extendMaximum() {
            for (int ordinal = 7; ordinal < variants.size(); ++ordinal) {
                boolean found = false;
                long[] ranked = rankedCandidates(ordinal, false);
                if (ranked == null) {
                    break;
                }
                for (long encoded : ranked) {
                    int variant = encodedVariant(encoded);
                    int candidate = encodedCandidate(encoded);
                    if (compatible(ordinal, variant, candidate)) {
                        try {
                            if (!exactSurfaceClear(ordinal, variant, candidate)) {
                                continue;
                            }
                        } catch (IllegalStateException blocker) {
                            if (exactSurfaceMask == null
                                || !ExactTraderSurfaceMask.isPerformanceBlocker(blocker)) {
                                throw blocker;
                            }
                            return;
                        }
                        selectedVariants[ordinal] = variant;
                        selectedCells[ordinal] = candidate;
                        selectedCount = ordinal + 1;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return;
                }
            }
        }

        private boolean exactSurfaceClear(int ordinal, int variant, int candidate) {
            var template = variants.get(ordinal).get(variant);
            long key = domain.pointKeys()[candidate];
            var anchor = new RegionalSettlementPlan.Point(
                C3LocalPlaceCatalog.keyX(key),
                C3LocalPlaceCatalog.keyZ(key)
            );
            // Minimum prefix ordinals are checked by the terminal unary mask instead.
            if (ordinal < 7 && exactUnaryMask != null) {
                return true;
            }
            // Only templates with a trader role are checked against the surface mask. A rejected
            // anchor is recorded as an exact block so that it no longer counts as available.
            if (exactSurfaceMask != null
                && template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE) {
                boolean clear = exactSurfaceMask.clear(template.envelope(), anchor);
                if (!clear) {
                    recordExactBlock(ordinal, variant, candidate);
                }
                return clear;
            }
            return true;
        }

        /**
         * Exact blocks never go on blockedTrail, so backtracking does not undo them. A point
         * rejected once by an exact mask stays rejected for the rest of the search. A repeated
         * call for the same point is ignored, so availableCount drops only once.
         */
        private void recordExactBlock(int ordinal, int variant, int candidate) {
            if (exactBlocked[ordinal][variant].get(candidate)) {
                return;
            }
            exactBlocked[ordinal][variant].set(candidate);
            // availableCount has rows only for the seven minimum ordinals; later ordinals keep
            // just the bit.
            if (ordinal < availableCount.length) {
                --availableCount[ordinal][variant];
            }
        }

        int selectedCount() {
            return selectedCount;
        }

        long rankWork() {
            return rankWork;
        }

        long scannedPoints() {
            return scannedPoints;
        }

        long exploredStates() {
            return exploredStates;
        }
    }

}
