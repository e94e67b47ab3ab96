// Stand-in for the game's class (see README: stubs/): using an item on a block face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    /**
     * Takes no hand, unlike the game's constructor, so which hand holds the item is not recorded.
     */
    public UseOnContext(Level level, Player player, ItemStack itemStack, BlockHitResult hitResult) {
        this.player = player;
        this.hitResult = hitResult;
        this.itemStack = itemStack;
        this.level = level;
    }

    public BlockPos getClickedPos() {
        return hitResult.getBlockPos();
    }

    public ItemStack getItemInHand() {
        return itemStack;
    }

    public Level getLevel() {
        return level;
    }

    /** The way the player faces (north when there is no player). */
    public Direction getHorizontalDirection() {
        if (player == null) return Direction.NORTH;
        return Direction.fromYRot(player.getYRot());
    }
}
