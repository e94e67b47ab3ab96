// Stand-in for the game's record (see README: stubs/): the settings of noise terrain (range, blocks, router, sea level).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        NoiseRouter noiseRouter, int seaLevel, boolean aquifersEnabled) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");

    private static final Map<ResourceKey<NoiseGeneratorSettings>, Holder<NoiseGeneratorSettings>> BUILTIN = new LinkedHashMap<>();

    static {
        BUILTIN.put(OVERWORLD, holder(OVERWORLD, new NoiseGeneratorSettings(NoiseSettings.create(-64, 384, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), NoiseRouter.flat(64), 63, true)));
        // Stone is the default block here, where the game's nether settings use netherrack.
        BUILTIN.put(NETHER, holder(NETHER, new NoiseGeneratorSettings(NoiseSettings.create(0, 128, 1, 2),
                Blocks.STONE.defaultBlockState(), Blocks.LAVA.defaultBlockState(), NoiseRouter.flat(32), 32, false)));
        // Stone is the default block here too, where the game's end settings use end stone.
        BUILTIN.put(END, holder(END, new NoiseGeneratorSettings(NoiseSettings.create(0, 128, 2, 1),
                Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(), NoiseRouter.flat(56), 0, false)));
    }

    /** Settings written as their id; the three built-in ids are known (flat terrain), others fail. */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = ResourceKey.codec(Registries.NOISE_SETTINGS)
            .comapFlatMap(key -> {
                Holder<NoiseGeneratorSettings> holder = BUILTIN.get(key);
                return holder != null ? com.mojang.serialization.DataResult.success(holder)
                        : com.mojang.serialization.DataResult.error(() -> "Unknown noise settings: " + key);
            }, holder -> holder.unwrapKey().orElseThrow());

    private static ResourceKey<NoiseGeneratorSettings> key(String path) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, Identifier.withDefaultNamespace(path));
    }

    private static Holder<NoiseGeneratorSettings> holder(ResourceKey<NoiseGeneratorSettings> key,
            NoiseGeneratorSettings value) {
        return new KeyedHolder(key, value);
    }

    /** A direct holder that also knows its key. */
    private record KeyedHolder(ResourceKey<NoiseGeneratorSettings> key, NoiseGeneratorSettings value)
            implements Holder<NoiseGeneratorSettings> {
        @Override
        public boolean is(ResourceKey<NoiseGeneratorSettings> other) {
            return key.equals(other);
        }

        @Override
        public boolean is(java.util.function.Predicate<ResourceKey<NoiseGeneratorSettings>> predicate) {
            return predicate.test(key);
        }

        @Override
        public boolean is(net.minecraft.tags.TagKey<NoiseGeneratorSettings> tag) {
            return false;
        }

        @Override
        public java.util.Optional<ResourceKey<NoiseGeneratorSettings>> unwrapKey() {
            return java.util.Optional.of(key);
        }
    }
}
