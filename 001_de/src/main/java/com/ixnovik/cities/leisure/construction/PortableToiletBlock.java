/*
 * A two-block portable toilet stored as two states of the same block, a lower half and an upper
 * half. Placement first checks the space above, then setPlacedBy adds the upper half as a copy of
 * the placed state. Breaking either half removes the other through MultiBlock. Using either half
 * toggles OPEN on both halves together and plays a door sound.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;

/** A two-block-high portable toilet whose door opens and closes on use. */
public class PortableToiletBlock extends PropBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public PortableToiletBlock(BlockBehaviour.Properties properties) {
        // One full-cube box for each half.
        super(properties, ShapeUtil.facings(0, 0, 0, 16, 16, 16));
        // Defaults are closed and lower, so a placement that starts from the default state is the
        // lower half.
        registerDefaultState(defaultBlockState()
                .setValue(ConstructionProperties.PART, DoubleBlockHalf.LOWER).setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ConstructionProperties.PART, OPEN);
    }

    private static boolean lower(BlockState state) {
        // Used to find the bottom position from either half.
        return state.getValue(ConstructionProperties.PART) == DoubleBlockHalf.LOWER;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The upper half needs a free block above.
        if (!MultiBlock.free(context, List.of(context.getClickedPos().above()))) {
            // A null state cancels the placement, for example under a ceiling or at the top of the
            // world.
            return null;
        }
        return super.getStateForPlacement(context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only the server adds the partner, and only from a lower-half state, so the upper half
        // never spawns another block.
        if (!level.isClientSide() && lower(state)) {
            // The upper half copies the placed state, so facing and door state match; UPDATE_ALL
            // notifies neighbours and clients.
            level.setBlock(pos.above(), state.setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER),
                    Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // From the upper half the bottom is one block below, so the parts list is always bottom
        // first, then top.
        BlockPos bottom = lower(state) ? pos : pos.below();
        // The test requires index 0 to be this block's lower half and index 1 its upper half. For
        // example, breaking the top at y 65 clears y 64 only if that is a lower half of this
        // block; a different block there is left alone.
        MultiBlock.breakTogether(level, pos, player, bottom, List.of(bottom, bottom.above()),
                (part, s) -> s.is(this) && lower(s) == (part == 0));
        // super runs afterwards, so the broken half itself goes through the normal destruction.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide()) {
            // The new door value comes from the half that was used, and both halves are given that
            // same value.
            boolean open = !state.getValue(OPEN);
            BlockPos bottom = lower(state) ? pos : pos.below();
            // Both halves carry the door state.
            for (BlockPos p : List.of(bottom, bottom.above())) {
                BlockState s = level.getBlockState(p);
                // A missing half is skipped, so a lone half still toggles.
                if (s.is(this)) {
                    // UPDATE_CLIENTS alone, so neighbours receive no update for a door change.
                    level.setBlock(p, s.setValue(OPEN, open), Block.UPDATE_CLIENTS);
                }
            }
            // A null player plays the sound to everyone nearby, the user included.
            level.playSound(null, pos, open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        // SUCCESS is returned on both sides, while only the server changes the door.
        return InteractionResult.SUCCESS;
    }
}
