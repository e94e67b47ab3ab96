/*
 * Exercises the trader economy in two ways. One test makes a purchase through
 * TraderTransactionService against the catalog the started host loaded, and checks it by counting
 * bread and dollars in the player's inventory. The other generates stock over a synthetic snapshot
 * whose three mods cannot all stay under the share limit. That generation must finish within ten
 * seconds and still yield a full stock of 35 offers.
 */
package de.quavero.settlements.runtime.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.runtime.GameplayHandlersJobTest;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        // Looked up only after start(), so the registry lookup happens once the host's reload has
        // run.
        Item dollars = BuiltInRegistries.ITEM.getValue(CurrencyAdapter.MONEY_ID);
        ServerPlayer player = GameplayHandlersJobTest.player("Kai", 600.5, 64, 600.5);
        // 50 dollars cover the purchase as long as two breads cost at most 50. The price is never
        // fixed here: the last assertion expects 50 minus whatever money the result reports as
        // charged.
        player.getInventory().add(new ItemStack(dollars, 50));
        // Buys two units of minecraft:bread, offered from the merchant view of the reload's
        // analysis snapshot.
        TraderTransactionService.TransactionResult bought = new TraderTransactionService().buy(player, "minecraft:bread", 2,
                Block7ShopCatalog.forMerchant(TraderCatalog.get().analysisSnapshot()));
        // Success alone is not enough: the charged money must also be positive, so a free purchase
        // fails too. reason() serves as the failure message.
        assertTrue(bought.success() && bought.money() > 0, bought.reason());
        assertEquals(2, count(player, Items.BREAD));
        assertEquals(50 - bought.money(), count(player, dollars));
    }

    @Test
    void job16_aStockFromThreeModsUnderA30PercentShareIsStillGenerated() {
        // Three mods cannot each stay at or under ceil(35 x 0.3) = 11 of 35 offers, so the share
        // is left exceeded once no unused alternative remains.
        Map<String, TraderCatalogEntry> entries = new LinkedHashMap<>();
        // Each category gets six items from each of the three mods, with ids of the form
        // mod:category_index. Every mod therefore supplies the same number of candidates in every
        // category, and none can take up the slack for the others.
        for (TraderCategory category : TraderCategory.values())
            for (String mod : List.of("minecraft", "b7_gear", "b7_core"))
                for (int index = 0; index < 6; index++) {
                    String item = mod + ":" + category.serializedName() + "_" + index;
                    // Every entry uses the same numbers, flags and rarity. The entries differ only
                    // in their mod and category.
                    entries.put(item, new TraderCatalogEntry(item, mod, item, category.serializedName(), 1, 6, 1, 4, 0.2,
                            1, 4, false, true, "common", List.of(), Map.of(), true, Map.of()));
                }
        // 0.3 is the per-mod share that the comment above applies to the 35 offers. The currency
        // id is b7_core:dollars.
        TraderCatalog.Snapshot snapshot = TraderCatalog.Snapshot.create(entries, List.of(), "b7_core:dollars", true, 1, 0.3, 1L);
        // assertTimeoutPreemptively runs the generation on another thread and aborts it after ten
        // seconds. A generation that keeps hunting for an unused alternative fails the test
        // instead of hanging it.
        List<TraderStockService.StockOffer> stock = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new TraderStockService().generate(snapshot, 7L, "city", "trader", 0L, 1, null));
        assertEquals(35, stock.size());
    }

    /**
     * Sums stack counts of the item over the non-equipment slots, so armour and offhand stacks are
     * not counted.
     */
    private static int count(ServerPlayer player, Item item) {
        return player.getInventory().getNonEquipmentItems().stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }
}
