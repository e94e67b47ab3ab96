package de.quavero.settlements.runtime.mission;

import de.morau.dtccore.api.mission.MissionRewardReceipt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Freezes an offered reward under the id it was offered with. An offered id that the registry
 * resolves to the same item under another key (an alias) is kept, so the receipt names what the
 * player chose; any other id freezes under the item's own key.
 */
final class MissionRewardAlias {
    private MissionRewardAlias() {
    }

    static MissionRewardReceipt.FrozenStack freezeOffered(ServerPlayer player, String offeredId, ItemStack prototype) {
        MissionRewardReceipt.FrozenStack frozen = MissionRewardStackCodec.freeze(player, prototype);
        if (offeredId == null || offeredId.equals(frozen.itemId())) return frozen;
        Identifier offered = Identifier.tryParse(offeredId);
        boolean alias = offered != null && BuiltInRegistries.ITEM.getOptional(offered)
                .filter(item -> item == prototype.getItem()).isPresent();
        return alias ? new MissionRewardReceipt.FrozenStack(offeredId, frozen.components()) : frozen;
    }
}
