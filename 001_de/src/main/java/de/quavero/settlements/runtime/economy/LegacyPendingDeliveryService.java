/*
 * Hands a player the money and item rewards held under the legacy cutover, but only while a long
 * list of conditions stays true from start to finish. deliver first checks the player on the
 * server thread and opens a LegacyPendingDeliveryScope. It then re-checks the actor, the mission
 * snapshot and the saved-data instances before and after every step that can change state. Money
 * goes first, then item rows one at a time. Each delivery is begun on the saved data, inserted
 * into the inventory and completed, or put back on hold when a check or the insert fails. Any
 * RuntimeException makes the call return false.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.api.CharacterProgressionApi;
import de.morau.dtccore.api.mission.LegacyRewardCutover;
import de.quavero.settlements.runtime.mission.TraderMissionSavedData;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Delivers held legacy money and item rewards while the player and the saved data stay verified. */
public final class LegacyPendingDeliveryService {

    /**
     * Caps begun item deliveries per call. Skipped rows do not count toward it.
     */
    private static final int MAX_ITEM_ATTEMPTS_PER_VISIT = 64;

    private LegacyPendingDeliveryService() {
    }

    public static boolean deliver(ServerPlayer player) {
        if (player == null || player.isRemoved() || player.hasDisconnected()
                || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        ServerGamePacketListenerImpl connection = player.connection;
        Inventory inventory = player.getInventory();
        boolean creative = player.hasInfiniteMaterials();
        // Proceeds only on the server's own thread, and only when the player list maps this UUID
        // to this exact player object.
        if (server == null || !server.isSameThread() || server.getPlayerList().getPlayer(player.getUUID()) != player) {
            return false;
        }
        // The whole delivery must finish within this server tick, because actorStillValid compares
        // this value to the live tick count.
        int entryTick = server.getTickCount();
        try (LegacyPendingDeliveryScope delivery = LegacyPendingDeliveryScope.open()) {
            // Besides the identity checks in same(), switching to spectator mode or changing
            // infinite materials after entry makes every later check fail.
            BooleanSupplier actorStillValid = () -> LegacyPendingDeliveryScope.same(player,
                    server.getPlayerList().getPlayer(player.getUUID()), connection, player.connection,
                    level, player.level(), inventory, player.getInventory(), entryTick, server.getTickCount(),
                    player.isAlive(), player.isRemoved(), player.hasDisconnected(), server.isSameThread())
                    && !player.isSpectator() && player.hasInfiniteMaterials() == creative;
            if (!delivery.verify(actorStillValid)) {
                return false;
            }

            CharacterProgressionApi.MissionSnapshot mission =
                    CharacterProgressionApi.missionSnapshot(player.getUUID());
            if (mission.status() != CharacterProgressionApi.MissionReadStatus.READY
                    || mission.enrollment().isEmpty() || !delivery.verify(actorStillValid)) {
                return false;
            }
            LegacyRewardCutover.View legacy = mission.enrollment().orElseThrow().legacy();
            TraderEconomySavedData economy = TraderEconomySavedData.get(server);
            TraderMissionSavedData missions = TraderMissionSavedData.get(server);
            economy.requireUsable();
            missions.requireUsable();
            // The first supplier also requires the mission snapshot to equal the one read above.
            // The second requires get(server) to still return the same saved-data objects.
            BooleanSupplier currentContext = () -> delivery.verify(() -> actorStillValid.getAsBoolean()
                    && mission.equals(CharacterProgressionApi.missionSnapshot(player.getUUID())),
                    () -> TraderEconomySavedData.get(server) == economy
                            && TraderMissionSavedData.get(server) == missions && actorStillValid.getAsBoolean());
            if (!delivery.verify(currentContext)) {
                return false;
            }

            // Money is attempted only while the legacy money state is HELD_UNATTRIBUTED and a
            // positive amount is pending. An unavailable currency leaves money as an empty stack,
            // which skips the money step but still lets the items run.
            if (legacy.money().state() == LegacyRewardCutover.State.HELD_UNATTRIBUTED
                    && economy.pendingMoney(player.getUUID()) > 0) {
                CurrencyAdapter currency = new CurrencyAdapter();
                ItemStack money = currency.available(player)
                        ? currency.resolveCurrency().map(ItemStack::new).orElse(ItemStack.EMPTY)
                        : ItemStack.EMPTY;
                if (!delivery.verify(currentContext)) {
                    return false;
                }
                if (!money.isEmpty()) {
                    // A null attempt means nothing was begun, so there is nothing to hold or
                    // complete.
                    LegacyPendingDeliveries.Attempt attempt = economy.beginPendingMoney(
                            player.getUUID(), legacy.money());
                    if (attempt != null) {
                        try {
                            if (!delivery.verify(() -> currentContext.getAsBoolean()
                                    && economy.currentPendingMoney(attempt))) {
                                economy.holdPendingMoney(attempt);
                                return false;
                            }
                            // The snapshot is taken before inserting. It is passed to afterCommit
                            // with the inserted count once the saved data has accepted the result.
                            ConfirmedInventoryGain.Snapshot receiptBefore = ConfirmedInventoryGain.capture(player);
                            InventoryDelivery.Result result = InventoryDelivery.insert(
                                    inventory, money, attempt.receipt().requested());
                            if (!delivery.verify(currentContext)) {
                                economy.holdPendingMoney(attempt);
                                return false;
                            }
                            // When completion is refused, the call returns false without calling
                            // holdPendingMoney.
                            if (!economy.completePendingMoney(attempt, result.inserted(), result.remainder())) {
                                return false;
                            }
                            ConfirmedInventoryGain.afterCommit(player, receiptBefore, money, result.inserted());
                        } catch (RuntimeException uncertain) {
                            economy.holdPendingMoney(attempt);
                            return false;
                        }
                    }
                }
            }

            // index points into the freshly re-read row list. It advances only past rows whose
            // item cannot be built, so after a delivered row the next visit reads whatever row now
            // sits at the same position.
            int index = 0;
            int attempts = 0;
            // Visits are bounded by the row count seen at entry, and attempts by
            // MAX_ITEM_ATTEMPTS_PER_VISIT. For example, with three rows at entry the loop runs at
            // most three times, even if rows are added meanwhile.
            int initialRows = missions.pendingItems(player.getUUID()).size();
            for (int visits = 0; visits < initialRows && attempts < MAX_ITEM_ATTEMPTS_PER_VISIT; visits++) {
                if (!delivery.verify(currentContext)) {
                    return false;
                }
                List<TraderMissionSavedData.PendingItem> rows = missions.pendingItems(player.getUUID());
                // Stops when the index runs past the list or the item state is no longer
                // HELD_UNATTRIBUTED.
                if (index >= rows.size()
                        || legacy.items().state() != LegacyRewardCutover.State.HELD_UNATTRIBUTED) {
                    break;
                }
                TraderMissionSavedData.PendingItem row = rows.get(index);
                ItemStack prototype = prototype(row.itemId());
                // The row list must still equal the one just read, so a change while the prototype
                // was resolved aborts the call.
                if (!delivery.verify(() -> currentContext.getAsBoolean()
                        && missions.pendingItems(player.getUUID()).equals(rows))) {
                    return false;
                }
                // Rows whose item is superseded or unregistered are skipped without being begun
                // and do not count as attempts.
                if (prototype.isEmpty()) {
                    index++;
                    continue;
                }
                LegacyPendingDeliveries.Attempt attempt = missions.beginPendingItem(
                        player.getUUID(), legacy.items(), index);
                if (attempt == null) {
                    break;
                }
                attempts++;
                try {
                    if (!delivery.verify(() -> currentContext.getAsBoolean()
                            && missions.currentPendingItem(attempt))) {
                        missions.holdPendingItem(attempt);
                        return false;
                    }
                    ConfirmedInventoryGain.Snapshot receiptBefore = ConfirmedInventoryGain.capture(player);
                    InventoryDelivery.Result result = InventoryDelivery.insert(
                            inventory, prototype, attempt.receipt().requested());
                    if (!delivery.verify(currentContext)) {
                        missions.holdPendingItem(attempt);
                        return false;
                    }
                    if (!missions.completePendingItem(attempt, result.inserted(), result.remainder())) {
                        return false;
                    }
                    ConfirmedInventoryGain.afterCommit(player, receiptBefore, prototype, result.inserted());
                    // A non-zero remainder means not all of the requested amount was inserted, so
                    // later rows are left for another call.
                    if (result.remainder() != 0) {
                        break;
                    }
                } catch (RuntimeException uncertain) {
                    missions.holdPendingItem(attempt);
                    return false;
                }
            }
            // Stopping early through break still returns true when this final check passes.
            return delivery.verify(currentContext);
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Builds a one-item stack for a row's id. It returns EMPTY for ids the content policy marks
     * superseded, that fail to parse, or that name no registered item. The requested amount is
     * passed to insert separately.
     */
    private static ItemStack prototype(String id) {
        if (SurvivalInstinctContentPolicy.isSuperseded(id)) {
            return ItemStack.EMPTY;
        }
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        return item == null ? ItemStack.EMPTY : new ItemStack(item, 1);
    }
}
