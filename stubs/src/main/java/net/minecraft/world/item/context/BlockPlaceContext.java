// Stand-in for the game's class (see README: stubs/): placing a block item; the block goes next to the
// clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;

    public BlockPlaceContext(Level level, Player player, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, itemStack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
    }

    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }
}
