/*
 * Holds a complete settlement layout and checks that its parts agree. The full constructor
 * requires the core values and requires the road graph cells to match the road network's cell
 * keys. It copies the lists, accepts layout version 8 or any version the frozen legacy asset
 * catalog supports, and then checks building reservations against plots and roads. The shorter
 * constructors fix the version at 8 and build any missing city layout or road network with the
 * `legacy` factories from the graph, plots and buildings. `deterministicId` maps a seed and size
 * to a stable UUID.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record SettlementPlan(
        UUID settlementId,
        long seed,
        SettlementSize requestedSize,
        SettlementSize actualSize,
        String roadProfile,
        int gridCellSize,
        RoadGraph roadGraph,
        RoadNetworkPlan roadNetwork,
        List<RoadPlacement> roads,
        List<Plot> plots,
        List<BuildingPlacement> buildings,
        CityDistrictLayout cityLayout,
        int materializedLayoutVersion,
        List<String> notes
) {

    public SettlementPlan(
            UUID settlementId,
            long seed,
            SettlementSize requestedSize,
            SettlementSize actualSize,
            String roadProfile,
            int gridCellSize,
            RoadGraph roadGraph,
            RoadNetworkPlan roadNetwork,
            List<RoadPlacement> roads,
            List<Plot> plots,
            List<BuildingPlacement> buildings,
            CityDistrictLayout cityLayout,
            int materializedLayoutVersion,
            List<String> notes
    ) {
        Objects.requireNonNull(settlementId, "settlementId");
        Objects.requireNonNull(requestedSize, "requestedSize");
        Objects.requireNonNull(actualSize, "actualSize");
        if (roadProfile == null || roadProfile.isBlank() || gridCellSize <= 0) {
            throw new IllegalArgumentException("road profile and positive grid cell size are required");
        }
        Objects.requireNonNull(roadGraph, "roadGraph");
        Objects.requireNonNull(roadNetwork, "roadNetwork");
        // Set equality, so every graph cell needs a class in the network and the network may hold
        // no cells outside the graph.
        if (!roadGraph.cells().equals(roadNetwork.cellClasses().keySet())) {
            throw new IllegalArgumentException("road graph and frozen road-network cells differ");
        }
        // `List.copyOf` throws on a null list or null element, so these lists are required and the
        // stored copies cannot be modified.
        roads = List.copyOf(roads);
        plots = List.copyOf(plots);
        buildings = List.copyOf(buildings);
        cityLayout = Objects.requireNonNull(cityLayout, "cityLayout");
        // Version 8 is accepted directly; any other version must be known to the frozen legacy
        // catalog, which also switches the asset-reuse rules below.
        if (materializedLayoutVersion != 8
                && !FrozenLegacyCityAssetCatalog.supports(materializedLayoutVersion)) {
            throw new IllegalArgumentException(
                    "unsupported materialized layout version " + materializedLayoutVersion);
        }
        // Runs after the copies, so later changes to the caller's lists cannot bypass the checks.
        validateBuildingReservations(roadGraph, plots, buildings, materializedLayoutVersion);
        notes = List.copyOf(notes);

        this.settlementId = settlementId;
        this.seed = seed;
        this.requestedSize = requestedSize;
        this.actualSize = actualSize;
        this.roadProfile = roadProfile;
        this.gridCellSize = gridCellSize;
        this.roadGraph = roadGraph;
        this.roadNetwork = roadNetwork;
        this.roads = roads;
        this.plots = plots;
        this.buildings = buildings;
        this.cityLayout = cityLayout;
        this.materializedLayoutVersion = materializedLayoutVersion;
        this.notes = notes;
    }

    public SettlementPlan(
            UUID settlementId, long seed, SettlementSize requestedSize, SettlementSize actualSize,
            String roadProfile, int gridCellSize, RoadGraph roadGraph, RoadNetworkPlan roadNetwork,
            List<RoadPlacement> roads, List<Plot> plots, List<BuildingPlacement> buildings,
            CityDistrictLayout cityLayout, List<String> notes) {
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph,
                roadNetwork, roads, plots, buildings, cityLayout, 8, notes);
    }

    public SettlementPlan(
            UUID settlementId, long seed, SettlementSize requestedSize, SettlementSize actualSize,
            String roadProfile, int gridCellSize, RoadGraph roadGraph, RoadNetworkPlan roadNetwork,
            List<RoadPlacement> roads, List<Plot> plots, List<BuildingPlacement> buildings,
            List<String> notes) {
        // The city layout is derived from the same graph, plots and buildings passed in.
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph, roadNetwork,
                roads, plots, buildings, CityDistrictLayout.legacy(roadGraph, plots, buildings), 8, notes);
    }

    public SettlementPlan(
            UUID settlementId,
            long seed,
            SettlementSize requestedSize,
            SettlementSize actualSize,
            String roadProfile,
            int gridCellSize,
            RoadGraph roadGraph,
            List<RoadPlacement> roads,
            List<Plot> plots,
            List<BuildingPlacement> buildings,
            List<String> notes
    ) {
        // Both the road network and the city layout are derived, so `gridCellSize` must be
        // positive before `RoadNetworkPlan.legacy` runs.
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph,
                RoadNetworkPlan.legacy(roadGraph, gridCellSize), roads, plots, buildings,
                CityDistrictLayout.legacy(roadGraph, plots, buildings), 8, notes);
    }

    public static UUID deterministicId(long seed, SettlementSize size) {
        // The size appears through its string form, so the same seed and size always give the same
        // name-based UUID from `nameUUIDFromBytes`.
        byte[] payload = ("dtc-settlement:" + seed + ":" + size).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(payload);
    }

    /**
     * Enforces unique plot ids, buildings only on plan plots, at most one building per plot, asset
     * reuse limits, and no building cell on a road-graph cell.
     */
    private static void validateBuildingReservations(
            RoadGraph roadGraph, List<Plot> plots, List<BuildingPlacement> buildings,
            int materializedLayoutVersion) {
        Set<String> plotIds = new HashSet<>();
        // Membership uses `Plot` equality, so a building's plot must equal a plan plot, not just
        // share its id.
        Set<Plot> availablePlots = new HashSet<>();
        for (Plot plot : plots) {
            if (!plotIds.add(plot.id())) {
                throw new IllegalArgumentException("duplicate plot id: " + plot.id());
            }
            availablePlots.add(plot);
        }

        Set<String> assetIds = new HashSet<>();
        Map<String, Integer> assetUses = new HashMap<>();
        Set<String> buildingPlotIds = new HashSet<>();
        boolean frozenLegacy = FrozenLegacyCityAssetCatalog.supports(materializedLayoutVersion);
        for (BuildingPlacement building : buildings) {
            if (!availablePlots.contains(building.plot())) {
                throw new IllegalArgumentException(
                        "building references a plot outside the plan: " + building.plot().id());
            }
            if (!buildingPlotIds.add(building.plot().id())) {
                throw new IllegalArgumentException(
                        "multiple buildings use plot " + building.plot().id());
            }
            // Outside frozen legacy versions, each asset may be used only once. In frozen legacy
            // versions, repeats are allowed and capped by the count below.
            if (!assetIds.add(building.buildingAssetId()) && !frozenLegacy) {
                throw new IllegalArgumentException(
                        "building asset selected more than once: " + building.buildingAssetId());
            }
            // Counts uses per asset, e.g. the third building with one asset gives 3 and fails if
            // that asset's maximum is 2.
            int uses = assetUses.merge(building.buildingAssetId(), 1, Integer::sum);
            if (frozenLegacy
                    && uses > FrozenLegacyCityAssetCatalog.maximumUses(building.buildingAssetId())) {
                throw new IllegalArgumentException(
                        "building asset exceeds frozen max_per_settlement: "
                                + building.buildingAssetId());
            }
            // A building lot may not overlap any public-road cell of the graph.
            for (GridPos cell : building.occupiedCells()) {
                if (roadGraph.cells().contains(cell)) {
                    throw new IllegalArgumentException(
                            "building lot occupies public-road cell " + cell);
                }
            }
        }
    }
}
