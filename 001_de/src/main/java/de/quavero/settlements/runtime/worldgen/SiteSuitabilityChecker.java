/*
 * Judges whether the land around a centre point can hold a settlement by sampling a square grid of
 * terrain columns and applying SiteRules limits. evaluate asks the chunk generator for each
 * column's surface height and the block just below it, then passes plain samples to assess. assess
 * derives the height range, the steepest step between neighbouring samples, the water fraction,
 * the lava count and a build-height check. It returns a Result whose rejection reasons are empty
 * only when the site is suitable, and because it needs no world it can be called on its own.
 */
package de.quavero.settlements.runtime.worldgen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluids;

public final class SiteSuitabilityChecker {
    public Result evaluate(
            Structure.GenerationContext context,
            BlockPos center,
            int halfExtentBlocks,
            RuntimeWorldgenConfiguration.SiteRules rules
    ) {
        // A zero or negative extent would give too few distinct offsets to form the grid that
        // assess requires.
        if (halfExtentBlocks <= 0) {
            throw new IllegalArgumentException("halfExtentBlocks must be positive");
        }
        // Five evenly spaced offsets from -h to +h, rounded and deduplicated, e.g. h 8 gives -8,
        // -4, 0, 4, 8 (25 samples). With h 1, Math.round turns -0.5 into 0 and 0.5 into 1, leaving
        // -1, 0, 1 (9 samples).
        int[] offsets = sampleOffsets(halfExtentBlocks);
        List<TerrainSample> samples = new ArrayList<>(offsets.length * offsets.length);
        int water = 0;
        int lava = 0;
        for (int xIndex = 0; xIndex < offsets.length; xIndex++) {
            for (int zIndex = 0; zIndex < offsets.length; zIndex++) {
                int dx = offsets[xIndex];
                int dz = offsets[zIndex];
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                int height = context.chunkGenerator().getFirstOccupiedHeight(
                        x, z, Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(), context.randomState()
                );
                NoiseColumn column = context.chunkGenerator().getBaseColumn(
                        x, z, context.heightAccessor(), context.randomState()
                );
                // Reads the block one below the first occupied height, clamped to the world's
                // minimum Y, and checks it for water or lava.
                BlockState surface = column.getBlock(Math.max(
                        context.heightAccessor().getMinY(), height - 1
                ));
                boolean waterSample = surface.getFluidState().is(Fluids.WATER);
                boolean lavaSample = surface.getFluidState().is(Fluids.LAVA);
                if (waterSample) water++;
                if (lavaSample) lava++;
                // Samples are appended x-major, so a sample sits at index xIndex * rowWidth +
                // zIndex, which assess relies on for neighbour lookups.
                samples.add(new TerrainSample(xIndex, zIndex, height, waterSample, lavaSample));
            }
        }
        return assess(
                samples,
                offsets.length,
                rules,
                context.heightAccessor().getMinY(),
                context.heightAccessor().getMaxY()
        );
    }

    static Result assess(
            List<TerrainSample> samples,
            int rowWidth,
            RuntimeWorldgenConfiguration.SiteRules rules,
            int minimumBuildY,
            int maximumBuildY
    ) {
        // Requires a full square grid at least two wide, because slopes are measured between
        // neighbours.
        if (samples == null || samples.isEmpty() || rowWidth < 2
                || samples.size() != rowWidth * rowWidth) {
            throw new IllegalArgumentException("terrain samples must form a square grid");
        }
        int minimum = samples.stream().mapToInt(TerrainSample::surfaceY).min().orElse(minimumBuildY);
        int maximum = samples.stream().mapToInt(TerrainSample::surfaceY).max().orElse(maximumBuildY);
        int water = (int) samples.stream().filter(TerrainSample::water).count();
        int lava = (int) samples.stream().filter(TerrainSample::lava).count();
        // Slope is the largest absolute height step between any sample and its +x or +z neighbour,
        // e.g. heights 64 and 69 side by side give 5.
        int maximumSlope = 0;
        for (TerrainSample sample : samples) {
            if (sample.xIndex() + 1 < rowWidth) {
                maximumSlope = Math.max(
                        maximumSlope,
                        Math.abs(sample.surfaceY()
                                - samples.get((sample.xIndex() + 1) * rowWidth + sample.zIndex()).surfaceY())
                );
            }
            if (sample.zIndex() + 1 < rowWidth) {
                maximumSlope = Math.max(
                        maximumSlope,
                        Math.abs(sample.surfaceY()
                                - samples.get(sample.xIndex() * rowWidth + sample.zIndex() + 1).surfaceY())
                );
            }
        }
        double waterFraction = (double) water / (double) samples.size();
        List<String> reasons = new ArrayList<>();
        if (maximum - minimum > rules.maximumHeightDifference()) {
            reasons.add("height_difference");
        }
        // Local slope is measured against the same maximumHeightDifference limit as the overall
        // height range.
        if (maximumSlope > rules.maximumHeightDifference()) {
            reasons.add("local_slope");
        }
        if (waterFraction > rules.maximumWaterFraction()) {
            reasons.add("water_fraction");
        }
        if (rules.rejectLava() && lava > 0) {
            reasons.add("lava");
        }
        // Surfaces that only touch the minimum or maximum build Y also count as rejected, since
        // the comparisons include equality.
        if (minimum <= minimumBuildY || maximum >= maximumBuildY) {
            reasons.add("world_build_height");
        }
        // suitable is true only when no reason was added; reasons appear in the fixed order of the
        // checks above.
        return new Result(
                reasons.isEmpty(),
                minimum,
                maximum,
                maximumSlope,
                waterFraction,
                lava,
                samples.size(),
                reasons
        );
    }

    private static int[] sampleOffsets(int halfExtentBlocks) {
        LinkedHashSet<Integer> values = new LinkedHashSet<>();
        for (int index = 0; index < 5; index++) {
            values.add((int) Math.round(-halfExtentBlocks + index * (halfExtentBlocks * 2.0D / 4.0D)));
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    record TerrainSample(
            int xIndex,
            int zIndex,
            int surfaceY,
            boolean water,
            boolean lava
    ) {
    }

    public record Result(
            boolean suitable,
            int minimumSurfaceY,
            int maximumSurfaceY,
            int maximumAdjacentSlope,
            double waterFraction,
            int lavaSamples,
            int sampleCount,
            List<String> rejectionReasons
    ) {
        public Result {
            rejectionReasons = List.copyOf(rejectionReasons);
        }

        /**
         * The midpoint of the lowest and highest samples, not an average over all samples, rounded
         * down by integer division, e.g. 60 and 65 give 62.
         */
        public int meanSurfaceY() {
            return minimumSurfaceY + (maximumSurfaceY - minimumSurfaceY) / 2;
        }
    }
}
