// Stand-in for the game's class (see README: stubs/): the player on this client, with its held input. Opening the
// inventory shows the inventory screen; closing a container returns to the inventory menu and closes the screen.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientInput input = new ClientInput();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public void sendOpenInventory() {
        // Opens the screen directly; the game's only asks the server to open the inventory.
        Minecraft.getInstance().gui.setScreen(new InventoryScreen(this));
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }
}
