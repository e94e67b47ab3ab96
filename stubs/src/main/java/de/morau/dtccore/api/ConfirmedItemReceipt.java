// Stand-in for the core mod b7_core (see README: stubs/): receives confirmed item gains (loot taken,
// rewards inserted) for the core's challenge tracking, which the stand-in has not: nothing is kept.
package de.morau.dtccore.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ConfirmedItemReceipt {
    private ConfirmedItemReceipt() {
    }

    public static void confirmedInventoryInsert(ServerPlayer player, ItemStack prototype, int count) {
    }

    public static void confirmedPlayerAcquisition(ServerPlayer player, ItemStack prototype, int count) {
    }
}
