/*
 * Defines and validates a versioned city layout made of districts, inter-district connectors and
 * expansion sockets, rejecting any combination its version does not allow. The compact constructor
 * first sorts and null-checks the three lists, then applies the district limit, the
 * single-main-district rule and, for dynamic versions, per-version contract ids, per-district
 * capacity bounds, bridge material checks (C3 only) and a breadth-first connectivity check over
 * connectors. The nested records check their own fields first, so the outer checks can rely on
 * normalized cells, contiguous connector paths and canonical block ids. legacy() builds a
 * one-district layout from an existing road graph and plot list.
 */
package de.quavero.settlements.runtime.planner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Versioned city district contract. Layout v1 wraps the legacy road graph as a single main district. */
public record CityDistrictLayout(
        int schemaVersion,
        int layoutVersion,
        String contractId,
        List<District> districts,
        List<Connector> connectors,
        List<ExpansionSocket> expansionSockets) {

    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int LEGACY_LAYOUT_VERSION = 1;
    public static final int C0_LAYOUT_VERSION = 2;
    public static final int C1_LAYOUT_VERSION = 3;
    public static final int C2_LAYOUT_VERSION = 4;
    public static final int CURRENT_LAYOUT_VERSION = C2_LAYOUT_VERSION;
    /**
     * Numerically above CURRENT_LAYOUT_VERSION, so the constructor admits it as a named exception;
     * versions 5 to 7 are rejected.
     */
    public static final int C3_LAYOUT_VERSION = 8;
    public static final String LEGACY_CONTRACT_ID = "b7_settlements:city_layout/legacy_v1";
    public static final String C0_CONTRACT_ID = "b7_settlements:city_layout/dynamic_districts_v2";
    public static final String C1_CONTRACT_ID = "b7_settlements:city_layout/terrain_districts_c1";
    public static final String C2_CONTRACT_ID = "b7_settlements:city_layout/compact_quarters_c2";
    public static final String CURRENT_CONTRACT_ID = C2_CONTRACT_ID;
    public static final String C3_CONTRACT_ID = "b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8";
    /**
     * Applies to every version except C3, including legacy layouts; C3 uses MAXIMUM_DISTRICTS
     * instead.
     */
    public static final int C2_MAXIMUM_DISTRICTS = 6;
    public static final int MAXIMUM_DISTRICTS = 12;
    public static final int MAXIMUM_BUILDINGS_PER_DISTRICT = 12;
    public static final int MAXIMUM_DISTRICT_HEIGHT_DELTA = 10;

    /**
     * Order matters: the lists are canonicalized before any rule reads them, so validation and
     * connectivity traversal see id-sorted, null-free lists.
     */
    public CityDistrictLayout {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported city layout schema");
        }
        // Accepted versions are 1, 2, 3, 4 and 8; anything else, including 0 or 5, throws.
        if (layoutVersion < LEGACY_LAYOUT_VERSION
                || (layoutVersion > CURRENT_LAYOUT_VERSION && layoutVersion != C3_LAYOUT_VERSION)) {
            throw new IllegalArgumentException("unsupported city layout version");
        }
        // The contract id is compared as given, with no trimming or lowercasing, so an uppercase
        // id fails here.
        if (contractId == null || !contractId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("city layout contract needs a canonical id");
        }
        districts = canonicalDistricts(districts);
        connectors = canonicalConnectors(connectors);
        expansionSockets = canonicalSockets(expansionSockets);
        // For example, a C2 layout with seven districts throws, while a C3 layout may hold up to
        // twelve.
        int maximumDistricts = layoutVersion == C3_LAYOUT_VERSION
                ? MAXIMUM_DISTRICTS
                : C2_MAXIMUM_DISTRICTS;
        if (districts.isEmpty() || districts.size() > maximumDistricts) {
            throw new IllegalArgumentException("city layout exceeds its versioned district limit");
        }
        if (districts.stream().filter(value -> value.role() == DistrictRole.MAIN).count() != 1) {
            throw new IllegalArgumentException("city layout requires exactly one main district");
        }
        if (layoutVersion >= C0_LAYOUT_VERSION) {
            // The default branch is unreachable with the range check above, because only 2, 3, 4
            // and 8 get this far.
            String expectedContract = switch (layoutVersion) {
                case C0_LAYOUT_VERSION -> C0_CONTRACT_ID;
                case C1_LAYOUT_VERSION -> C1_CONTRACT_ID;
                case C2_LAYOUT_VERSION -> C2_CONTRACT_ID;
                case C3_LAYOUT_VERSION -> C3_CONTRACT_ID;
                default -> throw new IllegalArgumentException("unsupported dynamic layout version");
            };
            if (!expectedContract.equals(contractId)) {
                throw new IllegalArgumentException("dynamic city layout contract id drifted");
            }
            // Legacy layouts skip these checks, so a legacy district may have no road cells.
            for (District district : districts) {
                if (district.roadCells().isEmpty() || district.maximumBuildings() < 1) {
                    throw new IllegalArgumentException("dynamic district requires roads and building capacity");
                }
                if (district.maximumBuildings() > MAXIMUM_BUILDINGS_PER_DISTRICT) {
                    throw new IllegalArgumentException("district exceeds twelve-building ceiling");
                }
                // For C3 every district's capacity must lie in 4..12.
                if (layoutVersion == C3_LAYOUT_VERSION && district.maximumBuildings() < 4) {
                    throw new IllegalArgumentException("C3 district requires at least four plots");
                }
            }
            // Bridge materials are checked only for C3; earlier dynamic versions accept any bridge
            // rule that passes BridgeRule's own validation.
            if (layoutVersion == C3_LAYOUT_VERSION) {
                connectors.forEach(connector ->
                        requireCurrentBridgeMaterials(connector.bridgeRule()));
            }
            validateConnectivity(districts, connectors);
        } else if (!LEGACY_CONTRACT_ID.equals(contractId)) {
            throw new IllegalArgumentException("legacy city layout contract id drifted");
        }
    }

    /**
     * The single district takes every graph cell as road and every plot cell as a plot, with
     * capacity equal to the building count but never below 1.
     */
    public static CityDistrictLayout legacy(RoadGraph graph, List<Plot> plots, List<BuildingPlacement> buildings) {
        Objects.requireNonNull(graph, "legacy road graph");
        Objects.requireNonNull(plots, "legacy plots");
        Objects.requireNonNull(buildings, "legacy buildings");
        // District's constructor throws if capacity exceeds the plot cell count while plots exist;
        // three buildings on two distinct plot cells would fail here.
        return new CityDistrictLayout(
                CURRENT_SCHEMA_VERSION,
                LEGACY_LAYOUT_VERSION,
                LEGACY_CONTRACT_ID,
                List.of(new District(
                        "legacy_core",
                        DistrictRole.MAIN,
                        graph.cells(),
                        plots.stream().map(Plot::cell).collect(Collectors.toSet()),
                        Math.max(1, buildings.size()))),
                List.of(),
                List.of());
    }

    /**
     * True for versions 2, 3, 4 and 8.
     */
    public boolean dynamic() {
        return layoutVersion >= C0_LAYOUT_VERSION;
    }

    /**
     * Ids arrive already trimmed and lowercased by BridgeRule's constructor, so exact string
     * equality is enough here.
     */
    private static void requireCurrentBridgeMaterials(BridgeRule bridgeRule) {
        boolean dtcV2Deck = bridgeRule.asphaltBlockId().equals("b7_settlements:city_asphalt_v2")
                && bridgeRule.sidewalkBlockId().equals("b7_settlements:city_sidewalk_v2");
        boolean frozenVanillaMetadata = bridgeRule.asphaltBlockId().equals("minecraft:polished_andesite")
                && bridgeRule.sidewalkBlockId().equals("minecraft:smooth_stone");
        // A deck is accepted only as one of the two full asphalt/sidewalk pairs, never one half of
        // each. The railing must be iron bars, and every structural id must be in the same
        // built-in namespace; approved() passes all three conditions.
        if ((!dtcV2Deck && !frozenVanillaMetadata)
                || !bridgeRule.railingBlockId().equals("minecraft:iron_bars")
                || bridgeRule.structuralBlockIds().stream()
                        .anyMatch(id -> !id.startsWith("minecraft:"))) {
            throw new IllegalArgumentException(
                    "C3 bridge materials must use the exact DTC V2 deck palette or frozen vanilla metadata");
        }
    }

    /**
     * Sums the per-district ceilings; for C3 this ranges from 4 to 144 (twelve districts of
     * twelve).
     */
    public int maximumPlannedBuildings() {
        return districts.stream().mapToInt(District::maximumBuildings).sum();
    }

    /**
     * The constructor guarantees exactly one MAIN district, so orElseThrow cannot fire on a
     * constructed instance.
     */
    public District mainDistrict() {
        return districts.stream().filter(value -> value.role() == DistrictRole.MAIN).findFirst().orElseThrow();
    }

    /**
     * Cells shared by several connectors, such as a junction, appear once in the result, and the
     * returned set is unmodifiable.
     */
    public Set<GridPos> connectorRoadCells() {
        LinkedHashSet<GridPos> result = new LinkedHashSet<>();
        connectors.forEach(connector -> result.addAll(connector.orderedRoadCells()));
        return Set.copyOf(result);
    }

    /**
     * Sorting by id makes the stored order independent of the caller's order, which also fixes the
     * BFS start district.
     */
    private static List<District> canonicalDistricts(List<District> values) {
        Objects.requireNonNull(values, "city districts");
        return values.stream()
                .map(value -> Objects.requireNonNull(value, "city district"))
                .sorted(java.util.Comparator.comparing(District::id))
                .toList();
    }

    private static List<Connector> canonicalConnectors(List<Connector> values) {
        Objects.requireNonNull(values, "city district connectors");
        return values.stream()
                .map(value -> Objects.requireNonNull(value, "city district connector"))
                .sorted(java.util.Comparator.comparing(Connector::id))
                .toList();
    }

    private static List<ExpansionSocket> canonicalSockets(List<ExpansionSocket> values) {
        Objects.requireNonNull(values, "city expansion sockets");
        return values.stream()
                .map(value -> Objects.requireNonNull(value, "city expansion socket"))
                .sorted(java.util.Comparator.comparing(ExpansionSocket::id))
                .toList();
    }

    /**
     * Connectors are treated as undirected edges between districts.
     */
    private static void validateConnectivity(List<District> districts, List<Connector> connectors) {
        Set<String> ids = new HashSet<>();
        districts.forEach(district -> {
            if (!ids.add(district.id())) {
                throw new IllegalArgumentException("duplicate district id");
            }
        });
        // A single district must have zero connectors; with more districts, n districts need at
        // least n-1 connectors, so three districts with one connector fail early.
        if (districts.size() == 1 && !connectors.isEmpty()) {
            throw new IllegalArgumentException("single district cannot have inter-district connectors");
        }
        if (districts.size() > 1 && connectors.size() < districts.size() - 1) {
            throw new IllegalArgumentException("district connector graph is disconnected");
        }
        // Every district id gets an entry, including ones no connector touches, so the lookup
        // during traversal is never null.
        Map<String, Set<String>> adjacency = new HashMap<>();
        ids.forEach(id -> adjacency.put(id, new HashSet<>()));
        Set<String> connectorIds = new HashSet<>();
        for (Connector connector : connectors) {
            if (!connectorIds.add(connector.id())) {
                throw new IllegalArgumentException("duplicate district connector id");
            }
            // Self-loops and connectors naming unknown districts are rejected before they enter
            // the adjacency map.
            if (!ids.contains(connector.fromDistrictId())
                    || !ids.contains(connector.toDistrictId())
                    || connector.fromDistrictId().equals(connector.toDistrictId())) {
                throw new IllegalArgumentException("connector references invalid districts");
            }
            adjacency.get(connector.fromDistrictId()).add(connector.toDistrictId());
            adjacency.get(connector.toDistrictId()).add(connector.fromDistrictId());
        }
        // The list acts as a queue with a moving cursor. An id may be enqueued more than once, but
        // visited.add lets only its first visit expand neighbours.
        Set<String> visited = new HashSet<>();
        ArrayList<String> queue = new ArrayList<>();
        // The traversal starts at the alphabetically first district because the list was sorted in
        // the constructor.
        queue.add(districts.getFirst().id());
        for (int cursor = 0; cursor < queue.size(); cursor++) {
            String id = queue.get(cursor);
            if (visited.add(id)) {
                adjacency.get(id).stream().sorted().forEach(queue::add);
            }
        }
        // Any district not reached from the start means the connectors form more than one
        // component; for example, A–B plus a duplicate A–B edge leaves C unreached.
        if (visited.size() != districts.size()) {
            throw new IllegalArgumentException("district connector graph is disconnected");
        }
    }

    public enum DistrictRole { MAIN, SATELLITE }

    public record District(
            String id,
            DistrictRole role,
            Set<GridPos> roadCells,
            Set<GridPos> plotCells,
            int maximumBuildings) {

        /**
         * Cell sets are stored in canonical form, so two districts built from the same cells in
         * any order compare equal.
         */
        public District {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("district id is required");
            }
            Objects.requireNonNull(role, "district role");
            roadCells = canonicalCells(roadCells, "district road cells");
            plotCells = canonicalCells(plotCells, "district plot cells");
            if (maximumBuildings < 0) {
                throw new IllegalArgumentException("district building capacity cannot be negative");
            }
            // Capacity may exceed the plot count only when there are no plots at all; five
            // buildings on three plots throws.
            if (maximumBuildings > plotCells.size() && !plotCells.isEmpty()) {
                throw new IllegalArgumentException("district capacity exceeds its plots");
            }
        }

        /**
         * Matches only on the plot's cell, so any plot whose cell is in plotCells counts as owned.
         */
        public boolean ownsPlot(Plot plot) {
            return plotCells.contains(plot.cell());
        }
    }

    public record Connector(
            String id,
            String fromDistrictId,
            String toDistrictId,
            List<GridPos> orderedRoadCells,
            int maximumHeightDelta,
            BridgeRule bridgeRule) {

        public Connector {
            if (id == null || id.isBlank() || fromDistrictId == null || fromDistrictId.isBlank()
                    || toDistrictId == null || toDistrictId.isBlank()) {
                throw new IllegalArgumentException("connector identity is required");
            }
            Objects.requireNonNull(orderedRoadCells, "ordered connector road cells");
            // The path is copied, so later changes to the caller's list do not affect the
            // connector.
            orderedRoadCells = List.copyOf(orderedRoadCells);
            if (orderedRoadCells.size() < 2) {
                throw new IllegalArgumentException("connector requires at least two road cells");
            }
            // Each consecutive pair must be one grid step apart on x or z. (0,0)→(1,0) passes,
            // while a diagonal step (0,0)→(1,1) gives distance 2 and throws.
            for (int index = 1; index < orderedRoadCells.size(); index++) {
                GridPos left = orderedRoadCells.get(index - 1);
                GridPos right = orderedRoadCells.get(index);
                int distance = Math.abs(left.x() - right.x()) + Math.abs(left.z() - right.z());
                if (distance != 1) {
                    throw new IllegalArgumentException("connector road path is not contiguous");
                }
            }
            // Bounds are inclusive: 0 and 10 are accepted.
            if (maximumHeightDelta < 0 || maximumHeightDelta > MAXIMUM_DISTRICT_HEIGHT_DELTA) {
                throw new IllegalArgumentException("connector height delta is outside 0..10");
            }
            bridgeRule = Objects.requireNonNull(bridgeRule, "connector bridge rule");
        }

        public int horizontalRunBlocks(int gridCellSize) {
            if (gridCellSize <= 0) {
                throw new IllegalArgumentException("grid size must be positive");
            }
            // The run counts the steps between cells, not the cells themselves. Five cells on a
            // 16-block grid give 4 × 16 = 64 blocks, and multiplyExact throws ArithmeticException
            // on overflow.
            return Math.multiplyExact(orderedRoadCells.size() - 1, gridCellSize);
        }

        /** A height delta fits when it is within the connector's ceiling and the run covers delta * riseRunBlocks. */
        public boolean supportsHeightDelta(int delta, int gridCellSize, int riseRunBlocks) {
            // A negative delta or non-positive rise run is reported as unsupported rather than
            // thrown.
            if (delta < 0 || riseRunBlocks <= 0) {
                return false;
            }
            // Example: ceiling 10, five cells on a 16 grid (64 blocks), delta 4 with a rise run of
            // 10 needs 40 blocks, so the result is true. Delta 7 needs 70 and is false.
            return delta <= maximumHeightDelta
                    && horizontalRunBlocks(gridCellSize) >= Math.multiplyExact(delta, riseRunBlocks);
        }
    }

    /** Bounded bridge geometry and material rule for a connector. */
    public record BridgeRule(boolean enabled,
                             int minimumWaterSpan, int maximumWaterSpan, int maximumPierDepth,
                             int maximumBankHeightDifference,
                             int minimumPillarSpacing, int maximumPillarSpacing,
                             int maximumBridgesPerConnector,
                             String asphaltBlockId, String sidewalkBlockId, String railingBlockId,
                             List<String> structuralBlockIds, String visualReference) {
        /**
         * Every BridgeRule must carry exactly this reference value, so it cannot be replaced per
         * connector.
         */
        public static final String APPROVED_REFERENCE = "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c";

        public BridgeRule {
            // All ranges are inclusive. Water span is 1..32 with min ≤ max, pier depth 1..32, bank
            // height difference 0..2, pillar spacing 8..12 with min ≤ max, and 1..3 bridges per
            // connector. The enabled flag is not checked.
            if (minimumWaterSpan < 1 || maximumWaterSpan < minimumWaterSpan || maximumWaterSpan > 32
                    || maximumPierDepth < 1 || maximumPierDepth > 32
                    || maximumBankHeightDifference < 0 || maximumBankHeightDifference > 2
                    || minimumPillarSpacing < 8 || maximumPillarSpacing < minimumPillarSpacing || maximumPillarSpacing > 12
                    || maximumBridgesPerConnector < 1 || maximumBridgesPerConnector > 3) {
                throw new IllegalArgumentException("bridge geometry is outside its bounded contract");
            }
            asphaltBlockId = resourceId(asphaltBlockId, "bridge asphalt");
            sidewalkBlockId = resourceId(sidewalkBlockId, "bridge sidewalk");
            railingBlockId = resourceId(railingBlockId, "bridge railing");
            Objects.requireNonNull(structuralBlockIds, "bridge structural blocks");
            // Normalizing before distinct makes ids that differ only in case or surrounding spaces
            // collapse to one entry, while first-seen order is kept.
            structuralBlockIds = structuralBlockIds.stream()
                    .map(value -> resourceId(value, "bridge structural block"))
                    .distinct()
                    .toList();
            if (structuralBlockIds.isEmpty()) {
                throw new IllegalArgumentException("bridge needs structural blocks");
            }
            if (!APPROVED_REFERENCE.equals(visualReference)) {
                throw new IllegalArgumentException("bridge visual reference drifted");
            }
        }

        /**
         * Produces a rule that passes this constructor and the C3 material check: the versioned
         * deck pair, iron bars and four built-in structural blocks.
         */
        public static BridgeRule approved() {
            return new BridgeRule(true, 4, 32, 32, 2, 8, 12, 3, "b7_settlements:city_asphalt_v2", "b7_settlements:city_sidewalk_v2",
                            "minecraft:iron_bars", List.of("minecraft:stone_bricks", "minecraft:cracked_stone_bricks",
                                    "minecraft:mossy_stone_bricks", "minecraft:polished_andesite"), APPROVED_REFERENCE);
        }
    }

    /**
     * A reserved growth point on a district road cell, pointing outward.
     */
    public record ExpansionSocket(
            String id,
            ExpansionRole role,
            String districtId,
            GridPos roadCell,
            CardinalDirection outward,
            int reservedRadiusBlocks) {

        public ExpansionSocket {
            if (id == null || id.isBlank() || districtId == null || districtId.isBlank()) {
                throw new IllegalArgumentException("expansion socket identity is required");
            }
            Objects.requireNonNull(role, "expansion socket role");
            Objects.requireNonNull(roadCell, "expansion socket road cell");
            Objects.requireNonNull(outward, "expansion socket direction");
            // The radius is inclusive of both ends, so 48 and 512 are accepted.
            if (reservedRadiusBlocks < 48 || reservedRadiusBlocks > 512) {
                throw new IllegalArgumentException("expansion socket radius is outside 48..512");
            }
        }
    }

    /**
     * Classifies what an expansion socket is reserved for.
     */
    public enum ExpansionRole { NORMAL_DISTRICT, TIER_SIX_DISTRICT, LARGE_EXTERNAL_STRUCTURE }

    /**
     * Shared by District for road and plot cells. Each element must be non-null, and the TreeSet
     * requires GridPos to be comparable.
     */
    private static Set<GridPos> canonicalCells(Set<GridPos> values, String label) {
        Objects.requireNonNull(values, label);
        TreeSet<GridPos> ordered = new TreeSet<>();
        // Null elements throw with the given label instead of being dropped.
        values.forEach(value -> ordered.add(Objects.requireNonNull(value, label)));
        return Set.copyOf(ordered);
    }

    /**
     * Returns the trimmed, lowercased id, so callers store the normalized form. " Stone:Bricks "
     * becomes "stone:bricks".
     */
    private static String resourceId(String value, String label) {
        // A null id is not rejected with a NullPointerException; it goes on to fail the pattern
        // check below.
        String normalized = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " needs a canonical registry id");
        }
        return normalized;
    }
}
