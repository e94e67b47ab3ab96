// Stand-in for the game's interface (see README: stubs/): reads saved values by key or through a map codec.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    <T> Optional<T> read(MapCodec<T> codec);

    default int getIntOr(String key, int fallback) {
        return read(key, Codec.INT).orElse(fallback);
    }

    default String getStringOr(String key, String fallback) {
        return read(key, Codec.STRING).orElse(fallback);
    }
}
