// Stand-in for the game's class (see README: stubs/): the players on the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private PlayerDataStorage playerIo;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Where player data is saved (the world's playerdata folder). */
    public synchronized PlayerDataStorage getPlayerIo() {
        if (playerIo == null) {
            playerIo = new PlayerDataStorage();
        }
        return playerIo;
    }

    /** Connects the player and adds it to its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // Only binds the game protocol, lists the player and adds it to its level; the game's
        // method also loads saved data and sends the join packets.
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        connection.setupInboundProtocol(GameProtocols.SERVERBOUND_TEMPLATE.bind(
                RegistryFriendlyByteBuf.decorator(server.registryAccess()), listener), listener);
        players.add(player);
        player.level().addFreshEntity(player);
    }

    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            player.level().removeEntity(player);
            player.disconnect();
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Fixed at 10 in this stub; the game returns the server's configured view distance.
     */
    public int getViewDistance() {
        return 10;
    }
}
