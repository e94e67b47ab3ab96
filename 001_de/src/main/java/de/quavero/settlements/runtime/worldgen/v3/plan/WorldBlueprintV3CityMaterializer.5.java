/*
 * Declares a final class whose nested record bundles the outcome of a road build: the road graph,
 * an entrance, the built bounds, entrance points keyed by string, and a list of bridges.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    record RoadBuild(WorldBlueprintV3.RoadGraphSpec graph, WorldBlueprintV3.EntranceSpec entrance,
                     WorldBlueprintV3.Bounds builtBounds, Map<String, WorldBlueprintV3.Point> plotEntrances,
                     List<WorldBlueprintV3.BridgeSpec> bridges) {
        RoadBuild {
            // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
            // show through, and a null list or null element throws NullPointerException.
            bridges = List.copyOf(bridges);
        }
    }

}
