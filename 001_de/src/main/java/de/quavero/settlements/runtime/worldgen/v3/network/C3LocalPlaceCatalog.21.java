package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity) {
        LazySupportDiagnostics {
            // The capacity must be positive and can never be exceeded by the entry count.
            if (hits < 0L
                    || misses < 0L
                    || evictions < 0L
                    || entries < 0
                    || capacity <= 0
                    || entries > capacity) {
                throw new IllegalArgumentException("invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<
                    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final boolean ownerCoverageOrderIdentical;
        private final LazyCumulativeWorkBudget scanWork =
                new LazyCumulativeWorkBudget("scan-work-budget", 50000000L);
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget("rank-work-budget", 20000000L);
        private final HashMap<PrimaryOutpostSelectionKey, LazyPrimaryTraderOutpostSelection>
                acceptedPrimaryOutposts = new HashMap<>();
        private final HashMap<PrimaryOutpostExactContext, Long> primaryOutpostExactContexts =
                new HashMap<>();
        private long nextPrimaryOutpostExactContext = -1L;

        /** Identifies an accepted primary outpost of its owning city under one routing revision. */
        private record PrimaryOutpostSelectionKey(
                int owningCityCandidateId,
                int outpostCandidateId,
                long routingRevision) {}

        /** Exact-context identity of one owning city under one routing authority revision. */
        private record PrimaryOutpostExactContext(
                int owningCityCandidateId, long routingRevision) {}

        private record TargetRanking(
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed,
                long[] ownerNearestDistances,
                long routingRevision,
                long constraintRevision) {}

        private final PrefixRanking[] prefixRankings = new PrefixRanking[15];

        /** Returns the accepted primary outpost selection of a complete target, or empty outside primary coarse planning. */
        private Optional<LazyPrimaryTraderOutpostSelection> primaryTraderOutpostSelection(
                int[] candidateIds,
                int targetCount) {
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                return Optional.empty();
            }
            if (candidateIds == null || candidateIds.length != targetCount || targetCount < 2) {
                throw new IllegalArgumentException(
                        "C3 primary outpost selection lacks its complete bound target");
            }
            // The owning city is candidateIds[0] and its outpost is candidateIds[1]. The lookup
            // uses the current routing revision.
            LazyPrimaryTraderOutpostSelection selection =
                    acceptedPrimaryOutposts.get(new PrimaryOutpostSelectionKey(candidateIds[0],
                    candidateIds[1], revision()));
            // Under primary coarse planning, a missing accepted outpost is an error rather than an
            // empty result.
            return Optional.of(Objects.requireNonNull(selection,
                    "C3 resolved primary outpost exact authority"));
        }

        @Override
        public long exactContextKey(
                int candidateOrdinal,
                int candidateId,
                int[] selected,
                int selectedDepth,
                int requestedCityTargetCount) {
            if (!isPrimaryOutpostOrdinal(candidateOrdinal)) {
                return 0L;
            }
            if (selected == null || selectedDepth < 1) {
                return 0L;
            }
            // The key is scoped to the owning city (first selected candidate) and the routing
            // authority revision, so a new routing revision allocates a new key.
            PrimaryOutpostExactContext context = new PrimaryOutpostExactContext(
                    selected[0], preparation.routingGrid().routingAuthorityRevision());
            Long known = primaryOutpostExactContexts.get(context);
            if (known != null) {
                return known.longValue();
            }
            // Context keys are allocated downward from -1 and never reach 0. That keeps them apart
            // from the 0 returned for candidates that have no exact context.
            long allocated = nextPrimaryOutpostExactContext;
            // Long.MIN_VALUE is the last key that can be handed out before subtraction would
            // overflow, so allocation stops there.
            if (allocated == Long.MIN_VALUE) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-exact-context-overflow");
            }
            nextPrimaryOutpostExactContext = Math.subtractExact(allocated, 1L);
            primaryOutpostExactContexts.put(context, allocated);
            return allocated;
        }

        private static String primaryOutpostId(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int candidateId) {
            // The candidate id is rendered as unsigned base 36, so ids stay free of a sign in the
            // path.
            return template.identity().locationId() + "/outpost/"
                    + Integer.toUnsignedString(candidateId, 36);
        }

        private static String primaryOutpostEdgeId(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int candidateId) {
            return template.identity().locationId() + "/trader_gateway/"
                    + Integer.toUnsignedString(candidateId, 36);
        }

        /** Primary outposts are always placed unrotated. */
        private static int primaryOutpostRotation(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
            Objects.requireNonNull(template, "primary outpost template");
            return 0;
        }

        private static String primaryOutpostRoadMaterialProfile(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
            // Uses the material of the first road path at least 3 blocks wide, in graph order, and
            // falls back to the fixed profile when none exists.
            return template.localRoadGraph().paths().stream()
                    .filter(path -> path.widthBlocks() >= 3)
                    .map(WorldBlueprintV3.RoadPath::materialProfile)
                    .findFirst()
                    .orElse("b7_settlements:road/asphalt_damaged");
        }

        /** Manhattan length of each segment of the center line. */
        private static List<Integer> primaryTraderSegmentLengths(
                List<RegionalSettlementPlan.Point> centerLine) {
            Objects.requireNonNull(centerLine, "primary outpost exact route");
            // A route of zero or one point yields an empty list. Points (0,0) then (3,4) yield
            // [7]. Exact arithmetic throws instead of wrapping on extreme coordinates.
            ArrayList<Integer> result = new ArrayList<>(
                    Math.max(0, centerLine.size() - 1));
            for (int index = 1; index < centerLine.size(); index++) {
                RegionalSettlementPlan.Point previous = centerLine.get(index - 1);
                RegionalSettlementPlan.Point next = centerLine.get(index);
                int dx = Math.abs(Math.subtractExact(next.x(), previous.x()));
                int dz = Math.abs(Math.subtractExact(next.z(), previous.z()));
                result.add(Math.addExact(dx, dz));
            }
            return List.copyOf(result);
        }

        private DynamicRegionalPlanner.UsableCell candidate(
                int ordinal,
                int candidateId,
                int[] complete,
                int targetCount,
                GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt) {
            int encodedOwner = candidateOwner(candidateId);
            DynamicRegionalPlanner.UsableCell owner =
                    preparation.ownerCells().get(spatialOwner(encodedOwner));
            // The anchor surface height comes from the placement receipt. Clearance and
            // suitability are inherited from the candidate's spatial owner cell.
            return new DynamicRegionalPlanner.UsableCell(
                    point(ordinal, candidateId, complete, targetCount),
                    receipt.anchorSample().surfaceY(),
                    owner.inlandClearanceBlocks(),
                    owner.suitabilityScore());
        }

        private int logicalCandidateCount(int ordinal) {
            if (ordinal < 0 || ordinal >= 15) {
                throw new IllegalArgumentException("C3 lazy logical candidate ordinal escaped its schedule");
            }
            // Computed in long with exact multiplication before narrowing. For example, 3 variants
            // times 100 spatial owners times 256 gives 76800.
            long logicalCount = Math.multiplyExact(
                    Math.multiplyExact((long) preparation.scheduledVariants().get(ordinal).size(),
                            spatialOwnerCount),
                    256L);
            if (logicalCount > Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "C3 lazy logical candidate count exceeds its checked int API: " + logicalCount);
            }
            return (int) logicalCount;
        }

        private int[] spatialExpansionOrder() {
            int[] result = new int[spatialOwnerCount];
            boolean[] seen = new boolean[spatialOwnerCount];
            int output = 0;
            // Primary owners come first in their given order and the remaining owners follow in
            // ascending order, so each owner appears exactly once. Every step is charged to the
            // rank budget.
            for (int owner : preparation.primaryOwnerIndexes()) {
                rankWork.record();
                if (owner < 0 || owner >= spatialOwnerCount) {
                    throw new IllegalStateException(
                            "C3 lazy primary owner order escaped its full owner domain");
                }
                // A repeated primary owner is tolerated only under primary coarse planning. Any
                // other trigger treats it as corrupt input.
                if (seen[owner]) {
                    if (preparation.trigger()
                            != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                        throw new IllegalStateException(
                                "C3 lazy primary owner order duplicated a legacy owner");
                    }
                    continue;
                }
                seen[owner] = true;
                result[output++] = owner;
            }
            for (int owner = 0; owner < spatialOwnerCount; owner++) {
                rankWork.record();
                if (!seen[owner]) {
                    result[output++] = owner;
                }
            }
            if (output != result.length) {
                throw new IllegalStateException(
                        "C3 lazy spatial expansion order drifted");
            }
            return result;
        }

        private int encodeOwner(int variantIndex, int spatialOwner) {
            if (variantIndex < 0 || variantIndex >= maximumVariantCount
                    || spatialOwner < 0 || spatialOwner >= spatialOwnerCount) {
                throw new IllegalArgumentException("invalid C3 lazy authored owner");
            }
            // Owners are packed variant-major. With 10 spatial owners, variant 2 and spatial owner
            // 3 encode to 23, and floorDiv and floorMod below recover 2 and 3.
            return Math.addExact(Math.multiplyExact(variantIndex, spatialOwnerCount), spatialOwner);
        }

        private int candidateOwner(int candidateId) {
            // Negative ids are rejected before the owner index is derived from them.
            if (candidateId < 0) {
                throw new IllegalArgumentException("negative C3 lazy candidate");
            }
            int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
            if (owner >= ownerCount) {
                throw new IllegalArgumentException("C3 lazy candidate escaped its owner authority");
            }
            return owner;
        }

        private int variantIndex(int candidateId) {
            return variantIndexFromOwner(candidateOwner(candidateId));
        }

        private int variantIndexFromOwner(int owner) {
            return Math.floorDiv(owner, spatialOwnerCount);
        }

        private int spatialOwner(int owner) {
            return Math.floorMod(owner, spatialOwnerCount);
        }

        private LocalPlaceEnvelope.PlacedEnvelope[] placed(int[] selected, int selectedDepth) {
            LocalPlaceEnvelope.PlacedEnvelope[] result =
                    new LocalPlaceEnvelope.PlacedEnvelope[selectedDepth];
            for (int ordinal = 0; ordinal < selectedDepth; ordinal++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                        template(ordinal, selected[ordinal]);
                RegionalSettlementPlan.Point anchor =
                        point(ordinal, selected[ordinal], selected, selectedDepth);
                result[ordinal] = template.envelope().at(anchor.x(), anchor.z());
            }
            return result;
        }

        private TargetRanking targetRanking(int[] selected, int selectedDepth,
                boolean retainOwnerNearestDistances) {
            long routingRevision = revision();
            long constraintRevision = constraints.revision;
            // An empty selection targets the preferred capital and carries no distances.
            if (selectedDepth == 0) {
                return new TargetRanking(preparation.grid().preferredCapital(),
                        new LocalPlaceEnvelope.PlacedEnvelope[0], null,
                        routingRevision, constraintRevision);
            }
            LocalPlaceEnvelope.PlacedEnvelope[] placed = placed(selected, selectedDepth);
            RegionalSettlementPlan.Point best = preparation.coverageCells().getFirst().point();
            // Starting below zero lets any non-negative nearest distance replace the placeholder
            // first cell.
            long bestDistance = -1L;
            // Nearest distances are cached only when owner and coverage order are identical. They
            // start from the prefix one shorter than this selection, if one matches the current
            // revisions.
            long[] ownerNearestDistances = retainOwnerNearestDistances && ownerCoverageOrderIdentical
                    ? matchingPrefixNearestDistances(selected, selectedDepth - 1) : null;
            if (retainOwnerNearestDistances && ownerCoverageOrderIdentical) {
                // With no matching prefix, every placed envelope is scanned. Otherwise only the
                // newest envelope is folded into the prefix distances.
                ownerNearestDistances = ownerNearestDistances == null
                        ? fullNearestDistances(preparation.coverageCells(), placed, scanWork)
                        : extendNearestDistances(preparation.coverageCells(),
                                placed[selectedDepth - 1], ownerNearestDistances, scanWork);
            }
            for (int cellIndex = 0; cellIndex < preparation.coverageCells().size(); cellIndex++) {
                DynamicRegionalPlanner.UsableCell cell =
                        preparation.coverageCells().get(cellIndex);
                long nearest;
                if (ownerNearestDistances != null) {
                    nearest = ownerNearestDistances[cellIndex];
                } else {
                    nearest = Long.MAX_VALUE;
                    for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                        scanWork.record();
                        nearest = Math.min(nearest, envelope.squaredDistanceTo(
                                cell.point().x(), cell.point().z()));
                    }
                }
                RegionalSettlementPlan.Point point = cell.point();
                // Picks the coverage cell farthest from its nearest placed envelope. Ties go to
                // the smaller x, then the smaller z, so the result does not depend on iteration
                // accidents.
                if (nearest > bestDistance || nearest == bestDistance
                        && compareLazyPoints(point, best) < 0) {
                    best = point;
                    bestDistance = nearest;
                }
            }
            return new TargetRanking(best, placed, ownerNearestDistances,
                    routingRevision, constraintRevision);
        }

        /**
         * Returns the cached nearest distances of the matching prefix, or null when no
         * prefix matches the current revisions and coverage cells.
         */
        private long[] matchingPrefixNearestDistances(int[] selected, int prefixDepth) {
            // Prefix depths are only cached from 1 to 14, matching the 15 prefix slots.
            if (!ownerCoverageOrderIdentical || prefixDepth < 1
                    || prefixDepth >= prefixRankings.length) {
                return null;
            }
            PrefixRanking prefix = prefixRankings[prefixDepth];
            if (prefix == null || !prefix.matchesPrefix(selected, prefixDepth, revision(),
                    constraints.revision, preparation.coverageCells().size())) {
                return null;
            }
            return prefix.nearestDistances();
        }

        private long[] matchesTerminalPrefix(int[] complete,
                int targetCount) {
            long[] reusablePrefixNearestDistances = null;
            // The cached prefix is the complete target minus its last element.
            long[] matchedPrefix = matchingPrefixNearestDistances(complete, targetCount - 1);
            if (matchedPrefix != null) {
                reusablePrefixNearestDistances = matchedPrefix;
            }
            return reusablePrefixNearestDistances;
        }

        private boolean validCandidateForOrdinal(int ordinal, int candidateId) {
            if (ordinal < 0 || ordinal >= 15 || candidateId < 0) {
                return false;
            }
            // Reports an owner outside this ordinal's scheduled variants as invalid instead of
            // throwing, unlike requireOwnerForOrdinal.
            int owner = LazyC3CandidateSearch.ownerIndex(candidateId);
            return owner >= 0 && owner < ownerCount
                    && variantIndexFromOwner(owner)
                            < preparation.scheduledVariants().get(ordinal).size();
        }

        private void requireOwnerForOrdinal(int ordinal, int owner) {
            if (ordinal < 0 || ordinal >= 15 || owner < 0 || owner >= ownerCount
                    || variantIndexFromOwner(owner)
                            >= preparation.scheduledVariants().get(ordinal).size()) {
                throw new IllegalArgumentException(
                        "C3 lazy owner escaped its authored ordinal partition");
            }
        }

        private void requirePrefix(int ordinal, int[] selected, int selectedDepth) {
            // A candidate for position ordinal needs exactly ordinal earlier selections.
            if (ordinal < 0 || ordinal >= 15 || selected == null || selectedDepth != ordinal) {
                throw new IllegalArgumentException(
                        "C3 lazy prefix escaped its ordinal authority");
            }
        }
    }

    /**
     * Fixed-capacity FIFO cache of support decisions. Entries are indexed by an
     * open-addressing hash table whose slots hold entry + 1, 0 when empty and
     * TOMBSTONE after an eviction.
     */
    private static final class LazySupportCache {
        private static final int TOMBSTONE = -1;
        private final int capacity;
        private final long[] keys;
        private final long[] revisions;
        private final byte[] decisions;
        private final boolean[] occupied;
        private final int[] slots;
        private int entries;
        private int nextWrite;
        private long hits;
        private long misses;
        private long evictions;

        private LazySupportCache(int capacity) {
            if (capacity <= 0 || Integer.bitCount(capacity) != 1) {
                throw new IllegalArgumentException(
                        "C3 lazy support-cache capacity must be a power of two");
            }
            this.capacity = capacity;
            keys = new long[capacity];
            revisions = new long[capacity];
            decisions = new byte[capacity];
            occupied = new boolean[capacity];
            // The index has twice as many slots as entries, so at most half of them hold live
            // entries. Its length is a power of two, which makes masking with length - 1 valid.
            slots = new int[Math.multiplyExact(capacity, 2)];
        }

        /** Returns the cached decision, or -1; a supported decision only holds for its own revision. */
        private int lookup(int ordinal, int candidateId, long revision,
                LazyCumulativeWorkBudget supportWork) {
            int entry = findEntry(key(ordinal, candidateId), supportWork);
            // A decision of 0 (unsupported) is reused under any revision. A decision of 1
            // (supported) counts as a hit only for the revision it was stored with. A miss returns
            // -1, which stored decisions never take.
            if (entry >= 0 && (decisions[entry] != 1 || revisions[entry] == revision)) {
                hits += 1L;
                return decisions[entry];
            }
            misses += 1L;
            return -1;
        }

        private void put(int ordinal, int candidateId, long revision, boolean supported,
                LazyCumulativeWorkBudget supportWork) {
            long key = key(ordinal, candidateId);
            int existing = findEntry(key, supportWork);
            // A key already cached is updated in place and keeps its FIFO position, so rewriting a
            // decision never delays its eviction.
            if (existing >= 0) {
                supportWork.record(2L);
                revisions[existing] = revision;
                decisions[existing] = supported ? (byte) 1 : (byte) 0;
                return;
            }
            int entry = nextWrite;
            // The slot of the entry about to be overwritten is found before insertion, so that
            // insertionSlot can treat it as free and reuse it within the same probe chain.
            int removedSlot = occupied[entry] ? slotForEntry(keys[entry], entry, supportWork) : -1;
            int insertedSlot = insertionSlot(key, removedSlot, supportWork);
            supportWork.record(occupied[entry] ? 7L : 6L);
            // Advances the FIFO cursor with a mask, which needs a power-of-two capacity: with
            // capacity 8, cursor 7 wraps to 0.
            nextWrite = nextWrite + 1 & capacity - 1;
            // A found slot means a live entry is being replaced: its index slot becomes a
            // tombstone and the entry count stays the same. Only an unused entry raises the count.
            if (removedSlot >= 0) {
                slots[removedSlot] = TOMBSTONE;
                evictions += 1L;
            } else {
                occupied[entry] = true;
                entries++;
            }
            keys[entry] = key;
            revisions[entry] = revision;
            decisions[entry] = supported ? (byte) 1 : (byte) 0;
            slots[insertedSlot] = entry + 1;
        }

        private LazySupportDiagnostics diagnostics() {
            return new LazySupportDiagnostics(hits, misses, evictions, entries, capacity);
        }

        private int findEntry(long key, LazyCumulativeWorkBudget supportWork) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probes = 0; probes < slots.length; probes++) {
                supportWork.record();
                int encoded = slots[slot];
                // An empty slot ends the probe chain. Tombstones are stepped over, so keys stored
                // past an evicted slot can still be found.
                if (encoded == 0) {
                    return -1;
                }
                if (encoded != TOMBSTONE) {
                    int entry = encoded - 1;
                    if (occupied[entry] && keys[entry] == key) {
                        return entry;
                    }
                }
                slot = slot + 1 & mask;
            }
            return -1;
        }

        /** Finds the slot for a new key, treating the slot being evicted as a tombstone. */
        private int insertionSlot(long key, int removedSlot, LazyCumulativeWorkBudget supportWork) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            int firstTombstone = -1;
            for (int probes = 0; probes < slots.length; probes++) {
                supportWork.record();
                int encoded = slot == removedSlot ? TOMBSTONE : slots[slot];
                if (encoded == TOMBSTONE && firstTombstone < 0) {
                    firstTombstone = slot;
                } else if (encoded == 0) {
                    // The first tombstone seen is preferred over the empty slot that ends the
                    // chain, which keeps probe chains short.
                    return firstTombstone >= 0 ? firstTombstone : slot;
                }
                slot = slot + 1 & mask;
            }
            if (firstTombstone < 0) {
                throw new IllegalStateException("C3 lazy support-cache index exhausted");
            }
            return firstTombstone;
        }

        private int slotForEntry(long key, int entry, LazyCumulativeWorkBudget supportWork) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probes = 0; probes < slots.length; probes++) {
                supportWork.record();
                int encoded = slots[slot];
                // Reaching an empty slot means the entry is not in its own probe chain, so the
                // index and the FIFO arrays disagree.
                if (encoded == 0) {
                    break;
                }
                if (encoded == entry + 1) {
                    return slot;
                }
                slot = slot + 1 & mask;
            }
            throw new IllegalStateException("C3 lazy support-cache FIFO lost its hash entry");
        }

        private static long key(int ordinal, int candidateId) {
            // The candidate id is masked to its unsigned low 32 bits so a negative id cannot
            // sign-extend into the ordinal half: ordinal 2, id 5 gives 0x0000000200000005.
            return (long) ordinal << 32 | candidateId & 0xffffffffL;
        }

        /** 64-bit finalizer mix of the key, masked to a slot index. */
        private static int hashSlot(long key, int mask) {
            long mixed = key;
            mixed = (mixed ^ mixed >>> 33) * -49064778989728563L;
            mixed = (mixed ^ mixed >>> 33) * -4265267296055464877L;
            return (int) (mixed ^ mixed >>> 33) & mask;
        }
    }

    private static void requireCanonicalLazyBand(int minimumTargetCount, int maximumTargetCount) {
        // The band is limited to the 15 ordinal slots used by the schedule and prefix arrays.
        if (minimumTargetCount < 1 || maximumTargetCount < minimumTargetCount
                || maximumTargetCount > 15) {
            throw new IllegalArgumentException("C3 lazy target band must remain inside 1..15");
        }
    }

    private static int compareLazyEndpoint(
            int firstOrdinal,
            RegionalSettlementPlan.Point firstAnchor,
            int secondOrdinal,
            RegionalSettlementPlan.Point secondAnchor) {
        // Endpoints are ordered by ordinal first and by anchor point only within the same ordinal.
        int compared = Integer.compare(firstOrdinal, secondOrdinal);
        return compared != 0 ? compared : compareLazyPoints(firstAnchor, secondAnchor);
    }

    private static int compareLazyPoints(
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second) {
        int compared = Integer.compare(first.x(), second.x());
        return compared != 0 ? compared : Integer.compare(first.z(), second.z());
    }

    private static long[] canonicalLazyPortKeys(
            List<RegionalSettlementPlan.Point> ports,
            String side) {
        Objects.requireNonNull(ports, "C3 lazy reachability " + side + " ports");
        // An empty side is rejected, so a reachability cut always has ports on both sides.
        if (ports.isEmpty()) {
            throw new IllegalArgumentException(
                    "C3 lazy reachability " + side + " partition is empty");
        }
        long[] canonical = new long[ports.size()];
        for (int index = 0; index < ports.size(); index++) {
            canonical[index] = lazyReachabilityPortKey(
                    Objects.requireNonNull(ports.get(index),
                            "C3 lazy reachability " + side + " port"));
        }
        // Sorting makes the keys usable by the duplicate check, the binary search in
        // containsLazyPortKey and the merge in requireDisjointLazyPortKeys.
        Arrays.sort(canonical);
        for (int index = 1; index < canonical.length; index++) {
            if (canonical[index - 1] == canonical[index]) {
                throw new IllegalArgumentException(
                        "duplicate C3 lazy reachability port");
            }
        }
        return canonical;
    }

    private static void requireDisjointLazyPortKeys(long[] first, long[] second) {
        int firstIndex = 0;
        int secondIndex = 0;
        // A linear merge that is only correct when both arrays are sorted ascending, as
        // canonicalLazyPortKeys returns them.
        while (firstIndex < first.length && secondIndex < second.length) {
            int compared = Long.compare(first[firstIndex], second[secondIndex]);
            if (compared == 0) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability-cut partitions overlap");
            }
            if (compared < 0) {
                firstIndex++;
            } else {
                secondIndex++;
            }
        }
    }

    private static boolean containsLazyPortKey(long[] keys, long requested) {
        // Requires keys sorted ascending.
        return Arrays.binarySearch(keys, requested) >= 0;
    }

    private static long lazyReachabilityPortKey(RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 lazy reachability port");
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                point.x(), point.z());
    }

}
