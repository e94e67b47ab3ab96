/*
 * Runs player purchases and sales against a trader catalog snapshot, and every path returns a
 * TransactionResult whose reason string names the outcome. Each transaction fixes a price quote
 * (rank and equipment basis points) and admits the player against it. It then checks the catalog
 * entry, currency, registry item, price and delivery capacity. Just before moving money or items,
 * it rechecks that the admission and the inventory snapshot are unchanged. Buys withdraw money and
 * then insert items; sales shrink the chosen stack and then deposit money; if that second step is
 * incomplete or throws, the snapshot taken before the checks is restored. safeForSale decides
 * which stacks may be sold by inspecting their data components.
 */
package de.quavero.settlements.runtime.economy;

import de.calsator.neofab.Bruecke2;
import de.morau.dtccore.item.TieredBrawlingItem;
import de.morau.dtccore.tier.TieredToolSystem;
import de.morau.dtccore.tier.ToolTier;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.B7Haendler;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.SwingAnimation;

/** Server-side B7 trader buy and sell transactions with rollback on failure. */
public final class TraderTransactionService {
    /**
     * Money source and sink: snapshots and restores the inventory, withdraws and deposits
     * currency, and reports whether currency is available for a catalog.
     */
    private final CurrencyAdapter currency;
    /**
     * Component keys that safeForSale accepts as quality markers; the CORE_TIER value also
     * supplies the tier used to verify MAX_DAMAGE and ATTACK_ANIMATION patches.
     */
    private static final Identifier CORE_TIER = Identifier.parse("b7_core:tool_tier");
    private static final Identifier SURVIVAL_QUALITY = Identifier.parse("b7_survival:equipment_quality");

    public TraderTransactionService() { this(new CurrencyAdapter()); }
    /**
     * Package-private so a CurrencyAdapter other than the default one can be supplied.
     */
    TraderTransactionService(CurrencyAdapter currency) { this.currency = currency; }

    /**
     * Outcome of a transaction: reason is "ok" on success, quantity is the number of items moved
     * and money is the cost or payout; every rejection carries zeros for both.
     */
    public record TransactionResult(boolean success, String reason, int quantity, int money) {
        static TransactionResult rejected(String reason) { return new TransactionResult(false, reason, 0, 0); }
    }

    /**
     * Resolves the catalog snapshot for the player's level from the runtime catalog contexts, then
     * delegates.
     */
    public TransactionResult buy(Player player, String itemId, int quantity) {
        TraderCatalog.Snapshot catalog = RuntimeCatalogContexts.get().require(player.level()).traderCatalog();
        return buy(player, itemId, quantity, catalog);
    }

    /**
     * Takes a fresh price quote; a null quote is reported as price_changed instead of pricing with
     * unknown terms.
     */
    TransactionResult buy(Player player, String itemId, int quantity, TraderCatalog.Snapshot catalog) {
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(player);
        return quote == null ? TransactionResult.rejected("price_changed")
                : buy(player, itemId, quantity, catalog, quote.rank(), quote.equipmentBasisPoints());
    }

    /**
     * Commits to the given rank with zero equipment basis points.
     */
    TransactionResult buy(Player player, String itemId, int quantity, TraderCatalog.Snapshot catalog,
            int committedRank) { return buy(player, itemId, quantity, catalog, committedRank, 0); }

    /**
     * Checks run in this order: admission against the committed terms, quantity, active catalog
     * entry, currency, registry item, price, delivery capacity, then admission and inventory
     * freshness. Each failed check returns before any money or items move.
     */
    TransactionResult buy(Player player, String itemId, int quantity, TraderCatalog.Snapshot catalog,
            int committedRank, int committedEquipmentBasisPoints) {
        FairTermsAccess.Admission admission = FairTermsAccess.admit(player,
                committedRank, committedEquipmentBasisPoints);
        if (admission == null) return TransactionResult.rejected("price_changed");
        // Taken before the checks so the final freshness test and any rollback compare against the
        // same pre-transaction inventory.
        CurrencyAdapter.InventorySnapshot inventoryBefore = currency.snapshot(player);
        if (quantity <= 0) return TransactionResult.rejected("invalid_quantity");
        /* Catalog membership is verified before item materialization. */
        TraderCatalogEntry entry = catalog.entry(itemId);
        if (entry == null || !entry.active()) return TransactionResult.rejected("not_in_verified_catalog");
        if (!currency.available(catalog)) return TransactionResult.rejected("currency_unavailable");
        // The entry was found under this same id, so this lookup only confirms that the item
        // exists in the item registry.
        Item target = BuiltInRegistries.ITEM.getOptional(Identifier.parse(itemId)).orElse(null);
        if (target == null) return TransactionResult.rejected("missing_registry_item");
        int cost;
        try {
            // Pricing errors surface as IllegalArgumentException and become a rejection instead of
            // propagating.
            cost = FairTermsPricing.buy(entry.quoteTerms().buyUnitPrice(),
                    quantity, committedRank, committedEquipmentBasisPoints);
        }
        catch (IllegalArgumentException e) {
            return TransactionResult.rejected("invalid_price_or_quantity");
        }
        if (!InventoryDelivery.available(player.getInventory())) {
            return TransactionResult.rejected("inventory_delivery_uncertain");
        }
        // A changed quote or any inventory change since the snapshot means the computed cost may
        // no longer apply, so the buy is refused.
        if (!admission.stillCurrent()
                || !FairTermsAccess.unchangedInventory(player, inventoryBefore)) {
            return TransactionResult.rejected("price_changed");
        }

        /* Money is debited only after the price, delivery and inventory checks have passed. */
        String failure;
        try {
            // A failed withdrawal returns directly and skips the restore below.
            if (!currency.withdraw(player, cost)) return TransactionResult.rejected("insufficient_money");
            // Captured after the debit and before insertion so afterCommit sees only the delivered
            // items.
            ConfirmedInventoryGain.Snapshot gainBefore = ConfirmedInventoryGain.capture(player);
            InventoryDelivery.Result delivery = InventoryDelivery.insert(player.getInventory(),
                    new ItemStack(target), quantity);
            // Partial delivery counts as failure: buying 64 with room for only 40 leaves a
            // remainder of 24, so the whole purchase, money included, is undone.
            if (delivery.remainder() == 0) {
                ConfirmedInventoryGain.afterCommit(player, gainBefore,
                        new ItemStack(target, 1), delivery.inserted());
                return new TransactionResult(true, "ok", quantity, cost);
            }
            failure = "inventory_full_rolled_back";
        } catch (RuntimeException ignored) {
            failure = "transaction_error_rolled_back";
        }
        // Restoring the pre-check snapshot reverts both the debit and any partially inserted
        // items.
        currency.restore(player, inventoryBefore);
        return TransactionResult.rejected(failure);
    }

    public TransactionResult sell(Player player, String itemId, int quantity) {
        TraderCatalog.Snapshot catalog = RuntimeCatalogContexts.get().require(player.level()).traderCatalog();
        return sell(player, itemId, quantity, catalog);
    }

    /**
     * Picks the first non-equipment slot, scanning from slot 0, whose item id matches, holds at
     * least quantity items and passes safeForSale; smaller stacks in several slots are never
     * combined to reach the quantity.
     */
    TransactionResult sell(Player player, String itemId, int quantity, TraderCatalog.Snapshot catalog) {
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)
                    && stack.getCount() >= quantity && safeForSale(stack)) {
                return sellSelected(player, slot, quantity, catalog);
            }
        }
        return TransactionResult.rejected("insufficient_safe_items");
    }

    TransactionResult sellSelected(Player player, int slot, int quantity, TraderCatalog.Snapshot catalog) {
        // Same quote step as buy: a null quote rejects as price_changed.
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(player);
        return quote == null ? TransactionResult.rejected("price_changed")
                : sellSelected(player, slot, quantity, catalog, quote.rank(), quote.equipmentBasisPoints());
    }

    TransactionResult sellSelected(Player player, int slot, int quantity, TraderCatalog.Snapshot catalog,
            int committedRank) { return sellSelected(player, slot, quantity, catalog, committedRank, 0); }

    /**
     * Follows the same check order as buy, except that the catalog entry is taken from the slot's
     * item. Every result, success or rejection, is passed through B7Haendler.verkauft before being
     * returned.
     */
    TransactionResult sellSelected(Player player, int slot, int quantity, TraderCatalog.Snapshot catalog,
            int committedRank, int committedEquipmentBasisPoints) {
        FairTermsAccess.Admission admission = FairTermsAccess.admit(player,
                committedRank, committedEquipmentBasisPoints);
        TransactionResult accepted;
        if (admission == null) {
            accepted = TransactionResult.rejected("price_changed");
            return B7Haendler.verkauft(accepted, player);
        }
        CurrencyAdapter.InventorySnapshot inventoryBefore = currency.snapshot(player);
        NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
        // Quantity is capped at 64 per sale whatever the item's own stack size.
        if (slot < 0 || slot >= items.size() || quantity <= 0 || quantity > 64) {
            accepted = TransactionResult.rejected("invalid_quantity");
            return B7Haendler.verkauft(accepted, player);
        }
        ItemStack item = items.get(slot);
        // Copy of the stack as it was validated, used below to detect in-place edits to the same
        // object.
        ItemStack selectedSaleProof = item.copy();
        if (!safeForSale(item) || quantity > item.getCount()) {
            accepted = TransactionResult.rejected("insufficient_safe_items");
            return B7Haendler.verkauft(accepted, player);
        }
        // The catalog is looked up by the slot's actual item, not by a caller-supplied id.
        TraderCatalogEntry entry = catalog.entry(BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
        if (entry == null || !entry.active()) {
            accepted = TransactionResult.rejected("not_in_verified_catalog");
            return B7Haendler.verkauft(accepted, player);
        }
        if (!currency.available(catalog)) {
            accepted = TransactionResult.rejected("currency_unavailable");
            return B7Haendler.verkauft(accepted, player);
        }
        Optional<SelectedSalePlan> plan = selectedSalePlan(items, slot, quantity, entry,
                committedRank, committedEquipmentBasisPoints);
        if (plan.isEmpty()) {
            accepted = TransactionResult.rejected("invalid_price_or_quantity");
            return B7Haendler.verkauft(accepted, player);
        }
        if (!InventoryDelivery.available(player.getInventory())) {
            accepted = TransactionResult.rejected("inventory_delivery_uncertain");
            return B7Haendler.verkauft(accepted, player);
        }
        /*
         * Bind the proven slot object, not a mutable quantity snapshot; an identical-looking
         * replacement is not the item the player selected.
         */
        if (!admission.stillCurrent()
                || !FairTermsAccess.unchangedInventory(player, inventoryBefore)
                || items.get(slot) != item
                || !ItemStack.matches(item, selectedSaleProof)) {
            accepted = TransactionResult.rejected("price_changed");
            return B7Haendler.verkauft(accepted, player);
        }

        String failure;
        try {
            // Items leave the live stack before money is deposited; the restore below puts them
            // back if the deposit is incomplete or throws.
            plan.get().stack().shrink(plan.get().quantity());
            ConfirmedInventoryGain.Snapshot gainBefore = ConfirmedInventoryGain.capture(player);
            CurrencyAdapter.DepositResult deposit = currency.deposit(player, plan.get().payout());
            if (deposit.complete()) {
                // The inventory is marked changed only on the committed path.
                player.getInventory().setChanged();
                try {
                    currency.resolveCurrency().ifPresent(money -> ConfirmedInventoryGain
                            .afterCommit(player, gainBefore, new ItemStack(money, 1), deposit.inserted()));
                } catch (RuntimeException | LinkageError ignored) {
                    /* Hint-only notification must never turn a committed sale into a rollback. */
                }
                accepted = new TransactionResult(true, "ok", plan.get().quantity(), plan.get().payout());
                return B7Haendler.verkauft(accepted, player);
            }
            failure = "inventory_full_rolled_back";
        } catch (RuntimeException ignored) {
            failure = "transaction_error_rolled_back";
        }
        currency.restore(player, inventoryBefore);
        accepted = TransactionResult.rejected(failure);
        return B7Haendler.verkauft(accepted, player);
    }

    /**
     * The live slot stack to shrink, the number of items sold and the total payout for one
     * validated sale.
     */
    record SelectedSalePlan(ItemStack stack, int quantity, int payout) {}

    static Optional<SelectedSalePlan> selectedSalePlan(List<ItemStack> items, int slot, int quantity,
            TraderCatalogEntry entry) { return selectedSalePlan(items, slot, quantity, entry, 0); }

    static Optional<SelectedSalePlan> selectedSalePlan(List<ItemStack> items, int slot, int quantity,
            TraderCatalogEntry entry, int committedRank) {
        return selectedSalePlan(items, slot, quantity, entry, committedRank, 0);
    }

    /**
     * Works on any item list and returns empty for a bad slot or quantity, a missing, inactive or
     * mismatched entry, an unsellable stack, disabled sales, a pricing error, or a payout of zero
     * or less.
     */
    static Optional<SelectedSalePlan> selectedSalePlan(List<ItemStack> items, int slot, int quantity,
            TraderCatalogEntry entry, int committedRank, int committedEquipmentBasisPoints) {
        if (slot < 0 || slot >= items.size() || quantity <= 0 || quantity > 64 || entry == null || !entry.active()) {
            return Optional.empty();
        }
        ItemStack stack = items.get(slot);
        if (!safeForSale(stack) || quantity > stack.getCount()
                || !entry.item().equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) {
            return Optional.empty();
        }
        try {
            TraderQuoteRules.Terms terms = entry.quoteTerms();
            if (!terms.saleEnabled()) return Optional.empty();
            int payout = quoteSale(terms, stack, quantity, committedRank, committedEquipmentBasisPoints);
            return payout > 0 ? Optional.of(new SelectedSalePlan(stack, quantity, payout)) : Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    static int quoteSale(TraderQuoteRules.Terms terms, ItemStack stack, int quantity) {
        return quoteSale(terms, stack, quantity, 0);
    }

    static int quoteSale(TraderQuoteRules.Terms terms, ItemStack stack, int quantity, int committedRank) {
        return quoteSale(terms, stack, quantity, committedRank, 0);
    }

    static int quoteSale(TraderQuoteRules.Terms terms, ItemStack stack, int quantity, int committedRank,
            int committedEquipmentBasisPoints) {
        // Non-damageable items are priced with a maximum damage and damage of 0, so durability
        // cannot change their payout.
        return FairTermsPricing.sell(terms, quantity, stack.isDamageableItem() ? stack.getMaxDamage() : 0,
                stack.isDamageableItem() ? stack.getDamageValue() : 0, committedRank,
                committedEquipmentBasisPoints);
    }

    public static boolean safeForSale(ItemStack stack) {
        // Names component types through the game registry; the overload below accepts any key
        // function.
        return safeForSale(stack, BuiltInRegistries.DATA_COMPONENT_TYPE::getKey);
    }

    /**
     * Rejects empty stacks and the currency item itself. The first pass reads CORE_TIER from the
     * full component map to learn the quality tier. The second pass checks every patched
     * component. It allows only damage within range, a MAX_DAMAGE or ATTACK_ANIMATION derived
     * exactly from that tier, and quality markers with valid values.
     */
    static boolean safeForSale(ItemStack stack,
            Function<DataComponentType<?>, Identifier> componentKeys) {
        if (stack.isEmpty() || CurrencyAdapter.MONEY_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            return false;
        }
        int quality = 0;
        for (DataComponentType<?> type : stack.getComponents().keySet()) {
            Identifier key = componentKeys.apply(type);
            if (CORE_TIER.equals(key)) {
                Object value = stack.get(type);
                if (!validQuality(value)) return false;
                // The cast cannot fail because validQuality has just confirmed an Integer.
                quality = (Integer) value;
            }
        }
        for (DataComponentType<?> type : Bruecke2.patch_keySet(stack.getComponentsPatch())) {
            Object value = Bruecke2.patch_get(stack.getComponentsPatch(), type);
            if (value == null) return false;
            if (type == DataComponents.DAMAGE) {
                /* Damage must lie within the item's maximum damage. */
                if (!stack.isDamageableItem() || !(value instanceof Integer damage)
                        || damage < 0 || damage > stack.getMaxDamage()) return false;
                continue;
            }
            if (type == DataComponents.MAX_DAMAGE) {
                // The expected maximum is the prototype's max damage times the tier multiplier,
                // rounded, with a floor of 1; base 250 with multiplier 1.5 must be exactly 375.
                // Without a CORE_TIER quality or a positive base, any MAX_DAMAGE patch is
                // rejected.
                int base = stack.getPrototype().getOrDefault(DataComponents.MAX_DAMAGE, 0);
                if (quality == 0 || base <= 0 || !(value instanceof Integer maximum)
                        || maximum != Math.max(1,
                                (int) Math.round(base * ToolTier.byNumber(quality).durabilityMultiplier()))) {
                    return false;
                }
                continue;
            }
            if (type == DataComponents.ATTACK_ANIMATION) {
                // Only tiered brawling items may carry an animation patch, and it must equal a
                // NONE swing with the cycle ticks the tool system computes for this stack and
                // tier.
                if (quality == 0 || !((Object) stack.getItem() instanceof TieredBrawlingItem)
                        || !new SwingAnimation(SwingAnimationType.NONE,
                                TieredToolSystem.brawlingCycleTicks(stack, ToolTier.byNumber(quality))).equals(value)) {
                    return false;
                }
                continue;
            }
            Identifier key = componentKeys.apply(type);
            /* Any other patched component must be a core tier or survival quality with a valid value. */
            if (!(CORE_TIER.equals(key) || SURVIVAL_QUALITY.equals(key)) || !validQuality(value)) return false;
        }
        return true;
    }

    /**
     * Accepts only Integer values from 1 to 6; anything else, including null, fails.
     */
    private static boolean validQuality(Object value) {
        return value instanceof Integer quality && quality >= 1 && quality <= 6;
    }

    /**
     * Price of one unit from terms built from a buy price and percent alone, with this stack's
     * durability applied through quoteSale.
     */
    static int saleUnitPrice(int buyPrice, double percent, ItemStack stack) {
        return quoteSale(TraderQuoteRules.terms(buyPrice, percent, null, null), stack, 1);
    }

    /**
     * The same single-unit price from explicit base durability and wear instead of a stack,
     * computed through TraderQuoteRules.sell.
     */
    static int saleUnitPrice(int buyPrice, double percent, int baseDurability, int wear) {
        return TraderQuoteRules.sell(TraderQuoteRules.terms(buyPrice, percent, null, null),
                1, baseDurability, wear, 0);
    }
}
