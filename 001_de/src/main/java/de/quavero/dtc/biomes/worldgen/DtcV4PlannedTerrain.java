/*
 * Describes the planned terrain as planning code reads it: heightmap heights and density columns
 * go in, and column and surface samples come out. Optional regional queries default to unsupported
 * or empty. Unlike the natural view, a surface sample merges the fluids above the ocean floor into
 * one SurfaceFluid. It also records whether the ground block below is a dry full block.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Read interface over the planned terrain. */
public interface DtcV4PlannedTerrain {
    int baseHeight(int blockX, int blockZ, Heightmap.Types heightmapType);

    NoiseColumn baseColumn(int blockX, int blockZ);

    default ColumnSample sampleColumn(int blockX, int blockZ) {
        int oceanFloorFreeY = baseHeight(
                blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG);
        int worldSurfaceFreeY = baseHeight(
                blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG);
        return new ColumnSample(
                baseColumn(blockX, blockZ),
                oceanFloorFreeY,
                worldSurfaceFreeY);
    }

    default SurfaceSample sampleSurface(int blockX, int blockZ) {
        return sampleColumn(blockX, blockZ).surface();
    }

    /** Surface and city reservation for one column; unsupported by default. */
    default PreparedSurface sampleSurfaceWithReservation(int blockX, int blockZ) {
        // The default throws for every column, so only implementations that override it answer
        // this query.
        throw new UnsupportedOperationException(
                "Exact regional surface and reservation query is unavailable");
    }

    /** Returns an already-prepared surface for the column, if any; empty by default. */
    default Optional<PreparedSurface> peekPreparedSurface(int blockX, int blockZ) {
        return Optional.empty();
    }

    DtcV4CityTerrainPlan plan();

    /** A surface sample plus whether the column is reserved by the city. */
    record PreparedSurface(SurfaceSample surface, boolean cityReserved) {
        public PreparedSurface {
            Objects.requireNonNull(surface, "prepared final surface");
        }
    }

    /** One planned density column and its heightmap heights. */
    record ColumnSample(NoiseColumn column,
                        int oceanFloorFreeY,
                        int worldSurfaceFreeY) {
        public ColumnSample {
            Objects.requireNonNull(column, "planned density column");
        }

        public SurfaceSample surface() {
            SurfaceFluid fluid = SurfaceFluid.NONE;
            // Merges the fluid of every block from the first free ocean-floor Y up to the first
            // free surface Y. An empty span leaves NONE.
            for (int y = oceanFloorFreeY; y < worldSurfaceFreeY; y++) {
                fluid = fluid.merge(SurfaceFluid.of(column.getBlock(y).getFluidState()));
            }
            return new SurfaceSample(
                    oceanFloorFreeY,
                    worldSurfaceFreeY,
                    fluid,
                    SurfaceSample.dryFullSupport(column.getBlock(oceanFloorFreeY - 1)));
        }
    }

    enum SurfaceFluid {
        NONE,
        WATER,
        LAVA,
        OTHER;

        static SurfaceFluid of(FluidState fluid) {
            if (fluid.isEmpty()) {
                return NONE;
            }
            if (fluid.getType().isSame(Fluids.WATER)
                    || fluid.getType().isSame(Fluids.FLOWING_WATER)) {
                return WATER;
            }
            if (fluid.getType().isSame(Fluids.LAVA)
                    || fluid.getType().isSame(Fluids.FLOWING_LAVA)) {
                return LAVA;
            }
            return OTHER;
        }

        /**
         * NONE acts as the identity, and equal kinds stay unchanged. Any two different kinds
         * become OTHER, and OTHER then persists. For example, WATER merged with LAVA gives OTHER
         * for the rest of the column.
         */
        SurfaceFluid merge(SurfaceFluid other) {
            if (this == NONE) {
                return other;
            }
            if (other == NONE || this == other) {
                return this;
            }
            return OTHER;
        }
    }

    record SurfaceSample(int oceanFloorFreeY,
                         int worldSurfaceFreeY,
                         SurfaceFluid surfaceFluid,
                         boolean dryFullSupport) {
        public SurfaceSample {
            Objects.requireNonNull(surfaceFluid, "planned surface fluid");
        }

        static boolean dryFullSupport(BlockState state) {
            // Requires a non-air block with an empty fluid state, so waterlogged blocks fail. Its
            // collision shape must also be a full cube, tested against an empty getter at the
            // origin so that no neighbouring world state is consulted.
            return !state.isAir()
                    && state.getFluidState().isEmpty()
                    && state.isCollisionShapeFullBlock(
                            EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
    }
}
