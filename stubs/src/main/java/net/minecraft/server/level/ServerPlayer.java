// Stand-in for the game's class (see README: stubs/): a player on the server, with its level, connection and chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;

    /**
     * The server and the client information are ignored in this stub; the game's player keeps the
     * server and applies those client settings.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    /** Chat to this player; without a client it is printed with the player's name. */
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /**
     * The message is only printed in this stub; the game sends it to the player's client as a
     * system chat packet.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
        }
        System.out.println("[to " + getGameProfile().name() + (overlay ? ", action bar" : "") + "] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    /** None: no bed or anchor is set here. */
    public RespawnConfig getRespawnConfig() {
        return null;
    }

    public void initInventoryMenu() {
        containerMenu = inventoryMenu;
    }

    /** Where the player respawns (a bed or anchor) and whether that point is forced. */
    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
