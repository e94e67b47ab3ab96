/*
 * Compiles the repair operations of a terrain macro program that reach into one 16-by-16 chunk
 * column into a sorted slice sealed by a digest, or reports why it cannot. compile checks the
 * request and turns any arithmetic overflow into a resource result. compileChecked first makes a
 * counting pass over every plan's operations to model memory and work, and checks both against the
 * caller's limits, each capped by a hard maximum. Only then does it make a second pass that clips
 * each matching box to the chunk and records chunk-local X/Z ranges. The sorted operations are
 * hashed with the macro root and chunk coordinates, and cacheBindingValid recomputes that hash to
 * confirm that a cached slice still matches its key.
 */
package de.quavero.settlements.common.worldgen.v9;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class V9FineTerrainSliceCompiler {
    public static final int FORMAT_VERSION = 1;
    /**
     * Ceiling of 16 MiB for the byte limit; effectiveByteLimit clamps any larger caller value down
     * to it.
     */
    public static final long HARD_MAX_BYTES = 16L * 1024L * 1024L;
    /**
     * Ceiling of 2^20 logical work units; effectiveWorkLimit clamps any larger caller value down
     * to it.
     */
    public static final long HARD_MAX_LOGICAL_WORK_UNITS = 1_048_576L;
    /**
     * Domain label written first into every slice digest and counted in the header estimate, which
     * keeps slice digests apart from other inputs hashed by the same digest routine.
     */
    private static final String SLICE_DOMAIN = "DTC-V9-FINE-TERRAIN-SLICE\0FORMAT-1";
    /**
     * Total order of a slice: kind phase first, then owner id, operation id and world bounds. The
     * digest covers the operations in this order, so changing it changes every slice root.
     * List.sort is stable, so operations that are equal on all four keys keep their plan iteration
     * order.
     */
    private static final Comparator<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> OPERATION_ORDER =
            Comparator.comparingInt((V9WorldTerrainProtectionIndexCompiler.ChunkOperation operation) ->
                            operation.kind().phase())
                    .thenComparing(V9WorldTerrainProtectionIndexCompiler.ChunkOperation::ownerStableId)
                    .thenComparing(V9WorldTerrainProtectionIndexCompiler.ChunkOperation::operationStableId)
                    .thenComparing(V9WorldTerrainProtectionIndexCompiler.ChunkOperation::worldBounds);

    private V9FineTerrainSliceCompiler() {
    }

    /**
     * Returns Rejected for null or non-positive limits, ResourceUnknown when the modeled cost is
     * too high or any exact arithmetic overflows, Empty when no operation touches the chunk, and
     * SliceReady otherwise.
     */
    public static CompilationResult compile(
            V9TerrainMacroProgram program,
            int chunkX,
            int chunkZ,
            Limits limits
    ) {
        if (program == null || limits == null) {
            return new Rejected(RejectionReason.MALFORMED_REQUEST, "macro program and fine limits are required");
        }
        if (limits.maximumBytes() < 1L || limits.maximumLogicalWorkUnits() < 1L) {
            return new Rejected(RejectionReason.MALFORMED_REQUEST, "fine limits must be positive");
        }
        // Every Math.*Exact call in compileChecked and its helpers throws ArithmeticException on
        // overflow, so extreme coordinates or counts produce a result here instead of an
        // exception.
        try {
            return compileChecked(program, chunkX, chunkZ, limits);
        } catch (ArithmeticException overflow) {
            return new ResourceUnknown(
                    ResourceReason.ARITHMETIC_OVERFLOW,
                    MemoryEstimate.overflow(),
                    LogicalWork.overflow(),
                    "fine terrain arithmetic overflowed");
        }
    }

    private static CompilationResult compileChecked(
            V9TerrainMacroProgram program,
            int chunkX,
            int chunkZ,
            Limits limits
    ) {
        // First pass: only counts matches and adds up canonical bytes, so the limits can be
        // checked before anything is allocated.
        int matching = 0;
        // Each plan costs one scan unit and each operation one more; for example, 2 plans with 3
        // operations each give 2 + 6 = 8 units.
        long scanUnits = program.planCount();
        long canonicalBytes = sliceHeaderBytes(program.macroRoot());
        for (V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan plan : program.plans()) {
            for (V9WorldTerrainProtectionIndexCompiler.RepairOperation operation
                    : plan.repair().operations()) {
                scanUnits = Math.addExact(scanUnits, 1L);
                if (!intersectsChunk(operation.bounds(), chunkX, chunkZ)) {
                    continue;
                }
                matching = Math.addExact(matching, 1);
                canonicalBytes = Math.addExact(
                        canonicalBytes,
                        operationCanonicalBytes(plan.ownership().stableId(), operation));
            }
        }
        // Doubled because the operations are walked twice: once here and once to build the slice.
        long sourceScanUnits = Math.multiplyExact(scanUnits, 2L);
        long sortComparisonUpperBound = sortComparisonUpperBound(matching);
        LogicalWork work = new LogicalWork(
                sourceScanUnits,
                matching,
                sortComparisonUpperBound,
                canonicalBytes);
        MemoryEstimate memory = estimateMemory(matching);
        long effectiveBytes = effectiveByteLimit(limits);
        long effectiveWork = effectiveWorkLimit(limits);
        // Memory is checked before work, so when both limits are exceeded the reason is MEMORY.
        // Both checks run before the empty case, so a chunk with no matches can still be refused:
        // the base memory of 640 bytes or the plan scan alone can exceed a small limit.
        if (memory.peakBytes() > effectiveBytes) {
            return new ResourceUnknown(
                    ResourceReason.MEMORY,
                    memory,
                    work,
                    "fine terrain modeled peak exceeds byte limit");
        }
        if (work.totalUnits() > effectiveWork) {
            return new ResourceUnknown(
                    ResourceReason.WORK,
                    memory,
                    work,
                    "fine terrain work exceeds limit");
        }
        if (matching == 0) {
            return Empty.shared();
        }
        // Origin and maximum of the chunk in block coordinates; for example, chunk 2 spans X
        // 32..47 and chunk -1 spans -16..-1.
        int originX = Math.multiplyExact(chunkX, 16);
        int originZ = Math.multiplyExact(chunkZ, 16);
        int maximumX = Math.addExact(originX, 15);
        int maximumZ = Math.addExact(originZ, 15);
        // The capacity is exact because the second pass selects the same operations with the same
        // test.
        ArrayList<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations =
                new ArrayList<>(matching);
        for (V9WorldTerrainProtectionIndexCompiler.OwnedRepairPlan plan : program.plans()) {
            for (V9WorldTerrainProtectionIndexCompiler.RepairOperation operation
                    : plan.repair().operations()) {
                V9WorldTerrainProtectionIndexCompiler.Box box = operation.bounds();
                if (!intersectsChunk(box, chunkX, chunkZ)) {
                    continue;
                }
                // Only X and Z are clipped and Y is kept. For example, a box at X 20..40 in chunk
                // 2 becomes 32..40 in world space and 0..8 locally.
                int clippedMinX = Math.max(box.minX(), originX);
                int clippedMaxX = Math.min(box.maxX(), maximumX);
                int clippedMinZ = Math.max(box.minZ(), originZ);
                int clippedMaxZ = Math.min(box.maxZ(), maximumZ);
                V9WorldTerrainProtectionIndexCompiler.Box clipped =
                        new V9WorldTerrainProtectionIndexCompiler.Box(
                                clippedMinX,
                                box.minY(),
                                clippedMinZ,
                                clippedMaxX,
                                box.maxY(),
                                clippedMaxZ);
                // Local bounds are offsets from the chunk origin, so after clipping they always
                // lie in 0..15.
                operations.add(new V9WorldTerrainProtectionIndexCompiler.ChunkOperation(
                        plan.ownership().stableId(),
                        operation.stableId(),
                        operation.kind(),
                        clipped,
                        Math.subtractExact(clippedMinX, originX),
                        Math.subtractExact(clippedMaxX, originX),
                        Math.subtractExact(clippedMinZ, originZ),
                        Math.subtractExact(clippedMaxZ, originZ),
                        operation.materialId()));
            }
        }
        // Sorting must happen before the list is frozen and digested, because the root depends on
        // the order.
        operations.sort(OPERATION_ORDER);
        // List.copyOf returns an unmodifiable list, which SliceReady keeps and exposes without
        // copying it again.
        List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> frozen =
                List.copyOf(operations);
        String root = sliceRoot(program.macroRoot(), chunkX, chunkZ, frozen);
        return new SliceReady(
                program.macroRoot(),
                chunkX,
                chunkZ,
                frozen,
                root,
                memory,
                work);
    }

    /**
     * floorDiv rounds toward negative infinity, so block X -1 belongs to chunk -1, not chunk 0. Y
     * is not tested.
     */
    private static boolean intersectsChunk(
            V9WorldTerrainProtectionIndexCompiler.Box box,
            int chunkX,
            int chunkZ
    ) {
        return chunkX >= Math.floorDiv(box.minX(), 16)
                && chunkX <= Math.floorDiv(box.maxX(), 16)
                && chunkZ >= Math.floorDiv(box.minZ(), 16)
                && chunkZ <= Math.floorDiv(box.maxZ(), 16);
    }

    /**
     * Linear model: for 3 operations, retained = 128 + 480 = 608, scratch = 512 + 24 = 536, and
     * peak = 1144.
     */
    private static MemoryEstimate estimateMemory(int operationCount) {
        long retained = Math.addExact(
                128L,
                Math.multiplyExact(operationCount, 160L));
        long scratch = Math.addExact(512L, Math.multiplyExact(operationCount, 8L));
        return new MemoryEstimate(retained, scratch, Math.addExact(retained, scratch));
    }

    /**
     * The 12 bytes are the three ints (chunkX, chunkZ, operation count) that sliceRoot writes
     * after the two texts.
     */
    private static long sliceHeaderBytes(String macroRoot) {
        return Math.addExact(
                Math.addExact(textBytes(SLICE_DOMAIN), textBytes(macroRoot)),
                12L);
    }

    /**
     * Matches the fields of writeOperation: three texts, plus 44 fixed bytes for the kind ordinal,
     * the world box and the four 4-byte local bounds.
     */
    private static long operationCanonicalBytes(
            String ownerStableId,
            V9WorldTerrainProtectionIndexCompiler.RepairOperation operation
    ) {
        long bytes = Math.addExact(textBytes(ownerStableId), textBytes(operation.stableId()));
        bytes = Math.addExact(bytes, 4L + 24L + 16L);
        return Math.addExact(bytes, textBytes(operation.materialId()));
    }

    /**
     * A 4-byte length prefix plus one unit per UTF-16 char; a null value throws
     * NullPointerException here.
     */
    private static long textBytes(String value) {
        return Math.addExact(4L, value.length());
    }

    /**
     * Models a merge sort as count × (ceil(log2 count) + 1). For count 5: 4 has 29 leading zeros,
     * so levels = 3 and the bound is 5 × 4 = 20. Counts of 0 or 1 need no comparisons.
     */
    private static long sortComparisonUpperBound(int count) {
        if (count < 2) {
            return 0L;
        }
        int levels = 32 - Integer.numberOfLeadingZeros(count - 1);
        return Math.multiplyExact((long) count, Math.addExact(levels, 1));
    }

    /**
     * Package-visible so that callers can build cache tokens from the same clamped limits that
     * compileChecked used.
     */
    static long effectiveByteLimit(Limits limits) {
        return Math.min(limits.maximumBytes(), HARD_MAX_BYTES);
    }

    static long effectiveWorkLimit(Limits limits) {
        return Math.min(limits.maximumLogicalWorkUnits(), HARD_MAX_LOGICAL_WORK_UNITS);
    }

    /**
     * The write order here and in writeOperation defines the root. Changing either one makes
     * cacheBindingValid reject slices cached under the old encoding.
     */
    private static String sliceRoot(
            String macroRoot,
            int chunkX,
            int chunkZ,
            List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations
    ) {
        return V9TerrainMacroProgram.digest(output -> {
            V9TerrainMacroProgram.putText(output, SLICE_DOMAIN);
            V9TerrainMacroProgram.putText(output, macroRoot);
            output.writeInt(chunkX);
            output.writeInt(chunkZ);
            output.writeInt(operations.size());
            for (V9WorldTerrainProtectionIndexCompiler.ChunkOperation operation : operations) {
                writeOperation(output, operation);
            }
        });
    }

    private static void writeOperation(
            DataOutputStream output,
            V9WorldTerrainProtectionIndexCompiler.ChunkOperation operation
    ) throws IOException {
        V9TerrainMacroProgram.putText(output, operation.ownerStableId());
        V9TerrainMacroProgram.putText(output, operation.operationStableId());
        output.writeInt(operation.kind().ordinal());
        V9TerrainMacroProgram.writeBox(output, operation.worldBounds());
        output.writeInt(operation.localMinX());
        output.writeInt(operation.localMaxX());
        output.writeInt(operation.localMinZ());
        output.writeInt(operation.localMaxZ());
        V9TerrainMacroProgram.putText(output, operation.materialId());
    }

    /**
     * Empty is accepted for any key. SliceReady must match the macro root and chunk, and its
     * stored root must equal a digest recomputed from its operations. ResourceUnknown, Rejected
     * and null are never valid.
     */
    static boolean cacheBindingValid(
            CompilationResult result,
            String macroRoot,
            int chunkX,
            int chunkZ
    ) {
        if (result instanceof Empty) {
            return true;
        }
        if (result instanceof SliceReady ready) {
            if (!ready.macroRoot.equals(macroRoot)
                    || ready.chunkX != chunkX
                    || ready.chunkZ != chunkZ) {
                return false;
            }
            // Recomputing the digest catches a slice whose operations no longer hash to its
            // recorded root.
            return ready.sliceRoot.equals(
                    sliceRoot(macroRoot, chunkX, chunkZ, ready.operations));
        }
        return false;
    }

    /**
     * Folds the chunk key, the macro root, both effective limits and the result kind into one
     * mixed 64-bit value.
     */
    static long cacheToken(
            CompilationResult result,
            String macroRoot,
            long chunkKey,
            long effectiveBytes,
            long effectiveWork
    ) {
        // The two limits are rotated by different amounts so that they do not cancel each other in
        // the XOR when they are equal.
        long value = chunkKey
                ^ hexEdge(macroRoot)
                ^ Long.rotateLeft(effectiveBytes, 11)
                ^ Long.rotateLeft(effectiveWork, 29);
        if (result instanceof SliceReady ready) {
            value ^= Long.rotateLeft(hexEdge(ready.sliceRoot), 17);
        } else if (result instanceof Empty) {
            // A fixed tag keeps Empty tokens apart from ResourceUnknown and Rejected tokens, which
            // add nothing to the base value.
            value ^= 0x4b4e4f574e454d50L;
        }
        return mix64(value);
    }

    /**
     * Needs at least 64 hex characters and XORs characters 0–15 with 48–63. A shorter string
     * throws StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    private static long hexEdge(String hash) {
        return Long.parseUnsignedLong(hash.substring(0, 16), 16)
                ^ Long.parseUnsignedLong(hash.substring(48, 64), 16);
    }

    /**
     * Three xor-shift steps and two multiply steps spread every input bit across the whole result,
     * so nearby tokens differ widely.
     */
    private static long mix64(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * Caller limits; compile refuses values below 1, and values above the hard maxima are clamped
     * rather than rejected.
     */
    public record Limits(long maximumBytes, long maximumLogicalWorkUnits) {
        public static Limits hardDefaults() {
            return new Limits(HARD_MAX_BYTES, HARD_MAX_LOGICAL_WORK_UNITS);
        }
    }

    public record MemoryEstimate(
            long retainedBytes,
            long scratchBytes,
            long peakBytes
    ) {
        /**
         * A peak of Long.MAX_VALUE marks the estimate as unbounded; the retained and scratch parts
         * are not meaningful in this case.
         */
        private static MemoryEstimate overflow() {
            return new MemoryEstimate(0L, 0L, Long.MAX_VALUE);
        }
    }

    public record LogicalWork(
            long sourceScanUnits,
            long clipUnits,
            long sortComparisonUpperBound,
            long hashByteUnits
    ) {
        /**
         * Exact addition, so an overflowing total throws ArithmeticException instead of wrapping
         * to a small value.
         */
        public long totalUnits() {
            return Math.addExact(
                    sourceScanUnits,
                    Math.addExact(
                            clipUnits,
                            Math.addExact(sortComparisonUpperBound, hashByteUnits)));
        }

        private static LogicalWork overflow() {
            return new LogicalWork(Long.MAX_VALUE, 0L, 0L, 0L);
        }
    }

    /**
     * The four outcomes of compile; the sealed list lets callers switch over them exhaustively.
     */
    public sealed interface CompilationResult
            permits SliceReady, Empty, ResourceUnknown, Rejected {}

    /**
     * Only compileChecked constructs this class, and it always passes the sorted unmodifiable list
     * together with its matching digest.
     */
    public static final class SliceReady implements CompilationResult {
        private final String macroRoot;
        private final int chunkX;
        private final int chunkZ;
        private final List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations;
        private final String sliceRoot;
        private final MemoryEstimate memoryEstimate;
        private final LogicalWork logicalWork;

        private SliceReady(
                String macroRoot,
                int chunkX,
                int chunkZ,
                List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations,
                String sliceRoot,
                MemoryEstimate memoryEstimate,
                LogicalWork logicalWork
        ) {
            this.macroRoot = macroRoot;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.operations = operations;
            this.sliceRoot = sliceRoot;
            this.memoryEstimate = memoryEstimate;
            this.logicalWork = logicalWork;
        }

        public String macroRoot() {
            return macroRoot;
        }

        public int chunkX() {
            return chunkX;
        }

        public int chunkZ() {
            return chunkZ;
        }

        public List<V9WorldTerrainProtectionIndexCompiler.ChunkOperation> operations() {
            return operations;
        }

        public String sliceRoot() {
            return sliceRoot;
        }

        public MemoryEstimate memoryEstimate() {
            return memoryEstimate;
        }

        public LogicalWork logicalWork() {
            return logicalWork;
        }
    }

    public static final class Empty implements CompilationResult {
        /**
         * A single instance; no chunk or root is stored, which is why cacheBindingValid accepts it
         * for any key.
         */
        private static final Empty SHARED = new Empty();

        private Empty() {
        }

        public static Empty shared() {
            return SHARED;
        }
    }

    public record ResourceUnknown(
            ResourceReason reason,
            MemoryEstimate requiredMemory,
            LogicalWork requiredWork,
            String detail
    ) implements CompilationResult {
        /**
         * Reason, estimates and detail must all be non-null, even for overflow results.
         */
        public ResourceUnknown {
            Objects.requireNonNull(reason, "fine resource reason");
            Objects.requireNonNull(requiredMemory, "fine required memory");
            Objects.requireNonNull(requiredWork, "fine required work");
            Objects.requireNonNull(detail, "fine resource detail");
        }
    }

    public record Rejected(RejectionReason reason, String detail)
            implements CompilationResult {
        public Rejected {
            Objects.requireNonNull(reason, "fine rejection reason");
            Objects.requireNonNull(detail, "fine rejection detail");
        }
    }

    public enum ResourceReason {
        MEMORY,
        WORK,
        ARITHMETIC_OVERFLOW
    }

    public enum RejectionReason {
        MALFORMED_REQUEST
    }
}
