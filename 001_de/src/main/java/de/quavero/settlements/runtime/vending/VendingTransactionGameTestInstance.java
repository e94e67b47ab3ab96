/*
 * Runs one native game test that drives paid vending purchases end to end against real server
 * players and the real currency item. It takes the first stock tier that generates offers. It then
 * checks four scenarios, each on a fresh ledger and its own key suffix: an exactly funded
 * purchase, two buyers racing for the last unit, a full inventory that must roll back, and an
 * inventory stopped by a rejected restore that must block every later purchase without any change.
 * Test players get embedded fake connections and are collected in shared lists, so the finally
 * block can remove them and release the channels even when an assertion throws.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.authlib.GameProfile;

import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.InventoryDelivery;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

/**
 * Transactional native-runtime test. Survival Instinct Money is a real item, so this can verify exact funding,
 * physical deduction/rollback, delivered item contents, one-unit stock contention and stopped inventories.
 */
public final class VendingTransactionGameTestInstance extends FunctionGameTestInstance {
    public VendingTransactionGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        // The built-in always-pass function only satisfies the base constructor; every real check
        // is in the overridden run method.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        // The whole scenario runs inside the success criterion, so any failed assertion or thrown
        // exception keeps the test from passing.
        helper.succeedIf(() -> {
            CurrencyAdapter currency = new CurrencyAdapter();
            // Without the currency item, no real funding or physical deduction can be observed, so
            // nothing after this point is meaningful.
            helper.assertTrue(currency.available(),
                    "full-modpack vending test requires Survival Instinct Money");
            ServerLevel level = helper.getLevel();
            List<ServerPlayer> players = new ArrayList<>();
            List<EmbeddedChannel> channels = new ArrayList<>();
            try {
                VendingStockService stock = new VendingStockService();
                VendingTransactionService transactions = new VendingTransactionService();
                // A day is 24000 ticks, and adding one makes day numbering start at 1. For
                // example, a clock time of 30000 gives floorDiv 1, plus 1, which is day 2.
                long worldDay = Math.floorDiv(level.getOverworldClockTime(), 24000L) + 1L;
                long epoch = stock.stockEpoch(worldDay);
                // The key comes from the test's absolute origin packed into a long, so separately
                // placed test instances never share a stock key.
                String key = "gametest/vending/" + helper.absolutePos(BlockPos.ZERO).asLong();
                TierOffers tierOffers = firstAvailableTier(stock, level, key, epoch);
                // Most scenarios use the first offer of the chosen tier; only the full-inventory
                // case searches the list for a cheaper one.
                VendingStockService.Offer offer = tierOffers.offers().getFirst();
                // orElseThrow fails the test outright if the generated offer names an item the
                // registry does not contain.
                Item product = BuiltInRegistries.ITEM.getOptional(Identifier.parse(offer.itemId())).orElseThrow();

                // A brand-new ledger starts every offer at its full cycle quantity, so the
                // remaining count after one purchase is predictable.
                VendingStockSavedData exactLedger = new VendingStockSavedData();
                ServerPlayer buyer = player(level, "vending_exact", players, channels);
                // The buyer gets exactly one unit price. A successful purchase then proves the
                // charge did not exceed the listed price.
                helper.assertTrue(currency.deposit(buyer, offer.unitPrice()).complete(),
                        "test buyer must receive exact Survival Instinct Money funding");
                // Both baselines are taken after funding, so the differences below measure only
                // the purchase.
                long moneyBefore = currency.count(buyer);
                int productBefore = count(buyer, product);
                VendingTransactionService.TransactionResult bought = transactions.buyOne(
                        buyer, exactLedger, key, epoch, offer);
                helper.assertTrue(bought.success(), "funded paid vending purchase must succeed");
                helper.assertValueEqual(bought.quantity(), 1, "one click purchase quantity");
                helper.assertValueEqual(bought.money(), offer.unitPrice(), "exact paid price");
                helper.assertValueEqual(currency.count(buyer), moneyBefore - offer.unitPrice(),
                        "physical Survival Instinct Money withdrawal");
                helper.assertValueEqual(count(buyer, product), productBefore + 1, "exactly one delivered drink");
                // On the fresh ledger, one purchase must leave cycleQuantity minus one. For
                // example, 5 becomes 4.
                helper.assertValueEqual(exactLedger.remaining(key, epoch, offer.itemId(),
                                offer.cycleQuantity()),
                        offer.cycleQuantity() - 1, "exactly one consumed shared-stock unit");

                VendingStockSavedData contentionLedger = new VendingStockSavedData();
                String contentionKey = key + "/last-unit";
                // Reserving directly on the ledger consumes all but one unit. With cycleQuantity
                // 3, the loop reserves twice and leaves 1. With cycleQuantity 1, it does not run
                // and the single unit is already the last one.
                for (int consumed = 1; consumed < offer.cycleQuantity(); consumed++) {
                    helper.assertTrue(contentionLedger.reserveOne(contentionKey, epoch, offer.itemId(),
                                    offer.cycleQuantity()),
                            "last-unit contention setup reservation");
                }
                ServerPlayer first = player(level, "vending_first", players, channels);
                ServerPlayer second = player(level, "vending_second", players, channels);
                helper.assertTrue(currency.deposit(first, offer.unitPrice()).complete(),
                        "first buyer funding");
                helper.assertTrue(currency.deposit(second, offer.unitPrice()).complete(),
                        "second buyer funding");
                // The two purchases run one after the other on the same ledger and key, so the
                // second must find the last unit already taken.
                VendingTransactionService.TransactionResult firstResult = transactions.buyOne(
                        first, contentionLedger, contentionKey, epoch, offer);
                VendingTransactionService.TransactionResult secondResult = transactions.buyOne(
                        second, contentionLedger, contentionKey, epoch, offer);
                helper.assertTrue(firstResult.success(), "first contender must receive the last unit");
                helper.assertTrue(!secondResult.success()
                                && "out_of_stock".equals(secondResult.reason()),
                        "second contender must fail without money or item loss");
                // The losing buyer must still hold exactly the deposited price and none of the
                // product, which shows the out-of-stock path charged and delivered nothing.
                helper.assertValueEqual(currency.count(second), (long) offer.unitPrice(),
                        "out-of-stock contender money remains untouched");
                helper.assertValueEqual(count(second, product), 0,
                        "out-of-stock contender gets no item");

                // This offer's price must be below one currency stack, so that price plus one fits
                // in a single slot. For example, with a stack size of 64, a price of 10 puts 11
                // coins in slot 0.
                VendingStockService.Offer fullInventoryOffer = tierOffers.offers().stream()
                        .filter(candidate -> candidate.unitPrice()
                                < new ItemStack((ItemLike) currency.resolveCurrency().orElseThrow()).getMaxStackSize())
                        .findFirst()
                        .orElseThrow(() -> new AssertionError(
                                "vending test needs an offer cheaper than one Money stack"));
                Item fullInventoryProduct = BuiltInRegistries.ITEM
                        .getOptional(Identifier.parse(fullInventoryOffer.itemId()))
                        .orElseThrow();
                ServerPlayer full = player(level, "vending_full", players, channels);
                NonNullList<ItemStack> inventory = full.getInventory().getNonEquipmentItems();
                // Every non-equipment slot gets a full cobblestone stack, so no slot can take the
                // product and the offhand stays empty.
                for (int slot = 0; slot < inventory.size(); slot++) {
                    inventory.set(slot, new ItemStack(Blocks.COBBLESTONE.asItem(),
                            new ItemStack(Blocks.COBBLESTONE.asItem()).getMaxStackSize()));
                }
                // One coin more than the price means that paying would still leave slot 0
                // occupied, so paying can never open a free slot for the product.
                inventory.set(0, new ItemStack((ItemLike) currency.resolveCurrency().orElseThrow(),
                        fullInventoryOffer.unitPrice() + 1));
                // The slots were written directly through the list, so the inventory is marked
                // changed afterwards.
                full.getInventory().setChanged();
                VendingStockSavedData rollbackLedger = new VendingStockSavedData();
                String rollbackKey = key + "/rollback";
                long fullMoneyBefore = currency.count(full);
                VendingTransactionService.TransactionResult rejected = transactions.buyOne(
                        full, rollbackLedger, rollbackKey, epoch, fullInventoryOffer);
                helper.assertTrue(!rejected.success()
                                && "inventory_full_rolled_back".equals(rejected.reason()),
                        "full inventory must reject and roll back the purchase");
                helper.assertValueEqual(currency.count(full), fullMoneyBefore,
                        "failed delivery restores all physical Money");
                helper.assertValueEqual(count(full, fullInventoryProduct), 0,
                        "failed delivery leaves no free drink");
                // After the rejected purchase, the separate rollback ledger must again report the
                // full cycle quantity for that offer.
                helper.assertValueEqual(rollbackLedger.remaining(rollbackKey, epoch,
                                fullInventoryOffer.itemId(), fullInventoryOffer.cycleQuantity()),
                        fullInventoryOffer.cycleQuantity(),
                        "failed delivery restores stock");

                ServerPlayer stopped = player(level, "vending_stop", players, channels);
                helper.assertTrue(currency.deposit(stopped, offer.unitPrice()).complete(),
                        "stopped buyer receives funding before restoration becomes unconfirmed");
                // This snapshot is taken after funding and before the forced restore failure. It
                // is the reference that every blocked attempt below is compared against.
                CurrencyAdapter.InventorySnapshot stoppedBefore = currency.snapshot(stopped);
                boolean restorationRejected = false;
                try {
                    // An empty snapshot layout cannot match the player's inventory, so restore is
                    // expected to throw IllegalStateException. The next assertion checks that this
                    // failure also marks the inventory as unavailable for delivery.
                    currency.restore(stopped, new CurrencyAdapter.InventorySnapshot(
                            List.of(), ItemStack.EMPTY));
                } catch (IllegalStateException expected) {
                    restorationRejected = true;
                }
                helper.assertTrue(restorationRejected, "wrong restoration layout must be rejected");
                helper.assertTrue(!InventoryDelivery.available(stopped.getInventory()),
                        "unconfirmed restoration must stop this exact inventory");

                VendingStockSavedData stoppedLedger = new VendingStockSavedData();
                String stoppedKey = key + "/unconfirmed";
                // The encoded ledger before any attempt is compared after each attempt, so any
                // reservation left behind shows up as a difference.
                String stoppedLedgerBefore = stoppedLedger.encode();
                // Two attempts show that the block persists rather than clearing after the first
                // rejection.
                for (int attempt = 0; attempt < 2; attempt++) {
                    VendingTransactionService.TransactionResult blocked = transactions.buyOne(
                            stopped, stoppedLedger, stoppedKey, epoch, offer);
                    helper.assertTrue(!blocked.success()
                                    && "inventory_delivery_unavailable".equals(blocked.reason()),
                            "every later vending attempt must reject the stopped inventory");
                    helper.assertValueEqual(blocked.quantity(), 0,
                            "blocked purchase delivers no quantity");
                    helper.assertValueEqual(blocked.money(), 0,
                            "blocked purchase reports no charge");
                    helper.assertValueEqual(currency.count(stopped), (long) offer.unitPrice(),
                            "blocked buyer's physical Money remains intact");
                    helper.assertTrue(stoppedLedgerBefore.equals(stoppedLedger.encode()),
                            "blocked purchase must preserve the complete stock ledger");
                    // A matching encoding alone could come from a reserve followed by a rollback.
                    // The dirty flag and the maintenance count must also be untouched, which shows
                    // the ledger was never entered.
                    helper.assertTrue(!stoppedLedger.isDirty(),
                            "a reserve/rollback round trip is not an acceptable stopped purchase");
                    helper.assertValueEqual(stoppedLedger.maintenanceRuns(), 0,
                            "blocked purchase must not enter reservation maintenance");
                    CurrencyAdapter.InventorySnapshot stoppedAfter = currency.snapshot(stopped);
                    helper.assertValueEqual(stoppedAfter.items().size(), stoppedBefore.items().size(),
                            "blocked purchase preserves inventory shape");
                    // ItemStack.matches compares item, count and components, so every main slot
                    // and the offhand must be identical to the earlier snapshot.
                    for (int slot = 0; slot < stoppedBefore.items().size(); slot++) {
                        helper.assertTrue(ItemStack.matches(stoppedBefore.items().get(slot),
                                        stoppedAfter.items().get(slot)),
                                "blocked purchase preserves item, count and components in slot "
                                        + slot);
                    }
                    helper.assertTrue(ItemStack.matches(stoppedBefore.offhand(), stoppedAfter.offhand()),
                            "blocked purchase preserves offhand item, count and components");
                }
            } finally {
                // Cleanup runs whether the scenario passes, fails an assertion or throws.
                closePlayers(level, players, channels);
            }
        });
    }

    /**
     * Tries tiers 1 through 6 in order and returns the first whose offers generate without
     * throwing. If all six throw, the last exception becomes the cause of the
     * IllegalStateException.
     */
    private static TierOffers firstAvailableTier(VendingStockService stock, ServerLevel level,
            String stableNodeKey, long epoch) {
        RuntimeException last = null;
        for (int tier = 1; tier <= 6; tier++) {
            try {
                return new TierOffers(tier, stock.generate(level.getSeed(), stableNodeKey, epoch, tier));
            } catch (RuntimeException exception) {
                last = exception;
            }
        }
        throw new IllegalStateException("no validated vending tier is available", last);
    }

    /**
     * Builds a server player with a random UUID profile, gives it a serverbound Connection inside
     * an embedded channel, and places it in the server's player list. The channel and the player
     * are added to the cleanup lists before placement, so they are released even if placement
     * throws. The identity check confirms the list holds this exact instance.
     */
    private static ServerPlayer player(ServerLevel level, String name, List<ServerPlayer> players,
            List<EmbeddedChannel> channels) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        channels.add(new EmbeddedChannel(new ChannelHandler[]{connection}));
        players.add(player);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        if (level.getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
            throw new IllegalStateException("native test player registration did not retain this instance");
        }
        return player;
    }

    /**
     * Removes each player only if the player list still maps its UUID to that same instance, then
     * finishes and releases every channel. The first failure is rethrown with later ones
     * suppressed, so one failure never skips the remaining cleanup.
     */
    private static void closePlayers(ServerLevel level, List<ServerPlayer> players,
            List<EmbeddedChannel> channels) {
        RuntimeException failure = null;
        for (ServerPlayer player : players) {
            try {
                if (level.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
                    level.getServer().getPlayerList().remove(player);
                }
            } catch (RuntimeException exception) {
                if (failure == null) failure = exception;
                else failure.addSuppressed(exception);
            }
        }
        for (EmbeddedChannel channel : channels) {
            try {
                channel.finishAndReleaseAll();
            } catch (RuntimeException exception) {
                if (failure == null) failure = exception;
                else failure.addSuppressed(exception);
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Sums stack counts over non-equipment slots only, so the offhand is not included in this
     * total.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    private record TierOffers(int tier, List<VendingStockService.Offer> offers) {}
}
