/*
 * Handles the use of loot nodes, meaning indexed POI nodes and field nodes found by position. Both
 * the search key and a right-click end in claim, which cancels the event for any node in reach and
 * then validates the node's profile and the hit with a server-side re-cast. A passing ordinary
 * node opens a loot session at a computed tier with a fetch-supplies money amount. A vending node
 * opens a vending menu built from the pinned trader catalog and the shared stock ledger. Breaking
 * or placing into a node's cell ends its sessions and consumes it.
 */
package de.quavero.settlements.runtime.loot;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootProgressionApi;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.vending.VendingMenuData;
import de.quavero.settlements.runtime.vending.VendingStockSavedData;
import de.quavero.settlements.runtime.vending.VendingStockService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Opens loot nodes with the search key and consumes them when they are broken or replaced; a
 * vending node opens its vending menu, on the key or on a right-click. A use is accepted only for
 * the exact reviewed block, inside the node's authored interaction box, on the server's own
 * unobstructed ray; any other use of an indexed node is claimed and refused.
 */
public final class LootNodeInteractionService {
    /**
     * Same 6-block length as the other key handlers' ray.
     */
    private static final double RAY_DISTANCE = 6.0D;
    /** Tolerance in blocks for a hit on the face of an interaction box. */
    private static final double EPSILON = 1.0E-4D;
    /**
     * Loot sessions belong to this service instance; the clear and invalidate methods below pass
     * through to it.
     */
    private final LootNodeSessionService sessions = new LootNodeSessionService();

    /**
     * The search key: optional survival and loot services get the key first; otherwise the server
     * ray picks the node and the use runs through the same checks as a click.
     */
    public boolean onLootKey(ServerPlayer player) {
        // Same availability test as InteractionRay.unavailable: a dead, removed or spectating
        // player, or one with a menu open, is refused.
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        // The recovery and mine pickup bridges get the key before any node lookup; if either one
        // opens, the key ends here.
        if (RecoveryLootKeyBridge.tryOpen(player) || MinePickupBridge.tryOpen(player)) return true;
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(eye,
                eye.add(player.getViewVector(1.0F).scale(RAY_DISTANCE)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // With no block hit, with no node at the hit, or when the decor POI deferral applies, the
        // key falls through to the immersive loot bridge.
        if (hit.getType() != HitResult.Type.BLOCK) return ImmersiveLootKeyBridge.tryOpen(player);
        LootNodeAccess access = access(player.level(), hit.getBlockPos());
        if (access == null || DecorPoiLootDelegation.defers(player, hit.getBlockPos(), access,
                RuntimeCatalogContexts.get().require(player.level()))) {
            return ImmersiveLootKeyBridge.tryOpen(player);
        }
        // The key is turned into a synthetic right-click carrying the server's own hit, so it
        // passes through claim and validServerHit like a mouse click.
        onRightClickBlock(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                hit.getBlockPos(), hit));
        // Returns true once a node was targeted, even if claim then refuses the use.
        return true;
    }

    /**
     * A use of a block that is no loot node, or out of reach, is left alone. Every other use is
     * claimed; it opens the node only when all checks pass.
     */
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos position = event.getPos();
        LootNodeAccess access = access(level, position);
        // claim returns null whenever access is null, so access is non-null past this check.
        DtcRuntimeCatalogBundle bundle = claim(event, player, level, access);
        if (bundle == null) return;
        if (access.node().mode() == LootNodeMode.VENDING_SHOP) {
            openVending(player, level, position, access.node(), bundle);
            return;
        }
        // Tier and money are computed only after the checks pass, so a refused use rolls nothing.
        int tier = effectiveTier(player, level, access, position);
        int money = new MissionRewardService().moneyReward(MissionRewardService.MissionType.FETCH_SUPPLIES, tier);
        sessions.open(player, access, tier, money, bundle, event.getHitVec());
    }

    /**
     * A mouse right-click opens only a vending node, with the claim and checks of a key use; every
     * other block is left alone.
     */
    public static void onVendingRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LootNodeAccess access = access(level, event.getPos());
        // claim is reached only for vending nodes, so other nodes are neither canceled nor checked
        // by this hook.
        if (access == null || access.node().mode() != LootNodeMode.VENDING_SHOP) return;
        DtcRuntimeCatalogBundle bundle = claim(event, player, level, access);
        if (bundle != null) openVending(player, level, event.getPos(), access.node(), bundle);
    }

    /**
     * Claims the use of a node in reach and returns the world's pinned catalogs when the node and
     * the claimed hit pass the checks; null otherwise. A use of no node, or out of reach, is left
     * alone.
     */
    private static DtcRuntimeCatalogBundle claim(PlayerInteractEvent.RightClickBlock event, ServerPlayer player,
            ServerLevel level, LootNodeAccess access) {
        BlockPos position = event.getPos();
        if (access == null || !player.isWithinBlockInteractionRange(position, 1.0D)) return null;
        // Canceling comes before the checks, so a failed check still blocks the vanilla use: the
        // node is claimed and nothing opens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(level);
        WorldLootNode node = access.node();
        BlockHitResult claimed = event.getHitVec();
        // All four must hold: the profile accepts the node, a hit exists, the hit names the used
        // position, and it passes the server re-cast inside the node's box.
        return bundle.lootObjectProfiles().validates(level, node)
                && claimed != null && claimed.getBlockPos().equals(position)
                && validServerHit(player, claimed, node.interactionBox()) ? bundle : null;
    }

    /**
     * Opens the vending menu at the used position with the stock its buying reads: the pinned
     * trader catalog's drinks for the current stock epoch at the player's unlocked tier, what the
     * shared ledger has left of them, and the catalog's sell quotes.
     */
    private static void openVending(ServerPlayer player, ServerLevel level, BlockPos position, WorldLootNode node,
            DtcRuntimeCatalogBundle bundle) {
        VendingStockService stock = new VendingStockService();
        // stockEpoch receives only the day, so the epoch does not depend on the node.
        long epoch = stock.stockEpoch(VendingMenu.currentWorldDay(player));
        int tier = LootProgressionApi.highestUnlockedTier(player);
        VendingStockSavedData ledger = VendingStockSavedData.get(level.getServer());
        // Offers are generated from the pinned catalog, the world seed, the node's stable key, the
        // epoch and the tier. The ledger then supplies what is left of each cycle quantity for
        // this node and epoch.
        List<VendingMenuData.OfferView> offers = stock.generate(bundle.traderCatalog(), level.getSeed(),
                        node.stableKey(), epoch, tier).stream()
                .map(offer -> new VendingMenuData.OfferView(offer.itemId(), offer.cycleQuantity(),
                        ledger.remaining(node.stableKey(), epoch, offer.itemId(), offer.cycleQuantity()),
                        offer.unitPrice(), offer.basicWater()))
                .toList();
        // Sell quotes list every active entry with sale enabled, except the money item itself.
        // Keys come from entriesById, so toMap never sees a duplicate item.
        Map<String, TraderMenuData.SellQuoteView> sellQuotes = bundle.traderCatalog().entriesById().values().stream()
                .filter(entry -> entry.active() && entry.quoteTerms().saleEnabled()
                        && !CurrencyAdapter.MONEY_ID.toString().equals(entry.item()))
                .collect(Collectors.toMap(TraderCatalogEntry::item, TraderMenuData.SellQuoteView::from));
        // The menu data records the node, its dimension and position, and the epoch and tier for
        // which the offers were built.
        VendingMenuData data = new VendingMenuData(node.stableKey(), level.dimension().identifier().toString(),
                position.getX(), position.getY(), position.getZ(), epoch, tier, offers, sellQuotes);
        Bruecke2.openMenu(player, new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new VendingMenu(containerId, inventory, data),
                Component.translatable("gui.b7_settlements.vending.title")), data::write);
    }

    /** Breaking any component consumes the node; runs after every other break handler. */
    public void onBreakBlock(BreakBlockEvent event) {
        // A break that another handler canceled leaves the node in place.
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            consume(level, event.getPos());
        }
    }

    /** Placing a block into a component's cell replaces it and consumes the node. */
    public void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            consume(level, event.getPos());
        }
    }

    public void invalidatePoi(UUID poiUuid) {
        sessions.invalidatePoi(poiUuid);
    }

    public void clearDimension(String dimension) {
        sessions.clearDimension(dimension);
    }

    public void clear() {
        sessions.clear();
    }

    public int activeSessionCount() {
        return sessions.activeSessionCount();
    }

    /** True when the point lies in the box; box values are sixteenths of a block, faces included. */
    public static boolean inside(WorldInteractionBox box, Vec3 point) {
        // Example: minXSixteenths 8 and maxXSixteenths 24 accept x from 0.4999 to 1.5001. The
        // point is compared as it stands, so box and point must use the same frame.
        return point.x >= box.minXSixteenths() / 16.0D - EPSILON && point.x <= box.maxXSixteenths() / 16.0D + EPSILON
                && point.y >= box.minYSixteenths() / 16.0D - EPSILON && point.y <= box.maxYSixteenths() / 16.0D + EPSILON
                && point.z >= box.minZSixteenths() / 16.0D - EPSILON && point.z <= box.maxZSixteenths() / 16.0D + EPSILON;
    }

    /**
     * The claimed hit must lie in the box, within reach, and the server's own ray from the eye to
     * that point must reach the same block without anything in between.
     */
    public static boolean validServerHit(ServerPlayer player, BlockHitResult hit, WorldInteractionBox box) {
        // The cheap checks come first; the block ray is cast only for a hit inside the box and in
        // reach.
        if (hit == null || hit.getType() != HitResult.Type.BLOCK || !inside(box, hit.getLocation())
                || !player.isWithinBlockInteractionRange(hit.getBlockPos(), 1.0D)) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 toward = hit.getLocation().subtract(eye);
        // The ray runs a little past the claimed point so that a hit exactly on the face counts.
        Vec3 end = hit.getLocation().add(toward.normalize().scale(0.05D));
        // The clip starts at the eye, so any outline nearer than the claimed block returns that
        // block instead and fails the comparison.
        BlockHitResult server = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        return server.getType() == HitResult.Type.BLOCK && server.getBlockPos().equals(hit.getBlockPos());
    }

    private void consume(ServerLevel level, BlockPos position) {
        LootNodeAccess access = access(level, position);
        if (access == null) return;
        // Open sessions on the node are ended first; then the saved data marks the node consumed
        // without giving loot.
        sessions.invalidateNode(access.node());
        LootNodeSavedData.get(level.getServer()).consumeWithoutLoot(access.node());
    }

    /** The POI node indexed at the position, else the field node there, else null. */
    static LootNodeAccess access(ServerLevel level, BlockPos position) {
        String dimension = level.dimension().identifier().toString();
        var poi = SettlementIndexSavedData.get(level.getServer()).lootNodeAt(dimension, position);
        if (poi.isPresent()) return LootNodeAccess.poi(poi.get());
        return PhaseFiveFieldLoot.find(level, position).map(LootNodeAccess::field).orElse(null);
    }

    /**
     * A node in an active mission context uses the mission's tier; any other node rolls the
     * player's loot tier, capped by the node's maximum.
     */
    private static int effectiveTier(ServerPlayer player, ServerLevel level, LootNodeAccess access, BlockPos position) {
        if (access.source() == LootNodeAccess.Source.POI) {
            var context = LootNodeSavedData.get(level.getServer()).missionContext(access.node().poiUuid());
            if (context.isPresent() && context.get().lifecycleActive()) {
                // The mission tier is clamped to 1 through 6: a tier of 9 gives 6, and 0 gives 1.
                return Math.max(1, Math.min(6, context.get().tier()));
            }
        }
        // Field nodes, and POI nodes without an active mission context, take the rolled tier, with
        // the node's stable key passed to the roll.
        return LootProgressionApi.rollTier(player, position, access.maximumTier(), 1, access.node().stableKey());
    }
}
