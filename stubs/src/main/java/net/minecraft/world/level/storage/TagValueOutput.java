// Stand-in for the game's class (see README: stubs/): a ValueOutput writing into a compound tag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    /**
     * Takes no problem reporter here, unlike the game's createWithoutContext, which requires one.
     */
    public static TagValueOutput createWithoutContext() {
        return new TagValueOutput(new CompoundTag());
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        tag.store(key, codec, value);
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        if (codec.codec().encodeStart(NbtOps.INSTANCE, value).getOrThrow() instanceof CompoundTag written) {
            tag.merge(written);
        }
    }

    public CompoundTag buildResult() {
        return tag;
    }
}
