/*
 * Declares the vocabulary of a regional planner but no planning logic: a callback for reserving
 * work units with a reason, a public set of failure codes, and package-private exact-placement
 * failure stages, each carrying a lowercase serialized label.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * With one abstract method, a charger can be supplied as a lambda or method reference taking a
     * unit count and a reason.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        /**
         * Each label is the constant name in lowercase, e.g. SURFACE_PREFLIGHT maps to
         * surface_preflight.
         */
        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

}
