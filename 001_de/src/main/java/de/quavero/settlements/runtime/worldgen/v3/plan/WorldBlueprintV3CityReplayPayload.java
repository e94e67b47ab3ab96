/*
 * Captures a city settlement plan, its terrain regions and its per-cell surface heights into an
 * immutable record sealed by a content hash, which can be stored through Mojang serialization
 * codecs and later checked against the city, materialization and build data it came from. The
 * capture overloads fill in up to three sub-hashes (materialization binding, city spec and build
 * metadata) and then hash all content except the payload hash itself. The compact constructor
 * recomputes that hash and compares it, so captured and decoded instances pass the same checks.
 * Decoding goes through PersistedPayload into the constructor, and validation failures come back
 * as DataResult errors instead of exceptions. The require methods and restoreCityPlan compare
 * stored hashes, IDs and bounds against live objects before a CityPlan is rebuilt, and every
 * encoder sorts maps and sets so the hashed bytes do not depend on iteration order.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.RoadPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

/** Durable v8 city replay identity and contract. */
public record WorldBlueprintV3CityReplayPayload(
        int version,
        int generatorVersion,
        int cityLayoutVersion,
        SettlementPlan settlementPlan,
        List<TerrainRegion> terrainRegions,
        Map<GridPos, Integer> cellSurfaceHeights,
        String materializationBindingHash,
        String citySpecHash,
        String buildMetadataHash,
        String payloadHash) {

    /**
     * The only payload version accepted. The codecs pin the field with intRange(CURRENT_VERSION,
     * CURRENT_VERSION) and the constructor rejects any other number, so changing this value makes
     * stored payloads with the old number undecodable.
     */
    public static final int CURRENT_VERSION = 1;
    /**
     * The margin requireCity expects between a city's built bounds and its protected bounds. A
     * city whose protected bounds were grown by any other amount fails that check.
     */
    private static final int CURRENT_LOCATION_HALO_BLOCKS = 384;
    /**
     * Sixty-four hex zeros, which passes requireHash's format check. capture writes it into
     * sub-hash slots that are not bound yet, and requireCity, requireMaterialization and
     * requireBuildMetadata reject a payload whose relevant hash still equals it.
     */
    private static final String UNBOUND_HASH = "0".repeat(64);

    /**
     * Grid cells are stored as objects with x and z fields. Every GridPos-keyed map or set below
     * is written as a list of these.
     */
    private static final Codec<GridPos> GRID_POS_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("x").forGetter(GridPos::x),
            Codec.INT.fieldOf("z").forGetter(GridPos::z)
    ).apply(instance, GridPos::new));
    /**
     * Plain field-for-field codecs for road network values. The field names are part of the
     * persisted format and of the canonical bytes hashed by contentHash, so renaming one breaks
     * stored payloads and changes every hash.
     */
    private static final Codec<RoadNetworkPlan.BlockPoint> BLOCK_POINT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("x").forGetter(RoadNetworkPlan.BlockPoint::x),
            Codec.INT.fieldOf("y").forGetter(RoadNetworkPlan.BlockPoint::y),
            Codec.INT.fieldOf("z").forGetter(RoadNetworkPlan.BlockPoint::z)
    ).apply(instance, RoadNetworkPlan.BlockPoint::new));
    private static final Codec<RoadNetworkPlan.BlockRect> BLOCK_RECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_x").forGetter(RoadNetworkPlan.BlockRect::minX),
            Codec.INT.fieldOf("min_z").forGetter(RoadNetworkPlan.BlockRect::minZ),
            Codec.INT.fieldOf("max_x").forGetter(RoadNetworkPlan.BlockRect::maxX),
            Codec.INT.fieldOf("max_z").forGetter(RoadNetworkPlan.BlockRect::maxZ)
    ).apply(instance, RoadNetworkPlan.BlockRect::new));
    private static final Codec<RoadNetworkPlan.HeightSample> HEIGHT_SAMPLE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BLOCK_POINT_CODEC.fieldOf("point").forGetter(RoadNetworkPlan.HeightSample::point),
            Codec.INT.fieldOf("surface_y").forGetter(RoadNetworkPlan.HeightSample::surfaceY)
    ).apply(instance, RoadNetworkPlan.HeightSample::new));

    /**
     * All enum codecs share enumCodec, which writes lowercase constant names. Renaming a constant
     * changes the stored text and the hashes. Reordering constants changes the order in which
     * enumSetCodec and encodeRoadGraph write sets.
     */
    private static final Codec<CardinalDirection> DIRECTION_CODEC = enumCodec(CardinalDirection.class);
    private static final Codec<Geometry.QuarterRotation> ROTATION_CODEC = enumCodec(Geometry.QuarterRotation.class);
    private static final Codec<SettlementSize> SETTLEMENT_SIZE_CODEC = enumCodec(SettlementSize.class);
    private static final Codec<RoadNetworkPlan.RoadClass> NETWORK_ROAD_CLASS_CODEC = enumCodec(RoadNetworkPlan.RoadClass.class);
    private static final Codec<RoadNetworkPlan.EndpointRole> ENDPOINT_ROLE_CODEC = enumCodec(RoadNetworkPlan.EndpointRole.class);
    private static final Codec<RoadNetworkPlan.TerminalRole> TERMINAL_ROLE_CODEC = enumCodec(RoadNetworkPlan.TerminalRole.class);
    private static final Codec<CityDistrictLayout.DistrictRole> DISTRICT_ROLE_CODEC = enumCodec(CityDistrictLayout.DistrictRole.class);
    private static final Codec<CityDistrictLayout.ExpansionRole> EXPANSION_ROLE_CODEC = enumCodec(CityDistrictLayout.ExpansionRole.class);
    private static final Codec<TerrainRegion.Kind> TERRAIN_KIND_CODEC = enumCodec(TerrainRegion.Kind.class);

    /**
     * A set has no order of its own, so it is written as a sorted list. It is read back through
     * decodeGridSet, which rejects a cell listed twice instead of silently merging the two
     * entries.
     */
    private static final Codec<Set<GridPos>> GRID_SET_CODEC = GRID_POS_CODEC.listOf().comapFlatMap(
            WorldBlueprintV3CityReplayPayload::decodeGridSet,
            WorldBlueprintV3CityReplayPayload::encodeGridSet
    );
    /**
     * Terminal roles on access segments are held as an EnumSet. They are encoded in ordinal order
     * and a repeated role is rejected on decode.
     */
    private static final Codec<Set<RoadNetworkPlan.TerminalRole>> TERMINAL_ROLES_CODEC =
            enumSetCodec(TERMINAL_ROLE_CODEC, RoadNetworkPlan.TerminalRole.class);

    /**
     * One row of the road graph: a cell and the directions it connects to, written as a plain list
     * so repeats stay visible to decodeRoadGraph.
     */
    private static final Codec<CellConnections> CELL_CONNECTIONS_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GRID_POS_CODEC.fieldOf("cell").forGetter(CellConnections::cell),
            DIRECTION_CODEC.listOf().fieldOf("directions").forGetter(CellConnections::directions)
    ).apply(instance, CellConnections::new));
    /**
     * A RoadGraph is written as one CellConnections row per cell, sorted by cell. It is decoded
     * into a map that refuses repeated cells and repeated directions.
     */
    private static final Codec<RoadGraph> ROAD_GRAPH_CODEC = CELL_CONNECTIONS_CODEC.listOf().comapFlatMap(
            WorldBlueprintV3CityReplayPayload::decodeRoadGraph,
            WorldBlueprintV3CityReplayPayload::encodeRoadGraph
    );

    /**
     * One row of the road-class map. ROAD_CLASS_MAP_CODEC turns the whole map into a list of these
     * rows sorted by cell.
     */
    private static final Codec<RoadClassCell> ROAD_CLASS_CELL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GRID_POS_CODEC.fieldOf("cell").forGetter(RoadClassCell::cell),
            NETWORK_ROAD_CLASS_CODEC.fieldOf("road_class").forGetter(RoadClassCell::roadClass)
    ).apply(instance, RoadClassCell::new));
    private static final Codec<Map<GridPos, RoadNetworkPlan.RoadClass>> ROAD_CLASS_MAP_CODEC =
            ROAD_CLASS_CELL_CODEC.listOf().comapFlatMap(WorldBlueprintV3CityReplayPayload::decodeRoadClassMap,
                    WorldBlueprintV3CityReplayPayload::encodeRoadClassMap);

    /**
     * One row of the endpoint-role map, stored the same way as the road-class rows.
     */
    private static final Codec<EndpointCell> ENDPOINT_CELL_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GRID_POS_CODEC.fieldOf("cell").forGetter(EndpointCell::cell),
            ENDPOINT_ROLE_CODEC.fieldOf("role").forGetter(EndpointCell::role)
    ).apply(instance, EndpointCell::new));
    private static final Codec<Map<GridPos, RoadNetworkPlan.EndpointRole>> ENDPOINT_MAP_CODEC =
            ENDPOINT_CELL_CODEC.listOf().comapFlatMap(WorldBlueprintV3CityReplayPayload::decodeEndpointMap,
                    WorldBlueprintV3CityReplayPayload::encodeEndpointMap);

    /**
     * Public road segment. The height profile and the affected cells stay lists, so they are
     * written in the order the plan holds them and that order is part of the hash.
     */
    private static final Codec<RoadNetworkPlan.PublicSegment> PUBLIC_SEGMENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("segment_id").forGetter(RoadNetworkPlan.PublicSegment::segmentId),
            NETWORK_ROAD_CLASS_CODEC.fieldOf("road_class").forGetter(RoadNetworkPlan.PublicSegment::roadClass),
            Codec.INT.fieldOf("width").forGetter(RoadNetworkPlan.PublicSegment::width),
            GRID_POS_CODEC.fieldOf("start_cell").forGetter(RoadNetworkPlan.PublicSegment::startCell),
            GRID_POS_CODEC.fieldOf("end_cell").forGetter(RoadNetworkPlan.PublicSegment::endCell),
            BLOCK_POINT_CODEC.fieldOf("start").forGetter(RoadNetworkPlan.PublicSegment::start),
            BLOCK_POINT_CODEC.fieldOf("end").forGetter(RoadNetworkPlan.PublicSegment::end),
            HEIGHT_SAMPLE_CODEC.listOf().fieldOf("height_profile").forGetter(RoadNetworkPlan.PublicSegment::heightProfile),
            GRID_POS_CODEC.listOf().fieldOf("affected_grid_cells").forGetter(RoadNetworkPlan.PublicSegment::affectedGridCells)
    ).apply(instance, RoadNetworkPlan.PublicSegment::new));
    /**
     * Access segment from a plot connector to the public road, with its surface rectangles, height
     * samples and terminal roles. Only terminal_roles goes through a set codec that rejects
     * repeats.
     */
    private static final Codec<RoadNetworkPlan.AccessSegment> ACCESS_SEGMENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("segment_id").forGetter(RoadNetworkPlan.AccessSegment::segmentId),
            Codec.STRING.fieldOf("plot_id").forGetter(RoadNetworkPlan.AccessSegment::plotId),
            Codec.STRING.fieldOf("building_asset_id").forGetter(RoadNetworkPlan.AccessSegment::buildingAssetId),
            Codec.STRING.fieldOf("connector_id").forGetter(RoadNetworkPlan.AccessSegment::connectorId),
            GRID_POS_CODEC.fieldOf("road_cell").forGetter(RoadNetworkPlan.AccessSegment::roadCell),
            GRID_POS_CODEC.fieldOf("lot_cell").forGetter(RoadNetworkPlan.AccessSegment::lotCell),
            DIRECTION_CODEC.fieldOf("direction_to_road").forGetter(RoadNetworkPlan.AccessSegment::directionToRoad),
            Codec.INT.fieldOf("width").forGetter(RoadNetworkPlan.AccessSegment::width),
            Codec.STRING.fieldOf("connection_category").forGetter(RoadNetworkPlan.AccessSegment::connectionCategory),
            BLOCK_POINT_CODEC.fieldOf("public_junction").forGetter(RoadNetworkPlan.AccessSegment::publicJunction),
            BLOCK_POINT_CODEC.fieldOf("connector").forGetter(RoadNetworkPlan.AccessSegment::connector),
            BLOCK_RECT_CODEC.listOf().fieldOf("surface_rectangles").forGetter(RoadNetworkPlan.AccessSegment::surfaceRectangles),
            HEIGHT_SAMPLE_CODEC.listOf().fieldOf("height_profile").forGetter(RoadNetworkPlan.AccessSegment::heightProfile),
            TERMINAL_ROLES_CODEC.fieldOf("terminal_roles").forGetter(RoadNetworkPlan.AccessSegment::terminalRoles)
    ).apply(instance, RoadNetworkPlan.AccessSegment::new));
    /**
     * Full road network plan. Both of its maps go through sorted-list codecs, so their encoding
     * does not depend on map iteration order.
     */
    private static final Codec<RoadNetworkPlan> ROAD_NETWORK_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GRID_POS_CODEC.fieldOf("official_entrance").forGetter(RoadNetworkPlan::officialEntrance),
            DIRECTION_CODEC.fieldOf("entrance_outward").forGetter(RoadNetworkPlan::entranceOutward),
            ROAD_CLASS_MAP_CODEC.fieldOf("cell_classes").forGetter(RoadNetworkPlan::cellClasses),
            ENDPOINT_MAP_CODEC.fieldOf("endpoint_roles").forGetter(RoadNetworkPlan::endpointRoles),
            PUBLIC_SEGMENT_CODEC.listOf().fieldOf("public_segments").forGetter(RoadNetworkPlan::publicSegments),
            ACCESS_SEGMENT_CODEC.listOf().fieldOf("access_segments").forGetter(RoadNetworkPlan::accessSegments),
            Codec.INT.fieldOf("road_width").forGetter(RoadNetworkPlan::roadWidth),
            Codec.INT.fieldOf("corridor_width").forGetter(RoadNetworkPlan::corridorWidth),
            Codec.INT.fieldOf("inherited_connector_width").forGetter(RoadNetworkPlan::inheritedConnectorWidth)
    ).apply(instance, RoadNetworkPlan::new));

    /**
     * Road tile placement. The rotation enum and the long placement seed are stored as given, with
     * no range limits.
     */
    private static final Codec<RoadPlacement> ROAD_PLACEMENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("road_asset_id").forGetter(RoadPlacement::roadAssetId),
            GRID_POS_CODEC.fieldOf("cell").forGetter(RoadPlacement::cell),
            ROTATION_CODEC.fieldOf("rotation").forGetter(RoadPlacement::rotation),
            Codec.LONG.fieldOf("placement_seed").forGetter(RoadPlacement::placementSeed)
    ).apply(instance, RoadPlacement::new));
    /**
     * Plot with its frontage direction and its footprint in blocks. Also reused inside
     * BUILDING_PLACEMENT_CODEC, so a building carries a full copy of its plot.
     */
    private static final Codec<Plot> PLOT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(Plot::id),
            GRID_POS_CODEC.fieldOf("cell").forGetter(Plot::cell),
            DIRECTION_CODEC.fieldOf("frontage").forGetter(Plot::frontage),
            Codec.INT.fieldOf("width_blocks").forGetter(Plot::widthBlocks),
            Codec.INT.fieldOf("depth_blocks").forGetter(Plot::depthBlocks)
    ).apply(instance, Plot::new));
    /**
     * Building placement. occupied_cells uses GRID_SET_CODEC, so the cells are written sorted and
     * a repeated cell fails decoding.
     */
    private static final Codec<BuildingPlacement> BUILDING_PLACEMENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("building_asset_id").forGetter(BuildingPlacement::buildingAssetId),
            PLOT_CODEC.fieldOf("plot").forGetter(BuildingPlacement::plot),
            ROTATION_CODEC.fieldOf("rotation").forGetter(BuildingPlacement::rotation),
            Codec.BOOL.fieldOf("mirror").forGetter(BuildingPlacement::mirror),
            Codec.LONG.fieldOf("placement_seed").forGetter(BuildingPlacement::placementSeed),
            GRID_SET_CODEC.fieldOf("occupied_cells").forGetter(BuildingPlacement::occupiedCells)
    ).apply(instance, BuildingPlacement::new));

    /**
     * Bridge rule attached to each district connector. Every numeric limit and block id is stored
     * as given, and this codec applies no range checks.
     */
    private static final Codec<CityDistrictLayout.BridgeRule> BRIDGE_RULE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("enabled").forGetter(CityDistrictLayout.BridgeRule::enabled),
            Codec.INT.fieldOf("minimum_water_span").forGetter(CityDistrictLayout.BridgeRule::minimumWaterSpan),
            Codec.INT.fieldOf("maximum_water_span").forGetter(CityDistrictLayout.BridgeRule::maximumWaterSpan),
            Codec.INT.fieldOf("maximum_pier_depth").forGetter(CityDistrictLayout.BridgeRule::maximumPierDepth),
            Codec.INT.fieldOf("maximum_bank_height_difference").forGetter(CityDistrictLayout.BridgeRule::maximumBankHeightDifference),
            Codec.INT.fieldOf("minimum_pillar_spacing").forGetter(CityDistrictLayout.BridgeRule::minimumPillarSpacing),
            Codec.INT.fieldOf("maximum_pillar_spacing").forGetter(CityDistrictLayout.BridgeRule::maximumPillarSpacing),
            Codec.INT.fieldOf("maximum_bridges_per_connector").forGetter(CityDistrictLayout.BridgeRule::maximumBridgesPerConnector),
            Codec.STRING.fieldOf("asphalt_block_id").forGetter(CityDistrictLayout.BridgeRule::asphaltBlockId),
            Codec.STRING.fieldOf("sidewalk_block_id").forGetter(CityDistrictLayout.BridgeRule::sidewalkBlockId),
            Codec.STRING.fieldOf("railing_block_id").forGetter(CityDistrictLayout.BridgeRule::railingBlockId),
            Codec.STRING.listOf().fieldOf("structural_block_ids").forGetter(CityDistrictLayout.BridgeRule::structuralBlockIds),
            Codec.STRING.fieldOf("visual_reference").forGetter(CityDistrictLayout.BridgeRule::visualReference)
    ).apply(instance, CityDistrictLayout.BridgeRule::new));
    /**
     * District with its road and plot cell sets. These sets feed expectedHeightCells, so every
     * cell listed here must also appear in cell_surface_heights or the constructor rejects the
     * payload.
     */
    private static final Codec<CityDistrictLayout.District> DISTRICT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(CityDistrictLayout.District::id),
            DISTRICT_ROLE_CODEC.fieldOf("role").forGetter(CityDistrictLayout.District::role),
            GRID_SET_CODEC.fieldOf("road_cells").forGetter(CityDistrictLayout.District::roadCells),
            GRID_SET_CODEC.fieldOf("plot_cells").forGetter(CityDistrictLayout.District::plotCells),
            Codec.INT.fieldOf("maximum_buildings").forGetter(CityDistrictLayout.District::maximumBuildings)
    ).apply(instance, CityDistrictLayout.District::new));
    /**
     * Connector between two districts, referenced by id. ordered_road_cells keeps its list order
     * rather than being sorted like the cell sets above.
     */
    private static final Codec<CityDistrictLayout.Connector> DISTRICT_CONNECTOR_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(CityDistrictLayout.Connector::id),
            Codec.STRING.fieldOf("from_district_id").forGetter(CityDistrictLayout.Connector::fromDistrictId),
            Codec.STRING.fieldOf("to_district_id").forGetter(CityDistrictLayout.Connector::toDistrictId),
            GRID_POS_CODEC.listOf().fieldOf("ordered_road_cells").forGetter(CityDistrictLayout.Connector::orderedRoadCells),
            Codec.INT.fieldOf("maximum_height_delta").forGetter(CityDistrictLayout.Connector::maximumHeightDelta),
            BRIDGE_RULE_CODEC.fieldOf("bridge_rule").forGetter(CityDistrictLayout.Connector::bridgeRule)
    ).apply(instance, CityDistrictLayout.Connector::new));
    /**
     * Expansion socket on a district road cell, with its outward direction and reserved radius in
     * blocks.
     */
    private static final Codec<CityDistrictLayout.ExpansionSocket> EXPANSION_SOCKET_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(CityDistrictLayout.ExpansionSocket::id),
            EXPANSION_ROLE_CODEC.fieldOf("role").forGetter(CityDistrictLayout.ExpansionSocket::role),
            Codec.STRING.fieldOf("district_id").forGetter(CityDistrictLayout.ExpansionSocket::districtId),
            GRID_POS_CODEC.fieldOf("road_cell").forGetter(CityDistrictLayout.ExpansionSocket::roadCell),
            DIRECTION_CODEC.fieldOf("outward").forGetter(CityDistrictLayout.ExpansionSocket::outward),
            Codec.INT.fieldOf("reserved_radius_blocks").forGetter(CityDistrictLayout.ExpansionSocket::reservedRadiusBlocks)
    ).apply(instance, CityDistrictLayout.ExpansionSocket::new));
    /**
     * City district layout. This codec accepts any layout_version; the constructor then requires
     * 8.
     */
    private static final Codec<CityDistrictLayout> CITY_LAYOUT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("schema_version").forGetter(CityDistrictLayout::schemaVersion),
            Codec.INT.fieldOf("layout_version").forGetter(CityDistrictLayout::layoutVersion),
            Codec.STRING.fieldOf("contract_id").forGetter(CityDistrictLayout::contractId),
            DISTRICT_CODEC.listOf().fieldOf("districts").forGetter(CityDistrictLayout::districts),
            DISTRICT_CONNECTOR_CODEC.listOf().fieldOf("connectors").forGetter(CityDistrictLayout::connectors),
            EXPANSION_SOCKET_CODEC.listOf().fieldOf("expansion_sockets").forGetter(CityDistrictLayout::expansionSockets)
    ).apply(instance, CityDistrictLayout::new));
    /**
     * UUIDs are stored in their standard string form. A malformed string becomes a DataResult
     * error instead of an exception escaping the decoder.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
        try {
            return DataResult.success(UUID.fromString(value));
        } catch (RuntimeException exception) {
            return DataResult.error(() -> "invalid v8 replay UUID");
        }
    }, UUID::toString);
    /**
     * Settlement plan. road_graph, road_network and city_layout use the custom codecs above, and
     * the constructor requires materialized_layout_version to equal the payload's city layout
     * version.
     */
    private static final Codec<SettlementPlan> SETTLEMENT_PLAN_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUID_CODEC.fieldOf("settlement_id").forGetter(SettlementPlan::settlementId),
            Codec.LONG.fieldOf("seed").forGetter(SettlementPlan::seed),
            SETTLEMENT_SIZE_CODEC.fieldOf("requested_size").forGetter(SettlementPlan::requestedSize),
            SETTLEMENT_SIZE_CODEC.fieldOf("actual_size").forGetter(SettlementPlan::actualSize),
            Codec.STRING.fieldOf("road_profile").forGetter(SettlementPlan::roadProfile),
            Codec.INT.fieldOf("grid_cell_size").forGetter(SettlementPlan::gridCellSize),
            ROAD_GRAPH_CODEC.fieldOf("road_graph").forGetter(SettlementPlan::roadGraph),
            ROAD_NETWORK_CODEC.fieldOf("road_network").forGetter(SettlementPlan::roadNetwork),
            ROAD_PLACEMENT_CODEC.listOf().fieldOf("roads").forGetter(SettlementPlan::roads),
            PLOT_CODEC.listOf().fieldOf("plots").forGetter(SettlementPlan::plots),
            BUILDING_PLACEMENT_CODEC.listOf().fieldOf("buildings").forGetter(SettlementPlan::buildings),
            CITY_LAYOUT_CODEC.fieldOf("city_layout").forGetter(SettlementPlan::cityLayout),
            Codec.INT.fieldOf("materialized_layout_version").forGetter(SettlementPlan::materializedLayoutVersion),
            Codec.STRING.listOf().fieldOf("notes").forGetter(SettlementPlan::notes)
    ).apply(instance, SettlementPlan::new));

    /**
     * Terrain rectangle in block coordinates; requireCity takes the rectangle enclosing these to
     * compare against a city's built bounds.
     */
    private static final Codec<TerrainRegion.Rect> TERRAIN_RECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_x").forGetter(TerrainRegion.Rect::minX),
            Codec.INT.fieldOf("min_z").forGetter(TerrainRegion.Rect::minZ),
            Codec.INT.fieldOf("max_x").forGetter(TerrainRegion.Rect::maxX),
            Codec.INT.fieldOf("max_z").forGetter(TerrainRegion.Rect::maxZ)
    ).apply(instance, TerrainRegion.Rect::new));
    /**
     * target_surface_y is limited to -64..512 on decode. The constructor also requires the spread
     * between the lowest and highest region to be at most 20.
     */
    private static final Codec<TerrainRegion> TERRAIN_REGION_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(TerrainRegion::id),
            TERRAIN_KIND_CODEC.fieldOf("kind").forGetter(TerrainRegion::kind),
            TERRAIN_RECT_CODEC.fieldOf("bounds").forGetter(TerrainRegion::bounds),
            Codec.intRange(-64, 512).fieldOf("target_surface_y").forGetter(TerrainRegion::targetSurfaceY)
    ).apply(instance, TerrainRegion::new));
    /**
     * One height row. first_air_y uses the same -64..512 range that immutableCellHeights enforces
     * for values that reach the constructor without passing through decoding.
     */
    private static final Codec<CellHeight> CELL_HEIGHT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GRID_POS_CODEC.fieldOf("cell").forGetter(CellHeight::cell),
            Codec.intRange(-64, 512).fieldOf("first_air_y").forGetter(CellHeight::firstAirY)
    ).apply(instance, CellHeight::new));
    /**
     * The height map is stored as a list of rows sorted by cell. decodeCellHeights rejects
     * repeated cells and then applies immutableCellHeights.
     */
    private static final Codec<Map<GridPos, Integer>> CELL_HEIGHT_MAP_CODEC =
            CELL_HEIGHT_CODEC.listOf().comapFlatMap(WorldBlueprintV3CityReplayPayload::decodeCellHeights,
                    WorldBlueprintV3CityReplayPayload::encodeCellHeights);

    /**
     * Used only by bindingHash, which encodes a MaterializationBinding with this codec and hashes
     * the bytes. The trader is an optional field, so a null trader is left out of the encoding
     * instead of failing it.
     */
    private static final Codec<MaterializationBinding> MATERIALIZATION_BINDING_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("city_id").forGetter(MaterializationBinding::cityId),
            Codec.STRING.fieldOf("city_uuid").forGetter(MaterializationBinding::cityUuid),
            Codec.STRING.fieldOf("settlement_uuid").forGetter(MaterializationBinding::settlementUuid),
            Codec.LONG.fieldOf("settlement_seed").forGetter(MaterializationBinding::settlementSeed),
            Codec.intRange(0, 63).fieldOf("layout_variant").forGetter(MaterializationBinding::layoutVariant),
            Codec.INT.fieldOf("layout_version").forGetter(MaterializationBinding::layoutVersion),
            Codec.STRING.fieldOf("asset_catalog_hash").forGetter(MaterializationBinding::assetCatalogHash),
            Codec.STRING.fieldOf("settlement_plan_hash").forGetter(MaterializationBinding::settlementPlanHash),
            WorldBlueprintV3.Point.CODEC.fieldOf("world_origin").forGetter(MaterializationBinding::worldOrigin),
            WorldBlueprintV3.BuildingSpec.CODEC.listOf().fieldOf("buildings").forGetter(MaterializationBinding::buildings),
            WorldBlueprintV3.TraderSpec.CODEC.optionalFieldOf("trader").forGetter(value -> Optional.ofNullable(value.trader()))
    ).apply(instance, (cityId, cityUuid, settlementUuid, settlementSeed, layoutVariant, layoutVersion,
            catalogHash, planHash, worldOrigin, buildings, trader) -> new MaterializationBinding(cityId, cityUuid,
            settlementUuid, settlementSeed, layoutVariant, layoutVersion, catalogHash, planHash, worldOrigin,
            buildings, trader.orElse(null))));
    /**
     * Every payload field except payload_hash. contentHash encodes this record, so the hash covers
     * all stored data without depending on itself.
     */
    private static final Codec<PayloadContent> CONTENT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_VERSION, CURRENT_VERSION).fieldOf("version").forGetter(PayloadContent::version),
            Codec.intRange(8, 8)
                    .fieldOf("generator_version").forGetter(PayloadContent::generatorVersion),
            Codec.intRange(8, 8)
                    .fieldOf("city_layout_version").forGetter(PayloadContent::cityLayoutVersion),
            SETTLEMENT_PLAN_CODEC.fieldOf("settlement_plan").forGetter(PayloadContent::settlementPlan),
            TERRAIN_REGION_CODEC.listOf().fieldOf("terrain_regions").forGetter(PayloadContent::terrainRegions),
            CELL_HEIGHT_MAP_CODEC.fieldOf("cell_surface_heights").forGetter(PayloadContent::cellSurfaceHeights),
            Codec.STRING.fieldOf("materialization_binding_hash").forGetter(PayloadContent::materializationBindingHash),
            Codec.STRING.fieldOf("city_spec_hash").forGetter(PayloadContent::citySpecHash),
            Codec.STRING.fieldOf("build_metadata_hash").forGetter(PayloadContent::buildMetadataHash)
    ).apply(instance, PayloadContent::new));
    /**
     * The stored form: the same fields as CONTENT_CODEC plus payload_hash. When a payload is
     * decoded, the constructor compares that stored hash with one recomputed through
     * CONTENT_CODEC.
     */
    private static final Codec<PersistedPayload> PERSISTED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_VERSION, CURRENT_VERSION).fieldOf("version").forGetter(PersistedPayload::version),
            Codec.intRange(8, 8)
                    .fieldOf("generator_version").forGetter(PersistedPayload::generatorVersion),
            Codec.intRange(8, 8)
                    .fieldOf("city_layout_version").forGetter(PersistedPayload::cityLayoutVersion),
            SETTLEMENT_PLAN_CODEC.fieldOf("settlement_plan").forGetter(PersistedPayload::settlementPlan),
            TERRAIN_REGION_CODEC.listOf().fieldOf("terrain_regions").forGetter(PersistedPayload::terrainRegions),
            CELL_HEIGHT_MAP_CODEC.fieldOf("cell_surface_heights").forGetter(PersistedPayload::cellSurfaceHeights),
            Codec.STRING.fieldOf("materialization_binding_hash").forGetter(PersistedPayload::materializationBindingHash),
            Codec.STRING.fieldOf("city_spec_hash").forGetter(PersistedPayload::citySpecHash),
            Codec.STRING.fieldOf("build_metadata_hash").forGetter(PersistedPayload::buildMetadataHash),
            Codec.STRING.fieldOf("payload_hash").forGetter(PersistedPayload::payloadHash)
    ).apply(instance, PersistedPayload::new));

    /**
     * Decoding builds a PersistedPayload and runs the constructor inside validated, so an
     * identity, height or hash violation comes back as a DataResult error. Encoding copies the
     * record's fields into a PersistedPayload.
     */
    public static final Codec<WorldBlueprintV3CityReplayPayload> CODEC = PERSISTED_CODEC.comapFlatMap(
            persisted -> validated(persisted::payload), WorldBlueprintV3CityReplayPayload::persisted);

    /**
     * Normalizes and checks every component, ending with the content hash, so any instance that
     * exists has passed all of these checks.
     */
    public WorldBlueprintV3CityReplayPayload {
        // Only payload version 1 with generator version 8 and city layout version 8 is accepted.
        if (version != CURRENT_VERSION || generatorVersion != 8
                || cityLayoutVersion != 8) {
            throw new IllegalArgumentException("unsupported v8 city replay payload identity");
        }
        settlementPlan = Objects.requireNonNull(settlementPlan, "v8 replay settlement plan");
        // The plan must agree with the payload identity. Its materialized layout version must
        // equal the payload's layout version, and its district layout must report version 8.
        if (settlementPlan.materializedLayoutVersion() != cityLayoutVersion
                || settlementPlan.cityLayout().layoutVersion() != 8) {
            throw new IllegalArgumentException("v8 replay settlement layout differs from its payload identity");
        }
        // A null list becomes empty and is then rejected. A non-empty list is copied with
        // List.copyOf, so later changes to the caller's list cannot reach the record.
        terrainRegions = terrainRegions == null ? List.of() : List.copyOf(terrainRegions);
        if (terrainRegions.isEmpty()) {
            throw new IllegalArgumentException("v8 replay requires exact terrain regions");
        }
        // Region ids must be unique. In the same pass, the lowest and highest target surface
        // heights are tracked so their spread can be bounded.
        HashSet<String> regionIds = new HashSet<>();
        int minimumRegionY = Integer.MAX_VALUE;
        int maximumRegionY = Integer.MIN_VALUE;
        for (TerrainRegion region : terrainRegions) {
            Objects.requireNonNull(region, "v8 replay terrain region");
            if (!regionIds.add(region.id())) {
                throw new IllegalArgumentException("v8 replay repeats terrain region " + region.id());
            }
            minimumRegionY = Math.min(minimumRegionY, region.targetSurfaceY());
            maximumRegionY = Math.max(maximumRegionY, region.targetSurfaceY());
        }
        // For example, regions with target heights 62 and 85 differ by 23 and are rejected, while
        // 62 and 82 differ by 20 and pass.
        if (maximumRegionY - minimumRegionY > 20) {
            throw new IllegalArgumentException("v8 replay terrain span exceeds twenty blocks");
        }
        // The heights are normalized first (sorted, range-checked, non-empty). Their key set must
        // then equal exactly the cells the plan uses, so a missing cell and an extra cell both
        // fail.
        cellSurfaceHeights = immutableCellHeights(cellSurfaceHeights);
        Set<GridPos> expectedCells = expectedHeightCells(settlementPlan);
        if (!cellSurfaceHeights.keySet().equals(expectedCells)) {
            throw new IllegalArgumentException("v8 replay cell-height authority is incomplete or contains foreign cells");
        }
        // Each hash is trimmed and lowercased before it is stored, so the record holds, and
        // contentHash sees, only the normalized strings.
        materializationBindingHash = requireHash(materializationBindingHash, "materialization binding hash");
        citySpecHash = requireHash(citySpecHash, "city-spec hash");
        buildMetadataHash = requireHash(buildMetadataHash, "build-metadata hash");
        payloadHash = requireHash(payloadHash, "payload hash");
        // The content hash is recomputed from the normalized components. A decoded payload passes
        // only if no field was changed after its hash was taken, and a captured one passes when
        // its sub-hashes are already in normalized form.
        String expectedHash = contentHash(new PayloadContent(version, generatorVersion, cityLayoutVersion, settlementPlan,
                terrainRegions, cellSurfaceHeights, materializationBindingHash, citySpecHash, buildMetadataHash));
        if (!payloadHash.equals(expectedHash)) {
            throw new IllegalArgumentException("v8 replay payload hash mismatch");
        }
    }

    /**
     * Base capture. It builds the content with all three sub-hashes unbound, hashes it, and lets
     * the constructor verify it. Terrain and heights are normalized here in the same way the
     * constructor does it, so the hashed content matches what the record ends up holding.
     */
    public static WorldBlueprintV3CityReplayPayload capture(
            SettlementPlan settlementPlan,
            List<TerrainRegion> terrainRegions,
            Map<GridPos, Integer> cellSurfaceHeights
    ) {
        PayloadContent content = new PayloadContent(CURRENT_VERSION, 8,
                8,
                Objects.requireNonNull(settlementPlan, "v8 replay settlement plan"),
                terrainRegions == null ? List.of() : List.copyOf(terrainRegions),
                immutableCellHeights(cellSurfaceHeights), UNBOUND_HASH, UNBOUND_HASH, UNBOUND_HASH);
        return new WorldBlueprintV3CityReplayPayload(content.version(), content.generatorVersion(),
                content.cityLayoutVersion(), content.settlementPlan(), content.terrainRegions(),
                content.cellSurfaceHeights(), content.materializationBindingHash(), content.citySpecHash(),
                content.buildMetadataHash(), contentHash(content));
    }

    /**
     * Adds the materialization binding hash on top of the base capture, while the city-spec and
     * build-metadata hashes stay unbound. The base capture runs first, so the plan, terrain and
     * height checks fail before bindingHash is computed.
     */
    public static WorldBlueprintV3CityReplayPayload capture(
            SettlementPlan settlementPlan,
            List<TerrainRegion> terrainRegions,
            Map<GridPos, Integer> cellSurfaceHeights,
            WorldBlueprintV3.CityMaterializationSpec materialization
    ) {
        // This payload is built only to reuse its checked, normalized components; its own payload
        // hash is discarded and recomputed below.
        WorldBlueprintV3CityReplayPayload unbound = capture(settlementPlan, terrainRegions, cellSurfaceHeights);
        String bindingHash = bindingHash(materialization);
        PayloadContent content = new PayloadContent(unbound.version, unbound.generatorVersion, unbound.cityLayoutVersion,
                unbound.settlementPlan, unbound.terrainRegions, unbound.cellSurfaceHeights,
                bindingHash, UNBOUND_HASH, UNBOUND_HASH);
        return new WorldBlueprintV3CityReplayPayload(content.version(), content.generatorVersion(),
                content.cityLayoutVersion(), content.settlementPlan(), content.terrainRegions(),
                content.cellSurfaceHeights(), content.materializationBindingHash(), content.citySpecHash(),
                content.buildMetadataHash(), contentHash(content));
    }

    /**
     * Fully bound capture. It binds the materialization, then adds the city-spec and
     * build-metadata hashes and computes a new content hash. Payloads from the shorter overloads
     * fail requireCity and requireBuildMetadata because those methods reject unbound hashes.
     */
    public static WorldBlueprintV3CityReplayPayload capture(
            SettlementPlan settlementPlan,
            List<TerrainRegion> terrainRegions,
            Map<GridPos, Integer> cellSurfaceHeights,
            WorldBlueprintV3.CityMaterializationSpec materialization,
            WorldBlueprintV3.CitySpec city,
            SettlementStructureBuilder.BuildResult build
    ) {
        WorldBlueprintV3CityReplayPayload partiallyBound =
                capture(settlementPlan, terrainRegions, cellSurfaceHeights, materialization);
        PayloadContent content = new PayloadContent(partiallyBound.version, partiallyBound.generatorVersion,
                partiallyBound.cityLayoutVersion, partiallyBound.settlementPlan, partiallyBound.terrainRegions,
                partiallyBound.cellSurfaceHeights, partiallyBound.materializationBindingHash,
                citySpecHash(city), buildMetadataHash(build));
        return new WorldBlueprintV3CityReplayPayload(content.version(), content.generatorVersion(),
                content.cityLayoutVersion(), content.settlementPlan(), content.terrainRegions(),
                content.cellSurfaceHeights(), content.materializationBindingHash(), content.citySpecHash(),
                content.buildMetadataHash(), contentHash(content));
    }

    /**
     * Takes the payload held by a materialization, requires that one is present, and checks it
     * against that materialization's binding hash and settlement data before returning it.
     */
    public static WorldBlueprintV3CityReplayPayload requireCurrent(WorldBlueprintV3.CityMaterializationSpec materialization) {
        Objects.requireNonNull(materialization, "current v8 materialization");
        WorldBlueprintV3CityReplayPayload payload = materialization.replayPayload();
        if (payload == null) {
            throw new IllegalStateException("current v8 FINAL city lacks its replay payload: " + materialization.cityId());
        }
        payload.requireMaterialization(materialization);
        return payload;
    }

    /**
     * Checks that this payload belongs to the given city and world seed. The order is:
     * materialization binding, then the city-spec hash, then that a build-metadata hash is bound,
     * then IDs, bounds and district and plot sets. The build-metadata value itself is checked
     * separately by requireBuildMetadata.
     */
    void requireCity(long worldSeed, WorldBlueprintV3.CitySpec city,
            WorldBlueprintV3.CityMaterializationSpec materialization) {
        Objects.requireNonNull(city, "current v8 replay city");
        requireMaterialization(materialization);
        // An unbound city-spec hash fails even before comparison, so a payload captured without a
        // city can never be accepted here.
        if (citySpecHash.equals(UNBOUND_HASH) || !citySpecHash.equals(citySpecHash(city))) {
            throw new IllegalStateException("current v8 city-spec hash mismatch: " + materialization.cityId());
        }
        // Only checks that the hash was bound, because no build result is available at this point.
        if (buildMetadataHash.equals(UNBOUND_HASH)) {
            throw new IllegalStateException("current v8 build-metadata hash is unbound: " + materialization.cityId());
        }
        if (!city.id().equals(materialization.cityId())) {
            throw new IllegalStateException("v8 replay city/materialization id mismatch");
        }
        // The city UUID must be the name-based UUID of "dtc-city-v3:", the world seed, ":" and the
        // city id, so the same city id under another world seed fails. For example, seed 42 with
        // id "harbor" hashes the name "dtc-city-v3:42:harbor".
        UUID expectedCityId = UUID.nameUUIDFromBytes(
                ("dtc-city-v3:" + worldSeed + ":" + city.id()).getBytes(StandardCharsets.UTF_8));
        if (!expectedCityId.toString().equals(materialization.cityUuid())) {
            throw new IllegalStateException("v8 replay city UUID mismatch");
        }
        // POI regions are left out of the core. The rectangle enclosing the remaining regions must
        // equal the city's built bounds on all four edges.
        TerrainRegion.Rect core = TerrainRegion.Rect.enclosing(terrainRegions.stream()
                .filter(region -> region.kind() != TerrainRegion.Kind.POI)
                .map(TerrainRegion::bounds)
                .toList());
        WorldBlueprintV3.Bounds persistedCore = city.builtBounds();
        if (core.minX() != persistedCore.minX() || core.minZ() != persistedCore.minZ()
                || core.maxX() != persistedCore.maxX() || core.maxZ() != persistedCore.maxZ()) {
            throw new IllegalStateException("v8 replay terrain union differs from built bounds");
        }
        // Protected bounds must be exactly the built bounds grown by CURRENT_LOCATION_HALO_BLOCKS.
        // The minimum and maximum corners of every region, POI regions included, must lie inside
        // them.
        if (!city.protectedBounds().equals(city.builtBounds().expand(CURRENT_LOCATION_HALO_BLOCKS))
                || terrainRegions.stream().anyMatch(region -> !city.protectedBounds().contains(
                        region.bounds().minX(), region.bounds().minZ())
                        || !city.protectedBounds().contains(region.bounds().maxX(), region.bounds().maxZ()))) {
            throw new IllegalStateException("v8 replay protected bounds differ from v8 halo");
        }
        // District and plot ids are compared as sets, so their order and any repeated ids are not
        // checked here.
        Set<String> cityDistrictIds = city.districts().stream()
                .map(WorldBlueprintV3.DistrictSpec::id)
                .collect(Collectors.toSet());
        Set<String> replayDistrictIds = settlementPlan.cityLayout().districts().stream()
                .map(CityDistrictLayout.District::id)
                .collect(Collectors.toSet());
        Set<String> cityPlotIds = city.districts().stream()
                .flatMap(district -> district.plots().stream())
                .map(WorldBlueprintV3.PlotSpec::id)
                .collect(Collectors.toSet());
        // Replay plot ids come only from plots that carry a building, so a city plot without a
        // building in the plan makes the sets differ.
        Set<String> replayPlotIds = settlementPlan.buildings().stream()
                .map(building -> building.plot().id())
                .collect(Collectors.toSet());
        // The layout variant must also equal the number of districts in the replayed layout; for
        // example, a layout with three districts needs variant 3.
        if (!cityDistrictIds.equals(replayDistrictIds) || !cityPlotIds.equals(replayPlotIds)
                || materialization.layoutVariant() != settlementPlan.cityLayout().districts().size()) {
            throw new IllegalStateException("v8 replay district or plot authority differs from FINAL city");
        }
    }

    /**
     * Rebuilds the CityPlan after requireCity passes, using the materialization's UUID and world
     * origin x and z, the city's base Y, and the stored terrain regions and cell heights. The
     * rebuilt plan's core bounds are then checked again against the built bounds, so a
     * disagreement with how CityPlan derives its core also fails.
     */
    CityPlan restoreCityPlan(long worldSeed, String dimensionId, WorldBlueprintV3.CitySpec city,
            WorldBlueprintV3.CityMaterializationSpec materialization) {
        // A null or blank dimension is rejected before any other check runs.
        if (dimensionId == null || dimensionId.isBlank()) {
            throw new IllegalArgumentException("v8 replay dimension is required");
        }
        requireCity(worldSeed, city, materialization);
        // UUID.fromString does not meet a malformed string here, because requireCity has already
        // matched cityUuid against the toString of a generated UUID.
        CityPlan replayed = new CityPlan(UUID.fromString(materialization.cityUuid()), settlementPlan.seed(), dimensionId,
                settlementPlan, new BlockPos(materialization.worldOrigin().x(),
                        city.baseY(), materialization.worldOrigin().z()),
                terrainRegions, 0, 30, 20, cellSurfaceHeights,
                CityPlan.TerrainMode.BLUEPRINT_V3,
                new CityPlan.Diagnostics(1, 0, 0L, 0,
                        List.of("city_world_v3=true", "density_terrain_authority=true",
                                "curved_road_graph=" + city.roadGraph().paths().size(),
                                "legacy_grid_road_templates=disabled")));
        // Same four-edge comparison as in requireCity, here applied to the core bounds computed by
        // the rebuilt CityPlan.
        WorldBlueprintV3.Bounds built = city.builtBounds();
        TerrainRegion.Rect core = replayed.coreBounds();
        if (core.minX() != built.minX() || core.minZ() != built.minZ()
                || core.maxX() != built.maxX() || core.maxZ() != built.maxZ()) {
            throw new IllegalStateException("decoded v8 CityPlan differs from FINAL bounds");
        }
        return replayed;
    }

    /**
     * Checks the stored binding hash against a freshly computed hash of the given materialization.
     * The direct comparisons that follow tie the materialization's settlement UUID, seed, layout
     * version, plan hash and building list to this payload's own settlement plan.
     */
    private void requireMaterialization(WorldBlueprintV3.CityMaterializationSpec materialization) {
        Objects.requireNonNull(materialization, "current v8 materialization binding");
        if (materializationBindingHash.equals(UNBOUND_HASH)
                || !materializationBindingHash.equals(bindingHash(materialization))) {
            throw new IllegalStateException("current v8 materialization binding hash mismatch: "
                    + materialization.cityId());
        }
        // The settlement UUID is compared as a string, so the materialization must hold it in
        // UUID.toString form.
        if (!settlementPlan.settlementId().toString().equals(materialization.settlementUuid())
                || settlementPlan.seed() != materialization.settlementSeed()
                || settlementPlan.materializedLayoutVersion() != materialization.layoutVersion()
                || !WorldBlueprintV3CityMaterializer.settlementPlanHash(settlementPlan)
                        .equals(materialization.settlementPlanHash())
                || !buildingSpecs(settlementPlan).equals(materialization.buildings())) {
            throw new IllegalStateException("current v8 materialization differs from replay payload: "
                    + materialization.cityId());
        }
    }

    /**
     * Recomputes the build-metadata hash from a build result and requires it to match the bound
     * hash. A payload whose hash is still unbound always fails.
     */
    void requireBuildMetadata(SettlementStructureBuilder.BuildResult build) {
        String actual = buildMetadataHash(build);
        if (buildMetadataHash.equals(UNBOUND_HASH) || !buildMetadataHash.equals(actual)) {
            throw new IllegalStateException("current v8 build-metadata hash mismatch for settlement "
                    + settlementPlan.settlementId());
        }
    }

    /**
     * Rebuilds the BuildingSpec list a materialization is expected to hold. Buildings are sorted
     * by plot id and each building's occupied cells by GridPos order, so List.equals in
     * requireMaterialization compares in a fixed order; buildings on plots "b" and "a" come out as
     * "a" then "b".
     */
    private static List<WorldBlueprintV3.BuildingSpec> buildingSpecs(SettlementPlan plan) {
        ArrayList<WorldBlueprintV3.BuildingSpec> result = new ArrayList<>(plan.buildings().size());
        for (BuildingPlacement building : plan.buildings().stream()
                .sorted(Comparator.comparing(value -> value.plot().id())).toList()) {
            result.add(new WorldBlueprintV3.BuildingSpec(building.buildingAssetId(), building.plot().id(),
                    building.plot().cell().x(), building.plot().cell().z(),
                    building.rotation().quarterTurnsClockwise(), building.mirror(), building.placementSeed(),
                    building.occupiedCells().stream().sorted()
                            .map(cell -> new WorldBlueprintV3.Point(cell.x(), cell.z())).toList()));
        }
        // The result is unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Encoding side of CODEC; it writes the record's fields, which are already normalized, without
     * checking them again.
     */
    private PersistedPayload persisted() {
        return new PersistedPayload(version, generatorVersion, cityLayoutVersion, settlementPlan,
                terrainRegions, cellSurfaceHeights, materializationBindingHash, citySpecHash, buildMetadataHash, payloadHash);
    }

    /**
     * The payload hash: SHA-256 over the canonical bytes of the content as encoded by
     * CONTENT_CODEC.
     */
    private static String contentHash(PayloadContent content) {
        return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(CONTENT_CODEC, content));
    }

    /**
     * Hash of the materialization as written by MATERIALIZATION_BINDING_CODEC.
     * MaterializationBinding does not copy the spec's replay payload, so this hash never depends
     * on the payload that stores it.
     */
    private static String bindingHash(WorldBlueprintV3.CityMaterializationSpec materialization) {
        Objects.requireNonNull(materialization, "v8 materialization binding authority");
        return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(
                MATERIALIZATION_BINDING_CODEC, MaterializationBinding.from(materialization)));
    }
    /**
     * Hash of the whole city spec through its own codec. Used at capture and again in requireCity,
     * so any field change in the spec breaks the match.
     */
    static String citySpecHash(WorldBlueprintV3.CitySpec city) {
        return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(WorldBlueprintV3.CitySpec.CODEC,
                Objects.requireNonNull(city, "v8 FINAL city-spec authority")));
    }

    /**
     * Hashes a build result written to a binary stream by hand: a fixed tag string, then the
     * placements and POIs each preceded by their count, then the settlement record. Changing the
     * write order or any writer below changes every stored build-metadata hash.
     */
    static String buildMetadataHash(SettlementStructureBuilder.BuildResult build) {
        Objects.requireNonNull(build, "v8 FINAL build-metadata authority");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream target = new java.io.DataOutputStream(bytes)) {
            // The leading tag is part of the hashed bytes and keeps this encoding distinct from
            // other hashed data.
            writeString(target, "dtc-v8-build-metadata-v1");
            target.writeInt(build.placements().size());
            for (StructurePlacement placement : build.placements()) {
                writePlacement(target, Objects.requireNonNull(placement, "v8 build placement"));
            }
            target.writeInt(build.pois().size());
            for (PoiRecord poi : build.pois()) {
                writePoi(target, Objects.requireNonNull(poi, "v8 build POI"));
            }
            writeSettlement(target, Objects.requireNonNull(build.settlement(), "v8 build settlement"));
            target.flush();
        } catch (IOException impossible) {
            throw new IllegalStateException("in-memory v8 build-metadata encoding failed", impossible);
        }
        return CityWorldV3Math.sha256(bytes.toByteArray());
    }

    /**
     * Writes kind, asset id, template id, origin, bounds, rotation, mirror and seed. Enums are
     * written by name, so renaming a constant changes the hash.
     */
    private static void writePlacement(java.io.DataOutputStream target, StructurePlacement placement) throws IOException {
        writeString(target, placement.kind().name());
        writeString(target, placement.logicalAssetId());
        writeString(target, placement.templateId().toString());
        BlockPos origin = placement.origin();
        target.writeInt(origin.getX());
        target.writeInt(origin.getY());
        target.writeInt(origin.getZ());
        writeBlockBox(target, placement.worldBounds());
        writeString(target, placement.rotation().name());
        writeString(target, placement.mirror().name());
        target.writeLong(placement.placementSeed());
    }

    /**
     * Writes both UUIDs, the ids, three boxes, then each anchor, room, candidate, marker and loot
     * list with its count first. The counts mark where each list ends in the byte stream.
     */
    private static void writePoi(java.io.DataOutputStream target, PoiRecord poi) throws IOException {
        writeUuid(target, poi.poiUuid());
        writeUuid(target, poi.settlementUuid());
        writeString(target, poi.buildingId());
        writeString(target, poi.dimension());
        writeBlockBox(target, poi.worldBounds());
        writeBlockBox(target, poi.propertyBounds());
        writeBlockBox(target, poi.missionBounds());
        target.writeInt(poi.entrances().size());
        for (WorldAnchor anchor : poi.entrances()) {
            writeAnchor(target, anchor);
        }
        target.writeInt(poi.rallyAnchors().size());
        for (WorldRallyAnchor anchor : poi.rallyAnchors()) {
            writeRallyAnchor(target, anchor);
        }
        target.writeInt(poi.sleeperAnchors().size());
        for (WorldSleeperAnchor anchor : poi.sleeperAnchors()) {
            writeSleeperAnchor(target, anchor);
        }
        target.writeInt(poi.rooms().size());
        for (WorldRoom room : poi.rooms()) {
            writeRoom(target, room);
        }
        target.writeInt(poi.fetchCandidates().size());
        for (WorldFetchCandidate candidate : poi.fetchCandidates()) {
            writeFetchCandidate(target, candidate);
        }
        // Mission capabilities are written in list order, so reordering them changes the hash.
        writeStrings(target, poi.missionCapabilities());
        target.writeInt(poi.missionMarkers().size());
        for (WorldMissionMarker marker : poi.missionMarkers()) {
            writeMissionMarker(target, marker);
        }
        target.writeInt(poi.lootNodes().size());
        for (WorldLootNode node : poi.lootNodes()) {
            writeLootNode(target, node);
        }
        // Nullable values get a presence flag before their content, so null and a present value
        // never produce the same bytes.
        writeNullableTraderAnchor(target, poi.traderAnchor());
        writeNullableAnchor(target, poi.finalLootAnchor());
        target.writeInt(poi.quarterTurnsClockwise());
        target.writeBoolean(poi.mirror());
        target.writeLong(poi.generationSeed());
        target.writeInt(poi.minimumTier());
        target.writeInt(poi.maximumTier());
        // The mission tier uses the same presence-flag pattern, with the enum written by name.
        target.writeBoolean(poi.missionTier() != null);
        if (poi.missionTier() != null) {
            writeString(target, poi.missionTier().name());
        }
    }

    /**
     * Settlement record. The POI UUIDs are written in list order, not sorted, so reordering them
     * changes the hash.
     */
    private static void writeSettlement(java.io.DataOutputStream target, SettlementRecord settlement) throws IOException {
        writeUuid(target, settlement.settlementUuid());
        writeString(target, settlement.size().name());
        writeString(target, settlement.dimension());
        writeBlockBox(target, settlement.worldBounds());
        target.writeLong(settlement.generationSeed());
        target.writeInt(settlement.poiUuids().size());
        for (UUID poiUuid : settlement.poiUuids()) {
            writeUuid(target, poiUuid);
        }
        writeNullableUuid(target, settlement.traderPoiUuid());
        writeNullableRoadPlan(target, settlement.roadPlan());
    }

    /**
     * Anchor id, position and facing; a null anchor fails here rather than being skipped.
     */
    private static void writeAnchor(java.io.DataOutputStream target, WorldAnchor anchor) throws IOException {
        Objects.requireNonNull(anchor, "v8 build world anchor");
        writeString(target, anchor.anchorId());
        writeWorldPoint(target, anchor.position());
        writeString(target, anchor.facing());
    }

    /**
     * Presence flag first; used for the optional final loot anchor.
     */
    private static void writeNullableAnchor(java.io.DataOutputStream target, WorldAnchor anchor) throws IOException {
        target.writeBoolean(anchor != null);
        if (anchor != null) {
            writeAnchor(target, anchor);
        }
    }

    /**
     * Rally anchor. The activation radius is written as raw double bits and the primary flag as a
     * boolean.
     */
    private static void writeRallyAnchor(java.io.DataOutputStream target, WorldRallyAnchor anchor) throws IOException {
        Objects.requireNonNull(anchor, "v8 build rally anchor");
        writeString(target, anchor.anchorId());
        writeWorldPoint(target, anchor.position());
        writeString(target, anchor.blockFacing());
        writeString(target, anchor.signFacing());
        writeDouble(target, anchor.activationRadius());
        target.writeBoolean(anchor.primary());
        writeString(target, anchor.entranceId());
    }

    /**
     * Sleeper anchor. Its three optional fields (activation radius, delay ticks and spawn
     * probability) each get a presence flag.
     */
    private static void writeSleeperAnchor(java.io.DataOutputStream target, WorldSleeperAnchor anchor) throws IOException {
        Objects.requireNonNull(anchor, "v8 build sleeper anchor");
        writeString(target, anchor.anchorId());
        writeWorldPoint(target, anchor.blockPosition());
        writeDouble(target, anchor.offsetX());
        writeDouble(target, anchor.offsetY());
        writeDouble(target, anchor.offsetZ());
        writeDouble(target, anchor.bodyYaw());
        writeDouble(target, anchor.headYaw());
        writeDouble(target, anchor.pitch());
        writeString(target, anchor.entityType());
        writeString(target, anchor.mobPool());
        writeString(target, anchor.roomId());
        writeString(target, anchor.groupId());
        target.writeBoolean(anchor.mandatory());
        writeDouble(target, anchor.weight());
        target.writeInt(anchor.minimumTier());
        target.writeInt(anchor.maximumTier());
        target.writeBoolean(anchor.exteriorAllowed());
        target.writeBoolean(anchor.roofAllowed());
        writeString(target, anchor.pose());
        writeNullableDouble(target, anchor.activationRadius());
        writeNullableInt(target, anchor.activationDelayTicks());
        writeNullableDouble(target, anchor.spawnProbability());
        writeString(target, anchor.sleeperType().name());
    }

    /**
     * Room bounds, its interior, exterior and roof flags, and its sleeper groups in list order.
     */
    private static void writeRoom(java.io.DataOutputStream target, WorldRoom room) throws IOException {
        Objects.requireNonNull(room, "v8 build room");
        writeString(target, room.roomId());
        writeBlockBox(target, room.bounds());
        target.writeBoolean(room.interior());
        target.writeBoolean(room.exterior());
        target.writeBoolean(room.roof());
        writeStrings(target, room.sleeperGroups());
    }

    /**
     * Fetch candidate position, weight, tier range and fallback priority.
     */
    private static void writeFetchCandidate(java.io.DataOutputStream target, WorldFetchCandidate candidate) throws IOException {
        Objects.requireNonNull(candidate, "v8 build fetch candidate");
        writeString(target, candidate.candidateId());
        writeString(target, candidate.candidateGroup());
        writeWorldPoint(target, candidate.position());
        writeString(target, candidate.facing());
        writeDouble(target, candidate.weight());
        writeString(target, candidate.roomId());
        target.writeInt(candidate.minimumTier());
        target.writeInt(candidate.maximumTier());
        target.writeInt(candidate.fallbackPriority());
    }

    private static void writeMissionMarker(java.io.DataOutputStream target, WorldMissionMarker marker) throws IOException {
        Objects.requireNonNull(marker, "v8 build mission marker");
        writeString(target, marker.markerId());
        writeString(target, marker.markerType());
        writeWorldPoint(target, marker.position());
        writeString(target, marker.facing());
        // The settings map is sorted by key before writing, so markers with equal settings hash
        // the same whatever the map's iteration order.
        List<Map.Entry<String, String>> settings = marker.settings().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList();
        target.writeInt(settings.size());
        for (Map.Entry<String, String> setting : settings) {
            writeString(target, setting.getKey());
            writeString(target, setting.getValue());
        }
    }

    /**
     * Loot node. Component positions are written in list order, and the interaction box is written
     * in sixteenths of a block.
     */
    private static void writeLootNode(java.io.DataOutputStream target, WorldLootNode node) throws IOException {
        Objects.requireNonNull(node, "v8 build loot node");
        writeUuid(target, node.poiUuid());
        writeString(target, node.localNodeId());
        writeString(target, node.lootClass().name());
        writeString(target, node.assetId());
        writeWorldPoint(target, node.anchor());
        target.writeInt(node.componentPositions().size());
        for (WorldPoint position : node.componentPositions()) {
            writeWorldPoint(target, position);
        }
        target.writeInt(node.quarterTurnsClockwise());
        target.writeBoolean(node.mirror());
        writeInteractionBox(target, node.interactionBox());
        writeString(target, node.groupingRule().name());
        target.writeInt(node.generationVersion());
        writeString(target, node.mode().name());
    }

    /**
     * Trader anchor behind a presence flag. Its intended area is nested and has its own flag.
     */
    private static void writeNullableTraderAnchor(java.io.DataOutputStream target, WorldTraderAnchor anchor)
            throws IOException {
        target.writeBoolean(anchor != null);
        if (anchor == null) {
            return;
        }
        writeString(target, anchor.anchorId());
        writeWorldPoint(target, anchor.position());
        writeDouble(target, anchor.bodyYaw());
        writeDouble(target, anchor.headYaw());
        writeString(target, anchor.traderRole());
        writeString(target, anchor.buildingId());
        target.writeInt(anchor.requiredFreeWidth());
        target.writeInt(anchor.requiredFreeHeight());
        target.writeInt(anchor.requiredFreeDepth());
        writeNullableTraderArea(target, anchor.intendedArea());
    }

    private static void writeNullableTraderArea(java.io.DataOutputStream target, WorldTraderArea area) throws IOException {
        target.writeBoolean(area != null);
        if (area == null) {
            return;
        }
        writeString(target, area.areaId());
        writeString(target, area.dimension());
        writeBlockBox(target, area.bounds());
        writeString(target, area.roomId());
    }

    private static void writeInteractionBox(java.io.DataOutputStream target, WorldInteractionBox box) throws IOException {
        Objects.requireNonNull(box, "v8 build interaction box");
        target.writeInt(box.minXSixteenths());
        target.writeInt(box.minYSixteenths());
        target.writeInt(box.minZSixteenths());
        target.writeInt(box.maxXSixteenths());
        target.writeInt(box.maxYSixteenths());
        target.writeInt(box.maxZSixteenths());
    }

    /**
     * Road plan behind a presence flag. Segments are written in list order, each with its height
     * samples, affected chunk coordinates and plot ids, every list preceded by its size.
     */
    private static void writeNullableRoadPlan(java.io.DataOutputStream target, RoadPlanDescriptor roadPlan) throws IOException {
        target.writeBoolean(roadPlan != null);
        if (roadPlan == null) {
            return;
        }
        target.writeInt(roadPlan.planVersion());
        writeString(target, roadPlan.planHash());
        writeWorldPoint(target, roadPlan.worldOrigin());
        target.writeInt(roadPlan.gridCellSize());
        target.writeInt(roadPlan.segments().size());
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            writeString(target, segment.segmentId());
            writeString(target, segment.roadClass().name());
            target.writeInt(segment.width());
            writeWorldPoint(target, segment.worldStart());
            writeWorldPoint(target, segment.worldEnd());
            target.writeInt(segment.absoluteHeightProfile().size());
            for (RoadPlanDescriptor.HeightSample sample : segment.absoluteHeightProfile()) {
                target.writeInt(sample.sampleIndex());
                writeWorldPoint(target, sample.position());
            }
            target.writeInt(segment.affectedChunks().size());
            for (RoadPlanDescriptor.AffectedChunk chunk : segment.affectedChunks()) {
                target.writeInt(chunk.chunkX());
                target.writeInt(chunk.chunkZ());
            }
            writeStrings(target, segment.plotIds());
        }
    }

    /**
     * Six ints, minimum corner then maximum corner.
     */
    private static void writeBlockBox(java.io.DataOutputStream target, BlockBox bounds) throws IOException {
        Objects.requireNonNull(bounds, "v8 build block bounds");
        target.writeInt(bounds.minX());
        target.writeInt(bounds.minY());
        target.writeInt(bounds.minZ());
        target.writeInt(bounds.maxX());
        target.writeInt(bounds.maxY());
        target.writeInt(bounds.maxZ());
    }

    /**
     * Dimension string, then x, y and z.
     */
    private static void writeWorldPoint(java.io.DataOutputStream target, WorldPoint point) throws IOException {
        Objects.requireNonNull(point, "v8 build world point");
        writeString(target, point.dimension());
        target.writeInt(point.x());
        target.writeInt(point.y());
        target.writeInt(point.z());
    }

    /**
     * A size-prefixed list of length-prefixed strings.
     */
    private static void writeStrings(java.io.DataOutputStream target, List<String> values) throws IOException {
        Objects.requireNonNull(values, "v8 build string list");
        target.writeInt(values.size());
        for (String value : values) {
            writeString(target, value);
        }
    }

    /**
     * Writes length-prefixed UTF-8 rather than using writeUTF. The length keeps adjacent strings
     * apart: "ab","c" becomes 2,a,b,1,c while "a","bc" becomes 1,a,2,b,c. A null string fails.
     */
    private static void writeString(java.io.DataOutputStream target, String value) throws IOException {
        byte[] encoded = Objects.requireNonNull(value, "v8 build string").getBytes(StandardCharsets.UTF_8);
        target.writeInt(encoded.length);
        target.write(encoded);
    }

    /**
     * Two longs, most significant bits first.
     */
    private static void writeUuid(java.io.DataOutputStream target, UUID value) throws IOException {
        UUID required = Objects.requireNonNull(value, "v8 build UUID");
        target.writeLong(required.getMostSignificantBits());
        target.writeLong(required.getLeastSignificantBits());
    }

    private static void writeNullableUuid(java.io.DataOutputStream target, UUID value) throws IOException {
        target.writeBoolean(value != null);
        if (value != null) {
            writeUuid(target, value);
        }
    }

    /**
     * Raw IEEE bits via doubleToLongBits. 0.0 and -0.0 give different bytes, while all NaN values
     * collapse to one bit pattern.
     */
    private static void writeDouble(java.io.DataOutputStream target, double value) throws IOException {
        target.writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Presence flag, then the raw bits.
     */
    private static void writeNullableDouble(java.io.DataOutputStream target, Double value) throws IOException {
        target.writeBoolean(value != null);
        if (value != null) {
            writeDouble(target, value);
        }
    }

    /**
     * Presence flag, then the int.
     */
    private static void writeNullableInt(java.io.DataOutputStream target, Integer value) throws IOException {
        target.writeBoolean(value != null);
        if (value != null) {
            target.writeInt(value);
        }
    }

    /**
     * Accepts exactly 64 hex digits after trimming and lowercasing, and a null becomes empty and
     * fails. For example, an uppercase 64-digit value with surrounding spaces is stored
     * lowercased, while 63 digits or a non-hex letter are rejected.
     */
    private static String requireHash(String value, String label) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("v8 replay " + label + " is invalid");
        }
        return normalized;
    }

    /**
     * Cells that must have a height: every road-graph cell, every district's road and plot cells,
     * and each building's plot cell. A TreeSet merges cells that appear in several sources.
     */
    private static Set<GridPos> expectedHeightCells(SettlementPlan plan) {
        TreeSet<GridPos> cells = new TreeSet<>(plan.roadGraph().cells());
        for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
            cells.addAll(district.roadCells());
            cells.addAll(district.plotCells());
        }
        plan.buildings().forEach(building -> cells.add(building.plot().cell()));
        return Collections.unmodifiableSet(cells);
    }

    /**
     * Copies the entries, sorted by cell, into an insertion-ordered map, so encoding and hashing
     * see the same order whatever map the caller passed. Null keys or values, heights outside
     * -64..512 and an empty map all fail; for example, 513 is rejected while -64 and 512 are kept.
     */
    private static Map<GridPos, Integer> immutableCellHeights(Map<GridPos, Integer> values) {
        Objects.requireNonNull(values, "v8 replay cell heights");
        LinkedHashMap<GridPos, Integer> ordered = new LinkedHashMap<>();
        values.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            GridPos cell = Objects.requireNonNull(entry.getKey(), "v8 replay height cell");
            Integer height = Objects.requireNonNull(entry.getValue(), "v8 replay first-air height");
            if (height < -64 || height > 512) {
                throw new IllegalArgumentException("v8 replay cell height is out of range");
            }
            ordered.put(cell, height);
        });
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("v8 replay requires cell heights");
        }
        return Collections.unmodifiableMap(ordered);
    }

    /**
     * Runs inside validated, so a null entry or a repeated cell becomes a DataResult error instead
     * of an exception.
     */
    private static DataResult<Set<GridPos>> decodeGridSet(List<GridPos> values) {
        return validated(() -> {
            TreeSet<GridPos> result = new TreeSet<>();
            for (GridPos value : values) {
                if (!result.add(Objects.requireNonNull(value, "v8 replay grid cell"))) {
                    throw new IllegalArgumentException("v8 replay repeats a grid cell");
                }
            }
            return Collections.unmodifiableSet(result);
        });
    }

    /**
     * Sorted by GridPos natural order, which decodeGridSet's TreeSet also uses.
     */
    private static List<GridPos> encodeGridSet(Set<GridPos> values) {
        return values.stream().sorted().toList();
    }

    /**
     * Rebuilds the graph map in stored order. A direction listed twice for one cell, or a cell
     * listed twice, fails instead of being merged.
     */
    private static DataResult<RoadGraph> decodeRoadGraph(List<CellConnections> values) {
        return validated(() -> {
            LinkedHashMap<GridPos, Set<CardinalDirection>> connections = new LinkedHashMap<>();
            for (CellConnections value : values) {
                EnumSet<CardinalDirection> directions = EnumSet.noneOf(CardinalDirection.class);
                for (CardinalDirection direction : value.directions()) {
                    if (!directions.add(direction)) {
                        throw new IllegalArgumentException("v8 replay repeats a road-graph direction");
                    }
                }
                if (connections.put(value.cell(), Collections.unmodifiableSet(directions)) != null) {
                    throw new IllegalArgumentException("v8 replay repeats a road-graph cell");
                }
            }
            return new RoadGraph(connections);
        });
    }

    /**
     * Cells are sorted by GridPos and each cell's directions by ordinal, so equal graphs always
     * encode to the same list.
     */
    private static List<CellConnections> encodeRoadGraph(RoadGraph graph) {
        return graph.connections().entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> new CellConnections(entry.getKey(), entry.getValue().stream()
                        .sorted(Comparator.comparingInt(Enum::ordinal)).toList()))
                .toList();
    }

    /**
     * A repeated cell fails instead of the later class overwriting the earlier one; put returning
     * non-null detects the repeat.
     */
    private static DataResult<Map<GridPos, RoadNetworkPlan.RoadClass>> decodeRoadClassMap(
            List<RoadClassCell> values) {
        return validated(() -> {
            LinkedHashMap<GridPos, RoadNetworkPlan.RoadClass> result = new LinkedHashMap<>();
            for (RoadClassCell value : values) {
                if (result.put(value.cell(), value.roadClass()) != null) {
                    throw new IllegalArgumentException("v8 replay repeats a road-class cell");
                }
            }
            return Collections.unmodifiableMap(result);
        });
    }

    /**
     * Sorted by cell so the encoding does not depend on the map implementation.
     */
    private static List<RoadClassCell> encodeRoadClassMap(Map<GridPos, RoadNetworkPlan.RoadClass> values) {
        return values.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> new RoadClassCell(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Same duplicate check as decodeRoadClassMap, applied to endpoint roles.
     */
    private static DataResult<Map<GridPos, RoadNetworkPlan.EndpointRole>> decodeEndpointMap(List<EndpointCell> values) {
        return validated(() -> {
            LinkedHashMap<GridPos, RoadNetworkPlan.EndpointRole> result = new LinkedHashMap<>();
            for (EndpointCell value : values) {
                if (result.put(value.cell(), value.role()) != null) {
                    throw new IllegalArgumentException("v8 replay repeats an endpoint cell");
                }
            }
            return Collections.unmodifiableMap(result);
        });
    }

    private static List<EndpointCell> encodeEndpointMap(Map<GridPos, RoadNetworkPlan.EndpointRole> values) {
        return values.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> new EndpointCell(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Repeats are caught here because put would otherwise overwrite them silently.
     * immutableCellHeights then re-sorts the map and rejects an empty list or an out-of-range
     * height.
     */
    private static DataResult<Map<GridPos, Integer>> decodeCellHeights(List<CellHeight> values) {
        return validated(() -> {
            LinkedHashMap<GridPos, Integer> result = new LinkedHashMap<>();
            for (CellHeight value : values) {
                if (result.put(value.cell(), value.firstAirY()) != null) {
                    throw new IllegalArgumentException("v8 replay repeats a cell height");
                }
            }
            return immutableCellHeights(result);
        });
    }

    private static List<CellHeight> encodeCellHeights(Map<GridPos, Integer> values) {
        return values.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> new CellHeight(entry.getKey(), entry.getValue()))
                .toList();
    }

    /**
     * Decoding trims and uppercases before Enum.valueOf, so " Foo " and "FOO" both give constant
     * FOO. Encoding writes the lowercase name, so a value round-trips only if its constant name is
     * entirely uppercase. Locale.ROOT keeps the case mapping independent of the default locale.
     */
    private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException exception) {
                return DataResult.error(() -> "unknown v8 replay " + type.getSimpleName() + " " + value);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Decodes a list into an EnumSet, rejecting a repeated value. Encodes in ordinal order, so
     * equal sets give equal lists.
     */
    private static <E extends Enum<E>> Codec<Set<E>> enumSetCodec(Codec<E> elementCodec, Class<E> type) {
        return elementCodec.listOf().comapFlatMap(values -> validated(() -> {
            EnumSet<E> result = EnumSet.noneOf(type);
            for (E value : values) {
                if (!result.add(value)) {
                    throw new IllegalArgumentException("v8 replay repeats " + type.getSimpleName());
                }
            }
            return Collections.unmodifiableSet(result);
        }), values -> values.stream().sorted(Comparator.comparingInt(Enum::ordinal)).toList());
    }

    /**
     * Converts any RuntimeException, including the null checks and argument checks above, into a
     * DataResult error carrying its message, or a fixed text when the message is null.
     */
    private static <T> DataResult<T> validated(Supplier<T> supplier) {
        try {
            return DataResult.success(supplier.get());
        } catch (RuntimeException exception) {
            return DataResult.error(() -> Objects.requireNonNullElse(exception.getMessage(),
                    "invalid v8 replay payload"));
        }
    }

    /**
     * A null directions list becomes empty and a present one is copied, while a null cell fails.
     */
    private record CellConnections(GridPos cell, List<CardinalDirection> directions) {
        private CellConnections {
            Objects.requireNonNull(cell, "v8 replay road-graph cell");
            directions = directions == null ? List.of() : List.copyOf(directions);
        }
    }

    /**
     * Both the cell and the class must be present.
     */
    private record RoadClassCell(GridPos cell, RoadNetworkPlan.RoadClass roadClass) {
        private RoadClassCell {
            Objects.requireNonNull(cell, "v8 replay road-class cell");
            Objects.requireNonNull(roadClass, "v8 replay road class");
        }
    }

    /**
     * Both the cell and the role must be present.
     */
    private record EndpointCell(GridPos cell, RoadNetworkPlan.EndpointRole role) {
        private EndpointCell {
            Objects.requireNonNull(cell, "v8 replay endpoint cell");
            Objects.requireNonNull(role, "v8 replay endpoint role");
        }
    }

    /**
     * The height is a primitive int, so only the cell needs a null check.
     */
    private record CellHeight(GridPos cell, int firstAirY) {
        private CellHeight {
            Objects.requireNonNull(cell, "v8 replay height cell");
        }
    }

    /**
     * The record's components without payloadHash. contentHash encodes this, and capture also uses
     * it to hold components while hashes are added.
     */
    private record PayloadContent(
            int version,
            int generatorVersion,
            int cityLayoutVersion,
            SettlementPlan settlementPlan,
            List<TerrainRegion> terrainRegions,
            Map<GridPos, Integer> cellSurfaceHeights,
            String materializationBindingHash,
            String citySpecHash,
            String buildMetadataHash
    ) {}

    /**
     * Copy of a materialization spec's fields that bindingHash encodes. The trader may be null and
     * is then omitted by the optional field.
     */
    private record MaterializationBinding(
            String cityId,
            String cityUuid,
            String settlementUuid,
            long settlementSeed,
            int layoutVariant,
            int layoutVersion,
            String assetCatalogHash,
            String settlementPlanHash,
            WorldBlueprintV3.Point worldOrigin,
            List<WorldBlueprintV3.BuildingSpec> buildings,
            WorldBlueprintV3.TraderSpec trader
    ) {
        /**
         * Field-by-field copy; the spec's replay payload is not among the copied fields.
         */
        private static MaterializationBinding from(WorldBlueprintV3.CityMaterializationSpec materialization) {
            return new MaterializationBinding(materialization.cityId(), materialization.cityUuid(),
                    materialization.settlementUuid(), materialization.settlementSeed(),
                    materialization.layoutVariant(), materialization.layoutVersion(),
                    materialization.assetCatalogHash(), materialization.settlementPlanHash(),
                    materialization.worldOrigin(), materialization.buildings(), materialization.trader());
        }
    }

    /**
     * The decoded stored form, the same components as the outer record including payloadHash,
     * before any normalization or checks.
     */
    private record PersistedPayload(
            int version,
            int generatorVersion,
            int cityLayoutVersion,
            SettlementPlan settlementPlan,
            List<TerrainRegion> terrainRegions,
            Map<GridPos, Integer> cellSurfaceHeights,
            String materializationBindingHash,
            String citySpecHash,
            String buildMetadataHash,
            String payloadHash
    ) {
        /**
         * Runs the outer constructor, so every identity, height and hash check applies on decode
         * as it does on capture.
         */
        private WorldBlueprintV3CityReplayPayload payload() {
            return new WorldBlueprintV3CityReplayPayload(version, generatorVersion, cityLayoutVersion,
                    settlementPlan, terrainRegions, cellSurfaceHeights, materializationBindingHash,
                    citySpecHash, buildMetadataHash, payloadHash);
        }
    }
}
