/*
 * Declares the nested types of a regional planner: a callback that reserves work by amount and
 * reason, failure codes, and two records whose constructors reject invalid input.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;

import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String reason);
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
            // Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative;
            // exactly 30,000,000 passes, 30,000,001 throws.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is accepted for both values, and surfaceY is not checked.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            // List.copyOf stores an unmodifiable copy and throws on null elements, so the size
            // check sees the stored list.
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // Sizes 7 through 15 inclusive pass.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    static final class FineCoveragePrefixMemo {
        /**
         * multiplyExact yields 2,250,000 and throws rather than wrapping on overflow.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1500L, 1500);
        private final long[] minimumSquaredBySlice;
        private final int wordCount;
        private int publishedDepth;
    }

}
