// Stand-in for the game's class (see README: stubs/): the creative-mode inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public CreativeModeInventoryScreen(Player player) {
        // Built on the inventory menu, unlike the game's item-picker menu.
        super(player.inventoryMenu, player.getInventory(), Component.empty());
    }
}
