package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    /**
     * witness is the pocket cell farthest from any existing place. witnessDistance is its squared
     * distance to the nearest place.
     */
    record UnservedPocket(
            int cellCount,
            RegionalSettlementPlan.Point witness,
            long witnessDistance) {
    }

    record CoarseOffsetCheck(
            RegionalSettlementPlan.Point offset,
            int offsetIndex,
            List<StencilEdge> edges) {
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            // A copy, so later changes to the caller's list do not reach the check. List.copyOf
            // also rejects null edges.
            edges = List.copyOf(edges);
        }
    }

    // Picks the supported, separated anchor closest to the preferred pocket
    // (or to the largest unserved pocket when none is given).
    static Optional<RegionalSettlementPlan.Point> findBroadAnchor(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, Set<RegionalSettlementPlan.Point> dryPoints,
            LocalPlaceEnvelope templateEnvelope, CoarseStencil stencil, RegionalSettlementPlan.Point preferredPocket,
            RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        // The pocket search runs only when no preferred pocket is given.
        RegionalSettlementPlan.Point target = preferredPocket == null
                ? nextUnservedPocket(grid, distanceWorkspace, routingGrid).witness() : preferredPocket;
        int bestIndex = -1;
        long bestTargetDistance = Long.MAX_VALUE;
        for (int candidateIndex = 0; candidateIndex < distanceWorkspace.cellCount(); candidateIndex++) {
            DynamicRegionalPlanner.UsableCell cell = distanceWorkspace.cellAt(candidateIndex);
            RegionalSettlementPlan.Point point = cell.point();
            if (!supports(point, stencil, dryPoints, routingGrid)) {
                continue;
            }
            LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope = templateEnvelope.at(point.x(), point.z());
            boolean separated = true;
            for (int selectedIndex = 0; selectedIndex < distanceWorkspace.selectedEnvelopeCount(); selectedIndex++) {
                LocalPlaceEnvelope.PlacedEnvelope existing = distanceWorkspace.selectedEnvelopeAt(selectedIndex);
                // The candidate must keep a gap of at least 96 from every envelope already
                // selected. One violation rejects it.
                if (!candidateEnvelope.hasMinimumGap(existing, 96)) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            long targetDistance = point.squaredDistance(target);
            // Skips unless the candidate is strictly closer to the target, or equally close and
            // preferred by the tie rules. The first separated, supported cell is always kept.
            if (bestIndex >= 0 && targetDistance >= bestTargetDistance && (targetDistance != bestTargetDistance
                    || !betterBroadAnchorTie(distanceWorkspace, candidateIndex, bestIndex))) {
                continue;
            }
            bestIndex = candidateIndex;
            bestTargetDistance = targetDistance;
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(distanceWorkspace.cellAt(bestIndex).point());
    }

    // Same selection as findBroadAnchor, but the Trader template must also be
    // clear on the exact surface mask.
    static Optional<RegionalSettlementPlan.Point> findBroadSurfaceClearAnchor(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, Set<RegionalSettlementPlan.Point> dryPoints,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, CoarseStencil stencil,
            RegionalSettlementPlan.Point preferredPocket, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            ExactTraderSurfaceMask exactSurfaceMask) {
        Objects.requireNonNull(template, "C3 exact-surface broad template");
        Objects.requireNonNull(exactSurfaceMask, "C3 exact-surface broad mask");
        // Only Trader templates are accepted, since the exact-surface mask is checked against this
        // template's envelope.
        if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
            throw new IllegalArgumentException("exact-surface broad selection requires a Trader template");
        }
        RegionalSettlementPlan.Point target = preferredPocket == null
                ? nextUnservedPocket(grid, distanceWorkspace, routingGrid).witness() : preferredPocket;
        int bestIndex = -1;
        long bestTargetDistance = Long.MAX_VALUE;
        for (int candidateIndex = 0; candidateIndex < distanceWorkspace.cellCount(); candidateIndex++) {
            DynamicRegionalPlanner.UsableCell cell = distanceWorkspace.cellAt(candidateIndex);
            RegionalSettlementPlan.Point point = cell.point();
            // A cell must pass the coarse support check and also be clear on the exact mask for
            // this template's envelope.
            if (!supports(point, stencil, dryPoints, routingGrid)
                    || !exactSurfaceMask.clear(template.envelope(), point)) {
                continue;
            }
            LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope = template.envelope().at(point.x(), point.z());
            boolean separated = true;
            for (int selectedIndex = 0; selectedIndex < distanceWorkspace.selectedEnvelopeCount(); selectedIndex++) {
                LocalPlaceEnvelope.PlacedEnvelope existing = distanceWorkspace.selectedEnvelopeAt(selectedIndex);
                if (!candidateEnvelope.hasMinimumGap(existing, 96)) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            long targetDistance = point.squaredDistance(target);
            if (bestIndex >= 0 && targetDistance >= bestTargetDistance && (targetDistance != bestTargetDistance
                    || !betterBroadAnchorTie(distanceWorkspace, candidateIndex, bestIndex))) {
                continue;
            }
            bestIndex = candidateIndex;
            bestTargetDistance = targetDistance;
        }
        return bestIndex < 0 ? Optional.empty() : Optional.of(distanceWorkspace.cellAt(bestIndex).point());
    }

    // Ties prefer the cell farther from existing places, then the higher
    // suitability, then the lower x and z.
    private static boolean betterBroadAnchorTie(BroadDistanceWorkspace workspace, int candidateIndex,
            int incumbentIndex) {
        long candidateDistance = workspace.distanceToNearestAt(candidateIndex);
        long incumbentDistance = workspace.distanceToNearestAt(incumbentIndex);
        if (candidateDistance != incumbentDistance) {
            return candidateDistance > incumbentDistance;
        }
        DynamicRegionalPlanner.UsableCell candidateCell = workspace.cellAt(candidateIndex);
        DynamicRegionalPlanner.UsableCell incumbentCell = workspace.cellAt(incumbentIndex);
        if (candidateCell.suitabilityScore() != incumbentCell.suitabilityScore()) {
            return candidateCell.suitabilityScore() > incumbentCell.suitabilityScore();
        }
        if (candidateCell.point().x() != incumbentCell.point().x()) {
            return candidateCell.point().x() < incumbentCell.point().x();
        }
        return candidateCell.point().z() < incumbentCell.point().z();
    }

    /**
     * Without the cache, each pocket edge is checked pair by pair through DynamicRegionalPlanner.
     */
    static UnservedPocket nextUnservedPocket(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        return nextUnservedPocket(grid, distanceWorkspace, routingGrid, null);
    }

    // Flood-fills connected groups of cells outside the coverage radius (or
    // all cells when every cell is covered) and returns the best group.
    static UnservedPocket nextUnservedPocket(DynamicRegionalPlanner.ZoneGrid grid,
            BroadDistanceWorkspace distanceWorkspace, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency broadRoutingAdjacency) {
        // A cache built for another routing grid would answer edge queries for the wrong cells.
        if (broadRoutingAdjacency != null && !broadRoutingAdjacency.owns(routingGrid)) {
            throw new IllegalArgumentException("C3 v8 broad-routing cache belongs to a different grid");
        }
        // Squared distance, so a cell counts as unserved only when its nearest place is more than
        // 1500 away (1500 × 1500 = 2,250,000). It must stay in the same squared units that
        // distanceToNearestAt returns.
        long coverageSquared = 2250000L;
        boolean hasUnserved = false;
        for (int index = 0; index < distanceWorkspace.cellCount(); index++) {
            if (distanceWorkspace.distanceToNearestAt(index) > coverageSquared) {
                hasUnserved = true;
                break;
            }
        }
        boolean[] remaining = new boolean[distanceWorkspace.cellCount()];
        int remainingCount = 0;
        for (int index = 0; index < distanceWorkspace.cellCount(); index++) {
            // When nothing is unserved, every cell is flood-filled, so a pocket still comes back.
            // Only the last index for each point enters, so a point held several times is counted
            // once.
            if ((!hasUnserved || distanceWorkspace.distanceToNearestAt(index) > coverageSquared)
                    && distanceWorkspace.isLastIndexForPoint(index)) {
                remaining[index] = true;
                remainingCount++;
            }
        }
        int step = grid.gridStepBlocks();
        UnservedPocket bestPocket = null;
        // The queue size is at least 1 because doubling a zero-length array at the growth step
        // would never make room.
        int[] open = new int[Math.max(1, remainingCount)];
        int pointOrderCursor = 0;
        // The cursor only moves forward. Cells are never put back once cleared, so each seed is
        // the first remaining cell in the workspace's point order, which makes the pocket order
        // deterministic.
        while (remainingCount != 0) {
            while (pointOrderCursor < distanceWorkspace.cellCount()
                    && !remaining[distanceWorkspace.pointIndexInOrder(pointOrderCursor)]) {
                pointOrderCursor++;
            }
            if (pointOrderCursor >= distanceWorkspace.cellCount()) {
                throw new IllegalStateException("C3 unserved-pocket order lost a remaining cell");
            }
            int firstIndex = distanceWorkspace.pointIndexInOrder(pointOrderCursor);
            int openHead = 0;
            int openTail = 1;
            open[0] = firstIndex;
            int cellCount = 0;
            int witnessIndex = -1;
            while (openHead < openTail) {
                int cellIndex = open[openHead++];
                // A cell can be queued from several neighbours before it is popped. This skip
                // keeps cellCount and remainingCount exact, which is why the queue may need to
                // grow.
                if (!remaining[cellIndex]) {
                    continue;
                }
                remaining[cellIndex] = false;
                remainingCount--;
                cellCount++;
                if (witnessIndex < 0 || betterPocketWitness(distanceWorkspace, cellIndex, witnessIndex)) {
                    witnessIndex = cellIndex;
                }
                RegionalSettlementPlan.Point point = distanceWorkspace.cellAt(cellIndex).point();
                // Directions: 0 = -x, 1 = +x, 2 = -z, 3 = +z.
                for (int direction = 0; direction < 4; direction++) {
                    int neighbourX = switch (direction) {
                        case 0 -> point.x() - step;
                        case 1 -> point.x() + step;
                        default -> point.x();
                    };
                    int neighbourZ = switch (direction) {
                        case 2 -> point.z() - step;
                        case 3 -> point.z() + step;
                        default -> point.z();
                    };
                    int neighbourIndex = distanceWorkspace.indexAt(neighbourX, neighbourZ);
                    if (neighbourIndex >= 0 && remaining[neighbourIndex] && safeC3PocketEdge(routingGrid,
                            broadRoutingAdjacency, distanceWorkspace, cellIndex, direction, neighbourIndex)) {
                        if (openTail == open.length) {
                            // multiplyExact throws on overflow instead of wrapping to a negative
                            // length.
                            open = Arrays.copyOf(open, Math.multiplyExact(open.length, 2));
                        }
                        open[openTail++] = neighbourIndex;
                    }
                }
            }
            // witnessIndex is always set here, because the seed is a remaining cell and is counted
            // first.
            UnservedPocket pocket = new UnservedPocket(cellCount, distanceWorkspace.cellAt(witnessIndex).point(),
                    distanceWorkspace.distanceToNearestAt(witnessIndex));
            if (bestPocket == null || betterUnservedPocket(pocket, bestPocket)) {
                bestPocket = pocket;
            }
        }
        // Throws when the workspace has no cells. findBroadAnchor reaches this whenever
        // preferredPocket is null.
        return Objects.requireNonNull(bestPocket, "C3 unserved pocket");
    }

    private static boolean safeC3PocketEdge(RegionalGridRoutePlanner.RoutingGridView routingGrid,
            V8BroadRoutingAdjacency broadRoutingAdjacency, BroadDistanceWorkspace distanceWorkspace, int fromIndex,
            int direction, int toIndex) {
        // Without a routing grid, every grid neighbour counts as connected.
        if (routingGrid == null) {
            return true;
        }
        // The cache is queried by direction index, so it relies on the 0..3 numbering used in the
        // flood fill.
        return broadRoutingAdjacency == null
                ? DynamicRegionalPlanner.safeC3CoarseEdge(routingGrid, distanceWorkspace.cellAt(fromIndex).point(),
                        distanceWorkspace.cellAt(toIndex).point())
                : broadRoutingAdjacency.safeEdge(distanceWorkspace, fromIndex, direction, toIndex);
    }

    private static boolean pointBefore(RegionalSettlementPlan.Point candidate, RegionalSettlementPlan.Point incumbent) {
        return candidate.x() < incumbent.x() || candidate.x() == incumbent.x() && candidate.z() < incumbent.z();
    }

    /**
     * The farther cell from existing places wins. Ties go to the lower x, then the lower z.
     */
    private static boolean betterPocketWitness(BroadDistanceWorkspace workspace, int candidateIndex, int incumbentIndex) {
        long candidateDistance = workspace.distanceToNearestAt(candidateIndex);
        long incumbentDistance = workspace.distanceToNearestAt(incumbentIndex);
        if (candidateDistance != incumbentDistance) {
            return candidateDistance > incumbentDistance;
        }
        return pointBefore(workspace.cellAt(candidateIndex).point(), workspace.cellAt(incumbentIndex).point());
    }

    /**
     * The larger pocket wins, then the farther witness, then the witness with the lower x, then
     * the lower z.
     */
    private static boolean betterUnservedPocket(UnservedPocket candidate, UnservedPocket incumbent) {
        if (candidate.cellCount() != incumbent.cellCount()) {
            return candidate.cellCount() > incumbent.cellCount();
        }
        if (candidate.witnessDistance() != incumbent.witnessDistance()) {
            return candidate.witnessDistance() > incumbent.witnessDistance();
        }
        if (candidate.witness().x() != incumbent.witness().x()) {
            return candidate.witness().x() < incumbent.witness().x();
        }
        return candidate.witness().z() < incumbent.witness().z();
    }

    private static CoarseStencil coarseStencil(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            int gridStepBlocks, int routingStepBlocks) {
        return coarseStencil(template.envelope(), gridStepBlocks, routingStepBlocks);
    }

    // Grid offsets within the envelope's halo, each with edges to its +x and
    // +z neighbours that are also part of the stencil.
    static CoarseStencil coarseStencil(LocalPlaceEnvelope envelope, int gridStepBlocks, int routingStepBlocks) {
        Objects.requireNonNull(envelope, "C3 coarse stencil envelope");
        // The halo widens the envelope bounds on every side before the grid scan. It is the same
        // 384 used for edge sampling.
        int halo = 384;
        int minZ = alignDown(Math.subtractExact(envelope.bounds().minZ(), halo), gridStepBlocks);
        int maxZ = alignUp(Math.addExact(envelope.bounds().maxZ(), halo), gridStepBlocks);
        int minX = alignDown(Math.subtractExact(envelope.bounds().minX(), halo), gridStepBlocks);
        int maxX = alignUp(Math.addExact(envelope.bounds().maxX(), halo), gridStepBlocks);
        HashSet<RegionalSettlementPlan.Point> offsets = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, gridStepBlocks)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, gridStepBlocks)) {
                if (envelope.containsWithinDilation(x, z, halo)) {
                    offsets.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        // The anchor offset is always checked, even when the envelope's halo does not reach it.
        offsets.add(new RegionalSettlementPlan.Point(0, 0));
        // Sorting by x then z fixes the check order and the routing point indexes, independent of
        // HashSet iteration order.
        List<RegionalSettlementPlan.Point> canonical = offsets.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        HashMap<RegionalSettlementPlan.Point, Integer> routingPointIndexes = new HashMap<>();
        ArrayList<RegionalSettlementPlan.Point> routingPoints = new ArrayList<>();
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(canonical.size());
        for (RegionalSettlementPlan.Point offset : canonical) {
            // Each offset gets its index before its edges are sampled, so offsets and edge samples
            // share one index space. The indexes depend on the sorted order above.
            int offsetIndex = routingPointIndex(offset, routingPointIndexes, routingPoints);
            ArrayList<StencilEdge> edges = new ArrayList<>(2);
            // Only the +x and +z neighbours are used, so each pair of adjacent offsets gets
            // exactly one edge.
            for (RegionalSettlementPlan.Point neighbour : List.of(
                    new RegionalSettlementPlan.Point(offset.x() + gridStepBlocks, offset.z()),
                    new RegionalSettlementPlan.Point(offset.x(), offset.z() + gridStepBlocks))) {
                if (offsets.contains(neighbour)) {
                    edges.add(stencilEdge(envelope, offset, neighbour, routingStepBlocks, routingPointIndexes,
                            routingPoints));
                }
            }
            checks.add(new CoarseOffsetCheck(offset, offsetIndex, edges));
        }
        return new CoarseStencil(checks, routingPoints, gridStepBlocks, routingStepBlocks, envelope, false);
    }

    // Grid offsets inside the dry core or abutment; falls back to a single
    // 16-aligned sample when the grid misses them all.
    static CoarseStencil coarseSupportStencil(LocalPlaceEnvelope envelope, int gridStepBlocks) {
        Objects.requireNonNull(envelope, "C3 support stencil envelope");
        LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
        int minZ = alignDown(bounds.minZ(), gridStepBlocks);
        int maxZ = alignUp(bounds.maxZ(), gridStepBlocks);
        int minX = alignDown(bounds.minX(), gridStepBlocks);
        int maxX = alignUp(bounds.maxX(), gridStepBlocks);
        HashSet<RegionalSettlementPlan.Point> offsets = new HashSet<>();
        for (int z = minZ; z <= maxZ; z = Math.addExact(z, gridStepBlocks)) {
            for (int x = minX; x <= maxX; x = Math.addExact(x, gridStepBlocks)) {
                if (envelope.contains(x, z, LocalPlaceEnvelope.Category.DRY_CORE, LocalPlaceEnvelope.Category.ABUTMENT)) {
                    offsets.add(new RegionalSettlementPlan.Point(x, z));
                }
            }
        }
        if (offsets.isEmpty()) {
            // Fallback: take the first row span, in rowSpans order, that has dry core or abutment
            // and a z that is a multiple of 16. Use its first 16-aligned x, and stop at the first
            // hit.
            for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
                if (!span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                        && !span.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT) || Math.floorMod(span.z(), 16) != 0) {
                    continue;
                }
                int x = alignUp(span.minX(), 16);
                if (x <= span.maxX()) {
                    offsets.add(new RegionalSettlementPlan.Point(x, span.z()));
                    break;
                }
            }
        }
        if (offsets.isEmpty()) {
            throw new IllegalArgumentException("C3 support geometry has no 16-aligned dry/abutment sample");
        }
        List<RegionalSettlementPlan.Point> canonical = offsets.stream()
                .sorted(Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                        .thenComparingInt(RegionalSettlementPlan.Point::z))
                .toList();
        ArrayList<CoarseOffsetCheck> checks = new ArrayList<>(canonical.size());
        for (int index = 0; index < canonical.size(); index++) {
            checks.add(new CoarseOffsetCheck(canonical.get(index), index, List.of()));
        }
        // Offset indexes equal positions in the canonical list, which is also the routing point
        // list, so lookups line up. The support stencil has no edges, and its routing step never
        // exceeds 16.
        return new CoarseStencil(checks, canonical, gridStepBlocks, Math.min(16, gridStepBlocks), envelope, true);
    }

    // Samples the edge at routing-step intervals; each included sample is
    // marked when it starts a new run of included samples.
    private static StencilEdge stencilEdge(LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point firstOffset,
            RegionalSettlementPlan.Point secondOffset, int routingStepBlocks,
            HashMap<RegionalSettlementPlan.Point, Integer> routingPointIndexes,
            ArrayList<RegionalSettlementPlan.Point> routingPoints) {
        // Stencil edges join +x or +z neighbours, so dx and dz are each -1, 0 or 1 with only one
        // of them non-zero. The length is the span along that axis.
        int dx = Integer.compare(secondOffset.x(), firstOffset.x());
        int dz = Integer.compare(secondOffset.z(), firstOffset.z());
        long deltaX = Math.abs((long) secondOffset.x() - firstOffset.x());
        long deltaZ = Math.abs((long) secondOffset.z() - firstOffset.z());
        // toIntExact throws when an edge spans more than an int can hold.
        int length = Math.toIntExact(Math.max(deltaX, deltaZ));
        // Checked before the division below so that a zero step cannot divide by zero.
        if (routingStepBlocks < 1) {
            throw new IllegalArgumentException("C3 stencil routing step must be positive");
        }
        long maximumSampleCount = (long) length / routingStepBlocks + 1L;
        if (maximumSampleCount > Integer.MAX_VALUE) {
            throw new ArithmeticException("C3 coarse stencil edge is too large");
        }
        int[] encodedSamples = new int[Math.toIntExact(maximumSampleCount)];
        int sampleCount = 0;
        boolean previousIncluded = false;
        int distance = 0;
        while (true) {
            int relativeX = Math.addExact(firstOffset.x(), Math.multiplyExact(dx, distance));
            int relativeZ = Math.addExact(firstOffset.z(), Math.multiplyExact(dz, distance));
            // This dilation must equal the 384 halo in coarseStencil. Otherwise edge samples and
            // stencil offsets would disagree about which points are inside.
            boolean included = envelope.containsWithinDilation(relativeX, relativeZ, 384);
            if (included) {
                RegionalSettlementPlan.Point relativePoint = new RegionalSettlementPlan.Point(relativeX, relativeZ);
                // The flag is set when a sample follows an excluded one (or is first), marking the
                // start of a run. The pattern in, out, in gives two run starts.
                encodedSamples[sampleCount++] = StencilEdge.encode(routingPointIndex(relativePoint, routingPointIndexes,
                        routingPoints), !previousIncluded);
            }
            previousIncluded = included;
            // Stops once the next sample would pass the edge's end. For example, length 32 with
            // step 12 samples 0, 12 and 24, which is 32 / 12 + 1 = 3 samples. The far endpoint is
            // only sampled when the step divides the length.
            if (distance > length - routingStepBlocks) {
                return new StencilEdge(sampleCount == encodedSamples.length ? encodedSamples
                        : Arrays.copyOf(encodedSamples, sampleCount));
            }
            distance += routingStepBlocks;
        }
    }

    private static int routingPointIndex(RegionalSettlementPlan.Point point,
            HashMap<RegionalSettlementPlan.Point, Integer> indexes, ArrayList<RegionalSettlementPlan.Point> points) {
        // Points shared by several edges, or by an offset and an edge, reuse one index. The
        // routing point list therefore holds each point once.
        Integer existing = indexes.get(point);
        if (existing != null) {
            return existing;
        }
        int index = points.size();
        // Indexes above 0x3fff_ffff do not fit the primitive encoding used by StencilEdge.encode,
        // so they fail here instead of being truncated.
        if (index > 0x3fff_ffff) {
            throw new ArithmeticException("C3 routing point index exceeds its primitive encoding");
        }
        points.add(point);
        indexes.put(point, index);
        return index;
    }

    static boolean supports(RegionalSettlementPlan.Point anchor, CoarseStencil stencil,
            Set<RegionalSettlementPlan.Point> dryPoints, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        Objects.requireNonNull(anchor, "C3 coarse stencil anchor");
        return supports(anchor.x(), anchor.z(), stencil, dryPoints, routingGrid);
    }

    private static boolean supports(int anchorX, int anchorZ, CoarseStencil stencil,
            Set<RegionalSettlementPlan.Point> dryPoints, RegionalGridRoutePlanner.RoutingGridView routingGrid) {
        return supports(anchorX, anchorZ, stencil, dryPoints, routingGrid, null);
    }
}
