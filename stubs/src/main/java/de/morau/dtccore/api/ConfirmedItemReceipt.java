// Stand-in for the core mod b7_core (see README: stubs/): receives confirmed item gains (loot taken,
// rewards inserted) and keeps a per-player tally by item id, as the core's challenge tracking does.
package de.morau.dtccore.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ConfirmedItemReceipt {
    private static final Map<UUID, Map<String, Long>> RECEIVED = new ConcurrentHashMap<>();

    private ConfirmedItemReceipt() {
    }

    public static void confirmedInventoryInsert(ServerPlayer player, ItemStack prototype, int count) {
        record(player, prototype, count);
    }

    public static void confirmedPlayerAcquisition(ServerPlayer player, ItemStack prototype, int count) {
        record(player, prototype, count);
    }

    private static void record(ServerPlayer player, ItemStack prototype, int count) {
        if (player == null || prototype == null || prototype.isEmpty() || count <= 0) {
            return;
        }
        String id = BuiltInRegistries.ITEM.getKey(prototype.getItem()).toString();
        RECEIVED.computeIfAbsent(player.getUUID(), ignored -> new ConcurrentHashMap<>()).merge(id, (long) count, Long::sum);
    }
}
