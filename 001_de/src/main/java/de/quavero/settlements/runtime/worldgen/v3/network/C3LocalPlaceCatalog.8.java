package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    /**
     * Labels for work charged to the budget; this cache charges MEMO and GEOMETRY.
     */
    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    /**
     * Bounded four-way diagnostic memo for v8 placed-envelope separation.
     *
     * <p>A hit is free, but every query first charges one map-operation unit. Setup is prepaid, cached
     * results are only returned for exactly matching keys, and set eviction is deterministic. The cache is
     * mutable and not thread-safe.</p>
     */
    static final class V8CoverageExactSeparationCache {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;

        private final int capacity;
        private final int setMask;
        private final int maximumShapes;
        private final int shapeSetMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private final long setupWork;
        private final LazyCumulativeWorkBudget workAuthority;
        private final LocalPlaceEnvelope[] shapes;
        private final int[] shapePairs;
        private final int[] minimumBlocks;
        private final long[] deltaX;
        private final long[] deltaZ;
        private final byte[] states;
        private final byte[] nextVictim;

        private long hits;
        private long misses;
        private long admissions;
        private long bypasses;
        private long evictions;
        private int occupiedEntries;
        private int registeredShapes;

        private V8CoverageExactSeparationCache(
                int capacity,
                int maximumShapes,
                long maximumModeledBytes,
                LazyCumulativeWorkBudget work) {
            final int sets = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            final int shapeSets = requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            // Shape ids must fit in sixteen bits for the pair packing in separatedAtLeast.
            if (maximumShapes > 65536) {
                throw new IllegalArgumentException("v8 exact-separation shape ids exceed sixteen bits");
            }

            final long requiredBytes = modeledBytes(capacity, maximumShapes);
            if (maximumModeledBytes < requiredBytes) {
                throw new IllegalArgumentException(
                        "v8 exact-separation table exceeds its modeled byte budget");
            }
            final LazyCumulativeWorkBudget requiredWork = Objects.requireNonNull(
                    work,
                    "v8 exact-separation work authority");
            final long requiredSetupWork = setupWork(capacity, maximumShapes);
            this.capacity = capacity;
            this.setMask = sets - 1;
            this.maximumShapes = maximumShapes;
            this.shapeSetMask = shapeSets - 1;
            this.modeledBytes = requiredBytes;
            this.maximumModeledBytes = maximumModeledBytes;
            this.setupWork = requiredSetupWork;
            this.workAuthority = requiredWork;
            // Setup work is charged only after all arguments are validated, and the whole setup is
            // prepaid here.
            requiredWork.record(requiredSetupWork, V8CoverageExactWorkKind.MEMO);
            this.shapes = new LocalPlaceEnvelope[maximumShapes];
            this.shapePairs = new int[capacity];
            this.minimumBlocks = new int[capacity];
            this.deltaX = new long[capacity];
            this.deltaZ = new long[capacity];
            this.states = new byte[capacity];
            // One round-robin victim pointer per set.
            this.nextVictim = new byte[sets];
        }

        boolean separatedAtLeast(
                LocalPlaceEnvelope.PlacedEnvelope first,
                LocalPlaceEnvelope.PlacedEnvelope second,
                int requestedMinimumBlocks,
                LazyCumulativeWorkBudget work) {
            final LocalPlaceEnvelope.PlacedEnvelope firstPlacement = Objects.requireNonNull(
                    first,
                    "v8 exact-separation first envelope");
            final LocalPlaceEnvelope.PlacedEnvelope secondPlacement = Objects.requireNonNull(
                    second,
                    "v8 exact-separation second envelope");
            if (requestedMinimumBlocks < 0) {
                throw new IllegalArgumentException("v8 exact-separation minimum gap is negative");
            }
            requireWorkAuthority(work);
            // Throws ArithmeticException if a translated bound overflows int, before any work is
            // charged.
            validatePlacedBounds(firstPlacement);
            validatePlacedBounds(secondPlacement);
            // Every query is charged one unit before lookup, so even a hit costs work.
            work.record(1L, V8CoverageExactWorkKind.MEMO);

            final LocalPlaceEnvelope firstShape = firstPlacement.envelope();
            final LocalPlaceEnvelope secondShape = secondPlacement.envelope();
            int firstShapeId = findShape(firstShape);
            int secondShapeId = findShape(secondShape);
            int stagedFirstShapeId = -1;
            int stagedSecondShapeId = -1;
            int newShapeCount = 0;
            boolean cacheable = true;
            if (firstShapeId < 0) {
                firstShapeId = firstEmptyShapeSlot(firstShape, -1);
                if (firstShapeId < 0) {
                    cacheable = false;
                } else {
                    stagedFirstShapeId = firstShapeId;
                    newShapeCount = 1;
                }
            }
            if (secondShapeId < 0) {
                // An unregistered shape paired with itself reuses the first id and is staged only
                // once. If the first shape found no slot, this id stays -1 and the query is
                // bypassed.
                if (firstShape.equals(secondShape)) {
                    secondShapeId = firstShapeId;
                } else if (cacheable) {
                    // Staged slots are not written until admission, so the slot already staged for
                    // the first shape is excluded here; otherwise both shapes could claim the same
                    // empty slot.
                    secondShapeId = firstEmptyShapeSlot(secondShape, stagedFirstShapeId);
                    if (secondShapeId < 0) {
                        cacheable = false;
                    } else {
                        stagedSecondShapeId = secondShapeId;
                        newShapeCount = Math.incrementExact(newShapeCount);
                    }
                }
            }
            // This also catches the case where the second shape reused a first id of -1.
            if (firstShapeId < 0 || secondShapeId < 0) {
                cacheable = false;
            }

            final LocalPlaceEnvelope.Translation firstTranslation = firstPlacement.translation();
            final LocalPlaceEnvelope.Translation secondTranslation = secondPlacement.translation();
            // The difference of two ints is taken in long so it cannot overflow, and the later
            // negation stays in range for the same reason.
            long canonicalDeltaX = (long) secondTranslation.deltaX() - firstTranslation.deltaX();
            long canonicalDeltaZ = (long) secondTranslation.deltaZ() - firstTranslation.deltaZ();
            int canonicalFirstShapeId = firstShapeId;
            int canonicalSecondShapeId = secondShapeId;
            // Order the pair so that (A, B, d) and (B, A, -d) share one cache key.
            if (cacheable && (canonicalFirstShapeId > canonicalSecondShapeId
                    || canonicalFirstShapeId == canonicalSecondShapeId
                    && (canonicalDeltaX < 0L
                    || canonicalDeltaX == 0L && canonicalDeltaZ < 0L))) {
                final int swappedShapeId = canonicalFirstShapeId;
                canonicalFirstShapeId = canonicalSecondShapeId;
                canonicalSecondShapeId = swappedShapeId;
                canonicalDeltaX = -canonicalDeltaX;
                canonicalDeltaZ = -canonicalDeltaZ;
            }

            int shapePair = -1;
            int firstTableSlot = -1;
            int emptyTableSlot = -1;
            if (cacheable) {
                // Shape ids are at most 65535 because the constructor caps maximumShapes at 65536,
                // so two ids pack into one int without overlap. The packed value may be negative,
                // which is fine because it is only compared for equality.
                shapePair = (canonicalFirstShapeId << 16) | (canonicalSecondShapeId & 0xffff);
                final int set = (int) relativeKeyHash(
                        shapePair,
                        requestedMinimumBlocks,
                        canonicalDeltaX,
                        canonicalDeltaZ) & setMask;
                firstTableSlot = set * WAYS;
                for (int way = 0; way < WAYS; way++) {
                    final int slot = firstTableSlot + way;
                    final byte state = states[slot];
                    // Zero marks an empty slot; both result codes are nonzero, so a fresh array
                    // starts fully empty.
                    if (state == 0) {
                        if (emptyTableSlot < 0) {
                            emptyTableSlot = slot;
                        }
                        continue;
                    }
                    // The whole key is compared, so two keys colliding in one set never share a
                    // result.
                    if (shapePairs[slot] == shapePair
                            && minimumBlocks[slot] == requestedMinimumBlocks
                            && deltaX[slot] == canonicalDeltaX
                            && deltaZ[slot] == canonicalDeltaZ) {
                        hits = incrementV8Diagnostic(hits);
                        return state == SEPARATED_TRUE;
                    }
                }
            }

            // Bypassed queries are counted as misses as well as bypasses.
            misses = incrementV8Diagnostic(misses);
            final boolean separated = firstShape.hasMinimumGapAt(
                    firstTranslation.deltaX(),
                    firstTranslation.deltaZ(),
                    secondShape,
                    secondTranslation.deltaX(),
                    secondTranslation.deltaZ(),
                    requestedMinimumBlocks,
                    (additional, phase) -> work.record(additional, V8CoverageExactWorkKind.GEOMETRY),
                    "v8-broad-coverage-work");
            if (!cacheable) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }

            final long admissionWork = Math.addExact(1L, (long) newShapeCount);
            // Admission is skipped rather than overrunning the budget. Because staged shapes are
            // written only after this charge, a bypass leaves the shape table unchanged.
            if (admissionWork > work.maximumWork() - work.work()) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }
            work.record(admissionWork, V8CoverageExactWorkKind.MEMO);
            if (stagedFirstShapeId >= 0) {
                shapes[stagedFirstShapeId] = firstShape;
                // registeredShapes only grows, because slots are never cleared.
                registeredShapes++;
            }
            if (stagedSecondShapeId >= 0) {
                shapes[stagedSecondShapeId] = secondShape;
                registeredShapes++;
            }
            int targetSlot = emptyTableSlot;
            if (targetSlot < 0) {
                final int set = firstTableSlot / WAYS;
                // Eviction is round-robin per set. Masking with WAYS - 1 keeps the victim way in
                // 0..3.
                final int victimWay = nextVictim[set] & (WAYS - 1);
                targetSlot = firstTableSlot + victimWay;
                nextVictim[set] = (byte) ((victimWay + 1) & (WAYS - 1));
                evictions = incrementV8Diagnostic(evictions);
            } else {
                // occupiedEntries grows only when an empty slot is used, never on eviction.
                occupiedEntries++;
            }
            shapePairs[targetSlot] = shapePair;
            minimumBlocks[targetSlot] = requestedMinimumBlocks;
            deltaX[targetSlot] = canonicalDeltaX;
            deltaZ[targetSlot] = canonicalDeltaZ;
            states[targetSlot] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            admissions = incrementV8Diagnostic(admissions);
            return separated;
        }

        int capacity() {
            return capacity;
        }

        int maximumShapes() {
            return maximumShapes;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long setupWork() {
            return setupWork;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long admissions() {
            return admissions;
        }

        long bypasses() {
            return bypasses;
        }

        long evictions() {
            return evictions;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        int registeredShapes() {
            return registeredShapes;
        }

        /**
         * Example: capacity 64 with 16 shapes gives 512 + 2*272 + 2*528 + 80 + 32 + 144 = 2368
         * bytes.
         */
        static long modeledBytes(int capacity, int maximumShapes) {
            final int sets = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(sets, Byte.BYTES));
            // Shape references are modeled at eight bytes each.
            return Math.addExact(bytes, primitiveArrayBytes(maximumShapes, Long.BYTES));
        }

        /**
         * Example: capacity 64 with 16 shapes has 16 sets, giving 192 + 8 + 2 + 16 = 218 work
         * units.
         */
        static long setupWork(int capacity, int maximumShapes) {
            final int sets = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long work = Math.multiplyExact(3L, (long) capacity);
            work = Math.addExact(work, ((long) capacity + 7L) / 8L);
            work = Math.addExact(work, ((long) sets + 7L) / 8L);
            return Math.addExact(work, maximumShapes);
        }

        private int findShape(LocalPlaceEnvelope shape) {
            final int firstSlot = shapeSet(shape) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int slot = firstSlot + way;
                final LocalPlaceEnvelope registered = shapes[slot];
                // Shapes are never removed, so once all four ways of a shape set are filled, any
                // new shape hashing there is always bypassed.
                if (registered != null && registered.equals(shape)) {
                    return slot;
                }
            }
            return -1;
        }

        private int firstEmptyShapeSlot(LocalPlaceEnvelope shape, int excludedSlot) {
            final int firstSlot = shapeSet(shape) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int slot = firstSlot + way;
                if (slot != excludedSlot && shapes[slot] == null) {
                    return slot;
                }
            }
            return -1;
        }

        /**
         * Equal envelopes must have equal hash codes, or findShape will not find an already
         * registered shape.
         */
        private int shapeSet(LocalPlaceEnvelope shape) {
            long value = (long) shape.hashCode() * -7046029254386353131L;
            value = (value ^ (value >>> 30)) * -4658895280553007687L;
            value = (value ^ (value >>> 27)) * -7723592293110705685L;
            return (int) (value ^ (value >>> 31)) & shapeSetMask;
        }

        /**
         * Identity check: callers must pass the same budget object the cache was built with.
         */
        private void requireWorkAuthority(LazyCumulativeWorkBudget work) {
            if (work != workAuthority) {
                throw new IllegalArgumentException("v8 exact-separation work authority drifted");
            }
        }

        private static void validatePlacedBounds(LocalPlaceEnvelope.PlacedEnvelope placed) {
            final LocalPlaceEnvelope.Bounds bounds = placed.envelope().bounds();
            final LocalPlaceEnvelope.Translation translation = placed.translation();
            Math.addExact(bounds.minX(), translation.deltaX());
            Math.addExact(bounds.maxX(), translation.deltaX());
            Math.addExact(bounds.minZ(), translation.deltaZ());
            Math.addExact(bounds.maxZ(), translation.deltaZ());
        }

        /**
         * Entries must be 4 * 2^k. For example, 12 is rejected because it gives 3 sets, and 16
         * gives 4 sets. Zero and negative counts are rejected too.
         */
        private static int requireFourWaySets(int entries, String description) {
            final int sets = entries / WAYS;
            if (entries < WAYS || entries % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException(description + " must be four times a power of two");
            }
            return sets;
        }

        /**
         * A 16-byte header plus the elements, rounded up to a multiple of eight. For example, five
         * bytes give 21, which rounds to 24.
         */
        private static long primitiveArrayBytes(int length, int elementBytes) {
            final long raw = Math.addExact(16L, Math.multiplyExact((long) length, elementBytes));
            return Math.addExact(raw, 7L) & ~7L;
        }

        /**
         * Only the low bits selected by setMask are used, so every key field is mixed into them.
         */
        private static long relativeKeyHash(
                int shapePair,
                int requestedMinimumBlocks,
                long relativeX,
                long relativeZ) {
            long value = relativeX * -7046029254386353131L;
            value ^= Long.rotateLeft(relativeZ * -3335678366873096957L, 27);
            value ^= (long) shapePair * -7723592293110705685L;
            value ^= (long) requestedMinimumBlocks * 3935559000370003845L;
            value = (value ^ (value >>> 30)) * -4658895280553007687L;
            value = (value ^ (value >>> 27)) * -7723592293110705685L;
            return value ^ (value >>> 31);
        }
    }

    static V8CoverageExactSeparationCache v8CoverageExactSeparationCache(
            int capacity,
            int maximumShapes,
            long maximumModeledBytes,
            LazyCumulativeWorkBudget work) {
        return new V8CoverageExactSeparationCache(capacity, maximumShapes, maximumModeledBytes, work);
    }
}
