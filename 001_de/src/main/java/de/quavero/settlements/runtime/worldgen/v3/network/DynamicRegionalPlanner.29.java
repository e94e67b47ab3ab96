package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * Reserves deterministic work units before a local CSP step is taken. The
     * caller owns the budget; the planner only declares the unit count and a
     * stable diagnostic reason.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    /** Stable regional-planner failure codes. */
    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * Sorts cells by point only, using the shared point order.
     */
    private static final Comparator<UsableCell> CELL_ORDER = Comparator
            .comparing(UsableCell::point, POINT_ORDER);

    /** Chosen regional locations together with the search evidence that produced them. */
    public record LocationSelection(List<RegionalSettlementPlan.Location> locations, long usableAreaBlocks,
            int maximumUnservedDistanceBlocks, int candidateCells, int usableConnectedCells,
            int exactLocalEnvelopeSealAttempts, int targetedLocalReplans, int exactEnvelopeDistanceChecks,
            int localPlanProposals, int acceptedLocalEnvelopeSeals, int rejectedExactLocationCandidates,
            int rejectedGatewayCandidates, int rejectedNativeEnvelopeCandidates) {
        public LocationSelection(List<RegionalSettlementPlan.Location> locations, long usableAreaBlocks,
                int maximumUnservedDistanceBlocks, int candidateCells, int usableConnectedCells) {
            // Leaves every search counter at zero, which the checks in the canonical constructor
            // accept.
            this(locations, usableAreaBlocks, maximumUnservedDistanceBlocks, candidateCells, usableConnectedCells,
                    0, 0, 0, 0, 0, 0, 0, 0);
        }

        public LocationSelection {
            // A null list becomes empty, and an empty list fails the check below.
            locations = locations == null ? List.of() : List.copyOf(locations);
            // Requires 1 to 15 locations, a distance of at most 1500 blocks, at most 8 targeted
            // replans, and no more replans than seal attempts.
            if (!(!locations.isEmpty() && locations.size() <= 15 && usableAreaBlocks >= 1L
                    && maximumUnservedDistanceBlocks >= 0 && maximumUnservedDistanceBlocks <= 1500
                    && candidateCells >= 1 && usableConnectedCells >= 1 && usableConnectedCells <= candidateCells
                    && exactLocalEnvelopeSealAttempts >= 0 && targetedLocalReplans >= 0 && targetedLocalReplans <= 8
                    && exactEnvelopeDistanceChecks >= 0 && exactLocalEnvelopeSealAttempts >= targetedLocalReplans
                    && localPlanProposals >= 0 && acceptedLocalEnvelopeSeals >= 0
                    && rejectedExactLocationCandidates >= 0 && rejectedGatewayCandidates >= 0
                    && rejectedNativeEnvelopeCandidates >= 0))
                throw new IllegalArgumentException("invalid regional location selection");
        }
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The cast to long comes before abs, because abs of Integer.MIN_VALUE stays negative
            // in int arithmetic.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L)
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0)
                throw new IllegalArgumentException("invalid analytical cell evidence");
        }
    }

    public record ZoneGrid(long worldSeed, MacroZone zone, int gridStepBlocks, List<UsableCell> cells,
            RegionalSettlementPlan.Point preferredCapital) {
        public ZoneGrid {
            zone = Objects.requireNonNull(zone, "macro zone");
            preferredCapital = Objects.requireNonNull(preferredCapital, "preferred capital");
            if (gridStepBlocks < 16 || gridStepBlocks > 512)
                throw new IllegalArgumentException("analytical grid step must be in [16,512]");
            // Sorting by point makes cell order independent of input order. A null list becomes
            // empty and is rejected just below.
            cells = cells == null ? List.of()
                    : cells.stream().sorted(CELL_ORDER).toList();
            if (cells.isEmpty())
                throw new IllegalArgumentException("analytical grid is empty");
            HashSet<RegionalSettlementPlan.Point> unique = new HashSet<>();
            // Cells are identified by point alone. Two cells at one point are rejected even if
            // their other evidence differs.
            for (UsableCell cell : cells)
                if (!unique.add(cell.point()))
                    throw new IllegalArgumentException("duplicate analytical grid cell");
        }
    }

    private record Component(List<UsableCell> cells, long nearestAnchorSquared,
            RegionalSettlementPlan.Point firstPoint) {
    }

    /** Connected cells chosen for C3 placement; at least seven, either exhaustive or a certified fallback. */
    record C3ConnectedComponentSelection(List<UsableCell> cells, boolean certifiedRoutingFallback,
            boolean exhaustive) {
        C3ConnectedComponentSelection {
            cells = cells == null ? List.of() : List.copyOf(cells);
            // Requires at least seven cells, backed either by an exhaustive search or by a
            // certified routing fallback.
            if (cells.size() < 7 || (!certifiedRoutingFallback && !exhaustive))
                throw new IllegalArgumentException("invalid C3 connected-component selection evidence");
        }
    }

    private record Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // A complete band holds 7 to 15 placements.
            if (ordered.size() < 7 || ordered.size() > 15)
                throw new IllegalArgumentException("invalid complete C3 band placement");
        }
    }

    /** A trader location id together with its local envelope and anchor point. */
    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope,
            RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank())
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    private record PlacementKey(int ordinal, RegionalSettlementPlan.Point point, String templateHash) {
    }

    private record RoutingStampedPlacementAttempt(PlacementAttempt attempt,
            long routingAuthorityRevision) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Revision zero is accepted. Only negative revisions are rejected.
            if (routingAuthorityRevision < 0L)
                throw new IllegalArgumentException("negative placement routing-authority revision");
        }
    }

    /**
     * Bounded no-good index for C3 route pairs. A scope is an unordered pair of
     * catalog template ordinals; each active scope holds an open-addressing
     * table of the two locations' packed anchor points. Every scope and table
     * growth is charged against a modelled byte budget.
     */
    static final class RoutePairNogoodIndex {
        /** Modelled bytes per table slot. */
        private static final long MODELED_SLOT_BYTES = 24L;
        private static final long MODELED_SCOPE_BYTES = 256L;
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final int INITIAL_SCOPE_CAPACITY = 4;

        private final String[] templateHashes;
        private final LongPairSet[] conflictsByScope;
        private final long maximumModeledBytes;
        private long retainedModeledBytes = MODELED_BASE_BYTES;
        private int activeScopes;
        private int size;

        RoutePairNogoodIndex(List<String> templateHashes, long maximumModeledBytes) {
            Objects.requireNonNull(templateHashes, "regional route template hashes");
            // 7 to 15 templates gives between 21 and 105 pair scopes.
            if (templateHashes.size() < 7 || templateHashes.size() > 15)
                throw new IllegalArgumentException("regional route pair-nogood index needs 7..15 catalog templates");
            // The budget must cover the base cost plus one scope at initial capacity: 2048 + 256 +
            // 4 * 24 = 2400 modelled bytes.
            if (maximumModeledBytes < MODELED_BASE_BYTES + MODELED_SCOPE_BYTES + INITIAL_SCOPE_CAPACITY
                    * MODELED_SLOT_BYTES)
                throw new IllegalArgumentException("regional route pair-nogood byte budget cannot hold one scope");
            // Ordinals index this array. The hash-taking add and allows overloads reject a hash
            // that differs from the one fixed here for that ordinal.
            this.templateHashes = templateHashes.toArray(String[]::new);
            for (int ordinal = 0; ordinal < this.templateHashes.length; ordinal++) {
                String template = this.templateHashes[ordinal];
                if (template == null || template.isBlank())
                    throw new IllegalArgumentException("regional route pair-nogood index needs frozen template hashes");
            }
            this.maximumModeledBytes = maximumModeledBytes;
            this.conflictsByScope = new LongPairSet[triangularScopeCount(
                    this.templateHashes.length)];
        }

        /** Default budget: eight mebibytes of modelled bytes. */
        RoutePairNogoodIndex(List<String> templateHashes) {
            // 8388608 bytes is 8 * 1024 * 1024.
            this(templateHashes, 8388608L);
        }

        /** Adds one undirected, anchor-exact route conflict; returns false if it was already known. */
        boolean add(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, String firstTemplateHash,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint, String secondTemplateHash) {
            requireFrozenTemplate(firstOrdinal, firstTemplateHash);
            requireFrozenTemplate(secondOrdinal, secondTemplateHash);
            return add(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
        }

        boolean add(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int low = Math.min(firstOrdinal, secondOrdinal);
            int high = Math.max(firstOrdinal, secondOrdinal);
            int scope = scopeIndex(low, high);
            LongPairSet conflicts = conflictsByScope[scope];
            // Keys are stored in ordinal order, so the conflict between ordinal A at p and ordinal
            // B at q is the same entry whichever argument order the caller uses.
            long firstKey = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long secondKey = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            // A conflict that is already known returns here, before any allocation is charged, so
            // repeats never use up budget.
            if (conflicts != null && conflicts.contains(firstKey, secondKey))
                return false;
            if (conflicts == null) {
                long allocationBytes = MODELED_SCOPE_BYTES
                        + INITIAL_SCOPE_CAPACITY * MODELED_SLOT_BYTES;
                // The budget is checked before anything changes, so an exceeded budget throws and
                // leaves the index exactly as it was.
                requireAllocation(allocationBytes, retainedModeledBytes + allocationBytes, activeScopes + 1);
                conflicts = new LongPairSet(INITIAL_SCOPE_CAPACITY);
                conflictsByScope[scope] = conflicts;
                retainedModeledBytes += allocationBytes;
                activeScopes++;
            } else if (conflicts.needsGrowth()) {
                int currentCapacity = conflicts.capacity();
                // Doubling a capacity that would overflow int throws instead of wrapping.
                int grownCapacity = Math.multiplyExact(currentCapacity, 2);
                // The peak holds the old and the new table at the same time.
                long growthBytes = (long) grownCapacity * MODELED_SLOT_BYTES;
                requireAllocation(growthBytes, retainedModeledBytes + growthBytes, activeScopes);
                conflicts.grow(grownCapacity);
                retainedModeledBytes = Math.addExact(
                        retainedModeledBytes,
                        ((long) grownCapacity - currentCapacity) * MODELED_SLOT_BYTES);
            }
            conflicts.add(firstKey, secondKey);
            // Counts distinct conflicts across all scopes, not active scopes.
            size++;
            return true;
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, String firstTemplateHash,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint, String secondTemplateHash) {
            requireFrozenTemplate(firstOrdinal, firstTemplateHash);
            requireFrozenTemplate(secondOrdinal, secondTemplateHash);
            return allows(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint, int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int low = Math.min(firstOrdinal, secondOrdinal);
            int high = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet conflicts = conflictsByScope[scopeIndex(low, high)];
            if (conflicts == null)
                return true;
            long firstKey = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long secondKey = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            return !conflicts.contains(firstKey, secondKey);
        }

        /** Check one pair while charging each key probe immediately. */
        boolean allowsPure(int firstOrdinal, int firstX, int firstZ, int secondOrdinal,
                int secondX, int secondZ, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "regional route pair work authority");
            // Same pair rules as requirePair, but the points arrive as raw coordinates, so there
            // is nothing to null-check.
            if (firstOrdinal == secondOrdinal)
                throw new IllegalArgumentException("regional route nogood needs two distinct location ordinals");
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
            int low = Math.min(firstOrdinal, secondOrdinal);
            int high = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet conflicts = conflictsByScope[scopeIndex(low, high)];
            if (conflicts == null)
                return true;
            // Only scopes that already hold conflicts are charged. A pair whose scope was never
            // used is allowed at no cost.
            work.reserve(1L, "pair_nogood_active_scope_probe");
            long firstKey = pointKey(firstOrdinal < secondOrdinal ? firstX : secondX,
                    firstOrdinal < secondOrdinal ? firstZ : secondZ);
            long secondKey = pointKey(firstOrdinal < secondOrdinal ? secondX : firstX,
                    firstOrdinal < secondOrdinal ? secondZ : firstZ);
            return !conflicts.contains(firstKey, secondKey, work);
        }

        int size() {
            return size;
        }

        int activeScopes() {
            return activeScopes;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static int pairSlotForTest(RegionalSettlementPlan.Point firstPoint,
                RegionalSettlementPlan.Point secondPoint, int capacity) {
            // Slot selection masks with capacity - 1, so the result is only meaningful for a power
            // of two.
            if (capacity < 2 || Integer.bitCount(capacity) != 1)
                throw new IllegalArgumentException("test route pair table capacity must be a power of two");
            return LongPairSet.slot(pointKey(Objects.requireNonNull(firstPoint, "test first point")),
                    pointKey(Objects.requireNonNull(secondPoint, "test second point")), capacity);
        }

        private void requirePair(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            if (firstOrdinal == secondOrdinal)
                throw new IllegalArgumentException("regional route nogood needs two distinct location ordinals");
            Objects.requireNonNull(firstPoint, "first route-nogood point");
            Objects.requireNonNull(secondPoint, "second route-nogood point");
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= templateHashes.length)
                throw new IllegalArgumentException("regional route pair-nogood ordinal is outside its catalog");
        }

        private void requireFrozenTemplate(int ordinal, String templateHash) {
            requireOrdinal(ordinal);
            if (!templateHashes[ordinal].equals(templateHash))
                throw new IllegalArgumentException("regional route pair-nogood scope changed its catalog template");
        }

        private void requireAllocation(long allocationBytes, long requestedPeakBytes,
                int requestedActiveScopes) {
            if (requestedPeakBytes > maximumModeledBytes)
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                        -1, "C3_ROUTE_PAIR_NOGOOD_PERFORMANCE_BLOCKER:entries=" + (size + 1L)
                        + ";active_scopes=" + activeScopes
                        + ";requested_active_scopes=" + requestedActiveScopes
                        + ";retained_bytes=" + retainedModeledBytes
                        + ";allocation_bytes=" + allocationBytes
                        + ";requested_peak_bytes=" + requestedPeakBytes
                        + ";budget_bytes=" + maximumModeledBytes);
        }

        // Index of the unordered pair (low < high) in an upper-triangular layout.
        private int scopeIndex(int low, int high) {
            int templateCount = templateHashes.length;
            // Maps each unordered pair with low < high onto 0..n(n-1)/2-1 without gaps. With seven
            // templates, (0,1) gives 0, (0,6) gives 5, (1,2) gives 1*12/2+0 = 6, and (5,6) gives
            // 5*8/2+0 = 20, the last of 21 scopes.
            return low * (2 * templateCount - low - 1) / 2
                    + high - low - 1;
        }

        private static int triangularScopeCount(int templateCount) {
            return templateCount * (templateCount - 1) / 2;
        }

        private static long pointKey(RegionalSettlementPlan.Point point) {
            return pointKey(point.x(), point.z());
        }

        // Packs x into the high and z into the low 32 bits.
        private static long pointKey(int x, int z) {
            // Without the mask, a negative z would sign-extend and overwrite x. For x = 1 and z =
            // -1 the key is 0x00000001_FFFFFFFF.
            return ((long) x << 32) | (z & 0xffff_ffffL);
        }

        /**
         * Growable open-addressing set of packed point-key pairs with linear
         * probing; the capacity is always a power of two.
         */
        private static final class LongPairSet {
            private long[] firstKeys;
            private long[] secondKeys;
            private byte[] states;
            private int size;

            private LongPairSet(int capacity) {
                this.firstKeys = new long[capacity];
                this.secondKeys = new long[capacity];
                this.states = new byte[capacity];
            }

            private boolean contains(long firstKey, long secondKey) {
                int slot = slot(firstKey, secondKey, firstKeys.length);
                while (states[slot] != 0) {
                    if (firstKeys[slot] == firstKey && secondKeys[slot] == secondKey)
                        return true;
                    // Linear probing wraps from the last slot to slot 0.
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
                return false;
            }

            private boolean contains(long firstKey, long secondKey, FineCspWorkCharger work) {
                int slot = slot(firstKey, secondKey, firstKeys.length);
                while (true) {
                    // Every inspected slot is charged, including the empty slot that ends the
                    // search. A miss at the home slot costs one unit, and each collision costs one
                    // more.
                    work.reserve(1L, "pair_nogood_hash_probe");
                    if (states[slot] == 0)
                        return false;
                    if (firstKeys[slot] == firstKey && secondKeys[slot] == secondKey)
                        return true;
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private void add(long firstKey, long secondKey) {
                int slot = slot(firstKey, secondKey, firstKeys.length);
                while (states[slot] != 0) {
                    if (firstKeys[slot] == firstKey && secondKeys[slot] == secondKey)
                        return;
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
                // Entries are never removed, so a nonzero state always means occupied and no
                // deletion markers are needed.
                states[slot] = 1;
                firstKeys[slot] = firstKey;
                secondKeys[slot] = secondKey;
                size++;
            }

            private boolean needsGrowth() {
                // Growth happens before an insert once the table is half full, so the table is
                // never more than half occupied. Every probe loop therefore reaches an empty slot
                // and ends. Capacity 4 holds two entries and grows to 8 before the third.
                return size >= firstKeys.length / 2;
            }

            private int capacity() {
                return firstKeys.length;
            }

            private void grow(int newCapacity) {
                long[] oldFirstKeys = firstKeys;
                long[] oldSecondKeys = secondKeys;
                byte[] oldStates = states;
                firstKeys = new long[newCapacity];
                secondKeys = new long[newCapacity];
                states = new byte[newCapacity];
                // The count starts again from zero because add counts each entry it moves into the
                // new table.
                size = 0;
                for (int slot = 0; slot < oldStates.length; slot++)
                    if (oldStates[slot] != 0)
                        add(oldFirstKeys[slot], oldSecondKeys[slot]);
            }

            private static int slot(long firstKey, long secondKey, int tableCapacity) {
                long mixed = mix64(firstKey ^ Long.rotateLeft(secondKey, 29));
                // The mask equals a modulo only because the capacity is a power of two. It also
                // clears the sign bit, so the slot is never negative.
                return (int) mixed & (tableCapacity - 1);
            }

        }
    }

}
