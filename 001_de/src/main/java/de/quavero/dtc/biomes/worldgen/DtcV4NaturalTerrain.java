/*
 * Defines the read-only queries that planning code makes against the natural terrain and derives
 * site statistics from them. Implementations supply heightmap heights and density columns. The
 * default methods turn these into column samples, surface samples with a wet flag, and batches
 * keyed by packed X/Z. assess gathers sample positions over a footprint and its exit corridors and
 * reads each column's ground Y once. It reduces them to a wet count, extremes, mean, standard
 * deviation and the largest step between grid neighbours.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Read-only view of the natural terrain used for column sampling and site
 * assessment.
 */
public interface DtcV4NaturalTerrain {
    /** Whether planning queries may be called concurrently. */
    default boolean supportsConcurrentPlanningQueries() {
        return false;
    }

    int baseHeight(int blockX, int blockZ, Heightmap.Types heightmapType);

    default int estimatedGroundY(int blockX, int blockZ) {
        // The ocean-floor heightmap gives the first free Y, so the solid ground block is the one
        // just below it.
        return sampleSurface(blockX, blockZ).oceanFloorFreeY() - 1;
    }

    NoiseColumn baseColumn(int blockX, int blockZ);

    default ColumnSample sampleColumn(int blockX, int blockZ) {
        int oceanFloorFreeY = baseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG);
        int worldSurfaceFreeY = baseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG);
        return new ColumnSample(baseColumn(blockX, blockZ), oceanFloorFreeY, worldSurfaceFreeY);
    }

    default SurfaceSample sampleSurface(int blockX, int blockZ) {
        return sampleColumn(blockX, blockZ).surface();
    }

    /** Returns sampled columns keyed by packed position. Implementations may override. */
    default Map<Long, ColumnSample> sampleColumnBatch(int blockX, int blockZ) {
        // This default batch holds only the requested column. An override may return more columns,
        // and sampleSurfaceBatch converts all of them.
        return Map.of(pack(blockX, blockZ), sampleColumn(blockX, blockZ));
    }

    /** Surface-only view of {@link #sampleColumnBatch(int, int)}. */
    default Map<Long, SurfaceSample> sampleSurfaceBatch(int blockX, int blockZ) {
        Map<Long, ColumnSample> columns = Objects.requireNonNull(
                sampleColumnBatch(blockX, blockZ), "natural column batch");
        Map<Long, SurfaceSample> result = new LinkedHashMap<>();
        columns.forEach((key, column) -> result.put(
                key, Objects.requireNonNull(column, "natural column sample").surface()));
        // The returned map is unmodifiable. A null batch or a null column fails at once with a
        // named NullPointerException.
        return Map.copyOf(result);
    }

    /** Evaluates a footprint and its direct exit corridors at every block column. */
    default Assessment assess(Bounds footprint, List<Bounds> exitCorridors) {
        return assess(footprint, exitCorridors, 1);
    }

    /** Evaluates a footprint and its direct exit corridors at a caller-defined spacing. */
    default Assessment assess(Bounds footprint,
                              List<Bounds> exitCorridors,
                              int sampleSpacing) {
        Objects.requireNonNull(footprint, "footprint");
        Objects.requireNonNull(exitCorridors, "exit corridors");
        if (sampleSpacing < 1) {
            throw new IllegalArgumentException("sample spacing must be positive");
        }
        // The set makes columns where the footprint and corridors overlap get sampled and counted
        // once. A footprint always covers at least one column, so sampleCount is at least 1 and
        // the min and max never keep their sentinel values.
        Set<Long> positions = new LinkedHashSet<>();
        addSamples(positions, footprint, sampleSpacing);
        for (Bounds corridor : exitCorridors) {
            addSamples(positions, Objects.requireNonNull(corridor, "exit corridor"), sampleSpacing);
        }

        int wetSurfaceColumns = 0;
        int minimumGroundY = Integer.MAX_VALUE;
        int maximumGroundY = Integer.MIN_VALUE;
        double mean = 0.0D;
        double squaredDeviation = 0.0D;
        int sampleCount = 0;
        Map<Long, Integer> groundByPosition = new HashMap<>(positions.size());
        for (Long position : positions) {
            long packed = position;
            int blockX = unpackX(packed);
            int blockZ = unpackZ(packed);
            SurfaceSample sample = sampleSurface(blockX, blockZ);
            // This uses the same ground rule as estimatedGroundY, read through sampleSurface so
            // the wet flag and height come from one sample.
            int groundY = sample.oceanFloorFreeY() - 1;
            if (sample.wet()) {
                wetSurfaceColumns++;
            }
            minimumGroundY = Math.min(minimumGroundY, groundY);
            maximumGroundY = Math.max(maximumGroundY, groundY);

            // Welford's online mean and variance.
            sampleCount++;
            // delta uses the old mean and the second factor uses the updated one. For heights 70
            // then 74: after the first, mean is 70 and the sum is 0; after the second, delta is 4,
            // mean is 72 and the sum grows by 4 * 2 = 8.
            double delta = groundY - mean;
            mean += delta / sampleCount;
            squaredDeviation += delta * (groundY - mean);
            groundByPosition.put(packed, groundY);
        }

        // Each sample is compared only with the sample one spacing further along +X and along +Z,
        // so each adjacent pair is seen once. Neighbours are looked up among sampled positions
        // only, so samples on corridor grids aligned differently from the footprint are never
        // paired.
        int maximumAdjacentSampleStep = 0;
        for (Map.Entry<Long, Integer> sample : groundByPosition.entrySet()) {
            int blockX = unpackX(sample.getKey());
            int blockZ = unpackZ(sample.getKey());
            maximumAdjacentSampleStep = Math.max(
                    maximumAdjacentSampleStep,
                    neighborStep(
                            groundByPosition,
                            sample.getValue(),
                            blockX + sampleSpacing,
                            blockZ));
            maximumAdjacentSampleStep = Math.max(
                    maximumAdjacentSampleStep,
                    neighborStep(
                            groundByPosition,
                            sample.getValue(),
                            blockX,
                            blockZ + sampleSpacing));
        }

        // This is the population deviation, dividing by n. For 70 and 74 it is sqrt(8 / 2) = 2,
        // and a single sample gives 0.
        double standardDeviation = sampleCount < 2
                ? 0.0D
                : Math.sqrt(squaredDeviation / sampleCount);
        return new Assessment(
                sampleSpacing,
                sampleCount,
                wetSurfaceColumns,
                minimumGroundY,
                maximumGroundY,
                maximumAdjacentSampleStep,
                mean,
                standardDeviation);
    }

    int constructiveEnvironmentGroundY(int blockX, int blockZ);

    private static void addSamples(
            Set<Long> positions, Bounds bounds, int spacing) {
        // The loop counters are long so that stepping past Integer.MAX_VALUE ends the loop instead
        // of wrapping to a negative int.
        for (long blockZ = bounds.minBlockZ(); blockZ <= bounds.maxBlockZ(); blockZ += spacing) {
            for (long blockX = bounds.minBlockX(); blockX <= bounds.maxBlockX(); blockX += spacing) {
                positions.add(pack((int) blockX, (int) blockZ));
            }
        }
    }

    private static boolean hasOpenSurfaceWater(
            NoiseColumn column, int oceanFloorFreeY, int worldSurfaceFreeY) {
        // Scans the blocks from the first free ocean-floor Y up to, but not including, the first
        // free surface Y for still or flowing water.
        for (int blockY = oceanFloorFreeY; blockY < worldSurfaceFreeY; blockY++) {
            if (isWater(column.getBlock(blockY).getFluidState())) {
                return true;
            }
        }

        // An ice top with water within four blocks beneath it, reached through
        // ice only, also counts as surface water.
        int topY = worldSurfaceFreeY - 1;
        BlockState top = column.getBlock(topY);
        if (!isIce(top)) {
            return false;
        }
        // At most four blocks below the top are checked. A block that is neither ice nor water
        // stops the search as dry, and four ice blocks with no water below also count as dry.
        for (int depth = 1; depth <= 4; depth++) {
            BlockState below = column.getBlock(topY - depth);
            if (isWater(below.getFluidState())) {
                return true;
            }
            if (!isIce(below)) {
                return false;
            }
        }
        return false;
    }

    private static boolean isIce(BlockState state) {
        return state.is(Blocks.ICE)
                || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.BLUE_ICE)
                || state.is(Blocks.FROSTED_ICE);
    }

    private static boolean isWater(FluidState state) {
        return state.getType().isSame(Fluids.WATER)
                || state.getType().isSame(Fluids.FLOWING_WATER);
    }

    private static int neighborStep(Map<Long, Integer> heights,
                                    int groundY,
                                    int neighborX,
                                    int neighborZ) {
        Integer neighbor = heights.get(pack(neighborX, neighborZ));
        // A neighbour that was not sampled contributes a step of 0.
        return neighbor == null ? 0 : Math.abs(groundY - neighbor);
    }

    private static long pack(int blockX, int blockZ) {
        // X goes in the high 32 bits and Z, masked to its unsigned 32 bits, in the low half, so a
        // negative Z cannot spill into X. For example, pack(-1, 2) is 0xFFFFFFFF00000002.
        return ((long) blockX << 32) ^ (blockZ & 0xffffffffL);
    }

    private static int unpackX(long packed) {
        // The arithmetic shift restores X's sign: 0xFFFFFFFF00000002 >> 32 is -1.
        return (int) (packed >> 32);
    }

    private static int unpackZ(long packed) {
        // Truncating to int keeps the low half, which gives back Z = 2 in the same example.
        return (int) packed;
    }

    /** Inclusive block-column rectangle for footprints and their immediate approaches. */
    public record Bounds(
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        public Bounds {
            // Equal minimum and maximum are allowed, so a single column is valid and every Bounds
            // covers at least one column.
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException(
                        "natural-terrain bounds are inverted");
            }
        }
    }

    /** One density column plus its heightmap heights. */
    public record ColumnSample(NoiseColumn column,
                               int oceanFloorFreeY,
                               int worldSurfaceFreeY) {
        public ColumnSample {
            Objects.requireNonNull(column, "natural density column");
        }

        public SurfaceSample surface() {
            return new SurfaceSample(
                    oceanFloorFreeY,
                    worldSurfaceFreeY,
                    hasOpenSurfaceWater(column, oceanFloorFreeY, worldSurfaceFreeY));
        }
    }

    public record SurfaceSample(int oceanFloorFreeY,
                                int worldSurfaceFreeY,
                                boolean wet) {}

    /** Aggregate suitability report. */
    public record Assessment(
            int sampleSpacing,
            int sampleCount,
            int wetSurfaceColumns,
            int minimumGroundY,
            int maximumGroundY,
            int maximumAdjacentSampleStep,
            double meanGroundY,
            double groundHeightStandardDeviation) {
        public double surfaceWaterRatio() {
            // Zero samples can occur only for an Assessment built directly, because assess always
            // samples at least one column.
            return sampleCount == 0
                    ? 0.0D
                    : wetSurfaceColumns / (double) sampleCount;
        }

        public int reliefSpan() {
            return sampleCount == 0 ? 0 : maximumGroundY - minimumGroundY;
        }

        /** Surface ice over water counts as water here. */
        public boolean surfaceWaterFree() {
            return wetSurfaceColumns == 0;
        }
    }
}
