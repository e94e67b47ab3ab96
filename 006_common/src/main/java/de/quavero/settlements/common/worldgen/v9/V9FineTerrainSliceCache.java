/*
 * Caches compiled fine terrain slices in a fixed power-of-two table with linear probing, keeping
 * each slot's fields in parallel arrays. A state byte marks each slot: 0 empty, 1 live, 2
 * tombstone. resolve asks findSlot for either the matching live slot or a slot to insert into, and
 * returns a cached result only while its stored token and binding still check out. Anything else
 * is compiled again, and only SliceReady or Empty results are written back. evict and clear reset
 * slots directly, without probing.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.util.Arrays;
import java.util.Objects;

/**
 * Bounded open-addressed cache of fine terrain slice compilation results.
 *
 * <p>Entries are keyed by chunk position, macro root and the effective byte and
 * work limits; removed entries leave tombstones that later inserts reuse.
 */
public final class V9FineTerrainSliceCache {
    private static final int HARD_MAX_CAPACITY = 65_536;

    private final long[] chunkKeys;
    private final String[] macroRoots;
    private final V9FineTerrainSliceCompiler.CompilationResult[] cachedResults;
    private final long[] resultTokens;
    private final long[] effectiveByteLimits;
    private final long[] effectiveWorkLimits;
    /**
     * Only the values 0, 1 and 2 are written; findSlot treats any value other than 0 or 2 as live.
     */
    private final byte[] states;
    private final int mask;

    public V9FineTerrainSliceCache(int requestedCapacity) {
        if (requestedCapacity < 1 || requestedCapacity > HARD_MAX_CAPACITY) {
            throw new IllegalArgumentException("fine cache capacity is outside fixed bounds");
        }
        // Rounds the capacity up to a power of two so that mask can wrap indices with a bitwise
        // and; for example, 100 becomes 128 and the mask 127. The bound of 65,536 keeps the
        // doubling far from overflow.
        int capacity = 1;
        while (capacity < requestedCapacity) {
            capacity = Math.multiplyExact(capacity, 2);
        }
        chunkKeys = new long[capacity];
        macroRoots = new String[capacity];
        cachedResults = new V9FineTerrainSliceCompiler.CompilationResult[capacity];
        resultTokens = new long[capacity];
        effectiveByteLimits = new long[capacity];
        effectiveWorkLimits = new long[capacity];
        states = new byte[capacity];
        mask = capacity - 1;
    }

    /**
     * Resolves a slice, caching only SliceReady and Empty results; other outcomes
     * are recompiled on every call.
     */
    public V9FineTerrainSliceCompiler.CompilationResult resolve(
            V9TerrainMacroProgram program,
            int chunkX,
            int chunkZ,
            V9FineTerrainSliceCompiler.Limits limits) {
        Objects.requireNonNull(program, "fine cache macro program");
        Objects.requireNonNull(limits, "fine cache limits");
        long key = pack(chunkX, chunkZ);
        String macroRoot = program.macroRoot();
        long effectiveBytes =
                V9FineTerrainSliceCompiler.effectiveByteLimit(limits);
        long effectiveWork =
                V9FineTerrainSliceCompiler.effectiveWorkLimit(limits);
        // The result is either the live slot with the same key, root and limits, or the first
        // reusable slot on the probe path.
        int slot = findSlot(key, macroRoot, effectiveBytes, effectiveWork);
        if (states[slot] == 1) {
            V9FineTerrainSliceCompiler.CompilationResult cached =
                    cachedResults[slot];
            long token = V9FineTerrainSliceCompiler.cacheToken(
                    cached, macroRoot, key, effectiveBytes, effectiveWork);
            if (resultTokens[slot] == token
                    && V9FineTerrainSliceCompiler.cacheBindingValid(
                    cached, macroRoot, chunkX, chunkZ)) {
                return cached;
            }
            // A stale entry becomes a tombstone rather than empty, so probe chains that pass
            // through it stay intact. The second probe lets the insert below land in the earliest
            // reusable slot.
            states[slot] = 2;
            macroRoots[slot] = null;
            cachedResults[slot] = null;
            resultTokens[slot] = 0L;
            effectiveByteLimits[slot] = 0L;
            effectiveWorkLimits[slot] = 0L;
            slot = findSlot(key, macroRoot, effectiveBytes, effectiveWork);
        }
        V9FineTerrainSliceCompiler.CompilationResult compiled =
                V9FineTerrainSliceCompiler.compile(
                program, chunkX, chunkZ, limits);
        // Any other outcome is returned but not stored, so a slot tombstoned above stays a
        // tombstone.
        if (compiled instanceof V9FineTerrainSliceCompiler.SliceReady
                || compiled instanceof V9FineTerrainSliceCompiler.Empty) {
            chunkKeys[slot] = key;
            macroRoots[slot] = macroRoot;
            cachedResults[slot] = compiled;
            resultTokens[slot] = V9FineTerrainSliceCompiler.cacheToken(
                    compiled, macroRoot, key, effectiveBytes, effectiveWork);
            effectiveByteLimits[slot] = effectiveBytes;
            effectiveWorkLimits[slot] = effectiveWork;
            states[slot] = 1;
        }
        return compiled;
    }

    public void evict(int chunkX, int chunkZ) {
        long key = pack(chunkX, chunkZ);
        // Every slot is scanned because the bucket also depends on macro root and limits. One
        // chunk can therefore sit in several slots, and all of them are dropped.
        for (int slot = 0; slot < states.length; slot++) {
            if (states[slot] == 1 && chunkKeys[slot] == key) {
                states[slot] = 2;
                macroRoots[slot] = null;
                cachedResults[slot] = null;
                resultTokens[slot] = 0L;
                effectiveByteLimits[slot] = 0L;
                effectiveWorkLimits[slot] = 0L;
            }
        }
    }

    public void clear() {
        // chunkKeys is not reset because findSlot reads it only for live slots.
        Arrays.fill(states, (byte) 0);
        Arrays.fill(macroRoots, null);
        Arrays.fill(cachedResults, null);
        Arrays.fill(resultTokens, 0L);
        Arrays.fill(effectiveByteLimits, 0L);
        Arrays.fill(effectiveWorkLimits, 0L);
    }

    private int findSlot(
            long key, String macroRoot, long effectiveBytes, long effectiveWork) {
        int start = bucket(key ^ macroRoot.hashCode()
                ^ Long.rotateLeft(effectiveBytes, 7)
                ^ Long.rotateLeft(effectiveWork, 23));
        int firstTombstone = -1;
        for (int step = 0; step < states.length; step++) {
            int slot = (start + step) & mask;
            if (states[slot] == 0) {
                // No match can lie past an empty slot, so an earlier tombstone is reused if one
                // was seen.
                return firstTombstone >= 0 ? firstTombstone : slot;
            }
            if (states[slot] == 2) {
                if (firstTombstone < 0) {
                    firstTombstone = slot;
                }
            } else if (chunkKeys[slot] == key
                    && macroRoots[slot].equals(macroRoot)
                    && effectiveByteLimits[slot] == effectiveBytes
                    && effectiveWorkLimits[slot] == effectiveWork) {
                return slot;
            }
        }
        // This is reached only when no slot is empty. If every slot is live and none matches,
        // start is returned and resolve overwrites that entry.
        return firstTombstone >= 0 ? firstTombstone : start;
    }

    private int bucket(long value) {
        // Folds the high bits into the low bits before the mask keeps only the low ones.
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        return ((int) value) & mask;
    }

    private static long pack(int chunkX, int chunkZ) {
        // Masking chunkZ stops sign extension from flipping the X half; for example, (1, -1) packs
        // to 0x00000001_FFFFFFFF.
        return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFF_FFFFL);
    }
}
