/*
 * A door variant that never opens. Placement forces it closed and unpowered, hand use fails,
 * setOpen does nothing and isOpen always reports false. Any neighbor change that finds OPEN or
 * POWERED set writes both back to false, and mobs never path through it.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

public final class FixedBoardedDoorBlock extends DoorBlock {
    public FixedBoardedDoorBlock(BlockBehaviour.Properties properties) {
        // Uses the oak block set type.
        super(BlockSetType.OAK, properties);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A null from the parent, when placement is rejected, is passed through unchanged.
        return state == null
            ? null
            : state.setValue(OPEN, false).setValue(POWERED, false);
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos position,
        Player player,
        BlockHitResult hit
    ) {
        // Every click fails without reaching the parent, so the door can't be toggled by hand.
        return InteractionResult.FAIL;
    }

    @Override
    public boolean isOpen(BlockState state) {
        // Always reports closed, whatever the state holds.
        return false;
    }

    @Override
    public void setOpen(
        Entity actor,
        Level level,
        BlockState state,
        BlockPos position,
        boolean open
    ) {
        // Boarded doors never open.
    }

    @Override
    protected void neighborChanged(
        BlockState state,
        Level level,
        BlockPos position,
        Block neighborBlock,
        Orientation orientation,
        boolean movedByPiston
    ) {
        // The parent's neighbor handling is not called, so power never toggles the door. Only a
        // stray true value is corrected, and the block is rewritten only when a change is needed.
        if (state.getValue(OPEN) || state.getValue(POWERED)) {
            level.setBlock(
                position,
                state.setValue(OPEN, false).setValue(POWERED, false),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE
            );
        }
    }

    @Override
    protected boolean isPathfindable(
        BlockState state,
        PathComputationType pathType
    ) {
        // Always blocked for pathfinding.
        return false;
    }
}
