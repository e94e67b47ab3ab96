package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;
    interface LazyWorkRecorder { void record(); }

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point anchor) {}

    /**
     * Narrows the caller's support set in place to candidates that the proof puts in the same
     * positive component as the signature. The signature must lie in [0, signatureCount), and no
     * bit may sit at or above anchorCount. A bad argument throws before any bit is cleared.
     */
    static void retainCertifiedFineGatewaySupport(
            BitSet support,
            int signatureIndex,
            PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof
    ) {
        Objects.requireNonNull(support, "C3 fine gateway support");
        Objects.requireNonNull(proof, "C3 fine gateway proof");
        if (signatureIndex < 0 || signatureIndex >= proof.signatureCount()
                || support.nextSetBit(proof.anchorCount()) >= 0) {
            throw new IllegalArgumentException("C3 fine gateway support escaped its proof domain");
        }
        // Clearing the current bit while walking is fine because the next search starts at
        // candidate + 1, so no set bit is skipped or visited twice.
        for (int candidate = support.nextSetBit(0);
                candidate >= 0;
                candidate = support.nextSetBit(candidate + 1)) {
            if (!proof.samePositiveComponent(signatureIndex, candidate)) {
                support.clear(candidate);
            }
        }
    }

    static boolean reserveFineGatewayOrdinalPairs(
            int ordinal,
            long addedPairs,
            FineRouteComponentWorkBudget work
    ) {
        // Argument checks run before the null check on work, so a bad ordinal reports
        // IllegalArgumentException even when work is null.
        if (ordinal < 0 || addedPairs < 0L) {
            throw new IllegalArgumentException("invalid C3 fine gateway ordinal work");
        }
        Objects.requireNonNull(work, "C3 fine gateway ordinal work");
        // Each pair costs two units of work, so 5 pairs reserve 10. multiplyExact throws
        // ArithmeticException rather than wrapping.
        long addedWork = Math.multiplyExact(addedPairs, 2L);
        if (work.canRecordAdditional(addedWork)) {
            work.record(addedWork, "translations");
            return true;
        }
        // Required ordinals (below 7) fail hard when over budget; optional ones are only skipped.
        if (ordinal < 7) {
            // The blocker reports the total that was requested, not just the increment. With work
            // 90, 20 added and bound 100, it says work=110. Optional ordinals return false and
            // record nothing.
            throw work.blocker("translations", Math.addExact(work.work(), addedWork));
        }
        return false;
    }

    /**
     * Steps routingStep cells outward from the gateway's template-relative point. For example,
     * point (3,0), step (1,0) and routingStep 2 give (5,0). All arithmetic throws on int overflow.
     */
    private static long fineGatewayPortOffset(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int routingStep
    ) {
        LocalPlaceGateway gateway = Objects.requireNonNull(template, "C3 fine gateway template").gateway();
        return pointKey(
                Math.addExact(
                        gateway.relativePoint().x(),
                        Math.multiplyExact(gateway.outward().stepX(), routingStep)
                ),
                Math.addExact(
                        gateway.relativePoint().z(),
                        Math.multiplyExact(gateway.outward().stepZ(), routingStep)
                )
        );
    }

    /**
     * Returns -1 when the key is absent, not an insertion point. Keys must be strictly ordered by
     * comparePointKeys, the same order requireCanonicalPointKeys enforces, or the search can miss
     * present keys.
     */
    private static int indexOfPointKey(long[] canonicalKeys, long key) {
        int low = 0;
        int high = canonicalKeys.length - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint from overflowing on large indexes.
            int middle = low + ((high - low) >>> 1);
            int compared = comparePointKeys(canonicalKeys[middle], key);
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

    private static void requireCanonicalPointKeys(
            long[] keys,
            String label
    ) {
        for (int index = 1; index < keys.length; index++) {
            // Using >= 0 rejects duplicates as well as descending pairs. Empty and single-key
            // arrays pass.
            if (comparePointKeys(keys[index - 1], keys[index]) >= 0) {
                throw new IllegalArgumentException(label + " are not canonical");
            }
        }
    }

    /**
     * Returns null when there is no surface mask or no required ordinal fails. Only the first
     * min(7, variants.size()) ordinals are checked, and variants whose trader role is NONE are
     * skipped. The evidence reports the first supported variant of the failing ordinal, not every
     * variant.
     */
    static FineFailureEvidence requiredTraderSurfaceFailure(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
            BitSet[][] support,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            int componentRank,
            FineComponent component
    ) {
        if (exactSurfaceMask == null) {
            return null;
        }
        int requiredOrdinals = Math.min(7, variants.size());
        for (int ordinal = 0; ordinal < requiredOrdinals; ordinal++) {
            long totalSupport = 0L;
            long totalClear = 0L;
            int firstSupportedVariant = -1;
            SurfacePartitionEvidence firstSupportedSurface = null;
            for (int variant = 0; variant < variants.get(ordinal).size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        variants.get(ordinal).get(variant);
                if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                    continue;
                }
                // retainClear gets a copy, so support[ordinal][variant] stays unchanged whatever
                // the call does to its argument.
                BitSet candidates = (BitSet) support[ordinal][variant].clone();
                SurfacePartitionEvidence surface =
                        exactSurfaceMask.retainClear(
                                template.envelope(),
                                domain.pointKeys(),
                                candidates
                        );
                totalSupport = Math.addExact(totalSupport, surface.supportCandidates());
                totalClear = Math.addExact(totalClear, surface.clearCandidates());
                if (surface.supportCandidates() > 0L && firstSupportedSurface == null) {
                    firstSupportedVariant = variant;
                    firstSupportedSurface = surface;
                }
            }
            // This stage fails only when trader variants had support but none of it was clear.
            // Zero support across all trader variants does not count as a failure here.
            if (totalSupport > 0L && totalClear == 0L) {
                SurfacePartitionEvidence reported =
                        Objects.requireNonNull(firstSupportedSurface, "first supported C3 surface variant");
                return new FineFailureEvidence(
                        FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY,
                        componentRank,
                        component.componentId(),
                        domain.pointKeys().length,
                        domain.coverageCells().size(),
                        ordinal,
                        firstSupportedVariant,
                        reported.supportCandidates(),
                        reported.clearCandidates(),
                        0L,
                        reported
                );
            }
        }
        return null;
    }

    record FineRawDomain(
            long[] pointKeys,
            int[] surfaceYs,
            int[] parentIndexes,
            BitSet hamletSupported,
            BitSet[] hamletSupportedBySignature
    ) {
        FineRawDomain {
            Objects.requireNonNull(pointKeys, "C3 raw fine points");
            Objects.requireNonNull(surfaceYs, "C3 raw fine surfaces");
            Objects.requireNonNull(parentIndexes, "C3 raw fine owners");
            Objects.requireNonNull(hamletSupported, "C3 raw fine Hamlet support");
            Objects.requireNonNull(
                    hamletSupportedBySignature,
                    "C3 raw fine Hamlet signature support"
            );
            // The three arrays are parallel and hold at most 1286400 points. There must be between
            // 1 and 480 signature sets, and no aggregate support bit may lie outside the point
            // range.
            if (pointKeys.length != surfaceYs.length
                    || pointKeys.length != parentIndexes.length
                    || pointKeys.length > 1286400
                    || hamletSupported.nextSetBit(pointKeys.length) >= 0
                    || hamletSupportedBySignature.length < 1
                    || hamletSupportedBySignature.length > 80 * 6) {
                throw new IllegalArgumentException("invalid C3 raw fine domain");
            }
            // The constructor copies every array and BitSet, so later changes to the caller's
            // inputs do not reach this record.
            pointKeys = Arrays.copyOf(pointKeys, pointKeys.length);
            surfaceYs = Arrays.copyOf(surfaceYs, surfaceYs.length);
            parentIndexes = Arrays.copyOf(parentIndexes, parentIndexes.length);
            hamletSupported = (BitSet) hamletSupported.clone();
            BitSet union = new BitSet(pointKeys.length);
            hamletSupportedBySignature =
                    Arrays.copyOf(hamletSupportedBySignature, hamletSupportedBySignature.length);
            for (int signature = 0; signature < hamletSupportedBySignature.length; signature++) {
                BitSet support = Objects.requireNonNull(
                        hamletSupportedBySignature[signature],
                        "C3 raw fine Hamlet signature support"
                );
                if (support.nextSetBit(pointKeys.length) >= 0) {
                    throw new IllegalArgumentException("C3 raw fine Hamlet signature escaped its domain");
                }
                support = (BitSet) support.clone();
                hamletSupportedBySignature[signature] = support;
                union.or(support);
            }
            // BitSet.equals compares only set bits, so a difference in capacity does not matter.
            // The aggregate must be exactly the union of the per-signature sets.
            if (!union.equals(hamletSupported)) {
                throw new IllegalArgumentException("C3 raw fine Hamlet signature union drifted");
            }
        }

        public BitSet hamletSupported() {
            return (BitSet) hamletSupported.clone();
        }

        public BitSet[] hamletSupportedBySignature() {
            BitSet[] result = new BitSet[hamletSupportedBySignature.length];
            for (int signature = 0; signature < result.length; signature++) {
                result[signature] = (BitSet) hamletSupportedBySignature[signature].clone();
            }
            return result;
        }

        /**
         * This goes back through the canonical constructor, so retained must equal the union of
         * retainedBySignature or construction throws.
         */
        private FineRawDomain withHamletGatewayWitnesses(
                BitSet retained,
                BitSet[] retainedBySignature
        ) {
            return new FineRawDomain(
                    pointKeys,
                    surfaceYs,
                    parentIndexes,
                    retained,
                    retainedBySignature
            );
        }
    }

    /**
     * Bounded work counter for fine support computation; exceeding the bound
     * throws a tagged performance-blocker failure.
     */
    static final class FineSupportWorkBudget implements LazyWorkRecorder {
        private final long maximumWork;
        private long work;

        FineSupportWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine support work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        @Override
        public void record() {
            record(1L);
        }

        void record(long additional) {
            if (additional < 0L) {
                throw new IllegalArgumentException("C3 fine support work is negative");
            }
            // Comparing against the remaining headroom avoids overflowing work + additional. Work
            // can reach the bound exactly, and a rejected call leaves work unchanged.
            if (additional > maximumWork - work) {
                throw new IllegalStateException(
                        "C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:work=" + Math.addExact(work, additional)
                                + ";bound=" + maximumWork
                );
            }
            work = Math.addExact(work, additional);
        }

        long work() {
            return work;
        }

        static boolean isPerformanceBlocker(IllegalStateException failure) {
            Objects.requireNonNull(failure, "C3 fine support failure");
            return failure.getMessage() != null
                    && failure.getMessage().startsWith("C3_FINE_SUPPORT_PERFORMANCE_BLOCKER:");
        }

        /**
         * Only optional ordinals (7 and above) may be cut short by the work bound.
         */
        static boolean truncatesOptionalOrdinal(int ordinal, IllegalStateException failure) {
            // Any other IllegalStateException, or a blocker on a required ordinal, is not treated
            // as truncation.
            return ordinal >= 7 && isPerformanceBlocker(failure);
        }
    }

    /**
     * Bounded work counter for fine route-component checks; exceeding the
     * bound yields a tagged performance-blocker failure naming the phase.
     */
    static final class FineRouteComponentWorkBudget {
        private final long maximumWork;
        private long work;

        FineRouteComponentWorkBudget(long maximumWork) {
            if (maximumWork < 1L) {
                throw new IllegalArgumentException("C3 fine route-component work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        void requireAdditional(long additional, String phase) {
            if (additional < 0L) {
                throw new IllegalArgumentException("C3 fine route-component work is negative");
            }
            if (additional > maximumWork - work) {
                throw blocker(phase, Math.addExact(work, additional));
            }
        }

        /**
         * Unlike requireAdditional, a negative amount returns false here instead of throwing.
         */
        boolean canRecordAdditional(long additional) {
            if (additional < 0L) {
                return false;
            }
            return additional <= maximumWork - work;
        }

        void record(String phase) {
            record(1L, phase);
        }

        void record(long additional, String phase) {
            requireAdditional(additional, phase);
            work = Math.addExact(work, additional);
        }

        long work() {
            return work;
        }

        /**
         * This only builds the exception; callers decide whether to throw it. Its prefix differs
         * from the fine-support tag, so FineSupportWorkBudget.isPerformanceBlocker does not match
         * it.
         */
        IllegalStateException blocker(String phase, long requestedWork) {
            return new IllegalStateException(
                    "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase="
                            + (phase == null || phase.isBlank() ? "unknown" : phase)
                            + ";work=" + requestedWork
                            + ";bound=" + maximumWork
            );
        }
    }

    record FineComponent(
            int componentId,
            int[] rawIndexes,
            int coverageOwnerCount,
            long nearestPreferredSquared,
            long firstPointKey
    ) {
        FineComponent {
            Objects.requireNonNull(rawIndexes, "C3 fine component indexes");
            // A component needs a positive id, at least 7 raw points and at least 7 coverage
            // owners. Coverage owners may not exceed 5025.
            if (componentId <= 0
                    || rawIndexes.length < 7
                    || rawIndexes.length > 1286400
                    || coverageOwnerCount < 7
                    || coverageOwnerCount > 5025
                    || nearestPreferredSquared < 0L) {
                throw new IllegalArgumentException("invalid C3 fine component");
            }
            rawIndexes = Arrays.copyOf(rawIndexes, rawIndexes.length);
        }
    }

    record FineComponentDomain(
            long[] pointKeys,
            int[] surfaceYs,
            int[] ownerCoverageIndexes,
            List<DynamicRegionalPlanner.UsableCell> coverageCells
    ) {
        /**
         * Coverage cells are ordered by ascending parent index, not by first appearance. For
         * example, used parents {4, 9} give coverage [cell 4, cell 9], and a point whose parent is
         * 9 gets owner 1.
         */
        private static FineComponentDomain create(
                FineRawDomain raw,
                int[] rawIndexes,
                List<DynamicRegionalPlanner.UsableCell> parentCells
        ) {
            BitSet usedParents = new BitSet(parentCells.size());
            // Every parent index in raw must be a valid index into parentCells, or this throws
            // IndexOutOfBoundsException.
            for (int rawIndex : rawIndexes) {
                usedParents.set(raw.parentIndexes()[rawIndex]);
            }
            ArrayList<DynamicRegionalPlanner.UsableCell> coverage =
                    new ArrayList<>(usedParents.cardinality());
            int[] coverageIndexByParent = new int[parentCells.size()];
            Arrays.fill(coverageIndexByParent, -1);
            for (int parent = usedParents.nextSetBit(0);
                    parent >= 0;
                    parent = usedParents.nextSetBit(parent + 1)) {
                coverageIndexByParent[parent] = coverage.size();
                coverage.add(parentCells.get(parent));
            }
            long[] keys = new long[rawIndexes.length];
            int[] ys = new int[rawIndexes.length];
            int[] owners = new int[rawIndexes.length];
            for (int index = 0; index < rawIndexes.length; index++) {
                int rawIndex = rawIndexes[index];
                keys[index] = raw.pointKeys()[rawIndex];
                ys[index] = raw.surfaceYs()[rawIndex];
                owners[index] = coverageIndexByParent[raw.parentIndexes()[rawIndex]];
            }
            return new FineComponentDomain(
                    keys,
                    ys,
                    owners,
                    List.copyOf(coverage)
            );
        }
    }

    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts
    ) {
        FineBroadResult {
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // Exactly seven unary receipts are required, and each must be accepted. List.copyOf
            // also rejects null lists and null elements.
            if (unaryReceipts.size() != 7
                    || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException(
                        "C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    record FineFailureEvidence(
            FineFailureStage stage,
            int componentRank,
            int componentId,
            int componentCandidates,
            int coverageOwners,
            int ordinal,
            int variantOrdinal,
            long supportCandidates,
            long clearCandidates,
            long spatialStates,
            SurfacePartitionEvidence surface,
            FineFailureSummary summary
    ) {
        FineFailureEvidence {
            Objects.requireNonNull(stage, "C3 fine failure stage");
            // A null surface or summary becomes its empty form, so detail() never has to test
            // either for null.
            surface = surface == null ? SurfacePartitionEvidence.empty() : surface;
            summary = summary == null ? FineFailureSummary.empty() : summary;
            // -1 is the lowest value allowed for rank, id, ordinal and variant. Ordinal stays
            // below 15, which is 7 + 8, and clear candidates may never exceed support candidates.
            if (componentRank < -1
                    || componentId < -1
                    || componentCandidates < 0
                    || coverageOwners < 0
                    || ordinal < -1
                    || ordinal >= 7 + 8
                    || variantOrdinal < -1
                    || supportCandidates < 0L
                    || clearCandidates < 0L
                    || clearCandidates > supportCandidates
                    || spatialStates < 0L) {
                throw new IllegalArgumentException("invalid C3 fine failure evidence");
            }
        }

        FineFailureEvidence(
                FineFailureStage stage,
                int componentRank,
                int componentId,
                int componentCandidates,
                int coverageOwners,
                int ordinal,
                int variantOrdinal,
                long supportCandidates,
                long clearCandidates,
                long spatialStates,
                SurfacePartitionEvidence surface
        ) {
            this(
                    stage,
                    componentRank,
                    componentId,
                    componentCandidates,
                    coverageOwners,
                    ordinal,
                    variantOrdinal,
                    supportCandidates,
                    clearCandidates,
                    spatialStates,
                    surface,
                    FineFailureSummary.empty()
            );
        }

        String detail(MacroZone zone) {
            Objects.requireNonNull(zone, "C3 fine failure zone");
            String code = switch (stage) {
                case AUTHORITY_MISSING -> "C3_FINE_COMPONENT_AUTHORITY_MISSING";
                case RAW_DOMAIN_INSUFFICIENT -> "C3_FINE_RAW_DOMAIN_INSUFFICIENT";
                case COMPONENT_PROOF_MISSING -> "C3_FINE_COMPONENT_PROOF_MISSING";
                case COVERAGE_INSUFFICIENT -> "C3_FINE_COVERAGE_INSUFFICIENT";
                case REQUIRED_SUPPORT_EMPTY -> "C3_FINE_REQUIRED_SUPPORT_EMPTY";
                // The code says EXHAUSTED while the stage name says EMPTY, and both appear in the
                // message.
                case REQUIRED_TRADER_SURFACE_EMPTY -> "C3_FINE_REQUIRED_TRADER_SURFACE_EXHAUSTED";
                case MINIMUM_SPATIAL_PREFIX_MISSING -> "C3_FINE_MINIMUM_SPATIAL_PREFIX_MISSING";
            };
            StringBuilder detail = new StringBuilder(code)
                    .append(":zone=").append(zone.serializedName())
                    .append(";stage=").append(stage.name())
                    .append(";component_rank=").append(componentRank)
                    .append(";component_id=").append(componentId)
                    .append(";component_candidates=").append(componentCandidates)
                    .append(";coverage_owners=").append(coverageOwners)
                    .append(";ordinal=").append(ordinal)
                    .append(";variant=").append(variantOrdinal)
                    .append(";support=").append(supportCandidates)
                    .append(";clear=").append(clearCandidates)
                    .append(";spatial_states=").append(spatialStates)
                    .append(";dry_core_water=").append(surface.dryCoreWaterCandidates())
                    .append(";envelope_lava=").append(surface.envelopeLavaCandidates())
                    .append(";envelope_ocean=").append(surface.envelopeOceanCandidates());
            // The first blocked coordinate is appended only when the surface recorded a blocked
            // witness.
            if (surface.hasBlockedWitness()) {
                detail.append(";first_blocked=")
                        .append(C3LocalPlaceCatalog.keyX(surface.firstBlockedKey()))
                        .append(',')
                        .append(C3LocalPlaceCatalog.keyZ(surface.firstBlockedKey()));
            }
            summary.appendDetail(detail);
            return detail.toString();
        }

        /**
         * This rebuilds through the canonical constructor, so the replacement summary gets the
         * same validation and null defaulting.
         */
        private FineFailureEvidence withSummary(FineFailureSummary replacement) {
            return new FineFailureEvidence(
                    stage,
                    componentRank,
                    componentId,
                    componentCandidates,
                    coverageOwners,
                    ordinal,
                    variantOrdinal,
                    supportCandidates,
                    clearCandidates,
                    spatialStates,
                    surface,
                    replacement
            );
        }
    }

}
