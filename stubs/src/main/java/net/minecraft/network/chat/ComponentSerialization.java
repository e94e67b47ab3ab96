// Stand-in for the game's class (see README: stubs/): component codecs. Components travel as their resolved text.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * Style and translation keys are lost, and decoding always gives a plain literal, unlike the
     * game's codecs.
     */
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeUtf(component.getString(), 262144),
            buffer -> Component.literal(buffer.readUtf(262144)));

    private ComponentSerialization() {
    }
}
