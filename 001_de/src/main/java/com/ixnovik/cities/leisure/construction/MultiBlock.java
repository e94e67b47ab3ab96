/*
 * Helpers for objects that span several positions. free checks, before placement, that every extra
 * position is inside the world and replaceable. breakTogether clears the remaining parts when one
 * part is broken. The caller supplies the positions and a test for each index, so these helpers
 * know nothing about any block layout.
 */
package com.ixnovik.cities.leisure.construction;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Placement and breaking of objects that span several block positions. */
final class MultiBlock {
    private MultiBlock() {
    }

    /** True when every extra position lies in the world and can be replaced by the placement. */
    static boolean free(BlockPlaceContext context, List<BlockPos> positions) {
        Level level = context.getLevel();
        for (BlockPos p : positions) {
            // Stops at the first blocked position; an empty list counts as free.
            if (!level.isInWorldBounds(p) || !level.getBlockState(p).canBeReplaced(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the other parts of the object when one part is broken by a player, without drops,
     * so the object drops once (from the broken part, and not at all in creative mode). A part is
     * only removed while {@code isPart} accepts its index in {@code parts} and its current state.
     */
    static void breakTogether(Level level, BlockPos broken, Player player, BlockPos origin, List<BlockPos> parts,
            BiPredicate<Integer, BlockState> isPart) {
        // Only the server changes the world; clients see the result through block updates.
        if (level.isClientSide()) {
            return;
        }
        for (int i = 0; i < parts.size(); i++) {
            BlockPos p = parts.get(i);
            // The broken part is skipped, so its own removal and drop are left to the normal
            // break.
            if (p.equals(broken)) {
                continue;
            }
            BlockState state = level.getBlockState(p);
            // The index lets the caller require the right kind of part at each place, so a foreign
            // block or a mismatched part at that position is left alone.
            if (isPart.test(i, state)) {
                // UPDATE_SUPPRESS_DROPS removes the part without drops, and UPDATE_ALL still
                // notifies neighbours and clients.
                level.setBlock(p, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS, 512);
            }
        }
    }
}
