/*
 * Declares a regional planner's failure codes, a candidate sink and a distance directory's
 * frontier state, plus a per-thread probe that counts fallback invocations and explored states.
 * The probe lives in a thread-local slot, and closing it is allowed only from its owning thread
 * while that slot still holds it.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * One slot per thread; close checks it holds exactly the probe being closed.
     */
    private static final ThreadLocal<RequiredNonTraderFallbackProbe>
            REQUIRED_NONTRADER_FALLBACK_PROBE = new ThreadLocal<>();

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidateIndex);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private final int[] frontierCandidates;
        private final int[] frontierRowDirections;
        private final long[] frontierCoarseSquared;
        private int cachedSize;
        private int publishedSize;
        private int groupCount;
        private int frontierSize;
        private boolean initializing = true;
    }

    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        /**
         * incrementExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping
         * negative.
         */
        private void begin() { invocations = Math.incrementExact(invocations); }

        /**
         * addExact also throws on overflow; the total moves by whatever amount is passed.
         */
        private void complete(long additionalStates) {
            states = Math.addExact(states, additionalStates);
        }

        long invocations() { return invocations; }

        long states() { return states; }

        @Override
        public void close() {
            // A second close throws because closed is already true, as does a close from another
            // thread or while the slot is empty or holds another probe.
            if (closed || Thread.currentThread() != owner
                    || REQUIRED_NONTRADER_FALLBACK_PROBE.get() != this) {
                throw new IllegalStateException("invalid required nontrader fallback probe close");
            }
            REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
            closed = true;
        }
    }

}
