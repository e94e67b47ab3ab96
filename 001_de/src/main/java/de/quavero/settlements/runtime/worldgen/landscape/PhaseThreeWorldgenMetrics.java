/*
 * Adds per-chunk counts and elapsed nanoseconds from surface and vegetation passes into
 * process-wide LongAdder totals, and reads them all out as one Snapshot. The recording methods are
 * package-private, so only code in this package feeds them. Nothing in this class resets the
 * totals.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

import java.util.concurrent.atomic.LongAdder;

/** Thread-safe low-overhead counters for Phase 3 surface and vegetation chunk passes. */
public final class PhaseThreeWorldgenMetrics {
    private static final LongAdder SURFACE_CHUNKS = new LongAdder();
    private static final LongAdder SURFACE_COLUMNS = new LongAdder();
    private static final LongAdder SURFACE_NANOS = new LongAdder();
    private static final LongAdder VEGETATION_CHUNKS = new LongAdder();
    private static final LongAdder VEGETATION_ATTEMPTS = new LongAdder();
    private static final LongAdder VEGETATION_PLACED = new LongAdder();
    private static final LongAdder VEGETATION_NANOS = new LongAdder();

    private PhaseThreeWorldgenMetrics() {}

    /**
     * Each call counts one chunk, so dividing surfaceNanos by surfaceChunks gives the mean time
     * per chunk.
     */
    static void surface(int changedColumns, long nanos) {
        SURFACE_CHUNKS.increment();
        SURFACE_COLUMNS.add(changedColumns);
        SURFACE_NANOS.add(nanos);
    }

    static void vegetation(int attempts, int placed, long nanos) {
        VEGETATION_CHUNKS.increment();
        VEGETATION_ATTEMPTS.add(attempts);
        VEGETATION_PLACED.add(placed);
        VEGETATION_NANOS.add(nanos);
    }

    /**
     * Each counter is summed on its own, so under concurrent updates the fields may reflect
     * slightly different moments.
     */
    public static Snapshot snapshot() {
        return new Snapshot(
                SURFACE_CHUNKS.sum(),
                SURFACE_COLUMNS.sum(),
                SURFACE_NANOS.sum(),
                VEGETATION_CHUNKS.sum(),
                VEGETATION_ATTEMPTS.sum(),
                VEGETATION_PLACED.sum(),
                VEGETATION_NANOS.sum());
    }

    public record Snapshot(
            long surfaceChunks,
            long surfaceColumns,
            long surfaceNanos,
            long vegetationChunks,
            long vegetationAttempts,
            long vegetationPlaced,
            long vegetationNanos) {}
}
