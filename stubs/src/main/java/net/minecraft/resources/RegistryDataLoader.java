// Stand-in for the game's class (see README: stubs/): which registries are loaded from data packs, with the codec
// of their elements.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RegistryDataLoader {
    /**
     * Only structures and noise parameters are listed; the game's list covers every data-driven
     * worldgen registry, such as biomes and dimension types.
     */
    public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of(
            new RegistryData<>(Registries.STRUCTURE, Structure.DIRECT_CODEC),
            new RegistryData<>(Registries.NOISE, NormalNoise.NoiseParameters.DIRECT_CODEC));
    /**
     * Empty here; the game's list holds the level stems.
     */
    public static final List<RegistryData<?>> DIMENSION_REGISTRIES = List.of();

    private RegistryDataLoader() {
    }

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec, boolean requiredNonEmpty) {
        public RegistryData(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
            this(key, elementCodec, false);
        }
    }
}
