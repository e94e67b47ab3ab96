/*
 * Keeps process-wide totals for decor and vehicle worldgen in LongAdders, so concurrent generation
 * threads can add without locking. snapshot sums each adder separately, so its six values are not
 * read at a single instant. place reports through decor: attempts counted, 0 or 1 placed, and
 * elapsed nanoseconds.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import java.util.concurrent.atomic.LongAdder;

/** Cumulative counters for decor and vehicle worldgen. */
public final class PhaseFourWorldgenMetrics {
  private static final LongAdder DECOR_ATTEMPTS = new LongAdder();
  private static final LongAdder DECOR_PLACED = new LongAdder();
  private static final LongAdder DECOR_NANOS = new LongAdder();
  private static final LongAdder VEHICLE_CANDIDATES = new LongAdder();
  private static final LongAdder VEHICLES_PLACED = new LongAdder();
  private static final LongAdder VEHICLE_NANOS = new LongAdder();

  private PhaseFourWorldgenMetrics() {
  }

  /**
   * All three counters are incremented even when attempts and placed are zero, so early-exit
   * chunks still add their elapsed time.
   */
  public static void decor(long attempts, long placed, long nanos) {
    DECOR_ATTEMPTS.add(attempts);
    DECOR_PLACED.add(placed);
    DECOR_NANOS.add(nanos);
  }

  public static void vehicles(long candidates, long placed, long nanos) {
    VEHICLE_CANDIDATES.add(candidates);
    VEHICLES_PLACED.add(placed);
    VEHICLE_NANOS.add(nanos);
  }

  public static Snapshot snapshot() {
    return new Snapshot(
        DECOR_ATTEMPTS.sum(),
        DECOR_PLACED.sum(),
        DECOR_NANOS.sum(),
        VEHICLE_CANDIDATES.sum(),
        VEHICLES_PLACED.sum(),
        VEHICLE_NANOS.sum());
  }

  public record Snapshot(
      long decorAttempts,
      long decorPlaced,
      long decorNanos,
      long vehicleCandidates,
      long vehiclesPlaced,
      long vehicleNanos) {
  }
}
