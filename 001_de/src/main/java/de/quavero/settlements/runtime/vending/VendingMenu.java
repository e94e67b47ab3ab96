/*
 * Runs a vending shop screen for one player. The server builds it from a VendingMenuData snapshot
 * and the player's pricing quote, then pushes the balance, clock, remaining stock per offer,
 * pricing and the last action's result to the client through synced data slots. The client builds
 * its copy from the same snapshot, read off the network buffer. A button click carries either a
 * buy offer index or an encoded sell slot and quantity, and the server rechecks it against live
 * stock, catalog and node before a transaction service runs. Once a click passes the player and
 * validity checks, its outcome is stored as a status code, an amount and a bumped reply revision,
 * then broadcast.
 */
package de.quavero.settlements.runtime.vending;

import de.morau.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.FairTermsAccess;
import de.quavero.settlements.runtime.economy.FairTermsPricing;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderQuoteRules;
import de.quavero.settlements.runtime.economy.TraderTransactionService;
import de.quavero.settlements.runtime.economy.VendingSaleService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class VendingMenu extends AbstractContainerMenu {
    /**
     * Button ids work like this: a buy click sends BUY_BUTTON_BASE plus the offer index, and a
     * sell click sends SELL_BUTTON_BASE plus slot index times SELL_BUTTON_STRIDE plus quantity
     * minus one. Each slot therefore has 64 codes, for quantities 1 to 64, and any id at or above
     * 5000 is treated as a sell.
     */
    public static final int BUY_BUTTON_BASE = 1000;
    public static final int SELL_BUTTON_BASE = 5000;
    public static final int SELL_BUTTON_STRIDE = 64;
    /**
     * Data slot layout: money low half, world day, day time, status and last amount come first.
     * Slots 5 to 16 hold remaining stock for up to 12 offers, which is the most VendingMenuData
     * allows. Rank, equipment basis points, reply revision and money high half follow, for 21
     * slots in total.
     */
    public static final int DATA_MONEY = 0;
    public static final int DATA_WORLD_DAY = 1;
    public static final int DATA_DAY_TIME = 2;
    public static final int DATA_STATUS = 3;
    public static final int DATA_LAST_AMOUNT = 4;
    public static final int DATA_REMAINING_BASE = 5;
    private static final int DATA_PRICE_RANK = 17;
    private static final int DATA_PRICE_EQUIPMENT = 18;
    private static final int DATA_REPLY_REVISION = 19;
    private static final int DATA_MONEY_HIGH = 20;
    private static final int DATA_COUNT = DATA_MONEY_HIGH + 1;

    private final Inventory inventory;
    private final VendingMenuData opening;
    private final ContainerData state;
    private final VendingStockService stock = new VendingStockService();
    private final VendingTransactionService transactions = new VendingTransactionService();
    private final CurrencyAdapter currency = new CurrencyAdapter();
    private final VendingSaleService sales = new VendingSaleService();
    /**
     * Guards clickMenuButton against re-entry: actionInFlight is set for the length of a buy or
     * sell. A click that arrives while it is set marks actionInvalidated, so the running sale's
     * guard fails.
     */
    private boolean actionInFlight;
    private boolean actionInvalidated;

    /**
     * Client-side constructor: the snapshot comes off the network buffer and every data slot
     * starts at zero until the server syncs values, so no pricing or stock is computed here.
     */
    public VendingMenu(final int containerId, final Inventory inventory, final RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, VendingMenuData.read(buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor: it captures the player's pricing quote once, at open. A missing
     * quote is stored as encoded rank -1 with zero equipment, and a negative rank shows
     * PRICE_CHANGED straight away.
     */
    public VendingMenu(final int containerId, final Inventory inventory, final VendingMenuData data) {
        this(containerId, inventory, data, new SimpleContainerData(DATA_COUNT));
        final var quote = FairTermsAccess.pricingQuote(inventory.player);
        this.state.set(DATA_PRICE_RANK, FairTermsPricing.encodedRank(quote == null ? -1 : quote.rank()));
        this.state.set(DATA_PRICE_EQUIPMENT, quote == null ? 0 : quote.equipmentBasisPoints());
        if (pricingRank() < 0) {
            this.state.set(DATA_STATUS, Status.PRICE_CHANGED.code);
        }
        refreshServerState();
    }

    private VendingMenu(final int containerId, final Inventory inventory, final VendingMenuData opening,
            final ContainerData state) {
        super(RuntimeMenus.VENDING.get(), containerId);
        this.inventory = inventory;
        this.opening = opening;
        this.state = state;
        // Registering the slots makes the container sync them to the client on each
        // broadcastChanges.
        addDataSlots(state);
    }

    public VendingMenuData opening() {
        return opening;
    }

    public int pricingRank() {
        return FairTermsPricing.decodedRank(state.get(DATA_PRICE_RANK));
    }

    /** Quote for a single unit at the opening stock price. */
    public int quoteBuy(final VendingMenuData.OfferView offer) {
        // Pricing rejections (IllegalArgumentException) show as a zero quote instead of
        // propagating out of the screen code.
        try {
            return FairTermsPricing.buy(offer.unitPrice(), 1, pricingRank(), equipmentTradeBasisPoints());
        } catch (final IllegalArgumentException rejected) {
            return 0;
        }
    }

    public int equipmentTradeBasisPoints() {
        final var value = state.get(DATA_PRICE_EQUIPMENT);
        // Only 0 and 500 basis points are accepted; any other synced value becomes -1 and is
        // passed on to pricing as is.
        return value == 0 || value == 500 ? value : -1;
    }

    public ItemStack saleStack(final int index) {
        // Sale sources are the player's non-equipment inventory items, addressed by list index; an
        // index out of range reads as an empty stack.
        final var items = inventory.getNonEquipmentItems();
        return index >= 0 && index < items.size() ? items.get(index) : ItemStack.EMPTY;
    }

    public int saleSlotCount() {
        return inventory.getNonEquipmentItems().size();
    }

    public int saleQuantity(final int index) {
        final var source = saleStack(index);
        final var quote = saleView(source);
        // The 64 matches SELL_BUTTON_STRIDE, the largest quantity a sell button id can encode.
        return quote == null ? 0 : TraderQuoteRules.completeQuantity(source.getCount(), quote.packageSize(), 64);
    }

    public int quoteSale(final int index) {
        final var source = saleStack(index);
        final var quote = saleView(source);
        final var quantity = saleQuantity(index);
        // The quote is zero when the item has no sell quote, the quantity is not positive, there
        // is no valid rank, or the stack fails TraderTransactionService.safeForSale. Durability
        // values are passed only for damageable items and are 0 otherwise.
        if (quote == null || quantity <= 0 || pricingRank() < 0
                || !TraderTransactionService.safeForSale(source)) {
            return 0;
        }
        try {
            return FairTermsPricing.sell(quote.terms(), quantity,
                    source.isDamageableItem() ? source.getMaxDamage() : 0,
                    source.isDamageableItem() ? source.getDamageValue() : 0,
                    pricingRank(), equipmentTradeBasisPoints());
        } catch (final IllegalArgumentException rejected) {
            return 0;
        }
    }

    private TraderMenuData.SellQuoteView saleView(final ItemStack source) {
        // Sell quotes are keyed by the item's registry id string, such as minecraft:stone; an
        // empty stack has no quote.
        return source.isEmpty() ? null : opening.sellQuotes().get(
                BuiltInRegistries.ITEM.getKey(source.getItem()).toString());
    }

    public int replyRevision() {
        return state.get(DATA_REPLY_REVISION);
    }

    public boolean getOwnerCreativeForDisplay() {
        return inventory.player.getAbilities().instabuild;
    }

    /** Non-authoritative display/mutation guidance from the server's current balance. */
    public int money() {
        // Reassembles the two 16-bit halves. A balance of 70000 was stored as low 4464 and high 1,
        // and (1 << 16) | 4464 gives 70000 again.
        return (state.get(DATA_MONEY_HIGH) & 0xFFFF) << 16 | state.get(DATA_MONEY) & 0xFFFF;
    }

    /** Server-authority observation day used for this open menu. */
    public int worldDay() {
        return state.get(DATA_WORLD_DAY);
    }

    /** Server-authority observation time of day used for this open menu. */
    public int dayTime() {
        return state.get(DATA_DAY_TIME);
    }

    public Status status() {
        return Status.fromCode(state.get(DATA_STATUS));
    }

    public int lastAmount() {
        return state.get(DATA_LAST_AMOUNT);
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // Only the server acts on clicks, and only for the menu's own player while this menu is
        // open and still valid.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        if (player != inventory.player || player.containerMenu != this || !stillValid(player)) {
            return false;
        }
        // A nested click during a running action is refused, and it flags the running action as
        // invalidated.
        if (actionInFlight) {
            actionInvalidated = true;
            return false;
        }
        actionInFlight = true;
        actionInvalidated = false;
        try {
            // actionInFlight is cleared in finally, so an exception in buy or sell cannot leave
            // the menu refusing every later click.
            return id >= SELL_BUTTON_BASE ? sell(serverPlayer, id) : buy(serverPlayer, id);
        } finally {
            actionInFlight = false;
        }
    }

    private boolean sell(final ServerPlayer player, final int id) {
        // Decoding example: id 5130 gives encoded 130, index 130 / 64 = 2 and quantity 130 % 64 +
        // 1 = 3.
        final var encoded = id - SELL_BUTTON_BASE;
        final var index = encoded / SELL_BUTTON_STRIDE;
        final var quantity = encoded % SELL_BUTTON_STRIDE + 1;
        // The quantity may not exceed the current size of the stack in that slot.
        if (index < 0 || index >= saleSlotCount() || quantity <= 0
                || quantity > saleStack(index).getCount()) {
            return reject(Status.INVALID_OFFER);
        }
        final var catalogs = RuntimeCatalogContexts.get().require(player.level());
        // The supplier reports false once a nested click has invalidated this action, or when the
        // player has left this menu or it no longer passes stillValid.
        final var result = sales.sell(player, index, quantity, catalogs.traderCatalog(), opening.sellQuotes(),
                pricingRank(), equipmentTradeBasisPoints(),
                () -> actionInFlight && !actionInvalidated && player == inventory.player
                        && player.containerMenu == this && stillValid(player));
        if (!result.success()) {
            return reject(Status.fromReason(result.reason()));
        }
        accept(Status.SOLD, result.money());
        return true;
    }

    private boolean buy(final ServerPlayer player, final int id) {
        final var catalogs = RuntimeCatalogContexts.get().require(player.level());
        // Every id below SELL_BUTTON_BASE arrives here, so an id under 1000 gives a negative index
        // and is rejected.
        final var index = id - BUY_BUTTON_BASE;
        if (index < 0 || index >= opening.offers().size()) {
            return reject(Status.INVALID_OFFER);
        }
        final long currentWorldDay = currentWorldDay(player);
        // The stock epoch derived from today's world day must equal the snapshot's epoch. If it
        // has moved since the menu opened, the buy is rejected with STOCK_CHANGED.
        final var currentEpoch = stock.stockEpoch(currentWorldDay);
        if (currentEpoch != opening.stockEpoch()) {
            return reject(Status.STOCK_CHANGED);
        }
        final var selected = opening.offers().get(index);
        final List<VendingStockService.Offer> currentOffers;
        try {
            // Offers are regenerated from the catalog, world seed, node key, epoch and tier, so
            // the chosen offer is checked against the server's own stock and not only the
            // snapshot. If generation fails, the result is UNAVAILABLE.
            currentOffers = stock.generate(catalogs.traderCatalog(), player.level().getSeed(), opening.stableNodeKey(),
                    currentEpoch, opening.effectiveTier());
        } catch (final RuntimeException invalidCurrentStock) {
            return reject(Status.UNAVAILABLE);
        }
        final var offer = currentOffers.stream()
                .filter(candidate -> candidate.itemId().equals(selected.itemId()))
                .findFirst().orElse(null);
        // The offer is matched by item id, and its cycle quantity and unit price must equal the
        // snapshot's; remaining stock is left for buyOne to check.
        if (offer == null || offer.cycleQuantity() != selected.cycleQuantity()
                || offer.unitPrice() != selected.unitPrice()) {
            return reject(Status.STOCK_CHANGED);
        }
        final var state = VendingStockSavedData.get(player.level().getServer());
        final var result = transactions.buyOne(player, state, opening.stableNodeKey(), currentEpoch, offer,
                catalogs.traderCatalog(), pricingRank(), equipmentTradeBasisPoints());
        if (!result.success()) {
            return reject(Status.fromReason(result.reason()));
        }
        accept(Status.PURCHASED, result.money());
        return true;
    }

    public int remaining(final int index) {
        // Remaining stock is read from that offer's synced slot; an index outside the offer list
        // reads as 0.
        if (index < 0 || index >= opening.offers().size()) {
            return 0;
        }
        return state.get(DATA_REMAINING_BASE + index);
    }

    /**
     * A rejection still counts as a handled click: the refusal reaches the client as a status with
     * a zero amount.
     */
    private boolean reject(final Status status) {
        accept(status, 0);
        return true;
    }

    private void accept(final Status status, final int amount) {
        state.set(DATA_STATUS, status.code);
        state.set(DATA_LAST_AMOUNT, amount);
        // Bump the reply revision, wrapping within 15 bits.
        final var nextRevision = state.get(DATA_REPLY_REVISION) + 1 & Short.MAX_VALUE;
        // Example: 32767 + 1 is 32768, which masks to 0. Because the revision changes on every
        // reply, the client can spot a new result even when the status and amount repeat.
        state.set(DATA_REPLY_REVISION, nextRevision);
        refreshServerState();
        broadcastChanges();
    }

    private void refreshServerState() {
        // On the client inventory.player is not a ServerPlayer, so the synced values are left as
        // received.
        if (!(inventory.player instanceof ServerPlayer player)) {
            return;
        }
        // The server values are longs, so they are clamped to Integer.MAX_VALUE before going into
        // int slots. Slots sync as 16-bit values, so money is split into low and high halves.
        final var money = (int) Math.min(Integer.MAX_VALUE, currency.count(player));
        // Example: Integer.MAX_VALUE splits into low 0xFFFF and high 0x7FFF.
        state.set(DATA_MONEY, money & 0xFFFF);
        state.set(DATA_MONEY_HIGH, money >>> 16);
        state.set(DATA_WORLD_DAY, (int) Math.min(Integer.MAX_VALUE, currentWorldDay(player)));
        // Time of day is the clock value modulo 24000; for example, 30000 gives 6000. floorMod
        // keeps the result in 0..23999 even for negative clock values.
        state.set(DATA_DAY_TIME, (int) Math.floorMod(B7CoreRegeln.linear(player.level().getOverworldClockTime()), 24_000L));
        final var saved = VendingStockSavedData.get(player.level().getServer());
        // Remaining stock is looked up under the snapshot's epoch, and slot DATA_REMAINING_BASE +
        // i mirrors offer i.
        for (var index = 0; index < opening.offers().size(); index++) {
            final var offer = opening.offers().get(index);
            state.set(DATA_REMAINING_BASE + index, saved.remaining(opening.stableNodeKey(), opening.stockEpoch(),
                    offer.itemId(), offer.cycleQuantity()));
        }
    }

    @Override
    public void broadcastChanges() {
        // Values are refreshed before every sync. The player's inventory menu is broadcast as
        // well, so inventory changes reach the client in the same pass.
        refreshServerState();
        if (inventory.player instanceof ServerPlayer player) {
            player.inventoryMenu.broadcastChanges();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(final Player player) {
        // The client cannot look up the node, so on the client side the menu always counts as
        // valid.
        if (player.level().isClientSide()) {
            return true;
        }
        if (!(player instanceof ServerPlayer serverPlayer)
                || !opening.dimension().equals(serverPlayer.level().dimension().identifier().toString())) {
            return false;
        }
        // The menu stays valid only while all of these hold: the player is in the opening
        // dimension and within interaction range of the stored position, and the index still has a
        // loot node there in VENDING_SHOP mode with the same stable key, which the catalog's
        // object profiles validate.
        final var pos = new BlockPos(opening.interactionX(), opening.interactionY(), opening.interactionZ());
        if (!serverPlayer.isWithinBlockInteractionRange(pos, 0.0D)) {
            return false;
        }
        return SettlementIndexSavedData.get(serverPlayer.level().getServer())
                .lootNodeAt(opening.dimension(), pos)
                .filter(found -> found.node().mode() == LootNodeMode.VENDING_SHOP)
                .filter(found -> found.node().stableKey().equals(opening.stableNodeKey()))
                .filter(found -> RuntimeCatalogContexts.get().require(serverPlayer.level())
                        .lootObjectProfiles().validates(serverPlayer.level(), found.node()))
                .isPresent();
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // The menu adds no item slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    public static long currentWorldDay(final ServerPlayer player) {
        // Days count from 1: a clock value of 30000 gives floorDiv 1, plus 1 is day 2. floorDiv
        // rounds negative values down.
        return Math.floorDiv(B7CoreRegeln.linear(player.level().getOverworldClockTime()), 24_000L) + 1L;
    }

    public enum Status {
        READY(0),
        PURCHASED(1),
        OUT_OF_STOCK(2),
        INSUFFICIENT_MONEY(3),
        INVENTORY_FULL(4),
        STOCK_CHANGED(5),
        INVALID_OFFER(6),
        CURRENCY_UNAVAILABLE(7),
        UNAVAILABLE(8),
        PRICE_CHANGED(9),
        SOLD(10),
        UNSAFE_ITEM(11);

        private final int code;

        Status(final int code) {
            this.code = code;
        }

        /**
         * An unknown code maps to UNAVAILABLE, so status() never returns null.
         */
        static Status fromCode(final int expected) {
            for (final var value : values()) {
                if (value.code == expected) {
                    return value;
                }
            }
            return UNAVAILABLE;
        }

        static Status fromReason(final String reason) {
            // Reason strings from the transaction and sale services map onto display statuses; any
            // reason not listed shows as UNAVAILABLE.
            return switch (reason) {
                case "out_of_stock" -> OUT_OF_STOCK;
                case "insufficient_money" -> INSUFFICIENT_MONEY;
                case "inventory_full_rolled_back" -> INVENTORY_FULL;
                case "stale_or_forged_price" -> STOCK_CHANGED;
                case "currency_unavailable" -> CURRENCY_UNAVAILABLE;
                case "price_changed" -> PRICE_CHANGED;
                case "not_reviewed_drink", "invalid_offer", "not_in_verified_catalog" -> INVALID_OFFER;
                case "invalid_quantity", "insufficient_safe_items", "removal_unconfirmed" -> UNSAFE_ITEM;
                default -> UNAVAILABLE;
            };
        }
    }
}
