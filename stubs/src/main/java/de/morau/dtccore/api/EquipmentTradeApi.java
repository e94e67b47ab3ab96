// Stand-in for the core mod b7_core (see README: stubs/): the trade bonus from worn equipment. The
// stand-in has no bonus items, so every quote is 0 basis points; a quote stays current while the
// player's armour and hands are unchanged.
package de.morau.dtccore.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class EquipmentTradeApi {
    private EquipmentTradeApi() {
    }

    public record Quote(int basisPoints, BooleanSupplier current) {
    }

    public static Quote read(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        List<ItemStack> worn = worn(player);
        List<ItemStack> copies = worn.stream().map(ItemStack::copy).toList();
        return new Quote(0, () -> {
            List<ItemStack> now = worn(player);
            for (int index = 0; index < now.size(); index++) {
                if (now.get(index) != worn.get(index) || !ItemStack.matches(now.get(index), copies.get(index))) {
                    return false;
                }
            }
            return true;
        });
    }

    private static List<ItemStack> worn(ServerPlayer player) {
        List<ItemStack> result = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            result.add(player.getItemBySlot(slot));
        }
        return result;
    }
}
