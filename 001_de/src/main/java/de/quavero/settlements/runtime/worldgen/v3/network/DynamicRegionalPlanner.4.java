/*
 * Declares the value types for regional settlement planning: failure codes, a validated analytical
 * cell record, a private band placement record, and a visitor interface for a search that assigns
 * candidates to groups. Both records check their inputs in compact constructors, so an invalid
 * cell or band size fails at construction.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Coordinates are widened to long before abs, so Integer.MIN_VALUE cannot overflow
            // back to a negative value. Either axis above 30,000,000 in magnitude is rejected.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3BandPlacement(
            List<C3Placement> ordered,
            C3Coverage coverage
    ) {
        private C3BandPlacement {
            // List.copyOf makes an unmodifiable list and rejects null elements. A band must hold 7
            // to 15 placements inclusive, so a size of 6 or 16 throws.
            ordered = List.copyOf(ordered);
            coverage = Objects.requireNonNull(coverage, "C3 band coverage");
            if (ordered.size() < 7
                    || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    interface FineCartesianVisitor {
        /**
         * Applies one assignment. When this returns false the search does not call
         * {@code leave} for it.
         */
        boolean enter(int group, int candidate);

        boolean complete();

        void leave(int group, int candidate);
    }

}
