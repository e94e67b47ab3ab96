/*
 * A grill whose block entity holds items on the grate and whose block state holds a lit flag.
 * Using it with an item puts one of that item on when there is room. Using it empty-handed gives
 * back the last item put on; only when nothing comes back does it toggle lit, with a sound.
 * Changes happen on the server, while the client answers SUCCESS to the same click.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A barbecue grill. Items put on it lie on the grate (up to {@link GrillBlockEntity#SLOTS});
 * an empty hand takes the last one back, or lights and puts out the grill when it is empty.
 */
public class GrillBlock extends FacingShapeBlock implements EntityBlock {
    public GrillBlock(BlockBehaviour.Properties properties) {
        // Four legs, 1 by 1, up to y 10, and a 14 by 14 top from y 10 to 14.
        super(properties,
                2, 0, 2, 3, 10, 3, 13, 0, 2, 14, 10, 3, 2, 0, 13, 3, 10, 14, 13, 0, 13, 14, 10, 14,
                1, 10, 1, 15, 14, 15);
        // The grill starts unlit; LIT is the campfire's property, reused here.
        registerDefaultState(defaultBlockState().setValue(CampfireBlock.LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super runs first, so FACING is kept alongside LIT.
        builder.add(CampfireBlock.LIT);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof GrillBlockEntity grill)) {
            // An empty hand, or no grill entity at the position, falls through to useWithoutItem.
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        if (!grill.hasRoom()) {
            // A full grate lets the click pass on, for example to the held item's own use.
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            // The copy is made before consume, since shrinking a stack of one would leave nothing
            // to copy.
            grill.put(stack.copyWithCount(1));
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof GrillBlockEntity grill)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            ItemStack taken = grill.takeLast();
            if (!taken.isEmpty()) {
                // An item the inventory cannot take is dropped at the player.
                if (!player.getInventory().add(taken)) {
                    player.drop(taken, false);
                }
            } else {
                boolean lit = !state.getValue(CampfireBlock.LIT);
                level.setBlock(pos, state.setValue(CampfireBlock.LIT, lit), Block.UPDATE_ALL);
                // With a null player the sound goes to everyone nearby, the user included.
                level.playSound(null, pos, lit ? SoundEvents.COPPER_BULB_TURN_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
                        SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GrillBlockEntity(pos, state);
    }
}
