/*
 * Declares a class holding a height-lookup callback type and a record that ties one road path and
 * segment index to a rectangular footprint, checking its input before an instance is created.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    /**
     * Callback mapping a column (x, z) within a macro zone to an int height; a lambda or method
     * reference can supply it.
     */
    @FunctionalInterface private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    record LocalRoadFootprintSegment(
        WorldBlueprintV3.RoadPath path,
        int segmentIndex,
        TerrainRegion.Rect bounds
    ) {
        LocalRoadFootprintSegment {
            // This null check must run before the index check below, which dereferences path.
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            // Valid indexes run from 1 to centerLine size minus one, so a path needs at least two
            // points; with four points, only 1, 2 and 3 pass.
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

}
