package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    private enum BroadStencilMode { ORDINARY, SUPPORT_REQUIRED }

    private record FineSelectionAttempt(
            FineBroadResult result,
            C3LocalPlaceCatalog.FineFailureEvidence failure
    ) {
        private FineSelectionAttempt {
            // Exactly one of result and failure must be set: both null or both present is
            // rejected.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    private record FineRefinementAttempt(
            FineBroadResult result,
            C3LocalPlaceCatalog.FineFailureEvidence failure
    ) {
        /**
         * Same rule as the selection attempt: exactly one of result and failure is non-null.
         */
        private FineRefinementAttempt {
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    /**
     * Tries the fine refinement at 16-block spacing and returns exactly one of a result or a
     * failure. A routing grid without primitive component authority, a null unary mask, or a
     * missing unary preflight authority yields AUTHORITY_MISSING rather than an exception. A
     * parent grid that is not 256 blocks or has too many parents throws.
     */
    private static FineRefinementAttempt refineMinimumPrefixAtSixteenBlocks(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<C3LocalPlaceCatalog.CoarseStencil>> scheduledStencils,
            boolean[] authoredVariantsLoaded,
            int stencilStep,
            int routingStep,
            C3LocalPlaceCatalog.ExactTraderSurfaceMask exactSurfaceMask,
            C3LocalPlaceCatalog.ExactLocalPlacementUnaryMask exactUnaryMask,
            boolean extendMaximum
    ) {
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitiveAuthority)) {
            return new FineRefinementAttempt(
                    null,
                    new C3LocalPlaceCatalog.FineFailureEvidence(
                            C3LocalPlaceCatalog.FineFailureStage.AUTHORITY_MISSING,
                            -1,
                            -1,
                            0,
                            0,
                            -1,
                            -1,
                            0L,
                            0L,
                            0L,
                            null
                    )
            );
        } else if (exactUnaryMask == null
                || !primitiveAuthority.hasExactLocalPlacementUnaryPreflightAuthority()) {
            return new FineRefinementAttempt(
                    null,
                    new C3LocalPlaceCatalog.FineFailureEvidence(
                            C3LocalPlaceCatalog.FineFailureStage.AUTHORITY_MISSING,
                            -1,
                            -1,
                            0,
                            0,
                            -1,
                            -1,
                            0L,
                            0L,
                            0L,
                            null
                    )
            );
        } else {
            if (grid.gridStepBlocks() != 256) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_REFINEMENT_REQUIRES_256_GRID:step=" + grid.gridStepBlocks()
                );
            }

            // 5025 parents times 256 points per parent gives 1,286,400, the same candidate bound
            // enforced during enumeration.
            if (grid.cells().size() > 5025) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents=" + grid.cells().size()
                                + ";bound=" + 5025
                );
            }

            // Stencils for every ordinal are rebuilt from template envelopes before authored
            // variants load in SUPPORT_REQUIRED mode. The probes and port offsets below are then
            // built from the lists as they stand after loading.
            for (int ordinal = 0; ordinal < scheduledVariants.size(); ordinal++) {
                scheduledStencils.set(
                        ordinal,
                        scheduledVariants.get(ordinal).stream()
                                .map(template -> coarseSupportStencil(template.envelope(), stencilStep))
                                .toList()
                );
                loadAuthoredVariants(worldSeed, grid.zone(), ordinal, assets, scheduledVariants, scheduledStencils, authoredVariantsLoaded, stencilStep, routingStep,
                        BroadStencilMode.SUPPORT_REQUIRED);
            }
            // A probe's gateway signature is its index in this array, so the array must be built
            // before the probes. fineHamletProbes throws if a variant's offset is missing from it.
            long[] gatewayPortOffsets = fineGatewayPortOffsets(scheduledVariants, routingStep);
            List<C3LocalPlaceCatalog.FineHamletProbe> hamletProbes = fineHamletProbes(scheduledVariants, scheduledStencils, gatewayPortOffsets, routingStep);
            // Both budgets are shared by enumeration, witness retention and selection for every
            // component, so work spent on early components reduces what later ones can use.
            C3LocalPlaceCatalog.FineSupportWorkBudget supportWork = new C3LocalPlaceCatalog.FineSupportWorkBudget(50_000_000L);
            C3LocalPlaceCatalog.FineRouteComponentWorkBudget componentWork = new C3LocalPlaceCatalog.FineRouteComponentWorkBudget(50_000_000L);
            C3LocalPlaceCatalog.FineRawDomain raw = enumerateFineAnchors(grid, routingGrid, hamletProbes, gatewayPortOffsets.length, supportWork);
            // Fewer than 7 raw anchors cannot pass the coverage check (also 7 cells), so the proof
            // request is skipped.
            if (raw.pointKeys().length < 7) {
                return new FineRefinementAttempt(
                        null,
                        new C3LocalPlaceCatalog.FineFailureEvidence(
                                C3LocalPlaceCatalog.FineFailureStage.RAW_DOMAIN_INSUFFICIENT,
                                -1,
                                -1,
                                raw.pointKeys().length,
                                0,
                                -1,
                                -1,
                                0L,
                                0L,
                                0L,
                                null
                        )
                );
            } else {
                long[] proofKeys = fineProofKeys(raw, grid.cells());
                RegionalGridRoutePlanner.CertifiedSiteComponents certified
                        = primitiveAuthority.certifiedSiteComponents(
                        proofKeys,
                        10,
                        proofKeys.length
                );
                if (certified == null) {
                    return new FineRefinementAttempt(
                            null,
                            new C3LocalPlaceCatalog.FineFailureEvidence(
                                    C3LocalPlaceCatalog.FineFailureStage.COMPONENT_PROOF_MISSING,
                                    -1,
                                    -1,
                                    raw.pointKeys().length,
                                    0,
                                    -1,
                                    -1,
                                    0L,
                                    0L,
                                    0L,
                                    null
                            )
                    );
                } else {
                    requireCompleteFineProof(proofKeys, certified);
                    // raw is replaced: Hamlet witnesses are narrowed to candidates whose gateway
                    // translation stays in the same positive certified component.
                    raw = retainFineHamletGatewayWitnesses(raw, gatewayPortOffsets, certified, primitiveAuthority, componentWork);
                    List<C3LocalPlaceCatalog.FineComponent> components
                            = orderedFineComponents(raw, grid.cells(), grid.preferredCapital(), certified);
                    C3LocalPlaceCatalog.FineFailureAccumulator failures = new C3LocalPlaceCatalog.FineFailureAccumulator();

                    // Components are tried in the order orderedFineComponents gives. The first
                    // successful selection wins, and later components are never examined.
                    for (int componentRank = 0; componentRank < components.size(); componentRank++) {
                        C3LocalPlaceCatalog.FineComponent component = components.get(componentRank);
                        C3LocalPlaceCatalog.FineComponentDomain domain
                                = C3LocalPlaceCatalog.FineComponentDomain.create(
                                raw,
                                component.rawIndexes(),
                                grid.cells()
                        );
                        if (domain.coverageCells().size() < 7) {
                            failures.record(new C3LocalPlaceCatalog.FineFailureEvidence(
                                    C3LocalPlaceCatalog.FineFailureStage.COVERAGE_INSUFFICIENT,
                                    componentRank,
                                    component.componentId(),
                                    domain.pointKeys().length,
                                    domain.coverageCells().size(),
                                    -1,
                                    -1,
                                    0L,
                                    0L,
                                    0L,
                                    null
                            ));
                        } else {
                            C3LocalPlaceCatalog.FineSelectionAttempt attempt = selectFineBroadPlacements(
                                    grid,
                                    routingGrid,
                                    primitiveAuthority,
                                    scheduledVariants,
                                    scheduledStencils,
                                    componentRank,
                                    component,
                                    domain,
                                    gatewayPortOffsets,
                                    supportWork,
                                    componentWork,
                                    exactSurfaceMask,
                                    exactUnaryMask,
                                    extendMaximum
                            );
                            if (attempt.result() != null) {
                                return new FineRefinementAttempt(attempt.result(), null);
                            }

                            failures.record(attempt.failure());
                        }
                    }

                    // Failures are empty only when there were no components at all; that case is
                    // reported as COVERAGE_INSUFFICIENT with rank and id -1.
                    if (!failures.isEmpty()) {
                        return new FineRefinementAttempt(null, failures.primaryEvidence());
                    } else {
                        return new FineRefinementAttempt(
                                null,
                                new C3LocalPlaceCatalog.FineFailureEvidence(
                                        C3LocalPlaceCatalog.FineFailureStage.COVERAGE_INSUFFICIENT,
                                        -1,
                                        -1,
                                        raw.pointKeys().length,
                                        0,
                                        -1,
                                        -1,
                                        0L,
                                        0L,
                                        0L,
                                        null
                                )
                        );
                    }
                }
            }
        }
    }

    /**
     * Convenience overload that starts a fresh 50,000,000-unit support budget.
     */
    static C3LocalPlaceCatalog.FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<CoarseStencil> hamletStencils
    ) {
        return enumerateFineAnchors(grid, routingGrid, hamletStencils, new C3LocalPlaceCatalog.FineSupportWorkBudget(50_000_000L));
    }

    static C3LocalPlaceCatalog.FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<CoarseStencil> hamletStencils,
            C3LocalPlaceCatalog.FineSupportWorkBudget supportWork
    ) {
        // A null list becomes empty, which the precondition in the core overload then rejects
        // because no probes exist.
        hamletStencils = hamletStencils == null ? List.of() : List.copyOf(hamletStencils);
        ArrayList<C3LocalPlaceCatalog.FineHamletProbe> probes = new ArrayList<>(hamletStencils.size());
        for (CoarseStencil stencil : hamletStencils) {
            // Without variant data every stencil shares gateway signature 0, so one signature is
            // declared.
            probes.add(new C3LocalPlaceCatalog.FineHamletProbe(stencil, 0));
        }

        return enumerateFineAnchors(grid, routingGrid, probes, 1, supportWork);
    }

    private static C3LocalPlaceCatalog.FineRawDomain enumerateFineAnchors(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<C3LocalPlaceCatalog.FineHamletProbe> hamletProbes,
            int gatewaySignatureCount,
            C3LocalPlaceCatalog.FineSupportWorkBudget supportWork
    ) {
        Objects.requireNonNull(grid, "C3 fine parent grid");
        Objects.requireNonNull(routingGrid, "C3 fine routing grid");
        Objects.requireNonNull(supportWork, "C3 fine support work budget");
        hamletProbes = hamletProbes == null ? List.of() : List.copyOf(hamletProbes);
        // Preconditions: 256-block parents, a 16-block routing grid, at least one probe, and 1 to
        // 480 signatures, matching the FineHamletProbe range.
        if (grid.gridStepBlocks() != 256
                || routingGrid.gridStepBlocks() != 16
                || hamletProbes.isEmpty()
                || gatewaySignatureCount < 1
                || gatewaySignatureCount > 480) {
            throw new IllegalArgumentException("invalid C3 fine anchor source");
        }

        if (grid.cells().size() > 5025) {
            throw new IllegalStateException(
                    "C3_FINE_ANCHOR_PARENT_BOUND_EXCEEDED:parents=" + grid.cells().size()
                            + ";bound=" + 5025
            );
        }

        requireFineParentLattice(grid.cells());
        // Upper bound on distinct sampled points, for example 5025 parents give 1,286,400.
        // multiplyExact throws on overflow instead of sizing the set wrongly.
        int maximumGenerated = Math.multiplyExact(grid.cells().size(), 256);
        LongOpenHashSet seen = new LongOpenHashSet(maximumGenerated);
        LongArrayList keys = new LongArrayList();
        IntArrayList surfaceYs = new IntArrayList();
        IntArrayList parentIndexes = new IntArrayList();
        BitSet hamletWitnesses = new BitSet();
        BitSet[] hamletWitnessesBySignature = new BitSet[gatewaySignatureCount];
        for (int signature = 0; signature < gatewaySignatureCount; signature++) {
            hamletWitnessesBySignature[signature] = new BitSet();
        }

        // Per-tile scratch buffers sized for the 16 x 16 points of one parent. They are reused
        // across parents.
        long[] tileKeys = new long[256];
        int[] tileSurfaceYs = new int[256];
        boolean[] tileHamletSupported = new boolean[256];
        // Ceiling division into 64-bit words: 1 signature needs 1 word, 480 need 8.
        int signatureWordCount = Math.floorDiv(gatewaySignatureCount + Long.SIZE - 1, Long.SIZE);
        long[] tileHamletSignatureWords = new long[Math.multiplyExact(256, signatureWordCount)];
        for (int parentIndex = 0; parentIndex < grid.cells().size(); parentIndex++) {
            DynamicRegionalPlanner.UsableCell parent = grid.cells().get(parentIndex);
            int parentX = parent.point().x();
            int parentZ = parent.point().z();
            int tileCandidateCount = 0;
            boolean tileHasHamletWitness = false;
            // Sample the 16x16 lattice of 16-block points covering this parent cell.
            for (int offsetX = -128; offsetX <= 112; offsetX += 16) {
                int worldX = Math.addExact(parentX, offsetX);
                for (int offsetZ = -128; offsetZ <= 112; offsetZ += 16) {
                    int worldZ = Math.addExact(parentZ, offsetZ);
                    long key = pointKey(worldX, worldZ);
                    // The lattice check makes tiles of distinct parents disjoint, so a key repeats
                    // only for duplicate parent points. The repeat is skipped before any budget is
                    // charged.
                    if (!seen.add(key)) {
                        continue;
                    }
                    supportWork.record();
                    long sampledY = routingGrid.sampleSurfaceY(worldX, worldZ);
                    // Long.MIN_VALUE marks a point without a surface. The point is still charged
                    // to the budget and stays in seen.
                    if (sampledY == Long.MIN_VALUE) {
                        continue;
                    }
                    boolean hamletSupported = false;
                    // Each buffered candidate owns signatureWordCount consecutive words in the
                    // flattened signature array.
                    int signatureWordOffset = Math.multiplyExact(tileCandidateCount, signatureWordCount);
                    for (C3LocalPlaceCatalog.FineHamletProbe probe : hamletProbes) {
                        if (supports(worldX, worldZ, probe.stencil(), Set.of(), routingGrid, supportWork)) {
                            hamletSupported = true;
                            int signature = probe.gatewaySignatureIndex();
                            // Signature 70, for example, sets bit 6 of the candidate's word 1.
                            tileHamletSignatureWords[signatureWordOffset + (signature >>> 6)]
                                    |= 1L << (signature & 63);
                        }
                    }
                    tileKeys[tileCandidateCount] = key;
                    // toIntExact throws if a sampled height does not fit in an int.
                    tileSurfaceYs[tileCandidateCount] = Math.toIntExact(sampledY);
                    tileHamletSupported[tileCandidateCount] = hamletSupported;
                    tileCandidateCount++;
                    tileHasHamletWitness |= hamletSupported;
                }
            }

            // Only tiles with at least one Hamlet witness contribute candidates.
            if (!tileHasHamletWitness) {
                continue;
            }
            // Checked in long before appending so the sum cannot overflow. The bound equals 5025 x
            // 256.
            if ((long) keys.size() + tileCandidateCount > 1_286_400L) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_BOUND_EXCEEDED:candidates="
                                + ((long) keys.size() + tileCandidateCount)
                                + ";bound=" + 1_286_400
                );
            }

            // Bit positions use insertion order here and are remapped to canonical order after the
            // sort.
            for (int tileIndex = 0; tileIndex < tileCandidateCount; tileIndex++) {
                int candidateIndex = keys.size();
                keys.add(tileKeys[tileIndex]);
                surfaceYs.add(tileSurfaceYs[tileIndex]);
                parentIndexes.add(parentIndex);
                if (tileHamletSupported[tileIndex]) {
                    hamletWitnesses.set(candidateIndex);
                    int signatureWordOffset = Math.multiplyExact(tileIndex, signatureWordCount);
                    for (int word = 0; word < signatureWordCount; word++) {
                        long signatures = tileHamletSignatureWords[signatureWordOffset + word];
                        // Walks set bits from lowest to highest and clears each one after use.
                        while (signatures != 0L) {
                            int bit = Long.numberOfTrailingZeros(signatures);
                            int signature = (word << 6) + bit;
                            hamletWitnessesBySignature[signature].set(candidateIndex);
                            signatures &= signatures - 1L;
                        }
                    }
                }
            }
            // Signature words are ORed into, so they must be cleared per tile. The other tile
            // buffers are overwritten by index and need no reset.
            Arrays.fill(tileHamletSignatureWords, 0L);
        }

        int[] order = new int[keys.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }

        // Keys are unique because of the seen set, so sorting by comparePointKeys gives one
        // canonical order that does not depend on parent list order.
        IntArrays.quickSort(
                order,
                (left, right) -> comparePointKeys(keys.getLong(left), keys.getLong(right))
        );
        long[] canonicalKeys = new long[order.length];
        int[] canonicalSurfaceYs = new int[order.length];
        int[] canonicalParentIndexes = new int[order.length];
        BitSet canonicalHamletSupported = new BitSet(order.length);
        BitSet[] canonicalHamletBySignature = new BitSet[gatewaySignatureCount];
        for (int signature = 0; signature < gatewaySignatureCount; signature++) {
            canonicalHamletBySignature[signature] = new BitSet();
        }

        // Every parallel array and bitset is permuted with the same order so indexes stay aligned.
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            canonicalKeys[index] = keys.getLong(source);
            canonicalSurfaceYs[index] = surfaceYs.getInt(source);
            canonicalParentIndexes[index] = parentIndexes.getInt(source);
            if (hamletWitnesses.get(source)) {
                canonicalHamletSupported.set(index);
            }
            for (int signature = 0; signature < gatewaySignatureCount; signature++) {
                if (hamletWitnessesBySignature[signature].get(source)) {
                    canonicalHamletBySignature[signature].set(index);
                }
            }
        }
        return new C3LocalPlaceCatalog.FineRawDomain(
                canonicalKeys,
                canonicalSurfaceYs,
                canonicalParentIndexes,
                canonicalHamletSupported,
                canonicalHamletBySignature
        );
    }

    private static List<C3LocalPlaceCatalog.FineHamletProbe> fineHamletProbes(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            long[] gatewayPortOffsets,
            int routingStep
    ) {
        ArrayList<C3LocalPlaceCatalog.FineHamletProbe> probes = new ArrayList<>();
        // Only scheduled ordinals 4 and 5 contribute probes. Stencils are read at the same index
        // as their variants.
        for (int ordinal : List.of(4, 5)) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> variants = scheduledVariants.get(ordinal);
            List<CoarseStencil> stencils = scheduledStencils.get(ordinal);
            for (int variant = 0; variant < variants.size(); variant++) {
                int signature = indexOfPointKey(
                        gatewayPortOffsets,
                        fineGatewayPortOffset(variants.get(variant), routingStep)
                );
                if (signature < 0) {
                    throw new IllegalStateException(
                            "C3 fine Hamlet gateway escaped its signature authority"
                    );
                }
                probes.add(new C3LocalPlaceCatalog.FineHamletProbe(stencils.get(variant), signature));
            }
        }
        return List.copyOf(probes);
    }

    static C3LocalPlaceCatalog.FineRawDomain retainFineHamletGatewayWitnesses(
            C3LocalPlaceCatalog.FineRawDomain raw,
            long[] gatewayPortOffsets,
            RegionalGridRoutePlanner.CertifiedSiteComponents certified,
            PrimitiveRoutingComponentAuthority primitiveAuthority,
            C3LocalPlaceCatalog.FineRouteComponentWorkBudget componentWork
    ) {
        Objects.requireNonNull(certified, "C3 fine Hamlet component proof");
        // Only candidates with a component id above 0 can be gateway witnesses.
        BitSet positiveAnchors = new BitSet();
        for (int candidate = 0; candidate < raw.pointKeys().length; candidate++) {
            long key = raw.pointKeys()[candidate];
            if (certified.componentId(keyX(key), keyZ(key)) > 0) {
                positiveAnchors.set(candidate);
            }
        }
        long requestedPairs = 0L;
        for (BitSet witnesses : raw.hamletSupportedBySignature()) {
            requestedPairs = Math.addExact(
                    requestedPairs,
                    cardinalityOfIntersection(witnesses, positiveAnchors)
            );
        }
        // Each witness and anchor pair costs two translations. Capacity is checked before any
        // work, and it is recorded only when there is something to prove.
        componentWork.requireAdditional(Math.multiplyExact(requestedPairs, 2L), "translations");
        BitSet[] requests = new BitSet[raw.hamletSupportedBySignature().length];
        for (int signature = 0; signature < requests.length; signature++) {
            BitSet requested = (BitSet) raw.hamletSupportedBySignature()[signature].clone();
            requested.and(positiveAnchors);
            requests[signature] = requested;
        }

        // With no pairs, the proof call is skipped. The per-signature array keeps its length so
        // signature indexes stay valid.
        if (requestedPairs == 0L) {
            BitSet[] empty = new BitSet[requests.length];
            Arrays.setAll(empty, ignored -> new BitSet());
            return raw.withHamletGatewayWitnesses(new BitSet(), empty);
        }
        componentWork.record(Math.multiplyExact(requestedPairs, 2L), "translations");
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof
                = certifiedFineGatewayComponents(
                primitiveAuthority,
                raw.pointKeys(),
                gatewayPortOffsets,
                requests,
                componentWork,
                true
        );
        BitSet retained = new BitSet();
        BitSet[] retainedBySignature = new BitSet[requests.length];
        for (int signature = 0; signature < requests.length; signature++) {
            BitSet witnesses = new BitSet();
            for (int candidate = requests[signature].nextSetBit(0);
                    candidate >= 0;
                    candidate = requests[signature].nextSetBit(candidate + 1)) {
                // A witness survives only when the proof puts its signature's translation in the
                // same positive component as the candidate.
                if (proof.samePositiveComponent(signature, candidate)) {
                    witnesses.set(candidate);
                    retained.set(candidate);
                }
            }
            retainedBySignature[signature] = witnesses;
        }
        return raw.withHamletGatewayWitnesses(retained, retainedBySignature);
    }

    private static int cardinalityOfIntersection(BitSet first, BitSet second) {
        // length() is the highest set bit plus one, so the loop walks the BitSet that ends sooner.
        BitSet smaller = first.length() <= second.length() ? first : second;
        BitSet larger = smaller == first ? second : first;
        int cardinality = 0;
        for (int bit = smaller.nextSetBit(0); bit >= 0; bit = smaller.nextSetBit(bit + 1)) {
            if (larger.get(bit)) {
                cardinality += 1;
            }
        }
        return cardinality;
    }

    /**
     * The signature index addresses a gateway offset and must lie in [0, 480), the same cap as the
     * enumeration accepts.
     */
    private record FineHamletProbe(CoarseStencil stencil, int gatewaySignatureIndex) {
        private FineHamletProbe {
            Objects.requireNonNull(stencil, "C3 fine Hamlet stencil");
            if (gatewaySignatureIndex < 0
                    || gatewaySignatureIndex >= 480) {
                throw new IllegalArgumentException("invalid C3 fine Hamlet gateway signature");
            }
        }
    }

    /**
     * Throws on an empty parent list. Otherwise every parent must be 16-aligned and share the
     * first parent's position modulo 256.
     */
    private static void requireFineParentLattice(List<DynamicRegionalPlanner.UsableCell> parents) {
        if (parents.isEmpty()) {
            throw new IllegalArgumentException("C3 fine anchor source has no parent cells");
        }
        RegionalSettlementPlan.Point first = parents.getFirst().point();
        // For example, a first parent at (384, -128) fixes the phase at (128, 128); a parent at
        // (640, 128) matches, and one at (400, 128) does not.
        int phaseX = Math.floorMod(first.x(), 256);
        int phaseZ = Math.floorMod(first.z(), 256);
        for (DynamicRegionalPlanner.UsableCell parent : parents) {
            int parentX = parent.point().x();
            int parentZ = parent.point().z();
            if (Math.floorMod(parentX, 16) != 0 || Math.floorMod(parentZ, 16) != 0) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_MISALIGNED:point=" + parentX + "," + parentZ
                );
            }
            if (Math.floorMod(parentX, 256) != phaseX
                    || Math.floorMod(parentZ, 256) != phaseZ) {
                throw new IllegalStateException(
                        "C3_FINE_ANCHOR_PARENT_PHASE_MISMATCH:first=" + first.x() + ","
                                + first.z() + ";point=" + parentX + "," + parentZ
                );
            }
        }
    }

}
