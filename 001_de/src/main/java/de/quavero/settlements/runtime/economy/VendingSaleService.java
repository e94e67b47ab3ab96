/*
 * Executes one player sale to a trader on the server thread, turning items in a chosen inventory
 * slot into currency. `sell` first checks that the player, inventory, level and server are the
 * expected concrete types, and records the player's connection, menu, selected slot and game tick.
 * It then checks the catalog entry, the quoted terms and a sale plan, and stages the change in a
 * `VendingSaleInventoryScope`. Before committing, it re-runs the same owner checks plus the
 * pricing and provider checks. A thread-local `Attempt` makes any nested sale on the same thread
 * fail both calls.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.api.CharacterProgressionApi;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Transaction facade for native-thread vending sales. */
public final class VendingSaleService {

    /**
     * Holds the sale in progress on this thread; set just before the guarded work starts and
     * removed in the `finally`, so it is non-null only while `sell` is running.
     */
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private final CurrencyAdapter currency = new CurrencyAdapter();

    /**
     * Returns a rejected `Result` with a reason code on any failed check; only the final commit
     * path returns success with the planned quantity and payout.
     */
    public Result sell(
            ServerPlayer player,
            int inventorySlot,
            int requestedQuantity,
            TraderCatalog.Snapshot catalog,
            Map<String, TraderMenuData.SellQuoteView> openingQuotes,
            int quotedProgressionRank,
            int quotedEquipmentRepairBasisPoints,
            BooleanSupplier menuStillOwnedByPlayer
    ) {
        // A nested call (for example from a callback during staging) is rejected and also marks
        // the outer attempt invalidated, so the outer sale then fails its last check with
        // `price_changed`.
        Attempt outer = ACTIVE.get();
        if (outer != null) {
            outer.invalidated = true;
            return Result.rejected("reentrant_sale");
        }
        if (player == null
                || player.getClass() != ServerPlayer.class
                || menuStillOwnedByPlayer == null
                || player.level().isClientSide()) {
            return Result.rejected("server_only");
        }

        Attempt attempt = new Attempt();
        ACTIVE.set(attempt);
        try {
            CharacterProgressionApi.ProviderWitness provider = CharacterProgressionApi.providerWitness();
            Inventory inventory = player.getInventory();
            ServerLevel level = player.level();
            MinecraftServer server = level.getServer();
            if (inventory.getClass() != Inventory.class
                    || level.getClass() != ServerLevel.class
                    || !nativeServerAndList(server)) {
                return Result.rejected("invalid_owner");
            }
            // These identity values and the tick are the baseline that `sameOwner` compares
            // against both now and again just before commit.
            UUID owner = player.getUUID();
            ServerGamePacketListenerImpl connection = player.connection;
            AbstractContainerMenu menu = player.containerMenu;
            int handSlot = inventory.getSelectedSlot();
            long transactionTick = level.getGameTime();
            if (!sameOwner(player, inventory, level, owner, connection, menu, handSlot, transactionTick)
                    || !menuStillOwnedByPlayer.getAsBoolean()) {
                return Result.rejected("invalid_owner");
            }

            // With no bound progression provider, only a rank-0 quote can still be valid.
            if (!provider.bound() && quotedProgressionRank != 0) {
                return Result.rejected("price_changed");
            }
            FairTermsAccess.Admission pricingAdmission = FairTermsAccess.admit(
                    player,
                    quotedProgressionRank,
                    quotedEquipmentRepairBasisPoints);
            if (pricingAdmission == null) {
                return Result.rejected("price_changed");
            }

            if (!currency.available(catalog) || !InventoryDelivery.available(inventory)) {
                return Result.rejected("currency_unavailable");
            }
            NonNullList<ItemStack> stacks = inventory.getNonEquipmentItems();
            // Valid input is a slot within the non-equipment list and a quantity from 1 to 64; for
            // example, 0 or 65 is rejected.
            if (inventorySlot < 0
                    || inventorySlot >= stacks.size()
                    || requestedQuantity <= 0
                    || requestedQuantity > 64) {
                return Result.rejected("invalid_quantity");
            }
            ItemStack original = stacks.get(inventorySlot);
            String itemId = BuiltInRegistries.ITEM.getKey(original.getItem()).toString();
            TraderCatalogEntry entry = catalog.entry(itemId);
            TraderMenuData.SellQuoteView openingQuote = openingQuotes.get(itemId);
            // The quote the menu opened with must still match the catalog's current terms for this
            // item, so a price change since opening rejects the sale.
            if (entry == null
                    || !entry.active()
                    || openingQuote == null
                    || !openingQuote.terms().equals(entry.quoteTerms())) {
                return Result.rejected("not_in_verified_catalog");
            }

            Optional<TraderTransactionService.SelectedSalePlan> selectedSale = TraderTransactionService.selectedSalePlan(
                    stacks,
                    inventorySlot,
                    requestedQuantity,
                    entry,
                    quotedProgressionRank,
                    quotedEquipmentRepairBasisPoints);
            if (selectedSale.isEmpty()) {
                return Result.rejected("insufficient_safe_items");
            }
            TraderTransactionService.SelectedSalePlan sale = selectedSale.orElseThrow();
            // The plan must refer to the exact same stack object that was read from the slot, not
            // an equal copy.
            if (sale.stack() != original) {
                return Result.rejected("removal_unconfirmed");
            }
            ItemStack money = currency.resolveCurrency()
                    .map(ItemStack::new)
                    .orElse(null);
            if (money == null) {
                return Result.rejected("currency_unavailable");
            }

            // A null scope means the change could not be staged; the reason code reports this as a
            // full inventory.
            VendingSaleInventoryScope scope = VendingSaleInventoryScope.prepare(
                    inventory,
                    inventorySlot,
                    original,
                    sale.quantity(),
                    money,
                    sale.payout());
            if (scope == null) {
                return Result.rejected("inventory_full_rolled_back");
            }
            // The scope is closed on every exit from this block; `commit` is reached only after
            // every re-check passes.
            try (scope) {
                if (!scope.notifyChanges()) {
                    return Result.rejected("removal_unconfirmed");
                }
                // Re-checks everything that could have changed while staging and notifying:
                // pricing admission, menu ownership, player identity and tick, nested-call
                // invalidation, the original slot contents, and the provider state.
                if (!pricingAdmission.stillCurrent()
                        || !menuStillOwnedByPlayer.getAsBoolean()
                        || !sameOwner(
                        player, inventory, level, owner, connection, menu, handSlot, transactionTick)
                        || attempt.invalidated
                        || !scope.originalCurrent(handSlot)
                        || (provider.bound() && !provider.current())
                        || (!provider.bound() && quotedProgressionRank != 0)) {
                    return Result.rejected("price_changed");
                }
                attempt.claimed = true;
                scope.commit();
                return new Result(true, "ok", sale.quantity(), sale.payout());
            }
        } finally {
            ACTIVE.remove();
        }
    }

    /**
     * Accepts only the dedicated or integrated server together with its matching player list,
     * compared by exact class name.
     */
    private static boolean nativeServerAndList(MinecraftServer server) {
        String serverClass = server.getClass().getName();
        if (!serverClass.equals("net.minecraft.server.dedicated.DedicatedServer")
                && !serverClass.equals("net.minecraft.client.server.IntegratedServer")) {
            return false;
        }
        String listClass = server.getPlayerList().getClass().getName();
        return listClass.equals("net.minecraft.server.dedicated.DedicatedPlayerList")
                || listClass.equals("net.minecraft.client.server.IntegratedPlayerList");
    }

    /**
     * True only if the player still has the recorded level, menu, connection, inventory and
     * selected slot, within the same game tick on the server thread, and is the list's registered
     * player for that UUID. The player must also be alive, present, not a spectator, not in
     * instabuild mode and not disconnected.
     */
    private static boolean sameOwner(
            ServerPlayer player,
            Inventory inventory,
            ServerLevel level,
            UUID owner,
            ServerGamePacketListenerImpl connection,
            AbstractContainerMenu menu,
            int selectedSlot,
            long transactionTick
    ) {
        net.minecraft.server.MinecraftServer server = level.getServer();
        return player.level() == level
                && level.getGameTime() == transactionTick
                && server.isSameThread()
                && player.containerMenu == menu
                && player.connection == connection
                && player.getInventory() == inventory
                && inventory.getSelectedSlot() == selectedSlot
                && owner.equals(player.getUUID())
                && server.getPlayerList().getPlayer(owner) == player
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && !player.hasDisconnected();
    }

    private static final class Attempt {
        private boolean invalidated;
        private boolean claimed;
    }

    /**
     * Rejections always carry a quantity of 0 and money of 0.
     */
    public record Result(boolean success, String reason, int quantity, int money) {
        private static Result rejected(String reason) {
            return new Result(false, reason, 0, 0);
        }
    }
}
