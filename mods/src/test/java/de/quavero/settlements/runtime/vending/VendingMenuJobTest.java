/*
 * Builds a vending node by hand: a diamond block in the overworld, plus a POI whose only loot node
 * sits on that block in VENDING_SHOP mode. It then pins the reload's staged epoch with a loot
 * object profile for diamond blocks and posts right-click events on the game bus. A click on a
 * nearby stone block must pass untouched. A click on the machine must be cancelled with SUCCESS
 * and leave a VendingMenu open. That menu's opening data names the node, its dimension and
 * position, and the offers VendingStockService rolls for the same seed, key, epoch and tier.
 */
package de.quavero.settlements.runtime.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcReloadCandidate;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Job 19, the vending menu: a right-click on a vending node, posted on the game bus, is claimed by the mod's
 * right-click listener and opens the VendingMenu of that node; a right-click on a plain block is left alone. The
 * listener reads the catalogs of the world's pinned worldgen context, which only the level-load mixin hook pins
 * (README); here the test pins the epoch the host's reload staged, with an object profile for its machine (the
 * shipped profiles name no vending block: the game's machines are another mod's blocks).
 */
class VendingMenuJobTest {

    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void job19_aRightClickOnAVendingNodeOpensItsMenu() throws Exception {
        MinecraftServer server = GameplayHandlersJobTest.start();
        ServerLevel level = server.overworld();
        // The machine and the plain block are two blocks apart on x, and both lie inside the POI
        // box 796..804 set below. The only difference between the two clicks is which block
        // carries a loot node.
        BlockPos machine = new BlockPos(800, 65, 800);
        BlockPos plain = new BlockPos(798, 65, 800);
        // Flag 3 is the game's usual mode of updating neighbours and sending the change to
        // clients. The diamond block matches the id that pinWithMachineProfile classifies as a
        // vending machine.
        level.setBlock(machine, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        level.setBlock(plain, Blocks.STONE.defaultBlockState(), 3);
        UUID poi = UUID.randomUUID();
        // The node's cell is the machine's position; the menu's interaction coordinates are
        // checked against it below.
        WorldPoint cell = new WorldPoint(OVERWORLD, 800, 65, 800);
        // 12800 and 12816 are 800 and 801 times 16, and 1040 and 1056 are 65 and 66 times 16. The
        // interaction box therefore lines up with the machine block's bounds scaled by 16.
        WorldLootNode node = new WorldLootNode(poi, "loot/minecraft_diamond_block/1", LootClass.DRINK_VENDING_MACHINE_SHOP,
                "b7_settlements:test_house", cell, List.of(cell), 0, false, new WorldInteractionBox(12800, 1040, 12800, 12816, 1056, 12816),
                LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.VENDING_SHOP);
        BlockBox box = new BlockBox(796, 60, 796, 804, 70, 804);
        // The node is the POI's only loot node, and the box covers both clicked blocks. Both
        // clicks therefore fall inside the POI, and only the machine has a node.
        SettlementIndexSavedData.get(server).registerPoi(new PoiRecord(poi, UUID.randomUUID(), "b7_settlements:test_house",
                OVERWORLD, box, box, box, null, null, null, null, null, null, null, List.of(node), null, null, 0, false, 1L, 1, 6));
        ServerPlayer player = GameplayHandlersJobTest.player("Vera", 800.5, 64, 802.75);
        // Pinned after the POI and the player exist and before any event is posted, since the
        // listener reads its catalogs from the pinned context.
        pinWithMachineProfile(server, level, "minecraft:diamond_block");
        try {
            // Left alone means three things: the event is not cancelled, use-block stays DEFAULT,
            // and the open menu is still the inventory menu. containerMenu is the inventory menu
            // whenever nothing else is open.
            PlayerInteractEvent.RightClickBlock onPlain = rightClick(player, plain);
            NeoForge.EVENT_BUS.post(onPlain);
            assertFalse(onPlain.isCanceled());
            assertEquals(TriState.DEFAULT, onPlain.getUseBlock());
            assertSame(player.inventoryMenu, player.containerMenu);

            PlayerInteractEvent.RightClickBlock onMachine = rightClick(player, machine);
            NeoForge.EVENT_BUS.post(onMachine);
            // Claimed means cancelled with SUCCESS as the cancellation result, so the click is
            // answered by the listener rather than the normal block use.
            assertTrue(onMachine.isCanceled());
            assertEquals(InteractionResult.SUCCESS, onMachine.getCancellationResult());
            // The cast throws ClassCastException if some other menu opened, which fails the test.
            VendingMenuData opening = ((VendingMenu) player.containerMenu).opening();
            assertEquals(node.stableKey(), opening.stableNodeKey());
            assertEquals(OVERWORLD, opening.dimension());
            assertEquals(machine, new BlockPos(opening.interactionX(), opening.interactionY(), opening.interactionZ()));
            // The expected offers are rolled again from the analysis snapshot, with the epoch and
            // tier the menu reports. Only the order of item ids is compared, not prices or
            // quantities.
            assertEquals(new VendingStockService().generate(TraderCatalog.get().analysisSnapshot(), level.getSeed(),
                    node.stableKey(), opening.stockEpoch(), opening.effectiveTier()).stream().map(VendingStockService.Offer::itemId).toList(),
                    opening.offers().stream().map(VendingMenuData.OfferView::itemId).toList());
            // Rules out both lists being empty, which would let the equality above pass trivially.
            assertFalse(opening.offers().isEmpty());
        } finally {
            // Released even when an assertion fails, so the level does not stay pinned to this
            // test's epoch.
            PinnedWorldgenContexts.get().release(level);
        }
    }

    /**
     * The hit vector is the block's centre on its south face. The final false marks the hit as not
     * being inside the block.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(ServerPlayer player, BlockPos pos) {
        return new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
    }

    /** Pins the epoch the host's reload staged to the level, as the level-load hook pins it in the game. */
    private static void pinWithMachineProfile(MinecraftServer server, ServerLevel level, String machine) throws Exception {
        // candidate is a private field of StagedEpoch, so reflection reads it. Renaming that field
        // makes getDeclaredField throw NoSuchFieldException here.
        Field candidate = DtcAnalysisEpochStore.StagedEpoch.class.getDeclaredField("candidate");
        candidate.setAccessible(true);
        // stagedForPromotion must find an epoch staged for the server's resource manager, or
        // orElseThrow fails. That epoch comes from the reload that start() ran.
        DtcReloadCandidate staged = (DtcReloadCandidate) candidate.get(DtcAnalysisEpochStore.get()
                .stagedForPromotion(server.getResourceManager()).orElseThrow());
        DtcRuntimeCatalogBundle host = staged.bundle();
        LootObjectProfileCatalog.Snapshot shipped = host.lootObjectProfiles();
        // A new profile snapshot with exactly one profile, keyed by the machine id. It has class
        // DRINK_VENDING_MACHINE_SHOP, mode VENDING_SHOP, rule REQUIRE_ABSENT, and a "default"
        // entry of 0,0,0,16,16,16. Every other field is copied from the shipped snapshot, so the
        // profiles are the only difference.
        LootObjectProfileCatalog.Snapshot profiles = new LootObjectProfileCatalog.Snapshot(Map.of(machine,
                new LootObjectProfileCatalog.ObjectProfile(machine, LootClass.DRINK_VENDING_MACHINE_SHOP, LootNodeMode.VENDING_SHOP,
                        LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT, Map.of("default", List.of(0, 0, 0, 16, 16, 16)))),
                shipped.vehiclesByComponent(), shipped.vehicleGroups(), shipped.excludedIds(), shipped.unclassifiedIds(),
                shipped.lootGenerationVersion(), shipped.generation());
        // Rebuilds the bundle with every catalog taken from the staged one except the loot object
        // profiles.
        DtcRuntimeCatalogBundle bundle = new DtcRuntimeCatalogBundle(host.biomeProgression(), host.runtimeAssets(),
                host.traderCatalog(), host.lootData(), profiles, host.phaseFiveLootPolicy(), host.phaseFourDecor(),
                host.phaseFiveDecor(), host.phaseFourVehicles(), host.roadConnectors(), host.externalPoiConnections());
        // Epoch 1 keeps the staged hash, catalog, family sources and authority bindings. The
        // pinned context matches the staged one in all but the swapped profiles.
        PinnedWorldgenContexts.get().pinNewWorld(level, new DtcAnalysisEpoch(1L, staged.epochHash(), staged.catalog(),
                bundle, staged.familySources(), staged.catalogAuthorityBindings()));
    }
}
