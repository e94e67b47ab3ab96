// Stand-in for the game's class (see README: stubs/): the feature ids a biome places, per generation step.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

public final class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());
    public static final MapCodec<BiomeGenerationSettings> CODEC = Identifier.CODEC.listOf().listOf()
            .optionalFieldOf("features", List.of())
            .xmap(BiomeGenerationSettings::new, BiomeGenerationSettings::features);

    private final List<List<Identifier>> features;

    public BiomeGenerationSettings(List<List<Identifier>> features) {
        this.features = List.copyOf(features);
    }

    public List<List<Identifier>> features() {
        return features;
    }

    /** No carvers are configured in this stand-in. */
    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers() {
        return List.of();
    }
}
