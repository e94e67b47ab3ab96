/*
 * Runs one server-side game test that places a vending block, indexes it as a loot node inside a
 * synthetic POI, and drives it with a networked test player. The player opens the menu through the
 * real right-click event, then sends container button packets through an embedded Netty channel,
 * so the packet handler, range checks and menu logic all run as they would for a remote client.
 * Each step compares money, inventory and the shared stock ledger against values captured just
 * before it. Time is moved one stock epoch ahead through the world clock, and the finally block
 * restores the clock, closes any open menu and releases the channel.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.network.connection.ConnectionType;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Physical server-side proof of vending interaction, exact stock depletion, rotation and safe block removal. */
public final class VendingMenuE2eGameTestInstance extends FunctionGameTestInstance {
    /**
     * Registry key of the block under test; its string form is also the key into the loaded
     * object-profile map.
     */
    private static final Identifier VENDING_BLOCK_ID =
            Identifier.parse("doomsday_decoration:vendingmachine_2");
    /**
     * Asset id stamped into both the loot node and the POI record, so the two refer to the same
     * synthetic asset.
     */
    private static final String ASSET_ID = "b7_settlements:vending_menu_e2e";

    public VendingMenuE2eGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        // The base test function is the always-passing one; the real checks happen in the
        // overridden run.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Any Throwable, including failed helper assertions, becomes a test failure carrying its
        // text; succeed is reached only when execute returns normally.
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable throwable) {
            helper.fail("vending menu E2E failed: " + throwable);
        }
    }

    /**
     * Order matters: catalogs and profile are checked before placement, the node must be indexed
     * before a click can be claimed, and each purchase assertion compares against values read just
     * before its packet.
     */
    private static void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CurrencyAdapter currency = new CurrencyAdapter();
        // Stops early when the currency adapter reports no usable money item, since every balance
        // check below goes through it.
        helper.assertTrue(currency.available(),
                "full-modpack vending E2E requires Survival Instinct Money and a valid catalog");

        Block placedBlock = BuiltInRegistries.BLOCK.getOptional(VENDING_BLOCK_ID).orElseThrow(
                () -> new IllegalStateException("full-modpack registry is missing " + VENDING_BLOCK_ID));
        // Generation numbers above zero are taken as proof that both catalogs have loaded; a
        // snapshot still at zero fails here instead of in a later lookup.
        LootObjectProfileCatalog.Snapshot objectSnapshot = LootObjectProfileCatalog.get().snapshot();
        helper.assertTrue(objectSnapshot.generation() > 0L,
                "reviewed loot-object profiles must be loaded before vending interaction");
        helper.assertTrue(LootDataCatalog.get().snapshot().generation() > 0L,
                "reviewed loot-class profiles must be loaded before vending interaction");
        // The profile must agree with the node built below: same loot class, vending-shop mode,
        // and no block entity allowed on the block.
        LootObjectProfileCatalog.ObjectProfile profile =
                objectSnapshot.objects().get(VENDING_BLOCK_ID.toString());
        helper.assertTrue(profile != null, "reviewed vending-machine object profile must exist");
        helper.assertValueEqual(profile.lootClass(), LootClass.DRINK_VENDING_MACHINE_SHOP,
                "reviewed vending-machine loot class");
        helper.assertValueEqual(profile.mode(), LootNodeMode.VENDING_SHOP,
                "reviewed vending-machine runtime mode");
        helper.assertValueEqual(profile.blockEntityRule(),
                LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT,
                "reviewed vending-machine block-entity rule");

        String dimension = level.dimension().identifier().toString();
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        // The helper turns this test-relative offset into world space, and the result is then
        // shifted along x past any spot already holding an indexed loot node, because the index is
        // world saved data shared across runs.
        BlockPos relativeOrigin = new BlockPos(2, 2, 2);
        BlockPos origin = firstUnindexedPosition(helper.absolutePos(relativeOrigin), dimension, index);
        BlockState vendingState = placedBlock.defaultBlockState();
        // Facing is set to WEST only when the block has that property; the same direction selects
        // the interaction box below, so the two stay in step.
        if (vendingState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            vendingState = vendingState.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST);
        }
        // Flag 3 updates neighbours and notifies clients; the follow-up reads confirm that the
        // exact block landed and that no block entity was created, matching the REQUIRE_ABSENT
        // rule.
        helper.assertTrue(level.setBlock(origin, vendingState, 3),
                "server must place the exact reviewed vending-machine block");
        helper.assertValueEqual(BuiltInRegistries.BLOCK.getKey(level.getBlockState(origin).getBlock()),
                VENDING_BLOCK_ID, "server-side vending-machine registry ID");
        helper.assertTrue(level.getBlockEntity(origin) == null,
                "reviewed vending-machine block must have no native block entity");

        // Random ids keep each run's settlement, POI and node key distinct in the saved index.
        UUID settlementId = UUID.randomUUID();
        UUID poiId = UUID.randomUUID();
        WorldPoint point = point(dimension, origin);
        // The node covers one point, uses the west-facing reviewed box converted to world
        // sixteenths, and carries the snapshot's loot generation version so the production
        // validator below can accept it.
        WorldLootNode node = new WorldLootNode(poiId,
                "loot/doomsday_decoration_vendingmachine_2/e2e_" + poiId,
                LootClass.DRINK_VENDING_MACHINE_SHOP, ASSET_ID, point, List.of(point), 3, false,
                worldBox(origin, reviewedBox(profile, Direction.WEST)), LootGroupingRule.SINGLE_BLOCK,
                objectSnapshot.lootGenerationVersion(), LootNodeMode.VENDING_SHOP);
        PoiRecord poi = poi(settlementId, poiId, dimension, origin, node);
        index.registerPoi(poi);
        helper.assertValueEqual(index.lootNodeAt(dimension, origin).orElseThrow().node().stableKey(),
                node.stableKey(), "exact indexed vending node");
        // Runs the same validator production uses, against the live block and this node.
        helper.assertTrue(objectSnapshot.validates(level, node),
                "placed vending machine must pass the production object-profile validator");

        // The clock holder and its starting total are captured so the finally block can restore
        // time after the epoch jump.
        Holder<WorldClock> clock = level.registryAccess().get(WorldClocks.OVERWORLD).orElseThrow(
                () -> new IllegalStateException("overworld clock registry entry is missing"));
        long originalTotalTicks = level.getOverworldClockTime();
        // Player and channel are created before the try, so the finally block can always release
        // them.
        ConnectedPlayer connectedPlayer = connectedPlayer(level);
        ServerPlayer player = connectedPlayer.player();
        try {
            placeForInteraction(player, origin);
            VendingStockService stockService = new VendingStockService();
            // The stock epoch comes from the current world day; the offers are those of the lowest
            // tier with a nonempty pool, and the player is promoted to that tier so the menu
            // should list the same offers.
            long firstDay = currentWorldDay(level);
            long firstEpoch = stockService.stockEpoch(firstDay);
            TierOffers first = firstAvailableTier(stockService, level, node.stableKey(), firstEpoch);
            promoteToTier(player, first.tier());
            // The featured water drink is chosen because both epochs are expected to contain one,
            // letting the same kind of purchase be traced across rotation.
            VendingStockService.Offer selected = first.offers().stream()
                    .filter(VendingStockService.Offer::basicWater).findFirst().orElseThrow(
                            () -> new IllegalStateException("generated vending stock lacks a featured drink"));
            Item productItem = BuiltInRegistries.ITEM.getOptional(Identifier.parse(selected.itemId()))
                    .orElseThrow(() -> new IllegalStateException(
                            "generated vending item is absent: " + selected.itemId()));
            // Depositing price plus one leaves the purchase affordable with one unit to spare, so
            // the withdrawal check can compare exact balances.
            helper.assertTrue(currency.deposit(player, selected.unitPrice() + 1).complete(),
                    "connected vending E2E player must receive exact physical Money funding");

            // The hit comes from a real ray clip, so the listener sees the same geometry a client
            // click would produce.
            PlayerInteractEvent.RightClickBlock first01Click =
                    click(player, origin, serverHit(player, origin, node));
            // The event is posted on the global bus; the listener must claim it by cancelling with
            // SUCCESS and opening the menu on the server.
            NeoForge.EVENT_BUS.post(first01Click);
            helper.assertTrue(first01Click.isCanceled(),
                    "production right-click listener must claim the vending node");
            helper.assertValueEqual(first01Click.getCancellationResult(), InteractionResult.SUCCESS,
                    "production vending right-click result");
            helper.assertTrue(player.containerMenu instanceof VendingMenu,
                    "production right-click must open the server-authoritative VendingMenu");
            VendingMenu menu = (VendingMenu) player.containerMenu;
            assertOpening(helper, menu, node, origin, dimension, firstEpoch, first.tier(), first.offers());
            helper.assertTrue(menu.stillValid(player),
                    "newly opened vending menu must be valid at interaction range");
            // The menu balance is an int, so the currency count is cast before comparing.
            helper.assertValueEqual(menu.money(), (int) currency.count(player),
                    "menu balance is sourced from physical Survival Instinct Money");

            // The button id is the offer's index in the menu plus 1000; it is the id sent below to
            // buy that one offer.
            int selectedIndex = indexOf(menu.opening().offers(), selected.itemId());
            int buttonId = 1000 + selectedIndex;
            VendingStockSavedData ledger = VendingStockSavedData.get(level.getServer());
            // Values captured here are the baseline for the two rejected packets and the one
            // accepted purchase.
            int remainingBefore = ledger.remaining(node.stableKey(), firstEpoch,
                    selected.itemId(), selected.cycleQuantity());
            long moneyBefore = currency.count(player);
            int itemsBefore = count(player, productItem);

            // Sending to containerId plus one targets a menu the player does not have open; status
            // must stay READY, showing the packet never reached the menu.
            handleButton(player, menu.containerId + 1, buttonId);
            assertUnchanged(helper, player, currency, productItem, ledger, node, firstEpoch, selected,
                    moneyBefore, itemsBefore, remainingBefore,
                    "wrong client container ID must be ignored by the server");
            helper.assertValueEqual(menu.status(), VendingMenu.Status.READY,
                    "wrong container ID must not reach vending menu logic");

            // Moving 32.5 blocks away on both x and z puts the player far out of range while the
            // menu stays open, so the server must drop the packet before menu logic.
            player.setPos(origin.getX() + 32.5D, origin.getY(), origin.getZ() + 32.5D);
            handleButton(player, menu.containerId, buttonId);
            assertUnchanged(helper, player, currency, productItem, ledger, node, firstEpoch, selected,
                    moneyBefore, itemsBefore, remainingBefore,
                    "out-of-range menu packet must not mutate money, item or stock");
            helper.assertValueEqual(menu.status(), VendingMenu.Status.READY,
                    "out-of-range packet must be rejected before vending menu logic");

            // Back at the interaction spot, the same packet must now buy exactly one unit: money
            // drops by the unit price, the inventory gains one item and the ledger loses one.
            placeForInteraction(player, origin);
            handleButton(player, menu.containerId, buttonId);
            helper.assertValueEqual(menu.status(), VendingMenu.Status.PURCHASED,
                    "in-range server menu packet must complete one purchase");
            helper.assertValueEqual(menu.lastAmount(), selected.unitPrice(),
                    "server-authoritative exact vending price");
            helper.assertValueEqual(currency.count(player), moneyBefore - selected.unitPrice(),
                    "exact physical Money withdrawal through the menu path");
            helper.assertValueEqual(count(player, productItem), itemsBefore + 1,
                    "one menu click must deliver exactly one item");
            helper.assertValueEqual(ledger.remaining(node.stableKey(), firstEpoch,
                            selected.itemId(), selected.cycleQuantity()),
                    remainingBefore - 1, "one menu click must consume exactly one shared-stock unit");
            helper.assertValueEqual(menu.remaining(selectedIndex), remainingBefore - 1,
                    "server menu data must broadcast the exact remaining stock");

            // Sets ticks to the first tick of the next epoch, at 24,000 ticks a day and five days
            // an epoch. With firstEpoch 2 this is tick 360000, currentWorldDay gives 360000 /
            // 24000 + 1 = 16, and the assertion expects stockEpoch(16) to be 3.
            long nextDayTick = Math.multiplyExact(firstEpoch + 1L, 120000L);
            level.getServer().clockManager().setTotalTicks(clock, nextDayTick);
            helper.assertValueEqual(stockService.stockEpoch(currentWorldDay(level)), firstEpoch + 1L,
                    "world clock must cross exactly one five-day vending epoch");
            // Baseline for the still-open menu, whose opening belongs to the previous epoch; the
            // ledger is read for the old epoch.
            long moneyBeforeStale = currency.count(player);
            int itemsBeforeStale = count(player, productItem);
            int remainingBeforeStale = ledger.remaining(node.stableKey(), firstEpoch,
                    selected.itemId(), selected.cycleQuantity());
            // The old menu must answer STOCK_CHANGED and leave money, items and the old epoch's
            // stock untouched.
            handleButton(player, menu.containerId, buttonId);
            helper.assertValueEqual(menu.status(), VendingMenu.Status.STOCK_CHANGED,
                    "open menu from the previous epoch must fail closed");
            assertUnchanged(helper, player, currency, productItem, ledger, node, firstEpoch, selected,
                    moneyBeforeStale, itemsBeforeStale, remainingBeforeStale,
                    "stale-epoch menu packet must not mutate money, item or old stock");

            // Closing first lets the next click open a fresh menu built for the new epoch.
            player.doCloseContainer();
            PlayerInteractEvent.RightClickBlock reopenedClick =
                    click(player, origin, serverHit(player, origin, node));
            NeoForge.EVENT_BUS.post(reopenedClick);
            helper.assertTrue(reopenedClick.isCanceled()
                            && reopenedClick.getCancellationResult() == InteractionResult.SUCCESS,
                    "next-epoch production right-click must reopen the vending menu");
            helper.assertTrue(player.containerMenu instanceof VendingMenu,
                    "next-epoch right-click must create a fresh VendingMenu");
            VendingMenu nextEpochMenu = (VendingMenu) player.containerMenu;
            long secondEpoch = firstEpoch + 1L;
            // Expected offers are regenerated with the same seed, node key and tier; only the
            // epoch changes.
            List<VendingStockService.Offer> secondOffers = stockService.generate(level.getSeed(),
                    node.stableKey(), secondEpoch, first.tier());
            assertOpening(helper, nextEpochMenu, node, origin, dimension, secondEpoch,
                    first.tier(), secondOffers);
            VendingStockService.Offer secondSelected = secondOffers.stream()
                    .filter(VendingStockService.Offer::basicWater).findFirst().orElseThrow(
                            () -> new IllegalStateException("rotated stock lacks a featured drink"));
            int secondSelectedIndex = indexOf(nextEpochMenu.opening().offers(), secondSelected.itemId());
            VendingMenuData.OfferView secondOpeningOffer =
                    nextEpochMenu.opening().offers().get(secondSelectedIndex);
            // Both the menu's live count and the ledger for the new epoch must equal the full
            // cycle quantity, showing the earlier purchase is keyed by epoch and not carried over.
            helper.assertValueEqual(nextEpochMenu.remaining(secondSelectedIndex),
                    secondOpeningOffer.cycleQuantity(),
                    "new epoch must begin with an independent full featured-drink stock");
            helper.assertValueEqual(ledger.remaining(node.stableKey(), secondEpoch,
                            secondOpeningOffer.itemId(), secondOpeningOffer.cycleQuantity()),
                    secondOpeningOffer.cycleQuantity(),
                    "persisted old-epoch consumption must not leak into new stock");

            player.doCloseContainer();
            // Baselines for the break check are taken with the menu closed.
            long moneyBeforeBlockBreak = currency.count(player);
            int remainingBeforeBlockBreak = ledger.remaining(node.stableKey(), secondEpoch,
                    secondOpeningOffer.itemId(), secondOpeningOffer.cycleQuantity());
            Item moneyItem = currency.resolveCurrency().orElseThrow();
            // Breaks the block with drops enabled and the player as breaker; item entities within
            // two blocks are then searched for money or product.
            helper.assertTrue(level.destroyBlock(origin, true, player),
                    "the real reviewed vending-machine block must be breakable in the E2E fixture");
            helper.assertTrue(level.getBlockState(origin).isAir(),
                    "breaking the vending machine must remove the block");
            List<ItemEntity> droppedItems = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(origin).inflate(2.0D));
            helper.assertTrue(droppedItems.stream().noneMatch(entity -> entity.getItem().is(moneyItem)),
                    "breaking a vending machine must never refund or drop paid Money");
            helper.assertTrue(droppedItems.stream().noneMatch(entity -> entity.getItem().is(productItem)),
                    "breaking a vending machine must never drop its virtual drink stock");
            helper.assertValueEqual(currency.count(player), moneyBeforeBlockBreak,
                    "breaking a vending machine must not mutate the player's remaining Money");
            helper.assertValueEqual(ledger.remaining(node.stableKey(), secondEpoch,
                            secondOpeningOffer.itemId(), secondOpeningOffer.cycleQuantity()),
                    remainingBeforeBlockBreak,
                    "breaking a vending machine must not materialize or reset its shared stock ledger");
        } finally {
            // Runs even when an assertion throws: the clock goes back to its captured total, any
            // open menu is closed, and the embedded channel is finished with its pending messages
            // released.
            level.getServer().clockManager().setTotalTicks(clock, originalTotalTicks);
            if (player.containerMenu != player.inventoryMenu) {
                player.doCloseContainer();
            }
            connectedPlayer.channel().finishAndReleaseAll();
        }
    }

    /**
     * Compares the menu's opening data with the offers the stock service generated, field by field
     * and in the same order, so a reordering, missing offer or price drift fails naming the index.
     */
    private static void assertOpening(GameTestHelper helper, VendingMenu menu, WorldLootNode node,
            BlockPos origin, String dimension, long stockEpoch, int effectiveTier,
            List<VendingStockService.Offer> generated) {
        helper.assertValueEqual(menu.opening().stableNodeKey(), node.stableKey(), "server menu stable node key");
        helper.assertValueEqual(menu.opening().dimension(), dimension, "server menu dimension");
        helper.assertValueEqual(new BlockPos(menu.opening().interactionX(), menu.opening().interactionY(),
                menu.opening().interactionZ()), origin, "server menu interaction position");
        helper.assertValueEqual(menu.opening().stockEpoch(), stockEpoch, "server menu stock epoch");
        helper.assertValueEqual(menu.opening().effectiveTier(), effectiveTier, "server menu effective tier");
        helper.assertValueEqual(menu.opening().offers().size(), generated.size(),
                "server menu generated offer count");
        for (int index = 0; index < generated.size(); index++) {
            VendingStockService.Offer expected = generated.get(index);
            VendingMenuData.OfferView actual = menu.opening().offers().get(index);
            helper.assertValueEqual(actual.itemId(), expected.itemId(),
                    "server-generated offer item at index " + index);
            helper.assertValueEqual(actual.cycleQuantity(), expected.cycleQuantity(),
                    "server-generated offer quantity at index " + index);
            helper.assertValueEqual(actual.unitPrice(), expected.unitPrice(),
                    "server-generated offer price at index " + index);
            helper.assertValueEqual(actual.basicWater(), expected.basicWater(),
                    "server-generated offer water identity at index " + index);
        }
    }

    /**
     * Checks all three quantities a purchase would change, tagging each failure with which one
     * moved.
     */
    private static void assertUnchanged(GameTestHelper helper, ServerPlayer player,
            CurrencyAdapter currency, Item productItem, VendingStockSavedData ledger,
            WorldLootNode node, long stockEpoch, VendingStockService.Offer selected,
            long money, int items, int remaining, String message) {
        helper.assertValueEqual(currency.count(player), money, message + " (money)");
        helper.assertValueEqual(count(player, productItem), items, message + " (product)");
        helper.assertValueEqual(ledger.remaining(node.stableKey(), stockEpoch,
                selected.itemId(), selected.cycleQuantity()), remaining, message + " (stock)");
    }

    /**
     * Writes the packet into the embedded channel's inbound side, so it passes through the
     * Connection to its bound game listener like a packet from a client; the cast holds because
     * connectedPlayer builds the connection on an EmbeddedChannel.
     */
    private static void handleButton(ServerPlayer player, int containerId, int buttonId) {
        EmbeddedChannel channel = (EmbeddedChannel) Bruecke2.channel(Bruecke2.connection(player.connection));
        channel.writeInbound(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /**
     * Builds a server player with a random profile on a serverbound Connection wrapped in an
     * EmbeddedChannel, with no socket behind it. The mock registry setup and the inbound protocol
     * binding let packets written in handleButton be decoded and handled by the game listener.
     * initInventoryMenu runs last, after the listener is attached.
     */
    private static ConnectedPlayer connectedPlayer(ServerLevel level) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "dtc-vending-e2e");
        CommonListenerCookie initialCookie = CommonListenerCookie.createInitial(profile, false);
        CommonListenerCookie cookie = Bruecke2.neuCookie(profile, initialCookie.latency(),
                initialCookie.clientInformation(), initialCookie.transferred(), ConnectionType.NEOFORGE);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, profile, cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel(connection);
        NetworkRegistry.configureMockConnection(connection);
        ServerGamePacketListenerImpl listener =
                new ServerGamePacketListenerImpl(level.getServer(), connection, player, cookie);
        connection.setupInboundProtocol(
                GameProtocols.SERVERBOUND_TEMPLATE.bind(
                        Bruecke2.bufDekorator(level.getServer().registryAccess(),
                                (ConnectionType) Bruecke2.verbindungsArt(listener)),
                        listener),
                listener);
        player.initInventoryMenu();
        return new ConnectedPlayer(player, channel);
    }

    private static PlayerInteractEvent.RightClickBlock click(ServerPlayer player, BlockPos origin,
            BlockHitResult hit) {
        return new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, origin, hit);
    }

    /**
     * Tries 27 target points inside the block, fractions 0.5, 0.25 and 0.75 on each axis with the
     * centre first, clipping a ray from the eye against block outlines. The first ray that lands
     * on this block and passes the production hit check against the node's interaction box is
     * returned; if none does, the test fails.
     */
    private static BlockHitResult serverHit(ServerPlayer player, BlockPos origin, WorldLootNode node) {
        Vec3 eye = player.getEyePosition();
        double[] fractions = {0.5D, 0.25D, 0.75D};
        for (double xFraction : fractions) {
            for (double yFraction : fractions) {
                for (double zFraction : fractions) {
                    Vec3 target = new Vec3(origin.getX() + xFraction, origin.getY() + yFraction,
                            origin.getZ() + zFraction);
                    BlockHitResult hit = player.level().clip(new ClipContext(eye, target,
                            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                    if (hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(origin)
                            && LootNodeInteractionService.validServerHit(player, hit,
                            node.interactionBox())) {
                        return hit;
                    }
                }
            }
        }
        throw new IllegalStateException("reviewed vending machine has no valid server-side outline hit");
    }

    /**
     * Looks up the box for the facing's serialized name and falls back to the default entry; six
     * values are required because worldBox reads them as min x, y, z then max x, y, z.
     */
    private static List<Integer> reviewedBox(LootObjectProfileCatalog.ObjectProfile profile,
            Direction facing) {
        List<Integer> box = profile.interactionBoxes().get(facing.getSerializedName());
        if (box == null) {
            box = profile.interactionBoxes().get("default");
        }
        if (box == null || box.size() != 6) {
            throw new IllegalStateException("reviewed vending interaction box is missing for " + facing);
        }
        return box;
    }

    /**
     * Converts the block-local box to world coordinates in sixteenths of a block: each origin
     * coordinate times 16 plus the local value. For origin x 10 and local min x 2, the world min x
     * is 162. Exact arithmetic throws on int overflow instead of wrapping.
     */
    private static WorldInteractionBox worldBox(BlockPos origin, List<Integer> local) {
        int worldX = Math.multiplyExact(origin.getX(), 16);
        int worldY = Math.multiplyExact(origin.getY(), 16);
        int worldZ = Math.multiplyExact(origin.getZ(), 16);
        return new WorldInteractionBox(Math.addExact(worldX, local.get(0)),
                Math.addExact(worldY, local.get(1)), Math.addExact(worldZ, local.get(2)),
                Math.addExact(worldX, local.get(3)), Math.addExact(worldY, local.get(4)),
                Math.addExact(worldZ, local.get(5)));
    }

    /**
     * The POI's three boxes are the same 5 by 5 by 5 region: two blocks out horizontally, one
     * below and three above the origin. The node list holds only the vending node.
     */
    private static PoiRecord poi(UUID settlementId, UUID poiId, String dimension, BlockPos origin,
            WorldLootNode node) {
        BlockBox box = new BlockBox(origin.getX() - 2, origin.getY() - 1, origin.getZ() - 2,
                origin.getX() + 2, origin.getY() + 3, origin.getZ() + 2);
        return new PoiRecord(poiId, settlementId, ASSET_ID, dimension, box, box, box,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(node), null, null, 0, false,
                2_115_046_958L, 1, 6);
    }

    private static WorldPoint point(String dimension, BlockPos pos) {
        return new WorldPoint(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Candidates step two blocks along +x, and 64 tries cover offsets 0 to 126; the first with no
     * indexed loot node wins.
     */
    private static BlockPos firstUnindexedPosition(BlockPos base, String dimension,
            SettlementIndexSavedData index) {
        for (int step = 0; step < 64; step++) {
            BlockPos candidate = base.offset(step * 2, 0, 0);
            if (index.lootNodeAt(dimension, candidate).isEmpty()) {
                return candidate;
            }
        }
        throw new IllegalStateException("could not allocate an unindexed vending GameTest position");
    }

    /**
     * Stands the player at the block's x centre, at its base height, 2.75 blocks toward +z from
     * its corner, close enough for the menu's range check.
     */
    private static void placeForInteraction(ServerPlayer player, BlockPos origin) {
        player.setPos(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 2.75D);
    }

    /**
     * Days are counted from 1: ticks 0 to 23,999 are day 1, and tick 24,000 starts day 2.
     */
    private static long currentWorldDay(ServerLevel level) {
        return Math.floorDiv(level.getOverworldClockTime(), 24_000L) + 1L;
    }

    /**
     * Tries tiers 1 to 6 in order and returns the first with a nonempty offer list. An exception
     * from generate for one tier is kept while the next tier is tried; if none yields offers, the
     * last exception becomes the cause.
     */
    private static TierOffers firstAvailableTier(VendingStockService stockService, ServerLevel level,
            String stableNodeKey, long stockEpoch) {
        RuntimeException last = null;
        for (int tier = 1; tier <= 6; tier++) {
            try {
                List<VendingStockService.Offer> offers =
                        stockService.generate(level.getSeed(), stableNodeKey, stockEpoch, tier);
                if (!offers.isEmpty()) {
                    return new TierOffers(tier, offers);
                }
            } catch (RuntimeException exception) {
                last = exception;
            }
        }
        throw new IllegalStateException("purchase fixture requires a nonempty eligible drink pool", last);
    }

    /**
     * Adds the progress the current tier requires once per loop until the stored tier reaches the
     * target; a player already at or above it is left unchanged.
     */
    private static void promoteToTier(ServerPlayer player, int requiredTier) {
        TraderEconomySavedData economy = TraderEconomySavedData.get(player.level().getServer());
        while (economy.tier(player.getUUID()) < requiredTier) {
            int tier = economy.tier(player.getUUID());
            economy.addTierProgress(player.getUUID(), TraderEconomySavedData.requiredProgress(tier));
        }
    }

    /**
     * Finds the menu slot of a generated offer by item id, taking the first match; absence fails,
     * as the menu must list every generated offer.
     */
    private static int indexOf(List<VendingMenuData.OfferView> offers, String itemId) {
        for (int index = 0; index < offers.size(); index++) {
            if (offers.get(index).itemId().equals(itemId)) {
                return index;
            }
        }
        throw new IllegalStateException("server menu is missing generated offer " + itemId);
    }

    /**
     * Sums counts across the non-equipment inventory stacks; equipment slots are not counted.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * The tier chosen by firstAvailableTier together with the offers generated for it.
     */
    private record TierOffers(int tier, List<VendingStockService.Offer> offers) {}

    /**
     * Keeps the channel with its player so the finally block can release it.
     */
    private record ConnectedPlayer(ServerPlayer player, EmbeddedChannel channel) {}
}
