/*
 * Declares a final class whose only shown member is a private single-method interface for looking
 * up a terrain height per column within a macro zone.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    /**
     * Having exactly one abstract method lets callers supply the height lookup as a lambda or
     * method reference.
     */
    @FunctionalInterface
    private interface NaturalHeightView {
        /**
         * Returns the y coordinate of the first air block in the column at x and z, evaluated for
         * the given zone.
         */
        int firstAirY(int x, int z, MacroZone zone);
    }
}
