// Stand-in for the game's class (see README: stubs/): picks the biome whose climate point is nearest the sampled climate.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSource extends BiomeSource {
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = ResourceKey.codec(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
            .fieldOf("preset")
            .xmap(key -> { throw new IllegalStateException("Preset sources are built with createFromPreset: " + key); },
                    source -> source.preset.unwrapKey().orElseThrow());

    private final Holder<MultiNoiseBiomeSourceParameterList> preset;

    private MultiNoiseBiomeSource(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        this.preset = preset;
    }

    /**
     * Unlike the game, no source is built here from a direct climate parameter list.
     */
    public static MultiNoiseBiomeSource createFromPreset(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(preset);
    }

    /** True when this source uses the parameter list with the given key. */
    public boolean stable(ResourceKey<MultiNoiseBiomeSourceParameterList> key) {
        return preset.is(key);
    }

    private Climate.ParameterList<Holder<Biome>> parameters() {
        return preset.value().parameters();
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters().values().stream().map(pair -> pair.getSecond());
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }

    /** The biome whose climate point lies nearest the target. */
    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) {
        return parameters().findValue(target);
    }
}
