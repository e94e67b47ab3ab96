package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * The caller supplies this. Charges go to the phase string given to the pure variant.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {

        /** Charges the given units of work to the named phase. */
        void reserve(long units, String phase);
    }

    /**
     * Memoizes minimum-gap decisions keyed by the ordered template pair, the required gap and the
     * relative translation between the two anchors, in a four-way set-associative table.
     */
    static final class TranslationRelativeSeparationCache {
        /**
         * This is the fixed overhead in the byte model. It is also the smallest budget accepted.
         */
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        /**
         * Both states are nonzero because 0 marks an empty slot.
         */
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;

        private final int capacity;
        private final int setMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private Table table;
        private long hits;
        private long misses;
        private long evictions;
        private long pureHits;
        private long pureMisses;
        private int occupiedEntries;
        private int logicalExactDistanceChecks;
        private int computedExactDistanceChecks;
        TranslationRelativeSeparationCache(int capacity) {
            this(capacity, Long.MAX_VALUE);
        }

        TranslationRelativeSeparationCache(int capacity, long maximumModeledBytes) {
            int sets = capacity / WAYS;
            // Sets must be a power of two so that masking the hash picks a set. For example, 64
            // gives 16 sets and mask 15, while 48 gives 12 sets and is rejected.
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException("translation-relative separation capacity must be four times a power of two");
            }
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException("translation-relative separation byte budget is too small");
            }
            this.capacity = capacity;
            this.setMask = sets - 1;
            this.modeledBytes = modeledBytes(capacity);
            this.maximumModeledBytes = maximumModeledBytes;
            // The budget is checked against the full modeled table before any table exists.
            if (modeledBytes > maximumModeledBytes) {
                throw new IllegalArgumentException("translation-relative separation table exceeds its modeled byte budget");
            }
        }

        boolean separatedAtLeast(
                int firstTemplateOrdinal,
                LocalPlaceEnvelope firstEnvelope,
                RegionalSettlementPlan.Point firstPoint,
                int secondTemplateOrdinal,
                LocalPlaceEnvelope secondEnvelope,
                RegionalSettlementPlan.Point secondPoint,
                int minimumBlocks) {
            Objects.requireNonNull(firstEnvelope, "first local-place envelope");
            Objects.requireNonNull(firstPoint, "first local-place anchor");
            Objects.requireNonNull(secondEnvelope, "second local-place envelope");
            Objects.requireNonNull(secondPoint, "second local-place anchor");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }

            int pairKey = templatePairKey(firstTemplateOrdinal, secondTemplateOrdinal);

            // Rejects anchors whose translated bounds would overflow int coordinates.
            validatePlacedBounds(firstEnvelope.bounds(), firstPoint);
            validatePlacedBounds(secondEnvelope.bounds(), secondPoint);
            boolean provenByBounds = boundsHaveMinimumGap(
                    firstEnvelope.bounds(), firstPoint,
                    secondEnvelope.bounds(), secondPoint,
                    minimumBlocks);
            if (!provenByBounds) {
                // Counts every check that needs exact geometry, whether or not the cache answers it.
                logicalExactDistanceChecks++;
            }

            /*
             * The key uses the ordered relative translation, so swapping the two places
             * yields a different key.
             */
            long deltaX = (long) secondPoint.x() - firstPoint.x();
            long deltaZ = (long) secondPoint.z() - firstPoint.z();
            Table active = table();
            // The cache key omits the envelopes, so within one table each template pair must keep
            // the same two envelope instances. Otherwise a cached answer could belong to different
            // geometry.
            active.registerEnvelopePair(pairKey, firstEnvelope, secondEnvelope);
            // The mask is non-negative, so the set index stays within 0 to sets − 1 whatever the
            // hash's sign.
            int set = (int) relativeKeyHash(pairKey, minimumBlocks, deltaX, deltaZ) & setMask;
            int firstSlot = set * WAYS;
            int emptySlot = -1;
            for (int way = 0; way < WAYS; way++) {
                int slot = firstSlot + way;
                byte state = active.states[slot];
                // Occupied slots hold 1 or 2, so the zero-filled array of a new table reads as
                // empty.
                if (state == 0) {
                    if (emptySlot < 0) {
                        emptySlot = slot;
                    }
                    continue;
                }
                if (active.pairKeys[slot] == pairKey
                        && active.minimumBlocks[slot] == minimumBlocks
                        && active.deltaX[slot] == deltaX
                        && active.deltaZ[slot] == deltaZ) {
                    hits++;
                    return state == SEPARATED_TRUE;
                }
            }

            misses++;
            var placedFirst = firstEnvelope.at(firstPoint.x(), firstPoint.z());
            var placedSecond = secondEnvelope.at(secondPoint.x(), secondPoint.z());
            boolean separated;
            // Unlike the pure variant, this one still caches results proven by the bounds.
            if (provenByBounds) {
                // The gap between the bounds alone already proves the separation.
                separated = true;
            } else {
                computedExactDistanceChecks++;
                separated = placedFirst.hasMinimumGap(placedSecond, minimumBlocks);
            }
            // The first empty way in the set is filled before anything is evicted. occupiedEntries
            // only grows and never exceeds capacity.
            int targetSlot = emptySlot;
            if (targetSlot < 0) {
                // Set is full: evict round-robin.
                int victimWay = active.nextVictim[set] & (WAYS - 1);
                active.nextVictim[set] = (byte) ((victimWay + 1) & (WAYS - 1));
                targetSlot = firstSlot + victimWay;
                evictions++;
            } else {
                occupiedEntries++;
            }
            active.pairKeys[targetSlot] = pairKey;
            active.minimumBlocks[targetSlot] = minimumBlocks;
            active.deltaX[targetSlot] = deltaX;
            active.deltaZ[targetSlot] = deltaZ;
            active.states[targetSlot] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        /**
         * Variant taking raw anchor coordinates that charges its work and counts its own hits and
         * misses; a gap proven by the bounds alone bypasses the cache.
         */
        boolean separatedAtLeastPure(
                int firstTemplateOrdinal,
                LocalPlaceEnvelope firstEnvelope,
                int firstX,
                int firstZ,
                int secondTemplateOrdinal,
                LocalPlaceEnvelope secondEnvelope,
                int secondX,
                int secondZ,
                int minimumBlocks,
                FineCspWorkCharger work,
                String workPhase) {
            Objects.requireNonNull(firstEnvelope, "first local-place envelope");
            Objects.requireNonNull(secondEnvelope, "second local-place envelope");
            Objects.requireNonNull(work, "fine separation work authority");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }
            if (workPhase == null || workPhase.isBlank()) {
                throw new IllegalArgumentException("fine separation work phase is blank");
            }
            int pairKey = templatePairKey(firstTemplateOrdinal, secondTemplateOrdinal);
            validatePlacedBounds(firstEnvelope.bounds(), firstX, firstZ);
            validatePlacedBounds(secondEnvelope.bounds(), secondX, secondZ);
            // One unit is charged before the bounds test and one more before the lookup. A
            // bounds-proven answer costs 1 unit, a cache lookup 2, and a miss adds whatever
            // hasMinimumGapAt charges.
            work.reserve(1L, workPhase);
            // Bounds-proven answers return before the table is touched. They change no counter and
            // do not allocate the table.
            if (boundsHaveMinimumGap(firstEnvelope.bounds(), firstX, firstZ,
                    secondEnvelope.bounds(), secondX, secondZ, minimumBlocks)) {
                return true;
            }

            long deltaX = (long) secondX - firstX;
            long deltaZ = (long) secondZ - firstZ;
            Table active = table();
            active.registerEnvelopePair(pairKey, firstEnvelope, secondEnvelope);
            work.reserve(1L, workPhase);
            int set = (int) relativeKeyHash(pairKey, minimumBlocks, deltaX, deltaZ) & setMask;
            int firstSlot = set * WAYS;
            int emptySlot = -1;
            for (int way = 0; way < WAYS; way++) {
                int slot = firstSlot + way;
                byte state = active.states[slot];
                if (state == 0) {
                    if (emptySlot < 0) {
                        emptySlot = slot;
                    }
                    continue;
                }
                if (active.pairKeys[slot] == pairKey
                        && active.minimumBlocks[slot] == minimumBlocks
                        && active.deltaX[slot] == deltaX
                        && active.deltaZ[slot] == deltaZ) {
                    pureHits++;
                    return state == SEPARATED_TRUE;
                }
            }

            pureMisses++;
            boolean separated = firstEnvelope.hasMinimumGapAt(
                    firstX, firstZ, secondEnvelope, secondX, secondZ,
                    minimumBlocks, work, workPhase);
            int targetSlot = emptySlot;
            if (targetSlot < 0) {
                int victimWay = active.nextVictim[set] & (WAYS - 1);
                active.nextVictim[set] = (byte) ((victimWay + 1) & (WAYS - 1));
                targetSlot = firstSlot + victimWay;
                evictions++;
            } else {
                occupiedEntries++;
            }
            active.pairKeys[targetSlot] = pairKey;
            active.minimumBlocks[targetSlot] = minimumBlocks;
            active.deltaX[targetSlot] = deltaX;
            active.deltaZ[targetSlot] = deltaZ;
            active.states[targetSlot] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        int capacity() {
            return capacity;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long evictions() {
            return evictions;
        }

        long pureHits() {
            return pureHits;
        }

        long pureMisses() {
            return pureMisses;
        }

        int exactDistanceChecks() {
            return logicalExactDistanceChecks;
        }

        int computedExactDistanceChecks() {
            return computedExactDistanceChecks;
        }

        /**
         * The table is allocated lazily on the first query that reaches the cache, and it is kept
         * afterwards.
         */
        private Table table() {
            if (table == null) {
                table = new Table(capacity, capacity / WAYS);
            }
            return table;
        }

        /**
         * Keys run from 0 to 224 and depend on order. For example, (2, 7) gives 37 and (7, 2)
         * gives 107.
         */
        private static int templatePairKey(int firstOrdinal, int secondOrdinal) {
            // Number of templates in the C3 catalog.
            int count = 15;
            if (firstOrdinal < 0 || firstOrdinal >= count || secondOrdinal < 0 || secondOrdinal >= count) {
                throw new IllegalArgumentException("translation-relative separation ordinal is outside the C3 catalog");
            }
            return firstOrdinal * count + secondOrdinal;
        }

        private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds, RegionalSettlementPlan.Point point) {
            validatePlacedBounds(bounds, point.x(), point.z());
        }

        /**
         * Each sum is discarded. Math.addExact throws ArithmeticException if any translated corner
         * overflows int.
         */
        private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds, int x, int z) {
            Math.addExact(bounds.minX(), x);
            Math.addExact(bounds.minZ(), z);
            Math.addExact(bounds.maxX(), x);
            Math.addExact(bounds.maxZ(), z);
        }

        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first,
                RegionalSettlementPlan.Point firstPoint,
                LocalPlaceEnvelope.Bounds second,
                RegionalSettlementPlan.Point secondPoint,
                int minimumBlocks) {
            // A zero gap is always satisfied, even by overlapping places.
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance((long) first.minX() + firstPoint.x(), (long) first.maxX() + firstPoint.x(),
                    (long) second.minX() + secondPoint.x(), (long) second.maxX() + secondPoint.x());
            long dz = intervalDistance((long) first.minZ() + firstPoint.z(), (long) first.maxZ() + firstPoint.z(),
                    (long) second.minZ() + secondPoint.z(), (long) second.maxZ() + secondPoint.z());
            // If one axis alone reaches the minimum, the Euclidean gap between the boxes does too.
            if (dx >= minimumBlocks || dz >= minimumBlocks) {
                return true;
            }
            // This checks dx² + dz² ≥ minimum² without a square root. For minimum 5, dx 3 and dz 4
            // it gives 9 ≥ 25 − 16, which is true. Both gaps are below minimum here, so every
            // square fits in a long.
            long thresholdSquared = (long) minimumBlocks * minimumBlocks;
            long dzSquared = dz * dz;
            return dx * dx >= thresholdSquared - dzSquared;
        }

        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first, int firstX, int firstZ,
                LocalPlaceEnvelope.Bounds second, int secondX, int secondZ,
                int minimumBlocks) {
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance((long) first.minX() + firstX, (long) first.maxX() + firstX,
                    (long) second.minX() + secondX, (long) second.maxX() + secondX);
            long dz = intervalDistance((long) first.minZ() + firstZ, (long) first.maxZ() + firstZ,
                    (long) second.minZ() + secondZ, (long) second.maxZ() + secondZ);
            if (dx >= minimumBlocks || dz >= minimumBlocks) {
                return true;
            }
            long thresholdSquared = (long) minimumBlocks * minimumBlocks;
            long dzSquared = dz * dz;
            return dx * dx >= thresholdSquared - dzSquared;
        }

        /**
         * This mirrors Table's layout. It counts two int arrays (pairKeys, minimumBlocks), two
         * long arrays (deltaX, deltaZ), the state bytes, one victim byte per set, and the two
         * 225-entry envelope arrays sized at Long.BYTES per element. Exact arithmetic throws
         * instead of wrapping.
         */
        static long modeledBytes(int capacity) {
            int sets = capacity / WAYS;
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException("translation-relative separation capacity must be four times a power of two");
            }
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(sets, Byte.BYTES));
            int pairScopes = Math.multiplyExact(15, 15);
            return Math.addExact(bytes,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(pairScopes, Long.BYTES)));
        }

        /**
         * Gap between two closed coordinate intervals; overlapping intervals have a gap of zero.
         */
        private static long intervalDistance(long firstMinimum, long firstMaximum, long secondMinimum, long secondMaximum) {
            // The intervals are closed, so touching intervals such as [0, 4] and [4, 6] give 0.
            // [0, 4] and [7, 9] give 3.
            if (firstMaximum < secondMinimum) {
                return secondMinimum - firstMaximum;
            }
            return secondMaximum < firstMinimum ? firstMinimum - secondMaximum : 0L;
        }

        /**
         * This mixes every key component into all bits, because only the low bits survive the set
         * mask.
         */
        private static long relativeKeyHash(int pairKey, int minimumBlocks, long deltaX, long deltaZ) {
            long value = deltaX * 0x9E3779B97F4A7C15L;
            value ^= Long.rotateLeft(deltaZ * 0xD1B54A32D192ED03L, 27);
            value ^= pairKey * 0x94D049BB133111EBL;
            value ^= minimumBlocks * 0x369DEA0F31A53F85L;
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            return value ^ (value >>> 31);
        }

        private static final class Table {
            private final int[] pairKeys;
            private final int[] minimumBlocks;
            private final long[] deltaX;
            private final long[] deltaZ;
            private final byte[] states;
            private final byte[] nextVictim;
            // One slot per ordered pair of the 15 catalog templates.
            private final LocalPlaceEnvelope[] firstEnvelopeByPair = new LocalPlaceEnvelope[225];
            private final LocalPlaceEnvelope[] secondEnvelopeByPair = new LocalPlaceEnvelope[firstEnvelopeByPair.length];

            private Table(int capacity, int sets) {
                this.pairKeys = new int[capacity];
                this.minimumBlocks = new int[capacity];
                this.deltaX = new long[capacity];
                this.deltaZ = new long[capacity];
                this.states = new byte[capacity];
                this.nextVictim = new byte[sets];
            }

            private void registerEnvelopePair(
                    int pairKey,
                    LocalPlaceEnvelope first,
                    LocalPlaceEnvelope second) {
                LocalPlaceEnvelope registeredFirst = firstEnvelopeByPair[pairKey];
                if (registeredFirst == null) {
                    firstEnvelopeByPair[pairKey] = first;
                    secondEnvelopeByPair[pairKey] = second;
                    return;
                }
                // This compares instances by identity, not with equals. An equal but distinct
                // envelope for the same pair is rejected.
                if (registeredFirst != first || secondEnvelopeByPair[pairKey] != second) {
                    throw new IllegalArgumentException(
                            "translation-relative cache template pair changed within one context");
                }
            }
        }
    }

}
