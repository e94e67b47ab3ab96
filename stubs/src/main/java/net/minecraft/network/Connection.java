// Stand-in for the game's class (see README: stubs/): one network connection, a netty handler. Inbound packets
// go to the packet listener set up on it; outbound packets go nowhere (there is no client to receive them).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private Object packetListener;

    public Connection(PacketFlow receiving) {
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.channel = context.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        // Only container button clicks reach the listener in this stub, and every other inbound
        // packet is dropped; the game hands each inbound packet to its listener.
        if (packetListener instanceof ServerGamePacketListenerImpl listener
                && packet instanceof ServerboundContainerButtonClickPacket click) {
            listener.handleContainerButtonClick(click);
        }
    }

    public void send(Packet<?> packet) {
    }

    /** The channel this connection runs on, once it is active (null before). */
    public Channel channel() {
        return channel;
    }

    public <T> void setupInboundProtocol(Object protocol, T listener) {
        this.packetListener = listener;
    }
}
