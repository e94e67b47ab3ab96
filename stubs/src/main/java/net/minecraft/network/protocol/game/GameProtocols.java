// Stand-in for the game's class (see README: stubs/): the play protocol; binding it gives the inbound protocol
// a Connection is set up with (there is no packet decoding here).
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import java.util.function.Function;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;

public final class GameProtocols {
    public static final Template SERVERBOUND_TEMPLATE = new Template(PacketFlow.SERVERBOUND);

    private GameProtocols() {
    }

    public record Template(PacketFlow flow) {
        public <L> Info<L> bind(Function<ByteBuf, RegistryFriendlyByteBuf> bufferDecorator, L listener) {
            return new Info<>(flow, bufferDecorator, listener);
        }
    }

    public record Info<L>(PacketFlow flow, Function<ByteBuf, RegistryFriendlyByteBuf> bufferDecorator, L listener) {
    }
}
