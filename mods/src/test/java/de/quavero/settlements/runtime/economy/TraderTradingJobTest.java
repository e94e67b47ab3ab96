package de.quavero.settlements.runtime.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.runtime.GameplayHandlersJobTest;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * Job 16, trading: the shipped trader catalog is loaded by the host's reload (its items and the core's
 * currency are registered), and a player buys from it through the trader transaction path as the trader
 * menu calls it. The menu hands in the catalog of the world's pinned worldgen context, which only the
 * mixin hooks pin (README); the catalog the reload listener built stands in for it.
 */
class TraderTradingJobTest {

    @Test
    void job16_aPlayerBuysBreadForDollars() throws Exception {
        GameplayHandlersJobTest.start();
        Item dollars = BuiltInRegistries.ITEM.getValue(CurrencyAdapter.MONEY_ID);
        ServerPlayer player = GameplayHandlersJobTest.player("Kai", 600.5, 64, 600.5);
        player.getInventory().add(new ItemStack(dollars, 50));
        TraderTransactionService.TransactionResult bought = new TraderTransactionService().buy(player, "minecraft:bread", 2,
                Block7ShopCatalog.forMerchant(TraderCatalog.get().analysisSnapshot()));
        assertTrue(bought.success() && bought.money() > 0, bought.reason());
        assertEquals(2, count(player, Items.BREAD));
        assertEquals(50 - bought.money(), count(player, dollars));
    }

    private static int count(ServerPlayer player, Item item) {
        return player.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}
