/*
 * Rolls one machine's stock from the loaded trader catalog for the overworld seed, then buys its
 * first offer. It checks three effects of one purchase. The player holds one unit of the drink.
 * The dollars fell by the charged price. The saved ledger reports one unit fewer for that machine,
 * epoch and item.
 */
package de.quavero.settlements.runtime.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.runtime.GameplayHandlersJobTest;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.TraderCatalog;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * Job 19, vending: a machine's stock is rolled from the loaded trader catalog (its drinks) and a player
 * buys one unit for dollars through the vending transaction service, as the vending menu calls both. The
 * menu hands in the catalog of the world's pinned worldgen context, which only the mixin hooks pin
 * (README); the catalog the host's reload built stands in for it.
 */
class PaidVendingJobTest {

    @Test
    void job19_buyingOneDrinkTakesItsPriceAndOneUnitOfStock() throws Exception {
        MinecraftServer server = GameplayHandlersJobTest.start();
        TraderCatalog.Snapshot catalog = TraderCatalog.get().analysisSnapshot();
        VendingStockService stock = new VendingStockService();
        // Stock and ledger entries are keyed by this string. The same key must therefore go to
        // generate, buyOne and remaining.
        String machine = "job19/vending/1";
        // The epoch for argument 1 is passed unchanged to generation, purchase and the ledger
        // query, so all three refer to the same stock cycle.
        long epoch = stock.stockEpoch(1);
        // getFirst throws NoSuchElementException if the roll is empty, so a catalog that yields no
        // drinks fails here.
        VendingStockService.Offer offer = stock.generate(catalog, server.overworld().getSeed(), machine, epoch, 1).getFirst();
        Item drink = BuiltInRegistries.ITEM.getValue(Identifier.parse(offer.itemId()));
        Item dollars = BuiltInRegistries.ITEM.getValue(CurrencyAdapter.MONEY_ID);
        ServerPlayer player = GameplayHandlersJobTest.player("Lea", 700.5, 64, 700.5);
        // 40 dollars. The price is read back from the result, so the only assumption is that it is
        // positive and at most 40.
        player.getInventory().add(new ItemStack(dollars, 40));
        VendingStockSavedData ledger = VendingStockSavedData.get(server);

        VendingTransactionService.TransactionResult bought = new VendingTransactionService().buyOne(player, ledger, machine, epoch, offer, catalog);

        assertTrue(bought.success() && bought.money() > 0, bought.reason());
        assertEquals(1, count(player, drink));
        assertEquals(40 - bought.money(), count(player, dollars));
        // remaining is given the offer's cycle quantity. After one sale it must report exactly one
        // less than that quantity.
        assertEquals(offer.cycleQuantity() - 1, ledger.remaining(machine, epoch, offer.itemId(), offer.cycleQuantity()));
    }

    private static int count(ServerPlayer player, Item item) {
        return player.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}
