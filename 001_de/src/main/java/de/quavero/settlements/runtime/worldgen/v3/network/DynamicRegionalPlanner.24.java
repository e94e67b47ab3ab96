/*
 * Defines support types for the regional planner: a per-thread probe, status and failure enums,
 * and validated records for analytical cells and C3 band placements. The probe is stored in a
 * ThreadLocal and counts invocations and states with overflow-checked arithmetic. It can only be
 * closed once, by its owning thread, while it is still the registered value.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    /**
     * Holds the probe for the current thread; close() clears it only when the stored value is that
     * probe.
     */
    private static final ThreadLocal<RequiredNonTraderFallbackProbe> REQUIRED_NONTRADER_FALLBACK_PROBE =
            new ThreadLocal<>();

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        private void begin() {
            // incrementExact throws ArithmeticException on long overflow rather than wrapping to a
            // negative count.
            invocations = Math.incrementExact(invocations);
        }

        private void complete(long additionalStates) {
            states = Math.addExact(states, additionalStates);
        }

        long invocations() {
            return invocations;
        }

        long states() {
            return states;
        }

        @Override
        public void close() {
            // A second close, a close from another thread, or a probe no longer registered each
            // throw IllegalStateException.
            if (closed || Thread.currentThread() != owner
                    || REQUIRED_NONTRADER_FALLBACK_PROBE.get() != this) {
                throw new IllegalStateException("invalid required nontrader fallback probe close");
            }
            REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
            closed = true;
        }
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widening to long before abs keeps Integer.MIN_VALUE positive; for example, x =
            // -30,000,001 is rejected, while ±30,000,000 passes.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is accepted for both values; only negatives fail.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            // List.copyOf gives an unmodifiable copy and rejects null elements; the size check
            // then requires 7 to 15 placements inclusive.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }
}
