// Stand-in for the game's class (see README: stubs/): applies a surface material rule to a chunk's columns.
package net.minecraft.world.level.levelgen.material;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

public class MaterialSystem {
    private ChunkAccess chunk;

    /** Runs the rule over the top few blocks of every column and writes what it proposes. */
    public void buildSurface(RandomState randomState, Function<BlockPos, Holder<Biome>> biomeGetter,
            WorldGenerationContext context, ChunkAccess chunk, MaterialRule rule, Set<Holder<Biome>> biomes) {
        this.chunk = chunk;
        try {
            DensityVolume volume = new DensityVolume(16, chunk.getHeight(), 16, chunk.getPos().getMinBlockX(),
                    chunk.getMinY(), chunk.getPos().getMinBlockZ());
            MaterialRuleContext ruleContext = new MaterialRuleContext(this, randomState, volume,
                    new DensitySamplerSet(), biomeGetter, context, biomes);
            RuleEvaluator evaluator = rule.compile(ruleContext);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int worldX = chunk.getPos().getMinBlockX() + x;
                    int worldZ = chunk.getPos().getMinBlockZ() + z;
                    int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                    for (int y = top; y > top - 8 && y >= chunk.getMinY(); y--) {
                        pos.set(worldX, y, worldZ);
                        if (chunk.getBlockState(pos).isAir()) continue;
                        BlockState state = evaluator.tryApply(worldX, y, worldZ);
                        if (state != null) chunk.setBlockState(pos, state, 0);
                    }
                }
            }
        } finally {
            this.chunk = null;
        }
    }

    int surfaceHeight(int x, int z) {
        return chunk == null ? Integer.MIN_VALUE : chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x & 15, z & 15);
    }
}
