/*
 * Holds a checked, frozen road layout for a settlement grid: the class of each road cell, the role
 * of each endpoint cell, and the public and access segments that join them. The canonical
 * constructor copies both maps into key-sorted order and both segment lists into id-sorted order,
 * so the caller's ordering never shows up in iteration. It also checks the widths, the entrance
 * cell and segment-id uniqueness. `legacy` builds a plan from a bare `RoadGraph`, with every cell
 * MAIN and segments produced by `publicSegments` and `cellCenter`. The nested records check and
 * copy their own fields when built.
 */
package de.quavero.settlements.runtime.planner;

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
import java.util.Set;

/** Road network with cell classes, endpoint roles, public and access segments. */
public record RoadNetworkPlan(
        GridPos officialEntrance,
        CardinalDirection entranceOutward,
        Map<GridPos, RoadClass> cellClasses,
        Map<GridPos, EndpointRole> endpointRoles,
        List<PublicSegment> publicSegments,
        List<AccessSegment> accessSegments,
        int roadWidth,
        int corridorWidth,
        int inheritedConnectorWidth) {

    /**
     * Copies and sorts the inputs before any cross-check, so the entrance and id checks run on the
     * stored values. A null map throws, but a null segment list becomes empty.
     */
    public RoadNetworkPlan(GridPos officialEntrance, CardinalDirection entranceOutward,
            Map<GridPos, RoadClass> cellClasses, Map<GridPos, EndpointRole> endpointRoles,
            List<PublicSegment> publicSegments, List<AccessSegment> accessSegments,
            int roadWidth, int corridorWidth, int inheritedConnectorWidth) {
        Objects.requireNonNull(officialEntrance, "officialEntrance");
        Objects.requireNonNull(entranceOutward, "entranceOutward");
        // Corridor must be at least as wide as the road, so roadWidth 3 with corridorWidth 2 is
        // rejected while equal widths are allowed.
        if (roadWidth <= 0 || corridorWidth < roadWidth || inheritedConnectorWidth <= 0) {
            throw new IllegalArgumentException("road-network widths are invalid");
        }
        Map<GridPos, RoadClass> sortedClasses = immutableSortedMap(cellClasses);
        Map<GridPos, EndpointRole> sortedEndpoints = immutableSortedMap(endpointRoles);
        List<PublicSegment> sortedPublic = sortedSegments(publicSegments);
        List<AccessSegment> sortedAccess = sortedAccess(accessSegments);
        // An empty cell map is the empty legacy network. It may carry no endpoints or segments,
        // and its entrance cell is not required to be a road cell.
        if (sortedClasses.isEmpty()) {
            if (!sortedEndpoints.isEmpty() || !sortedPublic.isEmpty() || !sortedAccess.isEmpty()) {
                throw new IllegalArgumentException("empty legacy road network contains segment metadata");
            }
        } else {
            if (!sortedClasses.containsKey(officialEntrance)) {
                throw new IllegalArgumentException("official entrance is not a planned road cell");
            }
            if (sortedEndpoints.get(officialEntrance) != EndpointRole.CITY_ENTRANCE) {
                throw new IllegalArgumentException("official entrance needs CITY_ENTRANCE endpoint role");
            }
        }
        // Public and access segments share one id namespace, so a public and an access segment
        // with the same id are rejected too.
        Set<String> segmentIds = new HashSet<>();
        sortedPublic.forEach(segment -> {
            if (!segmentIds.add(segment.segmentId())) {
                throw new IllegalArgumentException("duplicate road segment id: " + segment.segmentId());
            }
        });
        sortedAccess.forEach(segment -> {
            if (!segmentIds.add(segment.segmentId())) {
                throw new IllegalArgumentException("duplicate road segment id: " + segment.segmentId());
            }
        });
        this.officialEntrance = officialEntrance;
        this.entranceOutward = entranceOutward;
        this.cellClasses = sortedClasses;
        this.endpointRoles = sortedEndpoints;
        this.publicSegments = sortedPublic;
        this.accessSegments = sortedAccess;
        this.roadWidth = roadWidth;
        this.corridorWidth = corridorWidth;
        this.inheritedConnectorWidth = inheritedConnectorWidth;
    }

    /** Legacy topology for plans without geometry metadata: every road cell is MAIN. */
    public static RoadNetworkPlan legacy(RoadGraph graph, int gridCellSize) {
        Objects.requireNonNull(graph, "graph");
        if (gridCellSize <= 0) throw new IllegalArgumentException("legacy road graph and positive grid size are required");
        if (graph.cells().isEmpty()) {
            // Road width is one sixth of the cell size, floored, with a minimum of 1: a 16-block
            // cell gives 2, and any cell under 12 blocks gives 1.
            int width = Math.max(1, gridCellSize / 6);
            return new RoadNetworkPlan(new GridPos(0, 0), CardinalDirection.NORTH,
                    Map.of(), Map.of(), List.of(), List.of(), width, width, width);
        }
        // Leaves are connection-map entries with zero or one neighbour, sorted by `GridPos` order,
        // so isolated cells count as leaves.
        List<GridPos> leaves = graph.connections().entrySet().stream()
                .filter(entry -> entry.getValue().size() <= 1)
                .map(Map.Entry::getKey).sorted().toList();
        // The smallest leaf becomes the entrance. When no leaf exists, as in a pure loop, the
        // smallest cell is used instead.
        GridPos entrance = leaves.isEmpty()
                ? graph.cells().stream().min(GridPos::compareTo).orElseThrow()
                : leaves.getFirst();
        // Outward points away from one of the entrance's neighbours. It falls back to NORTH when
        // the entrance has no connections.
        CardinalDirection outward = graph.connections().getOrDefault(entrance, Set.of()).stream()
                .findFirst().map(CardinalDirection::opposite).orElse(CardinalDirection.NORTH);
        Map<GridPos, RoadClass> classes = new LinkedHashMap<>();
        graph.cells().stream().sorted().forEach(cell -> classes.put(cell, RoadClass.MAIN));
        Map<GridPos, EndpointRole> endpoints = new LinkedHashMap<>();
        endpoints.put(entrance, EndpointRole.CITY_ENTRANCE);
        // With at least two leaves, the largest becomes the trade-route exit. `putIfAbsent` then
        // keeps both earlier roles and marks every remaining leaf TURNAROUND.
        if (leaves.size() > 1) endpoints.put(leaves.getLast(), EndpointRole.TRADE_ROUTE_EXIT);
        for (GridPos leaf : leaves) endpoints.putIfAbsent(leaf, EndpointRole.TURNAROUND);
        // Legacy segments are laid flat at surface height 0.
        List<PublicSegment> segments = publicSegments(graph, classes, gridCellSize,
                Math.max(1, gridCellSize / 6), 0);
        int roadWidth = Math.max(1, gridCellSize / 6);
        // Sidewalk is one sixteenth of the cell size, with a minimum of 1. For a 16-block cell
        // that gives road 2, sidewalk 1 and corridor 2 + 1*2 = 4, which always keeps the corridor
        // wider than the road.
        int sidewalk = Math.max(1, gridCellSize / 16);
        return new RoadNetworkPlan(entrance, outward, classes, endpoints, segments, List.of(),
                roadWidth, roadWidth + sidewalk * 2, roadWidth);
    }

    /**
     * Walks cells in sorted order and each cell's directions in enum-ordinal order, so ids come
     * out as public_0000, public_0001 and so on in a repeatable sequence. A segment is MAIN only
     * when both end cells are mapped to MAIN; a missing or other class on either end yields
     * SECONDARY. Each height profile holds just the two cell centres at `surfaceY`.
     */
    static List<PublicSegment> publicSegments(RoadGraph graph, Map<GridPos, RoadClass> classes,
            int gridCellSize, int width, int surfaceY) {
        List<PublicSegment> result = new ArrayList<>();
        int ordinal = 0;
        for (GridPos first : graph.cells().stream().sorted().toList()) {
            for (CardinalDirection direction : graph.connections().getOrDefault(first, Set.of()).stream()
                    .sorted(java.util.Comparator.comparingInt(Enum::ordinal)).toList()) {
                GridPos second = first.offset(direction);
                // each connection is emitted once, from its smaller cell
                if (first.compareTo(second) >= 0) continue;
                RoadClass roadClass = classes.get(first) == RoadClass.MAIN
                        && classes.get(second) == RoadClass.MAIN ? RoadClass.MAIN : RoadClass.SECONDARY;
                BlockPoint start = cellCenter(first, gridCellSize, surfaceY);
                BlockPoint end = cellCenter(second, gridCellSize, surfaceY);
                result.add(new PublicSegment("public_" + String.format(Locale.ROOT, "%04d", ordinal++),
                        roadClass, width, first, second, start, end, List.of(
                        new HeightSample(start, surfaceY), new HeightSample(end, surfaceY)), List.of(first, second)));
            }
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Gives the block at the middle of a grid cell, e.g. cell (2, -1) with size 16 gives x =
     * 2*16+8 = 40 and z = -1*16+8 = -8. The exact-arithmetic calls throw `ArithmeticException`
     * instead of wrapping on overflow.
     */
    static BlockPoint cellCenter(GridPos cell, int gridCellSize, int surfaceY) {
        return new BlockPoint(
                Math.addExact(Math.multiplyExact(cell.x(), gridCellSize), gridCellSize / 2),
                surfaceY,
                Math.addExact(Math.multiplyExact(cell.z(), gridCellSize), gridCellSize / 2));
    }

    /**
     * Rejects a null map and any null key or value. The result iterates in ascending `GridPos`
     * order and cannot be modified.
     */
    private static <V> Map<GridPos, V> immutableSortedMap(Map<GridPos, V> source) {
        Objects.requireNonNull(source, "source");
        LinkedHashMap<GridPos, V> copy = new LinkedHashMap<>();
        source.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> copy.put(Objects.requireNonNull(entry.getKey()),
                        Objects.requireNonNull(entry.getValue())));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * A null list becomes empty. Otherwise ids are ordered by plain string comparison and the
     * result is unmodifiable.
     */
    private static List<PublicSegment> sortedSegments(List<PublicSegment> source) {
        if (source == null) return List.of();
        return source.stream().sorted(java.util.Comparator.comparing(PublicSegment::segmentId)).toList();
    }

    private static List<AccessSegment> sortedAccess(List<AccessSegment> source) {
        if (source == null) return List.of();
        return source.stream().sorted(java.util.Comparator.comparing(AccessSegment::segmentId)).toList();
    }

    public enum RoadClass { MAIN, SECONDARY, ACCESS }

    public enum EndpointRole { CITY_ENTRANCE, CITY_EXIT, TRADE_ROUTE_EXIT, TURNAROUND }

    public enum TerminalRole {
        BUILDING,
        TRADER,
        RALLY_POINT,
        MISSION_POI,
        PUBLIC_BUILDING
    }

    /**
     * A public segment may be MAIN or SECONDARY but never ACCESS, and its width must be positive.
     */
    public record PublicSegment(String segmentId, RoadClass roadClass, int width,
            GridPos startCell, GridPos endCell, BlockPoint start, BlockPoint end,
            List<HeightSample> heightProfile, List<GridPos> affectedGridCells) {
        public PublicSegment {
            requireId(segmentId);
            Objects.requireNonNull(roadClass, "roadClass");
            if (roadClass == RoadClass.ACCESS || width <= 0) {
                throw new IllegalArgumentException("public segment class/width is invalid");
            }
            Objects.requireNonNull(startCell, "startCell");
            Objects.requireNonNull(endCell, "endCell");
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            // Null lists become empty; otherwise they are copied, and `List.copyOf` throws on null
            // elements.
            heightProfile = heightProfile == null ? List.of() : List.copyOf(heightProfile);
            affectedGridCells = affectedGridCells == null ? List.of() : List.copyOf(affectedGridCells);
        }
    }

    /**
     * Ties one plot's building to a road cell. Ids are required, while the connector id, category
     * and terminal roles fall back to defaults.
     */
    public record AccessSegment(String segmentId, String plotId, String buildingAssetId,
            String connectorId, GridPos roadCell, GridPos lotCell, CardinalDirection directionToRoad,
            int width, String connectionCategory, BlockPoint publicJunction, BlockPoint connector,
            List<BlockRect> surfaceRectangles, List<HeightSample> heightProfile,
            Set<TerminalRole> terminalRoles) {
        public AccessSegment {
            requireId(segmentId);
            requireId(plotId);
            requireId(buildingAssetId);
            // A null connector id is stored as an empty string, so the accessor never returns
            // null.
            connectorId = connectorId == null ? "" : connectorId;
            Objects.requireNonNull(roadCell, "roadCell");
            Objects.requireNonNull(lotCell, "lotCell");
            Objects.requireNonNull(directionToRoad, "directionToRoad");
            if (width <= 0) throw new IllegalArgumentException("access width must be positive");
            // A null or blank category defaults to "roadway".
            connectionCategory = connectionCategory == null || connectionCategory.isBlank()
                    ? "roadway" : connectionCategory;
            Objects.requireNonNull(publicJunction, "publicJunction");
            Objects.requireNonNull(connector, "connector");
            surfaceRectangles = surfaceRectangles == null ? List.of() : List.copyOf(surfaceRectangles);
            // Checked after the null-to-empty step, so a null rectangle list is rejected as well.
            if (surfaceRectangles.isEmpty()) {
                throw new IllegalArgumentException("access segment needs at least one surface rectangle");
            }
            heightProfile = heightProfile == null ? List.of() : List.copyOf(heightProfile);
            // Null or empty roles default to BUILDING. The empty case must be handled first
            // because `EnumSet.copyOf` throws on an empty collection that is not itself an
            // EnumSet.
            terminalRoles = terminalRoles == null || terminalRoles.isEmpty()
                    ? Set.of(TerminalRole.BUILDING)
                    : Collections.unmodifiableSet(EnumSet.copyOf(terminalRoles));
        }
    }

    public record BlockPoint(int x, int y, int z) { }

    public record HeightSample(BlockPoint point, int surfaceY) {
        public HeightSample { Objects.requireNonNull(point, "point"); }
    }

    /**
     * Bounds are inclusive, so min equal to max is a valid one-block-wide rectangle.
     */
    public record BlockRect(int minX, int minZ, int maxX, int maxZ) {
        public BlockRect {
            if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("invalid access rectangle");
        }
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
        /**
         * Inclusive overlap test: (0,0,3,3) and (3,0,5,2) intersect because both contain x = 3.
         */
        public boolean intersects(BlockRect other) {
            return maxX >= other.minX && other.maxX >= minX
                    && maxZ >= other.minZ && other.maxZ >= minZ;
        }
    }

    /**
     * Rejects null, empty and whitespace-only ids.
     */
    private static void requireId(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("road-network id is required");
        }
    }
}
