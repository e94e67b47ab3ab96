/*
 * A decor block that, after a normal player break, gives a honey bottle one time in four. The
 * bottle goes into the breaker's inventory, or drops at the block's position if the inventory
 * doesn't take it.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class HoneyStumpBlock extends StaticDecorBlock {
    public HoneyStumpBlock(BlockBehaviour.Properties properties,
                           VoxelShape shape) {
        super(properties, shape, true);
    }

    @Override
    public void playerDestroy(
        ServerLevel level,
        ServerPlayer player,
        BlockPos position,
        BlockState state,
        @Nullable BlockEntity blockEntity,
        ItemStack tool
    ) {
        super.playerDestroy(level, player, position, state, blockEntity, tool);
        // nextInt(4) yields 0 to 3, and only 0 grants honey, a 25% chance.
        if (!level.isClientSide() && grantsHoney(level.getRandom().nextInt(4))) {
            ItemStack bottle = new ItemStack(Items.HONEY_BOTTLE);
            // If the inventory rejects the bottle, it is popped into the world at the broken
            // block's position instead.
            if (!player.getInventory().add(bottle)) {
                Block.popResource(level, position, bottle);
            }
        }
    }

    /**
     * Only a roll of 0 returns true.
     */
    static boolean grantsHoney(int dropRoll) {
        return dropRoll == 0;
    }
}
