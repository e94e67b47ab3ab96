/*
 * Pays a greeting reward in currency items when a player interacts with a secured canonical
 * trader. onCanonicalInteraction checks the thread, the player, the trader and zone eligibility,
 * and grants starter XP. It then calls deliver through a CurrencyAccess adapter over the player's
 * inventory. Under the saved data's lock, deliver claims the reward, deposits the pending amount,
 * measures the real balance change and records it, and on failure rolls the inventory back from a
 * snapshot. The outcome reaches the player as received and pending messages.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/** Delivers the greeting currency reward when a player interacts with a secured canonical trader. */
public final class TraderSafezoneRewards {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TraderSafezoneRewards() {}

    public static void onCanonicalInteraction(ServerPlayer player, Villager trader,
            MacroPlanTraderChain.Trader canonical) {
        MinecraftServer server = player.level().getServer();
        if (!server.isSameThread()) {
            throw new IllegalStateException("safezone reward requires server thread");
        }
        // Quietly ignores removed, dead or spectating players, dead traders, and traders that are
        // in another level or beyond normal interaction range with no extra margin.
        if (player.isRemoved() || !player.isAlive() || player.isSpectator() || !trader.isAlive()
                || trader.level() != player.level()
                || !player.isWithinEntityInteractionRange(trader.getBoundingBox(), 0.0)) {
            return;
        }
        TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
        if (data == null) return;
        TraderSafezoneSavedData.View zone = data.state(canonical.settlementUuid()).orElse(null);
        // The zone view is null when the site has no saved state, and eligible then rejects it.
        if (!eligible(zone, canonical, trader.getUUID(), trader.blockPosition(),
                player.level().dimension().identifier().toString(),
                TraderSafezoneService.allowsTrading(server, canonical.settlementUuid()))) return;
        // XP is granted before the currency is resolved, so it is still given when no currency
        // item exists or delivery fails.
        StarterTraderXp.onSecuredInteraction(player, canonical);
        CurrencyAdapter currency = new CurrencyAdapter();
        Item money = currency.resolveCurrency().orElse(null);
        if (money == null) return;
        final DeliveryResult result;
        // The adapter binds the player and the resolved currency item. balance counts that item in
        // the inventory itself rather than asking the currency adapter.
        try {
            result = deliver(data, canonical.settlementUuid(), player.getUUID(),
                    new CurrencyAccess<CurrencyAdapter.InventorySnapshot>() {
                        @Override public boolean available() { return currency.available(player); }
                        @Override public CurrencyAdapter.InventorySnapshot snapshot() {
                            return currency.snapshot(player);
                        }
                        @Override public long balance() { return countMoney(player, money); }
                        @Override public void deposit(int amount) { currency.deposit(player, amount); }
                        @Override public void restore(CurrencyAdapter.InventorySnapshot earlier) {
                            currency.restore(player, earlier);
                        }
                    });
        } catch (RuntimeException failed) {
            // A failed delivery is logged and ends the interaction. Whatever claim or recovery
            // flag deliver stored stays in place.
            LOGGER.error("Safezone greeting delivery failed for site {} player {}; no retry in this interaction",
                    canonical.settlementUuid(), player.getUUID(), failed);
            return;
        }
        // Without a network connection the messages are skipped, but the delivery has already been
        // recorded.
        if (player.connection == null) return;
        if (result.inserted() > 0) {
            player.inventoryMenu.broadcastChanges();
            player.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.safezone_reward_received",
                    amountLabel(result.inserted(), money)), false);
        }
        if (result.pending() > 0) {
            player.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.safezone_reward_pending",
                    amountLabel(result.pending(), money)), false);
        }
    }

    /**
     * Every check must pass: the zone exists and trading is allowed, and the phase is SECURED with
     * the trader released. The site and POI ids must agree with the canonical trader, and the
     * interacting villager must be the canonical entity. The zone, player and anchor dimensions
     * must match. The stored anchor must equal both the canonical anchor and the villager's
     * current block.
     */
    static boolean eligible(TraderSafezoneSavedData.View zone,
            MacroPlanTraderChain.Trader canonical, UUID actualNpc,
            BlockPos actualPosition, String dimension, boolean allowsTrading) {
        return zone != null && allowsTrading
                && zone.phase() == TraderSafezonePhase.SECURED && zone.releasedTrader()
                && zone.settlementUuid().equals(canonical.settlementUuid())
                && zone.traderPoiUuid().equals(canonical.traderPoiUuid())
                && canonical.traderEntityUuid().equals(actualNpc)
                && zone.dimension().equals(dimension)
                && dimension.equals(canonical.anchor().position().dimension())
                && zone.canonicalTraderAnchor().equals(canonical.anchor().position().blockPos())
                && zone.canonicalTraderAnchor().equals(actualPosition);
    }

    /**
     * Inventory operations that deliver needs: snapshot and restore form the rollback pair, and
     * balance is read before and after deposit to measure what really went in.
     */
    interface CurrencyAccess<S> {
        boolean available();
        S snapshot();
        long balance();
        void deposit(int amount);
        void restore(S snapshot);
    }

    /**
     * newClaim is true when this call created the claim; inserted is what reached the inventory,
     * and pending is what is still owed.
     */
    record DeliveryResult(boolean newClaim, int inserted, int pending) {}

    static <S> DeliveryResult deliver(TraderSafezoneSavedData data, UUID site,
                                      UUID player, CurrencyAccess<S> currency) {
        // Locking on the saved data keeps claim, deposit and record together as one step against
        // other deliveries on the same data.
        synchronized (data) {
            // With currency unavailable, nothing is claimed or deposited. Only the amount already
            // owed is reported, or 0 when no reward exists yet.
            if (!currency.available()) {
                return new DeliveryResult(false, 0, data.greetingReward(site, player)
                        .map(TraderSafezoneSavedData.GreetingReward::pending).orElse(0));
            }
            boolean created = data.claimGreetingReward(site, player);
            TraderSafezoneSavedData.GreetingReward reward =
                    data.greetingReward(site, player).orElseThrow();
            // A reward that was flagged after a failed rollback blocks every further payment until
            // its flag is cleared.
            if (reward.recoveryRequired()) {
                throw new IllegalStateException("safezone greeting requires explicit recovery");
            }
            int pending = reward.pending();
            if (pending == 0) return new DeliveryResult(created, 0, 0);
            S snapshot = currency.snapshot();
            final int inserted;
            try {
                long before = currency.balance();
                currency.deposit(pending);
                long after = currency.balance();
                // The deposit may place less than asked: pending 10 with a balance of 3 before and
                // 9 after gives 6 inserted and 4 still pending. A negative change, or one above
                // pending, counts as a failure. subtractExact throws on overflow, which also takes
                // the rollback path.
                long actual = Math.subtractExact(after, before);
                if (actual < 0 || actual > pending) {
                    throw new IllegalStateException("currency delivery changed an unexpected amount");
                }
                inserted = (int) actual;
                data.recordGreetingDelivery(site, player, inserted);
            } catch (RuntimeException | Error failed) {
                try {
                    currency.restore(snapshot);
                } catch (RuntimeException | Error rollbackFailed) {
                    failed.addSuppressed(rollbackFailed);
                    data.requireGreetingRecovery(site, player);
                }
                throw failed;
            }
            return new DeliveryResult(created, inserted, pending - inserted);
        }
    }

    /**
     * Builds the amount, a space and the currency item's display name, for example 5 followed by
     * that hover name.
     */
    private static Component amountLabel(int amount, Item money) {
        return Component.literal(amount + " ").append(new ItemStack(money).getHoverName());
    }

    private static long countMoney(ServerPlayer player, Item money) {
        return countMoney(player.getInventory().getNonEquipmentItems(),
                player.getInventory().getItem(40), money);
    }

    /**
     * Sums the counts of matching stacks: stacks of 64 and 5 plus 3 in the offhand give 72. The
     * overload above passes slot 40, the offhand slot, as offhand.
     */
    static long countMoney(Iterable<ItemStack> normalSlots, ItemStack offhand, Item money) {
        long count = 0;
        for (ItemStack stack : normalSlots) if (stack.is(money)) count += stack.getCount();
        return count + (offhand.is(money) ? offhand.getCount() : 0);
    }
}
