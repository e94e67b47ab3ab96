/*
 * Builds, for each macro zone in progression order, a 256-block settlement-site grid and a
 * 16-block routing view from analytical terrain samples, and answers the exact terrain, water and
 * protection checks made through those views. createWithDiagnostics scans the audit disk, scores
 * suitable in-zone cells and fails when the largest 4-connected group is below the schedule
 * minimum. The views share the sample caches, one WaterSafetyCache, one seal cache and one
 * MutableDiagnostics, while each keeps its own rejected nodes and edges, revision counter and
 * union-find component authority. BuildResult holds the same shared state and freezes the counters
 * when fleet routing finishes.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.v3.poi.ForeignStructureProtectionIndex;
import de.quavero.settlements.runtime.worldgen.v3.water.WaterComponentClassifier;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongComparator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Builds the 256-block regional grid and the 16-block routing views from generator-native terrain samples,
 * with exact terrain, water and protection checks for route seals and local envelopes.
 */
public final class GeneratorNativeRegionalGridFactory {
    /**
     * Spacing of the coarse settlement lattice. It is used for the scan in createWithDiagnostics,
     * for the origin alignment, for the four relief neighbours in localRelief and for the
     * adjacency test in largestConnectedComponentSize, so changing it changes all four together.
     */
    public static final int GRID_STEP_BLOCKS = 256;
    /**
     * Interior spacing of every clearance stencil. A stencil probes the disk on this lattice and
     * then adds exact boundary points, so a smaller value gives more probes per candidate cell and
     * more layout samples.
     */
    private static final int CLEARANCE_PROBE_STEP_BLOCKS = 128;
    /**
     * Lattice used by rejectClassWaterFreeEnvelope: every X that is a multiple of 64 is checked on
     * each row, and every row whose Z is a multiple of 64 is checked at every column.
     */
    private static final int WATER_REJECT_DETECTION_LATTICE_BLOCKS = 64;
    private static final int MAXIMUM_REGIONAL_ROAD_WIDTH_BLOCKS = 8;
    private static final int REGIONAL_ROAD_SHOULDER_BLOCKS_PER_SIDE = 1;
    /**
     * Worked values: the minimum is -floorDiv(8 + 2, 2) = -5 and the maximum is -5 + 8 + 2 - 1 =
     * 4. The corridor therefore covers lateral offsets -5..4, ten columns: eight road columns plus
     * one shoulder on each side, with the extra column on the negative side of the centre line.
     * Both firstProtectedRouteSegment and certifiesDryRoute walk this same band.
     */
    private static final int SEALED_ROUTE_MINIMUM_LATERAL_OFFSET =
            -Math.floorDiv(MAXIMUM_REGIONAL_ROAD_WIDTH_BLOCKS + 2, 2);
    private static final int SEALED_ROUTE_MAXIMUM_LATERAL_OFFSET =
            SEALED_ROUTE_MINIMUM_LATERAL_OFFSET
                    + MAXIMUM_REGIONAL_ROAD_WIDTH_BLOCKS
                    + REGIONAL_ROAD_SHOULDER_BLOCKS_PER_SIDE * 2
                    - 1;
    /**
     * Upper bounds for the access-ordered caches built by boundedCache; going past a bound evicts
     * the least recently used entry and bumps the matching eviction counter in MutableDiagnostics.
     */
    private static final int MAXIMUM_CACHED_HYDROLOGY_TILES = 262_144;
    private static final int MAXIMUM_CACHED_COMPONENT_COLUMNS = 64 * 1024;
    static final int MAXIMUM_CACHED_LOCAL_ENVELOPE_SEALS = 4_096;
    /**
     * 4,096 × 16 = 65,536 stored preflight results across all envelopes. This cap is not an
     * eviction bound: once the count is reached, exactLocalEnvelopeSurfacePreflight keeps
     * computing results but stores no more.
     */
    private static final int MAXIMUM_CACHED_LOCAL_SURFACE_PREFLIGHTS = MAXIMUM_CACHED_LOCAL_ENVELOPE_SEALS * 16;
    private static final int MAXIMUM_CACHED_LOCAL_PLACEMENT_UNARY_RESULTS = 65_536;

    /**
     * Each clearance is the role's envelope radius plus 384 blocks (see clearanceFor), so the
     * values depend only on LocationRole and are fixed at class initialisation.
     */
    private static final int CAPITAL_CLEARANCE_BLOCKS =
            clearanceFor(RegionalSettlementPlan.LocationRole.CAPITAL);
    private static final int TRADER_CLEARANCE_BLOCKS =
            clearanceFor(RegionalSettlementPlan.LocationRole.TRADER_TOWN);
    private static final int SMALL_TOWN_CLEARANCE_BLOCKS =
            clearanceFor(RegionalSettlementPlan.LocationRole.SMALL_TOWN);
    private static final int VILLAGE_CLEARANCE_BLOCKS =
            clearanceFor(RegionalSettlementPlan.LocationRole.VILLAGE);
    private static final int HAMLET_CLEARANCE_BLOCKS =
            clearanceFor(RegionalSettlementPlan.LocationRole.HAMLET);
    /**
     * provenInlandClearance tries these levels in this order, capital first, and keeps the first
     * one whose stencil passes, so a cell is credited with the first level listed here that it can
     * hold.
     */
    private static final int[] CLEARANCE_LEVELS_DESCENDING = {
            CAPITAL_CLEARANCE_BLOCKS,
            TRADER_CLEARANCE_BLOCKS,
            SMALL_TOWN_CLEARANCE_BLOCKS,
            VILLAGE_CLEARANCE_BLOCKS,
            HAMLET_CLEARANCE_BLOCKS
    };
    /**
     * Stencils are built once per level. Map.of rejects duplicate keys, so if two roles ever
     * produced the same clearance, class initialisation would fail with IllegalArgumentException.
     * clearanceProven builds a stencil on demand for any radius not found here.
     */
    private static final Map<Integer, List<RegionalSettlementPlan.Point>> CLEARANCE_STENCILS = Map.of(
            CAPITAL_CLEARANCE_BLOCKS, clearanceStencilOffsets(CAPITAL_CLEARANCE_BLOCKS),
            TRADER_CLEARANCE_BLOCKS, clearanceStencilOffsets(TRADER_CLEARANCE_BLOCKS),
            SMALL_TOWN_CLEARANCE_BLOCKS, clearanceStencilOffsets(SMALL_TOWN_CLEARANCE_BLOCKS),
            VILLAGE_CLEARANCE_BLOCKS, clearanceStencilOffsets(VILLAGE_CLEARANCE_BLOCKS),
            HAMLET_CLEARANCE_BLOCKS, clearanceStencilOffsets(HAMLET_CLEARANCE_BLOCKS));

    /**
     * Only static entry points; the nested types carry all the state.
     */
    private GeneratorNativeRegionalGridFactory() {
    }

    /**
     * Returns the clearance stencil for one radius.
     *
     * <p>The stencil holds every 128-block lattice offset inside the disk plus the disk boundary on each
     * lattice axis and at the full radius, sorted by squared distance, then x, then z.</p>
     */
    public static List<RegionalSettlementPlan.Point> clearanceStencilOffsets(int radiusBlocks) {
        // Radii outside 1..4096 are refused before any lattice is built; every value used in this
        // class comes from clearanceFor.
        if (radiusBlocks < 1 || radiusBlocks > 4096) {
            throw new IllegalArgumentException("clearance radius must be in [1,4096]");
        }
        long radiusSquared = (long) radiusBlocks * radiusBlocks;
        HashSet<RegionalSettlementPlan.Point> offsets = new HashSet<>();
        // The largest multiple of 128 not above the radius. For a radius of 300 it is 256, so the
        // lattice runs -256..256 in steps of 128, five values per axis. (256,128) is kept because
        // 65,536 + 16,384 = 81,920 ≤ 90,000, while (256,256) is dropped at 131,072.
        int centeredExtent = Math.floorDiv(radiusBlocks, CLEARANCE_PROBE_STEP_BLOCKS)
                * CLEARANCE_PROBE_STEP_BLOCKS;
        for (int dx = -centeredExtent; dx <= centeredExtent; dx += CLEARANCE_PROBE_STEP_BLOCKS) {
            for (int dz = -centeredExtent; dz <= centeredExtent; dz += CLEARANCE_PROBE_STEP_BLOCKS) {
                if ((long) dx * dx + (long) dz * dz <= radiusSquared) {
                    offsets.add(new RegionalSettlementPlan.Point(dx, dz));
                }
            }
        }
        // Boundary probes: for ±radius and for each lattice value, integerFloorSqrt finds the
        // furthest whole-block offset on the other axis that stays inside the disk. With radius
        // 300 and axis 128 this gives floor(sqrt(90,000 - 16,384)) = 271, adding (128,±271) and
        // (±271,128). At axis ±300 the boundary is 0, so (300,0) and its mirror images appear
        // twice and the HashSet collapses them.
        ArrayList<Integer> boundaryAxes = new ArrayList<>();
        boundaryAxes.add(-radiusBlocks);
        for (int offset = -centeredExtent; offset <= centeredExtent;
                offset += CLEARANCE_PROBE_STEP_BLOCKS) {
            boundaryAxes.add(offset);
        }
        boundaryAxes.add(radiusBlocks);
        for (int axis : boundaryAxes) {
            int boundary = integerFloorSqrt(radiusSquared - (long) axis * axis);
            offsets.add(new RegionalSettlementPlan.Point(axis, -boundary));
            offsets.add(new RegionalSettlementPlan.Point(axis, boundary));
            offsets.add(new RegionalSettlementPlan.Point(-boundary, axis));
            offsets.add(new RegionalSettlementPlan.Point(boundary, axis));
        }
        // HashSet iteration order is unspecified, so the sort makes the stencil deterministic:
        // nearest first by squared distance, then x, then z. The centre (0,0) always comes first,
        // and clearanceProven, which stops at the first failing probe, tests near probes before
        // far ones.
        ArrayList<RegionalSettlementPlan.Point> ordered = new ArrayList<>(offsets);
        ordered.sort(Comparator
                .comparingLong((RegionalSettlementPlan.Point point) -> (long) point.x() * point.x()
                        + (long) point.z() * point.z())
                .thenComparingInt(RegionalSettlementPlan.Point::x)
                .thenComparingInt(RegionalSettlementPlan.Point::z));
        return List.copyOf(ordered);
    }

    /**
     * Convenience entry point that keeps only the zone grids and uses an empty foreign protection
     * index.
     */
    public static List<DynamicRegionalPlanner.ZoneGrid> create(
            WorldBlueprintV3 preliminary,
            TerrainOracle terrain) {
        return createWithDiagnostics(preliminary, terrain).zoneGrids();
    }

    /**
     * Builds the grid with a foreign structure protection index.
     */
    public static List<DynamicRegionalPlanner.ZoneGrid> create(
            WorldBlueprintV3 preliminary,
            TerrainOracle terrain,
            ForeignStructureProtectionIndex foreignProtection) {
        return createWithDiagnostics(preliminary, terrain, foreignProtection).zoneGrids();
    }

    /**
     * Same build without foreign protection; no point or envelope is blocked.
     */
    public static BuildResult createWithDiagnostics(WorldBlueprintV3 preliminary, TerrainOracle terrain) {
        return createWithDiagnostics(preliminary, terrain, ForeignStructureProtectionIndex.empty());
    }

    public static BuildResult createWithDiagnostics(
            WorldBlueprintV3 preliminary,
            TerrainOracle terrain,
            ForeignStructureProtectionIndex foreignProtection) {
        // The build accepts only a planning-stage blueprint with generator version 8 and no
        // regional plans yet; anything else throws IllegalArgumentException before any terrain is
        // sampled.
        Objects.requireNonNull(preliminary, "preliminary C3 blueprint");
        Objects.requireNonNull(terrain, "generator-native analytical terrain");
        Objects.requireNonNull(foreignProtection, "foreign structure protection index");
        if (preliminary.stage() != WorldBlueprintV3.BlueprintStage.PLANNING
                || preliminary.versions().generatorVersion() != 8
                || !preliminary.regionalPlans().isEmpty()) {
            throw new IllegalArgumentException("generator-native grid requires an unexpanded current C3 blueprint");
        }
        ZoneTopologyV4 topology = preliminary.zoneTopology();
        // The lattice is anchored on multiples of 256 (an origin x of -10 aligns to -256), while
        // the disk test below measures distances from the unaligned topology origin.
        int originX = alignDown(topology.origin().x(), GRID_STEP_BLOCKS);
        int originZ = alignDown(topology.origin().z(), GRID_STEP_BLOCKS);
        int radius = topology.auditOuterRadiusBlocks();
        // layoutSamples is filled during the scan and handed to every routing view, so each column
        // is probed once for all zones. exactSamples starts empty and is filled only by route
        // seals, unary placement preflights and BuildResult.exactLocationSample.
        Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples = new Long2ObjectOpenHashMap<>();
        TopologySampleCache topologySamples = new TopologySampleCache(topology);
        MutableDiagnostics diagnostics = new MutableDiagnostics();
        WaterSafetyCache waterSafety = new WaterSafetyCache(terrain, diagnostics);
        // One seal cache for all zones; eviction is counted in the shared diagnostics.
        Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals = boundedCache(
                MAXIMUM_CACHED_LOCAL_ENVELOPE_SEALS,
                () -> diagnostics.localEnvelopeSealCacheEvictions++);
        ArrayList<DynamicRegionalPlanner.ZoneGrid> result = new ArrayList<>(MacroZone.values().length);
        ArrayList<RegionalGridRoutePlanner.RoutingGridView> routingGrids =
                new ArrayList<>(MacroZone.values().length);
        // Each zone rescans the whole square. The topology and layout caches make the repeated
        // passes cost lookups instead of new samples, and result and routingGrids are filled in
        // progression order, which BuildResult later verifies.
        for (MacroZone zone : MacroZone.progressionOrder()) {
            ArrayList<DynamicRegionalPlanner.UsableCell> cells = new ArrayList<>();
            for (int x = originX - radius; x <= originX + radius; x += GRID_STEP_BLOCKS) {
                for (int z = originZ - radius; z <= originZ + radius; z += GRID_STEP_BLOCKS) {
                    long dx = (long) x - topology.origin().x();
                    long dz = (long) z - topology.origin().z();
                    // The disk, zone and foreign-protection filters run before any terrain call,
                    // so layout samples are taken only for cells that can still be used.
                    if (dx * dx + dz * dz > (long) radius * radius
                            || topologySamples.sample(x, z) != zone
                            || foreignProtection.blocksPoint(x, z)) {
                        continue;
                    }
                    TerrainOracle.ColumnSample center = layoutSample(
                            layoutSamples, terrain, diagnostics, x, z);
                    if (!suitable(center)) {
                        continue;
                    }
                    // Clearance and relief probe columns around the cell; relief's four neighbours
                    // are sampled even when they lie outside the zone or the disk, and those
                    // samples are cached too.
                    int inlandClearance = provenInlandClearance(
                            topologySamples, terrain, layoutSamples, diagnostics,
                            zone, x, z);
                    int relief = localRelief(
                            terrain,
                            layoutSamples,
                            diagnostics,
                            x, z, center.surfaceY());
                    // Worked score: relief 4 gives 10,000 - 2,000 = 8,000, and a preferred
                    // settlement biome makes it 8,250. Relief 20 gives exactly 0, and relief 21
                    // with the bonus would be -250, clamped to 0. Cells with no score are still
                    // kept.
                    int score = Math.max(0, 10000 - relief * 500
                            + (center.preferredSettlementBiome() ? 250 : 0));
                    cells.add(new DynamicRegionalPlanner.UsableCell(
                            new RegionalSettlementPlan.Point(x, z),
                            center.surfaceY(),
                            inlandClearance,
                            score));
                }
            }
            // The preferred capital is the provisional city at this zone's progression index; it
            // is passed on unchanged, not checked against the usable cells.
            WorldBlueprintV3.Point provisional =
                    preliminary.cities().get(zone.progressionIndex()).center();
            RegionalSettlementPlan.Point preferredCapital = new RegionalSettlementPlan.Point(
                    provisional.x(),
                    provisional.z());
            // Throws GridBuildException with attempt 0 when the largest 4-connected group of
            // usable cells is below the schedule minimum; zones later in the progression are then
            // not built.
            requireMinimumConnected(zone, cells, FailureStage.COARSE_GRID, 0);
            result.add(new DynamicRegionalPlanner.ZoneGrid(
                    preliminary.worldSeed(),
                    zone,
                    GRID_STEP_BLOCKS,
                    cells,
                    preferredCapital));
            // Each view receives the shared caches, water authority, seal cache and diagnostics,
            // while owning its rejection sets, unary cache and component authority.
            routingGrids.add(new GeneratorNativeRoutingGridView(
                    topology,
                    topologySamples,
                    zone,
                    terrain,
                    layoutSamples,
                    exactSamples,
                    waterSafety,
                    foreignProtection,
                    localEnvelopeSeals,
                    diagnostics));
        }
        return new BuildResult(
                result,
                routingGrids,
                diagnostics,
                terrain,
                exactSamples,
                topology,
                topologySamples,
                waterSafety,
                foreignProtection,
                localEnvelopeSeals);
    }

    /** Largest clearance level whose whole stencil stays in the zone on suitable samples, or 0. */
    private static int provenInlandClearance(
            TopologySampleCache topologySamples,
            TerrainOracle terrain,
            Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> samples,
            MutableDiagnostics diagnostics,
            MacroZone zone,
            int centerX,
            int centerZ) {
        // A cell failing every level gets 0 and still stays usable; it simply proves no inland
        // clearance.
        for (int clearance : CLEARANCE_LEVELS_DESCENDING) {
            if (clearanceProven(topologySamples, terrain, samples, diagnostics, zone, centerX, centerZ, clearance)) {
                return clearance;
            }
        }
        return 0;
    }

    private static boolean clearanceProven(
            TopologySampleCache topologySamples,
            TerrainOracle terrain,
            Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> samples,
            MutableDiagnostics diagnostics,
            MacroZone zone,
            int centerX,
            int centerZ,
            int requiredClearanceBlocks) {
        List<RegionalSettlementPlan.Point> stencil = CLEARANCE_STENCILS.get(requiredClearanceBlocks);
        if (stencil == null) {
            stencil = clearanceStencilOffsets(requiredClearanceBlocks);
        }
        // Every stencil probe must lie in the same macro zone and be suitable on its layout
        // sample; the first failing probe ends the check. Probes are cached layout samples, so
        // neighbouring cells with overlapping stencils reuse them.
        for (RegionalSettlementPlan.Point offset : stencil) {
            int x = centerX + offset.x();
            int z = centerZ + offset.z();
            if (topologySamples.sample(x, z) != zone
                    || !suitable(layoutSample(samples, terrain, diagnostics, x, z))) {
                return false;
            }
        }
        return true;
    }

    /** Largest surface height difference to the four cardinal grid neighbours. */
    private static int localRelief(
            TerrainOracle terrain,
            Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> samples,
            MutableDiagnostics diagnostics,
            int centerX,
            int centerZ,
            int centerY) {
        // Worked relief: centre 64 with west 60, east 70, north 64 and south 63 gives max(4, 6, 0,
        // 1) = 6.
        int maximum = Math.abs(layoutSample(samples, terrain, diagnostics,
                centerX - GRID_STEP_BLOCKS, centerZ).surfaceY() - centerY);
        maximum = Math.max(maximum, Math.abs(layoutSample(samples, terrain, diagnostics,
                centerX + GRID_STEP_BLOCKS, centerZ).surfaceY() - centerY));
        maximum = Math.max(maximum, Math.abs(layoutSample(samples, terrain, diagnostics,
                centerX, centerZ - GRID_STEP_BLOCKS).surfaceY() - centerY));
        maximum = Math.max(maximum, Math.abs(layoutSample(samples, terrain, diagnostics,
                centerX, centerZ + GRID_STEP_BLOCKS).surfaceY() - centerY));
        return maximum;
    }

    private static TerrainOracle.ColumnSample layoutSample(
            Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> samples,
            TerrainOracle terrain,
            MutableDiagnostics diagnostics,
            int x,
            int z) {
        long key = pointKey(x, z);
        // Layout samples are cached in an unbounded map that all zones share, and the counter
        // moves only on a miss. Like exactSample, this locks the map across the terrain call.
        synchronized (samples) {
            // A column sampled once is served from the map for every zone and view; the oracle is
            // asked only on a miss.
            TerrainOracle.ColumnSample existing = samples.get(key);
            if (existing != null) {
                return existing;
            }
            // A null sample throws with the coordinates and nothing is cached for that key.
            TerrainOracle.ColumnSample created = Objects.requireNonNull(
                    terrain.layoutProbeSample(x, z),
                    "layoutProbeSample returned null at " + x + "," + z);
            diagnostics.layoutProbeSamples++;
            samples.put(key, created);
            return created;
        }
    }

    /**
     * Exact samples come from interiorSample, are kept separately from layout samples and are
     * counted as exactInteriorSamples, so the same column can have a layout and an exact answer
     * that differ. Lookup, sampling and storing all happen under the map's monitor, so concurrent
     * callers sample a column once.
     */
    private static TerrainOracle.ColumnSample exactSample(
            Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> samples,
            TerrainOracle terrain,
            MutableDiagnostics diagnostics,
            int x,
            int z) {
        synchronized (samples) {
            long key = pointKey(x, z);
            TerrainOracle.ColumnSample existing = samples.get(key);
            if (existing != null) {
                return existing;
            }
            TerrainOracle.ColumnSample created = Objects.requireNonNull(
                    terrain.interiorSample(x, z),
                    "interiorSample returned null at " + x + "," + z);
            diagnostics.exactInteriorSamples++;
            samples.put(key, created);
            return created;
        }
    }

    private static void requireMinimumConnected(
            MacroZone zone,
            List<DynamicRegionalPlanner.UsableCell> cells,
            FailureStage stage,
            int attempt) {
        // Only the largest 4-connected group counts, not the total number of cells, so many
        // scattered cells can still fail the build.
        int largest = largestConnectedComponentSize(cells);
        int minimumRequired = C3RegionalRoleSchedule.minimumTarget(5, zone);
        if (largest < minimumRequired) {
            throw new GridBuildException(
                    GridFailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES,
                    zone,
                    stage,
                    cells.size(),
                    largest,
                    minimumRequired,
                    attempt);
        }
    }

    /**
     * Breadth-first flood over cells 256 blocks apart. Neighbours that are not cells, or were
     * already counted, fail remaining.remove and are skipped, so each cell is counted once.
     * Example: cells (0,0), (256,0), (512,0) and (0,768) form groups of 3 and 1, giving 3; an
     * empty list gives 0.
     */
    private static int largestConnectedComponentSize(List<DynamicRegionalPlanner.UsableCell> cells) {
        HashSet<RegionalSettlementPlan.Point> remaining = new HashSet<>(cells.size());
        for (DynamicRegionalPlanner.UsableCell cell : cells) {
            remaining.add(cell.point());
        }
        int largest = 0;
        while (!remaining.isEmpty()) {
            RegionalSettlementPlan.Point start = remaining.iterator().next();
            ArrayDeque<RegionalSettlementPlan.Point> open = new ArrayDeque<>();
            open.add(start);
            int size = 0;
            while (!open.isEmpty()) {
                RegionalSettlementPlan.Point point = open.removeFirst();
                if (!remaining.remove(point)) {
                    continue;
                }
                size++;
                open.add(new RegionalSettlementPlan.Point(point.x() - GRID_STEP_BLOCKS, point.z()));
                open.add(new RegionalSettlementPlan.Point(point.x() + GRID_STEP_BLOCKS, point.z()));
                open.add(new RegionalSettlementPlan.Point(point.x(), point.z() - GRID_STEP_BLOCKS));
                open.add(new RegionalSettlementPlan.Point(point.x(), point.z() + GRID_STEP_BLOCKS));
            }
            largest = Math.max(largest, size);
        }
        return largest;
    }

    /**
     * Settlement-site test; it differs from routable only in also rejecting mountain biomes, so a
     * mountain column can carry a road but not a site.
     */
    private static boolean suitable(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && !sample.mountainBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    /**
     * Route-node test used by sampleSurfaceY, gatewayStubSurfaceY, the unary gateway check and
     * seal.
     */
    private static boolean routable(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    /**
     * x fills the high 32 bits and z the low 32 bits taken unsigned, so the XOR acts as OR.
     * Example: pointKey(1, -1) = 0x1_FFFF_FFFF, and keyX/keyZ recover 1 and -1 by arithmetic shift
     * and int cast. Raw long order differs from POINT_KEY_ORDER whenever z is negative.
     */
    private static long pointKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /** Access-ordered map that drops its eldest entry beyond the limit and reports each eviction. */
    private static <K, V> Map<K, V> boundedCache(int maximumEntries, Runnable evictionCounter) {
        // The map is access-ordered (third constructor argument true), so get moves an entry to
        // the tail and counts as a structural change; each caller reads it under a lock.
        // removeEldestEntry runs after each insertion and drops one eldest entry once size exceeds
        // the limit. Example with a limit of 2: put a, put b, get a, put c evicts b.
        if (maximumEntries < 1) {
            throw new IllegalArgumentException("bounded cache needs at least one entry");
        }
        Objects.requireNonNull(evictionCounter, "cache eviction counter");
        return new LinkedHashMap<K, V>(Math.min(maximumEntries, 4096), 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                boolean remove = size() > maximumEntries;
                if (remove) {
                    evictionCounter.run();
                }
                return remove;
            }
        };
    }

    /**
     * Floor alignment, correct for negatives: alignDown(-10, 256) = -256 and alignDown(300, 256) =
     * 256.
     */
    private static int alignDown(int value, int step) {
        return Math.floorDiv(value, step) * step;
    }

    /**
     * Ceiling alignment: alignUp(-10, 16) = 0, while an aligned value such as 32 is returned
     * unchanged. addExact throws ArithmeticException when the next multiple would overflow int.
     */
    private static int alignUp(int value, int step) {
        int down = alignDown(value, step);
        return down == value ? value : Math.addExact(down, step);
    }

    /** Number of 16-block routing nodes inside the audit disk. */
    private static int exactRoutingDomainNodeBound(ZoneTopologyV4 topology) {
        // Counts the 16-aligned nodes inside the audit disk column by column and becomes the
        // component authority's node bound. Example with origin (0,0) and radius 16: x = -16 and x
        // = 16 each allow only dz = 0, and x = 0 allows z = -16, 0 and 16, for 1 + 3 + 1 = 5.
        // Every step uses exact arithmetic, and toIntExact throws if the count exceeds int.
        int step = 16;
        int radius = topology.auditOuterRadiusBlocks();
        int originX = topology.origin().x();
        int originZ = topology.origin().z();
        int firstX = alignUp(Math.subtractExact(originX, radius), step);
        int lastX = alignDown(Math.addExact(originX, radius), step);
        long radiusSquared = Math.multiplyExact((long) radius, radius);
        long count = 0L;
        for (int x = firstX; x <= lastX; x = Math.addExact(x, step)) {
            long dx = (long) x - originX;
            // |dx| never exceeds the radius because x stays between the aligned disk edges, so the
            // argument of integerFloorSqrt is never negative.
            int maximumDz = integerFloorSqrt(Math.subtractExact(radiusSquared, Math.multiplyExact(dx, dx)));
            int firstZ = alignUp(Math.subtractExact(originZ, maximumDz), step);
            int lastZ = alignDown(Math.addExact(originZ, maximumDz), step);
            if (firstZ <= lastZ) {
                count = Math.addExact(count, Math.floorDiv((long) lastZ - firstZ, step) + 1L);
            }
        }
        return Math.toIntExact(count);
    }

    private static int clearanceFor(RegionalSettlementPlan.LocationRole role) {
        // Adds a fixed 384-block margin to the role's envelope radius.
        return role.envelopeRadiusBlocks() + 384;
    }

    /**
     * Floor square root of a non-negative long. Math.sqrt on a double can be off by one for large
     * inputs, so the two loops move the root until root² ≤ value < (root+1)². Example: 73,616
     * gives 271, since 271² = 73,441 and 272² = 73,984.
     */
    private static int integerFloorSqrt(long value) {
        int root = (int) Math.sqrt(value);
        while ((long) (root + 1) * (root + 1) <= value) {
            root++;
        }
        while ((long) root * root > value) {
            root--;
        }
        return root;
    }

    /** Caches macro-zone samples per column; a stored byte is the zone ordinal plus one, 0 means absent. */
    static final class TopologySampleCache {
        /**
         * Zone samples for every queried column, shared by the coarse scan and all routing views
         * of one build; the map only grows and is guarded by the instance monitor.
         */
        private final ZoneTopologyV4 topology;
        private final MacroZone[] zonesByOrdinal;
        private final Long2ByteOpenHashMap samples;

        TopologySampleCache(ZoneTopologyV4 topology) {
            this.topology = Objects.requireNonNull(topology, "cached zone topology");
            this.zonesByOrdinal = MacroZone.values();
            this.samples = new Long2ByteOpenHashMap();
            // 0 marks an unsampled column because every stored value is ordinal + 1, so even zone
            // ordinal 0 is stored as 1.
            this.samples.defaultReturnValue((byte) 0);
        }

        /**
         * Example: a column in the zone with ordinal 2 is stored as byte 3; the next lookup maps 3
         * - 1 = 2 back through zonesByOrdinal without asking the topology.
         */
        synchronized MacroZone sample(int blockX, int blockZ) {
            long key = pointKey(blockX, blockZ);
            byte encoded = samples.get(key);
            if (encoded != 0) {
                return zonesByOrdinal[Byte.toUnsignedInt(encoded) - 1];
            }
            MacroZone sampled = topology.sample(blockX, blockZ);
            samples.put(key, (byte) (sampled.ordinal() + 1));
            return sampled;
        }

        synchronized int cachedSampleCount() {
            return samples.size();
        }
    }

    /**
     * One routing view per macro zone. Coarse questions (sample, sampleSurfaceY, allowsStep)
     * answer from cached layout samples filtered by zone, disk, foreign protection and earlier
     * seal rejections; seal and exactLocalPlacementUnaryPreflight then consult exact terrain and
     * hydrology. Each newly rejected reusable node or edge bumps routingAuthorityRevision and
     * drops the component authority's search state, so cached answers tied to an older revision
     * can be recognised.
     */
    private static final class GeneratorNativeRoutingGridView
            implements RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView,
            PrimitiveRoutingComponentAuthority,
            PlacementSupportSurfaceAuthority,
            GatewayStubSurfaceAuthority {
        private static final int ROUTING_GRID_STEP_BLOCKS = 16;

        private final ZoneTopologyV4 topology;
        private final TopologySampleCache topologySamples;
        private final MacroZone zone;
        private final TerrainOracle terrain;
        private final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples;
        private final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples;
        private final WaterSafetyCache waterSafety;
        private final ForeignStructureProtectionIndex foreignProtection;
        private final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals;
        private final Map<ExactLocalPlacementUnaryKey, ExactLocalPlacementUnaryResult>
                exactLocalPlacementUnaryResults;
        private final MutableDiagnostics diagnostics;
        /**
         * 16-aligned nodes whose exact sample failed in seal; entries are only added, and each
         * removes the node from routing and from gateway stubs.
         */
        private final LongOpenHashSet rejectedRoutingNodes = new LongOpenHashSet();
        /**
         * Reusable grid edges that failed the protection or water check in seal; allowsStep
         * refuses them in either direction because RouteSegmentKey orders its endpoints.
         */
        private final HashSet<RouteSegmentKey> rejectedRoutingSegments = new HashSet<>();
        private final CandidateRoutingComponentAuthority routingComponents;
        /**
         * Starts at 0 and grows by one per newly recorded rejection; unary results carry the
         * revision they were computed at.
         */
        private long routingAuthorityRevision;

        private GeneratorNativeRoutingGridView(
                ZoneTopologyV4 topology,
                TopologySampleCache topologySamples,
                MacroZone zone,
                TerrainOracle terrain,
                Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> layoutSamples,
                Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples,
                WaterSafetyCache waterSafety,
                ForeignStructureProtectionIndex foreignProtection,
                Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals,
                MutableDiagnostics diagnostics) {
            this.topology = Objects.requireNonNull(topology, "zone topology");
            this.topologySamples = Objects.requireNonNull(topologySamples, "zone topology sample cache");
            this.zone = Objects.requireNonNull(zone, "routing macro zone");
            this.terrain = Objects.requireNonNull(terrain, "generator-native terrain");
            this.layoutSamples = Objects.requireNonNull(layoutSamples, "layout sample cache");
            this.exactSamples = Objects.requireNonNull(exactSamples, "exact sample cache");
            this.waterSafety = Objects.requireNonNull(waterSafety, "water safety cache");
            this.foreignProtection = Objects.requireNonNull(
                    foreignProtection, "foreign structure protection index");
            this.localEnvelopeSeals = Objects.requireNonNull(
                    localEnvelopeSeals, "shared local-envelope seal cache");
            this.diagnostics = Objects.requireNonNull(diagnostics, "sampling diagnostics");
            // Per-view cache of unary preflight results; evictions are charged to this view's zone
            // in the physical exact audit.
            this.exactLocalPlacementUnaryResults = boundedCache(
                    MAXIMUM_CACHED_LOCAL_PLACEMENT_UNARY_RESULTS,
                    () -> this.diagnostics.recordPrimitiveExactUnaryCacheEviction(this.zone));
            // The component authority searches the whole 16-block disk (insideRoutingDomain),
            // bounded by the node count of that disk; zone and rejection filtering reach it
            // through this view's sampleSurfaceY and allowsStep.
            this.routingComponents = new CandidateRoutingComponentAuthority(
                    this,
                    this::insideRoutingDomain,
                    exactRoutingDomainNodeBound(topology));
        }

        @Override
        public int gridStepBlocks() {
            return ROUTING_GRID_STEP_BLOCKS;
        }

        @Override
        public long routingAuthorityRevision() {
            return routingAuthorityRevision;
        }

        @Override
        public DynamicRegionalPlanner.UsableCell sample(RegionalSettlementPlan.Point point) {
            // Coarse routing uses analytical layout samples; exact terrain is only checked in seal(route).
            Objects.requireNonNull(point, "regional routing point");
            // Long.MIN_VALUE cannot be an int surface height, so it serves as an unambiguous "not
            // routable" marker.
            long surfaceY = sampleSurfaceY(point.x(), point.z());
            if (surfaceY == Long.MIN_VALUE) {
                return null;
            }
            return new DynamicRegionalPlanner.UsableCell(
                    point, Math.toIntExact(surfaceY), 0, 0);
        }

        /**
         * Routable layout surface at a 16-aligned, unrejected, unprotected, in-disk, in-zone
         * point, or Long.MIN_VALUE otherwise.
         */
        @Override
        public long sampleSurfaceY(int blockX, int blockZ) {
            TerrainOracle.ColumnSample analytical = guardedLayoutSample(blockX, blockZ);
            return analytical == null || !routable(analytical) ? Long.MIN_VALUE : analytical.surfaceY();
        }

        @Override
        public long placementSupportSurfaceY(int blockX, int blockZ) {
            // Returns the layout surface even over water; the exact local envelope decides water.
            TerrainOracle.ColumnSample analytical = guardedLayoutSample(blockX, blockZ);
            return analytical == null ? Long.MIN_VALUE : analytical.surfaceY();
        }

        /**
         * Unlike sampleSurfaceY this does not require 16-block alignment, so gateway stubs may sit
         * off the routing grid, yet it still refuses rejected nodes and applies the routable test.
         */
        @Override
        public long gatewayStubSurfaceY(int blockX, int blockZ) {
            // Nodes already rejected by an exact route seal are not offered as gateway stubs.
            if (!rejectedRoutingNodes.isEmpty()
                    && rejectedRoutingNodes.contains(pointKey(blockX, blockZ))) {
                return Long.MIN_VALUE;
            }
            TerrainOracle.ColumnSample analytical = guardedPlacementSample(blockX, blockZ);
            return analytical == null || !routable(analytical) ? Long.MIN_VALUE : analytical.surfaceY();
        }

        /**
         * Takes no terrain sample at all: it reports 0 when the point passes the routing guard
         * (aligned, not rejected, unprotected, in disk, in zone) and Long.MIN_VALUE otherwise.
         */
        @Override
        public long placementSupportProbe(int blockX, int blockZ) {
            if (!guardedRoutingPoint(blockX, blockZ)) {
                return Long.MIN_VALUE;
            }
            return 0L;
        }

        private TerrainOracle.ColumnSample guardedLayoutSample(int blockX, int blockZ) {
            if (!guardedRoutingPoint(blockX, blockZ)) {
                return null;
            }
            return layoutSample(layoutSamples, terrain, diagnostics, blockX, blockZ);
        }

        private TerrainOracle.ColumnSample guardedPlacementSample(int blockX, int blockZ) {
            if (!guardedPlacementPoint(blockX, blockZ)) {
                return null;
            }
            return layoutSample(layoutSamples, terrain, diagnostics, blockX, blockZ);
        }

        /**
         * Alignment and rejection are checked before the placement guard, so coarseRoutingSamples
         * only counts points that pass every test.
         */
        private boolean guardedRoutingPoint(int blockX, int blockZ) {
            if (Math.floorMod(blockX, ROUTING_GRID_STEP_BLOCKS) != 0
                    || Math.floorMod(blockZ, ROUTING_GRID_STEP_BLOCKS) != 0) {
                return false;
            }
            if (!rejectedRoutingNodes.isEmpty()
                    && rejectedRoutingNodes.contains(pointKey(blockX, blockZ))) {
                return false;
            }
            return guardedPlacementPoint(blockX, blockZ);
        }

        private boolean guardedPlacementPoint(int blockX, int blockZ) {
            if (foreignProtection.blocksPoint(blockX, blockZ)) {
                return false;
            }
            long dx = (long) blockX - topology.origin().x();
            long dz = (long) blockZ - topology.origin().z();
            int radius = topology.auditOuterRadiusBlocks();
            // The per-axis bound short-circuits first, so dx and dz are squared only when both are
            // at most the radius; dx can reach about 2^32, and its square alone would overflow a
            // long.
            if (Math.abs(dx) > radius || Math.abs(dz) > radius
                    || dx * dx + dz * dz > (long) radius * radius
                    || topologySamples.sample(blockX, blockZ) != zone) {
                return false;
            }
            diagnostics.coarseRoutingSamples++;
            return true;
        }

        /**
         * Domain for the component search: 16-aligned points in the disk, with no zone, protection
         * or rejection test, because the search learns those through sampleSurfaceY and
         * allowsStep.
         */
        private boolean insideRoutingDomain(int blockX, int blockZ) {
            if (Math.floorMod(blockX, ROUTING_GRID_STEP_BLOCKS) != 0
                    || Math.floorMod(blockZ, ROUTING_GRID_STEP_BLOCKS) != 0) {
                return false;
            }
            long dx = (long) blockX - topology.origin().x();
            long dz = (long) blockZ - topology.origin().z();
            int radius = topology.auditOuterRadiusBlocks();
            return Math.abs(dx) <= radius
                    && Math.abs(dz) <= radius
                    && dx * dx + dz * dz <= (long) radius * radius;
        }

        @Override
        public boolean allowsStep(RegionalSettlementPlan.Point from, RegionalSettlementPlan.Point to) {
            Objects.requireNonNull(from, "first regional route segment node");
            Objects.requireNonNull(to, "second regional route segment node");
            return allowsStep(from.x(), from.z(), to.x(), to.z());
        }

        /**
         * The two ends must differ and lie exactly 16 blocks apart by Manhattan distance,
         * otherwise IllegalArgumentException; e.g. (0,0)-(16,0) passes and (0,0)-(32,0) throws.
         * The key is built only when some edge has been rejected.
         */
        @Override
        public boolean allowsStep(int fromX, int fromZ, int toX, int toZ) {
            requireValidRouteSegment(fromX, fromZ, toX, toZ);
            return rejectedRoutingSegments.isEmpty()
                    || !rejectedRoutingSegments.contains(new RouteSegmentKey(
                    new RegionalSettlementPlan.Point(fromX, fromZ),
                    new RegionalSettlementPlan.Point(toX, toZ)));
        }

        @Override
        public RegionalGridRoutePlanner.CertifiedSiteComponents certifiedSiteComponents(
                List<DynamicRegionalPlanner.UsableCell> candidates,
                int maximumStepReliefBlocks,
                int completeScheduleProofSites) {
            // The component search hard-codes a 10-block step limit, so any other requested limit
            // is refused rather than answered with the wrong rule.
            if (maximumStepReliefBlocks != 10) {
                throw new IllegalArgumentException("production C3 routing components require the versioned relief limit");
            }
            return routingComponents.classify(candidates, completeScheduleProofSites);
        }

        @Override
        public RegionalGridRoutePlanner.CertifiedSiteComponents certifiedSiteComponents(
                long[] canonicalPointKeys,
                int maximumStepReliefBlocks,
                int completeScheduleProofSites) {
            if (maximumStepReliefBlocks != 10) {
                throw new IllegalArgumentException("production C3 routing components require the versioned relief limit");
            }
            return routingComponents.classify(canonicalPointKeys, completeScheduleProofSites);
        }

        @Override
        public PrimitiveRoutingComponentAuthority.TranslatedComponentProof certifiedSameComponentTranslations(
                long[] canonicalAnchorPointKeys,
                long[] canonicalRelativePointKeys,
                BitSet[] requestedAnchorIndexesBySignature,
                int maximumStepReliefBlocks) {
            if (maximumStepReliefBlocks != 10) {
                throw new IllegalArgumentException("production C3 routing components require the versioned relief limit");
            }
            return routingComponents.classifySameComponentTranslations(
                    canonicalAnchorPointKeys, canonicalRelativePointKeys, requestedAnchorIndexesBySignature);
        }

        /**
         * Discards all union-find and search state; the next classify call rebuilds it from its
         * own seeds.
         */
        @Override
        public void releaseCertifiedSiteComponentWorkspace() {
            routingComponents.invalidate();
        }

        /**
         * This view always offers the exact surface preflight, which is served by the shared
         * WaterSafetyCache.
         */
        @Override
        public boolean hasExactLocalEnvelopeSurfacePreflightAuthority() {
            return true;
        }

        @Override
        public LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
                LocalPlaceEnvelope envelope,
                int anchorX,
                int anchorZ) {
            return waterSafety.exactLocalEnvelopeSurfacePreflight(envelope, anchorX, anchorZ);
        }

        @Override
        public boolean hasExactLocalPlacementUnaryPreflightAuthority() {
            return true;
        }

        /**
         * Checks run in a fixed order, each ending the request on failure: exact anchor
         * suitability, surface preflight of the envelope, routability of the gateway and its
         * outward port plus their step, then the full cached envelope seal. Every outcome,
         * accepted or rejected, is stored under the request key together with the current routing
         * revision.
         */
        @Override
        public synchronized ExactLocalPlacementUnaryResult exactLocalPlacementUnaryPreflight(
                MacroZone requestedZone,
                int ordinal,
                LocalLayoutEvidence layout,
                LocalPlaceEnvelope envelope,
                LocalPlaceGateway gateway,
                RegionalSettlementPlan.Point anchor) {
            Objects.requireNonNull(requestedZone, "exact unary macro zone");
            Objects.requireNonNull(layout, "exact unary layout evidence");
            Objects.requireNonNull(envelope, "exact unary local envelope");
            Objects.requireNonNull(gateway, "exact unary gateway");
            Objects.requireNonNull(anchor, "exact unary anchor");
            if (requestedZone != zone) {
                throw new IllegalArgumentException("exact unary request belongs to another routing macro zone");
            }
            // The key constructor throws IllegalArgumentException when the envelope hash differs
            // from the layout's envelope hash; that exception is not caught below.
            String envelopeHash = envelope.canonicalHash();
            ExactLocalPlacementUnaryKey key = new ExactLocalPlacementUnaryKey(
                    requestedZone, ordinal, layout, envelopeHash, gateway, anchor);
            ExactLocalPlacementUnaryResult cached = exactLocalPlacementUnaryResults.get(key);
            if (cached != null) {
                diagnostics.recordPrimitiveExactUnaryCacheHit(zone);
                // Only accepted results are rechecked after a revision change; rejected ones come
                // back as stored. Example: an acceptance from revision 2 requested at revision 3
                // is restamped to 3 if the gateway and port still sample routable and their step
                // is still allowed, and otherwise replaced by a GATEWAY rejection stamped 3.
                if (cached.accepted() && cached.routingAuthorityRevision() != routingAuthorityRevision) {
                    ExactLocalPlacementUnaryResult current = cached.gatewayStillAuthorized(this)
                            ? cached.withRoutingAuthorityRevision(routingAuthorityRevision)
                            : cached.gatewayRejectedAtRevision(routingAuthorityRevision);
                    exactLocalPlacementUnaryResults.put(key, current);
                    return current;
                }
                return cached;
            }
            diagnostics.recordPrimitiveExactUnaryCacheMiss(zone);
            ExactLocalPlacementUnaryResult result;
            try {
                // The anchor must pass the settlement suitability test on its exact sample, so a
                // mountain-biome anchor fails here even if its layout sample looked fine.
                TerrainOracle.ColumnSample anchorSample = exactSample(
                        exactSamples, terrain, diagnostics, anchor.x(), anchor.z());
                if (!suitable(anchorSample)) {
                    result = ExactLocalPlacementUnaryResult.rejected(
                            requestedZone, ordinal, layout.templateHash(), anchor,
                            DynamicRegionalPlanner.ExactPlacementFailureStage.EXACT_LOCATION,
                            DynamicRegionalPlanner.ExactPlacementFailureReason.EXACT_LOCATION_UNSUITABLE,
                            "EXACT_LOCATION_UNSUITABLE:ordinal=" + ordinal,
                            routingAuthorityRevision);
                } else {
                    // Cheap flag check over the envelope's row spans before the gateway is looked
                    // at; its failure type becomes the rejection reason.
                    LocalSurfacePreflight surfacePreflight = waterSafety.exactLocalEnvelopeSurfacePreflight(
                            envelope, anchor.x(), anchor.z());
                    if (!surfacePreflight.clear()) {
                        result = ExactLocalPlacementUnaryResult.rejected(
                                requestedZone, ordinal, layout.templateHash(), anchor,
                                DynamicRegionalPlanner.ExactPlacementFailureStage.SURFACE_PREFLIGHT,
                                DynamicRegionalPlanner.ExactPlacementFailureReason.fromSealFailure(
                                        surfacePreflight.sealFailure()),
                                surfacePreflight.sealFailure().name() + ":ordinal=" + ordinal,
                                routingAuthorityRevision);
                    } else {
                        // Worked position: anchor (1000, -200) with relative (8, 24) gives gateway
                        // (1008, -176); outward step (0, -1) gives port (1008, -192). Both must be
                        // 16-aligned for sample to return a cell.
                        RegionalSettlementPlan.Point relative = gateway.relativePoint();
                        RegionalSettlementPlan.Point gatewayPoint =
                                new RegionalSettlementPlan.Point(
                                        Math.addExact(anchor.x(), relative.x()),
                                        Math.addExact(anchor.z(), relative.z()));
                        // The coarse routing view is asked first and an exact sample is taken only
                        // when it routes, so points the view already refuses cost no exact
                        // samples.
                        DynamicRegionalPlanner.UsableCell routedGateway = sample(gatewayPoint);
                        TerrainOracle.ColumnSample gatewaySample = routedGateway == null
                                ? null
                                : exactSample(exactSamples, terrain, diagnostics,
                                gatewayPoint.x(), gatewayPoint.z());
                        LocalPlaceGateway.Outward outward = gateway.outward();
                        RegionalSettlementPlan.Point outwardPort = new RegionalSettlementPlan.Point(
                                Math.addExact(gatewayPoint.x(),
                                        Math.multiplyExact(outward.stepX(), ROUTING_GRID_STEP_BLOCKS)),
                                Math.addExact(gatewayPoint.z(),
                                        Math.multiplyExact(outward.stepZ(), ROUTING_GRID_STEP_BLOCKS)));
                        DynamicRegionalPlanner.UsableCell routedPort = sample(outwardPort);
                        TerrainOracle.ColumnSample portSample = routedPort == null
                                ? null
                                : exactSample(exactSamples, terrain, diagnostics,
                                outwardPort.x(), outwardPort.z());
                        // A port that is not 16 blocks from the gateway by Manhattan distance
                        // makes allowsStep throw IllegalArgumentException, which this method does
                        // not catch.
                        if (gatewaySample == null || !routable(gatewaySample)
                                || portSample == null || !routable(portSample)
                                || !allowsStep(gatewayPoint, outwardPort)) {
                            result = ExactLocalPlacementUnaryResult.rejected(
                                    requestedZone, ordinal, layout.templateHash(), anchor,
                                    DynamicRegionalPlanner.ExactPlacementFailureStage.GATEWAY,
                                    DynamicRegionalPlanner.ExactPlacementFailureReason
                                            .GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                                    "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal,
                                    routingAuthorityRevision);
                        } else {
                            // The final seal goes through the shared seal cache and also checks
                            // foreign protection and macro-zone membership of every envelope
                            // column.
                            LocalEnvelopeSealResult seal = sealLocalEnvelopeExact(
                                    requestedZone, layout, envelope, anchor, topology,
                                    waterSafety, foreignProtection, localEnvelopeSeals, diagnostics);
                            if (!seal.certified()) {
                                result = ExactLocalPlacementUnaryResult.rejected(
                                        requestedZone, ordinal, layout.templateHash(), anchor,
                                        DynamicRegionalPlanner.ExactPlacementFailureStage.FINAL_ENVELOPE,
                                        DynamicRegionalPlanner.ExactPlacementFailureReason.fromSealFailure(
                                                seal.failure()),
                                        seal.failure().name() + ":ordinal=" + ordinal,
                                        routingAuthorityRevision);
                            } else {
                                result = ExactLocalPlacementUnaryResult.accepted(
                                        requestedZone, ordinal, layout.templateHash(), anchor,
                                        anchorSample, gatewayPoint, gatewaySample,
                                        outwardPort, portSample, seal.certificate(),
                                        routingAuthorityRevision);
                            }
                        }
                    }
                }
            } catch (ArithmeticException invalidWorldCoordinate) {
                result = ExactLocalPlacementUnaryResult.rejected(
                        requestedZone, ordinal, layout.templateHash(), anchor,
                        DynamicRegionalPlanner.ExactPlacementFailureStage.WORLD_COORDINATE,
                        DynamicRegionalPlanner.ExactPlacementFailureReason.WORLD_COORDINATE_OVERFLOW,
                        "C3_GATEWAY_WORLD_COORDINATE_OVERFLOW:ordinal=" + ordinal,
                        routingAuthorityRevision);
            }
            // Stored even when rejected; the cache is access-ordered and bounded at 65,536 entries
            // per view.
            exactLocalPlacementUnaryResults.put(key, result);
            return result;
        }

        /**
         * Exact heights gathered in the first loop replace the route's coarse heights in an
         * accepted result. Only grid nodes and grid edges are remembered, so a failure at an
         * off-grid stub point rejects this route without changing routing authority.
         */
        @Override
        public RegionalGridRoutePlanner.RouteSeal seal(RegionalGridRoutePlanner.Route route) {
            // Checks exact terrain, off-grid step relief, foreign protection and corridor hydrology in that
            // order; a rejected reusable grid node or edge is remembered and advances the routing revision.
            Objects.requireNonNull(route, "coarse regional route");
            diagnostics.exactRouteSealAttempts++;
            ArrayList<Integer> exactSurfaceYs = new ArrayList<>(route.centerLine().size());
            for (RegionalSettlementPlan.Point point : route.centerLine()) {
                TerrainOracle.ColumnSample exact = exactSample(
                        exactSamples, terrain, diagnostics, point.x(), point.z());
                if (!routable(exact)) {
                    // Only a 16-aligned point is recorded, and authorityChanged is true only when
                    // the node was not already rejected, so the revision moves once per new node.
                    boolean authorityChanged = routingGridNode(point)
                            && rejectedRoutingNodes.add(pointKey(point.x(), point.z()));
                    if (authorityChanged) {
                        advanceRoutingAuthorityRevision();
                    }
                    diagnostics.rejectedRouteSeals++;
                    return RegionalGridRoutePlanner.RouteSeal.rejected(
                            route, List.of(point), "exact_terrain", authorityChanged);
                }
                exactSurfaceYs.add(exact.surfaceY());
            }
            for (int index = 1; index < route.centerLine().size(); index++) {
                RegionalSettlementPlan.Point first = route.centerLine().get(index - 1);
                RegionalSettlementPlan.Point second = route.centerLine().get(index);
                // Grid edges are skipped because the component search already limits their relief;
                // off-grid stub steps are checked here. Example: exact heights 70 and 82 on a stub
                // step differ by 12 > 10, rejected with authority unchanged.
                if (!reusableRoutingGridEdge(first, second)
                        && Math.abs((long) exactSurfaceYs.get(index)
                        - exactSurfaceYs.get(index - 1)) > 10L) {
                    diagnostics.rejectedRouteSeals++;
                    return RegionalGridRoutePlanner.RouteSeal.rejected(
                            route, List.of(first, second), "exact_gateway_stub_relief", false);
                }
            }
            // The corridor is the full ten-column band along every segment, not just the centre
            // line.
            RouteProtectionConflict protectedConflict = firstProtectedRouteSegment(
                    route.centerLine(), foreignProtection);
            if (protectedConflict != null) {
                boolean authorityChanged = reusableRoutingGridEdge(
                        protectedConflict.first(), protectedConflict.second())
                        && rejectedRoutingSegments.add(new RouteSegmentKey(
                        protectedConflict.first(), protectedConflict.second()));
                if (authorityChanged) {
                    advanceRoutingAuthorityRevision();
                }
                diagnostics.rejectedRouteSeals++;
                return RegionalGridRoutePlanner.RouteSeal.rejected(
                        route,
                        List.of(protectedConflict.first(), protectedConflict.second()),
                        "foreign_structure_protection",
                        authorityChanged);
            }
            // Same corridor as the protection check; any surface water, lava or ocean-biome column
            // rejects the segment that contains it.
            RouteWaterCertificate water = waterSafety.certifiesDryRoute(route.centerLine());
            if (!water.certified()) {
                boolean authorityChanged = reusableRoutingGridEdge(
                        water.firstRejectedNode(), water.secondRejectedNode())
                        && rejectedRoutingSegments.add(new RouteSegmentKey(
                                water.firstRejectedNode(), water.secondRejectedNode()));
                if (authorityChanged) {
                    advanceRoutingAuthorityRevision();
                }
                diagnostics.rejectedRouteSeals++;
                return RegionalGridRoutePlanner.RouteSeal.rejected(
                        route, water.rejectedNodes(), "surface_hydrology", authorityChanged);
            }
            RegionalGridRoutePlanner.Route exactRoute = new RegionalGridRoutePlanner.Route(
                    route.centerLine(),
                    exactSurfaceYs,
                    route.centerlineLengthBlocks(),
                    route.weightedCost(),
                    route.expansions());
            return RegionalGridRoutePlanner.RouteSeal.accepted(exactRoute);
        }

        /**
         * Invalidation comes first so the next component query rebuilds under the new revision;
         * incrementExact throws rather than wrap past Long.MAX_VALUE.
         */
        private void advanceRoutingAuthorityRevision() {
            routingComponents.invalidate();
            routingAuthorityRevision = Math.incrementExact(routingAuthorityRevision);
        }

        private static boolean routingGridNode(RegionalSettlementPlan.Point point) {
            return Math.floorMod(point.x(), ROUTING_GRID_STEP_BLOCKS) == 0
                    && Math.floorMod(point.z(), ROUTING_GRID_STEP_BLOCKS) == 0;
        }

        /**
         * True only for two 16-aligned points exactly 16 apart: (32,48)-(48,48) qualifies,
         * (32,48)-(40,48) does not.
         */
        private static boolean reusableRoutingGridEdge(
                RegionalSettlementPlan.Point first,
                RegionalSettlementPlan.Point second) {
            return routingGridNode(first)
                    && routingGridNode(second)
                    && Math.abs((long) first.x() - second.x())
                    + Math.abs((long) first.z() - second.z()) == ROUTING_GRID_STEP_BLOCKS;
        }
    }

    /**
     * Union-find connectivity over the 16-block routing grid for one candidate set.
     *
     * <p>Breadth-first layers grow from every routable candidate until enough candidates share one
     * component or the domain is exhausted. The state is kept while later requests only name existing
     * seeds and is rebuilt otherwise.</p>
     */
    static final class CandidateRoutingComponentAuthority {
        /**
         * Orders keys by signed x, then signed z. (0,-16) sorts before (0,16) here even though its
         * raw long key is the larger one, since its low word is 0xFFFF_FFF0.
         */
        private static final LongComparator POINT_KEY_ORDER =
                (first, second) -> {
                    int x = Integer.compare((int) (first >> 32), (int) (second >> 32));
                    return x != 0 ? x : Integer.compare((int) first, (int) second);
                };

        /**
         * The four 16-block cardinal neighbours, visited in this fixed order so that ownership of
         * new nodes is deterministic.
         */
        private static final int[] NEIGHBOUR_X = {-16, 0, 0, 16};
        private static final int[] NEIGHBOUR_Z = {0, -16, 16, 0};
        /**
         * Translation queries are limited to 480 relative signatures and 25,000,000 requested
         * anchor-signature pairs; larger requests throw IllegalStateException before any search.
         */
        private static final int MAXIMUM_TRANSLATED_SIGNATURES = 480;
        private static final long MAXIMUM_TRANSLATED_PAIRS = 25_000_000L;

        private final RegionalGridRoutePlanner.RoutingGridView view;
        private final RoutingDomain domain;
        private final int maximumRoutingNodes;

        /**
         * Seed state: seedKeys holds the canonical requested keys, seed i is its own union-find
         * parent at first, and routableSeeds marks which seeds started the search.
         */
        private long[] seedKeys = new long[0];
        private boolean[] routableSeeds = new boolean[0];
        private int[] parents = new int[0];
        private Long2IntOpenHashMap seedIndexes = newSeedIndexMap(0);
        /**
         * Every reached node maps to packedNode(owning seed, surface height); the frontier is the
         * current breadth-first layer, and exhausted becomes true once a layer produces no new
         * node.
         */
        private Long2LongOpenHashMap visitedNodes = new Long2LongOpenHashMap();
        private LongArrayList frontier = new LongArrayList();
        private boolean exhausted;

        CandidateRoutingComponentAuthority(
                RegionalGridRoutePlanner.RoutingGridView view,
                RoutingDomain domain,
                int maximumRoutingNodes) {
            this.view = Objects.requireNonNull(view, "generator-native routing view");
            this.domain = Objects.requireNonNull(domain, "bounded routing domain");
            if (view.gridStepBlocks() != GeneratorNativeRoutingGridView.ROUTING_GRID_STEP_BLOCKS) {
                throw new IllegalArgumentException("C3 component authority requires the 16-block routing grid");
            }
            if (maximumRoutingNodes < 1) {
                throw new IllegalArgumentException("routing component domain must be non-empty");
            }
            this.maximumRoutingNodes = maximumRoutingNodes;
            // -1 marks a key that is not a seed; newSeedIndexMap sets the same default whenever
            // the map is replaced.
            seedIndexes.defaultReturnValue(-1);
        }

        synchronized RegionalGridRoutePlanner.CertifiedSiteComponents classify(
                List<DynamicRegionalPlanner.UsableCell> candidates,
                int completeScheduleProofSites) {
            // A null list is treated as empty and then refused. The candidate count must not
            // exceed the disk node bound, and the proof target must be at least 7.
            candidates = candidates == null ? List.of() : candidates;
            if (candidates.isEmpty()) {
                throw new IllegalArgumentException("routing component proof requires candidate sites");
            }
            if (candidates.size() > maximumRoutingNodes) {
                throw new IllegalStateException(
                        "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                                + candidates.size() + ";bound=" + maximumRoutingNodes);
            }
            if (completeScheduleProofSites < 7) {
                throw new IllegalArgumentException("routing component proof target is below the C3 minimum schedule");
            }
            long[] requestedKeys = canonicalCandidateKeys(candidates);
            return classifyCanonical(requestedKeys, completeScheduleProofSites);
        }

        synchronized RegionalGridRoutePlanner.CertifiedSiteComponents classify(
                long[] canonicalPointKeys,
                int completeScheduleProofSites) {
            if (canonicalPointKeys == null || canonicalPointKeys.length == 0) {
                throw new IllegalArgumentException("routing component proof requires candidate sites");
            }
            if (canonicalPointKeys.length > maximumRoutingNodes) {
                throw new IllegalStateException(
                        "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                                + canonicalPointKeys.length + ";bound=" + maximumRoutingNodes);
            }
            if (completeScheduleProofSites < 7) {
                throw new IllegalArgumentException("routing component proof target is below the C3 minimum schedule");
            }
            // A private copy is checked for strictly increasing POINT_KEY_ORDER, which also
            // refuses duplicates, so callers cannot change seeds after the check.
            long[] requestedKeys = Arrays.copyOf(canonicalPointKeys, canonicalPointKeys.length);
            for (int index = 1; index < requestedKeys.length; index++) {
                if (POINT_KEY_ORDER.compare(requestedKeys[index - 1], requestedKeys[index]) >= 0) {
                    throw new IllegalArgumentException(
                            "primitive routing component candidates are not canonical");
                }
            }
            return classifyCanonical(requestedKeys, completeScheduleProofSites);
        }

        private RegionalGridRoutePlanner.CertifiedSiteComponents classifyCanonical(
                long[] requestedKeys,
                int completeScheduleProofSites) {
            // Existing state is reused when every requested key is already a seed, so a subset of
            // earlier candidates continues the same search; anything else resets it.
            if (!containsEverySeed(requestedKeys)) {
                reset(requestedKeys);
            }
            // Example: 12 candidates with a target of 9 need 9 in one component; 4 candidates with
            // a target of 7 need all 4 together.
            int proofSites = Math.min(completeScheduleProofSites, requestedKeys.length);
            // Growth stops as soon as one group is large enough, so the snapshot may not be
            // exhaustive; exhaustive() tells callers whether unmerged components are final.
            while (!exhausted && !hasCertifiedGroup(requestedKeys, proofSites)) {
                advanceOneLayer();
            }
            return snapshot(requestedKeys);
        }

        synchronized PrimitiveRoutingComponentAuthority.TranslatedComponentProof
                classifySameComponentTranslations(
                long[] canonicalAnchorPointKeys,
                long[] canonicalRelativePointKeys,
                BitSet[] requestedAnchorIndexesBySignature) {
            Objects.requireNonNull(canonicalAnchorPointKeys, "translated component anchors");
            Objects.requireNonNull(canonicalRelativePointKeys, "translated component signatures");
            Objects.requireNonNull(requestedAnchorIndexesBySignature, "translated component requests");
            // Anchors and signatures must be non-empty and there must be one request set per
            // signature.
            if (canonicalAnchorPointKeys.length == 0
                    || canonicalRelativePointKeys.length == 0
                    || canonicalRelativePointKeys.length != requestedAnchorIndexesBySignature.length) {
                throw new IllegalArgumentException("invalid translated component proof domain");
            }
            if (canonicalAnchorPointKeys.length > maximumRoutingNodes) {
                throw new IllegalStateException(
                        "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                                + canonicalAnchorPointKeys.length + ";bound=" + maximumRoutingNodes);
            }
            if (canonicalRelativePointKeys.length > MAXIMUM_TRANSLATED_SIGNATURES) {
                throw new IllegalStateException(
                        "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase=signatures;signatures="
                                + canonicalRelativePointKeys.length
                                + ";bound=" + MAXIMUM_TRANSLATED_SIGNATURES);
            }
            requireCanonicalKeys(canonicalAnchorPointKeys, "translated component anchors");
            requireCanonicalKeys(canonicalRelativePointKeys, "translated component signatures");
            long requestedPairs = 0L;
            for (int signature = 0; signature < canonicalRelativePointKeys.length; signature++) {
                BitSet requested = requestedAnchorIndexesBySignature[signature] == null
                        ? new BitSet()
                        : requestedAnchorIndexesBySignature[signature];
                // Any set bit at or beyond the anchor count names an anchor that does not exist.
                if (requested.nextSetBit(canonicalAnchorPointKeys.length) >= 0) {
                    throw new IllegalArgumentException("translated component request escaped its anchor domain");
                }
                // The pair total is summed with addExact and checked after each signature, so an
                // oversized request fails as soon as the running total passes 25,000,000.
                requestedPairs = Math.addExact(requestedPairs, requested.cardinality());
                if (requestedPairs > MAXIMUM_TRANSLATED_PAIRS) {
                    throw new IllegalStateException(
                            "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase=translations;pairs="
                                    + requestedPairs + ";bound=" + MAXIMUM_TRANSLATED_PAIRS);
                }
            }
            long[] anchors = Arrays.copyOf(canonicalAnchorPointKeys, canonicalAnchorPointKeys.length);
            long[] signatures = Arrays.copyOf(canonicalRelativePointKeys, canonicalRelativePointKeys.length);
            BitSet[] requests = new BitSet[signatures.length];
            for (int signature = 0; signature < signatures.length; signature++) {
                BitSet requested = requestedAnchorIndexesBySignature[signature];
                requests[signature] = requested == null ? new BitSet() : (BitSet) requested.clone();
            }
            // With no pairs requested, an all-false proof is returned without touching the search
            // state.
            if (requestedPairs == 0L) {
                return translatedSnapshot(anchors.length, signatures.length, new BitSet[signatures.length]);
            }
            // Unlike classify, this never resets: every anchor must already be a seed from an
            // earlier classify since the last invalidate, otherwise the state has drifted and
            // IllegalStateException is thrown.
            if (!containsEverySeed(anchors)) {
                throw new IllegalStateException(
                        "C3_FINE_ROUTE_COMPONENT_AUTHORITY_DRIFT:anchors=" + anchors.length);
            }
            BitSet requestedAnchors = new BitSet();
            for (BitSet requested : requests) {
                requestedAnchors.or(requested);
            }
            for (int anchor = requestedAnchors.nextSetBit(0); anchor >= 0;
                 anchor = requestedAnchors.nextSetBit(anchor + 1)) {
                // Every requested anchor must also have started the search; an anchor that never
                // became routable cannot answer any translation.
                int seedIndex = seedIndexes.get(anchors[anchor]);
                if (seedIndex < 0 || !routableSeeds[seedIndex]) {
                    throw new IllegalStateException(
                            "C3_FINE_ROUTE_COMPONENT_AUTHORITY_DRIFT:anchor=" + anchor);
                }
            }
            // If every requested pair is already joined, no further layers are explored.
            boolean alreadyCertified = everyRequestedTranslationCertified(anchors, signatures, requests);
            if (!alreadyCertified) {
                // Some requested pair is not yet proven connected; explore the whole domain so that a
                // negative answer is final.
                while (!exhausted) {
                    advanceOneLayer();
                }
            }
            // Each answer bit is set only for a requested pair whose two nodes were reached and
            // share a union-find root.
            BitSet[] sameComponents = new BitSet[signatures.length];
            for (int signature = 0; signature < signatures.length; signature++) {
                BitSet same = new BitSet(anchors.length);
                for (int anchor = requests[signature].nextSetBit(0); anchor >= 0;
                     anchor = requests[signature].nextSetBit(anchor + 1)) {
                    if (samePositiveComponent(anchors[anchor], signatures[signature])) {
                        same.set(anchor);
                    }
                }
                sameComponents[signature] = same;
            }
            return translatedSnapshot(anchors.length, signatures.length, sameComponents);
        }

        private boolean everyRequestedTranslationCertified(
                long[] anchors,
                long[] signatures,
                BitSet[] requests) {
            for (int signature = 0; signature < signatures.length; signature++) {
                for (int anchor = requests[signature].nextSetBit(0); anchor >= 0;
                     anchor = requests[signature].nextSetBit(anchor + 1)) {
                    if (!samePositiveComponent(anchors[anchor], signatures[signature])) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Example: anchor (32,48) with relative (16,-16) is tested against (48,32). The translated
         * node need not be a seed, only reached; a packed value of 0 means unreached, and both
         * owners must share a root.
         */
        private boolean samePositiveComponent(long anchorKey, long relativePointKey) {
            long translatedKey = pointKey(
                    Math.addExact(keyX(anchorKey), keyX(relativePointKey)),
                    Math.addExact(keyZ(anchorKey), keyZ(relativePointKey)));
            long anchorNode = visitedNodes.get(anchorKey);
            long translatedNode = visitedNodes.get(translatedKey);
            return anchorNode != 0L
                    && translatedNode != 0L
                    && find(packedOwner(anchorNode)) == find(packedOwner(translatedNode));
        }

        /**
         * The proof copies every BitSet, so later searches or unions cannot change an answer
         * already handed out; null entries become empty sets.
         */
        private static PrimitiveRoutingComponentAuthority.TranslatedComponentProof translatedSnapshot(
                int anchorCount,
                int signatureCount,
                BitSet[] sameComponents) {
            BitSet[] frozen = new BitSet[signatureCount];
            for (int signature = 0; signature < signatureCount; signature++) {
                BitSet values = sameComponents[signature];
                frozen[signature] = values == null ? new BitSet() : (BitSet) values.clone();
            }
            return new PrimitiveRoutingComponentAuthority.TranslatedComponentProof() {
                @Override
                public int anchorCount() {
                    return anchorCount;
                }

                @Override
                public int signatureCount() {
                    return signatureCount;
                }

                @Override
                public boolean samePositiveComponent(int signatureIndex, int anchorIndex) {
                    // Indexes outside the declared counts throw IllegalArgumentException instead
                    // of returning false.
                    if (signatureIndex < 0 || signatureIndex >= signatureCount
                            || anchorIndex < 0 || anchorIndex >= anchorCount) {
                        throw new IllegalArgumentException(
                                "translated component proof index is outside its domain");
                    }
                    return frozen[signatureIndex].get(anchorIndex);
                }
            };
        }

        /**
         * Strictly increasing order in POINT_KEY_ORDER, so duplicates fail as well.
         */
        private static void requireCanonicalKeys(long[] keys, String label) {
            for (int index = 1; index < keys.length; index++) {
                if (POINT_KEY_ORDER.compare(keys[index - 1], keys[index]) >= 0) {
                    throw new IllegalArgumentException(label + " are not canonical");
                }
            }
        }

        /**
         * The empty seed array makes containsEverySeed false, so the next classify resets, while a
         * translation query before then throws the drift error.
         */
        synchronized void invalidate() {
            seedKeys = new long[0];
            routableSeeds = new boolean[0];
            parents = new int[0];
            seedIndexes = newSeedIndexMap(0);
            visitedNodes = new Long2LongOpenHashMap();
            frontier = new LongArrayList();
            exhausted = false;
        }

        /**
         * Inspection hooks for the retained search size and seed count.
         */
        synchronized int retainedRoutingNodeCount() {
            return visitedNodes.size();
        }

        synchronized int retainedRoutingSeedCount() {
            return seedKeys.length;
        }

        /**
         * Returns the live frontier list itself; its identity changes on every layer and on every
         * reset.
         */
        synchronized Object frontierStorageIdentity() {
            return frontier;
        }

        /**
         * Null cells throw NullPointerException; after sorting, equal neighbouring keys mean a
         * duplicate point and throw IllegalArgumentException.
         */
        private static long[] canonicalCandidateKeys(List<DynamicRegionalPlanner.UsableCell> candidates) {
            LongArrayList keys = new LongArrayList(candidates.size());
            for (DynamicRegionalPlanner.UsableCell cell : candidates) {
                Objects.requireNonNull(cell, "routing component candidate");
                keys.add(pointKey(cell.point().x(), cell.point().z()));
            }
            keys.sort(POINT_KEY_ORDER);
            long[] result = keys.toLongArray();
            for (int index = 1; index < result.length; index++) {
                if (result[index - 1] == result[index]) {
                    throw new IllegalArgumentException("duplicate routing component candidate");
                }
            }
            return result;
        }

        private boolean containsEverySeed(long[] requestedKeys) {
            // An empty state never covers a request, so the first call after construction or
            // invalidate always resets.
            if (seedKeys.length == 0) {
                return false;
            }
            for (long key : requestedKeys) {
                if (seedIndexes.get(key) < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Seeds outside the domain or without a routable surface keep routableSeeds false and stay
         * unreached; they never join a component and get id 0 in snapshots.
         */
        private void reset(long[] requestedKeys) {
            if (requestedKeys.length > maximumRoutingNodes) {
                throw new IllegalStateException(
                        "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:candidates="
                                + requestedKeys.length + ";bound=" + maximumRoutingNodes);
            }
            seedKeys = Arrays.copyOf(requestedKeys, requestedKeys.length);
            routableSeeds = new boolean[seedKeys.length];
            parents = new int[seedKeys.length];
            seedIndexes = newSeedIndexMap(seedKeys.length);
            // Capacity is at least the seed count and otherwise the node bound capped at 16,384.
            int initialVisitedCapacity = Math.max(
                    seedKeys.length, Math.min(maximumRoutingNodes, 16_384));
            visitedNodes = new Long2LongOpenHashMap(initialVisitedCapacity);
            frontier = new LongArrayList(seedKeys.length);
            exhausted = false;
            for (int seedIndex = 0; seedIndex < seedKeys.length; seedIndex++) {
                long key = seedKeys[seedIndex];
                seedIndexes.put(key, seedIndex);
                parents[seedIndex] = seedIndex;
                int x = keyX(key);
                int z = keyZ(key);
                if (domain.contains(x, z)) {
                    long surfaceY = view.sampleSurfaceY(x, z);
                    if (surfaceY != Long.MIN_VALUE) {
                        routableSeeds[seedIndex] = true;
                        visitedNodes.put(key, packedNode(seedIndex, Math.toIntExact(surfaceY)));
                        frontier.add(key);
                    }
                }
            }
            // Sorting the first layer fixes the expansion order, and with it which seed owns each
            // node.
            frontier.sort(POINT_KEY_ORDER);
            // With no routable seed the search is finished at once and every snapshot reports id 0
            // everywhere.
            if (frontier.isEmpty()) {
                exhausted = true;
            }
        }

        private static Long2IntOpenHashMap newSeedIndexMap(int expected) {
            Long2IntOpenHashMap result = new Long2IntOpenHashMap(expected);
            result.defaultReturnValue(-1);
            return result;
        }

        /**
         * Expands each frontier node, in sorted order, into its four in-domain neighbours. An
         * unreached neighbour is claimed for the current owner when it samples routable, differs
         * by at most 10 blocks in height and the step is allowed. A neighbour already reached is
         * only united with the current owner when it passes the same height and step tests.
         */
        private void advanceOneLayer() {
            if (exhausted) {
                return;
            }
            LongArrayList next = new LongArrayList();
            for (int frontierIndex = 0; frontierIndex < frontier.size(); frontierIndex++) {
                long currentKey = frontier.getLong(frontierIndex);
                long currentPacked = visitedNodes.get(currentKey);
                int currentOwner = packedOwner(currentPacked);
                int currentY = packedSurfaceY(currentPacked);
                int currentX = keyX(currentKey);
                int currentZ = keyZ(currentKey);
                for (int direction = 0; direction < NEIGHBOUR_X.length; direction++) {
                    int neighbourX = Math.addExact(currentX, NEIGHBOUR_X[direction]);
                    int neighbourZ = Math.addExact(currentZ, NEIGHBOUR_Z[direction]);
                    if (!domain.contains(neighbourX, neighbourZ)) {
                        continue;
                    }
                    long neighbourKey = pointKey(neighbourX, neighbourZ);
                    long neighbourPacked = visitedNodes.get(neighbourKey);
                    if (neighbourPacked == 0L) {
                        long sampledY = view.sampleSurfaceY(neighbourX, neighbourZ);
                        // Example: from height 64 a neighbour at 74 is accepted and one at 75 is
                        // skipped, which keeps connectivity symmetric.
                        if (sampledY == Long.MIN_VALUE
                                || Math.abs(sampledY - currentY) > 10L
                                || !view.allowsStep(currentX, currentZ, neighbourX, neighbourZ)) {
                            continue;
                        }
                        neighbourPacked = packedNode(currentOwner, Math.toIntExact(sampledY));
                        // The bound is checked before inserting, so the search throws
                        // IllegalStateException instead of holding more nodes than the disk
                        // contains.
                        if (visitedNodes.size() >= maximumRoutingNodes) {
                            throw new IllegalStateException(
                                    "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:visited="
                                            + (visitedNodes.size() + 1L)
                                            + ";bound=" + maximumRoutingNodes);
                        }
                        visitedNodes.put(neighbourKey, neighbourPacked);
                        next.add(neighbourKey);
                    } else if (Math.abs((long) packedSurfaceY(neighbourPacked) - currentY) > 10L
                            || !view.allowsStep(currentX, currentZ, neighbourX, neighbourZ)) {
                        continue;
                    }
                    // For a freshly claimed node the owner equals currentOwner and union does
                    // nothing; for a node reached from another seed it merges the two seeds'
                    // components.
                    union(currentOwner, packedOwner(neighbourPacked));
                }
            }
            // The next layer is sorted for determinism, and an empty layer marks the search as
            // exhausted.
            next.sort(POINT_KEY_ORDER);
            frontier = next;
            exhausted = frontier.isEmpty();
        }

        /**
         * Counts requested routable seeds per union-find root and stops at the first root reaching
         * the target. Example with target 3: keys A, B, C, D with roots 0, 0, 2, 0 reach 3 at D.
         */
        private boolean hasCertifiedGroup(long[] requestedKeys, int requiredSites) {
            if (requestedKeys.length < requiredSites) {
                return false;
            }
            int[] counts = new int[seedKeys.length];
            for (long key : requestedKeys) {
                int seedIndex = seedIndexes.get(key);
                if (seedIndex < 0 || !routableSeeds[seedIndex]) {
                    continue;
                }
                if (++counts[find(seedIndex)] >= requiredSites) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Component ids are handed out as 1, 2, … in order of first appearance among the requested
         * keys; unrouted or unknown keys read 0 through the map's default. The exhaustive flag is
         * captured now, so later searching does not change this snapshot.
         */
        private RegionalGridRoutePlanner.CertifiedSiteComponents snapshot(long[] requestedKeys) {
            Long2IntOpenHashMap ids = new Long2IntOpenHashMap(requestedKeys.length);
            ids.defaultReturnValue(0);
            int[] idsByRoot = new int[seedKeys.length];
            int nextId = 1;
            for (long key : requestedKeys) {
                int seedIndex = seedIndexes.get(key);
                if (seedIndex < 0 || !routableSeeds[seedIndex]) {
                    continue;
                }
                int root = find(seedIndex);
                int id = idsByRoot[root];
                if (id == 0) {
                    id = nextId++;
                    idsByRoot[root] = id;
                }
                ids.put(key, id);
            }
            boolean complete = exhausted;
            return new RegionalGridRoutePlanner.CertifiedSiteComponents() {
                @Override
                public int componentId(int blockX, int blockZ) {
                    return ids.get(pointKey(blockX, blockZ));
                }

                @Override
                public boolean exhaustive() {
                    return complete;
                }
            };
        }

        /**
         * Two passes: find the root, then point every node on the path straight at it, shortening
         * later lookups.
         */
        private int find(int value) {
            int root = value;
            while (parents[root] != root) {
                root = parents[root];
            }
            while (parents[value] != value) {
                int next = parents[value];
                parents[value] = root;
                value = next;
            }
            return root;
        }

        /**
         * The smaller index becomes the root, e.g. union(5, 3) sets parents[5] = 3, so a
         * component's root is always its smallest seed index and results do not depend on merge
         * order.
         */
        private void union(int first, int second) {
            int firstRoot = find(first);
            int secondRoot = find(second);
            if (firstRoot == secondRoot) {
                return;
            }
            if (firstRoot < secondRoot) {
                parents[secondRoot] = firstRoot;
            } else {
                parents[firstRoot] = secondRoot;
            }
        }

        /**
         * Example: owner 0 with height -10 packs to high word 1 and low word 0xFFFF_FFF6. The high
         * word is always at least 1, so a packed node is never 0, the map's answer for an absent
         * key.
         */
        private static long packedNode(int owner, int surfaceY) {
            return (((long) Math.addExact(owner, 1)) << 32) | (surfaceY & 0xffff_ffffL);
        }

        /**
         * Undoes the +1 of packedNode.
         */
        private static int packedOwner(long packed) {
            return Math.subtractExact((int) (packed >>> 32), 1);
        }

        private static int packedSurfaceY(long packed) {
            return (int) packed;
        }

        /**
         * keyX and keyZ invert pointKey: arithmetic shift for x and int truncation for z.
         */
        private static int keyX(long key) {
            return (int) (key >> 32);
        }

        private static int keyZ(long key) {
            return (int) key;
        }
    }

    @FunctionalInterface
    interface RoutingDomain {
        /**
         * True when a point belongs to the area the component search may explore.
         */
        boolean contains(int blockX, int blockZ);
    }

    /**
     * Walks every block of each segment, both ends included, and the ten lateral offsets -5..4
     * across it, returning the first segment that touches protected ground. Example: segment
     * (0,0)-(16,0) checks x 0..16 with z offsets -5..4, 170 points; points where segments meet are
     * checked by both.
     */
    private static RouteProtectionConflict firstProtectedRouteSegment(
            List<RegionalSettlementPlan.Point> centerLine,
            ForeignStructureProtectionIndex foreignProtection) {
        for (int segment = 1; segment < centerLine.size(); segment++) {
            RegionalSettlementPlan.Point first = centerLine.get(segment - 1);
            RegionalSettlementPlan.Point second = centerLine.get(segment);
            int deltaX = second.x() - first.x();
            int deltaZ = second.z() - first.z();
            int length = Math.abs(deltaX) + Math.abs(deltaZ);
            // Zero-length or diagonal segments throw IllegalArgumentException; only axis-parallel
            // segments are walked.
            if (length <= 0 || deltaX != 0 && deltaZ != 0) {
                throw new IllegalArgumentException(
                        "foreign-protected route contains a non-cardinal segment");
            }
            int stepX = Integer.signum(deltaX);
            int stepZ = Integer.signum(deltaZ);
            for (int longitudinal = 0; longitudinal <= length; longitudinal++) {
                int centerX = first.x() + stepX * longitudinal;
                int centerZ = first.z() + stepZ * longitudinal;
                for (int lateral = SEALED_ROUTE_MINIMUM_LATERAL_OFFSET;
                     lateral <= SEALED_ROUTE_MAXIMUM_LATERAL_OFFSET;
                     lateral++) {
                    // Along x (stepZ = 0) the lateral offset moves z, and along z it moves x, so
                    // the band always runs across the segment.
                    int x = centerX + (stepZ == 0 ? 0 : lateral);
                    int z = centerZ + (stepX == 0 ? 0 : lateral);
                    if (foreignProtection.blocksPoint(x, z)) {
                        return new RouteProtectionConflict(first, second);
                    }
                }
            }
        }
        return null;
    }

    private record RouteProtectionConflict(
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second) {
    }

    /**
     * Result of the route corridor water check; a rejection names both endpoints of the failing segment.
     */
    record RouteWaterCertificate(
            boolean certified,
            RegionalSettlementPlan.Point firstRejectedNode,
            RegionalSettlementPlan.Point secondRejectedNode) {
        /**
         * Shared accepted certificate with no rejected nodes.
         */
        private static final RouteWaterCertificate CERTIFIED =
                new RouteWaterCertificate(true, null, null);

        RouteWaterCertificate {
            // An accepted certificate names no nodes; a rejected one names two distinct non-null
            // nodes, so rejectedNodes always returns zero or two points.
            if (certified && (firstRejectedNode != null || secondRejectedNode != null)
                    || !certified && (firstRejectedNode == null || secondRejectedNode == null
                    || firstRejectedNode.equals(secondRejectedNode))) {
                throw new IllegalArgumentException("invalid regional route water certificate");
            }
        }

        List<RegionalSettlementPlan.Point> rejectedNodes() {
            return certified ? List.of() : List.of(firstRejectedNode, secondRejectedNode);
        }

        private static RouteWaterCertificate rejected(
                RegionalSettlementPlan.Point first,
                RegionalSettlementPlan.Point second) {
            return new RouteWaterCertificate(
                    false,
                    Objects.requireNonNull(first, "first rejected route node"),
                    Objects.requireNonNull(second, "second rejected route node"));
        }
    }

    private record RouteSegmentKey(
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second) {
        /**
         * Endpoints are reordered by x then z, so both directions of an edge produce the same key.
         * The two points must differ and be exactly 16 blocks apart by Manhattan distance.
         */
        private RouteSegmentKey {
            Objects.requireNonNull(first, "first regional route segment node");
            Objects.requireNonNull(second, "second regional route segment node");
            if (first.x() > second.x()
                    || first.x() == second.x() && first.z() > second.z()) {
                RegionalSettlementPlan.Point swap = first;
                first = second;
                second = swap;
            }
            if (first.equals(second)
                    || Math.abs((long) first.x() - second.x())
                    + Math.abs((long) first.z() - second.z()) != 16L) {
                throw new IllegalArgumentException("invalid regional route segment");
            }
        }
    }

    /**
     * Point overload: null ends throw NullPointerException, then the coordinate rule applies.
     */
    private static void requireValidRouteSegment(
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second) {
        Objects.requireNonNull(first, "first regional route segment node");
        Objects.requireNonNull(second, "second regional route segment node");
        requireValidRouteSegment(first.x(), first.z(), second.x(), second.z());
    }

    private static void requireValidRouteSegment(
            int firstX,
            int firstZ,
            int secondX,
            int secondZ) {
        // Example: (0,0)-(16,0) passes, while (0,0)-(0,0) and (0,0)-(32,0) throw.
        if (firstX == secondX && firstZ == secondZ
                || Math.abs((long) firstX - secondX)
                + Math.abs((long) firstZ - secondZ) != 16L) {
            throw new IllegalArgumentException("invalid regional route segment");
        }
    }

    /**
     * Hydrology flags, water-component classes, surface preflights and final envelope seals for
     * one build, shared by every routing view and BuildResult. Entry points are synchronized
     * because the scratch masks, the most recent tile and the access-ordered caches are all
     * mutated on reads.
     */
    static final class WaterSafetyCache {
        private static final int[][] CARDINAL_NEIGHBOURS = {
                {-1, 0}, {1, 0}, {0, -1}, {0, 1}
        };

        private final TerrainOracle terrain;
        private final MutableDiagnostics diagnostics;
        /**
         * Tiles are 16×16 columns keyed by pointKey(tileX, tileZ); wet columns map to the class of
         * the water body found from them.
         */
        private final Map<Long, HydrologyTile> hydrologyTiles;
        private final Map<Long, WaterComponentClassifier.WaterComponentClass> classifiedWetColumns;
        /**
         * Keyed by envelope identity, not equality, then by anchor key; one stored byte per
         * anchor.
         */
        private final IdentityHashMap<LocalPlaceEnvelope, Long2ByteOpenHashMap>
                localSurfacePreflights = new IdentityHashMap<>();
        /**
         * Scratch masks for one bulk tile fill, reused across calls under this object's lock;
         * fillMasks copies them into the tile.
         */
        private final long[] tileWater = new long[4];
        private final long[] tileLava = new long[4];
        private final long[] tileOcean = new long[4];
        private int localSurfacePreflightCount;
        private long lastHydrologyTileKey;
        // Most recently used tile, consulted before the bounded tile map.
        private HydrologyTile lastHydrologyTile;

        WaterSafetyCache(TerrainOracle terrain, MutableDiagnostics diagnostics) {
            this.terrain = Objects.requireNonNull(terrain, "generator-native water terrain");
            this.diagnostics = Objects.requireNonNull(diagnostics, "water diagnostics");
            this.hydrologyTiles = boundedCache(
                    MAXIMUM_CACHED_HYDROLOGY_TILES,
                    () -> diagnostics.hydrologyTileCacheEvictions++);
            this.classifiedWetColumns = boundedCache(
                    MAXIMUM_CACHED_COMPONENT_COLUMNS,
                    () -> diagnostics.waterComponentCacheEvictions++);
        }

        synchronized LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
                LocalPlaceEnvelope envelope,
                int anchorX,
                int anchorZ) {
            // Returns a stored verdict when one exists for this envelope instance and anchor;
            // otherwise checks each row span for lava, ocean biome where rejected and surface
            // water where rejected, stopping at the first failing column.
            Objects.requireNonNull(envelope, "local-envelope surface-preflight envelope");
            long anchorKey = pointKey(anchorX, anchorZ);
            Long2ByteOpenHashMap cachedByAnchor = localSurfacePreflights.get(envelope);
            // 0 means not stored, because every stored verdict is ordinal + 1.
            byte cached = cachedByAnchor == null ? (byte) 0 : cachedByAnchor.get(anchorKey);
            if (cached != 0) {
                return LocalSurfacePreflight.decode(cached);
            }
            LocalSurfacePreflight result = LocalSurfacePreflight.CLEAR;
            // The label lets a failing column leave both loops at once.
            rows:
            for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
                // Pure transition rows are exempt from the ocean-biome check; all other rows reject it.
                boolean rejectOceanBiome = !isPureTransition(span);
                boolean rejectSurfaceWater = rejectsSurfaceWater(span);
                int worldZ = Math.addExact(anchorZ, span.z());
                // Sources that prefer incremental probing are checked column by column, stopping at the
                // first rejected column.
                if (terrain.prefersIncrementalSurfaceHydrologyPreflight()) {
                    // The loop ends by comparing against maxX rather than testing relativeX <=
                    // maxX, so relativeX is never incremented past maxX and cannot overflow at
                    // Integer.MAX_VALUE.
                    for (int relativeX = span.minX(); ; relativeX++) {
                        int worldX = Math.addExact(anchorX, relativeX);
                        byte flags = hydrologyFlags(worldX, worldZ);
                        if (HydrologyTile.surfaceLava(flags)) {
                            result = LocalSurfacePreflight.ENVELOPE_SURFACE_LAVA;
                            break rows;
                        }
                        if (rejectOceanBiome && HydrologyTile.oceanBiome(flags)) {
                            result = LocalSurfacePreflight.ENVELOPE_OCEAN_BIOME;
                            break rows;
                        }
                        if (rejectSurfaceWater && HydrologyTile.surfaceWater(flags)) {
                            result = LocalSurfacePreflight.DRY_CORE_SURFACE_WATER;
                            break rows;
                        }
                        if (relativeX == span.maxX()) {
                            break;
                        }
                    }
                    continue;
                }
                // Other sources are read one tile row at a time: the whole 16×16 tile is
                // bulk-filled once, then a bit mask tests a whole run of columns.
                for (int relativeX = span.minX(); relativeX <= span.maxX();) {
                    int worldX = Math.addExact(anchorX, relativeX);
                    HydrologyTile tile = prepareHydrologyTile(worldX, worldZ);
                    // A run stops at the span end or the tile edge. Example with anchorX 0 and
                    // span -3..20: -3..-1 (3 columns, since floorMod(-3, 16) = 13), then 0..15
                    // (16), then 16..20 (5), after which 16 + 5 > 20 ends the row.
                    int runLength = Math.toIntExact(Math.min(
                            (long) span.maxX() - relativeX + 1L,
                            16L - Math.floorMod(worldX, 16)));
                    int tileIndex = Math.floorMod(worldX, 16) + Math.floorMod(worldZ, 16) * 16;
                    int failureOffset = tile.firstSurfaceFailureOffset(
                            tileIndex, runLength, rejectOceanBiome, rejectSurfaceWater);
                    // Hits are counted per column inspected, including the failing one.
                    int checkedColumns = failureOffset < 0 ? runLength : failureOffset + 1;
                    diagnostics.hydrologyTileCacheHits += checkedColumns;
                    if (failureOffset >= 0) {
                        // Inside a failing column lava is reported first, then ocean biome, then
                        // surface water, matching the incremental branch.
                        byte flags = tile.flags(tileIndex + failureOffset);
                        if (HydrologyTile.surfaceLava(flags)) {
                            result = LocalSurfacePreflight.ENVELOPE_SURFACE_LAVA;
                            break rows;
                        }
                        if (rejectOceanBiome && HydrologyTile.oceanBiome(flags)) {
                            result = LocalSurfacePreflight.ENVELOPE_OCEAN_BIOME;
                            break rows;
                        }
                        if (rejectSurfaceWater && HydrologyTile.surfaceWater(flags)) {
                            result = LocalSurfacePreflight.DRY_CORE_SURFACE_WATER;
                            break rows;
                        }
                    }
                    if ((long) relativeX + runLength > span.maxX()) {
                        break;
                    }
                    relativeX = Math.addExact(relativeX, runLength);
                }
            }
            // The counter only grows, so after 65,536 stored verdicts new results are returned but
            // never stored.
            if (localSurfacePreflightCount < MAXIMUM_CACHED_LOCAL_SURFACE_PREFLIGHTS) {
                if (cachedByAnchor == null) {
                    cachedByAnchor = new Long2ByteOpenHashMap();
                    cachedByAnchor.defaultReturnValue((byte) 0);
                    localSurfacePreflights.put(envelope, cachedByAnchor);
                }
                cachedByAnchor.put(anchorKey, result.encoded());
                localSurfacePreflightCount++;
            }
            return result;
        }

        synchronized LocalEnvelopeSealResult sealLocalEnvelope(
                LocalLayoutEvidence layout,
                LocalPlaceEnvelope envelope,
                RegionalSettlementPlan.Point anchor) {
            // Checks the hash, geometry and every envelope column while recording each consulted
            // flag in an evidence digest, so a certificate's evidence hash covers exactly the
            // columns examined.
            Objects.requireNonNull(layout, "C3 local-layout evidence");
            Objects.requireNonNull(envelope, "C3 local-place envelope");
            Objects.requireNonNull(anchor, "C3 local-place anchor");
            // A layout whose envelope hash is not this envelope's canonical hash is rejected
            // before any sampling.
            if (!layout.envelopeHash().equals(envelope.canonicalHash())) {
                return LocalEnvelopeSealResult.rejected(
                        LocalEnvelopeSealFailure.LAYOUT_ENVELOPE_HASH_MISMATCH);
            }
            LocalEnvelopeCertificate.GeometryCounters geometry;
            try {
                geometry = LocalEnvelopeCertificate.measureGeometry(envelope, 0);
            } catch (IllegalArgumentException invalidGeometry) {
                // Geometry that cannot be measured is reported as a hash mismatch.
                return LocalEnvelopeSealResult.rejected(
                        LocalEnvelopeSealFailure.LAYOUT_ENVELOPE_HASH_MISMATCH);
            }
            // Envelopes containing any local bridge or channel column are refused outright.
            if (geometry.bridgeChannelColumns() != 0L) {
                return LocalEnvelopeSealResult.rejected(
                        LocalEnvelopeSealFailure.UNSUPPORTED_LOCAL_BRIDGE_CHANNEL);
            }
            EvidenceDigest evidence = new EvidenceDigest(layout, anchor);
            for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
                // Pure transition rows are exempt from the ocean-biome check; all other rows reject it.
                boolean rejectOceanBiome = !isPureTransition(span);
                boolean rejectSurfaceWater = rejectsSurfaceWater(span);
                int worldZ = Math.addExact(anchor.z(), span.z());
                for (int relativeX = span.minX(); ; relativeX++) {
                    int worldX = Math.addExact(anchor.x(), relativeX);
                    byte flags = hydrologyFlags(worldX, worldZ);
                    // The flags go into the digest before the tests, so the digest covers every
                    // column inspected up to a failure.
                    evidence.addHydrology(worldX, worldZ, flags);
                    if (HydrologyTile.surfaceLava(flags)) {
                        return LocalEnvelopeSealResult.rejected(
                                LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID);
                    }
                    // Pure transition rows are exempt from the ocean test, and only dry-core or
                    // abutment rows that are not engineered fill test surface water; lava is
                    // rejected everywhere.
                    if (rejectOceanBiome && HydrologyTile.oceanBiome(flags)) {
                        return LocalEnvelopeSealResult.rejected(
                                LocalEnvelopeSealFailure.OCEAN_BIOME_IN_ENVELOPE_OR_HALO);
                    }
                    if (rejectSurfaceWater && HydrologyTile.surfaceWater(flags)) {
                        return LocalEnvelopeSealResult.rejected(
                                LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID);
                    }
                    if (relativeX == span.maxX()) {
                        break;
                    }
                }
            }
            // Only the four geometry counts and the digest carry data; every other evidence count
            // is zero in this sealing path.
            LocalEnvelopeCertificate.GeneratorNativeEvidence nativeEvidence =
                    new LocalEnvelopeCertificate.GeneratorNativeEvidence(
                            geometry.envelopeColumns(),
                            geometry.dryCoreColumns(),
                            geometry.futureReservationDryColumns(),
                            // Reaching this point proves zero unsupported bridge/channel columns.
                            geometry.bridgeChannelColumns(),
                            geometry.haloColumns(),
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            0L,
                            evidence.finish());
            LocalEnvelopeCertificate certificate = LocalEnvelopeCertificate.sealed(
                    layout, anchor, 0, nativeEvidence);
            certificate.requireFinalSuccess();
            return LocalEnvelopeSealResult.accepted(certificate);
        }

        private static boolean isPureTransition(LocalPlaceEnvelope.RowSpan span) {
            // True only for rows marked transition and none of the five other categories; a
            // transition row that also carries, for example, dry core is not exempt.
            return span.hasCategory(LocalPlaceEnvelope.Category.TRANSITION)
                    && !span.hasCategory(LocalPlaceEnvelope.Category.BUILT_CORE)
                    && !span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                    && !span.hasCategory(LocalPlaceEnvelope.Category.FUTURE_RESERVATION)
                    && !span.hasCategory(LocalPlaceEnvelope.Category.LOCAL_BRIDGE_CHANNEL)
                    && !span.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT);
        }

        private static boolean rejectsSurfaceWater(LocalPlaceEnvelope.RowSpan span) {
            // Surface water matters only on dry-core or abutment rows, and engineered built-core
            // fill rows are exempt from it.
            return (span.hasCategory(LocalPlaceEnvelope.Category.DRY_CORE)
                    || span.hasCategory(LocalPlaceEnvelope.Category.ABUTMENT))
                    && !LocalEnvelopeCertificate.isEngineeredBuiltCoreFill(span);
        }

        /** Samples each biome cell under the halo-dilated placed envelope once and rejects ocean biomes. */
        private boolean oceanBiomeFreeEnvelope(
                LocalPlaceEnvelope.PlacedEnvelope placed,
                int halo,
                EvidenceDigest evidence) {
            // A step outside 1..16 throws IllegalStateException before anything is sampled.
            int step = terrain.biomeSampleStep();
            if (step < 1 || step > 16) {
                throw new IllegalStateException("C3 water safety requires a biome sample step within 1..16");
            }
            LocalPlaceEnvelope.Bounds bounds = placed.bounds();
            int minimumZ = Math.subtractExact(bounds.minZ(), halo);
            int maximumZ = Math.addExact(bounds.maxZ(), halo);
            LocalPlaceEnvelope envelope = placed.envelope();
            int translationX = placed.translation().deltaX();
            int translationZ = placed.translation().deltaZ();
            BiomeRowCellDeduplicator sampledBiomeCells = new BiomeRowCellDeduplicator();
            // Rows are visited in ascending Z, the order the deduplicator requires, and the loop
            // stops by equality at maximumZ so it cannot run past Integer.MAX_VALUE.
            for (int z = minimumZ; ; z++) {
                // Each biome cell is sampled at its lower corner. Example with step 4: z = -1 is
                // in cell -1 and is sampled at -4, while z = 5 is in cell 1 at 4.
                int biomeZ = Math.floorDiv(z, step);
                sampledBiomeCells.selectRow(biomeZ);
                for (LocalPlaceEnvelope.XInterval interval
                        : envelope.dilatedIntervalsAtZ(Math.subtractExact(z, translationZ), halo)) {
                    int firstBiomeX = Math.floorDiv(Math.addExact(interval.minX(), translationX), step);
                    int lastBiomeX = Math.floorDiv(Math.addExact(interval.maxX(), translationX), step);
                    for (int biomeX = firstBiomeX; ; biomeX++) {
                        // Cells already sampled in this biome row are skipped; several block rows
                        // map to one biome row, and overlapping intervals share cells.
                        if (sampledBiomeCells.add(biomeX)) {
                            int sampleX = Math.multiplyExact(biomeX, step);
                            int sampleZ = Math.multiplyExact(biomeZ, step);
                            TerrainOracle.BiomeSample sample = terrain.biomeSample(sampleX, sampleZ);
                            evidence.addBiome(sampleX, sampleZ, sample);
                            if (sample.hazard() == TerrainOracle.BiomeHazard.OCEAN) {
                                return false;
                            }
                        }
                        if (biomeX == lastBiomeX) {
                            break;
                        }
                    }
                }
                if (z == maximumZ) {
                    return true;
                }
            }
        }

        /**
         * Open-addressed set of biome-cell X coordinates for the current row; selecting a new row clears
         * it by bumping a generation counter.
         */
        static final class BiomeRowCellDeduplicator {
            private static final int INITIAL_CAPACITY = 16;
            private static final int MAXIMUM_CAPACITY = 1 << 30;

            /**
             * A slot is in use only when its generation equals the current one, so a new row
             * clears the set without touching the arrays.
             */
            private int[] keys = new int[INITIAL_CAPACITY];
            private int[] generations = new int[INITIAL_CAPACITY];
            private int generation;
            private int activeBiomeZ;
            private int size;
            private boolean rowSelected;

            void selectRow(int biomeZ) {
                if (rowSelected && biomeZ == activeBiomeZ) {
                    return;
                }
                // Row selection must not go backwards; returning to an older row would bring back
                // stale slots.
                if (rowSelected && biomeZ < activeBiomeZ) {
                    throw new IllegalArgumentException("biome rows must be selected monotonically");
                }
                rowSelected = true;
                activeBiomeZ = biomeZ;
                size = 0;
                // At Integer.MAX_VALUE every generation stamp is zeroed and counting restarts at
                // 1, so no old slot can match a reused generation number.
                if (generation == Integer.MAX_VALUE) {
                    Arrays.fill(generations, 0);
                    generation = 1;
                } else {
                    generation++;
                }
            }

            boolean add(int biomeX) {
                // add before any selectRow throws IllegalStateException.
                if (!rowSelected) {
                    throw new IllegalStateException("a biome row must be selected first");
                }
                int slot = findSlot(biomeX);
                if (generations[slot] == generation) {
                    return false;
                }
                // Growth happens before inserting once size reaches three quarters of capacity (12
                // of 16), keeping at least one free slot so findSlot's probe loop ends.
                if (size >= resizeThreshold(keys.length)) {
                    grow();
                    slot = findSlot(biomeX);
                }
                keys[slot] = biomeX;
                generations[slot] = generation;
                size++;
                return true;
            }

            private int findSlot(int key) {
                int mask = keys.length - 1;
                int slot = mix(key) & mask;
                // Linear probing stops at a free slot or the matching key; the capacity is a power
                // of two, so masking wraps the index.
                while (generations[slot] == generation && keys[slot] != key) {
                    slot = (slot + 1) & mask;
                }
                return slot;
            }

            /**
             * Doubles both arrays and reinserts only current-generation entries; at capacity 2^30
             * it throws instead of growing.
             */
            private void grow() {
                if (keys.length == MAXIMUM_CAPACITY) {
                    throw new IllegalStateException("one biome row exceeds the primitive deduplication capacity");
                }
                int[] previousKeys = keys;
                int[] previousGenerations = generations;
                keys = new int[previousKeys.length << 1];
                generations = new int[keys.length];
                int previousSize = size;
                size = 0;
                for (int index = 0; index < previousKeys.length; index++) {
                    if (previousGenerations[index] == generation) {
                        int key = previousKeys[index];
                        int slot = findSlot(key);
                        keys[slot] = key;
                        generations[slot] = generation;
                        size++;
                    }
                }
                // Reinsertion must keep the count; a mismatch throws IllegalStateException.
                if (size != previousSize) {
                    throw new IllegalStateException("primitive biome-row deduplication lost an entry");
                }
            }

            private static int resizeThreshold(int capacity) {
                return capacity - (capacity >>> 2);
            }

            /**
             * Scrambles the key's bits before masking so nearby X values spread across the table.
             */
            private static int mix(int value) {
                value ^= value >>> 16;
                value *= 2146121005;
                value ^= value >>> 15;
                value *= -2073254261;
                return value ^ (value >>> 16);
            }
        }

        /**
         * Checks the halo-dilated placed footprint for lava, ocean biome and non-scenic water at interval
         * ends, on a 64-block lattice and along row boundaries not covered by the neighbouring rows.
         */
        private boolean rejectClassWaterFreeEnvelope(
                LocalPlaceEnvelope.PlacedEnvelope placed,
                int halo,
                EvidenceDigest evidence) {
            // Slides a three-row window (previous, current, next) of dilated intervals over Z, so
            // each row's outline columns can be found without loading any row twice.
            LocalPlaceEnvelope.Bounds bounds = placed.bounds();
            int minimumZ = Math.subtractExact(bounds.minZ(), halo);
            int maximumZ = Math.addExact(bounds.maxZ(), halo);
            LocalPlaceEnvelope envelope = placed.envelope();
            int translationX = placed.translation().deltaX();
            int translationZ = placed.translation().deltaZ();
            int minimumRelativeZ = Math.subtractExact(minimumZ, translationZ);
            List<LocalPlaceEnvelope.XInterval> previous = List.of();
            List<LocalPlaceEnvelope.XInterval> current =
                    envelope.dilatedIntervalsAtZ(minimumRelativeZ, halo);
            List<LocalPlaceEnvelope.XInterval> next = minimumZ == maximumZ
                    ? List.of()
                    : envelope.dilatedIntervalsAtZ(Math.addExact(minimumRelativeZ, 1), halo);
            for (int z = minimumZ; ; z++) {
                boolean horizontalGuard = Math.floorMod(z, WATER_REJECT_DETECTION_LATTICE_BLOCKS) == 0;
                for (LocalPlaceEnvelope.XInterval interval : current) {
                    int minimumX = Math.addExact(interval.minX(), translationX);
                    int maximumX = Math.addExact(interval.maxX(), translationX);
                    // Both interval ends and every 64-aligned X are checked on every row.
                    if (!safeWaterSeed(minimumX, z, evidence)
                            || !safeWaterSeed(maximumX, z, evidence)) {
                        return false;
                    }
                    // First multiple of 64 at or after the interval start; for minimumX 70 it is
                    // 128.
                    int firstVerticalGuard = GeneratorNativeRegionalGridFactory.alignUp(
                            minimumX, WATER_REJECT_DETECTION_LATTICE_BLOCKS);
                    for (int x = firstVerticalGuard; x <= maximumX;
                         x = Math.addExact(x, WATER_REJECT_DETECTION_LATTICE_BLOCKS)) {
                        if (!safeWaterSeed(x, z, evidence)) {
                            return false;
                        }
                    }
                    if (horizontalGuard) {
                        // 64-aligned rows are checked at every column.
                        for (int x = minimumX; ; x++) {
                            if (!safeWaterSeed(x, z, evidence)) {
                                return false;
                            }
                            if (x == maximumX) {
                                break;
                            }
                        }
                    }
                    // Columns not covered by the previous or next row lie on the footprint outline.
                    if (!safeBoundaryDifference(interval, previous, translationX, z, evidence)
                            || !safeBoundaryDifference(interval, next, translationX, z, evidence)) {
                        return false;
                    }
                }
                if (z == maximumZ) {
                    return true;
                }
                previous = current;
                current = next;
                // The window advances by one row, and past maximumZ the next row is empty so
                // outline columns on the last row are all checked.
                next = z + 1 == maximumZ
                        ? List.of()
                        : envelope.dilatedIntervalsAtZ(Math.subtractExact(Math.addExact(z, 2), translationZ), halo);
            }
        }

        private boolean safeBoundaryDifference(
                LocalPlaceEnvelope.XInterval source,
                List<LocalPlaceEnvelope.XInterval> adjacent,
                int translationX,
                int z,
                EvidenceDigest evidence) {
            // Checks source columns not covered by the adjacent row's intervals, relying on those
            // intervals being in ascending X order. Example: source 0..20 against [5..8] and
            // [12..30] checks 0..4, then 9..11, and stops when the cursor reaches 31.
            int cursor = Math.addExact(source.minX(), translationX);
            int sourceMaximum = Math.addExact(source.maxX(), translationX);
            for (LocalPlaceEnvelope.XInterval covered : adjacent) {
                int coveredMinimum = Math.addExact(covered.minX(), translationX);
                int coveredMaximum = Math.addExact(covered.maxX(), translationX);
                if (coveredMaximum < cursor) {
                    continue;
                }
                if (coveredMinimum > sourceMaximum) {
                    break;
                }
                int uncoveredEnd = Math.min(
                        sourceMaximum,
                        Math.subtractExact(coveredMinimum, 1));
                for (int x = cursor; x <= uncoveredEnd; x++) {
                    if (!safeWaterSeed(x, z, evidence)) {
                        return false;
                    }
                }
                cursor = Math.max(cursor, Math.addExact(coveredMaximum, 1));
                if (cursor > sourceMaximum) {
                    return true;
                }
            }
            for (int x = cursor; x <= sourceMaximum; x++) {
                if (!safeWaterSeed(x, z, evidence)) {
                    return false;
                }
            }
            return true;
        }

        private boolean safeWaterSeed(int x, int z, EvidenceDigest evidence) {
            // Lava or ocean biome fails at once and a dry column passes; a wet column passes only
            // when its water body classifies as scenic, and that class is added to the digest.
            byte flags = hydrologyFlags(x, z);
            evidence.addHydrology(x, z, flags);
            if (HydrologyTile.surfaceLava(flags) || HydrologyTile.oceanBiome(flags)) {
                return false;
            }
            if (!HydrologyTile.surfaceWater(flags)) {
                return true;
            }
            WaterComponentClassifier.WaterComponentClass classification =
                    classifyWaterComponent(x, z);
            evidence.addWaterClass(x, z, classification);
            return classification == WaterComponentClassifier.WaterComponentClass.SCENIC_WATER;
        }

        /** Checks every column of the road corridor around each cardinal segment of the center line. */
        synchronized RouteWaterCertificate certifiesDryRoute(List<RegionalSettlementPlan.Point> centerLine) {
            // The centre line is copied, and a null or one-point line throws. Every corridor
            // column is counted as a hydrology request, e.g. 170 for one 16-block segment.
            centerLine = centerLine == null ? List.of() : List.copyOf(centerLine);
            if (centerLine.size() < 2) {
                throw new IllegalArgumentException("regional route seal needs a centerline");
            }
            for (int segment = 1; segment < centerLine.size(); segment++) {
                RegionalSettlementPlan.Point first = centerLine.get(segment - 1);
                RegionalSettlementPlan.Point second = centerLine.get(segment);
                int deltaX = second.x() - first.x();
                int deltaZ = second.z() - first.z();
                int length = Math.abs(deltaX) + Math.abs(deltaZ);
                if (length <= 0 || deltaX != 0 && deltaZ != 0) {
                    throw new IllegalArgumentException(
                            "sealed regional route contains a non-cardinal segment");
                }
                int stepX = Integer.signum(deltaX);
                int stepZ = Integer.signum(deltaZ);
                for (int longitudinal = 0; longitudinal <= length; longitudinal++) {
                    int centerX = first.x() + stepX * longitudinal;
                    int centerZ = first.z() + stepZ * longitudinal;
                    for (int lateral = SEALED_ROUTE_MINIMUM_LATERAL_OFFSET;
                            lateral <= SEALED_ROUTE_MAXIMUM_LATERAL_OFFSET;
                            lateral++) {
                        int x = centerX + (stepZ == 0 ? 0 : lateral);
                        int z = centerZ + (stepX == 0 ? 0 : lateral);
                        diagnostics.exactRouteHydrologyRequests++;
                        if (!dryNaturalColumn(x, z)) {
                            return RouteWaterCertificate.rejected(first, second);
                        }
                    }
                }
            }
            return RouteWaterCertificate.CERTIFIED;
        }

        /** True when the column has no surface water, no lava and no ocean biome. */
        private boolean dryNaturalColumn(int x, int z) {
            // Unlike safeWaterSeed, any surface water fails here, whatever its water body.
            byte flags = hydrologyFlags(x, z);
            return !HydrologyTile.surfaceWater(flags)
                    && !HydrologyTile.surfaceLava(flags)
                    && !HydrologyTile.oceanBiome(flags);
        }

        /**
         * Flood-fills the 4-connected surface water from a start column, then classifies it from
         * its wet-column count and conservative cross width. An ocean-biome column, more than
         * 4,096 wet columns or a bounding box narrower side above 96 blocks ends the walk early
         * with the corresponding evidence flags.
         */
        private WaterComponentClassifier.WaterComponentClass classifyWaterComponent(int startX, int startZ) {
            long startKey = pointKey(startX, startZ);
            WaterComponentClassifier.WaterComponentClass known = classifiedWetColumns.get(startKey);
            if (known != null) {
                diagnostics.waterComponentCacheHits++;
                return known;
            }
            diagnostics.waterComponentCacheMisses++;
            diagnostics.waterComponentWalks++;
            ArrayDeque<RegionalSettlementPlan.Point> open = new ArrayDeque<>();
            HashSet<Long> visited = new HashSet<>();
            open.add(new RegionalSettlementPlan.Point(startX, startZ));
            int minX = startX;
            int maxX = startX;
            int minZ = startZ;
            int maxZ = startZ;
            int wetColumns = 0;
            WaterComponentClassifier.WaterComponentClass result = null;
            while (!open.isEmpty()) {
                RegionalSettlementPlan.Point point = open.removeFirst();
                long key = pointKey(point.x(), point.z());
                if (!visited.add(key)) {
                    continue;
                }
                byte flags = hydrologyFlags(point.x(), point.z());
                if (!HydrologyTile.surfaceWater(flags)) {
                    continue;
                }
                wetColumns++;
                // The ocean test runs before the bounding box is widened, so the reported width
                // leaves out the ocean column itself.
                if (HydrologyTile.oceanBiome(flags)) {
                    result = classifyComponentEvidence(new WaterComponentClassifier.ComponentEvidence(
                            wetColumns,
                            1,
                            conservativeMaximumCrossWidth(minX, minZ, maxX, maxZ),
                            false,
                            true));
                    break;
                }
                minX = Math.min(minX, point.x());
                maxX = Math.max(maxX, point.x());
                minZ = Math.min(minZ, point.z());
                maxZ = Math.max(maxZ, point.z());
                // Example: a bounding box of 100 by 120 blocks has a narrower side of 100 > 96 and
                // stops the walk.
                if (wetColumns > 4_096 || Math.min((long) maxX - minX + 1L, (long) maxZ - minZ + 1L) > 96L) {
                    result = classifyComponentEvidence(new WaterComponentClassifier.ComponentEvidence(
                            wetColumns,
                            1,
                            conservativeMaximumCrossWidth(minX, minZ, maxX, maxZ),
                            false,
                            false));
                    break;
                }
                for (int[] direction : CARDINAL_NEIGHBOURS) {
                    int neighbourX = Math.addExact(point.x(), direction[0]);
                    int neighbourZ = Math.addExact(point.z(), direction[1]);
                    byte neighbourFlags = hydrologyFlags(neighbourX, neighbourZ);
                    if (HydrologyTile.surfaceWater(neighbourFlags)
                            && !visited.contains(pointKey(neighbourX, neighbourZ))) {
                        open.addLast(new RegionalSettlementPlan.Point(neighbourX, neighbourZ));
                    }
                }
            }
            if (result == null) {
                result = classifyComponentEvidence(new WaterComponentClassifier.ComponentEvidence(
                        wetColumns,
                        1,
                        conservativeMaximumCrossWidth(minX, minZ, maxX, maxZ),
                        true,
                        false));
            }
            // Every wet column reached gets the same class, so a later query starting inside the
            // same body is a cache hit; dry columns also sit in visited but are skipped.
            for (long key : visited) {
                byte flags = hydrologyFlags((int) (key >> 32), (int) key);
                if (HydrologyTile.surfaceWater(flags)) {
                    classifiedWetColumns.put(key, result);
                }
            }
            return result;
        }

        /**
         * Delegates the decision and tallies each reject reason in its own diagnostics counter.
         */
        private WaterComponentClassifier.WaterComponentClass classifyComponentEvidence(
                WaterComponentClassifier.ComponentEvidence evidence) {
            WaterComponentClassifier.ComponentDecision decision =
                    WaterComponentClassifier.classifyComponentEvidence(evidence);
            diagnostics.waterComponentDecisions++;
            for (WaterComponentClassifier.ComponentRejectReason reason
                    : decision.rejectReasons()) {
                switch (reason) {
                    case OCEAN_BIOME_EVIDENCE -> diagnostics.oceanBiomeEvidenceRejects++;
                    case PROVEN_OCEAN_LIKE_SIZE_AND_WIDTH -> diagnostics.provenOceanLikeRejects++;
                    case COMPONENT_EVIDENCE_INCOMPLETE -> diagnostics.incompleteComponentEvidenceRejects++;
                    case SCENIC_COLUMN_LIMIT_EXCEEDED -> diagnostics.scenicColumnLimitRejects++;
                    case SCENIC_CROSS_WIDTH_NOT_PROVEN -> diagnostics.scenicCrossWidthRejects++;
                    default -> {
                    }
                }
            }
            return decision.classification();
        }

        /**
         * Uses the narrower side of the bounding box; a box of 10 by 200 blocks reports 10.
         */
        private static int conservativeMaximumCrossWidth(int minX, int minZ, int maxX, int maxZ) {
            return Math.toIntExact(Math.min(
                    (long) maxX - minX + 1L,
                    (long) maxZ - minZ + 1L));
        }

        /** Returns the tile holding the column, bulk-filling it from the terrain unless already complete. */
        private HydrologyTile prepareHydrologyTile(int x, int z) {
            // Returns the tile holding the column, bulk-filling all 256 columns from the terrain
            // through the shared scratch masks unless every column is already sampled.
            int tileX = Math.floorDiv(x, 16);
            int tileZ = Math.floorDiv(z, 16);
            HydrologyTile tile = hydrologyTile(tileX, tileZ);
            if (tile.complete()) {
                return tile;
            }
            terrain.fillSurfaceHydrologyFlags16(
                    Math.multiplyExact(tileX, 16),
                    Math.multiplyExact(tileZ, 16),
                    tileWater,
                    tileLava,
                    tileOcean);
            // Only columns not sampled before count as new hydrology samples.
            diagnostics.surfaceHydrologySamples += tile.fillMasks(tileWater, tileLava, tileOcean);
            return tile;
        }

        /** Water/lava/ocean flags of one column, sampled once per tile column. */
        private byte hydrologyFlags(int x, int z) {
            // Example: column (-1, 17) is in tile (-1, 1) at index 15 + 1 × 16 = 31, word 0, bit
            // 31.
            int tileX = Math.floorDiv(x, 16);
            int tileZ = Math.floorDiv(z, 16);
            HydrologyTile tile = hydrologyTile(tileX, tileZ);
            int index = Math.floorMod(x, 16) + Math.floorMod(z, 16) * 16;
            // An unsampled column is fetched singly and stored; a null sample throws with the
            // coordinates.
            if (!tile.sampled(index)) {
                diagnostics.surfaceHydrologySamples++;
                TerrainOracle.SurfaceHydrologySample sample = terrain.surfaceHydrologySample(x, z);
                if (sample == null) {
                    throw new NullPointerException(
                            "surfaceHydrologySample returned null at " + x + "," + z);
                }
                tile.put(index, sample);
            }
            return tile.flags(index);
        }

        /**
         * The most recent tile is checked first; otherwise the bounded tile map is read, and a
         * miss creates an empty tile with no columns sampled yet.
         */
        private HydrologyTile hydrologyTile(int tileX, int tileZ) {
            long tileKey = pointKey(tileX, tileZ);
            HydrologyTile tile;
            if (lastHydrologyTile != null && lastHydrologyTileKey == tileKey) {
                tile = lastHydrologyTile;
                diagnostics.hydrologyTileCacheHits++;
            } else {
                tile = hydrologyTiles.get(tileKey);
                if (tile == null) {
                    diagnostics.hydrologyTileCacheMisses++;
                    tile = new HydrologyTile();
                    hydrologyTiles.put(tileKey, tile);
                } else {
                    diagnostics.hydrologyTileCacheHits++;
                }
                lastHydrologyTileKey = tileKey;
                lastHydrologyTile = tile;
            }
            return tile;
        }

        /**
         * Domain-separated SHA-256 of the layout identity and every flag, biome and water class consulted
         * by the final seal.
         */
        private static final class EvidenceDigest {
            private final MessageDigest digest;
            /**
             * Reused buffer for hydrology entries: 'H', x, z, flags, ten bytes.
             */
            private final byte[] hydrologyEntry = new byte[10];
            private boolean finished;

            /**
             * The digest starts with the layout's canonical text, '|', then the anchor as x,z, all
             * UTF-8, so equal evidence under another layout or anchor hashes differently.
             */
            private EvidenceDigest(LocalLayoutEvidence layout, RegionalSettlementPlan.Point anchor) {
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException impossible) {
                    throw new IllegalStateException("SHA-256 is unavailable", impossible);
                }
                StringBuilder canonical = new StringBuilder(640);
                layout.appendCanonical(canonical);
                canonical.append('|').append(anchor.x()).append(',').append(anchor.z());
                digest.update(canonical.toString().getBytes(StandardCharsets.UTF_8));
            }

            /**
             * Each entry kind begins with its own tag byte ('H', 'B' or 'W') and writes integers
             * big-endian.
             */
            private void addHydrology(int x, int z, byte flags) {
                ensureOpen();
                hydrologyEntry[0] = 'H';
                putInt(hydrologyEntry, 1, x);
                putInt(hydrologyEntry, 5, z);
                hydrologyEntry[9] = flags;
                digest.update(hydrologyEntry);
            }

            private void addBiome(int x, int z, TerrainOracle.BiomeSample sample) {
                ensureOpen();
                digest.update((byte) 'B');
                updateInt(x);
                updateInt(z);
                digest.update((byte) sample.hazard().ordinal());
                // The biome id is length-prefixed, so neighbouring entries cannot be read as one
                // another.
                byte[] id = sample.biomeId().getBytes(StandardCharsets.UTF_8);
                updateInt(id.length);
                digest.update(id);
            }

            private void addWaterClass(
                    int x,
                    int z,
                    WaterComponentClassifier.WaterComponentClass classification) {
                ensureOpen();
                digest.update((byte) 'W');
                updateInt(x);
                updateInt(z);
                digest.update((byte) classification.ordinal());
            }

            private void updateInt(int value) {
                digest.update((byte) (value >>> 24));
                digest.update((byte) (value >>> 16));
                digest.update((byte) (value >>> 8));
                digest.update((byte) value);
            }

            private static void putInt(byte[] target, int offset, int value) {
                target[offset] = (byte) (value >>> 24);
                target[offset + 1] = (byte) (value >>> 16);
                target[offset + 2] = (byte) (value >>> 8);
                target[offset + 3] = (byte) value;
            }

            /**
             * Closes the digest and returns 64 lowercase hex characters; any further add throws
             * IllegalStateException.
             */
            private String finish() {
                ensureOpen();
                finished = true;
                return HexFormat.of().formatHex(digest.digest());
            }

            private void ensureOpen() {
                if (finished) {
                    throw new IllegalStateException("local-envelope evidence digest is closed");
                }
            }
        }

        private static final class HydrologyTile {
            private static final byte WATER = 1;
            private static final byte LAVA = 2;
            private static final byte OCEAN = 4;

            /**
             * Four 64-bit words hold 256 columns at index x mod 16 + (z mod 16) × 16; sampled
             * marks which bits are valid.
             */
            private final long[] water = new long[4];
            private final long[] lava = new long[4];
            private final long[] ocean = new long[4];
            private final long[] sampled = new long[4];

            private boolean sampled(int index) {
                return (sampled[index >>> 6] & (1L << (index & 63))) != 0L;
            }

            /**
             * All 256 columns are valid when every sampled word has every bit set.
             */
            private boolean complete() {
                return sampled[0] == -1L
                        && sampled[1] == -1L
                        && sampled[2] == -1L
                        && sampled[3] == -1L;
            }

            /**
             * Sets or clears each flag bit, so a column written twice keeps the latest answer.
             */
            private void put(int index, TerrainOracle.SurfaceHydrologySample sample) {
                int word = index >>> 6;
                long bit = 1L << (index & 63);
                water[word] = setBit(water[word], bit, sample.surfaceWater());
                lava[word] = setBit(lava[word], bit, sample.surfaceLava());
                ocean[word] = setBit(ocean[word], bit, sample.oceanBiome());
                sampled[word] |= bit;
            }

            /**
             * Verifies that the bulk masks agree with every already sampled column, installs all 256 columns
             * and returns how many were newly sampled.
             */
            private int fillMasks(long[] surfaceWater, long[] surfaceLava, long[] oceanBiome) {
                // Bulk and single answers must agree on every already sampled column, otherwise
                // IllegalStateException; the return value counts the bits not yet sampled before
                // the fill.
                int newlySampled = 0;
                for (int word = 0; word < sampled.length; word++) {
                    long cached = sampled[word];
                    long conflicts = (water[word] ^ surfaceWater[word])
                            | (lava[word] ^ surfaceLava[word])
                            | (ocean[word] ^ oceanBiome[word]);
                    if ((conflicts & cached) != 0L) {
                        throw new IllegalStateException("bulk hydrology tile differs from a cached exact column");
                    }
                    // Example: a word with 4 sampled bits adds 60 new columns.
                    newlySampled += Long.bitCount(~cached);
                }
                for (int word = 0; word < sampled.length; word++) {
                    water[word] = surfaceWater[word];
                    lava[word] = surfaceLava[word];
                    ocean[word] = oceanBiome[word];
                    sampled[word] = -1L;
                }
                return newlySampled;
            }

            /**
             * Packs the three bits as water 1, lava 2, ocean 4.
             */
            private byte flags(int index) {
                int word = index >>> 6;
                long bit = 1L << (index & 63);
                byte value = 0;
                if ((water[word] & bit) != 0L) {
                    value |= WATER;
                }
                if ((lava[word] & bit) != 0L) {
                    value |= LAVA;
                }
                if ((ocean[word] & bit) != 0L) {
                    value |= OCEAN;
                }
                return value;
            }

            /**
             * Returns the offset of the first column in the run that has lava, or ocean biome or surface
             * water where those are rejected, or -1 when the run is clear. The run must stay in one tile row.
             */
            private int firstSurfaceFailureOffset(
                    int startIndex,
                    int runLength,
                    boolean rejectOceanBiome,
                    boolean rejectSurfaceWater) {
                // A run must stay within one 16-column tile row; 64 is a multiple of 16, so such a
                // run also stays within one mask word.
                if (startIndex < 0 || startIndex >= 256
                        || runLength < 1 || runLength > 16
                        || Math.floorDiv(startIndex, 16)
                        != Math.floorDiv(startIndex + runLength - 1, 16)) {
                    throw new IllegalArgumentException("surface hydrology run must stay inside one tile row");
                }
                int word = startIndex >>> 6;
                int shift = startIndex & 63;
                // Example: start 20, length 5 gives mask 0b11111 << 20; a lava bit at 22 makes the
                // answer 22 - 20 = 2, while no rejected bit gives -1.
                long rangeMask = (-1L >>> (64 - runLength)) << shift;
                long rejected = (lava[word]
                        | (rejectOceanBiome ? ocean[word] : 0L)
                        | (rejectSurfaceWater ? water[word] : 0L)) & rangeMask;
                return rejected == 0L ? -1 : Long.numberOfTrailingZeros(rejected) - shift;
            }

            private static long setBit(long word, long bit, boolean set) {
                return set ? word | bit : word & ~bit;
            }

            private static boolean surfaceWater(byte value) {
                return (value & WATER) != 0;
            }

            private static boolean surfaceLava(byte value) {
                return (value & LAVA) != 0;
            }

            private static boolean oceanBiome(byte value) {
                return (value & OCEAN) != 0;
            }
        }
    }

    public enum GridFailureCode {
        INSUFFICIENT_USABLE_SITE_CANDIDATES
    }

    public enum FailureStage {
        /**
         * The serialized name appears in GridBuildException messages.
         */
        COARSE_GRID("coarse_grid");

        private final String serializedName;

        FailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    /** Structured grid build failure carrying only counts. */
    public static final class GridBuildException extends IllegalStateException {
        /**
         * Carries counts and identifiers only; the message repeats them in key=value form.
         */
        private final GridFailureCode code;
        private final MacroZone zone;
        private final FailureStage stage;
        private final int usableCellCount;
        private final int largestConnectedComponentCells;
        private final int minimumRequiredCells;
        private final int planningAttempts;

        private GridBuildException(
                GridFailureCode code,
                MacroZone zone,
                FailureStage stage,
                int usableCellCount,
                int largestConnectedComponentCells,
                int minimumRequiredCells,
                int planningAttempts) {
            super(Objects.requireNonNull(code, "grid failure code").name()
                    + ": zone=" + Objects.requireNonNull(zone, "macro zone").serializedName()
                    + " usableCells=" + usableCellCount
                    + " largestConnectedComponentCells=" + largestConnectedComponentCells
                    + " minimumRequiredCells=" + minimumRequiredCells
                    + " stage=" + Objects.requireNonNull(stage, "failure stage").serializedName()
                    + " planningAttempts=" + planningAttempts);
            this.code = code;
            this.zone = zone;
            this.stage = stage;
            this.usableCellCount = usableCellCount;
            this.largestConnectedComponentCells = largestConnectedComponentCells;
            this.minimumRequiredCells = minimumRequiredCells;
            this.planningAttempts = planningAttempts;
        }

        public GridFailureCode code() {
            return code;
        }

        public MacroZone zone() {
            return zone;
        }

        public FailureStage stage() {
            return stage;
        }

        public int usableCellCount() {
            return usableCellCount;
        }

        public int largestConnectedComponentCells() {
            return largestConnectedComponentCells;
        }

        public int minimumRequiredCells() {
            return minimumRequiredCells;
        }

        public int planningAttempts() {
            return planningAttempts;
        }
    }

    /**
     * Holds the built grids, routing views and shared state for later placement and sealing. Fleet
     * routing may run once between beginFleetRouting and finishFleetRouting; finishing freezes the
     * diagnostics, after which exact sampling, preflight and sealing through this object throw
     * IllegalStateException.
     */
    public static final class BuildResult {
        private final List<DynamicRegionalPlanner.ZoneGrid> zoneGrids;
        private final List<RegionalGridRoutePlanner.RoutingGridView> routingGrids;
        private final MutableDiagnostics mutableDiagnostics;
        private final TerrainOracle terrain;
        private final Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples;
        private final ZoneTopologyV4 topology;
        private final TopologySampleCache topologySamples;
        private final WaterSafetyCache waterSafety;
        private final ForeignStructureProtectionIndex foreignProtection;
        private final Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals;
        private BuildDiagnostics frozenDiagnostics;
        private boolean fleetRoutingInProgress;

        private BuildResult(
                List<DynamicRegionalPlanner.ZoneGrid> zoneGrids,
                List<RegionalGridRoutePlanner.RoutingGridView> routingGrids,
                MutableDiagnostics mutableDiagnostics,
                TerrainOracle terrain,
                Long2ObjectOpenHashMap<TerrainOracle.ColumnSample> exactSamples,
                ZoneTopologyV4 topology,
                TopologySampleCache topologySamples,
                WaterSafetyCache waterSafety,
                ForeignStructureProtectionIndex foreignProtection,
                Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals) {
            // Null lists become empty and then fail the zone count check below.
            this.zoneGrids = zoneGrids == null ? List.of() : List.copyOf(zoneGrids);
            this.routingGrids = routingGrids == null ? List.of() : List.copyOf(routingGrids);
            this.mutableDiagnostics = Objects.requireNonNull(
                    mutableDiagnostics, "mutable grid build diagnostics");
            this.terrain = Objects.requireNonNull(terrain, "diagnostic terrain oracle");
            this.exactSamples = Objects.requireNonNull(
                    exactSamples, "generator-native exact-location samples");
            this.topology = Objects.requireNonNull(
                    topology, "generator-native local-envelope zone topology");
            this.topologySamples = Objects.requireNonNull(
                    topologySamples, "generator-native topology sample cache");
            this.waterSafety = Objects.requireNonNull(
                    waterSafety, "generator-native local-envelope seal context");
            this.foreignProtection = Objects.requireNonNull(
                    foreignProtection, "generator-native foreign structure protection");
            this.localEnvelopeSeals = Objects.requireNonNull(
                    localEnvelopeSeals, "shared local-envelope seal cache");
            List<MacroZone> expected = MacroZone.progressionOrder();
            // Both lists must hold one entry per zone in progression order, and every routing view
            // must use the 16-block step.
            if (this.zoneGrids.size() != expected.size()
                    || this.routingGrids.size() != expected.size()) {
                throw new IllegalArgumentException("grid build must contain all five macro zones");
            }
            for (int index = 0; index < expected.size(); index++) {
                if (this.zoneGrids.get(index).zone() != expected.get(index)) {
                    throw new IllegalArgumentException("grid build order differs from macro-zone progression");
                }
                if (this.routingGrids.get(index).gridStepBlocks() != GeneratorNativeRoutingGridView.ROUTING_GRID_STEP_BLOCKS) {
                    throw new IllegalArgumentException("regional routing grid must use the 16-block production step");
                }
            }
        }

        public List<DynamicRegionalPlanner.ZoneGrid> zoneGrids() {
            return zoneGrids;
        }

        public List<RegionalGridRoutePlanner.RoutingGridView> routingGrids() {
            return routingGrids;
        }

        /** The foreign structure protection index the grid was built with. */
        public ForeignStructureProtectionIndex foreignProtection() {
            return foreignProtection;
        }

        /** The frozen audit once fleet routing has finished, otherwise the live one. */
        public synchronized PhysicalExactAudit physicalExactAudit() {
            // Returns the frozen audit once fleet routing has finished and the live counts before
            // that.
            return frozenDiagnostics == null
                    ? mutableDiagnostics.physicalExactAudit()
                    : frozenDiagnostics.physicalExactAudit();
        }

        /** Counts one fresh exact consultation by ordinary placement. */
        synchronized void recordOrdinaryExactPlacementCacheMiss(MacroZone zone) {
            // Not allowed after the freeze, so frozen counts cannot change.
            if (frozenDiagnostics != null) {
                throw new IllegalStateException(
                        "ordinary exact placement cannot run after diagnostics freeze");
            }
            mutableDiagnostics.recordOrdinaryExactPlacementCacheMiss(zone);
        }

        /** Samples and caches the exact terrain at one local-place anchor. */
        public synchronized TerrainOracle.ColumnSample exactLocationSample(
                RegionalSettlementPlan.Point anchor) {
            // Shares the exact sample cache with the routing views, so an anchor sampled here is
            // not resampled by a seal or a unary preflight.
            Objects.requireNonNull(anchor, "exact local-place anchor");
            if (frozenDiagnostics != null) {
                throw new IllegalStateException("exact local-place anchors cannot be sampled after diagnostics freeze");
            }
            return exactSample(exactSamples, terrain, mutableDiagnostics, anchor.x(), anchor.z());
        }

        /**
         * Checks the surface fluid and ocean-biome flags of a local envelope without sealing it or changing
         * routing authority.
         */
        public synchronized LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
                LocalPlaceEnvelope envelope,
                RegionalSettlementPlan.Point anchor) {
            // Uses the same stored verdicts as the routing views' preflights.
            Objects.requireNonNull(envelope, "local-envelope surface-preflight envelope");
            Objects.requireNonNull(anchor, "local-envelope surface-preflight anchor");
            if (frozenDiagnostics != null) {
                throw new IllegalStateException(
                        "local-envelope surface preflights cannot run after diagnostics freeze");
            }
            return waterSafety.exactLocalEnvelopeSurfacePreflight(envelope, anchor.x(), anchor.z());
        }

        /**
         * Seals one local envelope at an anchor against foreign protection, the macro zone and surface
         * hydrology, using the shared seal cache.
         */
        public synchronized LocalEnvelopeSealResult sealLocalEnvelope(
                MacroZone zone,
                LocalLayoutEvidence layout,
                LocalPlaceEnvelope envelope,
                RegionalSettlementPlan.Point anchor) {
            // Uses the same seal cache and checks as the routing views' unary preflight.
            Objects.requireNonNull(zone, "local-envelope macro zone");
            Objects.requireNonNull(layout, "C3 local-layout evidence");
            Objects.requireNonNull(envelope, "C3 local-place envelope");
            Objects.requireNonNull(anchor, "C3 local-place anchor");
            if (frozenDiagnostics != null) {
                throw new IllegalStateException("local envelopes cannot be sealed after diagnostics freeze");
            }
            return sealLocalEnvelopeExact(
                    zone,
                    layout,
                    envelope,
                    anchor,
                    topology,
                    waterSafety,
                    foreignProtection,
                    localEnvelopeSeals,
                    mutableDiagnostics);
        }

        /**
         * Before the freeze this builds a fresh snapshot whose stage tells whether fleet routing
         * is running.
         */
        public synchronized BuildDiagnostics diagnostics() {
            if (frozenDiagnostics != null) {
                return frozenDiagnostics;
            }
            return mutableDiagnostics.snapshot(
                    terrain.hydrologyProbeDiagnostics(),
                    fleetRoutingInProgress
                            ? DiagnosticsStage.FLEET_ROUTING_IN_PROGRESS
                            : DiagnosticsStage.GRID_BUILD_COMPLETE);
        }

        synchronized void beginFleetRouting() {
            // A second begin, or a begin after the freeze, throws.
            if (fleetRoutingInProgress || frozenDiagnostics != null) {
                throw new IllegalStateException(
                        "generator-native fleet routing may run exactly once");
            }
            fleetRoutingInProgress = true;
        }

        synchronized void finishFleetRouting(boolean successful) {
            // Freezes the counters with the success or failure stage; it only works after begin
            // and only once.
            if (!fleetRoutingInProgress || frozenDiagnostics != null) {
                throw new IllegalStateException(
                        "generator-native fleet routing diagnostics are not active");
            }
            fleetRoutingInProgress = false;
            frozenDiagnostics = mutableDiagnostics.snapshot(
                    terrain.hydrologyProbeDiagnostics(),
                    successful
                            ? DiagnosticsStage.FLEET_ROUTING_COMPLETE
                            : DiagnosticsStage.FLEET_ROUTING_FAILED);
        }
    }

    private static LocalEnvelopeSealResult sealLocalEnvelopeExact(
            MacroZone zone,
            LocalLayoutEvidence layout,
            LocalPlaceEnvelope envelope,
            RegionalSettlementPlan.Point anchor,
            ZoneTopologyV4 topology,
            WaterSafetyCache waterSafety,
            ForeignStructureProtectionIndex foreignProtection,
            Map<LocalEnvelopeSealKey, LocalEnvelopeSealResult> localEnvelopeSeals,
            MutableDiagnostics diagnostics) {
        // Rejects in this order: envelope hash mismatch, foreign protection, any column outside
        // the requested zone; only then is the cache consulted and, on a miss, the water seal run.
        Objects.requireNonNull(zone, "local-envelope macro zone");
        Objects.requireNonNull(layout, "C3 local-layout evidence");
        Objects.requireNonNull(envelope, "C3 local-place envelope");
        Objects.requireNonNull(anchor, "C3 local-place anchor");
        Objects.requireNonNull(topology, "local-envelope topology");
        Objects.requireNonNull(waterSafety, "local-envelope water authority");
        Objects.requireNonNull(foreignProtection, "local-envelope foreign protection");
        Objects.requireNonNull(localEnvelopeSeals, "local-envelope seal cache");
        Objects.requireNonNull(diagnostics, "local-envelope diagnostics");
        String envelopeHash = envelope.canonicalHash();
        if (!layout.envelopeHash().equals(envelopeHash)) {
            return LocalEnvelopeSealResult.rejected(
                    LocalEnvelopeSealFailure.LAYOUT_ENVELOPE_HASH_MISMATCH);
        }
        if (foreignProtection.blocksEnvelope(envelope, anchor)) {
            return LocalEnvelopeSealResult.rejected(
                    LocalEnvelopeSealFailure.FOREIGN_STRUCTURE_PROTECTION);
        }
        for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
            int worldZ = Math.addExact(anchor.z(), span.z());
            for (int relativeX = span.minX(); ; relativeX++) {
                int worldX = Math.addExact(anchor.x(), relativeX);
                // The topology is sampled directly for every envelope column, without the shared
                // topology cache.
                if (topology.sample(worldX, worldZ) != zone) {
                    return LocalEnvelopeSealResult.rejected(
                            LocalEnvelopeSealFailure.OUTSIDE_REQUIRED_MACRO_ZONE);
                }
                if (relativeX == span.maxX()) {
                    break;
                }
            }
        }
        // The zone is part of the key, so the same layout and anchor sealed for another zone is a
        // separate entry.
        LocalEnvelopeSealKey key = new LocalEnvelopeSealKey(zone, layout, envelopeHash, anchor);
        // The seal cache is shared by all zones and guarded by its own monitor.
        synchronized (localEnvelopeSeals) {
            LocalEnvelopeSealResult cached = localEnvelopeSeals.get(key);
            if (cached != null) {
                diagnostics.localEnvelopeSealCacheHits++;
                return cached;
            }
            diagnostics.localEnvelopeSealCacheMisses++;
            // The miss is computed while holding the cache lock, so concurrent identical requests
            // seal once; the lock is taken before WaterSafetyCache's.
            LocalEnvelopeSealResult result = waterSafety.sealLocalEnvelope(layout, envelope, anchor);
            localEnvelopeSeals.put(key, result);
            return result;
        }
    }

    private record LocalEnvelopeSealKey(
            MacroZone zone,
            LocalLayoutEvidence layout,
            String envelopeHash,
            RegionalSettlementPlan.Point anchor) {
        private LocalEnvelopeSealKey {
            Objects.requireNonNull(zone, "local-envelope cache macro zone");
            Objects.requireNonNull(layout, "local-envelope cache layout evidence");
            // The stored hash is validated and must equal the layout's envelope hash, otherwise
            // IllegalArgumentException.
            envelopeHash = LocalLayoutEvidence.requireHash(
                    envelopeHash, "local-envelope cache geometry hash");
            Objects.requireNonNull(anchor, "local-envelope cache anchor");
            if (!layout.envelopeHash().equals(envelopeHash)) {
                throw new IllegalArgumentException(
                        "local-envelope cache key has mismatched geometry authority");
            }
        }
    }

    private record ExactLocalPlacementUnaryKey(
            MacroZone zone,
            int ordinal,
            LocalLayoutEvidence layout,
            String envelopeHash,
            LocalPlaceGateway gateway,
            RegionalSettlementPlan.Point anchor) {
        private ExactLocalPlacementUnaryKey {
            Objects.requireNonNull(zone, "exact unary cache macro zone");
            // Ordinals must lie in 0..14, the same range the result record enforces.
            if (ordinal < 0 || ordinal >= 15) {
                throw new IllegalArgumentException("invalid exact unary cache ordinal");
            }
            Objects.requireNonNull(layout, "exact unary cache layout evidence");
            envelopeHash = LocalLayoutEvidence.requireHash(
                    envelopeHash, "exact unary cache geometry hash");
            Objects.requireNonNull(gateway, "exact unary cache gateway");
            Objects.requireNonNull(anchor, "exact unary cache anchor");
            if (!layout.envelopeHash().equals(envelopeHash)) {
                throw new IllegalArgumentException(
                        "exact unary cache key has mismatched geometry authority");
            }
        }
    }

    /** Accepted or rejected outcome of the exact unary placement preflight. */
    record ExactLocalPlacementUnaryResult(
            MacroZone zone,
            int ordinal,
            String templateHash,
            RegionalSettlementPlan.Point anchor,
            long routingAuthorityRevision,
            TerrainOracle.ColumnSample anchorSample,
            RegionalSettlementPlan.Point gatewayPoint,
            TerrainOracle.ColumnSample gatewaySample,
            RegionalSettlementPlan.Point outwardPort,
            TerrainOracle.ColumnSample outwardPortSample,
            LocalEnvelopeCertificate certificate,
            DynamicRegionalPlanner.ExactPlacementFailureStage failureStage,
            DynamicRegionalPlanner.ExactPlacementFailureReason failureReason,
            String failure) {
        ExactLocalPlacementUnaryResult {
            // A result is accepted exactly when anchorSample is present. Then every gateway, port
            // and certificate field is present, both failure values are NONE and failure reads
            // "none"; a rejection has all of these absent and typed failure values.
            Objects.requireNonNull(zone, "exact unary result macro zone");
            if (ordinal < 0 || ordinal >= 15) {
                throw new IllegalArgumentException("invalid exact unary result ordinal");
            }
            templateHash = LocalLayoutEvidence.requireHash(
                    templateHash, "exact unary result template hash");
            Objects.requireNonNull(anchor, "exact unary result anchor");
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("negative exact unary routing-authority revision");
            }
            Objects.requireNonNull(failureStage, "exact unary failure stage");
            Objects.requireNonNull(failureReason, "exact unary failure reason");
            failure = Objects.requireNonNull(failure, "exact unary failure");
            boolean accepted = anchorSample != null;
            if (accepted != (gatewayPoint != null)
                    || accepted != (gatewaySample != null)
                    || accepted != (outwardPort != null)
                    || accepted != (outwardPortSample != null)
                    || accepted != (certificate != null)
                    || accepted != (failureStage
                    == DynamicRegionalPlanner.ExactPlacementFailureStage.NONE)
                    || accepted != (failureReason
                    == DynamicRegionalPlanner.ExactPlacementFailureReason.NONE)
                    || accepted != failure.equals("none")) {
                throw new IllegalArgumentException("inconsistent exact unary result");
            }
            if (accepted) {
                // An accepted certificate must report final success and match the request's
                // template hash and anchor.
                certificate.requireFinalSuccess();
                if (!certificate.templateHash().equals(templateHash)
                        || !certificate.anchor().equals(anchor)) {
                    throw new IllegalArgumentException(
                            "exact unary certificate differs from its request");
                }
            }
        }

        boolean accepted() {
            return anchorSample != null;
        }

        /**
         * Whether the gateway and outward port are still routable and their step is still allowed in the
         * current routing grid.
         */
        boolean gatewayStillAuthorized(RegionalGridRoutePlanner.RoutingGridView routingGrid) {
            // Rechecks through the current routing view, which now leaves out rejected nodes and
            // edges; a rejected result always answers false.
            Objects.requireNonNull(routingGrid, "exact unary current routing grid");
            return accepted()
                    && routingGrid.sample(gatewayPoint) != null
                    && routingGrid.sample(outwardPort) != null
                    && routingGrid.allowsStep(gatewayPoint, outwardPort);
        }

        /** Rebinds an accepted result whose gateway preflight survived a routing revision. */
        ExactLocalPlacementUnaryResult withRoutingAuthorityRevision(long currentRevision) {
            // Going back to an older revision throws; the same revision returns this record
            // unchanged.
            if (!accepted() || currentRevision < routingAuthorityRevision) {
                throw new IllegalArgumentException("invalid accepted exact unary routing-authority restamp");
            }
            if (currentRevision == routingAuthorityRevision) {
                return this;
            }
            return accepted(
                    zone,
                    ordinal,
                    templateHash,
                    anchor,
                    anchorSample,
                    gatewayPoint,
                    gatewaySample,
                    outwardPort,
                    outwardPortSample,
                    certificate,
                    currentRevision);
        }

        ExactLocalPlacementUnaryResult gatewayRejectedAtRevision(long currentRevision) {
            // Needs a strictly newer revision than the accepted result it replaces.
            if (!accepted() || currentRevision <= routingAuthorityRevision) {
                throw new IllegalArgumentException("invalid exact unary gateway rejection revision");
            }
            return rejected(
                    zone,
                    ordinal,
                    templateHash,
                    anchor,
                    DynamicRegionalPlanner.ExactPlacementFailureStage.GATEWAY,
                    DynamicRegionalPlanner.ExactPlacementFailureReason
                            .GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                    "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal,
                    currentRevision);
        }

        boolean matches(
                MacroZone requestedZone,
                int requestedOrdinal,
                String requestedTemplateHash,
                RegionalSettlementPlan.Point requestedAnchor) {
            // Compares zone, ordinal, template hash and anchor only.
            return zone == requestedZone
                    && ordinal == requestedOrdinal
                    && templateHash.equals(requestedTemplateHash)
                    && anchor.equals(requestedAnchor);
        }

        static ExactLocalPlacementUnaryResult accepted(
                MacroZone zone,
                int ordinal,
                String templateHash,
                RegionalSettlementPlan.Point anchor,
                TerrainOracle.ColumnSample anchorSample,
                RegionalSettlementPlan.Point gatewayPoint,
                TerrainOracle.ColumnSample gatewaySample,
                RegionalSettlementPlan.Point outwardPort,
                TerrainOracle.ColumnSample outwardPortSample,
                LocalEnvelopeCertificate certificate) {
            // Stamps revision 0.
            return accepted(
                    zone,
                    ordinal,
                    templateHash,
                    anchor,
                    anchorSample,
                    gatewayPoint,
                    gatewaySample,
                    outwardPort,
                    outwardPortSample,
                    certificate,
                    0L);
        }

        static ExactLocalPlacementUnaryResult accepted(
                MacroZone zone,
                int ordinal,
                String templateHash,
                RegionalSettlementPlan.Point anchor,
                TerrainOracle.ColumnSample anchorSample,
                RegionalSettlementPlan.Point gatewayPoint,
                TerrainOracle.ColumnSample gatewaySample,
                RegionalSettlementPlan.Point outwardPort,
                TerrainOracle.ColumnSample outwardPortSample,
                LocalEnvelopeCertificate certificate,
                long routingAuthorityRevision) {
            return new ExactLocalPlacementUnaryResult(
                    zone, ordinal, templateHash, anchor, routingAuthorityRevision,
                    Objects.requireNonNull(anchorSample, "accepted exact unary anchor sample"),
                    Objects.requireNonNull(gatewayPoint, "accepted exact unary gateway"),
                    Objects.requireNonNull(gatewaySample, "accepted exact unary gateway sample"),
                    Objects.requireNonNull(outwardPort, "accepted exact unary outward port"),
                    Objects.requireNonNull(outwardPortSample, "accepted exact unary outward-port sample"),
                    Objects.requireNonNull(certificate, "accepted exact unary certificate"),
                    DynamicRegionalPlanner.ExactPlacementFailureStage.NONE,
                    DynamicRegionalPlanner.ExactPlacementFailureReason.NONE,
                    "none");
        }

        static ExactLocalPlacementUnaryResult rejected(
                MacroZone zone,
                int ordinal,
                String templateHash,
                RegionalSettlementPlan.Point anchor,
                DynamicRegionalPlanner.ExactPlacementFailureStage failureStage,
                DynamicRegionalPlanner.ExactPlacementFailureReason failureReason,
                String failure) {
            // Stamps revision 0.
            return rejected(
                    zone,
                    ordinal,
                    templateHash,
                    anchor,
                    failureStage,
                    failureReason,
                    failure,
                    0L);
        }

        static ExactLocalPlacementUnaryResult rejected(
                MacroZone zone,
                int ordinal,
                String templateHash,
                RegionalSettlementPlan.Point anchor,
                DynamicRegionalPlanner.ExactPlacementFailureStage failureStage,
                DynamicRegionalPlanner.ExactPlacementFailureReason failureReason,
                String failure,
                long routingAuthorityRevision) {
            // A rejection must name a real stage and reason, never NONE.
            if (failureStage == DynamicRegionalPlanner.ExactPlacementFailureStage.NONE
                    || failureReason == DynamicRegionalPlanner.ExactPlacementFailureReason.NONE) {
                throw new IllegalArgumentException(
                        "rejected exact unary result needs a typed failure");
            }
            return new ExactLocalPlacementUnaryResult(
                    zone, ordinal, templateHash, anchor, routingAuthorityRevision,
                    null, null, null, null, null, null,
                    failureStage, failureReason, failure);
        }
    }

    /**
     * Outcome of the local-envelope surface preflight, mapped to the seal failure it predicts.
     */
    enum LocalSurfacePreflight {
        /**
         * Lava maps to the same seal failure as surface water, DRY_CORE_SURFACE_FLUID, matching
         * what the final seal reports.
         */
        CLEAR(LocalEnvelopeSealFailure.NONE),
        ENVELOPE_SURFACE_LAVA(LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID),
        ENVELOPE_OCEAN_BIOME(LocalEnvelopeSealFailure.OCEAN_BIOME_IN_ENVELOPE_OR_HALO),
        DRY_CORE_SURFACE_WATER(LocalEnvelopeSealFailure.DRY_CORE_SURFACE_FLUID);

        private static final LocalSurfacePreflight[] VALUES = values();

        private final LocalEnvelopeSealFailure sealFailure;

        LocalSurfacePreflight(LocalEnvelopeSealFailure sealFailure) {
            this.sealFailure = Objects.requireNonNull(
                    sealFailure, "local surface-preflight seal failure");
        }

        boolean clear() {
            return this == CLEAR;
        }

        LocalEnvelopeSealFailure sealFailure() {
            return sealFailure;
        }

        /**
         * ordinal + 1, so 0 stays free to mean "not stored".
         */
        private byte encoded() {
            return (byte) (ordinal() + 1);
        }

        private static LocalSurfacePreflight decode(byte encoded) {
            // Any byte outside 1..values().length throws IllegalStateException.
            int index = Byte.toUnsignedInt(encoded) - 1;
            if (index < 0 || index >= VALUES.length) {
                throw new IllegalStateException("invalid cached local surface-preflight state");
            }
            return VALUES[index];
        }
    }

    public enum LocalEnvelopeSealFailure {
        NONE,
        OUTSIDE_REQUIRED_MACRO_ZONE,
        FOREIGN_STRUCTURE_PROTECTION,
        LAYOUT_ENVELOPE_HASH_MISMATCH,
        DRY_CORE_SURFACE_FLUID,
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO,
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO,
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL
    }

    public record LocalEnvelopeSealResult(
            boolean certified,
            LocalEnvelopeSealFailure failure,
            LocalEnvelopeCertificate certificate) {
        /**
         * certified must equal both "failure is NONE" and "certificate present", so an
         * inconsistent mix throws.
         */
        public LocalEnvelopeSealResult {
            failure = Objects.requireNonNull(failure, "local-envelope seal failure");
            if (certified != (failure == LocalEnvelopeSealFailure.NONE)
                    || certified != (certificate != null)) {
                throw new IllegalArgumentException("local-envelope seal result is internally inconsistent");
            }
        }

        private static LocalEnvelopeSealResult accepted(LocalEnvelopeCertificate certificate) {
            return new LocalEnvelopeSealResult(
                    true,
                    LocalEnvelopeSealFailure.NONE,
                    Objects.requireNonNull(certificate, "accepted local-envelope certificate"));
        }

        private static LocalEnvelopeSealResult rejected(LocalEnvelopeSealFailure failure) {
            // A rejection with NONE as its reason throws.
            if (failure == LocalEnvelopeSealFailure.NONE) {
                throw new IllegalArgumentException("rejected local envelope needs a reason");
            }
            return new LocalEnvelopeSealResult(false, failure, null);
        }
    }

    public enum DiagnosticsStage {
        GRID_BUILD_COMPLETE,
        FLEET_ROUTING_IN_PROGRESS,
        FLEET_ROUTING_COMPLETE,
        FLEET_ROUTING_FAILED
    }

    /** Checked physical exact-location accounting for one macro zone. */
    public record ZonePhysicalExactAudit(
            MacroZone zone,
            long ordinaryCacheMisses,
            long primitiveCacheHits,
            long primitiveCacheMisses,
            long primitiveCacheEvictions) {
        /**
         * All counters must be non-negative.
         */
        public ZonePhysicalExactAudit {
            Objects.requireNonNull(zone, "physical exact audit zone");
            if (ordinaryCacheMisses < 0L || primitiveCacheHits < 0L
                    || primitiveCacheMisses < 0L || primitiveCacheEvictions < 0L) {
                throw new IllegalArgumentException("negative physical exact audit counter");
            }
        }

        /**
         * Physical computations are ordinary plus primitive cache misses, summed with addExact.
         */
        public long physicalComputations() {
            return Math.addExact(ordinaryCacheMisses, primitiveCacheMisses);
        }
    }

    /**
     * Exact-location accounting for all five zones in progression order.
     *
     * <p>Physical computations are ordinary plus primitive cache misses; cache hits are reported separately
     * and not counted as computations.</p>
     */
    public record PhysicalExactAudit(List<ZonePhysicalExactAudit> zones) {
        public PhysicalExactAudit {
            // Null becomes empty and fails; the zones must appear exactly in progression order.
            zones = zones == null ? List.of() : List.copyOf(zones);
            if (zones.size() != MacroZone.values().length
                    || !zones.stream().map(ZonePhysicalExactAudit::zone).toList()
                    .equals(MacroZone.progressionOrder())) {
                throw new IllegalArgumentException(
                        "physical exact audit requires five progression-ordered zones");
            }
        }

        /**
         * Each total sums the per-zone values with addExact, throwing on overflow.
         */
        public long ordinaryCacheMisses() {
            long total = 0L;
            for (ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.ordinaryCacheMisses());
            }
            return total;
        }

        public long primitiveCacheHits() {
            long total = 0L;
            for (ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.primitiveCacheHits());
            }
            return total;
        }

        public long primitiveCacheMisses() {
            long total = 0L;
            for (ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.primitiveCacheMisses());
            }
            return total;
        }

        public long primitiveCacheEvictions() {
            long total = 0L;
            for (ZonePhysicalExactAudit zone : zones) {
                total = Math.addExact(total, zone.primitiveCacheEvictions());
            }
            return total;
        }

        public long physicalComputations() {
            return Math.addExact(ordinaryCacheMisses(), primitiveCacheMisses());
        }
    }

    public record BuildDiagnostics(
            long layoutProbeSamples,
            long exactInteriorSamples,
            long localEnvelopeSealCacheHits,
            long localEnvelopeSealCacheMisses,
            long localEnvelopeSealCacheEvictions,
            long surfaceHydrologySamples,
            long waterComponentWalks,
            long coarseRoutingSamples,
            long exactRouteSealAttempts,
            long rejectedRouteSeals,
            long exactRouteHydrologyRequests,
            long exactHydrologyDuringCoarseAStar,
            long hydrologyTileCacheHits,
            long hydrologyTileCacheMisses,
            long hydrologyTileCacheEvictions,
            long waterComponentCacheHits,
            long waterComponentCacheMisses,
            long waterComponentCacheEvictions,
            long waterComponentDecisions,
            long oceanBiomeEvidenceRejects,
            long provenOceanLikeRejects,
            long incompleteComponentEvidenceRejects,
            long scenicColumnLimitRejects,
            long scenicCrossWidthRejects,
            long directHydrologyColumnProbes,
            long denseHydrologyTilePromotions,
            long denseHydrologyTileColumnsFilled,
            long generatorHydrologyCoordinateResamples,
            long generatorHydrologyCacheEvictions,
            PhysicalExactAudit physicalExactAudit,
            DiagnosticsStage stage) {
        public BuildDiagnostics {
            // Every counter must be non-negative, and the audit and stage must be present.
            Objects.requireNonNull(physicalExactAudit, "physical exact audit");
            Objects.requireNonNull(stage, "regional-grid diagnostics stage");
            long[] counters = new long[]{
                    layoutProbeSamples, exactInteriorSamples,
                    localEnvelopeSealCacheHits, localEnvelopeSealCacheMisses,
                    localEnvelopeSealCacheEvictions,
                    surfaceHydrologySamples, waterComponentWalks, coarseRoutingSamples,
                    exactRouteSealAttempts, rejectedRouteSeals,
                    exactRouteHydrologyRequests, exactHydrologyDuringCoarseAStar,
                    hydrologyTileCacheHits, hydrologyTileCacheMisses,
                    hydrologyTileCacheEvictions, waterComponentCacheHits,
                    waterComponentCacheMisses, waterComponentCacheEvictions,
                    waterComponentDecisions, oceanBiomeEvidenceRejects,
                    provenOceanLikeRejects, incompleteComponentEvidenceRejects,
                    scenicColumnLimitRejects, scenicCrossWidthRejects,
                    directHydrologyColumnProbes, denseHydrologyTilePromotions,
                    denseHydrologyTileColumnsFilled, generatorHydrologyCoordinateResamples,
                    generatorHydrologyCacheEvictions
            };
            for (long counter : counters) {
                if (counter < 0L) {
                    throw new IllegalArgumentException("negative regional-grid diagnostics");
                }
            }
        }

        /** True when no hydrology tile or generator hydrology entry was evicted or resampled. */
        public boolean hydrologyNoResamplingGuaranteed() {
            // True only when all three eviction or resample counters are zero.
            return hydrologyTileCacheEvictions == 0L
                    && generatorHydrologyCoordinateResamples == 0L
                    && generatorHydrologyCacheEvictions == 0L;
        }
    }

    /** Mutable counters owned by one grid build and its fleet routing session. */
    static final class MutableDiagnostics {
        /**
         * Per-zone counters indexed by progression index; the scalar counters below are bumped
         * directly by the factory, views and water cache.
         */
        private final long[] ordinaryExactPlacementCacheMisses =
                new long[MacroZone.values().length];
        private final long[] primitiveExactUnaryCacheHits =
                new long[MacroZone.values().length];
        private final long[] primitiveExactUnaryCacheMisses =
                new long[MacroZone.values().length];
        private final long[] primitiveExactUnaryCacheEvictions =
                new long[MacroZone.values().length];
        private long layoutProbeSamples;
        private long exactInteriorSamples;
        private long localEnvelopeSealCacheHits;
        private long localEnvelopeSealCacheMisses;
        private long localEnvelopeSealCacheEvictions;
        private long surfaceHydrologySamples;
        private long waterComponentWalks;
        private long coarseRoutingSamples;
        private long exactRouteSealAttempts;
        private long rejectedRouteSeals;
        private long exactRouteHydrologyRequests;
        private long exactHydrologyDuringCoarseAStar;
        private long hydrologyTileCacheHits;
        private long hydrologyTileCacheMisses;
        private long hydrologyTileCacheEvictions;
        private long waterComponentCacheHits;
        private long waterComponentCacheMisses;
        private long waterComponentCacheEvictions;
        private long waterComponentDecisions;
        private long oceanBiomeEvidenceRejects;
        private long provenOceanLikeRejects;
        private long incompleteComponentEvidenceRejects;
        private long scenicColumnLimitRejects;
        private long scenicCrossWidthRejects;

        /**
         * Each record method increments with incrementExact, throwing on overflow.
         */
        synchronized void recordOrdinaryExactPlacementCacheMiss(MacroZone zone) {
            int index = physicalExactIndex(zone);
            ordinaryExactPlacementCacheMisses[index] = Math.incrementExact(
                    ordinaryExactPlacementCacheMisses[index]);
        }

        synchronized void recordPrimitiveExactUnaryCacheHit(MacroZone zone) {
            int index = physicalExactIndex(zone);
            primitiveExactUnaryCacheHits[index] = Math.incrementExact(
                    primitiveExactUnaryCacheHits[index]);
        }

        synchronized void recordPrimitiveExactUnaryCacheMiss(MacroZone zone) {
            int index = physicalExactIndex(zone);
            primitiveExactUnaryCacheMisses[index] = Math.incrementExact(
                    primitiveExactUnaryCacheMisses[index]);
        }

        synchronized void recordPrimitiveExactUnaryCacheEviction(MacroZone zone) {
            int index = physicalExactIndex(zone);
            primitiveExactUnaryCacheEvictions[index] = Math.incrementExact(
                    primitiveExactUnaryCacheEvictions[index]);
        }

        synchronized PhysicalExactAudit physicalExactAudit() {
            ArrayList<ZonePhysicalExactAudit> zones =
                    new ArrayList<>(MacroZone.values().length);
            for (MacroZone zone : MacroZone.progressionOrder()) {
                int index = physicalExactIndex(zone);
                zones.add(new ZonePhysicalExactAudit(
                        zone,
                        ordinaryExactPlacementCacheMisses[index],
                        primitiveExactUnaryCacheHits[index],
                        primitiveExactUnaryCacheMisses[index],
                        primitiveExactUnaryCacheEvictions[index]));
            }
            return new PhysicalExactAudit(zones);
        }

        private static int physicalExactIndex(MacroZone zone) {
            return Objects.requireNonNull(zone, "physical exact audit zone").progressionIndex();
        }

        /**
         * Combines this build's counters with the terrain's own hydrology probe counters and a
         * fresh physical audit.
         */
        BuildDiagnostics snapshot(
                TerrainOracle.HydrologyProbeDiagnostics hydrology,
                DiagnosticsStage stage) {
            Objects.requireNonNull(hydrology, "generator hydrology diagnostics");
            return new BuildDiagnostics(
                    layoutProbeSamples, exactInteriorSamples,
                    localEnvelopeSealCacheHits, localEnvelopeSealCacheMisses,
                    localEnvelopeSealCacheEvictions,
                    surfaceHydrologySamples, waterComponentWalks, coarseRoutingSamples,
                    exactRouteSealAttempts, rejectedRouteSeals,
                    exactRouteHydrologyRequests, exactHydrologyDuringCoarseAStar,
                    hydrologyTileCacheHits, hydrologyTileCacheMisses,
                    hydrologyTileCacheEvictions, waterComponentCacheHits,
                    waterComponentCacheMisses, waterComponentCacheEvictions,
                    waterComponentDecisions, oceanBiomeEvidenceRejects,
                    provenOceanLikeRejects, incompleteComponentEvidenceRejects,
                    scenicColumnLimitRejects, scenicCrossWidthRejects,
                    hydrology.directColumnProbes(), hydrology.denseTilePromotions(),
                    hydrology.denseTileColumnsFilled(), hydrology.coordinateResamples(),
                    hydrology.cacheEvictions(), physicalExactAudit(), stage);
        }
    }
}
