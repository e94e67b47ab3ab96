/*
 * Lets a door block name the cells that count as part of it for the interaction key;
 * DoorInteractionService scans nearby blocks for this interface.
 */
package de.quavero.settlements.runtime.interaction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Implemented by multi-cell doors. The interaction key treats every returned position as part of
 * the door at the given cell, so a player aiming at any of them uses the door.
 */
public interface DoorInteractionBounds {
    List<BlockPos> protectedInteractionPositions(Level level, BlockPos position, BlockState state);
}
