// Stand-in for the mod loader (see README: stubs/): a player breaks a block (posted while the block is still there); cancelling keeps it.
package de.calsator.neofab.neoforge.event.level.block;

import net.neoforged.bus.api.ICancellableEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        // The player is dropped; NeoForge's event keeps it and returns it from getPlayer.
        super(level, pos, state);
    }
}
