// Stand-in for the game's class (see README: stubs/): the player's own inventory menu (crafting grid
// left out): armour 0-3, main 4-30, hotbar 31-39, off hand 40.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private static final int ARMOR_END = 4;
    private static final int INVENTORY_END = 40;

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int armor = 0; armor < 4; armor++) {
            addSlot(new Slot(inventory, 39 - armor, 8, 8 + armor * 18));
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Shift-click: armour and off hand go to the main slots; main and hotbar swap over. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        // A wearable item is never moved into an armour slot or the off hand here; the game tries
        // those slots first when shift-clicking from the main slots.
        if (index < ARMOR_END || index == INVENTORY_END) {
            moved = moveItemStackTo(stack, ARMOR_END, INVENTORY_END, false);
        } else if (index < ARMOR_END + 27) {
            moved = moveItemStackTo(stack, ARMOR_END + 27, INVENTORY_END, false);
        } else {
            moved = moveItemStackTo(stack, ARMOR_END, ARMOR_END + 27, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
