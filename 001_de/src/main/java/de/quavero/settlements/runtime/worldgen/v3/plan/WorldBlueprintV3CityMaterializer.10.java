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

    private static void appendCityLayout(StringBuilder stable, CityDistrictLayout layout) {
        stable.append("CL|").append(layout.schemaVersion()).append('|').append(layout.layoutVersion()).append('|')
                .append(layout.contractId()).append('\n');
        // Districts, connectors and sockets are sorted by id, so the text does not depend on
        // collection order. Road and plot cells are sorted by their natural order.
        layout.districts().stream().sorted(Comparator.comparing(CityDistrictLayout.District::id)).forEach(district -> {
            stable.append("D|").append(district.id()).append('|').append(district.role().name()).append('|')
                    .append(district.maximumBuildings()).append('|');
            district.roadCells().stream().sorted().forEach(cell -> appendGrid(stable, cell));
            stable.append('|');
            district.plotCells().stream().sorted().forEach(cell -> appendGrid(stable, cell));
            stable.append('\n');
        });
        layout.connectors().stream().sorted(Comparator.comparing(CityDistrictLayout.Connector::id)).forEach(connector -> {
            stable.append("C|").append(connector.id()).append('|').append(connector.fromDistrictId()).append('|')
                    .append(connector.toDistrictId()).append('|').append(connector.maximumHeightDelta()).append('|');
            // Connector road cells keep their stored order, so a reordered path changes the
            // output.
            connector.orderedRoadCells().forEach(cell -> appendGrid(stable, cell));
            CityDistrictLayout.BridgeRule bridge = connector.bridgeRule();
            stable.append('|').append(bridge.enabled()).append('|').append(bridge.minimumWaterSpan()).append('|')
                    .append(bridge.maximumWaterSpan()).append('|').append(bridge.maximumPierDepth()).append('|')
                    .append(bridge.maximumBankHeightDifference()).append('|').append(bridge.minimumPillarSpacing()).append('|')
                    .append(bridge.maximumPillarSpacing()).append('|').append(bridge.maximumBridgesPerConnector()).append('|')
                    .append(bridge.asphaltBlockId()).append('|').append(bridge.sidewalkBlockId()).append('|')
                    .append(bridge.railingBlockId()).append('|');
            // Structural block ids keep their iteration order, each followed by a comma, including
            // the last.
            bridge.structuralBlockIds().forEach(value -> stable.append(value).append(','));
            stable.append('|').append(bridge.visualReference()).append('\n');
        });
        layout.expansionSockets().stream().sorted(Comparator.comparing(CityDistrictLayout.ExpansionSocket::id)).forEach(socket -> {
            stable.append("X|").append(socket.id()).append('|').append(socket.role().name()).append('|')
                    .append(socket.districtId()).append('|');
            appendGrid(stable, socket.roadCell());
            stable.append('|').append(socket.outward().name()).append('|').append(socket.reservedRadiusBlocks()).append('\n');
        });
    }

    private static void appendRoadNetwork(StringBuilder stable, RoadNetworkPlan network) {
        stable.append("RN|");
        appendGrid(stable, network.officialEntrance());
        stable.append('|').append(network.entranceOutward().name()).append('|').append(network.roadWidth()).append('|')
                .append(network.corridorWidth()).append('|').append(network.inheritedConnectorWidth()).append('\n');
        // Map entries are sorted by grid key, so the text does not depend on map iteration order.
        network.cellClasses().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            stable.append("RC|");
            appendGrid(stable, entry.getKey());
            stable.append('|').append(entry.getValue().name()).append('\n');
        });
        network.endpointRoles().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            stable.append("RE|");
            appendGrid(stable, entry.getKey());
            stable.append('|').append(entry.getValue().name()).append('\n');
        });
        network.publicSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.PublicSegment::segmentId)).forEach(segment -> {
            stable.append("RP|").append(segment.segmentId()).append('|').append(segment.roadClass().name()).append('|')
                    .append(segment.width()).append('|');
            appendGrid(stable, segment.startCell());
            appendGrid(stable, segment.endCell());
            appendBlockPoint(stable, segment.start());
            appendBlockPoint(stable, segment.end());
            stable.append('|');
            // The height profile and affected cells keep their stored order.
            segment.heightProfile().forEach(sample -> {
                appendBlockPoint(stable, sample.point());
                stable.append('@').append(sample.surfaceY()).append(';');
            });
            stable.append('|');
            segment.affectedGridCells().forEach(cell -> appendGrid(stable, cell));
            stable.append('\n');
        });
        network.accessSegments().stream().sorted(Comparator.comparing(RoadNetworkPlan.AccessSegment::segmentId)).forEach(segment -> {
            stable.append("RA|").append(segment.segmentId()).append('|').append(segment.plotId()).append('|')
                    .append(segment.buildingAssetId()).append('|').append(segment.connectorId()).append('|');
            appendGrid(stable, segment.roadCell());
            appendGrid(stable, segment.lotCell());
            stable.append('|').append(segment.directionToRoad().name()).append('|').append(segment.width()).append('|')
                    .append(segment.connectionCategory()).append('|');
            appendBlockPoint(stable, segment.publicJunction());
            appendBlockPoint(stable, segment.connector());
            stable.append('|');
            segment.surfaceRectangles().forEach(rectangle -> stable.append(rectangle.minX()).append(',').append(rectangle.minZ())
                    .append(',').append(rectangle.maxX()).append(',').append(rectangle.maxZ()).append(';'));
            stable.append('|');
            segment.heightProfile().forEach(sample -> {
                appendBlockPoint(stable, sample.point());
                stable.append('@').append(sample.surfaceY()).append(';');
            });
            stable.append('|');
            // Sorting by ordinal ties the output to the declaration order of the enum constants.
            segment.terminalRoles().stream().sorted(Comparator.comparingInt(Enum::ordinal))
                    .forEach(role -> stable.append(role.name()).append(','));
            stable.append('\n');
        });
    }

    private static void appendGrid(StringBuilder stable, GridPos cell) {
        // Cells are written without separators between them. Two cells give "(1,2)(3,4)".
        stable.append('(').append(cell.x()).append(',').append(cell.z()).append(')');
    }

    private static void appendBlockPoint(StringBuilder stable, RoadNetworkPlan.BlockPoint point) {
        stable.append('(').append(point.x()).append(',').append(point.y()).append(',').append(point.z()).append(')');
    }

    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    public record PreparedFleet(WorldBlueprintV3 planning,
                                List<WorldBlueprintV3.CitySpec> cities,
                                List<WorldBlueprintV3.CityMaterializationSpec> replay,
                                List<CityPlan> cityPlans,
                                List<SettlementStructureBuilder.BuildResult> builds,
                                List<WorldBlueprintV3.BridgeSpec> bridges,
                                int evaluatedLayoutVariants,
                                List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primaryTraderOutposts,
                                WorldBlueprintV3 routingBlueprint) {
        public PreparedFleet {
            planning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            // List.copyOf rejects a null list or null elements and keeps the record's lists
            // unmodifiable. Only the outpost list tolerates null, as empty.
            cities = List.copyOf(cities);
            replay = List.copyOf(replay);
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            bridges = List.copyOf(bridges);
            primaryTraderOutposts = primaryTraderOutposts == null ? List.of() : List.copyOf(primaryTraderOutposts);
            routingBlueprint = Objects.requireNonNull(routingBlueprint, "V3 prepared routing blueprint");
            int expected = planning.cities().size();
            // Five zone cities without regional plans, otherwise a regional fleet of 35 to 75 cities.
            boolean validCount = planning.regionalPlans().isEmpty() ? expected == 5 : expected >= 35 && expected <= 75;
            if (!validCount || cities.size() != expected || replay.size() != expected
                    || cityPlans.size() != expected || builds.size() != expected || evaluatedLayoutVariants < expected) {
                throw new IllegalArgumentException("V3 prepared fleet must be atomically complete");
            }
            // This runs last, so it sees the copied lists.
            requireRoutingBlueprint(planning, cities, bridges, routingBlueprint);
        }

        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants) {
            // With no routing blueprint given, it is derived from the planning, and no primary
            // trader outposts are recorded.
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants, List.of(),
                    createRoutingBlueprint(planning, cities, bridges));
        }

        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants,
                             WorldBlueprintV3 routingBlueprint) {
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants, List.of(),
                    routingBlueprint);
        }

        public WorldBlueprintV3 finish(ExternalPoiConnectionPlan externalConnections) {
            // Outpost receipts are only required when the planning has drafts. In that case there
            // must be exactly one per MacroZone constant.
            if (!planning.primaryTraderOutpostDrafts().isEmpty()
                    && primaryTraderOutposts.size() != MacroZone.values().length) {
                throw new IllegalStateException("current C3 finish requires five exact primary-outpost receipts");
            }
            // The first city is the start city. The same spawn is derived for the routing
            // blueprint, which the check below relies on.
            WorldBlueprintV3.SpawnSpec spawn = spawn(cities.getFirst());
            WorldBlueprintV3.Diagnostics diagnostics = new WorldBlueprintV3.Diagnostics(
                    planning.diagnostics().topologyAttempts(), evaluatedLayoutVariants, 0, 0, 0, 0, 0, 0, 0, 0);
            WorldBlueprintV3 finished = planning.finalizeFleet(cities, replay, spawn, bridges, externalConnections, diagnostics,
                    primaryTraderOutposts);
            // Both the planning and the routing blueprint must accept the finished blueprint,
            // otherwise nothing is returned.
            if (!planning.canFinalizeTo(finished) || !routingBlueprint.canFinalizeTo(finished)) {
                throw new IllegalStateException("prepared V3 fleet is not the sole legal sealed-to-final transition");
            }
            return finished;
        }

        public PreparedFleet withCompletedRegionalRouting(WorldBlueprintV3 requiredPlanning,
                                                          WorldBlueprintV3 completedPlanning) {
            requiredPlanning = Objects.requireNonNull(requiredPlanning, "required-route C3 planning blueprint");
            completedPlanning = Objects.requireNonNull(completedPlanning, "completed-routing C3 planning blueprint");
            // Identity is checked first as a shortcut. Otherwise the fleet must have been prepared
            // from an equal required-route blueprint.
            if (planning != requiredPlanning && !planning.equals(requiredPlanning)) {
                throw new IllegalArgumentException("prepared C3 fleet belongs to another required-route blueprint");
            }
            requireOnlyRegionalRoadGraphsDiffer(requiredPlanning, completedPlanning);
            // The routing blueprint is rebuilt from the completed planning, because the old one
            // was refined from the required-route planning. The returned fleet then goes through
            // the compact constructor's checks again.
            WorldBlueprintV3 completedRoutingBlueprint = createRoutingBlueprint(completedPlanning, cities, bridges);
            if (!completedPlanning.canRefinePlanningTo(completedRoutingBlueprint)) {
                throw new IllegalStateException("completed C3 routing blueprint lacks refinement authority");
            }
            return new PreparedFleet(completedPlanning, cities, replay, cityPlans, builds, bridges,
                    evaluatedLayoutVariants, primaryTraderOutposts, completedRoutingBlueprint);
        }

        private static WorldBlueprintV3 createRoutingBlueprint(WorldBlueprintV3 planning,
                                                               List<WorldBlueprintV3.CitySpec> cities,
                                                               List<WorldBlueprintV3.BridgeSpec> bridges) {
            // These null checks are needed because the seven-argument constructor calls this
            // before the compact constructor's own checks run. An empty city list makes getFirst
            // throw NoSuchElementException.
            WorldBlueprintV3 requiredPlanning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            List<WorldBlueprintV3.CitySpec> materializedCities =
                    Objects.requireNonNull(cities, "V3 prepared cities");
            List<WorldBlueprintV3.BridgeSpec> materializedBridges =
                    Objects.requireNonNull(bridges, "V3 prepared bridges");
            // Routing cities carry the planning earthwork instead of the materialized one.
            // sameRoutingCity accordingly compares every other field and requires exactly this
            // earthwork.
            List<WorldBlueprintV3.CitySpec> routingCities = materializedCities.stream()
                    .map(city -> city.withEarthwork(WorldBlueprintV3.EarthworkSpec.planning()))
                    .toList();
            return requiredPlanning.refinePlanningFleet(routingCities, spawn(materializedCities.getFirst()),
                    materializedBridges);
        }

        private static void requireRoutingBlueprint(WorldBlueprintV3 planning,
                                                    List<WorldBlueprintV3.CitySpec> cities,
                                                    List<WorldBlueprintV3.BridgeSpec> bridges,
                                                    WorldBlueprintV3 routingBlueprint) {
            WorldBlueprintV3.EarthworkSpec planningEarthwork = WorldBlueprintV3.EarthworkSpec.planning();
            boolean exactCities = routingBlueprint.cities().size() == cities.size();
            // Cities are compared pairwise by index and the loop stops at the first mismatch. A
            // reordered list fails even when it holds the same cities.
            for (int index = 0; exactCities && index < cities.size(); index++) {
                exactCities = sameRoutingCity(cities.get(index), routingBlueprint.cities().get(index), planningEarthwork);
            }
            // The routing blueprint must still be at the planning stage with no materializations,
            // and must share spawn, bridges, regional plans, external connections and diagnostics
            // with the prepared fleet.
            if (!planning.canRefinePlanningTo(routingBlueprint)
                    || routingBlueprint.stage() != WorldBlueprintV3.BlueprintStage.PLANNING
                    || !exactCities
                    || !routingBlueprint.regionalPlans().equals(planning.regionalPlans())
                    || !routingBlueprint.cityMaterializations().isEmpty()
                    || !routingBlueprint.startSpawn().equals(spawn(cities.getFirst()))
                    || !routingBlueprint.bridges().equals(bridges)
                    || !routingBlueprint.externalPoiConnections().equals(planning.externalPoiConnections())
                    || !routingBlueprint.diagnostics().equals(planning.diagnostics())) {
                throw new IllegalStateException("prepared V3 routing blueprint drifted from its sealed authority");
            }
        }

        private static boolean sameRoutingCity(WorldBlueprintV3.CitySpec materialized,
                                               WorldBlueprintV3.CitySpec routing,
                                               WorldBlueprintV3.EarthworkSpec planningEarthwork) {
            return materialized.id().equals(routing.id())
                    && materialized.zone() == routing.zone()
                    && materialized.center().equals(routing.center())
                    && materialized.baseY() == routing.baseY()
                    && materialized.districts().equals(routing.districts())
                    && materialized.roadGraph().equals(routing.roadGraph())
                    && materialized.officialEntrance().equals(routing.officialEntrance())
                    && materialized.builtBounds().equals(routing.builtBounds())
                    && materialized.protectedBounds().equals(routing.protectedBounds())
                    && routing.earthwork().equals(planningEarthwork)
                    && materialized.traderCount() == routing.traderCount()
                    && materialized.hasFutureLargePoiSocket() == routing.hasFutureLargePoiSocket();
        }

        private static void requireOnlyRegionalRoadGraphsDiffer(WorldBlueprintV3 required,
                                                                WorldBlueprintV3 completed) {
            // Everything outside the regional plans must be equal. The plan count must match and
            // be non-zero, so a five-city zone fleet without regional plans is always rejected
            // here.
            boolean sameBlueprintAuthority = required.schemaVersion() == completed.schemaVersion()
                    && required.blueprintId().equals(completed.blueprintId())
                    && required.versions().equals(completed.versions())
                    && required.worldSeed() == completed.worldSeed()
                    && required.progressionHash().equals(completed.progressionHash())
                    && required.settingsHash().equals(completed.settingsHash())
                    && required.stage() == completed.stage()
                    && required.zoneTopology().equals(completed.zoneTopology())
                    && required.landWaterTopology().equals(completed.landWaterTopology())
                    && required.cities().equals(completed.cities())
                    && required.primaryTraderOutpostDrafts().equals(completed.primaryTraderOutpostDrafts())
                    && required.primaryTraderOutposts().equals(completed.primaryTraderOutposts())
                    && required.settlementFleet().capacityAuthority().equals(completed.settlementFleet().capacityAuthority())
                    && required.cityMaterializations().equals(completed.cityMaterializations())
                    && required.startSpawn().equals(completed.startSpawn())
                    && required.hydrology().equals(completed.hydrology())
                    && required.bridges().equals(completed.bridges())
                    && required.externalPoiConnections().equals(completed.externalPoiConnections())
                    && required.diagnostics().equals(completed.diagnostics())
                    && required.regionalPlans().size() == completed.regionalPlans().size()
                    && !required.regionalPlans().isEmpty();
            if (!sameBlueprintAuthority) {
                throw new IllegalArgumentException("completed C3 planning may only change regional road graphs");
            }
            // Plans are paired by index, so both blueprints must list them in the same order.
            for (int index = 0; index < required.regionalPlans().size(); index++) {
                requireOnlyRegionalRoadGraphDiffers(required.regionalPlans().get(index), completed.regionalPlans().get(index));
            }
        }

        private static void requireOnlyRegionalRoadGraphDiffers(RegionalSettlementPlan required,
                                                                RegionalSettlementPlan completed) {
            boolean samePlanAuthority = required.planVersion() == completed.planVersion()
                    && required.worldSeed() == completed.worldSeed()
                    && required.zone() == completed.zone()
                    && required.analyticalGridStepBlocks() == completed.analyticalGridStepBlocks()
                    && required.usableAreaBlocks() == completed.usableAreaBlocks()
                    && required.zonalCapacity() == completed.zonalCapacity()
                    && required.locations().equals(completed.locations())
                    && required.maximumUnservedDistanceBlocks() == completed.maximumUnservedDistanceBlocks()
                    && required.diagnostics().equals(completed.diagnostics());
            RegionalSettlementPlan.RegionalRoadGraph requiredGraph = required.regionalRoadGraph();
            RegionalSettlementPlan.RegionalRoadGraph completedGraph = completed.regionalRoadGraph();
            // The completed graph may only add loop edges. Its non-loop edges, in their stored
            // order, must match the required edges one for one.
            List<RegionalSettlementPlan.RegionalRoadEdge> completedTreeEdges = completedGraph.edges().stream()
                    .filter(edge -> !edge.loop())
                    .toList();
            boolean sameRequiredTreeGeometry = requiredGraph.edges().size() == completedTreeEdges.size();
            for (int index = 0; sameRequiredTreeGeometry && index < requiredGraph.edges().size(); index++) {
                sameRequiredTreeGeometry = sameRegionalRoadEdgeIgnoringRouteType(
                        requiredGraph.edges().get(index), completedTreeEdges.get(index));
            }
            // The required graph must be a loop-free tree. Budgets must stay equal, except the
            // per-route A* expansion cap and the used counters, which may only grow.
            boolean sameGraphAuthority = requiredGraph.loopCount() == 0
                    && requiredGraph.edges().stream().noneMatch(RegionalSettlementPlan.RegionalRoadEdge::loop)
                    && sameRequiredTreeGeometry
                    && requiredGraph.candidateK() == completedGraph.candidateK()
                    && requiredGraph.routingGridStepBlocks() == completedGraph.routingGridStepBlocks()
                    && requiredGraph.pavedCenterlineBlocksBudget() == completedGraph.pavedCenterlineBlocksBudget()
                    && requiredGraph.trailCenterlineBlocksBudget() == completedGraph.trailCenterlineBlocksBudget()
                    && requiredGraph.exactRoutesBudget() == completedGraph.exactRoutesBudget()
                    && requiredGraph.maximumAStarExpansionsPerRoute()
                    <= completedGraph.maximumAStarExpansionsPerRoute()
                    && requiredGraph.totalAStarExpansionsBudget()
                    == completedGraph.totalAStarExpansionsBudget()
                    && requiredGraph.exactRoutesUsed() <= completedGraph.exactRoutesUsed()
                    && requiredGraph.totalAStarExpansionsUsed()
                    <= completedGraph.totalAStarExpansionsUsed();
            // Lengths are summed in long with Math.addExact, so an overflow throws
            // ArithmeticException instead of wrapping and letting a wrong total pass.
            long loopCenterlineBlocks = 0L;
            for (RegionalSettlementPlan.RegionalRoadEdge edge : completedGraph.edges()) {
                if (edge.loop()) {
                    loopCenterlineBlocks = Math.addExact(loopCenterlineBlocks, edge.centerlineLengthBlocks());
                }
            }
            long requiredCenterlineBlocks = Math.addExact(
                    (long) requiredGraph.pavedCenterlineBlocksUsed(), (long) requiredGraph.trailCenterlineBlocksUsed());
            long completedCenterlineBlocks = Math.addExact(
                    (long) completedGraph.pavedCenterlineBlocksUsed(), (long) completedGraph.trailCenterlineBlocksUsed());
            // Completed paved plus trail usage must equal the required usage plus exactly the
            // length of the added loop edges. For example, required 1200 + 300 = 1500 with loops
            // of 200 and 150 means the completed total must be 1850.
            boolean exactTotalUsageDelta = completedCenterlineBlocks == Math.addExact(
                    requiredCenterlineBlocks, loopCenterlineBlocks);
            if (!samePlanAuthority || !sameGraphAuthority || !exactTotalUsageDelta) {
                throw new IllegalArgumentException("completed C3 planning changed more than optional regional routing");
            }
        }

        private static boolean sameRegionalRoadEdgeIgnoringRouteType(RegionalSettlementPlan.RegionalRoadEdge required,
                                                                     RegionalSettlementPlan.RegionalRoadEdge completed) {
            // Route type is the one edge field left out here. Both edges must be non-loop edges.
            return required.fromLocationId().equals(completed.fromLocationId())
                    && required.toLocationId().equals(completed.toLocationId())
                    && required.controlPoints().equals(completed.controlPoints())
                    && required.naturalFirstAirY().equals(completed.naturalFirstAirY())
                    && required.centerlineLengthBlocks() == completed.centerlineLengthBlocks()
                    && !required.loop()
                    && !completed.loop()
                    && required.detourFactorPermille() == completed.detourFactorPermille();
        }

        private static WorldBlueprintV3.SpawnSpec spawn(WorldBlueprintV3.CitySpec start) {
            WorldBlueprintV3.Direction direction = start.officialEntrance().outward();
            WorldBlueprintV3.Point entrance = start.officialEntrance().point();
            return new WorldBlueprintV3.SpawnSpec(
                    start.id(),
                    new WorldBlueprintV3.Point(
                            entrance.x() + direction.stepX() * 50,
                            entrance.z() + direction.stepZ() * 50),
                    direction.axis(),
                    50,
                    3,
                    3,
                    2,
                    true,
                    true,
                    true);
        }
    }
}
