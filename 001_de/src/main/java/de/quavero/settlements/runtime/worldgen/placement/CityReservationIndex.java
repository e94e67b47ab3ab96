/*
 * Keeps, for each chunk-generator structure state, a bucketed spatial index of city reservations
 * and answers whether a circular structure footprint around an anchor comes within reach of any of
 * them. Each reservation is a set of rectangles widened by a blend width. The static methods check
 * their arguments, find or lazily create the StateIndex for the state in a weak map, and delegate
 * to it. A StateIndex holds four kinds of reservation: generic registered ones, a single start,
 * trade ones per route, and natural ones per lattice cell. Installing a start, trade or fleet
 * reservation drops the same city's generic and natural entries. An optional preparer runs before
 * each conflict query, once per anchor and radius, through cached futures, and a lifecycle lock
 * keeps invalidation from landing between that preparation and the query.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * One reservation index per concrete structure state.
 */
public final class CityReservationIndex {
    /**
     * Edge length of the square bucket grid. Block coordinates map to buckets by floor division,
     * so block -1 falls in bucket -1, block 255 in bucket 0 and block 256 in bucket 1.
     */
    private static final int BUCKET_SIZE_BLOCKS = 256;
    /**
     * Soft cap on cached preparation futures. Trimming evicts only completed futures, so while
     * many preparations are still running the map can stay above this size.
     */
    private static final int MAX_COMPLETED_PREPARATIONS = 4096;
    /**
     * Guards INDEX_BY_STATE, because WeakHashMap is not synchronized and both lookups and lazy
     * creation go through it.
     */
    private static final Object STATE_INDEX_LOCK = new Object();
    /**
     * Weak keys let a state's whole index be collected once the state is no longer strongly
     * reachable elsewhere. WeakHashMap matches keys with equals and hashCode.
     */
    private static final Map<ChunkGeneratorStructureState, StateIndex> INDEX_BY_STATE =
        new WeakHashMap<>();
    /**
     * Per-thread identity set of states whose preparer is currently running on this thread. It
     * lets a preparer that itself triggers a conflict query for the same state skip a second,
     * nested preparation.
     */
    private static final ThreadLocal<Set<ChunkGeneratorStructureState>> PREPARING_STATES =
        ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private CityReservationIndex() {
    }

    /**
     * Returns false, and changes nothing, when the city already has a generic, start or trade
     * reservation. A natural reservation of the same city is dropped in favour of the registered
     * one.
     */
    public static boolean register(
        ChunkGeneratorStructureState state,
        CityPlan cityPlan
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(cityPlan, "cityPlan");
        return indexFor(state).register(Reservation.from(cityPlan));
    }

    /**
     * Installs the plan as the single start reservation, replacing any previous start even if it
     * belongs to another city.
     */
    public static boolean replaceStart(
        ChunkGeneratorStructureState state,
        CityPlan cityPlan
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(cityPlan, "cityPlan");
        return indexFor(state).replaceStart(Reservation.from(cityPlan));
    }

    /**
     * The dimension is checked here because a Reservation keeps only the city id, the regions and
     * the buckets, not the dimension.
     */
    public static boolean replaceTrade(
        ChunkGeneratorStructureState state,
        TradeRouteKey route,
        CityPlan cityPlan
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(route, "route");
        Objects.requireNonNull(cityPlan, "cityPlan");
        if (!route.dimensionId().equals(cityPlan.dimensionId())) {
            throw new IllegalArgumentException(
                "trade reservation dimension differs from its route"
            );
        }
        return indexFor(state).replaceTrade(route, Reservation.from(cityPlan));
    }

    /**
     * The first plan becomes the start, and each later plan at position i becomes a trade
     * reservation on route ordinal i - 1 with the first city as source. For plans [A, B, C] this
     * gives start A, then (seed, dim, A, 0) -> B and (seed, dim, A, 1) -> C. The old start and
     * trades are swapped out as one step under the write lock.
     */
    public static boolean replaceFixedV3Fleet(
        ChunkGeneratorStructureState state,
        long worldSeed,
        String dimensionId,
        List<CityPlan> cityPlans
    ) {
        Objects.requireNonNull(state, "state");
        if (dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException("V3 fleet dimension is required");
        }
        // A null list is treated as empty and is therefore rejected just below.
        List<CityPlan> ordered = cityPlans == null ? List.of() : List.copyOf(cityPlans);
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("fixed V3 fleet must not be empty");
        }
        // The start reservation is built, and its regions validated, before the loop checks
        // dimensions and duplicates.
        Reservation start = Reservation.from(ordered.getFirst());
        LinkedHashMap<TradeRouteKey, Reservation> traders = new LinkedHashMap<>();
        HashSet<UUID> identities = new HashSet<>();
        for (int index = 0; index < ordered.size(); index++) {
            CityPlan city = Objects.requireNonNull(ordered.get(index), "fixed V3 city");
            if (!dimensionId.equals(city.dimensionId())) {
                throw new IllegalArgumentException("fixed V3 fleet crosses dimensions");
            }
            // Duplicate city ids are rejected anywhere in the list, including a later entry that
            // repeats the start city.
            if (!identities.add(city.cityId())) {
                throw new IllegalArgumentException("fixed V3 fleet contains a duplicate city");
            }
            if (index > 0) {
                traders.put(
                    new TradeRouteKey(
                        worldSeed,
                        dimensionId,
                        ordered.getFirst().cityId(),
                        index - 1
                    ),
                    Reservation.from(city)
                );
            }
        }
        // Map.copyOf does not keep insertion order, so the index sorts the routes itself when it
        // installs them.
        return indexFor(state).replaceFixedV3Fleet(start, Map.copyOf(traders));
    }

    public static boolean replaceNatural(
        ChunkGeneratorStructureState state,
        NaturalCellKey cell,
        CityPlan cityPlan
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(cityPlan, "cityPlan");
        // The dimension must agree, but the seed in the cell key is not compared with anything.
        if (!cell.dimensionId().equals(cityPlan.dimensionId())) {
            throw new IllegalArgumentException(
                "natural reservation dimension differs from its lattice cell"
            );
        }
        return indexFor(state).replaceNatural(cell, Reservation.from(cityPlan));
    }

    /**
     * Unlike the CityPlan overload, this one has no dimension to compare. Reservation.from rejects
     * a null city id, a null region, an empty region list and a blend width outside 0..1024.
     */
    public static boolean replaceNatural(
        ChunkGeneratorStructureState state,
        NaturalCellKey cell,
        UUID cityId,
        List<TerrainRegion.Rect> regions,
        int blendWidth
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(cell, "cell");
        return indexFor(state).replaceNatural(
            cell,
            Reservation.from(cityId, regions, blendWidth)
        );
    }

    public static boolean removeNatural(
        ChunkGeneratorStructureState state,
        NaturalCellKey cell
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(cell, "cell");
        // An index is only looked up here, never created, so removing from an unseen state leaves
        // no empty index behind.
        StateIndex index = existingIndex(state);
        return index != null && index.removeNatural(cell);
    }

    /**
     * Counts distinct city ids across generic, start, trade and natural reservations, so a city
     * held under two kinds counts once.
     */
    public static int registeredCityCount(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.size();
    }

    public static int naturalReservationCount(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.naturalSize();
    }

    public static int tradeReservationCount(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.tradeSize();
    }

    /**
     * Attach the single candidate preparer for one concrete state.
     *
     * <p>Attaching the same preparer again changes nothing. Replacing it clears the cached
     * preparations.</p>
     */
    public static boolean attachPreparer(
        ChunkGeneratorStructureState state,
        ReservationPreparer preparer
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(preparer, "preparer");
        // Creates the index if needed, so a preparer can be attached before any reservation
        // exists.
        return indexFor(state).attachPreparer(preparer);
    }

    public static boolean clearPreparer(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index != null && index.clearPreparer();
    }

    /** Forget prepared queries while retaining the reservations. */
    public static int invalidatePreparedQueries(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        // Returns how many cached preparation futures were dropped, or 0 when the state has no
        // index.
        return index == null ? 0 : index.invalidatePreparedQueries();
    }

    /**
     * Discard all natural reservations and prepared queries. Fixed, start and trade reservations
     * remain untouched, and no query can observe the intermediate state.
     */
    public static int invalidateNaturalPlanningForReload(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        StateIndex index = existingIndex(state);
        return index == null ? 0 : index.invalidateNaturalPlanningForReload();
    }

    /**
     * Whether a structure with a circular radius and clearance around the anchor overlaps any
     * reservation. The attached preparer, if any, runs before the check.
     */
    public static boolean conflicts(
        ChunkGeneratorStructureState state,
        Identifier structureId,
        int anchorBlockX,
        int anchorBlockZ,
        int horizontalRadiusBlocks,
        int clearanceBlocks
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(structureId, "structureId");
        // A negative radius or clearance would shrink the query below its anchor, so both are
        // rejected.
        if (horizontalRadiusBlocks < 0 || clearanceBlocks < 0) {
            throw new IllegalArgumentException("structure radius and clearance must be non-negative");
        }
        // addExact throws ArithmeticException on overflow, for example a radius of
        // Integer.MAX_VALUE plus any positive clearance.
        int queryRadius = Math.addExact(horizontalRadiusBlocks, clearanceBlocks);
        StateIndex index = existingIndex(state);
        // With no index there are neither reservations nor a preparer, so the answer is false and
        // no index is created for the query.
        if (index == null) {
            return false;
        }
        return index.prepareAndConflicts(state, anchorBlockX, anchorBlockZ, queryRadius);
    }

    /**
     * Lazily creates the index under the global lock so that two threads asking for the same state
     * receive the same instance.
     */
    private static StateIndex indexFor(ChunkGeneratorStructureState state) {
        synchronized (STATE_INDEX_LOCK) {
            return INDEX_BY_STATE.computeIfAbsent(state, ignored -> new StateIndex());
        }
    }

    /**
     * Lookup only, so read-only calls on a state never seen before don't add map entries.
     */
    private static StateIndex existingIndex(ChunkGeneratorStructureState state) {
        synchronized (STATE_INDEX_LOCK) {
            return INDEX_BY_STATE.get(state);
        }
    }

    /**
     * Reuses the chunk-position packing of two ints into one long, applied here to bucket
     * coordinates rather than chunk coordinates.
     */
    private static long bucketKey(int bucketX, int bucketZ) {
        return ChunkPos.pack(bucketX, bucketZ);
    }

    /**
     * Lowest bucket reached by coordinate minus radius. For coordinate 100 and radius 200,
     * floorDiv(-100, 256) is -1. subtractExact throws on int overflow.
     */
    private static int minimumBucket(int blockCoordinate, int radius) {
        return Math.floorDiv(Math.subtractExact(blockCoordinate, radius), BUCKET_SIZE_BLOCKS);
    }

    /**
     * Highest bucket reached by coordinate plus radius. For coordinate 100 and radius 200,
     * floorDiv(300, 256) is 1.
     */
    private static int maximumBucket(int blockCoordinate, int radius) {
        return Math.floorDiv(Math.addExact(blockCoordinate, radius), BUCKET_SIZE_BLOCKS);
    }

    /**
     * Whether the squared distance between the bucket and the rectangle is within the blend
     * width.
     */
    private static boolean bucketIntersectsMask(
        int bucketX,
        int bucketZ,
        TerrainRegion.Rect bounds,
        int blendWidth
    ) {
        // The bucket bounds are computed in long so that extreme bucket coordinates times 256
        // cannot overflow.
        long bucketMinX = (long) bucketX * BUCKET_SIZE_BLOCKS;
        long bucketMinZ = (long) bucketZ * BUCKET_SIZE_BLOCKS;
        long bucketMaxX = bucketMinX + BUCKET_SIZE_BLOCKS - 1L;
        long bucketMaxZ = bucketMinZ + BUCKET_SIZE_BLOCKS - 1L;
        // dx is the gap along X between the bucket and the rectangle, and 0 when their X ranges
        // overlap. For bucket 0 (blocks 0..255) and a rectangle starting at X 300, dx is 45. With
        // dz 0 and a blend width of 50, 2025 <= 2500 holds, so the bucket is kept.
        long dx = bucketMaxX < bounds.minX() ? bounds.minX() - bucketMaxX
            : bucketMinX > bounds.maxX() ? bucketMinX - bounds.maxX() : 0L;
        long dz = bucketMaxZ < bounds.minZ() ? bounds.minZ() - bucketMaxZ
            : bucketMinZ > bounds.maxZ() ? bucketMinZ - bounds.maxZ() : 0L;
        // The test uses <=, so a gap exactly equal to the blend width still counts as touching.
        return dx * dx + dz * dz <= (long) blendWidth * (long) blendWidth;
    }

    /**
     * Holds the reservations of one state. lock guards the reservation maps and buckets.
     * lifecycleLock is read-held by queries and natural edits and write-held by preparer changes
     * and invalidations. The preparationLock monitor guards the future cache and preparer swaps.
     * Wherever lifecycleLock is taken, it is taken before the other two.
     */
    private static final class StateIndex {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();
        private final Object preparationLock = new Object();
        /**
         * Generic reservations added by register, keyed by city id.
         */
        private final Map<UUID, Reservation> reservationsById = new HashMap<>();
        /**
         * The single start reservation. It stays null until replaceStart or replaceFixedV3Fleet
         * sets it.
         */
        private Reservation startReservation;
        /**
         * Trade reservations by route, paired with the reverse map below. The two are changed
         * together in removeTradeLocked and on every install.
         */
        private final Map<TradeRouteKey, Reservation> tradeReservationsByRoute = new HashMap<>();
        private final Map<UUID, TradeRouteKey> tradeRoutesByCityId = new HashMap<>();
        /**
         * Natural reservations by lattice cell, paired with the reverse map below. The two are
         * changed together in removeNaturalLocked and on install.
         */
        private final Map<NaturalCellKey, Reservation> naturalReservationsByCell = new HashMap<>();
        private final Map<UUID, NaturalCellKey> naturalCellsByCityId = new HashMap<>();
        /**
         * Each reservation is listed under every bucket key in its buckets set. A list is removed
         * as soon as it becomes empty.
         */
        private final Map<Long, List<Reservation>> reservationsByBucket = new HashMap<>();
        /**
         * An access-ordered LinkedHashMap (third argument true), so iteration runs least recently
         * used first. The get in prepare counts as an access, and trimCompletedPreparations relies
         * on this order.
         */
        private final LinkedHashMap<PreparationKey, CompletableFuture<Void>> preparations =
            new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Volatile so that prepare can bail out without taking the monitor. It then re-reads the
         * preparer under the monitor before using it.
         */
        private volatile ReservationPreparer preparer;

        boolean attachPreparer(ReservationPreparer replacement) {
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    // Preparers are compared by identity, so an equal but distinct preparer still
                    // replaces the old one and clears the cache.
                    if (preparer == replacement) {
                        return false;
                    }
                    // Under the lifecycle write lock, this swap waits until every running
                    // prepareAndConflicts has finished.
                    preparer = replacement;
                    preparations.clear();
                    return true;
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        boolean clearPreparer() {
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    if (preparer == null) {
                        return false;
                    }
                    preparer = null;
                    preparations.clear();
                    return true;
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        boolean prepareAndConflicts(
            ChunkGeneratorStructureState state,
            int anchorBlockX,
            int anchorBlockZ,
            int queryRadius
        ) {
            // Holding the lifecycle read lock keeps invalidation from running between
            // preparation and the query.
            lifecycleLock.readLock().lock();
            try {
                // Preparation runs first and on the caller's thread, so reservations it installs
                // are already visible to the bucket scan that follows.
                prepare(state, anchorBlockX, anchorBlockZ, queryRadius);
                return conflicts(anchorBlockX, anchorBlockZ, queryRadius);
            } finally {
                lifecycleLock.readLock().unlock();
            }
        }

        private void prepare(
            ChunkGeneratorStructureState state,
            int anchorBlockX,
            int anchorBlockZ,
            int queryRadius
        ) {
            // Fast exit with no locking when no preparer is attached.
            ReservationPreparer current = preparer;
            if (current == null) {
                return;
            }
            Set<ChunkGeneratorStructureState> activeStates = PREPARING_STATES.get();
            if (activeStates.contains(state)) {
                // Skip re-entrant preparation of the same state on this thread.
                return;
            }

            // Futures are cached per exact anchor and radius, so two queries at nearby anchors
            // each run the preparer.
            PreparationKey key = new PreparationKey(anchorBlockX, anchorBlockZ, queryRadius);
            CompletableFuture<Void> future;
            // Only the thread that inserts the future runs the preparer. Every other thread with
            // the same key waits on that future.
            boolean owner = false;
            synchronized (preparationLock) {
                // Re-read the preparer under the same monitor that invalidation clears.
                current = preparer;
                if (current == null) {
                    return;
                }
                future = preparations.get(key);
                if (future == null) {
                    future = new CompletableFuture<>();
                    preparations.put(key, future);
                    owner = true;
                }
            }
            // A waiting thread blocks in join. If the owning thread fails, the waiter rethrows the
            // same cause.
            if (!owner) {
                awaitPreparation(future);
                return;
            }
            // The state is marked before the preparer runs, so a nested conflict query from inside
            // the preparer skips preparation instead of waiting on its own unfinished future.
            activeStates.add(state);
            try {
                current.prepare(state, anchorBlockX, anchorBlockZ, queryRadius);
                // The future is completed before trimming, so this entry is itself eligible for
                // eviction.
                future.complete(null);
                trimCompletedPreparations();
            } catch (Throwable error) {
                synchronized (preparationLock) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // future, so a newer future inserted after a cache clear is left alone. Later
                    // queries with this key run the preparer again.
                    preparations.remove(key, future);
                }
                future.completeExceptionally(error);
                // Unchecked exceptions and errors are rethrown unchanged. Any other Throwable,
                // which can reach here only as a checked exception, is wrapped in
                // IllegalStateException.
                if (error instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                if (error instanceof Error generationError) {
                    throw generationError;
                }
                throw new IllegalStateException("city reservation preparation failed", error);
            } finally {
                // When no preparation remains active on this thread, the thread-local entry is
                // removed rather than kept as an empty set.
                activeStates.remove(state);
                if (activeStates.isEmpty()) {
                    PREPARING_STATES.remove();
                }
            }
        }

        private void trimCompletedPreparations() {
            synchronized (preparationLock) {
                // Example: at 4100 entries the loop walks from the least recently used entry,
                // evicting completed futures until 4096 remain. If every future is still running,
                // the size stays above the cap.
                if (preparations.size() <= MAX_COMPLETED_PREPARATIONS) {
                    return;
                }
                // Evict completed preparations, least recently used first.
                Iterator<Map.Entry<PreparationKey, CompletableFuture<Void>>> iterator =
                    preparations.entrySet().iterator();
                while (preparations.size() > MAX_COMPLETED_PREPARATIONS && iterator.hasNext()) {
                    Map.Entry<PreparationKey, CompletableFuture<Void>> entry = iterator.next();
                    if (entry.getValue().isDone()) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * join wraps a failure in CompletionException. The cause is unwrapped so waiters see the
         * same exception the owning thread threw.
         */
        private static void awaitPreparation(CompletableFuture<Void> future) {
            try {
                future.join();
            } catch (CompletionException completionException) {
                Throwable cause = completionException.getCause();
                if (cause instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                if (cause instanceof Error generationError) {
                    throw generationError;
                }
                // A checked cause is rethrown still wrapped.
                throw completionException;
            }
        }

        boolean register(Reservation reservation) {
            lock.writeLock().lock();
            try {
                // Duplicates are refused rather than replaced, so registering a city again with
                // different regions returns false and keeps the first reservation.
                if (startReservation != null && startReservation.cityId().equals(reservation.cityId())) {
                    return false;
                }
                if (tradeRoutesByCityId.containsKey(reservation.cityId())) {
                    return false;
                }
                if (reservationsById.containsKey(reservation.cityId())) {
                    return false;
                }
                // A registered city replaces the natural reservation of the same city.
                NaturalCellKey naturalOwner = naturalCellsByCityId.get(reservation.cityId());
                if (naturalOwner != null) {
                    Reservation natural = naturalReservationsByCell.get(naturalOwner);
                    if (natural != null) {
                        removeNaturalLocked(naturalOwner, natural);
                    }
                }
                reservationsById.put(reservation.cityId(), reservation);
                addToBuckets(reservation);
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceStart(Reservation reservation) {
            lock.writeLock().lock();
            try {
                Reservation previous = startReservation;
                // Record equality compares the city id, the region list and the bucket set by
                // value, so installing the same plan again returns false.
                if (reservation.equals(previous)) {
                    return false;
                }
                // Remove every generic, trade and natural reservation of this city under the
                // same lock before publishing it as the start.
                Reservation duplicateFixed = reservationsById.remove(reservation.cityId());
                removeFromBuckets(duplicateFixed);
                TradeRouteKey tradeOwner = tradeRoutesByCityId.get(reservation.cityId());
                if (tradeOwner != null) {
                    Reservation trade = tradeReservationsByRoute.get(tradeOwner);
                    if (trade != null) {
                        removeTradeLocked(tradeOwner, trade);
                    }
                }
                NaturalCellKey naturalOwner = naturalCellsByCityId.get(reservation.cityId());
                if (naturalOwner != null) {
                    Reservation natural = naturalReservationsByCell.get(naturalOwner);
                    if (natural != null) {
                        removeNaturalLocked(naturalOwner, natural);
                    }
                }
                // The previous start may belong to another city. It is dropped entirely, not
                // turned into a generic reservation. Bucket removal is by identity, so it is safe
                // even when the previous start has equal contents.
                startReservation = reservation;
                removeFromBuckets(previous);
                addToBuckets(reservation);
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceTrade(TradeRouteKey route, Reservation reservation) {
            lock.writeLock().lock();
            try {
                Reservation previous = tradeReservationsByRoute.get(route);
                if (reservation.equals(previous)) {
                    return false;
                }
                // Rejected instead of silently moving the city, because the start reservation
                // takes precedence.
                if (startReservation != null && startReservation.cityId().equals(reservation.cityId())) {
                    throw new IllegalArgumentException("trade reservation duplicates the start city");
                }
                // The trade reservation supersedes any generic or natural reservation of the
                // same city.
                Reservation duplicateFixed = reservationsById.remove(reservation.cityId());
                removeFromBuckets(duplicateFixed);
                NaturalCellKey naturalOwner = naturalCellsByCityId.get(reservation.cityId());
                if (naturalOwner != null) {
                    Reservation natural = naturalReservationsByCell.get(naturalOwner);
                    if (natural != null) {
                        removeNaturalLocked(naturalOwner, natural);
                    }
                }
                // A city occupies at most one route. Its reservation on a different route is
                // removed first.
                TradeRouteKey previousOwner = tradeRoutesByCityId.get(reservation.cityId());
                if (previousOwner != null && !previousOwner.equals(route)) {
                    Reservation duplicateTrade = tradeReservationsByRoute.get(previousOwner);
                    if (duplicateTrade != null) {
                        removeTradeLocked(previousOwner, duplicateTrade);
                    }
                }
                // The route's previous holder may be another city. removeTradeLocked also clears
                // that city's reverse entry, but only if it still points at this route.
                if (previous != null) {
                    removeTradeLocked(route, previous);
                }
                tradeReservationsByRoute.put(route, reservation);
                tradeRoutesByCityId.put(reservation.cityId(), route);
                addToBuckets(reservation);
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceFixedV3Fleet(
            Reservation replacementStart,
            Map<TradeRouteKey, Reservation> replacementTrades
        ) {
            lock.writeLock().lock();
            try {
                // Map equality compares keys and reservations by value, so resubmitting an
                // identical fleet returns false without touching the buckets.
                boolean sameStart = replacementStart.equals(startReservation);
                boolean sameTrades = tradeReservationsByRoute.equals(replacementTrades);
                if (sameStart && sameTrades) {
                    return false;
                }
                removeFromBuckets(startReservation);
                for (Reservation trade : tradeReservationsByRoute.values()) {
                    removeFromBuckets(trade);
                }
                startReservation = null;
                tradeReservationsByRoute.clear();
                tradeRoutesByCityId.clear();

                ArrayList<Reservation> installing = new ArrayList<>();
                installing.add(replacementStart);
                installing.addAll(replacementTrades.values());
                // Each incoming city loses any generic or natural reservation it had, leaving it
                // under exactly one fleet entry.
                for (Reservation reservation : installing) {
                    Reservation generic = reservationsById.remove(reservation.cityId());
                    removeFromBuckets(generic);
                    NaturalCellKey naturalOwner = naturalCellsByCityId.get(reservation.cityId());
                    if (naturalOwner != null) {
                        Reservation natural = naturalReservationsByCell.get(naturalOwner);
                        if (natural != null) {
                            removeNaturalLocked(naturalOwner, natural);
                        }
                    }
                }

                startReservation = replacementStart;
                addToBuckets(replacementStart);
                // Routes are installed in a fixed key order, so bucket lists are filled in the
                // same order whatever the iteration order of the copied map.
                replacementTrades.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(
                        Comparator.comparingLong(TradeRouteKey::worldSeed)
                            .thenComparing(TradeRouteKey::dimensionId)
                            .thenComparing(key -> key.sourceCityId().toString())
                            .thenComparingInt(TradeRouteKey::routeOrdinal)
                    ))
                    .forEach(entry -> {
                        tradeReservationsByRoute.put(entry.getKey(), entry.getValue());
                        tradeRoutesByCityId.put(entry.getValue().cityId(), entry.getKey());
                        addToBuckets(entry.getValue());
                    });
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        boolean replaceNatural(NaturalCellKey cell, Reservation reservation) {
            // The lifecycle read lock keeps invalidateNaturalPlanningForReload from running in the
            // middle of this edit. The lock can also be re-entered from inside a preparer that is
            // running under the same read lock.
            lifecycleLock.readLock().lock();
            try {
                lock.writeLock().lock();
                try {
                    // A city with a generic, start or trade reservation is treated as fixed and
                    // never gets a natural one. Generic is checked first, then start, then trade.
                    Reservation fixed = reservationsById.get(reservation.cityId());
                    if (fixed == null && startReservation != null
                        && startReservation.cityId().equals(reservation.cityId())) {
                        fixed = startReservation;
                    }
                    if (fixed == null) {
                        TradeRouteKey tradeOwner = tradeRoutesByCityId.get(reservation.cityId());
                        if (tradeOwner != null) {
                            fixed = tradeReservationsByRoute.get(tradeOwner);
                        }
                    }
                    Reservation previous = naturalReservationsByCell.get(cell);
                    if (fixed != null) {
                        // The city already has a generic, start or trade reservation; only the
                        // natural reservation in this cell is dropped.
                        if (previous == null) {
                            return false;
                        }
                        removeNaturalLocked(cell, previous);
                        return true;
                    }
                    // A city occupies at most one natural cell, so its reservation in another cell
                    // is removed first.
                    NaturalCellKey previousOwner = naturalCellsByCityId.get(reservation.cityId());
                    if (previousOwner != null && !previousOwner.equals(cell)) {
                        Reservation duplicate = naturalReservationsByCell.get(previousOwner);
                        if (duplicate != null) {
                            removeNaturalLocked(previousOwner, duplicate);
                        }
                    }
                    // The same city's reservation in another cell is removed before the
                    // equality check.
                    if (reservation.equals(previous)) {
                        return false;
                    }
                    if (previous != null) {
                        removeNaturalLocked(cell, previous);
                    }
                    naturalReservationsByCell.put(cell, reservation);
                    naturalCellsByCityId.put(reservation.cityId(), cell);
                    addToBuckets(reservation);
                    return true;
                } finally {
                    lock.writeLock().unlock();
                }
            } finally {
                lifecycleLock.readLock().unlock();
            }
        }

        boolean removeNatural(NaturalCellKey cell) {
            lifecycleLock.readLock().lock();
            try {
                lock.writeLock().lock();
                try {
                    Reservation previous = naturalReservationsByCell.get(cell);
                    if (previous == null) {
                        return false;
                    }
                    removeNaturalLocked(cell, previous);
                    return true;
                } finally {
                    lock.writeLock().unlock();
                }
            } finally {
                lifecycleLock.readLock().unlock();
            }
        }

        /**
         * Both removals use the conditional form, so a map entry is dropped only while it still
         * pairs this cell with this reservation.
         */
        private void removeNaturalLocked(NaturalCellKey cell, Reservation reservation) {
            naturalReservationsByCell.remove(cell, reservation);
            naturalCellsByCityId.remove(reservation.cityId(), cell);
            removeFromBuckets(reservation);
        }

        private void removeTradeLocked(TradeRouteKey route, Reservation reservation) {
            tradeReservationsByRoute.remove(route, reservation);
            tradeRoutesByCityId.remove(reservation.cityId(), route);
            removeFromBuckets(reservation);
        }

        /**
         * No duplicate check is made here. Callers remove an older reservation before adding its
         * replacement.
         */
        private void addToBuckets(Reservation reservation) {
            for (long bucket : reservation.buckets()) {
                reservationsByBucket
                    .computeIfAbsent(bucket, ignored -> new ArrayList<>())
                    .add(reservation);
            }
        }

        /**
         * Null is tolerated so callers can pass the result of Map.remove directly. Removal is by
         * identity, so another instance with equal contents stays in the bucket.
         */
        private void removeFromBuckets(Reservation reservation) {
            if (reservation == null) {
                return;
            }
            for (long bucket : reservation.buckets()) {
                List<Reservation> reservations = reservationsByBucket.get(bucket);
                if (reservations == null) {
                    continue;
                }
                reservations.removeIf(candidate -> candidate == reservation);
                if (reservations.isEmpty()) {
                    reservationsByBucket.remove(bucket);
                }
            }
        }

        int invalidatePreparedQueries() {
            // The write lock waits for every running prepareAndConflicts, so the cleared futures
            // have all finished by the time they are counted and dropped.
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    int invalidated = preparations.size();
                    preparations.clear();
                    return invalidated;
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        int invalidateNaturalPlanningForReload() {
            lifecycleLock.writeLock().lock();
            try {
                synchronized (preparationLock) {
                    // The preparation cache is cleared first, so queries after the reload run the
                    // preparer again and can rebuild natural reservations.
                    preparations.clear();
                }
                lock.writeLock().lock();
                try {
                    // The count is taken before anything is cleared, and the reservations are
                    // removed from the buckets before the maps are emptied.
                    int removed = naturalReservationsByCell.size();
                    for (Reservation reservation : List.copyOf(naturalReservationsByCell.values())) {
                        removeFromBuckets(reservation);
                    }
                    naturalReservationsByCell.clear();
                    naturalCellsByCityId.clear();
                    return removed;
                } finally {
                    lock.writeLock().unlock();
                }
            } finally {
                lifecycleLock.writeLock().unlock();
            }
        }

        int size() {
            lock.readLock().lock();
            try {
                // Distinct city ids across all four kinds. A city listed under more than one kind
                // counts once.
                Set<UUID> cityIds = new HashSet<>(reservationsById.keySet());
                if (startReservation != null) {
                    cityIds.add(startReservation.cityId());
                }
                tradeReservationsByRoute.values()
                    .forEach(reservation -> cityIds.add(reservation.cityId()));
                naturalReservationsByCell.values()
                    .forEach(reservation -> cityIds.add(reservation.cityId()));
                return cityIds.size();
            } finally {
                lock.readLock().unlock();
            }
        }

        int tradeSize() {
            lock.readLock().lock();
            try {
                return tradeReservationsByRoute.size();
            } finally {
                lock.readLock().unlock();
            }
        }

        int naturalSize() {
            lock.readLock().lock();
            try {
                return naturalReservationsByCell.size();
            } finally {
                lock.readLock().unlock();
            }
        }

        boolean conflicts(int anchorBlockX, int anchorBlockZ, int queryRadius) {
            // The bucket range is computed before taking the lock, so overflow throws without
            // holding it. Anchor (0, 0) with radius 300 covers buckets -2..1 on each axis, 16
            // buckets in all.
            int minBucketX = CityReservationIndex.minimumBucket(anchorBlockX, queryRadius);
            int maxBucketX = CityReservationIndex.maximumBucket(anchorBlockX, queryRadius);
            int minBucketZ = CityReservationIndex.minimumBucket(anchorBlockZ, queryRadius);
            int maxBucketZ = CityReservationIndex.maximumBucket(anchorBlockZ, queryRadius);
            lock.readLock().lock();
            try {
                // Identity set so that a reservation spread over several buckets is tested only
                // once per query.
                Set<Reservation> checked = Collections.newSetFromMap(new IdentityHashMap<>());
                for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
                    for (int bucketZ = minBucketZ; bucketZ <= maxBucketZ; bucketZ++) {
                        List<Reservation> candidates = reservationsByBucket.get(
                            CityReservationIndex.bucketKey(bucketX, bucketZ)
                        );
                        if (candidates == null) {
                            continue;
                        }
                        for (Reservation candidate : candidates) {
                            if (checked.add(candidate)
                                && candidate.conflicts(anchorBlockX, anchorBlockZ, queryRadius)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            } finally {
                lock.readLock().unlock();
            }
        }
    }

    /**
     * Cache key for preparation futures. Two queries share a future only when the anchor X, anchor
     * Z and radius are all equal.
     */
    private record PreparationKey(int anchorBlockX, int anchorBlockZ, int queryRadius) {
    }

    private record Reservation(
        UUID cityId,
        List<RegionMask> regions,
        Set<Long> buckets
    ) {
        /**
         * Copies the lists so that value equality is stable and the reservation cannot change
         * after it is built.
         */
        private Reservation {
            Objects.requireNonNull(cityId, "cityId");
            regions = List.copyOf(regions);
            buckets = Set.copyOf(buckets);
        }

        static Reservation from(CityPlan cityPlan) {
            return from(
                cityPlan.cityId(),
                cityPlan.regions().stream().map(TerrainRegion::bounds).toList(),
                cityPlan.blendWidth()
            );
        }

        /**
         * Regions are null-checked, sorted and de-duplicated, so the same regions in any order
         * yield equal reservations. This makes the equality checks in the replace methods
         * order-insensitive.
         */
        static Reservation from(
            UUID cityId,
            List<TerrainRegion.Rect> regions,
            int blendWidth
        ) {
            Objects.requireNonNull(cityId, "cityId");
            regions = regions == null ? List.of() : regions.stream()
                .map(region -> Objects.requireNonNull(region, "reservation region"))
                .sorted(Comparator.comparingInt(TerrainRegion.Rect::minX)
                    .thenComparingInt(TerrainRegion.Rect::minZ)
                    .thenComparingInt(TerrainRegion.Rect::maxX)
                    .thenComparingInt(TerrainRegion.Rect::maxZ))
                .distinct()
                .toList();
            // A reservation needs 1 to 32768 distinct regions and a blend width from 0 to 1024.
            // Otherwise it is rejected.
            if (regions.isEmpty() || regions.size() > 32_768 || blendWidth < 0
                || blendWidth > 1_024) {
                throw new IllegalArgumentException(
                    "invalid neutral city reservation"
                );
            }
            List<RegionMask> masks = regions.stream()
                .map(region -> new RegionMask(region, blendWidth))
                .toList();
            // For each region, the bucket range of its rectangle grown by the blend width is
            // scanned, and corner buckets out of reach are dropped. With a rectangle at 0..10 and
            // a blend width of 300, bucket (-2, 0) is kept because 257² <= 300². Bucket (-2, -2)
            // is dropped because 2 × 257² > 300².
            Set<Long> buckets = new HashSet<>();
            for (RegionMask mask : masks) {
                var bounds = mask.bounds();
                int minBucketX = CityReservationIndex.minimumBucket(bounds.minX(), mask.blendWidth());
                int maxBucketX = CityReservationIndex.maximumBucket(bounds.maxX(), mask.blendWidth());
                int minBucketZ = CityReservationIndex.minimumBucket(bounds.minZ(), mask.blendWidth());
                int maxBucketZ = CityReservationIndex.maximumBucket(bounds.maxZ(), mask.blendWidth());
                for (int bucketX = minBucketX; bucketX <= maxBucketX; bucketX++) {
                    for (int bucketZ = minBucketZ; bucketZ <= maxBucketZ; bucketZ++) {
                        if (CityReservationIndex.bucketIntersectsMask(
                            bucketX,
                            bucketZ,
                            bounds,
                            mask.blendWidth()
                        )) {
                            buckets.add(CityReservationIndex.bucketKey(bucketX, bucketZ));
                        }
                    }
                }
            }
            return new Reservation(cityId, masks, buckets);
        }

        /**
         * A query conflicts when, for any region, the rectangle's squaredDistance to the anchor is
         * within (queryRadius + blendWidth)². With radius 20 and blend width 16 the limit is 36²,
         * which is 1296. The arithmetic is done in long.
         */
        boolean conflicts(int anchorBlockX, int anchorBlockZ, int queryRadius) {
            for (RegionMask mask : regions) {
                long combinedRadius = (long) queryRadius + mask.blendWidth();
                if (mask.bounds().squaredDistance(anchorBlockX, anchorBlockZ)
                    <= combinedRadius * combinedRadius) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One reservation rectangle with the blend width that widens its reach. A negative width is
     * rejected.
     */
    private record RegionMask(TerrainRegion.Rect bounds, int blendWidth) {
        private RegionMask {
            Objects.requireNonNull(bounds, "bounds");
            if (blendWidth < 0) {
                throw new IllegalArgumentException("negative blend width");
            }
        }
    }

    /**
     * Identifies a trade reservation by seed, dimension, fixed source city and route ordinal.
     */
    public record TradeRouteKey(
        long worldSeed,
        String dimensionId,
        UUID sourceCityId,
        int routeOrdinal
    ) {
        /**
         * In replaceFixedV3Fleet the source is the fleet's first city and the ordinal is the
         * trader's list position minus one.
         */
        public TradeRouteKey {
            Objects.requireNonNull(dimensionId, "dimensionId");
            Objects.requireNonNull(sourceCityId, "sourceCityId");
            if (dimensionId.isBlank()) {
                throw new IllegalArgumentException("blank dimension id");
            }
            if (routeOrdinal < 0) {
                throw new IllegalArgumentException("negative route ordinal");
            }
        }
    }

    /** Identifies a natural lattice cell by seed, dimension and cell coordinates. */
    public record NaturalCellKey(
        long worldSeed,
        String dimensionId,
        int cellX,
        int cellZ
    ) {
        /**
         * Cell coordinates may be any int, but a blank dimension is rejected.
         */
        public NaturalCellKey {
            Objects.requireNonNull(dimensionId, "dimensionId");
            if (dimensionId.isBlank()) {
                throw new IllegalArgumentException("blank dimension id");
            }
        }
    }

    /** Hook that runs before a conflict query to prepare reservations around the anchor. */
    @FunctionalInterface
    public interface ReservationPreparer {
        /**
         * Runs on the querying thread while it holds the state's lifecycle read lock. It may
         * install natural reservations, but it must not call attachPreparer, clearPreparer or
         * either invalidation for the same state, because the write lock cannot be acquired by a
         * thread that still holds the read lock.
         */
        void prepare(
            ChunkGeneratorStructureState state,
            int anchorBlockX,
            int anchorBlockZ,
            int queryRadius
        );
    }
}
