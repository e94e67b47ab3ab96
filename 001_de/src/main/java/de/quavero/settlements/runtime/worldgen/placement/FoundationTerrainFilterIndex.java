/*
 * Holds, for each ChunkGeneratorStructureState, one attached TerrainProbe and a bounded
 * least-recently-used cache of that probe's verdicts. Callers attach a probe before querying;
 * allows turns a chunk position into the chunk's minimum block corner, asks the probe on a cache
 * miss and stores the verdict. invalidate empties a state's cache but keeps its probe, while clear
 * removes both. A global lock guards the state map and a per-entry lock guards each cache, and the
 * probe itself runs under neither.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * Terrain probes and their cached results, associated with one exact
 * ChunkGeneratorStructureState.
 */
public final class FoundationTerrainFilterIndex {

    /** Upper bound on cached query results per structure state. */
    static final int MAXIMUM_CACHED_QUERIES = 4096;
    /**
     * Guards only the state map, which is not thread-safe; each cache is guarded by its own
     * monitor.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Weak keys let an entry be dropped once its state is no longer strongly reachable, without an
     * explicit clear.
     */
    private static final Map<ChunkGeneratorStructureState, StateEntry> ENTRIES = new WeakHashMap<>();

    private FoundationTerrainFilterIndex() {
    }

    @FunctionalInterface
    public interface TerrainProbe {
        /**
         * Receives the minimum block corner of the queried chunk as the origin.
         */
        boolean allows(FoundationTerrainFilter filter, int originX, int originZ, Rotation rotation);
    }

    /**
     * Attaches a single probe to the exact structure-state generation context.
     * Reattachment with the same probe preserves its cache; replacing it
     * discards the old cache.
     */
    public static boolean attach(ChunkGeneratorStructureState state, TerrainProbe probe) {
        // Probes are compared by identity, so an equal but distinct probe instance counts as a
        // replacement and starts an empty cache; the method returns true only when a new entry was
        // installed.
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(probe, "probe");
        synchronized (STATE_LOCK) {
            final StateEntry existing = ENTRIES.get(state);
            if (existing != null && existing.probe == probe) {
                return false;
            }
            ENTRIES.put(state, new StateEntry(probe));
            return true;
        }
    }

    /**
     * Returns whether an entry existed; afterwards allows returns false for this state until a
     * probe is attached again.
     */
    public static boolean clear(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        final boolean removed;
        synchronized (STATE_LOCK) {
            removed = ENTRIES.remove(state) != null;
        }
        return removed;
    }

    /**
     * Returns how many cached verdicts were dropped; the probe stays attached, so later queries
     * recompute.
     */
    public static int invalidate(ChunkGeneratorStructureState state) {
        Objects.requireNonNull(state, "state");
        final StateEntry entry;
        synchronized (STATE_LOCK) {
            entry = ENTRIES.get(state);
        }
        return entry == null ? 0 : entry.invalidate();
    }

    /**
     * Returns false when no probe is attached to the given state.
     */
    public static boolean allows(
            ChunkGeneratorStructureState state,
            Identifier structureId,
            int chunkX,
            int chunkZ,
            Rotation rotation,
            FoundationTerrainFilter filter
    ) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(filter, "filter");
        final StateEntry entry;
        // Only the lookup happens under the global lock, so probe calls for different states or
        // keys do not serialize on it.
        synchronized (STATE_LOCK) {
            entry = ENTRIES.get(state);
        }
        // Without a probe the placement is rejected and nothing is cached.
        if (entry == null) {
            return false;
        }
        // FoundationTerrainFilter is a record, so filters with equal fields share cache entries;
        // the structure id keeps different structures at the same chunk apart.
        final QueryKey key = new QueryKey(structureId, chunkX, chunkZ, rotation, filter);
        return entry.allows(key);
    }

    static int cachedQueryCount(ChunkGeneratorStructureState state) {
        final StateEntry entry;
        synchronized (STATE_LOCK) {
            entry = ENTRIES.get(state);
        }
        return entry == null ? 0 : entry.size();
    }

    private static final class StateEntry {
        private final TerrainProbe probe;
        /**
         * The third argument selects access order, so each get moves an entry to the end and the
         * head is the least recently used entry.
         */
        private final LinkedHashMap<QueryKey, Boolean> cache = new LinkedHashMap<>(16, 0.75F, true);

        private StateEntry(TerrainProbe probe) {
            this.probe = probe;
        }

        boolean allows(QueryKey key) {
            synchronized (cache) {
                // In access-order mode even get reorders the map, so reads also need the lock.
                final Boolean existing = cache.get(key);
                if (existing != null) {
                    return existing;
                }
            }

            // The origin is the chunk's minimum block corner; chunk (3, -2) gives (48, -32).
            final int originX = new ChunkPos(key.chunkX(), key.chunkZ()).getMinBlockX();
            final int originZ = new ChunkPos(key.chunkX(), key.chunkZ()).getMinBlockZ();
            /*
             * The probe runs outside the cache lock; if another thread stored
             * a result for the same key meanwhile, that result wins.
             */
            final boolean calculated = probe.allows(
                    key.filter(),
                    originX,
                    originZ,
                    key.rotation()
            );
            synchronized (cache) {
                final Boolean raced = cache.get(key);
                if (raced != null) {
                    return raced;
                }
                // Each call adds at most one entry, so the loop removes the head, the least
                // recently used entry, until the size is back at 4096.
                cache.put(key, calculated);
                while (cache.size() > MAXIMUM_CACHED_QUERIES) {
                    final Iterator<Map.Entry<QueryKey, Boolean>> iterator = cache.entrySet().iterator();
                    iterator.next();
                    iterator.remove();
                }
                return calculated;
            }
        }

        int invalidate() {
            synchronized (cache) {
                final int size = cache.size();
                cache.clear();
                return size;
            }
        }

        int size() {
            synchronized (cache) {
                return cache.size();
            }
        }
    }

    /**
     * Equality covers all five components, so the same chunk under another rotation or filter is
     * cached separately.
     */
    private record QueryKey(
            Identifier structureId,
            int chunkX,
            int chunkZ,
            Rotation rotation,
            FoundationTerrainFilter filter
    ) {
    }
}
