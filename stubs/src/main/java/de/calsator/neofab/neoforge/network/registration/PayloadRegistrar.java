// Stand-in for the mod loader (see README: stubs/): registers a mod's payload types (with their codecs and
// server-side handlers) under one version.
package de.calsator.neofab.neoforge.network.registration;

import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Client to server, handled by {@code handler} on the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, version, NetworkRegistry.Direction.TO_SERVER, handler);
        return this;
    }

    /** Server to client; the client adds its handler through RegisterClientPayloadHandlersEvent. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        NetworkRegistry.register(type, codec, version, NetworkRegistry.Direction.TO_CLIENT, null);
        return this;
    }
}
