// Stand-in for the game's class (see README: stubs/): a player's play connection on the server; packets sent to it
// are handed to its Connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() {
        return connection;
    }

    /** A click on a menu button: only for the open menu, by a player that is not a spectator and still may use it. */
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        // This stub handles the click on the caller's thread; the game first moves the packet onto
        // the server thread before it touches the menu.
        if (player.containerMenu.containerId == packet.containerId() && !player.isSpectator()
                && player.containerMenu.stillValid(player)
                && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
            player.containerMenu.broadcastChanges();
        }
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
