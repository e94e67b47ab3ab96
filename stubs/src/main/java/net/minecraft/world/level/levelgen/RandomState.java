// Stand-in for the game's class (see README: stubs/): the seeded noises and climate sampler of one world.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private final HolderGetter<NormalNoise.NoiseParameters> noises;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noiseCache = new ConcurrentHashMap<>();
    private final Climate.Sampler sampler;

    private RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        this.seed = seed;
        this.noises = noises;
        // The router is used as given here; the game's class rewires it onto this world's seeded
        // noises.
        this.router = settings.noiseRouter();
        this.sampler = createClimateSampler(SamplerContext.EMPTY_UNCACHED);
    }

    public static RandomState create(HolderGetter<NormalNoise.NoiseParameters> noises, long seed,
            NoiseGeneratorSettings settings) {
        return new RandomState(settings, noises, seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(), router.erosion(),
                router.depth(), router.ridges(), List.of());
    }

    public double sampleBlockValueUncached(net.minecraft.world.level.levelgen.densityfunction.DensityFunction function,
            int x, int y, int z) {
        return function.compute(new net.minecraft.world.level.levelgen.densityfunction.DensityFunction.SinglePointContext(x, y, z));
    }

    /** The named noise seeded for this world; unknown names get flat single-octave parameters. */
    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        // A key missing from the getter gets flat parameters here, where the game's class throws.
        return noiseCache.computeIfAbsent(key, k -> NormalNoise.create(seed ^ k.identifier().hashCode(),
                noises.get(k).map(holder -> holder.value()).orElse(new NormalNoise.NoiseParameters(0, List.of(1.0)))));
    }
}
