package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point anchor) {
    }

    /**
     * Holds the usable cells, each cell's squared distance to the nearest selected envelope, the
     * selected envelopes as a non-null prefix followed by nulls, a hash index from coordinates to
     * cell index, and the cell indexes sorted by x, then z.
     */
    static final class BroadDistanceWorkspace {
        private final DynamicRegionalPlanner.UsableCell[] cells;
        private final long[] distancesToNearest;
        private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
        private final long[] coordinateKeys;
        private final int[] coordinateIndexes;
        private final int[] pointOrder;

        private BroadDistanceWorkspace(
                DynamicRegionalPlanner.UsableCell[] cells,
                long[] distancesToNearest,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes
        ) {
            this.cells = Objects.requireNonNull(cells, "C3 broad-distance cells");
            this.distancesToNearest = Objects.requireNonNull(
                    distancesToNearest,
                    "C3 broad-distance values"
            );
            this.selectedEnvelopes = Objects.requireNonNull(
                    selectedEnvelopes,
                    "C3 broad-distance selected envelopes"
            );
            // Distances are matched to cells by position, so the two arrays must have the same
            // length.
            if (cells.length != distancesToNearest.length) {
                throw new IllegalArgumentException("C3 broad-distance cell/value counts differ");
            }
            // The capacity is a power of two at least twice the cell count, so the table is never
            // more than half full and every probe reaches an empty slot. For example, 5 cells give
            // a target of 10 and a capacity of 16.
            int coordinateCapacity = coordinateCapacity(cells.length);
            this.coordinateKeys = new long[coordinateCapacity];
            this.coordinateIndexes = new int[coordinateCapacity];
            this.pointOrder = new int[cells.length];
            // When cells share a coordinate, a later put overwrites the earlier index, so the
            // index keeps the last cell for that point.
            for (int index = 0; index < cells.length; index++) {
                putCoordinate(cells[index].point(), index);
                pointOrder[index] = index;
            }
            // The final tie-break on the cell index makes the order total, so duplicate points
            // still get a repeatable order even though quickSort is not stable.
            IntArrays.quickSort(pointOrder, (left, right) -> {
                RegionalSettlementPlan.Point leftPoint = cells[left].point();
                RegionalSettlementPlan.Point rightPoint = cells[right].point();
                int compareX = Integer.compare(leftPoint.x(), rightPoint.x());
                if (compareX != 0) {
                    return compareX;
                }
                int compareZ = Integer.compare(leftPoint.z(), rightPoint.z());
                return compareZ != 0 ? compareZ : Integer.compare(left, right);
            });
        }

        private static BroadDistanceWorkspace create(
                List<DynamicRegionalPlanner.UsableCell> usable,
                List<BroadPlacement> selected
        ) {
            Objects.requireNonNull(selected, "C3 broad-distance selected placements");
            LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes =
                    new LocalPlaceEnvelope.PlacedEnvelope[selected.size()];
            for (int index = 0; index < selected.size(); index++) {
                BroadPlacement placement = Objects.requireNonNull(
                        selected.get(index),
                        "C3 broad-distance selected placement"
                );
                selectedEnvelopes[index] = placement.template().envelope()
                        .at(placement.anchor().x(), placement.anchor().z());
            }
            // The array was just built here, so it is handed over without another copy.
            return fromOwnedPlacedEnvelopes(usable, selectedEnvelopes);
        }

        static BroadDistanceWorkspace fromPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> usable,
                List<LocalPlaceEnvelope.PlacedEnvelope> selectedEnvelopes
        ) {
            Objects.requireNonNull(selectedEnvelopes, "C3 broad-distance selected envelopes");
            // Copying into a new array keeps later changes to the caller's list out of the
            // workspace and rejects null entries up front.
            LocalPlaceEnvelope.PlacedEnvelope[] ownedEnvelopes =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedEnvelopes.size()];
            for (int index = 0; index < selectedEnvelopes.size(); index++) {
                ownedEnvelopes[index] = Objects.requireNonNull(
                        selectedEnvelopes.get(index),
                        "C3 broad-distance selected envelope"
                );
            }
            return fromOwnedPlacedEnvelopes(usable, ownedEnvelopes);
        }

        /**
         * Starts with no envelopes selected. Every distance is Long.MAX_VALUE, and the fixed
         * capacity limits how many envelopes can be appended later.
         */
        static BroadDistanceWorkspace incremental(
                List<DynamicRegionalPlanner.UsableCell> usable,
                int maximumSelectedEnvelopeCount
        ) {
            Objects.requireNonNull(usable, "C3 incremental broad-distance usable cells");
            if (maximumSelectedEnvelopeCount < 1) {
                throw new IllegalArgumentException("C3 incremental broad-distance capacity must be positive");
            }
            DynamicRegionalPlanner.UsableCell[] cells = new DynamicRegionalPlanner.UsableCell[usable.size()];
            for (int index = 0; index < cells.length; index++) {
                cells[index] = Objects.requireNonNull(
                        usable.get(index),
                        "C3 incremental broad-distance usable cell"
                );
            }
            long[] distancesToNearest = new long[cells.length];
            Arrays.fill(distancesToNearest, Long.MAX_VALUE);
            return new BroadDistanceWorkspace(
                    cells,
                    distancesToNearest,
                    new LocalPlaceEnvelope.PlacedEnvelope[maximumSelectedEnvelopeCount]
            );
        }

        /**
         * Each cell gets the minimum squared distance over all envelopes, which costs cells times
         * envelopes. With no envelopes the distance stays Long.MAX_VALUE.
         */
        private static BroadDistanceWorkspace fromOwnedPlacedEnvelopes(
                List<DynamicRegionalPlanner.UsableCell> usable,
                LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes
        ) {
            Objects.requireNonNull(usable, "C3 broad-distance usable cells");
            DynamicRegionalPlanner.UsableCell[] cells = new DynamicRegionalPlanner.UsableCell[usable.size()];
            long[] distancesToNearest = new long[cells.length];
            for (int index = 0; index < cells.length; index++) {
                DynamicRegionalPlanner.UsableCell cell = Objects.requireNonNull(
                        usable.get(index),
                        "C3 broad-distance usable cell"
                );
                cells[index] = cell;
                long distance = Long.MAX_VALUE;
                RegionalSettlementPlan.Point point = cell.point();
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : selectedEnvelopes) {
                    distance = Math.min(distance, envelope.squaredDistanceTo(
                            point.x(),
                            point.z()
                    ));
                }
                distancesToNearest[index] = distance;
            }
            return new BroadDistanceWorkspace(cells, distancesToNearest, selectedEnvelopes);
        }

        private int cellCount() {
            return cells.length;
        }

        private DynamicRegionalPlanner.UsableCell cellAt(int index) {
            return cells[index];
        }

        private long distanceToNearestAt(int index) {
            return distancesToNearest[index];
        }

        /**
         * Counts the non-null prefix by scanning, so every call is linear in the capacity. This
         * relies on nulls only appearing after the last selected envelope.
         */
        private int selectedEnvelopeCount() {
            int count = 0;
            while (count < selectedEnvelopes.length && selectedEnvelopes[count] != null) {
                count++;
            }
            return count;
        }

        private LocalPlaceEnvelope.PlacedEnvelope selectedEnvelopeAt(int index) {
            LocalPlaceEnvelope.PlacedEnvelope envelope = selectedEnvelopes[index];
            // A null slot means the index lies past the selected prefix. An index beyond the array
            // length fails earlier, on the array access.
            if (envelope == null) {
                throw new IndexOutOfBoundsException(
                        "C3 broad-distance selected envelope index escaped prefix"
                );
            }
            return envelope;
        }

        void appendPlacedEnvelope(
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                V8CoverageDistanceIndex distanceIndex
        ) {
            Objects.requireNonNull(envelope, "C3 appended broad-distance envelope");
            Objects.requireNonNull(distanceIndex, "C3 appended broad-distance index");
            // Envelopes fill the next free slot, which keeps the selected slots a gap-free prefix.
            int appendIndex = selectedEnvelopeCount();
            if (appendIndex >= selectedEnvelopes.length) {
                throw new IllegalStateException(
                        "C3 incremental broad-distance prefix exceeded its capacity"
                );
            }
            // The live distance array is passed to the index before the envelope is recorded. The
            // witness the call returns is not used here.
            distanceIndex.updateAndFindWitness(distancesToNearest, envelope);
            selectedEnvelopes[appendIndex] = envelope;
        }

        /**
         * Only the highest index among cells with the same coordinates passes this check, so
         * duplicate points can be counted once.
         */
        private boolean isLastIndexForPoint(int index) {
            RegionalSettlementPlan.Point point = cells[index].point();
            return indexAt(point.x(), point.z()) == index;
        }

        private int indexAt(int x, int z) {
            long key = coordinateKey(x, z);
            // Masking is only a valid modulo because the capacity is a power of two.
            int mask = coordinateIndexes.length - 1;
            int slot = coordinateSlot(key, mask);
            // Linear probing stops at the first zero slot, which marks an empty entry and
            // therefore an absent key.
            while (coordinateIndexes[slot] != 0) {
                if (coordinateKeys[slot] == key) {
                    // Duplicate coordinates resolve to the last index stored for them.
                    return coordinateIndexes[slot] - 1;
                }
                slot = (slot + 1) & mask;
            }
            return -1;
        }

        private int pointIndexInOrder(int orderIndex) {
            return pointOrder[orderIndex];
        }

        private void putCoordinate(RegionalSettlementPlan.Point point, int index) {
            long key = coordinateKey(point.x(), point.z());
            int mask = coordinateIndexes.length - 1;
            int slot = coordinateSlot(key, mask);
            // Probing stops either at an empty slot or at the slot that already holds this key,
            // which is then overwritten.
            while (coordinateIndexes[slot] != 0 && coordinateKeys[slot] != key) {
                slot = (slot + 1) & mask;
            }
            coordinateKeys[slot] = key;
            // Stored one-based so that zero marks an empty slot.
            coordinateIndexes[slot] = Math.addExact(index, 1);
        }

        private static int coordinateCapacity(int cellCount) {
            // The product is done in long so large counts cannot overflow int. Capping the target
            // at 2^30 keeps the doubled capacity a positive int, so 2^29 + 1 cells are rejected.
            long target = Math.max(1L, (long) cellCount * 2L);
            if (target > 1L << 30) {
                throw new ArithmeticException("C3 broad-distance coordinate index is too large");
            }
            int capacity = 1;
            while (capacity < target) {
                capacity <<= 1;
            }
            return capacity;
        }

        private static long coordinateKey(int x, int z) {
            // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
            // sign-extending over x, so x=1, z=-1 packs to 0x00000001_FFFFFFFF.
            return ((long) x << 32) | (z & 0xFFFF_FFFFL);
        }

        // 64-bit avalanche mix (MurmurHash3 finalizer) before masking to a slot.
        private static int coordinateSlot(long key, int mask) {
            long mixed = key;
            mixed ^= mixed >>> 33;
            mixed *= 0xff51afd7ed558ccdL;
            mixed ^= mixed >>> 33;
            mixed *= 0xc4ceb9fe1a85ec53L;
            mixed ^= mixed >>> 33;
            return (int) mixed & mask;
        }
    }

    record UnservedPocket(
            int cellCount,
            RegionalSettlementPlan.Point witness,
            long witnessDistance
    ) {
    }

    record CoarseOffsetCheck(
            RegionalSettlementPlan.Point offset,
            int offsetIndex,
            List<StencilEdge> edges
    ) {
        CoarseOffsetCheck {
            Objects.requireNonNull(offset, "C3 coarse stencil offset");
            if (offsetIndex < 0) {
                throw new IllegalArgumentException("C3 coarse stencil offset index is negative");
            }
            // The edge list is copied, so later changes to the caller's list do not reach the
            // check. List.copyOf rejects a null list or null elements.
            edges = List.copyOf(edges);
        }
    }

    /**
     * Each sample packs a relative routing-point index into the upper 31 bits and a segment-start
     * flag into bit 0.
     */
    static final class StencilEdge {
        private static final int STARTS_SEGMENT_BIT = 1;
        private static final int MAXIMUM_RELATIVE_POINT_INDEX = Integer.MAX_VALUE >>> 1;

        private final int[] encodedSamples;

        private StencilEdge(int[] encodedSamples) {
            this.encodedSamples = Objects.requireNonNull(
                    encodedSamples,
                    "C3 coarse stencil edge samples"
            );
            if (encodedSamples.length == 0) {
                throw new IllegalArgumentException("C3 coarse stencil edge is empty");
            }
        }

        private static int encode(int relativePointIndex, boolean startsSegment) {
            // Past 2^30 - 1, shifting left by one would reach the sign bit. For example, index 5
            // with a segment start encodes as 11.
            if (relativePointIndex < 0 || relativePointIndex > MAXIMUM_RELATIVE_POINT_INDEX) {
                throw new IllegalArgumentException(
                        "C3 routing sample index exceeds its primitive encoding"
                );
            }
            return (relativePointIndex << 1)
                    | (startsSegment ? STARTS_SEGMENT_BIT : 0);
        }

        private static int relativePointIndex(int encodedSample) {
            // An unsigned shift drops the flag bit without sign extension.
            return encodedSample >>> 1;
        }

        private static boolean startsSegment(int encodedSample) {
            return (encodedSample & STARTS_SEGMENT_BIT) != 0;
        }

        int sampleCount() {
            return encodedSamples.length;
        }

        int relativePointIndexAt(int sampleIndex) {
            return relativePointIndex(encodedSampleAt(sampleIndex));
        }

        boolean startsSegmentAt(int sampleIndex) {
            return startsSegment(encodedSampleAt(sampleIndex));
        }

        private int encodedSampleAt(int sampleIndex) {
            return encodedSamples[sampleIndex];
        }
    }

    static final class CoarseStencil {
        private final List<CoarseOffsetCheck> checks;
        private final List<RegionalSettlementPlan.Point> routingPoints;
        private final int stepBlocks;
        private final int routingStepBlocks;
        private final LocalPlaceEnvelope envelope;
        private final boolean placementSupportSurface;
        private final RoutingSampleWorkspace workspace;

        private CoarseStencil(
                List<CoarseOffsetCheck> checks,
                List<RegionalSettlementPlan.Point> routingPoints,
                int stepBlocks,
                int routingStepBlocks,
                LocalPlaceEnvelope envelope,
                boolean placementSupportSurface
        ) {
            this.checks = List.copyOf(checks);
            this.routingPoints = List.copyOf(routingPoints);
            this.stepBlocks = stepBlocks;
            this.routingStepBlocks = routingStepBlocks;
            this.envelope = Objects.requireNonNull(
                    envelope,
                    "C3 coarse stencil envelope"
            );
            this.placementSupportSurface = placementSupportSurface;
            // The step is bounded to 16..256 blocks, and the routing step may not exceed it.
            // Stencils that use the placement support surface must have no edges.
            if (this.checks.isEmpty()
                    || this.routingPoints.isEmpty()
                    || stepBlocks < 16
                    || stepBlocks > 256
                    || routingStepBlocks < 1
                    || routingStepBlocks > stepBlocks
                    || (placementSupportSurface && this.checks.stream()
                    .anyMatch(check -> !check.edges().isEmpty()))) {
                throw new IllegalArgumentException("invalid C3 coarse template stencil");
            }
            // A stencil owns a single workspace. Each resetWorkspace call invalidates everything
            // cached for the previous anchor, and it returns the same instance every time.
            workspace = new RoutingSampleWorkspace(this.routingPoints);
        }

        List<CoarseOffsetCheck> checks() {
            return checks;
        }

        List<RegionalSettlementPlan.Point> routingPoints() {
            return routingPoints;
        }

        int stepBlocks() {
            return stepBlocks;
        }

        int routingStepBlocks() {
            return routingStepBlocks;
        }

        LocalPlaceEnvelope envelope() {
            return envelope;
        }

        boolean placementSupportSurface() {
            return placementSupportSurface;
        }

        private RoutingSampleWorkspace resetWorkspace(RegionalSettlementPlan.Point anchor) {
            workspace.reset(anchor);
            return workspace;
        }

        private RoutingSampleWorkspace resetWorkspace(int anchorX, int anchorZ) {
            workspace.reset(anchorX, anchorZ);
            return workspace;
        }
    }

    /**
     * Computes world coordinates and surface heights lazily per anchor. Old entries are
     * invalidated by advancing a generation stamp instead of clearing the arrays.
     */
    private static final class RoutingSampleWorkspace {
        private final List<RegionalSettlementPlan.Point> relativePoints;
        private final int[] worldXs;
        private final int[] worldZs;
        private final int[] surfaceYs;
        // Per point: generationStamp = world point known, +1 = surface sampled, +2 = no surface sample.
        private final int[] stamps;
        private int anchorX;
        private int anchorZ;
        private int generationStamp;

        private RoutingSampleWorkspace(List<RegionalSettlementPlan.Point> relativePoints) {
            this.relativePoints = Objects.requireNonNull(
                    relativePoints,
                    "C3 stencil routing points"
            );
            this.worldXs = new int[relativePoints.size()];
            this.worldZs = new int[relativePoints.size()];
            this.surfaceYs = new int[relativePoints.size()];
            this.stamps = new int[relativePoints.size()];
        }

        private void reset(RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(anchor, "C3 stencil anchor");
            reset(anchor.x(), anchor.z());
        }

        private void reset(int anchorX, int anchorZ) {
            this.anchorX = anchorX;
            this.anchorZ = anchorZ;
            // Each generation uses three stamp values, so the stamp advances by 3. Near overflow
            // the stamps are cleared and restart at 3, so a cleared zero never matches a live
            // generation and generationStamp + 2 never overflows.
            if (generationStamp >= Integer.MAX_VALUE - 5) {
                Arrays.fill(stamps, 0);
                generationStamp = 3;
            } else {
                generationStamp += 3;
            }
        }

        private void ensureWorldPoint(int index) {
            int stamp = stamps[index];
            // Any of the three values for this generation means the world point is already
            // computed for the current anchor.
            if (stamp == generationStamp
                    || stamp == generationStamp + 1
                    || stamp == generationStamp + 2) {
                return;
            }
            RegionalSettlementPlan.Point relative = relativePoints.get(index);
            // addExact throws on overflow instead of wrapping to a distant coordinate.
            int worldX = Math.addExact(anchorX, relative.x());
            int worldZ = Math.addExact(anchorZ, relative.z());
            worldXs[index] = worldX;
            worldZs[index] = worldZ;
            stamps[index] = generationStamp;
        }

        private int worldX(int index) {
            ensureWorldPoint(index);
            return worldXs[index];
        }

        private int worldZ(int index) {
            ensureWorldPoint(index);
            return worldZs[index];
        }

        private long sampleSurfaceY(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                int index,
                boolean placementSupportSurface
        ) {
            ensureWorldPoint(index);
            // The surface is read at most once per generation. A stamp equal to generationStamp
            // means the world point is known but no sample has been taken yet.
            if (stamps[index] == generationStamp) {
                long surfaceY;
                // The support probe is only used when it is requested and the grid implements it.
                // Otherwise the plain surface sample is used.
                if (placementSupportSurface
                        && routingGrid instanceof PlacementSupportSurfaceAuthority supportAuthority) {
                    surfaceY = supportAuthority.placementSupportProbe(
                            worldXs[index],
                            worldZs[index]
                    );
                } else {
                    surfaceY = routingGrid.sampleSurfaceY(worldXs[index], worldZs[index]);
                }
                // Long.MIN_VALUE marks a missing surface and is cached, so that point is not
                // sampled again for this anchor.
                if (surfaceY == Long.MIN_VALUE) {
                    stamps[index] = generationStamp + 2;
                    return surfaceY;
                }
                // toIntExact throws on out-of-range heights. The stamp is not advanced in that
                // case, so the next call samples again.
                surfaceYs[index] = Math.toIntExact(surfaceY);
                stamps[index] = generationStamp + 1;
            }
            return stamps[index] == generationStamp + 2
                    ? Long.MIN_VALUE
                    : surfaceYs[index];
        }
    }

}
