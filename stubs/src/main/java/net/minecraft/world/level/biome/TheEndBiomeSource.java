// Stand-in for the game's class (see README: stubs/): the End's biomes (here: the central island biome only).
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;

public class TheEndBiomeSource extends BiomeSource {
    public static final MapCodec<TheEndBiomeSource> CODEC = Biome.CODEC.fieldOf("end")
            .xmap(TheEndBiomeSource::new, source -> source.end);

    private final Holder<Biome> end;

    public TheEndBiomeSource(Holder<Biome> end) {
        this.end = end;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(end);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Ignores position and sampler; the game picks among several End biomes by location.
        return end;
    }
}
