// Stand-in for the game's class (see README: stubs/): lays the surface blocks over noise terrain
// (here: the default block's top layers become the biome-independent grass/dirt cap).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SurfaceSystem {
    private final BlockState defaultBlock;
    private final int seaLevel;

    public SurfaceSystem(BlockState defaultBlock, int seaLevel) {
        this.defaultBlock = defaultBlock;
        this.seaLevel = seaLevel;
    }

    /** Replaces the top default block of each column with grass (dirt under water) and the next three with dirt. */
    public void buildSurface(ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Biomes and surface rules take no part here, unlike the game's class: every
                // column gets the same grass and dirt cap.
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                int worldX = chunk.getPos().getMinBlockX() + x;
                int worldZ = chunk.getPos().getMinBlockZ() + z;
                for (int depth = 0; depth < 4; depth++) {
                    pos.set(worldX, top - depth, worldZ);
                    if (chunk.getBlockState(pos) != defaultBlock) break;
                    BlockState cap = depth == 0 && top >= seaLevel ? Blocks.GRASS_BLOCK.defaultBlockState()
                            : Blocks.DIRT.defaultBlockState();
                    chunk.setBlockState(pos, cap, 0);
                }
            }
        }
    }
}
