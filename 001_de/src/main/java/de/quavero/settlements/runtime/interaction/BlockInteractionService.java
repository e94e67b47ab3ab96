/*
 * Decides whether a right-click may use a block, and runs the interaction key's own block use. Key
 * handlers wrap their work in runKeyboardDispatch, which raises a depth counter; the right-click
 * hook checks that counter so uses triggered by the key are never suppressed. Outside a key
 * dispatch, a right-click first gets a chance to open a vending node. After that, block use is
 * denied on loot nodes and on this mod's doors.
 */
package de.quavero.settlements.runtime.interaction;

import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.PhaseFiveFieldLoot;
import de.quavero.settlements.runtime.safezone.TraderHatchInteractionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Keyboard side of block interaction. Loot nodes and this mod's doors are used with the
 * interaction key only: a mouse right-click on them may not use the block, while everything the
 * key dispatch does runs unsuppressed. A vending node is the exception: a right-click on it opens
 * its vending menu.
 */
public final class BlockInteractionService {
    /** Depth of the running key dispatch on the server thread; 0 outside of it. */
    private int keyboardDepth;

    /** Runs one interaction-key dispatch; block uses it triggers are not suppressed. */
    public void runKeyboardDispatch(Runnable dispatch) {
        // A counter rather than a flag, so nested dispatches stay marked until the outermost one
        // ends; finally keeps it balanced when the dispatch throws.
        keyboardDepth++;
        try {
            dispatch.run();
        } finally {
            keyboardDepth--;
        }
    }

    public void suppressMouseBlockUse(PlayerInteractEvent.RightClickBlock event) {
        // Events whose entity is not a ServerPlayer are left alone.
        if (keyboardDepth > 0 || !(event.getEntity() instanceof ServerPlayer player)) return;
        // The vending hook may cancel the event; a canceled event is not touched further.
        LootNodeInteractionService.onVendingRightClick(event);
        if (!event.isCanceled() && keyOnly(player.level(), event.getPos())) {
            // Only the block's use is denied here; the event itself is not canceled.
            event.setUseBlock(TriState.FALSE);
        }
    }

    /**
     * The key aimed at a trader hatch: a locked hatch answers with its knock and the key counts as
     * handled; an unlocked hatch is left to the later owners.
     */
    public boolean onSafezoneWrenchKey(ServerPlayer player) {
        if (InteractionRay.unavailable(player)) return false;
        BlockHitResult hit = InteractionRay.block(player);
        // A miss or an unlocked hatch returns false, so the dispatch moves on to later handlers.
        return hit != null && TraderHatchInteractionService.denyPlayerUse(player, hit.getBlockPos());
    }

    /**
     * Fallback of the key dispatch: uses the targeted block when it belongs to this mod. Returns
     * whether a block was used.
     */
    public boolean onInteractionKey(ServerPlayer player) {
        if (InteractionRay.unavailable(player)) return false;
        BlockHitResult hit = InteractionRay.block(player);
        // The 1.0 margin extends the player's normal block reach by one block.
        if (hit == null || !player.isWithinBlockInteractionRange(hit.getBlockPos(), 1.0D)) return false;
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(hit.getBlockPos());
        // Blocks of other namespaces, vanilla ones included, are left to their own handling.
        if (!DtcSettlements.MOD_ID.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) return false;
        InteractionResult result = state.useWithoutItem(level, player, hit);
        // PASS, FAIL and TRY_WITH_EMPTY_HAND count as not used; any other result, such as SUCCESS
        // or CONSUME, counts as used.
        return result != InteractionResult.PASS && result != InteractionResult.FAIL
                && result != InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    public void clear() {
        keyboardDepth = 0;
    }

    /**
     * Three key-only cases: an indexed POI loot node, a field loot node, or a cell that doorAt
     * maps to a door of this mod.
     */
    private static boolean keyOnly(ServerLevel level, BlockPos position) {
        String dimension = level.dimension().identifier().toString();
        return SettlementIndexSavedData.get(level.getServer()).lootNodeAt(dimension, position).isPresent()
                || PhaseFiveFieldLoot.find(level, position).isPresent()
                || settlementDoor(level, DoorInteractionService.doorAt(level, position));
    }

    /** Vanilla doors keep their mouse use; only this mod's doors are key-only. */
    private static boolean settlementDoor(ServerLevel level, BlockPos door) {
        return door != null && DtcSettlements.MOD_ID.equals(
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(door).getBlock()).getNamespace());
    }
}
