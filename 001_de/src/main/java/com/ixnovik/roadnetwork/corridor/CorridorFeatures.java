/*
 * Registers one feature type through a deferred register, which register must attach to the mod
 * event bus. At placement the feature asks the V4 generator for the corridor pieces of the
 * origin's chunk and finds the nearest piece for each of the chunk's 256 columns. Columns within
 * that piece's half width are paved at the piece's road height with marking or asphalt. Any other
 * generator, or a chunk without pieces, leaves the world unchanged.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * The corridor network's worldgen feature: paves the road corridor pieces that the V4 generator
 * holds for a chunk. The generator has already shaped the ground to the corridor; this feature lays
 * the asphalt and its centre marking on top.
 */
public final class CorridorFeatures {
    /**
     * Nothing reaches the feature registry until register(bus) has run.
     */
    private static final DeferredRegister<MapCodec<? extends Feature<?>>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE_TYPE, DtcRoadNetwork.MOD_ID);

    public static final DeferredHolder<MapCodec<? extends Feature<?>>, MapCodec<CorridorSurfaceFeature>>
            CORRIDOR_SURFACE = FEATURES.register("corridor_surface", () -> CorridorSurfaceFeature.CODEC);

    private CorridorFeatures() {
    }

    public static void register(IEventBus bus) {
        FEATURES.register(bus);
    }

    public static final class CorridorSurfaceFeature implements Feature<Void> {
        /**
         * The feature has no settings, so a unit codec builds a fresh instance when it is decoded.
         */
        public static final MapCodec<CorridorSurfaceFeature> CODEC = MapCodec.unit(CorridorSurfaceFeature::new);
        /** Air kept above the road surface in cuttings and tunnels. */
        private static final int HEADROOM = 4;
        /** Dash and gap of the centre marking along the road, in blocks. */
        private static final int MARKING_PERIOD = 6;

        @Override
        public MapCodec<CorridorSurfaceFeature> codec() {
            return CODEC;
        }

        /**
         * Paves every column of the origin's chunk that lies within a corridor's half width. Returns
         * whether anything was placed.
         */
        @Override
        public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
            // Any generator other than the V4 one returns false at once, so in other worlds the
            // feature does nothing.
            if (!(generator instanceof DtcV4ChunkGenerator v4)) {
                return false;
            }
            // The shift rounds down, so an origin at x -1 gives chunk -1, the same result as
            // ChunkKey.ofBlock.
            int chunkX = origin.getX() >> 4;
            int chunkZ = origin.getZ() >> 4;
            List<DtcV4RoadCorridorContract.Piece> pieces = v4.roadCorridorPieces(chunkX, chunkZ);
            if (pieces.isEmpty()) {
                return false;
            }
            boolean placed = false;
            // The loops cover exactly the 16 by 16 columns of the chunk; chunk 2, for example,
            // spans x 32 to 47. Writes therefore stay inside the chunk being decorated.
            for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) {
                for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
                    DtcV4RoadCorridorContract.Nearest nearest = DtcV4RoadCorridorContract.nearest(pieces, x, z);
                    // A column exactly at the half width is still paved. A column beyond it, or
                    // one with no nearest piece, is skipped.
                    if (nearest == null || nearest.distance() > nearest.piece().halfWidthBlocks()) {
                        continue;
                    }
                    int roadY = nearest.roadY();
                    // Flag 2 sends the change to clients without triggering neighbour updates.
                    level.setBlock(new BlockPos(x, roadY, z), surface(nearest), 2);
                    // Bridges stand free; cuttings and tunnels get their headroom cleared.
                    if (nearest.piece().kind() != DtcV4RoadCorridorContract.Kind.BRIDGE) {
                        // A road at y 70 is cleared from y 71 up to y 74.
                        for (int y = roadY + 1; y <= roadY + HEADROOM; y++) {
                            level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                    // placed becomes true once any column is paved, even if the block written was
                    // already there.
                    placed = true;
                }
            }
            return placed;
        }

        /** A dashed marking on the centre line, asphalt elsewhere. */
        private static BlockState surface(DtcV4RoadCorridorContract.Nearest nearest) {
            DtcV4RoadCorridorContract.Piece piece = nearest.piece();
            // Scales the nearest parameter by the straight length from x0,z0 to x1,z1 to get a
            // distance along the piece in blocks; a piece 3 along x and 4 along z is 5 long.
            double along = nearest.parameter() * Math.hypot(piece.x1() - piece.x0(), piece.z1() - piece.z0());
            // A marking needs both a column within half a block of the centre line and a position
            // in the first three blocks of each six. For example, along 7.9 floors to 7, and 7 mod
            // 6 is 1, which is below 3, so the cell is marked; along 10 gives 4, which is asphalt.
            // floorMod keeps negative positions in range.
            boolean centre = nearest.distance() < 0.5D
                    && Math.floorMod((int) Math.floor(along), MARKING_PERIOD) < MARKING_PERIOD / 2;
            return centre
                    ? RoadSurfaceBlocks.ASPHALT_MARKING.get().defaultBlockState()
                    : RoadSurfaceBlocks.ASPHALT.get().defaultBlockState();
        }
    }
}
