/*
 * Handles trader villagers on the server. Vanilla right-click on a tagged villager is cancelled,
 * and a separate interaction key ray-casts to a trader instead. The trader is checked against the
 * safezone and the macro-plan chain. Reward and progression side effects run next, then one
 * TraderMenuData snapshot is built and used both by the server menu and by the payload written to
 * the client. The shared stock instance supplies the stock epoch and generates per-tier offer
 * periods. Progression is completed and reconciled before the snapshot reads the progression view,
 * so the menu shows the result of this visit.
 */
package de.quavero.settlements.runtime.economy;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.morau.dtccore.B7CoreRegeln;
import de.morau.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderSafezoneRewards;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class TraderInteractionService {
    /**
     * Ray length in blocks for picking the target; reach is checked separately, so a villager hit
     * by the ray may still be too far to open.
     */
    private static final double TARGET_RAY_DISTANCE = 6.0D;
    private final TraderStockService stock = new TraderStockService();

    /**
     * Cancels the vanilla entity interaction with PASS for trader villagers, so a plain click on
     * them does nothing and only the interaction key opens the custom menu.
     */
    public void suppressMouseInteraction(PlayerInteractEvent.EntityInteract event) {
        if (isDtcTrader(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    /**
     * Returns true whenever the ray hits a trader villager, even if it is out of reach or outside
     * the world border and no menu opens; false means the key was not aimed at a trader. The guard
     * refuses while another container is open, i.e. containerMenu is not the player's own
     * inventory menu.
     */
    public boolean onInteractionKey(ServerPlayer player) {
        if (player.isRemoved() || !player.isAlive() || player.isSpectator() || player.isUsingItem() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        HitResult target = ProjectileUtil.getHitResultOnViewVector(
                player,
                entity -> !entity.isSpectator() && entity.isPickable(),
                TARGET_RAY_DISTANCE
        );
        if (!(target instanceof EntityHitResult entityHit) || !(entityHit.getEntity() instanceof Villager villager) || !isDtcTrader(villager)) {
            return false;
        }
        // A zero extra margin means only the player's normal entity interaction range counts.
        if (player.level().getWorldBorder().isWithinBounds(villager.blockPosition())
                && player.isWithinEntityInteractionRange(villager.getBoundingBox(), 0.0D)) {
            openTrader(player, villager);
        }
        return true;
    }

    private void openTrader(ServerPlayer player, Villager villager) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        UUID settlementUuid = TraderIdentity.settlementUuid(villager.entityTags()).orElse(null);
        // A villager without a settlement tag, or a catalog with no usable currency, shows the
        // currency message. The message is skipped when the player has no network connection.
        if (settlementUuid == null || !new CurrencyAdapter().available(bundle.traderCatalog())) {
            if (player.connection != null) {
                player.sendSystemMessage(Component.translatable("gui.b7_settlements.trader.currency_missing"), true);
            }
            return;
        }
        // A trader that fails the canonical checks is dropped silently, without any message.
        MacroPlanTraderChain.Trader macroTrader = canonicalTrader(player, villager, settlementUuid);
        if (macroTrader == null) {
            return;
        }
        // Rewards and route completion only run after the canonical check passes. Reconcile
        // follows completion, so a tier unlocked by completing a route is visible when opening
        // reads the progression view.
        TraderSafezoneRewards.onCanonicalInteraction(player, villager, macroTrader);
        TraderProgressionSavedData.RouteCompletionResult completion = DtcSettlements.progression()
                .completeRouteAtTrader(player, settlementUuid);
        if (completion == TraderProgressionSavedData.RouteCompletionResult.COMPLETED) {
            player.sendSystemMessage(Component.translatable("message.b7_settlements.trade_route_completed"), true);
        }
        DtcSettlements.progression().reconcile(player);
        // The inventory is re-synced only when normalization reports changed items.
        if (TieredToolSystem.normalizeLegacyBrawlingInventory(player) > 0) {
            player.inventoryMenu.broadcastChanges();
        }
        // Built once; the lambda menu factory and data::write both capture this same object, so
        // the server menu and the client buffer cannot disagree.
        TraderMenuData data = opening(player, villager, settlementUuid, macroTrader, bundle);
        DtcSettlements.radar().send(player, false);
        Bruecke2.openMenu(
                player,
                new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new TraderMenu(containerId, inventory, data),
                        Component.translatable("gui.b7_settlements.trader.title")
                ),
                data::write
        );
    }

    private static boolean isDtcTrader(Entity entity) {
        return entity instanceof Villager && entity.entityTags().contains("b7_settlements.trader");
    }

    /**
     * Unlike openTrader, which returns quietly, this overload throws IllegalStateException when
     * the villager is not the chain's canonical trader. It also skips the currency, reward and
     * progression steps.
     */
    TraderMenuData opening(ServerPlayer player, Villager villager, UUID settlementUuid) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        MacroPlanTraderChain.Trader macroTrader = canonicalTrader(player, villager, settlementUuid);
        if (macroTrader == null) {
            throw new IllegalStateException("trader is absent from the complete V10 MacroPlan chain");
        }
        return opening(player, villager, settlementUuid, macroTrader, bundle);
    }

    private TraderMenuData opening(
            ServerPlayer player,
            Villager villager,
            UUID settlementUuid,
            MacroPlanTraderChain.Trader macroTrader,
            DtcRuntimeCatalogBundle bundle
    ) {
        // Captured once so every tier generated for this period reads the same stage state through
        // stages::current and stages::read.
        TraderStageAccess.Context stages = TraderStageAccess.capture(player, villager, bundle);
        // Day numbers start at 1: linear time 0 and 23,999 give day 1, and 24,000 gives day 2.
        // floorDiv rounds down, so -1 gives day 0 rather than 1.
        long clockDay = Math.floorDiv(B7CoreRegeln.linear(player.level().getOverworldClockTime()), 24_000L) + 1L;
        long stockEpoch = stock.stockEpoch(clockDay);
        // Pending mission deliveries are processed before the mission views below are read.
        DtcSettlements.missionBoard().deliverPending(player);
        TraderEconomySavedData ledgerData = TraderEconomySavedData.get(player.level().getServer());
        TraderProgressionService.PlayerView progression = DtcSettlements.progression()
                .view(player, settlementUuid);
        // Active progression takes precedence over the ledger's stored tier. This value bounds the
        // tier loop, so tier 3 yields views for tiers 1, 2 and 3.
        int playerTier = progression.progressionActive()
                ? progression.highestUnlockedTier()
                : ledgerData.tier(player.getUUID());
        UUID traderUuid = villager.getUUID();
        String specialization = specialization(player, settlementUuid);

        // The ledger receives a generator that it calls with a tier. Each generated period is
        // seeded from world seed, settlement, trader, stock epoch, specialization and that tier.
        TraderStockPeriods.Period period = ledgerData.stockPeriod(
                player.getUUID(),
                traderUuid,
                settlementUuid,
                stockEpoch,
                stages::current,
                stages::read,
                tier -> stock.generatePeriod(
                        Block7ShopCatalog.forMerchant(bundle.traderCatalog()),
                        player.level().getSeed(),
                        settlementUuid.toString(),
                        traderUuid.toString(),
                        stockEpoch,
                        specialization,
                        tier
                )
        );

        List<TraderMenuData.TierOfferView> tierViews = new ArrayList<>(playerTier);
        for (int tier = 1; tier <= playerTier; tier++) {
            // Remaining stock is looked up per player, trader, epoch and item, with the offer
            // quantity as the quota. An item missing from the catalog shows rarity "unknown" and
            // empty stats.
            List<TraderMenuData.OfferView> buyOffers = period.offers(tier).stream()
                    .map(offer -> {
                        TraderCatalogEntry catalogEntry = Block7ShopCatalog.forMerchant(bundle.traderCatalog())
                                .entry(offer.item());
                        return new TraderMenuData.OfferView(
                                offer.item(),
                                offer.category().serializedName(),
                                offer.minimumTier(),
                                offer.quantity(),
                                ledgerData.remaining(
                                        player.getUUID(),
                                        traderUuid,
                                        stockEpoch,
                                        offer.item(),
                                        offer.quantity()
                                ),
                                offer.unitBuyPrice(),
                                offer.guaranteed(),
                                catalogEntry == null ? "unknown" : catalogEntry.rarity(),
                                catalogEntry == null ? "" : stats(catalogEntry)
                        );
                    })
                    .toList();
            // Missions appear only under the tab matching the chain trader's own tier. They use a
            // mission-board epoch derived from clockDay, not the stock epoch.
            List<TraderMenuData.MissionOfferView> missionOffers = tier == macroTrader.tier()
                    ? DtcSettlements.missionBoard().offers(
                            player,
                            macroTrader.traderEntityUuid(),
                            macroTrader.settlementUuid(),
                            TraderStockCadence.missionBoardEpoch(clockDay),
                            macroTrader.tier()
                    )
                    : List.of();
            tierViews.add(new TraderMenuData.TierOfferView(tier, buyOffers, missionOffers));
        }
        // Only active, sale-enabled entries are quoted. They are sorted by item id and collected
        // into a LinkedHashMap so that order survives, and two entries with one item id throw
        // rather than one silently replacing the other.
        Map<String, TraderMenuData.SellQuoteView> sellQuotes = Block7ShopCatalog.forMerchant(bundle.traderCatalog())
                .entriesById()
                .values()
                .stream()
                .filter(entry -> entry.active() && entry.quoteTerms().saleEnabled())
                .sorted(Comparator.comparing(TraderCatalogEntry::item))
                .collect(Collectors.toMap(
                        TraderCatalogEntry::item,
                        TraderMenuData.SellQuoteView::from,
                        (first, second) -> {
                            throw new IllegalStateException("duplicate trader sell quote " + first.itemId());
                        },
                        LinkedHashMap::new
                ));

        return new TraderMenuData(
                traderUuid,
                settlementUuid,
                villager.getDisplayName().getString(),
                specialization,
                clockDay,
                stockEpoch,
                playerTier,
                tierViews,
                sellQuotes,
                DtcSettlements.missionBoard().activeView(player),
                progression.progressionActive(),
                progression.progress(),
                progression.threshold(),
                routeOffer(progression.routeOffer()),
                activeRoute(progression.activeRoute()),
                progression.finalTierUnlocked()
        );
    }

    /**
     * Returns null when the settlement's safezone forbids trading, or a desired trader position
     * exists and differs from the villager's block. It also returns null when the chain has no
     * trader for the settlement, the chain's trader UUID is another entity, or its anchor lies in
     * another dimension than the player. No desired position at all passes the position check.
     */
    private static MacroPlanTraderChain.Trader canonicalTrader(
            ServerPlayer player,
            Villager villager,
            UUID settlementUuid
    ) {
        if (!TraderSafezoneService.allowsTrading(player.level().getServer(), settlementUuid)
                || TraderSafezoneService.desiredTraderPosition(player.level().getServer(), settlementUuid)
                        .filter(desired -> !desired.equals(villager.blockPosition())).isPresent()) {
            return null;
        }
        String dimension = player.level().dimension().identifier().toString();
        return MacroPlanTraderChain.resolve(player.level().getServer())
                .flatMap(chain -> chain.trader(settlementUuid))
                .filter(trader -> trader.traderEntityUuid().equals(villager.getUUID()))
                .filter(trader -> trader.anchor().position().dimension().equals(dimension))
                .orElse(null);
    }

    /**
     * These view mappers pass null through, so a missing offer, route or marker stays null in the
     * menu data.
     */
    private static TraderMenuData.RouteOfferView routeOffer(TraderProgressionService.RouteOffer offer) {
        return offer == null ? null : new TraderMenuData.RouteOfferView(
                offer.claimId(),
                offer.sourceTier(),
                offer.unlockedTier(),
                offer.threshold(),
                marker(offer.target())
        );
    }

    private static TraderMenuData.ActiveRouteView activeRoute(
            TraderProgressionService.ActiveRouteView route
    ) {
        return route == null ? null : new TraderMenuData.ActiveRouteView(
                route.sourceTier(),
                route.targetTier(),
                marker(route.target())
        );
    }

    private static TraderMenuData.TraderMarkerView marker(TraderProgressionService.MarkerView marker) {
        return marker == null ? null : new TraderMenuData.TraderMarkerView(
                marker.targetKey(),
                marker.name(),
                marker.symbol(),
                marker.tier(),
                marker.position().dimension(),
                marker.position().x(),
                marker.position().y(),
                marker.position().z()
        );
    }

    /**
     * The settlement returned by missionSettlement for argument 1 is always "generalist". Every
     * other settlement gets one of six labels from its UUID hash; floorMod keeps the index in 0..5
     * even for negative hashes, e.g. hash -7 gives 5, "armor".
     */
    private static String specialization(ServerPlayer player, UUID settlementUuid) {
        if (DtcSettlements.progression().missionSettlement(player.level().getServer(), 1)
                .filter(settlementUuid::equals).isPresent()) {
            return "generalist";
        }
        String[] values = {"food", "medicine", "tools", "weapons", "armor", "furniture"};
        return values[Math.floorMod(settlementUuid.hashCode(), values.length)];
    }

    /**
     * Joins labels in a fixed order: attackDamage 7.0 and durability 250 give "DMG 7 | DUR 250".
     * Healing is added whenever it is non-blank, whatever its type. PLACE is added only for
     * Boolean.TRUE.
     */
    private static String stats(TraderCatalogEntry entry) {
        Map<String, Object> analysis = entry.analysis();
        List<String> parts = new ArrayList<>();
        addPositive(parts, "DMG", analysis.get("attackDamage"));
        addPositive(parts, "ARM", analysis.get("armorValue"));
        addPositive(parts, "DUR", analysis.get("durability"));
        addPositive(parts, "FOOD", analysis.get("nutrition"));
        addPositive(parts, "HYD", analysis.get("hydration"));
        addPositive(parts, "TECH", analysis.get("technologyStrength"));
        Object healing = analysis.get("healing");
        if (healing != null && !String.valueOf(healing).isBlank()) {
            parts.add("HEAL " + healing);
        }
        if (Boolean.TRUE.equals(analysis.get("placeable"))) {
            parts.add("PLACE");
        }
        return String.join(" | ", parts);
    }

    private static void addPositive(List<String> parts, String label, Object value) {
        // Skips non-numbers, zero and negatives. Whole values print without a fraction (7.0
        // becomes "7"), others as given (2.5 stays "2.5").
        if (value instanceof Number number && !(number.doubleValue() <= 0.0D)) {
            double resolved = number.doubleValue();
            parts.add(label + " " + (resolved == Math.rint(resolved)
                    ? Long.toString(Math.round(resolved))
                    : Double.toString(resolved)));
        }
    }
}
