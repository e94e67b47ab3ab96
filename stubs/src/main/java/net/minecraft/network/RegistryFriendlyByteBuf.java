// Stand-in for the game's class (see README: stubs/): a wire buffer for play packets (registry-aware in the game; plain here).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static java.util.function.Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
        // Ignores the registry access, which the game's buffer keeps.
        return buffer -> new RegistryFriendlyByteBuf(buffer);
    }
}
