/*
 * Runs the server-checked trader screen, where a player buys offers, sells stacks from their
 * inventory, takes and claims missions, claims a route and switches between unlocked tiers. Every
 * request arrives as a numeric button id in clickMenuButton, which sorts it by range and sends it
 * to a handler. Each handler checks the live catalog, stock epoch and tier against the
 * TraderMenuData the menu was opened with, and records stock or sale limits before the transaction
 * runs. A failed transaction rolls that record back. Every outcome goes through accept, which
 * writes a status and amount into the synced ContainerData, refreshes money, clock and
 * availability slots, bumps a reply revision and broadcasts.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.B7CoreRegeln;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TraderMissionBoardService;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class TraderMenu extends AbstractContainerMenu {
    /**
     * Buy button ids run from 1,000 up to SELL_BUTTON_BASE; each offer owns a block of
     * BUY_BUTTON_STRIDE ids, one per quantity from 1 to 8.
     */
    public static final int BUY_BUTTON_BASE = 1_000;
    public static final int BUY_BUTTON_STRIDE = 8;
    /**
     * Caps every purchase and sale request, and also caps the per-cycle sale limit, which is
     * derived from the stack's maximum size.
     */
    public static final int MAX_PURCHASE_QUANTITY = 64;
    public static final int SELL_BUTTON_BASE = 5_000;
    /**
     * Sell button ids use blocks of 64 per inventory slot, one per requested quantity from 1 to
     * 64, and stop below MISSION_ACCEPT_BUTTON_BASE.
     */
    public static final int SELL_BUTTON_STRIDE = 64;
    public static final int MISSION_ACCEPT_BUTTON_BASE = 10_000;
    public static final int MISSION_CLAIM_BUTTON_BASE = 11_000;
    public static final int MISSION_ABANDON_BUTTON = 12_000;
    /**
     * Pair-claim ids cover 25 values, one for each combination of two choices that each range from
     * 0 to 4.
     */
    public static final int MISSION_PAIR_CLAIM_BUTTON_BASE = 14_000;
    public static final int PREVIOUS_TIER_BUTTON = 13_000;
    public static final int NEXT_TIER_BUTTON = 13_001;
    public static final int ROUTE_CLAIM_BUTTON = 13_002;
    public static final int DATA_MONEY = 0;
    public static final int DATA_WORLD_DAY = 1;
    public static final int DATA_DAY_TIME = 2;
    public static final int DATA_TIER = 3;
    public static final int DATA_STATUS = 4;
    public static final int DATA_LAST_AMOUNT = 5;
    public static final int DATA_SELECTED_TIER = 6;
    private static final int MAX_TIERS = 6;
    private static final int MAX_OFFERS_PER_TIER = 45;
    /**
     * Start of the per-offer availability block; slots 0 to 6 are the named DATA_ constants above.
     */
    private static final int DATA_AVAILABLE_BASE = 7;
    /**
     * Availability takes one slot per tier and offer: 7 + 6 * 45 = 277. Offer slots are therefore
     * 7..276, the reply revision is 277, price rank 278, equipment 279 and the high half of the
     * money 280, so DATA_COUNT is 281.
     * Both public constructors size the data the same way so client and server slots line up.
     */
    private static final int DATA_REPLY_REVISION = DATA_AVAILABLE_BASE + MAX_TIERS * MAX_OFFERS_PER_TIER;
    private static final int DATA_PRICE_RANK = DATA_REPLY_REVISION + 1;
    private static final int DATA_PRICE_EQUIPMENT = DATA_PRICE_RANK + 1;
    private static final int DATA_MONEY_HIGH = DATA_PRICE_EQUIPMENT + 1;
    private static final int DATA_COUNT = DATA_MONEY_HIGH + 1;
    private final Inventory inventory;
    private final TraderMenuData opening;
    private final ContainerData state;
    private final TraderTransactionService transactions = new TraderTransactionService();
    private final CurrencyAdapter currency = new CurrencyAdapter();

    public TraderMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Client-side constructor: it reads the opening snapshot from the network buffer and
        // leaves every data slot at zero until the server's synced values arrive.
        this(containerId, inventory, TraderMenuData.read(buffer), new SimpleContainerData(DATA_COUNT));
    }

    public TraderMenu(int containerId, Inventory inventory, TraderMenuData opening) {
        // Server-side constructor: it sizes the data like the client constructor, then fills
        // pricing, money, clock and availability before the first sync.
        this(containerId, inventory, opening, new SimpleContainerData(DATA_COUNT));
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(inventory.player);
        // Without a price quote the rank is encoded from -1, so pricingRank() reads negative and
        // every buy and sell quote returns 0.
        state.set(DATA_PRICE_RANK, FairTermsPricing.encodedRank(quote == null ? -1 : quote.rank()));
        state.set(DATA_PRICE_EQUIPMENT, quote == null ? 0 : quote.equipmentBasisPoints());
        refreshServerState();
        if (inventory.player instanceof ServerPlayer player) {
            // Pending deliveries from the mission board are handed out before the first sync, and
            // refreshServerState runs again so the money slot includes them.
            deliverPendingMoney(player);
        }
        if (pricingRank() < 0) {
            // Opening without a usable rank shows PRICE_CHANGED at once, so the player sees why
            // the prices are blocked.
            state.set(DATA_STATUS, Status.PRICE_CHANGED.code);
        }
    }

    private TraderMenu(int containerId, Inventory inventory, TraderMenuData opening, ContainerData state) {
        super(RuntimeMenus.TRADER.get(), containerId);
        this.inventory = inventory;
        this.opening = opening;
        this.state = state;
        // Registers the slots so the base menu syncs them to the client on each broadcastChanges.
        addDataSlots(state);
    }

    public TraderMenuData opening() {
        return opening;
    }

    public int pricingRank() {
        return FairTermsPricing.decodedRank(state.get(DATA_PRICE_RANK));
    }

    public int equipmentTradeBasisPoints() {
        int value = state.get(DATA_PRICE_EQUIPMENT);
        // Only 0 and 500 are accepted; any other synced value becomes -1, which also makes
        // buyDiscountBasisPoints return -1.
        return value == 0 || value == 500 ? value : -1;
    }

    public int buyDiscountBasisPoints() {
        // Returns -1 when either input is unknown, so the discount is only computed from a valid
        // rank and equipment value.
        return pricingRank() < 0 || equipmentTradeBasisPoints() < 0
                ? -1
                : FairTermsPricing.basisPoints(pricingRank(), equipmentTradeBasisPoints());
    }

    public int money() {
        // Rebuilds the value split by refreshServerState; for example, 70,000 is stored as low
        // 4,464 and high 1, and (1 << 16) | 4,464 gives 70,000 again.
        return (state.get(DATA_MONEY_HIGH) & 0xFFFF) << 16 | state.get(DATA_MONEY) & 0xFFFF;
    }

    public int worldDay() {
        return state.get(DATA_WORLD_DAY);
    }

    public int dayTime() {
        return state.get(DATA_DAY_TIME);
    }

    public int traderTier() {
        return state.get(DATA_TIER);
    }

    public int selectedTier() {
        // A fresh menu holds 0 in this slot, so until a valid tier is stored the highest unlocked
        // tier is shown; for example, 0 with 3 unlocked reads as tier 3.
        int selected = state.get(DATA_SELECTED_TIER);
        return selected < 1 || selected > opening.highestUnlockedTier()
                ? opening.highestUnlockedTier() : selected;
    }

    public List<TraderMenuData.OfferView> selectedOffers() {
        return opening.tier(selectedTier()).offers();
    }

    public int availableToBuy(int offerIndex) {
        // Indexes past the selected tier's offer list return 0 instead of reading another offer's
        // slot.
        if (offerIndex < 0 || offerIndex >= selectedOffers().size()) {
            return 0;
        }
        // Negative synced values are shown as 0 available.
        return Math.max(0, state.get(availabilityDataIndex(selectedTier(), offerIndex)));
    }

    public List<TraderMenuData.MissionOfferView> selectedMissions() {
        return opening.tier(selectedTier()).missions();
    }

    public Status status() {
        return Status.fromCode(state.get(DATA_STATUS));
    }

    public int lastAmount() {
        return state.get(DATA_LAST_AMOUNT);
    }

    public int replyRevision() {
        return state.get(DATA_REPLY_REVISION);
    }

    public int quoteSale(ItemStack stack) {
        // Quotes one package of the item's catalog package size, or a single item when the item
        // has no sell quote.
        return quoteSale(stack, salePackageSize(stack));
    }

    public int quoteSale(ItemStack stack, int quantity) {
        // Gives 0 when the rank is unknown, the stack is not allowed for sale, or more is asked
        // than the stack holds; 0 tells callers that no sale is possible.
        if (pricingRank() < 0 || !TraderTransactionService.safeForSale(stack) || quantity > stack.getCount()) {
            return 0;
        }
        TraderMenuData.SellQuoteView quote = saleView(stack);
        if (quote == null) {
            return 0;
        }
        try {
            return TraderTransactionService.quoteSale(quote.terms(), stack, quantity, pricingRank(),
                    equipmentTradeBasisPoints());
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    public int salePackageSize(ItemStack stack) {
        TraderMenuData.SellQuoteView quote = saleView(stack);
        return quote == null ? 1 : quote.packageSize();
    }

    public int maximumSaleQuantity(ItemStack stack) {
        return TraderQuoteRules.completeQuantity(stack.getCount(), salePackageSize(stack),
                Math.max(8, Math.min(MAX_PURCHASE_QUANTITY, stack.getMaxStackSize())));
    }

    public int completeSaleQuantity(ItemStack stack, int requested) {
        // Rejects requests outside 1 to 64 or above the stack count before rounding to complete
        // packages, so the result never exceeds what the player holds.
        if (requested <= 0 || requested > MAX_PURCHASE_QUANTITY || requested > stack.getCount()) {
            return 0;
        }
        return TraderQuoteRules.completeQuantity(requested, salePackageSize(stack),
                Math.max(8, Math.min(MAX_PURCHASE_QUANTITY, stack.getMaxStackSize())));
    }

    public int quoteBuy(TraderMenuData.OfferView offer, int quantity) {
        try {
            // A negative rank or equipment value can make the pricing code throw; the 0 that
            // results is treated as an invalid quantity by the buy path.
            return FairTermsPricing.buy(offer.unitBuyPrice(), quantity, pricingRank(), equipmentTradeBasisPoints());
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    private TraderMenuData.SellQuoteView saleView(ItemStack stack) {
        // Empty stacks have no item id to look up, so there is no quote for them.
        if (stack.isEmpty()) {
            return null;
        }
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Sell quotes come from the opening snapshot keyed by registry id, so they show the terms
        // the player was shown, not the live catalog.
        return opening.sellQuotes().get(itemId);
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Requests are handled only on the server, for this menu's own living, non-spectator
        // player who is still open on this menu and still in range of the trader.
        if (!(player instanceof ServerPlayer serverPlayer) || player != inventory.player
                || player.containerMenu != this || player.isSpectator() || !player.isAlive()
                || player.isRemoved() || !stillValid(player)) {
            return false;
        }
        if (buttonId == PREVIOUS_TIER_BUTTON) {
            return changeTier(-1);
        }
        if (buttonId == NEXT_TIER_BUTTON) {
            return changeTier(1);
        }
        // Route buttons are tested before the mission and trade ranges, so any id
        // TraderRouteBicycle accepts is handled as a route claim.
        if (TraderRouteBicycle.isRouteButton(buttonId)) {
            return claimRouteButton(serverPlayer, buttonId);
        }
        if (buttonId == MISSION_ABANDON_BUTTON) {
            return abandonMission(serverPlayer);
        }
        if (buttonId >= MISSION_PAIR_CLAIM_BUTTON_BASE && buttonId < MISSION_PAIR_CLAIM_BUTTON_BASE + 25) {
            int encoded = buttonId - MISSION_PAIR_CLAIM_BUTTON_BASE;
            // The offset holds two choices in base 5; for example, button 14,013 gives offset 13,
            // first choice 2 and extra choice 3.
            return claimMission(serverPlayer, encoded / 5, encoded % 5);
        }
        if (buttonId >= MISSION_CLAIM_BUTTON_BASE && buttonId < MISSION_CLAIM_BUTTON_BASE + 5) {
            return claimMission(serverPlayer, buttonId - MISSION_CLAIM_BUTTON_BASE);
        }
        if (buttonId >= MISSION_ACCEPT_BUTTON_BASE && buttonId < MISSION_ACCEPT_BUTTON_BASE + 5) {
            return acceptMission(serverPlayer, buttonId - MISSION_ACCEPT_BUTTON_BASE);
        }
        // The buy range includes ids whose offer index is past the list; those are rejected later
        // as INVALID_OFFER.
        if (buttonId >= BUY_BUTTON_BASE && buttonId < SELL_BUTTON_BASE) {
            return buy(serverPlayer, buttonId);
        }
        if (buttonId >= SELL_BUTTON_BASE && buttonId < MISSION_ACCEPT_BUTTON_BASE) {
            return sell(serverPlayer, buttonId);
        }
        return false;
    }

    // Buy buttons encode the offer index and a quantity of 1..8.
    private boolean buy(ServerPlayer player, int buttonId) {
        // Example: button 1,019 gives offset 19, offer index 19 / 8 = 2 and quantity 19 % 8 + 1 =
        // 4.
        int encoded = buttonId - BUY_BUTTON_BASE;
        int offerIndex = encoded / BUY_BUTTON_STRIDE;
        int quantity = encoded % BUY_BUTTON_STRIDE + 1;
        return buy(player, containerId, selectedTier(), offerIndex, quantity);
    }

    public boolean buy(ServerPlayer player, int requestedContainerId,
            int requestedTier, int offerIndex, int quantity) {
        // The public entry point checks the session again, because a direct caller passes its own
        // container id and tier.
        if (requestedContainerId != containerId || player.containerMenu != this
                || player != inventory.player || player.isSpectator() || !player.isAlive()
                || player.isRemoved() || !stillValid(player)) {
            return false;
        }
        // A tier that differs from the one on screen means the client acted on a stale view.
        if (requestedTier != selectedTier()) {
            return reject(Status.INVALID_OFFER);
        }
        if (quantity <= 0 || quantity > MAX_PURCHASE_QUANTITY) {
            return reject(Status.INVALID_QUANTITY);
        }
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        List<TraderMenuData.OfferView> offers = selectedOffers();
        if (offerIndex < 0 || offerIndex >= offers.size()) {
            return reject(Status.INVALID_OFFER);
        }
        TraderMenuData.OfferView offer = offers.get(offerIndex);
        TraderEconomySavedData economy = TraderEconomySavedData.get(player.level().getServer());
        long day = currentWorldDay(player);
        // The stock epoch is derived from the world day; a cycle that rolled over since opening
        // means the displayed offers and counts are out of date.
        long epoch = new TraderStockService().stockEpoch(day);
        if (epoch != opening.stockEpoch()) {
            return reject(Status.STOCK_CHANGED);
        }
        // When progression is active the unlock level comes from the settlement progression view;
        // otherwise it comes from the per-player economy tier.
        int unlocked = opening.progressionActive()
                ? DtcSettlements.progression().view(player, opening.settlementUuid()).highestUnlockedTier()
                : economy.tier(player.getUUID());
        if (offer.minimumTier() > unlocked || selectedTier() > unlocked) {
            return reject(Status.TIER_LOCKED);
        }
        int remaining = economy.remaining(player.getUUID(), opening.traderUuid(), epoch, offer.itemId(),
                offer.cycleQuantity());
        if (quantity > remaining) {
            return reject(Status.OUT_OF_STOCK);
        }
        TraderCatalogEntry entry = Block7ShopCatalog.forMerchant(bundle.traderCatalog())
                .entry(offer.itemId());
        if (entry == null || !entry.active()) {
            return reject(Status.NOT_PURCHASED);
        }
        // A live base price that differs from the displayed price rejects the buy, so the player
        // never pays a price they were not shown.
        if (entry.buyBasePrice() != offer.unitBuyPrice()) {
            return reject(Status.STOCK_CHANGED);
        }
        if (quoteBuy(offer, quantity) <= 0) {
            return reject(Status.INVALID_QUANTITY);
        }
        // Stock and daily limits are written before money and items move; a failed write means the
        // limit was reached, and guaranteed offers report it as the daily limit.
        if (!economy.recordPurchase(player.getUUID(), opening.traderUuid(), epoch, day,
                offer.itemId(), quantity, offer.cycleQuantity(), offer.guaranteed())) {
            return reject(offer.guaranteed() ? Status.DAILY_LIMIT : Status.OUT_OF_STOCK);
        }
        TraderTransactionService.TransactionResult result = transactions.buy(player, offer.itemId(),
                quantity, Block7ShopCatalog.forMerchant(bundle.traderCatalog()), pricingRank(),
                equipmentTradeBasisPoints());
        if (!result.success()) {
            // The transaction failed after stock was recorded, so the record is undone; without
            // this the player would lose stock without receiving anything.
            economy.rollbackPurchase(player.getUUID(), opening.traderUuid(), epoch, day,
                    offer.itemId(), quantity, offer.guaranteed());
            return reject(Status.fromReason(result.reason()));
        }
        accept(Status.PURCHASED, result.money());
        return true;
    }

    // Sell buttons encode the inventory slot and a requested quantity of 1..64.
    private boolean sell(ServerPlayer player, int buttonId) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        int encoded = buttonId - SELL_BUTTON_BASE;
        // Example: button 5,130 gives offset 130, inventory slot 130 / 64 = 2 and requested
        // quantity 130 % 64 + 1 = 3.
        int inventoryIndex = encoded / SELL_BUTTON_STRIDE;
        int requested = encoded % SELL_BUTTON_STRIDE + 1;
        // Slots index only the non-equipment inventory list, so equipped items cannot be named by
        // a sell button.
        NonNullList<ItemStack> stacks = player.getInventory().getNonEquipmentItems();
        if (inventoryIndex < 0 || inventoryIndex >= stacks.size()) {
            return reject(Status.INVALID_OFFER);
        }
        ItemStack selected = stacks.get(inventoryIndex);
        if (selected.isEmpty() || requested > selected.getCount()) {
            return reject(Status.INVALID_QUANTITY);
        }
        if (!TraderTransactionService.safeForSale(selected)) {
            return reject(Status.UNSAFE_ITEM);
        }
        String itemId = BuiltInRegistries.ITEM.getKey(selected.getItem()).toString();
        TraderCatalogEntry entry = Block7ShopCatalog.forMerchant(bundle.traderCatalog()).entry(itemId);
        if (entry == null || !entry.active()) {
            return reject(Status.NOT_PURCHASED);
        }
        TraderMenuData.SellQuoteView displayed = opening.sellQuotes().get(itemId);
        // The displayed terms must equal the live catalog's terms; any change since opening is
        // reported as STOCK_CHANGED.
        if (displayed == null || !displayed.terms().equals(entry.quoteTerms())) {
            return reject(Status.STOCK_CHANGED);
        }
        long epoch = new TraderStockService().stockEpoch(currentWorldDay(player));
        if (epoch != opening.stockEpoch()) {
            return reject(Status.STOCK_CHANGED);
        }
        int cycleLimit = Math.max(8,
                Math.min(MAX_PURCHASE_QUANTITY, selected.getMaxStackSize()));
        // The request is rounded to complete packages under the cycle limit; a result of 0 means
        // not even one package fits.
        int quantity = TraderQuoteRules.completeQuantity(requested, displayed.packageSize(), cycleLimit);
        if (quantity == 0 || quoteSale(selected, quantity) <= 0) {
            return reject(Status.INVALID_QUANTITY);
        }
        TraderEconomySavedData economy = TraderEconomySavedData.get(player.level().getServer());
        // The sale is counted against the per-cycle limit before the items are taken, and the
        // counting is undone below if the transaction fails.
        if (!economy.recordSale(player.getUUID(), opening.traderUuid(), epoch, itemId, quantity, cycleLimit)) {
            return reject(Status.SELL_LIMIT);
        }
        TraderTransactionService.TransactionResult result = transactions.sellSelected(player,
                inventoryIndex, quantity, Block7ShopCatalog.forMerchant(bundle.traderCatalog()),
                pricingRank(), equipmentTradeBasisPoints());
        if (!result.success()) {
            economy.rollbackSale(player.getUUID(), opening.traderUuid(), epoch, itemId, quantity);
            return reject(Status.fromReason(result.reason()));
        }
        accept(Status.SOLD, result.money());
        return true;
    }

    private boolean acceptMission(ServerPlayer player, int index) {
        List<TraderMenuData.MissionOfferView> missions = selectedMissions();
        if (index < 0 || index >= missions.size()) {
            return reject(Status.MISSION_UNAVAILABLE);
        }
        // Mission offers belong to the day the menu was opened, so a menu kept open past midnight
        // on the world clock cannot accept them.
        long epoch = currentWorldDay(player);
        if (epoch != opening.worldDay()) {
            return reject(Status.MISSION_UNAVAILABLE);
        }
        TraderMissionBoardService.ActionResult result = DtcSettlements.missionBoard().accept(
                player, opening.traderUuid(), opening.settlementUuid(), missions.get(index));
        // Each result goes through reject, which stores the status with amount 0 and still reports
        // the click as handled.
        return switch (result) {
            case ACCEPTED -> reject(Status.MISSION_ACCEPTED);
            case ACTIVE_MISSION -> reject(Status.MISSION_ACTIVE);
            default -> reject(Status.MISSION_UNAVAILABLE);
        };
    }

    private boolean claimMission(ServerPlayer player, int choice) {
        // An extra choice of -1 marks a single-choice claim.
        return claimMission(player, choice, -1);
    }

    private boolean claimMission(ServerPlayer player, int choice, int extraChoice) {
        TraderMissionBoardService.ActionResult result = DtcSettlements.missionBoard().claim(
                player, opening.traderUuid(), opening.activeMission(), choice, extraChoice);
        return result == TraderMissionBoardService.ActionResult.REWARDED
                ? reject(Status.MISSION_REWARDED)
                : reject(Status.MISSION_UNAVAILABLE);
    }

    private boolean abandonMission(ServerPlayer player) {
        // With no active mission in the snapshot, a null mission id is passed to the board.
        TraderMissionBoardService.ActionResult result = DtcSettlements.missionBoard().abandon(player,
                opening.activeMission() == null ? null : opening.activeMission().missionUuid());
        return result == TraderMissionBoardService.ActionResult.ABANDONED
                ? reject(Status.MISSION_ABANDONED)
                : reject(Status.MISSION_UNAVAILABLE);
    }

    private boolean changeTier(int direction) {
        // Integer.signum limits each press to one step, whatever the size of direction.
        int target = selectedTier() + Integer.signum(direction);
        if (target < 1 || target > opening.highestUnlockedTier()) {
            return reject(Status.TIER_LOCKED);
        }
        // The new tier is stored directly; availability for every tier is already filled, so the
        // client can read the new tier's slots at once.
        state.set(DATA_SELECTED_TIER, target);
        state.set(DATA_STATUS, Status.READY.code);
        state.set(DATA_LAST_AMOUNT, 0);
        advanceReplyRevision();
        broadcastChanges();
        return true;
    }

    private boolean claimRoute(ServerPlayer player) {
        TraderMenuData.RouteOfferView offer = opening.routeOffer();
        if (offer == null) {
            return reject(Status.ROUTE_UNAVAILABLE);
        }
        TraderProgressionService.ClaimOutcome outcome = DtcSettlements.progression().claim(
                player, opening.settlementUuid(), offer.claimId());
        if (!outcome.success()) {
            return reject(Status.ROUTE_UNAVAILABLE);
        }
        // A successful claim also pushes a radar update to the player before the status is set.
        DtcSettlements.radar().send(player, true);
        return reject(outcome.status() == TraderProgressionService.ClaimStatus.CLAIMED
                ? Status.ROUTE_CLAIMED
                : Status.ROUTE_ALREADY_CLAIMED);
    }

    /**
     * Returns true on every path: the button was handled, and the real outcome is the status code
     * the client reads.
     */
    private boolean reject(Status status) {
        accept(status, 0);
        return true;
    }

    /**
     * Every outcome passes through here, so status, amount, refreshed data and the new revision
     * reach the client in one broadcast.
     */
    private void accept(Status status, int amount) {
        state.set(DATA_STATUS, status.code);
        state.set(DATA_LAST_AMOUNT, amount);
        refreshServerState();
        advanceReplyRevision();
        broadcastChanges();
    }

    private void advanceReplyRevision() {
        // Masking to 15 bits wraps 32,767 back to 0, so the value stays non-negative in a 16-bit
        // synced slot while still changing with each reply.
        state.set(DATA_REPLY_REVISION, (state.get(DATA_REPLY_REVISION) + 1) & 0x7FFF);
    }

    private void refreshServerState() {
        Player player = inventory.player;
        if (player instanceof ServerPlayer serverPlayer) {
            long day = currentWorldDay(serverPlayer);
            // Money and day are clamped to Integer.MAX_VALUE because the data slots hold ints.
            // Slots sync as 16-bit values, so money is split into low and high halves.
            int money = (int) Math.min(Integer.MAX_VALUE, currency.count(player));
            state.set(DATA_MONEY, money & 0xFFFF);
            state.set(DATA_MONEY_HIGH, money >>> 16);
            state.set(DATA_WORLD_DAY, (int) Math.min(Integer.MAX_VALUE, day));
            // floorMod keeps the time of day in 0 to 23,999 even for a negative clock; for
            // example, -1,000 becomes 23,000.
            state.set(DATA_DAY_TIME, (int) Math.floorMod(
                    B7CoreRegeln.linear(serverPlayer.level().getOverworldClockTime()), 24_000L));
            state.set(DATA_TIER, opening.highestUnlockedTier());
            int selected = state.get(DATA_SELECTED_TIER);
            // Repairs an out-of-range selection on the server with the same fallback that
            // selectedTier() applies on the client.
            if (selected < 1 || selected > opening.highestUnlockedTier()) {
                state.set(DATA_SELECTED_TIER, opening.highestUnlockedTier());
            }
            TraderEconomySavedData economy = TraderEconomySavedData.get(serverPlayer.level().getServer());
            // When the stock cycle has moved on, every offer shows 0 available instead of counts
            // from the new cycle.
            boolean currentStock = new TraderStockService().stockEpoch(day) == opening.stockEpoch();
            for (TraderMenuData.TierOfferView tier : opening.tierOffers()) {
                for (int offerIndex = 0; offerIndex < tier.offers().size(); offerIndex++) {
                    TraderMenuData.OfferView offer = tier.offers().get(offerIndex);
                    int available = currentStock
                            ? economy.remaining(player.getUUID(), opening.traderUuid(), opening.stockEpoch(),
                                    offer.itemId(), offer.cycleQuantity())
                            : 0;
                    if (offer.guaranteed()) {
                        // Guaranteed offers are also capped by the player's remaining daily
                        // amount, so the lower of the two limits is shown.
                        available = Math.min(available, economy.dailyRemaining(player.getUUID(),
                                opening.traderUuid(), day, offer.itemId()));
                    }
                    state.set(availabilityDataIndex(tier.tier(), offerIndex), available);
                }
            }
        }
    }

    // One availability slot per offer, laid out tier by tier.
    private static int availabilityDataIndex(int tier, int offerIndex) {
        // Example: tier 2, offer 3 gives 7 + 1 × 45 + 3 = 55. Tiers must be 1 to 6 and indexes
        // below 45, or the slot falls outside the availability block.
        return DATA_AVAILABLE_BASE + (tier - 1) * MAX_OFFERS_PER_TIER + offerIndex;
    }

    private void deliverPendingMoney(ServerPlayer player) {
        DtcSettlements.missionBoard().deliverPending(player);
        refreshServerState();
    }

    private static long currentWorldDay(ServerPlayer player) {
        // Day 1 starts at clock 0; for example, clock 50,000 gives floorDiv 2, plus 1, which is
        // day 3.
        return Math.floorDiv(
                B7CoreRegeln.linear(player.level().getOverworldClockTime()), 24_000L) + 1L;
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before syncing means the data is current on every tick broadcast, not only
        // after button clicks.
        refreshServerState();
        if (inventory.player instanceof ServerPlayer player) {
            // Trades change the player's own inventory, so that menu is broadcast too, so the
            // client sees items added or removed.
            player.inventoryMenu.broadcastChanges();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the server checks validity; the client always keeps the menu open and waits for the
        // server to close it.
        if (player.level().isClientSide()) {
            return true;
        }
        ServerPlayer serverPlayer = (ServerPlayer) player;
        String dimension = serverPlayer.level().dimension().identifier().toString();
        // The trader must be listed in the settlement chain under this settlement, with the same
        // entity id and in the player's current dimension.
        MacroPlanTraderChain.Trader indexed = MacroPlanTraderChain.resolve(
                        serverPlayer.level().getServer())
                .flatMap(chain -> chain.trader(opening.settlementUuid()))
                .filter(candidate -> candidate.traderEntityUuid().equals(opening.traderUuid()))
                .filter(candidate -> candidate.anchor().position().dimension().equals(dimension))
                .orElse(null);
        if (indexed == null) {
            return false;
        }
        Entity trader = serverPlayer.level().getEntity(opening.traderUuid());
        // The trader entity must be loaded and trading allowed, and it must stand on its desired
        // position when one is set. It must carry the trader tag and the matching settlement id,
        // and be within 8 blocks (squared distance 64) of the player.
        return trader != null
                && TraderSafezoneService.allowsTrading(serverPlayer.level().getServer(),
                        opening.settlementUuid())
                && TraderSafezoneService.desiredTraderPosition(serverPlayer.level().getServer(),
                        opening.settlementUuid())
                        .filter(position -> !position.equals(trader.blockPosition()))
                        .isEmpty()
                && trader.entityTags().contains("b7_settlements.trader")
                && TraderIdentity.settlementUuid(trader.entityTags())
                        .filter(opening.settlementUuid()::equals).isPresent()
                && player.distanceToSqr(trader) <= 64.0d;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    private boolean claimBikeRoute(ServerPlayer player) {
        TraderMenuData.RouteOfferView view = opening.routeOffer();
        if (view == null) return reject(Status.ROUTE_UNAVAILABLE);
        TraderProgressionService.ClaimOutcome outcome = TraderRouteBicycle.claim(
                DtcSettlements.progression(), player, opening.settlementUuid(), view.claimId());
        if (!outcome.success()) return reject(Status.ROUTE_UNAVAILABLE);
        DtcSettlements.radar().send(player, true);
        return reject(outcome.status() == TraderProgressionService.ClaimStatus.CLAIMED
                ? Status.ROUTE_CLAIMED : Status.ROUTE_ALREADY_CLAIMED);
    }

    private boolean claimRouteButton(ServerPlayer player, int buttonId) {
        // The id one above ROUTE_CLAIM_BUTTON claims through the bicycle route path; every other
        // route id uses the standard progression claim.
        return buttonId == ROUTE_CLAIM_BUTTON + 1 ? claimBikeRoute(player) : claimRoute(player);
    }

    /**
     * The codes are synced as integers through DATA_STATUS, so a code must stay the same on client
     * and server.
     */
    public enum Status {
        READY(0), PURCHASED(1), SOLD(2), OUT_OF_STOCK(3), DAILY_LIMIT(4), TIER_LOCKED(5),
        INSUFFICIENT_MONEY(6), INVENTORY_FULL(7), UNSAFE_ITEM(8), SELL_LIMIT(9),
        STOCK_CHANGED(10), NOT_PURCHASED(11), INVALID_QUANTITY(12), INVALID_OFFER(13),
        CURRENCY_UNAVAILABLE(14), PENDING_DELIVERED(15), ERROR(16),
        MISSION_ACCEPTED(17), MISSION_ACTIVE(18), MISSION_UNAVAILABLE(19),
        MISSION_REWARDED(20), MISSION_ABANDONED(21), ROUTE_CLAIMED(22),
        ROUTE_ALREADY_CLAIMED(23), ROUTE_UNAVAILABLE(24), PRICE_CHANGED(25);
        private final int code;
        Status(int code) { this.code = code; }
        static Status fromCode(int code) {
            // An unknown synced code is read as ERROR instead of failing.
            for (Status status : values()) if (status.code == code) return status;
            return ERROR;
        }
        static Status fromReason(String reason) {
            // Maps the reason strings from the transaction service to statuses; any reason not
            // listed becomes ERROR.
            return switch (reason) {
                case "insufficient_money" -> INSUFFICIENT_MONEY;
                case "price_changed" -> PRICE_CHANGED;
                case "inventory_full_rolled_back" -> INVENTORY_FULL;
                case "insufficient_safe_items", "sell_disabled_for_arbitrage",
                        "invalid_or_currency_item" -> UNSAFE_ITEM;
                case "invalid_quantity", "invalid_price_or_quantity" -> INVALID_QUANTITY;
                case "not_in_verified_catalog", "missing_registry_item" -> NOT_PURCHASED;
                case "currency_unavailable" -> CURRENCY_UNAVAILABLE;
                default -> ERROR;
            };
        }
    }
}
