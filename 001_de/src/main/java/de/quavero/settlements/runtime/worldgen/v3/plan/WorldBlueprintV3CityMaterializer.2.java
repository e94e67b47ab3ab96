/*
 * Declares a final class holding two private helper types: a record that groups the results
 * produced for one city, and a one-method interface that reports a height for a block column
 * within a zone.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.C3FleetCatalogAuthority;
import de.quavero.settlements.runtime.worldgen.v3.network.C3LocalPlaceCatalog;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.terrain.WorldBlueprintTerrainSampler;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class WorldBlueprintV3CityMaterializer {

    /**
     * Groups one city's spec, its materialization spec, the terrain city plan, the structure build
     * result and its bridges, so they travel together as one value.
     */
    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,
            WorldBlueprintV3.CityMaterializationSpec replay, CityPlan cityPlan,
            SettlementStructureBuilder.BuildResult build, List<WorldBlueprintV3.BridgeSpec> bridges) {
        private MaterializedCity {
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list are
            // not seen here; a null list or a null element throws NullPointerException.
            bridges = List.copyOf(bridges);
        }
    }

    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

}
