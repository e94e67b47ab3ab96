package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain {
            entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            // One domain must fit a single lazy page of 256 children. Coarse children index
            // entries from 0, and cheapSupported accepts outpost child indexes below 256.
            if (entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        /**
         * An out-of-range child yields null instead of an exception, so callers must check the
         * result.
         */
        private PrimaryOutpostDomainEntry entry(int child) {
            return child >= 0 && child < entries.size() ? entries.get(child) : null;
        }
    }
    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final boolean ownerCoverageOrderIdentical;
        private final java.util.BitSet primarySpatialOwners;
        private final LazySupportCache supportCache = new LazySupportCache(4_096);
        private final LazyCumulativeWorkBudget supportWork = new LazyCumulativeWorkBudget("support-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget scanWork = new LazyCumulativeWorkBudget("scan-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget conflictWork =
                new LazyCumulativeWorkBudget("conflict-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget("rank-work-budget", 20_000_000L);
        /**
         * There is one slot per ordinal 0..14, which matches the 1..15 targets accepted by
         * expansionOwnerOrder.
         */
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
        private final HashMap<PrimaryOutpostDomainKey, PrimaryOutpostDomain> primaryOutpostDomains =
                new HashMap<>();
        private final HashMap<PrimaryOutpostSelectionKey, LazyPrimaryTraderOutpostSelection>
                acceptedPrimaryOutposts = new HashMap<>();
        private final HashMap<PrimaryOutpostExactContext, Long> primaryOutpostExactContexts =
                new HashMap<>();
        private long nextPrimaryOutpostExactContext = -1L;
        private record PrimaryOutpostDomainKey(
                int owningCityCandidateId,
                int outpostVariant,
                long routingRevision) {}
        private record PrimaryOutpostSelectionKey(
                int owningCityCandidateId,
                int outpostCandidateId,
                long routingRevision) {}
        private record PrimaryOutpostExactContext(
                int owningCityCandidateId,
                long routingRevision) {}
        private long acceptedSeals;
        private long exactLocationRejects;
        private long gatewayRejects;
        private long nativeEnvelopeRejects;
        private long coverageDistanceChecks;
        private record TargetRanking(
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed,
                long[] ownerNearestDistances,
                long routingRevision,
                long constraintRevision) {}
        private record PrefixRanking(
                int[] candidateIds,
                long routingRevision,
                long constraintRevision,
                long[] nearestDistances) {
            private PrefixRanking {
                Objects.requireNonNull(candidateIds, "C3 lazy prefix candidates");
                Objects.requireNonNull(nearestDistances, "C3 lazy prefix distances");
            }

            private static PrefixRanking capture(
                    int[] selected,
                    int selectedDepth,
                    long routingRevision,
                    long constraintRevision,
                    long[] nearestDistances) {
                // The candidate prefix is copied, so later changes to the caller's array cannot
                // alter the key. The distance array is stored as given.
                return new PrefixRanking(
                        Arrays.copyOf(selected, selectedDepth),
                        routingRevision,
                        constraintRevision,
                        nearestDistances);
            }

            private boolean matchesPrefix(
                    int[] selected,
                    int selectedDepth,
                    long currentRoutingRevision,
                    long currentConstraintRevision,
                    int coverageCellCount) {
                // The null check on selected comes before its length is read. A cached ranking
                // applies only when the prefix, both revisions and the coverage cell count all
                // match.
                if (selectedDepth != candidateIds.length
                        || selected == null
                        || selected.length < selectedDepth
                        || routingRevision != currentRoutingRevision
                        || constraintRevision != currentConstraintRevision
                        || nearestDistances.length != coverageCellCount) {
                    return false;
                }
                for (int ordinal = 0; ordinal < candidateIds.length; ordinal++) {
                    if (selected[ordinal] != candidateIds[ordinal]) {
                        return false;
                    }
                }
                return true;
            }
        }
        /**
         * Rankings are indexed by prefix depth, so a depth must stay below 15.
         */
        private final PrefixRanking[] prefixRankings = new PrefixRanking[15];
        /**
         * The counter throws on overflow instead of wrapping.
         */
        private final LazyWorkRecorder coverageWork = () ->
                coverageDistanceChecks = Math.incrementExact(coverageDistanceChecks);

        private PersistentLazyAuthority(
                LazyPreparation preparation, LazySessionConstraints constraints) {
            this.preparation = Objects.requireNonNull(preparation, "C3 persistent lazy preparation");
            this.constraints = Objects.requireNonNull(constraints, "C3 persistent lazy constraints");
            spatialOwnerCount = preparation.ownerCells().size();
            ownerCoverageOrderIdentical =
                    preparation.ownerCells().equals(preparation.coverageCells());
            int variants = 0;
            // Every scheduled template envelope is measured up front. A bad envelope then fails
            // construction with its ordinal, not later during search. The widest partition sets
            // the variant count shared by all ordinals.
            for (List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> partition : preparation.scheduledVariants()) {
                variants = Math.max(variants, partition.size());
                for (C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate end : partition) {
                    try {
                        LocalEnvelopeCertificate.measureGeometry(end.envelope(), 0);
                    } catch (IllegalArgumentException invalidEnvelope) {
                        throw new IllegalStateException(
                                "C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal="
                                        + end.identity().ordinal(),
                                invalidEnvelope);
                    }
                }
            }
            maximumVariantCount = variants;
            // Each spatial owner takes one slot per variant of the widest partition, so 1,000
            // cells and 8 variants give 8,000 owners. multiplyExact throws rather than wrapping
            // before the cap check can run.
            ownerCount = Math.multiplyExact(spatialOwnerCount, maximumVariantCount);
            primarySpatialOwners = new java.util.BitSet(spatialOwnerCount);
            if (preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                for (int primaryOwner : preparation.primaryOwnerIndexes()) {
                    primarySpatialOwners.set(primaryOwner);
                }
            }
            // The cap is 2^23 owners, the largest domain the candidate encoding accepts. Zero
            // owners is also rejected, which happens when there are no owner cells or every
            // variant partition is empty.
            long maximumOwners = 8_388_608L;
            if (ownerCount <= 0 || ownerCount > maximumOwners) {
                throw new IllegalArgumentException(
                        "C3 lazy authored owner domain exceeds candidate encoding");
            }
        }

        private int ownerCount() {
            return ownerCount;
        }

        private LazySupportDiagnostics supportDiagnostics() {
            return supportCache.diagnostics();
        }

        private long acceptedSeals() { return acceptedSeals; }
        private long exactLocationRejects() { return exactLocationRejects; }
        private long gatewayRejects() { return gatewayRejects; }
        private long nativeEnvelopeRejects() { return nativeEnvelopeRejects; }
        private long coverageDistanceChecks() { return coverageDistanceChecks; }

        @Override
        public int[] ownerOrder(int ordinal, int[] selected, int selectedDepth) {
            requirePrefix(ordinal, selected, selectedDepth);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // The city is read from selected[0], so the prefix must already contain the city.
                // Only that city's cell is offered, once per variant of this ordinal.
                int cityOwner = spatialOwner(candidateOwner(selected[0]));
                rankWork.record(variantCount);
                int[] owners = new int[variantCount];
                for (int outpostVariant = 0; outpostVariant < variantCount; outpostVariant++) {
                    owners[outpostVariant] = encodeOwner(outpostVariant, cityOwner);
                }
                return owners;
            }
            return rankedOwnerOrder(ordinal, selected, selectedDepth, null);
        }

        private int[] rankedOwnerOrder(
                int ordinal,
                int[] selected,
                int selectedDepth,
                BitSet spatialSubset) {
            requirePrefix(ordinal, selected, selectedDepth);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            int spatialSubsetCount = spatialSubset == null
                    ? spatialOwnerCount
                    : spatialSubset.cardinality();
            int count = Math.multiplyExact(spatialSubsetCount, variantCount);
            rankWork.record(count);
            TargetRanking targetRanking = targetRanking(selected, selectedDepth, true);
            RegionalSettlementPlan.Point target = targetRanking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = targetRanking.placed();
            long[] reusableNearestDistances = targetRanking.ownerNearestDistances();
            long[] spatialTargetDistances = new long[spatialOwnerCount];
            // Distances from an earlier ranking are reused when available. Otherwise every owner
            // cell is measured against every placed envelope, and that work is charged to the
            // conflict budget.
            long[] spatialNearestDistances =
                    reusableNearestDistances == null
                            ? fullNearestDistances(preparation.ownerCells(), placed, conflictWork)
                            : reusableNearestDistances;
            long[] spatialStableTies = new long[spatialOwnerCount];
            for (int spatialOwner = 0; spatialOwner < spatialOwnerCount; spatialOwner++) {
                RegionalSettlementPlan.Point point =
                        preparation.ownerCells().get(spatialOwner).point();
                spatialTargetDistances[spatialOwner] = squaredDistance(point, target);
                spatialStableTies[spatialOwner] = DynamicRegionalPlanner.tie(
                        preparation.grid(), point.x(), point.z(), ordinal);
            }
            int[] comparatorOrder = rankOwnerSubset(
                    spatialOwnerCount,
                    variantCount,
                    spatialSubset,
                    spatialTargetDistances,
                    spatialNearestDistances,
                    spatialStableTies);
            int[] ranked = comparatorOrder;
            // With a primary coarse trigger, the full ranking is split into two passes. All
            // primary spatial owners come first, then the overflow owners, and each tier keeps the
            // comparator order. The length check below requires the ranker to return exactly one
            // entry per counted owner.
            if (spatialSubset == null
                    && preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                ranked = new int[count];
                int output = 0;
                for (int tier = 0; tier < 2; tier++) {
                    boolean primaryTier = tier == 0;
                    for (int encodedOwner : comparatorOrder) {
                        if (primarySpatialOwners.get(spatialOwner(encodedOwner)) == primaryTier) {
                            ranked[output++] = encodedOwner;
                        }
                    }
                }
                if (output != ranked.length) {
                    throw new IllegalStateException(
                            "C3 lazy primary/overflow owner tiers lost candidates");
                }
            }
            // The ranking is cached only when its distances were reused and both revisions are
            // still the ones it was computed under. Depth 0 is never cached.
            if (reusableNearestDistances != null
                    && selectedDepth > 0
                    && revision() == targetRanking.routingRevision()
                    && constraints.revision == targetRanking.constraintRevision()) {
                prefixRankings[selectedDepth] = PrefixRanking.capture(
                        selected,
                        selectedDepth,
                        targetRanking.routingRevision(),
                        targetRanking.constraintRevision(),
                        reusableNearestDistances);
            }
            return ranked;
        }

        @Override
        public int[] primaryCoarseWitness(int targetCount) {
            // Outside the primary coarse trigger, or outside the minimum..capacity range, the
            // witness is empty.
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    || targetCount < preparation.minimumTargetLocations()
                    || targetCount > preparation.capacityTargetCount()) {
                return new int[0];
            }
            return Arrays.copyOf(preparation.primaryCandidateIds(), targetCount);
        }

        @Override
        public int[] primaryCoarseOwnerOrder(
                int ordinal,
                int[] selected,
                int selectedDepth) {
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                return new int[0];
            }
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // Outpost ordinals keep every variant of the selected city's owner.
                return ownerOrder(ordinal, selected, selectedDepth);
            }
            // The ranking is limited to primary owners, so the tier split in rankedOwnerOrder does
            // not apply here.
            return rankedOwnerOrder(ordinal, selected, selectedDepth, primarySpatialOwners);
        }

        @Override
        public int[] activatedOwnerOrder(
                int ordinal,
                int[] selected,
                int selectedDepth,
                int[] activatedOwners) {
            return ownerOrder(ordinal, selected, selectedDepth);
        }

        @Override
        public int[] expansionOwnerOrder(int targetCount) {
            if (targetCount < 1
                    || targetCount > 15) {
                throw new IllegalArgumentException(
                        "C3 lazy expansion target escaped its schedule");
            }
            rankWork.record(ownerCount);
            int[] spatialOrder = spatialExpansionOrder();
            // Every spatial owner is expanded with all maximumVariantCount variants, variants
            // varying fastest, giving exactly ownerCount entries.
            int[] expanded = new int[ownerCount];
            int index = 0;
            for (int spatialOwner : spatialOrder) {
                for (int variant = 0; variant < maximumVariantCount; variant++) {
                    expanded[index++] = encodeOwner(variant, spatialOwner);
                }
            }
            return expanded;
        }

        @Override
        public int initialOwnerPageCount(int targetCount) {
            // The first page never asks for more owners than exist.
            return Math.min(targetCount, ownerCount);
        }

        @Override
        public boolean finePagesBeforeCoarseCenters() {
            return preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public boolean upstreamCoarsePhaseComplete() {
            // This switch has no default, so adding a trigger constant forces a decision here at
            // compile time.
            return switch (preparation.trigger()) {
                case PRIMARY_COARSE_READY -> false;
                case BROAD_PREFIX_EXHAUSTED,
                        TRADER_SURFACE_PREFIX_EXHAUSTED,
                        ORDINARY_EXACT_EXHAUSTED -> true;
            };
        }

        @Override
        public boolean coarseTerminalPhaseRequired() {
            return preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public int[] coarseChildOrder(
                int owner,
                int ordinal,
                int[] selected,
                int selectedDepth) {
            requirePrefix(ordinal, selected, selectedDepth);
            requireOwnerForOrdinal(ordinal, owner);
            // An ordinary ordinal has exactly one coarse child, 0. An outpost ordinal has one
            // child per domain entry, and only for the owner of the city chosen at depth 0.
            if (!isPrimaryOutpostOrdinal(ordinal)) {
                return new int[] {0};
            }
            int cityOwner = spatialOwner(candidateOwner(selected[0]));
            if (spatialOwner(owner) != cityOwner) {
                return new int[0];
            }
            PrimaryOutpostDomain domain = primaryOutpostDomain(
                    selected[0],
                    variantIndexFromOwner(owner));
            rankWork.record(domain.entries().size());
            int[] children = new int[domain.entries().size()];
            for (int index = 0; index < children.length; index++) {
                children[index] = index;
            }
            return children;
        }

        @Override
        public long coarsePhaseRevision() {
            // The constraint revision is rotated before the XOR so equal revisions do not cancel.
            // If both were 5, a plain XOR would give 0 for every such pair.
            return CityWorldV3Math.mix64(
                    revision() ^ Long.rotateLeft(constraints.revision, 29));
        }

        @Override
        public int[] fineChildOrder(
                int owner,
                int ordinal,
                int[] selected,
                int selectedDepth) {
            requirePrefix(ordinal, selected, selectedDepth);
            requireOwnerForOrdinal(ordinal, owner);
            // Outpost children are returned in plain order 1..255 without ranking. This matches
            // the 256-entry page checked in cheapSupported.
            if (isPrimaryOutpostOrdinal(ordinal)) {
                int cityOwner = spatialOwner(candidateOwner(selected[0]));
                if (spatialOwner(owner) != cityOwner) {
                    return new int[0];
                }
                rankWork.record(255L);
                int[] children = new int[255];
                for (int index = 0; index < children.length; index++) {
                    children[index] = index + 1;
                }
                return children;
            }
            rankWork.record(255L);
            TargetRanking targetRanking = targetRanking(selected, selectedDepth, false);
            RegionalSettlementPlan.Point target = targetRanking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = targetRanking.placed();
            int[] order = new int[255];
            long[] targetDistances = new long[order.length];
            long[] nearestDistances = new long[order.length];
            long[] stableTies = new long[order.length];
            for (int index = 0; index < order.length; index++) {
                int child = index + 1;
                order[index] = index;
                RegionalSettlementPlan.Point point = point(
                        LazyC3CandidateSearch.candidateId(owner, child));
                targetDistances[index] = squaredDistance(point, target);
                // With nothing placed, every child keeps Long.MAX_VALUE, so this key never
                // separates them.
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    conflictWork.record();
                    nearest = Math.min(nearest, envelope.squaredDistanceTo(
                            point.x(), point.z()));
                }
                nearestDistances[index] = nearest;
                stableTies[index] = DynamicRegionalPlanner.tie(
                        preparation.grid(), point.x(), point.z(), ordinal);
            }
            // Children nearer the target come first. Ties go to the child farther from every
            // placed envelope, then to the higher stable tie. Index order breaks any remaining
            // tie, so the result is deterministic.
            IntArrays.quickSort(
                    order,
                    (left, right) -> {
                        int compared = Long.compare(targetDistances[left], targetDistances[right]);
                        if (compared != 0) {
                            return compared;
                        }
                        compared = Long.compare(nearestDistances[right], nearestDistances[left]);
                        if (compared != 0) {
                            return compared;
                        }
                        compared = Long.compare(stableTies[right], stableTies[left]);
                        return compared != 0 ? compared : Integer.compare(left, right);
                    });
            // The sort ran over zero-based indexes, and this maps them back to the child numbers
            // 1..255.
            int[] ranked = new int[order.length];
            for (int index = 0; index < order.length; index++) {
                ranked[index] = order[index] + 1;
            }
            return ranked;
        }

        @Override
        public boolean cheapSupported(int ordinal, int candidateId) {
            if (!validCandidateForOrdinal(ordinal, candidateId)) {
                return false;
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                    template(ordinal, candidateId);
            // Once a template is frozen for an ordinal, candidates that map to any other template
            // are refused.
            if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != template) {
                return false;
            }
            // Outposts skip terrain probing here and are bounded only by their page size.
            if (isPrimaryOutpostOrdinal(ordinal)) {
                return LazyC3CandidateSearch.childIndex(candidateId)
                        < 256;
            }
            // Cache entries are keyed by routing revision, so a new revision forces the terrain to
            // be probed again.
            long routingRevision = revision();
            int cached = supportCache.lookup(
                    ordinal, candidateId, routingRevision, supportWork);
            // The lookup returns a negative value on a miss, 1 for supported and any other
            // non-negative value for unsupported.
            if (cached >= 0) {
                return cached == 1;
            }
            RegionalSettlementPlan.Point anchor = point(candidateId);
            CoarseStencil stencil = preparation.scheduledStencils()
                    .get(ordinal)
                    .get(variantIndex(candidateId));
            // The probes run in order from cheapest to most costly: anchor surface, stencil
            // support, gateway surface, outward port surface, and finally the gateway-to-port
            // step. Each probe is charged to the support budget before it runs. Long.MIN_VALUE
            // marks a column with no surface.
            boolean supported;
            try {
                supportWork.record();
                supported = preparation.routingGrid().sampleSurfaceY(
                        anchor.x(), anchor.z()) != Long.MIN_VALUE
                        && supports(
                                anchor.x(),
                                anchor.z(),
                                stencil,
                                Set.of(),
                                preparation.routingGrid(),
                                supportWork);
                if (supported) {
                    RegionalSettlementPlan.Point gateway = gatewayPoint(template, anchor);
                    RegionalSettlementPlan.Point outward = outwardPort(template, anchor);
                    supportWork.record();
                    if (preparation.routingGrid().sampleSurfaceY(gateway.x(), gateway.z()) == Long.MIN_VALUE) {
                        supported = false;
                    } else {
                        supportWork.record();
                        if (preparation.routingGrid().sampleSurfaceY(
                                outward.x(), outward.z()) == Long.MIN_VALUE) {
                            supported = false;
                        } else {
                            supportWork.record();
                            supported = preparation.routingGrid()
                                    .allowsStep(gateway, outward);
                        }
                    }
                }
            } catch (ArithmeticException outsideWorldCoordinates) {
                supported = false;
            }
            supportCache.put(
                    ordinal, candidateId, routingRevision, supported, supportWork);
            return supported;
        }
    }

    interface LazyWorkRecorder {
        void record();
    }
    record LazySupportDiagnostics(
            long hits, long misses, long evictions, int entries, int capacity) {
        /**
         * Counters must be non-negative, capacity must be positive, and entries may not exceed
         * capacity.
         */
        LazySupportDiagnostics {
            if (hits < 0L || misses < 0L || evictions < 0L
                    || entries < 0 || capacity <= 0 || entries > capacity) {
                throw new IllegalArgumentException("invalid C3 lazy support-cache diagnostics");
            }
        }
    }
}
