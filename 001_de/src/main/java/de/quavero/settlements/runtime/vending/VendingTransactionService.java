/*
 * Sells one vending item to a server player in a single guarded transaction. The public buyOne
 * rejects client-side calls and resolves the catalog. The next overload takes the player's price
 * quote, and the last one validates admission, delivery availability, catalog entry, currency,
 * registry item and price before touching stock or money. Under a lock on the ledger, it snapshots
 * the inventory, reserves one unit, checks space and unchanged terms, withdraws money, adds the
 * item and confirms delivery by counting. Once items or money may have moved, a failure returns
 * the stock unit only if the snapshot was restored.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.ConfirmedInventoryGain;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.FairTermsAccess;
import de.quavero.settlements.runtime.economy.FairTermsPricing;
import de.quavero.settlements.runtime.economy.InventoryDelivery;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class VendingTransactionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Inventory slot index of the offhand. */
    private static final int OFFHAND_SLOT = 40;
    /**
     * The adapter both snapshots or restores inventories and withdraws currency, so the same
     * instance handles every step of a purchase.
     */
    private final CurrencyAdapter currency = new CurrencyAdapter();

    public TransactionResult buyOne(Player player, VendingStockSavedData data, String stockKey,
            long stockEpoch, VendingStockService.Offer offer) {
        // Any non-server player, or any call on a client level, is refused before the catalog
        // lookup.
        if (!(player instanceof ServerPlayer) || player.level().isClientSide()) {
            return TransactionResult.rejected("server_only");
        }
        return buyOne(player, data, stockKey, stockEpoch, offer,
                RuntimeCatalogContexts.get().require(player.level()).traderCatalog());
    }

    TransactionResult buyOne(Player player, VendingStockSavedData data, String stockKey,
            long stockEpoch, VendingStockService.Offer offer, TraderCatalog.Snapshot catalog) {
        // A null quote is reported as price_changed, and nothing is checked further.
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(player);
        return quote == null ? TransactionResult.rejected("price_changed")
                : buyOne(player, data, stockKey, stockEpoch, offer, catalog, quote.rank(),
                quote.equipmentBasisPoints());
    }

    /** Purchase without an equipment price adjustment. */
    TransactionResult buyOne(Player player, VendingStockSavedData data, String stockKey,
            long stockEpoch, VendingStockService.Offer offer, TraderCatalog.Snapshot catalog,
            int rank) {
        return buyOne(player, data, stockKey, stockEpoch, offer, catalog, rank, 0);
    }

    TransactionResult buyOne(Player player, VendingStockSavedData data, String stockKey,
            long stockEpoch, VendingStockService.Offer offer, TraderCatalog.Snapshot catalog,
            int rank, int equipmentBasisPoints) {
        // The admission captures the terms at the start; its stillCurrent check is repeated after
        // the reservation.
        FairTermsAccess.Admission admission = FairTermsAccess.admit(player, rank,
                equipmentBasisPoints);
        if (admission == null) return TransactionResult.rejected("price_changed");
        if (data == null || offer == null) return TransactionResult.rejected("invalid_offer");
        // This check comes before any reservation, so a stopped inventory leaves the ledger
        // completely untouched.
        if (!InventoryDelivery.available(player.getInventory()))
            return TransactionResult.rejected("inventory_delivery_unavailable");
        String itemId = offer.itemId();
        TraderCatalogEntry entry = catalog.entry(itemId);
        // Only active catalog entries in the DRINK category qualify, and this one id is refused
        // even if the catalog lists it as a drink.
        if (entry == null || !entry.active() || entry.parsedCategory() != TraderCategory.DRINK
                || "b7_core:dollars".equals(itemId)) {
            return TransactionResult.rejected("not_reviewed_drink");
        }
        if (!currency.available(catalog)) return TransactionResult.rejected("currency_unavailable");
        Item item;
        try {
            // Identifier.parse can throw on a malformed id; that case and an id with no registry
            // entry both report missing_registry_item.
            item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(itemId)).orElse(null);
        } catch (RuntimeException unused) {
            return TransactionResult.rejected("missing_registry_item");
        }
        if (item == null) return TransactionResult.rejected("missing_registry_item");

        int reviewedUnitPrice;
        try {
            reviewedUnitPrice = VendingStockService.reviewedUnitPrice(entry);
        } catch (RuntimeException unused) {
            return TransactionResult.rejected("invalid_reviewed_price");
        }
        // The offer's price must equal the price recomputed from the catalog entry, so an offer
        // built from other pricing data is refused.
        if (offer.unitPrice() != reviewedUnitPrice) {
            return TransactionResult.rejected("stale_or_forged_price");
        }
        int vendingTotal;
        try {
            // The charged total is the one-unit buy price after applying rank and equipment basis
            // points, and it may differ from the unit price.
            vendingTotal = vendingTotal(reviewedUnitPrice, rank, equipmentBasisPoints);
        } catch (RuntimeException unused) {
            return TransactionResult.rejected("invalid_reviewed_price");
        }

        // Locking on the ledger object serializes purchases that share it, so two buyers cannot
        // both pass reserveOne for the last unit.
        synchronized (data) {
            CurrencyAdapter.InventorySnapshot inventory;
            try {
                // The snapshot is taken before the reservation. It serves both the
                // unchanged-inventory check and any later restore.
                inventory = currency.snapshot(player);
                // At this stage no money or item has moved, so an exception is only logged and
                // reported as invalid_offer, with no restore.
                if (!data.reserveOne(stockKey, stockEpoch, itemId, offer.cycleQuantity())) {
                    return TransactionResult.rejected("out_of_stock");
                }
            } catch (RuntimeException exception) {
                LOGGER.error("DTC rejected invalid vending transaction input for {} / {} / {}",
                        stockKey, stockEpoch, itemId, exception);
                return TransactionResult.rejected("invalid_offer");
            }
            try {
                ItemStack delivery = new ItemStack(item, 1);
                // Space is checked before any withdrawal, so a full inventory returns the reserved
                // unit without charging anything.
                if (!canAcceptOne(player, delivery)) {
                    data.rollbackOne(stockKey, stockEpoch, itemId);
                    return TransactionResult.rejected("inventory_full_rolled_back");
                }
                // If the terms or the inventory changed since the quote, the reservation is
                // returned and the buyer is not charged.
                if (!admission.stillCurrent()
                        || !FairTermsAccess.unchangedInventory(player, inventory)) {
                    data.rollbackOne(stockKey, stockEpoch, itemId);
                    return TransactionResult.rejected("price_changed");
                }
                // A failed withdrawal returns only the stock unit, and the item has not been added
                // yet.
                if (!currency.withdraw(player, vendingTotal)) {
                    data.rollbackOne(stockKey, stockEpoch, itemId);
                    return TransactionResult.rejected("insufficient_money");
                }
                // The gain snapshot is taken before the add and handed to afterCommit once
                // delivery has been confirmed.
                ConfirmedInventoryGain.Snapshot gain = ConfirmedInventoryGain.capture(player);
                long before = countMatching(player, delivery);
                // On full success, add shrinks the delivery stack to empty. The stack's emptiness
                // is therefore checked along with the return value.
                boolean accepted = player.getInventory().add(delivery);
                // Delivery is confirmed by the item count itself; the add result alone is not enough.
                long after = countMatching(player, new ItemStack(item, 1));
                // Success needs all three conditions: add accepted, the delivery stack emptied,
                // and the matching count up by exactly one, for example from 3 to 4. Any other
                // result goes to restore.
                if (!accepted || !delivery.isEmpty() || after != before + 1) {
                    // A failed or partial add may already have changed the inventory; the stock unit is
                    // only returned once the snapshot has been restored.
                    if (restoreInventory(player, inventory, stockKey, stockEpoch, itemId)) {
                        data.rollbackOne(stockKey, stockEpoch, itemId);
                    }
                    return TransactionResult.rejected("inventory_full_rolled_back");
                }
                player.getInventory().setChanged();
                ConfirmedInventoryGain.afterCommit(player, gain, new ItemStack(item, 1), 1);
            } catch (RuntimeException exception) {
                // The inventory may already have changed; the stock unit is only returned once the
                // snapshot has been restored.
                if (restoreInventory(player, inventory, stockKey, stockEpoch, itemId)) {
                    data.rollbackOne(stockKey, stockEpoch, itemId);
                }
                LOGGER.error("DTC paid vending transaction failed for {} / {} / {}",
                        stockKey, stockEpoch, itemId, exception);
                return TransactionResult.rejected("transaction_error_rolled_back");
            }
            // A successful purchase reports quantity 1 and the charged total, not the listed unit
            // price.
            return new TransactionResult(true, "ok", 1, vendingTotal);
        }
    }

    static int vendingTotal(int reviewedUnitPrice, int rank, int equipmentBasisPoints) {
        return FairTermsPricing.buy(reviewedUnitPrice, 1, rank, equipmentBasisPoints);
    }

    /**
     * Returns true if any non-equipment slot is empty or holds the same item and components with
     * room left. The offhand counts only when it already holds a matching stack that is not full,
     * because an empty offhand gives false.
     */
    private static boolean canAcceptOne(Player player, ItemStack delivery) {
        for (ItemStack existing : player.getInventory().getNonEquipmentItems()) {
            if (existing.isEmpty() || hasRemainingSpace(existing, delivery)) return true;
        }
        return hasRemainingSpace(player.getInventory().getItem(OFFHAND_SLOT), delivery);
    }

    private static boolean hasRemainingSpace(ItemStack existing, ItemStack delivery) {
        return !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, delivery)
                && existing.isStackable() && existing.getCount() < existing.getMaxStackSize();
    }

    /**
     * Counts matching items in the non-equipment slots plus the offhand, comparing both item and
     * components. This makes a delivery into either place visible in the before and after totals.
     */
    private static long countMatching(Player player, ItemStack reference) {
        long count = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (ItemStack.isSameItemSameComponents(stack, reference)) count += stack.getCount();
        }
        ItemStack offhand = player.getInventory().getItem(OFFHAND_SLOT);
        if (ItemStack.isSameItemSameComponents(offhand, reference)) count += offhand.getCount();
        return count;
    }

    /**
     * Returns false when the restore throws, so the caller keeps the stock unit consumed instead
     * of returning it.
     */
    private boolean restoreInventory(Player player, CurrencyAdapter.InventorySnapshot snapshot,
            String stockKey, long stockEpoch, String itemId) {
        try {
            currency.restore(player, snapshot);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.error("DTC could not restore a failed vending inventory transaction for {} / {} / {};"
                    + " the stock unit remains consumed to prevent duplication", stockKey, stockEpoch, itemId, exception);
            return false;
        }
    }

    public record TransactionResult(boolean success, String reason, int quantity, int money) {
        /**
         * Every rejection reports zero quantity and zero money.
         */
        private static TransactionResult rejected(String reason) {
            return new TransactionResult(false, reason, 0, 0);
        }
    }
}
