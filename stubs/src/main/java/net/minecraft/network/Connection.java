// Stand-in for the game's class (see README: stubs/): one network connection. There is no network here: sent
// packets are kept in order for whoever inspects them.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Object inboundProtocol;
    private Object packetListener;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving == PacketFlow.SERVERBOUND ? PacketFlow.CLIENTBOUND : PacketFlow.SERVERBOUND;
    }

    public synchronized void send(Packet<?> packet) {
        sent.add(packet);
    }

    public synchronized List<Packet<?>> sentPackets() {
        return List.copyOf(sent);
    }

    /** The channel this connection runs on; none without a network. */
    public Object channel() {
        return null;
    }

    public <T> void setupInboundProtocol(Object protocol, T listener) {
        this.inboundProtocol = protocol;
        this.packetListener = listener;
    }

    public Object getPacketListener() {
        return packetListener;
    }

    public boolean isConnected() {
        return true;
    }
}
