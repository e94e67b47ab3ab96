/*
 * Bundles one city road build's outputs into a single value: road graph, entrance, built bounds,
 * plot entrances keyed by string, and bridges.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorldBlueprintV3CityMaterializer {
    /**
     * Only bridges is copied, so the plot-entrance map stays the caller's own map, and later
     * changes to it show through this record.
     */
    record RoadBuild(
        WorldBlueprintV3.RoadGraphSpec graph,
        WorldBlueprintV3.EntranceSpec entrance,
        WorldBlueprintV3.Bounds builtBounds,
        Map<String, WorldBlueprintV3.Point> plotEntrances,
        List<WorldBlueprintV3.BridgeSpec> bridges
    ) {
        /**
         * List.copyOf makes an unmodifiable snapshot, and it throws NullPointerException for a
         * null list or a null bridge.
         */
        RoadBuild {
            bridges = List.copyOf(bridges);
        }
    }
}
