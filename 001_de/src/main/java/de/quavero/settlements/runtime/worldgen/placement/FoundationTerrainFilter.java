/*
 * Describes a structure's rectangular foundation and the terrain it accepts: its span, the offset
 * from the sampled surface to the ground plane, and how far columns may rise above (cut) or fall
 * below (fill) that plane. Instances come from the codec or the constructors, and both enforce the
 * same range limits. rotationFor derives the deterministic rotation for a start chunk. footprint
 * turns origin and rotation into an inclusive world rectangle. supports samples each column of
 * that rectangle through a ColumnSampler and accepts it only if every column passes the height and
 * support tests.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.function.IntPredicate;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * Immutable support predicate for a structure whose template supplies its
 * own ground slab. The allowed cut/fill depths are explicit per structure.
 */
public record FoundationTerrainFilter(
        int widthBlocks,
        int depthBlocks,
        int groundLevelDelta,
        int maximumCutBlocks,
        int maximumFillBlocks
) {
    public static final int MAXIMUM_TEMPLATE_SPAN_BLOCKS = 128;
    /**
     * Area cap of 4096 columns, so a full 128-block span on one side limits the other to 32: 128
     * by 32 is accepted, 128 by 33 is rejected.
     */
    public static final int MAXIMUM_FOUNDATION_COLUMNS = 128 * 32;
    public static final int MAXIMUM_GROUND_LEVEL_DELTA = 16;
    public static final int MAXIMUM_CUT_BLOCKS = 16;
    public static final int MAXIMUM_FILL_BLOCKS = 16;

    /**
     * Field ranges mirror the constructor checks; the area cap is not a codec range and is
     * enforced only by the constructor. maximum_fill_blocks may be omitted and then defaults to 0.
     */
    public static final Codec<FoundationTerrainFilter> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.intRange(1, MAXIMUM_TEMPLATE_SPAN_BLOCKS)
                            .fieldOf("width_blocks")
                            .forGetter(FoundationTerrainFilter::widthBlocks),
                    Codec.intRange(1, MAXIMUM_TEMPLATE_SPAN_BLOCKS)
                            .fieldOf("depth_blocks")
                            .forGetter(FoundationTerrainFilter::depthBlocks),
                    Codec.intRange(0, MAXIMUM_GROUND_LEVEL_DELTA)
                            .fieldOf("ground_level_delta")
                            .forGetter(FoundationTerrainFilter::groundLevelDelta),
                    Codec.intRange(0, MAXIMUM_CUT_BLOCKS)
                            .fieldOf("maximum_cut_blocks")
                            .forGetter(FoundationTerrainFilter::maximumCutBlocks),
                    Codec.intRange(0, MAXIMUM_FILL_BLOCKS)
                            .optionalFieldOf("maximum_fill_blocks", 0)
                            .forGetter(FoundationTerrainFilter::maximumFillBlocks)
            ).apply(instance, FoundationTerrainFilter::new));

    /**
     * Allows no fill, so every column surface must be at or above the ground plane.
     */
    public FoundationTerrainFilter(
            int widthBlocks,
            int depthBlocks,
            int groundLevelDelta,
            int maximumCutBlocks
    ) {
        this(widthBlocks, depthBlocks, groundLevelDelta, maximumCutBlocks, 0);
    }

    public FoundationTerrainFilter {
        if (widthBlocks < 1 || widthBlocks > MAXIMUM_TEMPLATE_SPAN_BLOCKS) {
            throw new IllegalArgumentException("foundation width outside supported range");
        }
        if (depthBlocks < 1 || depthBlocks > MAXIMUM_TEMPLATE_SPAN_BLOCKS) {
            throw new IllegalArgumentException("foundation depth outside supported range");
        }
        // The span checks run first, so both factors are at most 128 here and the product cannot
        // overflow.
        if (Math.multiplyExact(widthBlocks, depthBlocks) > MAXIMUM_FOUNDATION_COLUMNS) {
            throw new IllegalArgumentException("foundation area outside supported range");
        }
        if (groundLevelDelta < 0 || groundLevelDelta > MAXIMUM_GROUND_LEVEL_DELTA) {
            throw new IllegalArgumentException("ground-level delta outside supported range");
        }
        if (maximumCutBlocks < 0 || maximumCutBlocks > MAXIMUM_CUT_BLOCKS) {
            throw new IllegalArgumentException("maximum cut outside supported range");
        }
        if (maximumFillBlocks < 0 || maximumFillBlocks > MAXIMUM_FILL_BLOCKS) {
            throw new IllegalArgumentException("maximum fill outside supported range");
        }
    }

    /**
     * Returns Minecraft's deterministic structure rotation for this start
     * chunk and worldgen seed.
     */
    public static Rotation rotationFor(long levelSeed, int chunkX, int chunkZ) {
        // The seed 0 is replaced at once by setLargeFeatureSeed, so the rotation depends only on
        // the level seed and chunk coordinates; the same inputs always give the same rotation.
        final var random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(levelSeed, chunkX, chunkZ);
        return Rotation.getRandom(random);
    }

    public int foundationColumns() {
        return Math.multiplyExact(widthBlocks, depthBlocks);
    }

    /**
     * Projects the authored rectangle into final-world column coordinates.
     * A structure origin marks one corner of the rectangle for every rotation.
     */
    public Footprint footprint(int originX, int originZ, Rotation rotation) {
        Objects.requireNonNull(rotation, "rotation");
        // Quarter turns swap which span runs along X and Z; with width 5, depth 3 and origin (10,
        // 20), NONE gives x 10..14, z 20..22, and CLOCKWISE_90 gives x 8..10, z 20..24. The exact
        // arithmetic throws ArithmeticException on int overflow.
        return switch (rotation) {
            case NONE -> new Footprint(
                    originX,
                    originZ,
                    Math.addExact(originX, widthBlocks - 1),
                    Math.addExact(originZ, depthBlocks - 1)
            );
            case CLOCKWISE_90 -> new Footprint(
                    Math.subtractExact(originX, depthBlocks - 1),
                    originZ,
                    originX,
                    Math.addExact(originZ, widthBlocks - 1)
            );
            case CLOCKWISE_180 -> new Footprint(
                    Math.subtractExact(originX, widthBlocks - 1),
                    Math.subtractExact(originZ, depthBlocks - 1),
                    originX,
                    originZ
            );
            case COUNTERCLOCKWISE_90 -> new Footprint(
                    originX,
                    Math.subtractExact(originZ, widthBlocks - 1),
                    Math.addExact(originX, depthBlocks - 1),
                    originZ
            );
        };
    }

    /**
     * Evaluates every column of the footprint against the foundation plane
     * derived from the center column. Requiring both height maps to agree in
     * each column rejects water-covered columns. Support is checked one block
     * below the lower of the foundation plane and the column surface.
     */
    public boolean supports(int originX, int originZ, Rotation rotation, ColumnSampler sampler) {
        Objects.requireNonNull(sampler, "sampler");
        final Footprint footprint = footprint(originX, originZ, rotation);
        final int centerX = footprint.centerX();
        final int centerZ = footprint.centerZ();
        final ColumnSample center = Objects.requireNonNull(
                sampler.sample(centerX, centerZ),
                "center surface sample"
        );
        // Example: a center surface of 70 with groundLevelDelta 2 puts the plane at 68; with cut 3
        // and fill 1, column surfaces from 67 to 71 pass the height test.
        final int foundationY = finalGroundPlaneY(center.worldSurfaceY());
        final int maximumSurfaceY = Math.addExact(foundationY, maximumCutBlocks);
        final int minimumSurfaceY = Math.subtractExact(foundationY, maximumFillBlocks);
        for (int x = footprint.minX(); x <= footprint.maxX(); x++) {
            for (int z = footprint.minZ(); z <= footprint.maxZ(); z++) {
                // The center sample is reused, so each column is sampled exactly once, width times
                // depth sampler calls in all when every column passes; a null sample throws
                // NullPointerException.
                final ColumnSample heights = x == centerX && z == centerZ
                        ? center
                        : Objects.requireNonNull(sampler.sample(x, z), "foundation surface sample");
                // Returns on the first failing column, so later columns are not sampled.
                if (heights.worldSurfaceY() != heights.oceanFloorY()) {
                    return false;
                }
                if (heights.worldSurfaceY() < minimumSurfaceY) {
                    return false;
                }
                if (heights.worldSurfaceY() > maximumSurfaceY) {
                    return false;
                }
                // With the plane at 68, a surface of 71 is tested at 67 and a surface of 67 at 66.
                final int supportY = Math.min(foundationY - 1, heights.worldSurfaceY() - 1);
                if (!heights.hasDryMotionBlockingSupport(supportY)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes the center column's world-surface height in supports and lowers it by the configured
     * delta; it throws on int underflow.
     */
    public int finalGroundPlaneY(int projectedBottomY) {
        return Math.subtractExact(projectedBottomY, groundLevelDelta);
    }

    /** Inclusive immutable rectangular footprint in world X/Z. */
    public record Footprint(int minX, int minZ, int maxX, int maxZ) {
        public Footprint {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("inverted footprint");
            }
        }

        /**
         * Summing as long avoids int overflow; division truncates toward zero, so x 10..13 gives
         * 11 but x -5..-2 gives -3, the upper of the two middle columns.
         */
        public int centerX() {
            return (int) (((long) minX + maxX) / 2L);
        }

        public int centerZ() {
            return (int) (((long) minZ + maxZ) / 2L);
        }

        /**
         * Bounds are inclusive, hence the +1: x 10..14 by z 20..22 gives 5 times 3, which is 15
         * columns.
         */
        public int columns() {
            return Math.multiplyExact(
                    Math.addExact(Math.subtractExact(maxX, minX), 1),
                    Math.addExact(Math.subtractExact(maxZ, minZ), 1)
            );
        }
    }

    /** Immutable terrain/support facts for one world X/Z sample. */
    public record ColumnSample(
            int worldSurfaceY,
            int oceanFloorY,
            IntPredicate dryMotionBlockingSupport
    ) {
        public ColumnSample {
            Objects.requireNonNull(dryMotionBlockingSupport, "dryMotionBlockingSupport");
        }

        /**
         * The result means whatever the supplied predicate decides for that block height; supports
         * passes a height one below the lower of the plane and the column surface.
         */
        public boolean hasDryMotionBlockingSupport(int blockY) {
            return dryMotionBlockingSupport.test(blockY);
        }
    }

    /** Samples terrain facts for one world column. */
    @FunctionalInterface
    public interface ColumnSampler {
        /**
         * Called once per footprint column by supports and must not return null.
         */
        ColumnSample sample(int blockX, int blockZ);
    }
}
