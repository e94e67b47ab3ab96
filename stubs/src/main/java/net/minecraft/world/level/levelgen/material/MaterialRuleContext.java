// Stand-in for the game's class (see README: stubs/): what surface rules may ask about while one chunk is surfaced.
package net.minecraft.world.level.levelgen.material;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public class MaterialRuleContext {
    private final MaterialSystem system;
    private final RandomState randomState;
    private final Function<BlockPos, Holder<Biome>> biomeGetter;

    public MaterialRuleContext(MaterialSystem system, RandomState randomState, DensityVolume volume,
            DensitySamplerSet samplers, Function<BlockPos, Holder<Biome>> biomeGetter, WorldGenerationContext context,
            Set<Holder<Biome>> relevantBiomes) {
        this.system = system;
        this.randomState = randomState;
        this.biomeGetter = biomeGetter;
    }

    public RandomState randomState() {
        return randomState;
    }

    public Holder<Biome> biomeAt(int x, int y, int z) {
        return biomeGetter.apply(new BlockPos(x, y, z));
    }

    /** The highest solid Y of the column being surfaced, or Integer.MIN_VALUE when unknown. */
    public int surfaceHeight(int x, int z) {
        return system.surfaceHeight(x, z);
    }
}
