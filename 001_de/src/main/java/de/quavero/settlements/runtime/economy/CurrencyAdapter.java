/*
 * Moves one registered currency item into and out of a player's inventory, and takes and restores
 * inventory snapshots around a trade. count and withdraw scan only the non-equipment item list.
 * deposit goes through InventoryDelivery, which refuses to run once a restore has failed. restore
 * writes a snapshot back slot by slot and reads each write back; on any failure it stops further
 * counted delivery for that inventory before rethrowing. Availability needs both the currency in
 * the item registry and the trading flag of a catalog snapshot.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CurrencyAdapter {
    public static final Identifier MONEY_ID =
            Identifier.parse("b7_core:dollars");

    /**
     * Empty when no item is registered under MONEY_ID; every method below then treats the currency
     * as missing.
     */
    public Optional<Item> resolveCurrency() {
        return BuiltInRegistries.ITEM.getOptional(MONEY_ID);
    }

    /**
     * Uses the global TraderCatalog snapshot, while the Player overload reads the catalog of the
     * player's own level context.
     */
    public boolean available() {
        return resolveCurrency().isPresent()
                && TraderCatalog.get().snapshot().tradingEnabled();
    }

    public boolean available(Player player) {
        var catalog =
                RuntimeCatalogContexts.get().require(player.level())
                        .traderCatalog();
        return available(catalog);
    }

    public boolean available(TraderCatalog.Snapshot catalog) {
        return resolveCurrency().isPresent() && catalog.tradingEnabled();
    }

    /**
     * Sums counts in a long so that many full stacks cannot overflow. The offhand and armor slots
     * are not in this list, so they are not counted. Returns zero when the currency is missing.
     */
    public long count(Player player) {
        Item money = resolveCurrency().orElse(null);
        if (money == null)
            return 0L;
        long total = 0L;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems())
            if (stack.is(money))
                total += stack.getCount();
        return total;
    }

    /**
     * A zero amount succeeds without touching the inventory, even when there is no currency. The
     * full count is checked first, so a short balance removes nothing rather than a part.
     */
    public boolean withdraw(Player player, int amount) {
        if (amount < 0)
            throw new IllegalArgumentException("negative withdrawal");
        if (amount == 0)
            return true;
        Item money = resolveCurrency().orElse(null);
        if (money == null || count(player) < amount)
            return false;

        // Drains stacks in slot order: with stacks of 64 and 30 and an amount of 80, the first
        // stack drops to 0 and the second to 14.
        int remaining = amount;
        var inventory = player.getInventory().getNonEquipmentItems();
        for (ItemStack stack : inventory) {
            if (!stack.is(money))
                continue;
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
            if (remaining == 0)
                break;
        }
        player.getInventory().setChanged();
        return remaining == 0;
    }

    public DepositResult deposit(Player player, int amount) {
        if (amount < 0)
            throw new IllegalArgumentException("negative deposit");
        // Once a failed restore has stopped delivery for this inventory, deposit throws instead of
        // reporting a partial result.
        if (!InventoryDelivery.available(player.getInventory()))
            throw new IllegalStateException(
                    "inventory delivery stopped after unconfirmed restoration");
        Item money = resolveCurrency().orElse(null);
        // A missing currency reports the whole amount as pending with currencyAvailable false, so
        // complete() is false.
        if (money == null)
            return new DepositResult(0, amount, false);

        // The one-item stack only serves as a prototype. The amount is passed separately, and
        // whatever does not fit comes back as the remainder.
        var delivery = InventoryDelivery.insert(
                player.getInventory(), new ItemStack(money), amount);
        return new DepositResult(delivery.inserted(), delivery.remainder(),
                true);
    }

    public InventorySnapshot snapshot(Player player) {
        var inventory = player.getInventory();
        var items = new ArrayList<ItemStack>();
        // Copies each stack so that later changes to the live inventory do not alter the snapshot.
        inventory.getNonEquipmentItems()
                .forEach(stack -> items.add(stack.copy()));
        return new InventorySnapshot(List.copyOf(items),
                inventory.getItem(Inventory.SLOT_OFFHAND).copy());
    }

    public void restore(Player player, InventorySnapshot snapshot) {
        var inventory = player.getInventory();
        try {
            restoreChecked(inventory, snapshot);
        } catch (RuntimeException failure) {
            CountedInventoryDelivery.stop(inventory);
            throw new IllegalStateException(
                    "inventory restoration UNCONFIRMED; further delivery stopped",
                    failure);
        }
    }

    private void restoreChecked(Inventory inventory,
            InventorySnapshot snapshot) {
        var items = inventory.getNonEquipmentItems();
        // Snapshot indices are written back with setItem, so they only line up while the list
        // length is unchanged.
        if (items.size() != snapshot.items().size())
            throw new IllegalStateException(
                    "inventory layout changed during restoration");
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack expected = snapshot.items().get(slot);
            inventory.setItem(slot, expected.copy());
            // ItemStack.matches compares item, components and count, so a write that was altered
            // or rejected is caught slot by slot.
            if (!ItemStack.matches(inventory.getItem(slot), expected))
                throw new IllegalStateException(
                        "inventory restore readback mismatch: " + slot);
        }
        inventory.setItem(Inventory.SLOT_OFFHAND, snapshot.offhand().copy());
        if (!ItemStack.matches(
                inventory.getItem(Inventory.SLOT_OFFHAND), snapshot.offhand()))
            throw new IllegalStateException(
                    "offhand restore readback mismatch");
        inventory.setChanged();
        // Every slot and the offhand are read again after setChanged. This catches a change made
        // by that call, or by later writes to earlier slots.
        for (int slot = 0; slot < items.size(); slot++)
            if (!ItemStack.matches(
                    inventory.getItem(slot), snapshot.items().get(slot)))
                throw new IllegalStateException(
                        "inventory restore final readback mismatch: " + slot);
        if (!ItemStack.matches(
                inventory.getItem(Inventory.SLOT_OFFHAND), snapshot.offhand()))
            throw new IllegalStateException(
                    "offhand restore final readback mismatch");
    }

    public record DepositResult(int inserted, int pending,
            boolean currencyAvailable) {
        /**
         * True only when the currency was found and nothing is left pending.
         */
        public boolean complete() {
            return currencyAvailable && pending == 0;
        }
    }

    public record InventorySnapshot(List<ItemStack> items,
            ItemStack offhand) {}
}
