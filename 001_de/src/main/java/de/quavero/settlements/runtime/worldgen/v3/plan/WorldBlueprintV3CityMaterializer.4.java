/*
 * Declares a final class that holds two private helper types: a single-method height lookup for a
 * column and macro zone, and an immutable record that gathers one city's blueprint spec, replay
 * spec, city plan, structure build result and bridges into one value.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class WorldBlueprintV3CityMaterializer {
    /**
     * Has exactly one abstract method, so a lambda or method reference can supply the height
     * source.
     */
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    /**
     * Pairs each city spec with everything derived for it, so the pieces travel together as one
     * value.
     */
    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,
                                    WorldBlueprintV3.CityMaterializationSpec replay,
                                    CityPlan cityPlan,
                                    SettlementStructureBuilder.BuildResult build,
                                    List<WorldBlueprintV3.BridgeSpec> bridges) {
        private MaterializedCity {
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list never
            // reach the record; a null list or null element throws NullPointerException.
            bridges = List.copyOf(bridges);
        }
    }

}
