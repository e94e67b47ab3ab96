// Stand-in for the game's class (see README: stubs/): the client side of the player's actions. Menu button and
// slot clicks go straight to the player's open menu, as the server would apply them.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isServerControlledInventory() {
        // Always false here; the game's returns true while the player rides a vehicle with its own
        // inventory screen.
        return false;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (minecraft.player == null) return;
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (menu.containerId == containerId) menu.clickMenuButton(minecraft.player, buttonId);
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput type, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId) menu.clicked(slotId, button, type, player);
    }
}
