// Stand-in for the game's class (see README: stubs/): the per-chunk context surface rules are evaluated in
// (kept so the parts' surface mixin finds its target: the constructor and getMinSurfaceLevel()).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class SurfaceRules {
    private SurfaceRules() {
    }

    public static final class Context {
        private final ChunkAccess chunk;
        private int blockX;
        private int blockZ;
        private int surfaceDepth;

        public Context(SurfaceSystem system, RandomState randomState, ChunkAccess chunk, NoiseChunk noiseChunk,
                Function<BlockPos, Holder<Biome>> biomeGetter, WorldGenerationContext context,
                Set<Holder<Biome>> relevantBiomes) {
            this.chunk = chunk;
        }

        /** The lowest Y the surface may reach in this column: the top block minus the surface depth. */
        public int getMinSurfaceLevel() {
            // Column and depth stay zero here, so this always reads local column 0,0 with nothing
            // subtracted; the game's context updates its column as it goes.
            return chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, blockX & 15, blockZ & 15) - surfaceDepth;
        }
    }
}
