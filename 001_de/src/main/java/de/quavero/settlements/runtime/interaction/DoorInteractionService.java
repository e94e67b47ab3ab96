/*
 * Handles the interaction key for doors. The server ray picks a block, doorAt maps it to the door
 * cell that answers for it, and the door is used as if clicked there. Reach, hatch locks and a
 * per-player cooldown are checked in that order before the use. Cooldown times live in a
 * per-player map that only clear empties.
 */
package de.quavero.settlements.runtime.interaction;

import de.quavero.settlements.runtime.safezone.TraderHatchInteractionService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Opens and closes doors with the interaction key. Multi-cell doors answer for every cell they
 * protect, so aiming at any part of one, or at the sweep of a closed Bilco door, uses the whole
 * door. Locked trader hatches reply with their knock instead of opening.
 */
public final class DoorInteractionService {
    /** Ticks between two toggles by one player, so a held key does not flap the door. */
    private static final long COOLDOWN_TICKS = 5L;
    /**
     * The scan for a multi-cell door covers 2 blocks in each direction, a 5x5x5 cube of 125 cells.
     */
    private static final int SEARCH_RADIUS = 2;
    private final Map<UUID, Long> lastToggle = new HashMap<>();

    public boolean onInteractionKey(ServerPlayer player) {
        if (InteractionRay.unavailable(player)) return false;
        BlockHitResult hit = InteractionRay.block(player);
        if (hit == null) return false;
        ServerLevel level = player.level();
        BlockPos door = doorAt(level, hit.getBlockPos());
        if (door == null) return false;
        // Aimed at a door counts as handled even when it is out of reach or locked.
        if (!player.isWithinBlockInteractionRange(door, 1.0D)) return true;
        if (TraderHatchInteractionService.denyPlayerUse(player, door)) return true;
        long now = level.getGameTime();
        Long previous = lastToggle.get(player.getUUID());
        // Example: a toggle at tick 100 blocks ticks 101 to 104; tick 105 toggles again.
        if (previous != null && now - previous < COOLDOWN_TICKS) return true;
        // The time is stored before the use, so the cooldown starts even when the block does
        // nothing.
        lastToggle.put(player.getUUID(), now);
        // When the ray hit a protected cell rather than the door itself, the hit keeps its point
        // and face but names the door cell, so the door uses its own position.
        BlockHitResult doorHit = door.equals(hit.getBlockPos()) ? hit
                : new BlockHitResult(hit.getLocation(), hit.getDirection(), door, hit.isInside());
        level.getBlockState(door).useWithoutItem(level, player, doorHit);
        return true;
    }

    public void clear() {
        lastToggle.clear();
    }

    /** The door cell answering for the position, or null when no door protects it. */
    static BlockPos doorAt(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        // A direct hit on a door skips the scan.
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof DoorInteractionBounds) return position;
        for (BlockPos candidate : BlockPos.betweenClosed(position.offset(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS),
                position.offset(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS))) {
            BlockState candidateState = level.getBlockState(candidate);
            if (candidateState.getBlock() instanceof DoorInteractionBounds bounds
                    && bounds.protectedInteractionPositions(level, candidate, candidateState).contains(position)) {
                // The first match in scan order wins; immutable() is needed because betweenClosed
                // reuses one mutable position.
                return candidate.immutable();
            }
        }
        return null;
    }
}
