// Stand-in for the game's class (see README: stubs/): a menu of slots over containers, with the item
// on the cursor and clicks that move items. Nothing is sent over a network (so int data slots are not kept).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        // The menu type is dropped here; the game keeps it, and its getType throws when the type
        // is null.
        this.containerId = containerId;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize()
                    + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Adds the player's 27 main slots in three rows and then the 9 hotbar slots below them. */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    protected void addDataSlots(ContainerData data) {
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Syncing to a client is not modelled. */
    public void broadcastChanges() {
    }

    public void broadcastFullState() {
        broadcastChanges();
    }

    /** The menu closes: the item on the cursor goes back to the player. */
    public void removed(Player player) {
        // This runs for every player here; the game only returns the cursor item for a player on
        // the server.
        if (!carried.isEmpty()) {
            if (player.isAlive()) {
                player.getInventory().placeItemBackInInventory(carried);
            } else {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * A click on a slot (slotIndex -999 is outside the window). PICKUP takes, puts, merges or swaps
     * with the cursor (button 0 whole stack, 1 half or one); QUICK_MOVE repeats quickMoveStack;
     * PICKUP_ALL gathers matching items onto the cursor; THROW drops from the slot.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotIndex, button, player);
            case QUICK_MOVE -> {
                if (slotIndex < 0 || slotIndex >= slots.size()) return;
                Slot slot = slots.get(slotIndex);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotIndex);
                }
            }
            case PICKUP_ALL -> pickupAll(slotIndex, button, player);
            case THROW -> {
                if (slotIndex < 0 || slotIndex >= slots.size() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotIndex);
                ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                player.drop(thrown, true);
            }
            case SWAP -> swap(slotIndex, button, player);
            // CLONE and QUICK_CRAFT do nothing here; in the game CLONE copies a full stack onto an
            // empty cursor for a player with infinite materials, and QUICK_CRAFT spreads the
            // cursor stack over the slots dragged across.
            default -> {
            }
        }
    }

    private void pickup(int slotIndex, int button, Player player) {
        if (slotIndex == -999) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.safeTake(amount, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = slot.getItem();
                    slot.setByPlayer(carried);
                    carried = previous;
                    slot.onTake(player, previous);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                ItemStack taken = slot.safeTake(inSlot.getCount(), room, player);
                carried.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    private void pickupAll(int slotIndex, int button, Player player) {
        // The clicked slot itself is not checked here; in the game gathering runs only when that
        // slot is empty or may not be picked up from.
        if (slotIndex < 0 || carried.isEmpty()) return;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
                int index = button == 0 ? i : slots.size() - 1 - i;
                Slot slot = slots.get(index);
                ItemStack stack = slot.getItem();
                if (slot.hasItem() && slot.mayPickup(player) && ItemStack.isSameItemSameComponents(stack, carried)
                        && (pass != 0 || stack.getCount() != stack.getMaxStackSize())) {
                    ItemStack taken = slot.safeTake(stack.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
        }
    }

    private void swap(int slotIndex, int button, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Inventory inventory = player.getInventory();
        int hotbarSlot = button == 40 ? Inventory.SLOT_OFFHAND : button;
        Slot slot = slots.get(slotIndex);
        ItemStack fromHotbar = inventory.getItem(hotbarSlot);
        ItemStack fromSlot = slot.getItem();
        if (!slot.mayPickup(player) || !fromHotbar.isEmpty() && !slot.mayPlace(fromHotbar)) return;
        // Stacks are swapped whole here, without the slot's stack size limit that the game applies
        // to the hotbar stack going in.
        inventory.setItem(hotbarSlot, fromSlot);
        slot.setByPlayer(fromHotbar);
    }

    /**
     * Moves the stack into slots start (inclusive) to end (exclusive), backwards when reverse: first
     * onto matching stacks, then into empty slots. The stack is shrunk by what moved; true if any did.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int room = slot.getMaxStackSize(target) - target.getCount();
                    int amount = Math.min(room, stack.getCount());
                    if (amount > 0) {
                        stack.shrink(amount);
                        target.grow(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int amount = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.setByPlayer(stack.split(amount));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
