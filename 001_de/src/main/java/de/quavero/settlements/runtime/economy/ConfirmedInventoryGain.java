/*
 * Confirms an item gain by comparing a player's inventory before and after a commit. A receipt is
 * issued only when the difference is exactly the expected count of one item. capture() copies the
 * main inventory stacks and the offhand, and afterCommit() later compares those copies with the
 * live inventory. Any slot that lost items or changed to something other than the prototype voids
 * the whole comparison, so only clean additions are confirmed.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.api.ConfirmedItemReceipt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Rejects external, split or partial mutations; any stack identity change is an ambiguous write. */
public final class ConfirmedInventoryGain {
    private ConfirmedInventoryGain() {}

    /**
     * Returns null when the inventory cannot be read, and afterCommit then does nothing.
     */
    public static Snapshot capture(Player player) {
        try {
            Inventory inventory = player.getInventory();
            var items = new ArrayList<ItemStack>();
            inventory.getNonEquipmentItems().forEach(stack -> items.add(stack.copy()));
            return new Snapshot(inventory, List.copyOf(items), inventory.getItem(Inventory.SLOT_OFFHAND).copy());
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    public static void afterCommit(Player player, Snapshot before, ItemStack prototype, int expected) {
        // Only server players get receipts, and empty prototypes or non-positive counts are
        // ignored.
        if (!(player instanceof ServerPlayer serverPlayer) || before == null || prototype == null
                || prototype.isEmpty() || expected <= 0) return;
        try {
            Inventory inventory = player.getInventory();
            // A different Inventory object means the snapshot no longer describes this player's
            // slots.
            if (inventory != before.inventory()) return;
            int growth = exactGrowth(before.items(), before.offhand(),
                    inventory.getNonEquipmentItems(), inventory.getItem(Inventory.SLOT_OFFHAND),
                    prototype, expected);
            // The receipt names a single item of the prototype and carries the confirmed count
            // separately.
            if (growth == expected) ConfirmedItemReceipt.confirmedInventoryInsert(
                    serverPlayer, prototype.copyWithCount(1), growth);
        } catch (RuntimeException | LinkageError uncertain) {
            // The receipt is best-effort; failures are ignored.
        }
    }

    static int exactGrowth(List<ItemStack> oldItems, ItemStack oldOffhand,
                           List<ItemStack> newItems, ItemStack newOffhand,
                           ItemStack prototype, int expected) {
        if (expected <= 0 || prototype == null || prototype.isEmpty()
                || oldItems.size() != newItems.size()) return 0;
        // Summed as a long so that large gains across many slots cannot overflow before the
        // comparison. Example: slot 3 going from 10 to 14 arrows plus an empty slot gaining 6
        // gives 10, so an expected 10 returns 10 and an expected 12 returns 0.
        long growth = 0L;
        for (int slot = 0; slot < oldItems.size(); slot++) {
            int change = slotGrowth(oldItems.get(slot), newItems.get(slot), prototype);
            if (change < 0) return 0;
            growth += change;
        }
        int offhandChange = slotGrowth(oldOffhand, newOffhand, prototype);
        if (offhandChange < 0) return 0;
        growth += offhandChange;
        return growth == expected ? expected : 0;
    }

    private static int slotGrowth(ItemStack before, ItemStack after, ItemStack prototype) {
        // Returns the gain in one slot, or -1 when the slot changed in any way other than growing
        // with the prototype. An emptied slot fails the next check.
        if (ItemStack.matches(before, after)) return 0;
        if (!ItemStack.isSameItemSameComponents(after, prototype)) return -1;
        if (before.isEmpty()) return after.getCount();
        if (!ItemStack.isSameItemSameComponents(before, prototype)) return -1;
        int growth = after.getCount() - before.getCount();
        return growth > 0 ? growth : -1;
    }

    /**
     * Holds the copied stacks together with the inventory object they were taken from.
     */
    public record Snapshot(Inventory inventory, List<ItemStack> items, ItemStack offhand) {}
}
