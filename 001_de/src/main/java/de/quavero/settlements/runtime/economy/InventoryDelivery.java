/*
 * Adapts a player Inventory to the generic slot interface of CountedInventoryDelivery, so that its
 * counted-merge logic can place item stacks. insert exposes the non-equipment item list as slots
 * and supplies the copy, count, capacity and merge rules for ItemStack. It also passes the
 * inventory itself, which available consults as well. The counts that come back are wrapped in a
 * Result that rejects negative values.
 */
package de.quavero.settlements.runtime.economy;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Player inventory facade over the counted-merge rules of CountedInventoryDelivery. */
public final class InventoryDelivery {
    private InventoryDelivery() {}

    public static boolean available(Inventory inventory) {
        return CountedInventoryDelivery.available(inventory);
    }

    public static Result insert(Inventory inventory, ItemStack prototype,
            int amount) {
        var delivered = CountedInventoryDelivery.insert(
                new CountedInventoryDelivery.Slots<ItemStack>() {
                    @Override
                    public int size() {
                        // Slot reads come from the non-equipment list, while writes go through
                        // setItem with the same index. Both rely on that list occupying inventory
                        // indices from 0.
                        return inventory.getNonEquipmentItems().size();
                    }

                    @Override
                    public ItemStack get(int slot) {
                        return inventory.getNonEquipmentItems().get(slot);
                    }

                    @Override
                    public void set(int slot, ItemStack value) {
                        inventory.setItem(slot, value);
                    }

                    @Override
                    public ItemStack copy(ItemStack value) {
                        return value.copy();
                    }

                    @Override
                    public ItemStack withCount(ItemStack value, int count) {
                        return value.copyWithCount(count);
                    }

                    @Override
                    public int count(ItemStack value) {
                        return value.getCount();
                    }

                    @Override
                    public int capacity(ItemStack value) {
                        // Non-stackable items are limited to one per slot; stackable ones use the
                        // inventory's maximum for that stack.
                        int capacity = inventory.getMaxStackSize(value);
                        return value.isStackable() ? capacity
                                : Math.min(1, capacity);
                    }

                    @Override
                    public boolean canMerge(ItemStack existing,
                            ItemStack incoming) {
                        // Merging needs both stacks to be stackable and of the same item and
                        // components. Counts are not compared here, unlike in same().
                        return existing.isStackable()
                                && incoming.isStackable()
                                && ItemStack.isSameItemSameComponents(
                                        existing, incoming);
                    }

                    @Override
                    public boolean same(ItemStack left, ItemStack right) {
                        return ItemStack.matches(left, right);
                    }

                    @Override
                    public void changed() {
                        // Marks the inventory dirty after CountedInventoryDelivery writes to
                        // slots.
                        inventory.setChanged();
                    }
                }, inventory, prototype, amount);
        return new Result(delivered.inserted(), delivered.remainder());
    }

    public record Result(int inserted, int remainder) {
        public Result {
            if (inserted < 0 || remainder < 0)
                throw new IllegalArgumentException("negative delivery result");
        }
    }
}
