/*
 * Holds two private helpers for materializing a city: a one-method height lookup for a column and
 * zone, and an IllegalStateException subtype that pairs a failure message, and optionally a cause,
 * with a fleet rejection reason, so code in the enclosing class can read why a site failed.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.road.profile.HalfBlockRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    /**
     * Having a single abstract method lets a lambda or method reference act as the height source
     * for a given x, z column and macro zone.
     */
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    private static final class C3SiteMaterializationFailure extends IllegalStateException {
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(
                C3FleetMaterializationRejection.Reason reason,
                String message) {
            // Passes a null cause, for failures that do not come from another exception.
            this(reason, message, null);
        }

        private C3SiteMaterializationFailure(
                C3FleetMaterializationRejection.Reason reason,
                String message,
                Throwable cause) {
            super(message, cause);
            // Throws NullPointerException at construction when reason is null, so every instance
            // carries a reason.
            this.reason = Objects.requireNonNull(reason, "C3 site rejection reason");
        }

        /**
         * It is private, but the enclosing class can still call it to map a caught failure back to
         * its rejection reason.
         */
        private C3FleetMaterializationRejection.Reason reason() {
            return reason;
        }
    }

}
