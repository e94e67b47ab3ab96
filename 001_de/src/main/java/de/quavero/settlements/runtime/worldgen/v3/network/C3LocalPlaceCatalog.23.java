package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                          RegionalSettlementPlan.Point anchor) {
    }

    /**
     * Materializes one fine C3 point without the complete grid page.  Child zero is the owner center;
     * the remaining indexes name the 16-block offsets of a 16x16 lattice around the center, skipping
     * the lattice cell that coincides with the center itself.
     */
    private static RegionalSettlementPlan.Point lazyFinePoint(
            List<DynamicRegionalPlanner.UsableCell> ownerCells,
            int owner,
            int child
    ) {
        Objects.requireNonNull(ownerCells, "C3 lazy fine owner cells");
        if (owner < 0 || owner >= ownerCells.size() || child < 0 || child >= 256) {
            throw new IllegalArgumentException("invalid C3 lazy fine candidate");
        }
        RegionalSettlementPlan.Point center = ownerCells.get(owner).point();
        if (child == 0) {
            return center;
        }
        int index = child - 1;
        // Lattice cell 136 (row 8, column 8) has offset (0, 0) and would repeat the center, so
        // indexes from 136 on shift up by one. For example, child 1 maps to (-128, -128), child
        // 137 to (0, 16) and child 255 to (112, 112). The center plus 255 lattice points use up
        // child ids 0 to 255.
        int unitIndex = index < 136 ? index : index + 1;
        int xOffset = -128 + (unitIndex >>> 4) * 16;
        int zOffset = -128 + (unitIndex & 0xF) * 16;
        return new RegionalSettlementPlan.Point(
                Math.addExact(center.x(), xOffset),
                Math.addExact(center.z(), zOffset));
    }

    /** Bridges the generic lazy selector to the existing exact C3 geometry primitive. */
    private static final class LazyFineSearchAuthority
            implements LazyC3CandidateSearch.Authority<
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final PrimitiveRoutingComponentAuthority primitive;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
        private final List<CoarseStencil> stencils;
        private final int[] expansionOrder;
        private final Long2ByteOpenHashMap[] supported;

        private LazyFineSearchAuthority(
                DynamicRegionalPlanner.ZoneGrid grid,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                PrimitiveRoutingComponentAuthority primitive,
                List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates,
                List<CoarseStencil> stencils,
                List<RegionalSettlementPlan.Point> priorAnchors
        ) {
            this.grid = Objects.requireNonNull(grid, "C3 lazy search grid");
            this.routingGrid = Objects.requireNonNull(routingGrid, "C3 lazy search routing grid");
            this.primitive = Objects.requireNonNull(primitive, "C3 lazy search exact authority");
            this.templates = List.copyOf(templates);
            this.stencils = List.copyOf(stencils);
            // The full schedule is 15 templates, with one stencil per template at the same
            // ordinal.
            if (this.templates.size() != 15 || this.stencils.size() != this.templates.size()) {
                throw new IllegalArgumentException("C3 lazy search needs the complete role schedule");
            }
            for (int ordinal = 0; ordinal < this.templates.size(); ordinal++) {
                try {
                    // Every envelope is measured once up front, so a bad template fails here with
                    // its ordinal instead of later during the search.
                    LocalEnvelopeCertificate.measureGeometry(this.templates.get(ordinal).envelope(), 0);
                } catch (IllegalArgumentException invalidEnvelope) {
                    throw new IllegalStateException(
                            "C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal=" + ordinal,
                            invalidEnvelope);
                }
            }
            supported = new Long2ByteOpenHashMap[this.templates.size()];
            for (int ordinal = 0; ordinal < supported.length; ordinal++) {
                supported[ordinal] = new Long2ByteOpenHashMap();
                // -1 marks a candidate that has not been evaluated yet. The cache only ever stores
                // 0 or 1.
                supported[ordinal].defaultReturnValue((byte) -1);
            }
            HashMap<RegionalSettlementPlan.Point, Integer> ownerByPoint = new HashMap<>();
            for (int owner = 0; owner < grid.cells().size(); owner++) {
                // If two cells share a point, the later owner index wins the entry.
                ownerByPoint.put(grid.cells().get(owner).point(), owner);
            }
            IntArrayList order = new IntArrayList(grid.cells().size());
            BitSet seen = new BitSet(grid.cells().size());
            // Owners of earlier anchors come first, in anchor order. Anchors that match no cell,
            // and repeated owners, are dropped. The remaining owners follow in ascending index, so
            // the result is always a permutation of all owners.
            for (RegionalSettlementPlan.Point anchor : priorAnchors) {
                Integer owner = ownerByPoint.get(anchor);
                if (owner != null && !seen.get(owner)) {
                    seen.set(owner);
                    order.add(owner.intValue());
                }
            }
            for (int owner = 0; owner < grid.cells().size(); owner++) {
                if (!seen.get(owner)) {
                    order.add(owner);
                }
            }
            expansionOrder = order.toIntArray();
        }

        @Override
        public int[] ownerOrder(int ordinal, int[] selected, int selectedDepth) {
            int[] allOwners = new int[grid.cells().size()];
            for (int owner = 0; owner < allOwners.length; owner++) {
                allOwners[owner] = owner;
            }
            return rankedOwners(ordinal, selected, selectedDepth, allOwners);
        }

        @Override
        public int[] activatedOwnerOrder(int ordinal, int[] selected, int selectedDepth,
                                         int[] activatedOwners) {
            return rankedOwners(ordinal, selected, selectedDepth, activatedOwners);
        }

        private int[] rankedOwners(int ordinal, int[] selected, int selectedDepth,
                                   int[] offeredOwners) {
            // selectedDepth must equal ordinal: the prefix holds exactly the templates before this
            // ordinal.
            if (ordinal < 0 || ordinal >= templates.size()
                    || selected == null || selectedDepth != ordinal || offeredOwners == null) {
                throw new IllegalArgumentException("C3 lazy owner order escaped its ordinal prefix");
            }
            RegionalSettlementPlan.Point target = target(selected, selectedDepth);
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            int count = offeredOwners.length;
            int[] order = new int[count];
            long[] targetDistance = new long[count];
            long[] nearestDistance = new long[count];
            long[] stableTie = new long[count];
            for (int index = 0; index < count; index++) {
                int owner = offeredOwners[index];
                if (owner < 0 || owner >= grid.cells().size()) {
                    throw new IllegalArgumentException("C3 lazy owner order escaped its source grid");
                }
                order[index] = index;
                RegionalSettlementPlan.Point point = grid.cells().get(owner).point();
                targetDistance[index] = squaredDistance(point, target);
                // At depth zero nothing is placed, so every candidate keeps Long.MAX_VALUE and the
                // second key never separates them.
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    nearest = Math.min(nearest,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                nearestDistance[index] = nearest;
                stableTie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal);
            }
            // Uses the same keys as the fine child order, but the last fallback is the owner index
            // rather than the slot. The order therefore does not depend on how the caller arranged
            // offeredOwners.
            IntArrays.quickSort(order, (left, right) -> {
                int compared = Long.compare(targetDistance[left], targetDistance[right]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(nearestDistance[right], nearestDistance[left]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(stableTie[right], stableTie[left]);
                return compared != 0 ? compared : Integer.compare(offeredOwners[left], offeredOwners[right]);
            });
            int[] ranked = new int[count];
            for (int index = 0; index < count; index++) {
                ranked[index] = offeredOwners[order[index]];
            }
            return ranked;
        }

        @Override
        public int[] expansionOwnerOrder(int targetCount) {
            if (targetCount < 1 || targetCount > templates.size()) {
                throw new IllegalArgumentException("C3 lazy expansion target escaped its schedule");
            }
            // A copy is returned so callers cannot reorder the shared expansion order.
            return expansionOrder.clone();
        }

        @Override
        public int initialOwnerPageCount(int targetCount) {
            // Never asks for more pages than there are owners.
            return Math.min(targetCount, expansionOrder.length);
        }

        @Override
        public boolean finePagesBeforeCoarseCenters() {
            return true;
        }

        @Override
        public boolean upstreamCoarsePhaseComplete() {
            return true;
        }

        @Override
        public int[] fineChildOrder(int owner, int ordinal, int[] selected, int selectedDepth) {
            if (owner < 0 || owner >= grid.cells().size()
                    || ordinal < 0 || ordinal >= templates.size()
                    || selected == null || selectedDepth != ordinal) {
                throw new IllegalArgumentException("C3 lazy child order escaped its prefix authority");
            }
            RegionalSettlementPlan.Point target = target(selected, selectedDepth);
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            // Only the 255 lattice children are ranked here. Child zero, the owner center, never
            // appears in this order.
            int[] order = new int[255];
            long[] targetDistance = new long[order.length];
            long[] nearestDistance = new long[order.length];
            long[] stableTie = new long[order.length];
            for (int index = 0; index < order.length; index++) {
                int child = index + 1;
                order[index] = index;
                RegionalSettlementPlan.Point point = lazyFinePoint(grid, owner, child);
                targetDistance[index] = squaredDistance(point, target);
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    nearest = Math.min(nearest,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                nearestDistance[index] = nearest;
                stableTie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal);
            }
            // Ranking keys, in order: nearest to the target first, then farthest from the nearest
            // placed envelope, then the larger tie value, then the lower child id. This gives a
            // total order, so equal inputs always rank the same way.
            IntArrays.quickSort(order, (left, right) -> {
                int compared = Long.compare(targetDistance[left], targetDistance[right]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(nearestDistance[right], nearestDistance[left]);
                if (compared != 0) {
                    return compared;
                }
                compared = Long.compare(stableTie[right], stableTie[left]);
                return compared != 0 ? compared : Integer.compare(left, right);
            });
            int[] ranked = new int[order.length];
            for (int index = 0; index < order.length; index++) {
                // Converts the sort slot back to a child id, undoing the child = index + 1 used
                // when filling the arrays.
                ranked[index] = order[index] + 1;
            }
            return ranked;
        }

        @Override
        public boolean cheapSupported(int ordinal, int candidateId) {
            // An ordinal outside the schedule counts as unsupported instead of throwing.
            if (ordinal < 0 || ordinal >= templates.size()) {
                return false;
            }
            Long2ByteOpenHashMap cache = supported[ordinal];
            byte cached = cache.get(candidateId);
            if (cached >= 0) {
                return cached == 1;
            }
            RegionalSettlementPlan.Point point = point(candidateId);
            // The result depends only on the candidate and the ordinal's stencil, not on the
            // selected prefix. That is why it can be cached for each ordinal across the whole
            // search.
            boolean result = supports(point.x(), point.z(), stencils.get(ordinal), Set.of(), routingGrid);
            cache.put(candidateId, result ? (byte) 1 : (byte) 0);
            return result;
        }

        @Override
        public boolean cheapCompatible(int ordinal, int candidateId, int[] selected, int selectedDepth) {
            if (!cheapSupported(ordinal, candidateId) || selected == null || selectedDepth != ordinal) {
                return false;
            }
            RegionalSettlementPlan.Point anchor = point(candidateId);
            LocalPlaceEnvelope.PlacedEnvelope proposed = templates.get(ordinal).envelope()
                    .at(anchor.x(), anchor.z());
            // Each earlier selection is placed with the template of its own ordinal. The proposal
            // needs a minimum gap of 96 from every one of them.
            for (int previous = 0; previous < selectedDepth; previous++) {
                RegionalSettlementPlan.Point existingAnchor = point(selected[previous]);
                LocalPlaceEnvelope.PlacedEnvelope existing = templates.get(previous).envelope()
                        .at(existingAnchor.x(), existingAnchor.z());
                if (!proposed.hasMinimumGap(existing, 96)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int terminalConflictDepth(int[] complete, int targetCount) {
            if (complete == null || targetCount < 1 || targetCount > templates.size()
                    || complete.length < targetCount) {
                throw new IllegalArgumentException("C3 lazy terminal escaped its complete proposal");
            }
            // After validating the arguments, this never reports a terminal conflict.
            return -1;
        }

        @Override
        public long revision() {
            return primitive.exactLocalPlacementUnaryAuthorityRevision();
        }

        @Override
        public LazyC3CandidateSearch.ExactDecision<
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> exact(
                int ordinal,
                int candidateId,
                int[] complete,
                int targetCount
        ) {
            RegionalSettlementPlan.Point anchor = point(candidateId);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = templates.get(ordinal);
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result =
                    Objects.requireNonNull(primitive.exactLocalPlacementUnaryPreflight(
                            grid.zone(), ordinal, template.evidence(), template.envelope(),
                            template.gateway(), anchor), "C3 lazy exact unary result");
            // The revision is read after the preflight, so a result computed under an older
            // routing revision fails this check instead of being accepted.
            long currentRevision = revision();
            if (!result.matches(grid.zone(), ordinal, template.evidence().templateHash(), anchor)
                    || result.routingAuthorityRevision() != currentRevision) {
                throw new IllegalStateException(
                        "C3 lazy exact unary result escaped its request revision");
            }
            return result.accepted()
                    ? LazyC3CandidateSearch.ExactDecision.accept(currentRevision, result)
                    : LazyC3CandidateSearch.ExactDecision.reject(currentRevision, result.failure());
        }

        private int owner(int candidateId) {
            int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
            if (owner < 0 || owner >= grid.cells().size()) {
                throw new IllegalArgumentException("C3 lazy candidate escaped its owner grid");
            }
            return owner;
        }

        private RegionalSettlementPlan.Point point(int candidateId) {
            return lazyFinePoint(grid, owner(candidateId), LazyC3CandidateSearch.childIndex(candidateId));
        }

        /**
         * With nothing placed, the target is the preferred capital. Otherwise it is the cell
         * farthest from every placed envelope, with ties going to the lower x and then the lower
         * z. getFirst throws if the grid has no cells.
         */
        private RegionalSettlementPlan.Point target(int[] selected, int selectedDepth) {
            if (selectedDepth == 0) {
                return grid.preferredCapital();
            }
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            RegionalSettlementPlan.Point best = grid.cells().getFirst().point();
            // Starting below any real squared distance means the first cell always replaces the
            // initial pick.
            long bestDistance = -1L;
            for (DynamicRegionalPlanner.UsableCell cell : grid.cells()) {
                RegionalSettlementPlan.Point point = cell.point();
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    nearest = Math.min(nearest,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                if (nearest > bestDistance || nearest == bestDistance
                        && (point.x() < best.x()
                        || point.x() == best.x() && point.z() < best.z())) {
                    best = point;
                    bestDistance = nearest;
                }
            }
            return best;
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] placed(int[] selected, int selectedDepth) {
            LocalPlaceEnvelope.PlacedEnvelope[] result =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedDepth];
            for (int ordinal = 0; ordinal < selectedDepth; ordinal++) {
                RegionalSettlementPlan.Point anchor = point(selected[ordinal]);
                result[ordinal] = templates.get(ordinal).envelope().at(anchor.x(), anchor.z());
            }
            return result;
        }

        private static long squaredDistance(
                RegionalSettlementPlan.Point left,
                RegionalSettlementPlan.Point right
        ) {
            // Widening to long before subtracting, and using exact arithmetic, makes overflow
            // throw ArithmeticException instead of wrapping.
            long dx = Math.subtractExact((long) left.x(), right.x());
            long dz = Math.subtractExact((long) left.z(), right.z());
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

        /**
         * Integer ceiling of the square root. For example, 49 gives 7 and 50 gives 8. The two
         * loops correct rounding in the double square root, and the upward correction stops at a
         * floor of 5656.
         */
        private static int lazyCeilDistance(long squaredDistance) {
            if (squaredDistance < 0L) {
                throw new IllegalArgumentException("negative C3 lazy squared distance");
            }
            long floor = (long) Math.sqrt((double) squaredDistance);
            while (Math.multiplyExact(floor, floor) > squaredDistance) {
                floor--;
            }
            while (floor < 5_656L && Math.multiplyExact(floor + 1L, floor + 1L) <= squaredDistance) {
                floor++;
            }
            return Math.toIntExact(Math.multiplyExact(floor, floor) == squaredDistance
                    ? floor : floor + 1L);
        }
    }

    /** Parallel arrays of fine point keys, their surface heights and owning cells; copied defensively. */
    private record LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
        /**
         * Arrays are copied before validation, so later changes by the caller cannot break the
         * equal-length check. An empty domain is rejected.
         */
        private LazyFineDomain {
            pointKeys = pointKeys.clone();
            surfaceYs = surfaceYs.clone();
            ownerIndexes = ownerIndexes.clone();
            if (pointKeys.length == 0 || pointKeys.length != surfaceYs.length
                    || pointKeys.length != ownerIndexes.length) {
                throw new IllegalArgumentException("invalid C3 lazy compact domain");
            }
        }
    }

    /**
     * Returns true when selected is empty or holds no trader templates. Otherwise it returns false
     * at the first trader template whose scheduled stencil has no exact surface survivor.
     */
    private static boolean allSelectedTraderPartitionsHaveSurfaceSurvivor(
            List<BroadPlacement> selected,
            List<DynamicRegionalPlanner.UsableCell> candidates,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants,
            ArrayList<List<CoarseStencil>> scheduledStencils,
            Set<RegionalSettlementPlan.Point> dryPoints,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            ExactTraderSurfaceMask exactSurfaceMask
    ) {
        Objects.requireNonNull(selected, "selected C3 broad placements");
        Objects.requireNonNull(candidates, "selected C3 component candidates");
        Objects.requireNonNull(scheduledVariants, "scheduled C3 variants");
        Objects.requireNonNull(scheduledStencils, "scheduled C3 stencils");
        Objects.requireNonNull(dryPoints, "selected C3 dry points");
        Objects.requireNonNull(exactSurfaceMask, "exact trader-surface mask");
        for (BroadPlacement placement : selected) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = placement.template();
            if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                continue;
            }
            int ordinal = template.identity().ordinal();
            // The variant is found by list equality, so the first equal template in the schedule
            // decides which stencil is used.
            int variant = scheduledVariants.get(ordinal).indexOf(template);
            if (variant < 0) {
                throw new IllegalStateException("selected C3 trader template escaped its scheduled variants");
            }
            if (!exactSurfaceMask.hasSurvivor(template, candidates,
                    scheduledStencils.get(ordinal).get(variant), dryPoints, routingGrid)) {
                return false;
            }
        }
        return true;
    }

}
