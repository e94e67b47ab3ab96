/*
 * Defines a fence made of a lower block and an upper block that share one horizontal axis and one
 * cover value. Placement checks that the space above is free and takes the axis from the player's
 * facing, and setPlacedBy then writes the upper half. Breaking either half runs
 * MultiBlock.breakTogether over both positions. Using shears, green wool or green carpet rewrites
 * the cover on both halves on the server and costs the item.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port262.PortItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-block-high construction fence along one horizontal axis, which can be covered with green wool or
 * carpet and uncovered with shears.
 */
public class ConstructionFenceBlock extends Block {
    /**
     * Codec built from the properties constructor and returned by codec().
     */
    public static final MapCodec<ConstructionFenceBlock> CODEC = simpleCodec(ConstructionFenceBlock::new);

    // x-axis (index 0) / z-axis (index 1).
    private static final VoxelShape[] LOWER = ShapeUtil.rotations(
            0, 0, 5, 4, 2.5, 11,
            12, 0, 5, 16, 2.5, 11,
            0, 0, 7, 16, 16, 9);
    /**
     * Collision differs from the outline only in the middle bar, which reaches 24/16 = 1.5 blocks,
     * so the lower half collides higher than its one-block outline.
     */
    private static final VoxelShape[] LOWER_COLLISION = ShapeUtil.rotations(
            0, 0, 5, 4, 2.5, 11,
            12, 0, 5, 16, 2.5, 11,
            0, 0, 7, 16, 24, 9);
    /**
     * The upper outline stops at 15/16, while its collision box below still fills the full 16.
     */
    private static final VoxelShape[] UPPER = ShapeUtil.rotations(
            0, 0, 7, 16, 15, 9);
    private static final VoxelShape[] UPPER_COLLISION = ShapeUtil.rotations(
            0, 0, 7, 16, 16, 9);

    public ConstructionFenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every placed block starts as an uncovered lower half, because placement overrides only
        // the axis.
        registerDefaultState(stateDefinition.any()
                .setValue(ConstructionProperties.AXIS, Direction.Axis.X)
                .setValue(ConstructionProperties.PART, DoubleBlockHalf.LOWER)
                .setValue(ConstructionProperties.COVER, ConstructionProperties.FenceCover.NONE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ConstructionProperties.AXIS, ConstructionProperties.PART, ConstructionProperties.COVER);
    }

    /**
     * Maps the axis to a shape array slot: X gives 0 and any other axis gives 1.
     */
    private static int index(BlockState state) {
        return state.getValue(ConstructionProperties.AXIS) == Direction.Axis.X ? 0 : 1;
    }

    private static boolean lower(BlockState state) {
        return state.getValue(ConstructionProperties.PART) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The half picks the array and the axis picks the slot, so an upper half on the Z axis
        // returns UPPER[1].
        return (lower(state) ? LOWER : UPPER)[index(state)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return (lower(state) ? LOWER_COLLISION : UPPER_COLLISION)[index(state)];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // Returning null cancels placement when MultiBlock.free rejects the position above, which
        // is where setPlacedBy puts the upper half.
        if (!MultiBlock.free(context, List.of(pos.above()))) {
            return null;
        }
        // The fence runs across the player's view: a player facing north turns clockwise to east,
        // which gives axis X.
        Direction.Axis axis = context.getHorizontalDirection().getClockWise().getAxis();
        return defaultBlockState().setValue(ConstructionProperties.AXIS, axis);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only the server writes the upper half, which copies axis and cover from the placed
        // state. The lower(state) check keeps an upper state from creating another block above
        // itself.
        if (!level.isClientSide() && lower(state)) {
            level.setBlock(pos.above(),
                    state.setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Both halves resolve the same bottom position, so breaking either one is handled the same
        // way.
        BlockPos bottom = lower(state) ? pos : pos.below();
        // A position is accepted only if it holds this block on the same axis and in the expected
        // half: part 0 (the bottom) must be lower and part 1 must be upper, so a mismatched
        // neighbour is left alone.
        MultiBlock.breakTogether(level, pos, player, bottom, List.of(bottom, bottom.above()),
                (part, s) -> s.is(this)
                        && s.getValue(ConstructionProperties.AXIS) == state.getValue(ConstructionProperties.AXIS)
                        && lower(s) == (part == 0));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        ConstructionProperties.FenceCover wanted;
        // Shears act only on a covered fence, and wool or carpet act only on an uncovered one. Any
        // other pairing returns TRY_WITH_EMPTY_HAND so the interaction falls through to the
        // empty-hand handling.
        if (stack.is(Items.SHEARS) && state.getValue(ConstructionProperties.COVER) != ConstructionProperties.FenceCover.NONE) {
            wanted = ConstructionProperties.FenceCover.NONE;
        } else if ((stack.is(PortItems.GREEN_WOOL) || stack.is(PortItems.GREEN_CARPET))
                && state.getValue(ConstructionProperties.COVER) == ConstructionProperties.FenceCover.NONE) {
            wanted = ConstructionProperties.FenceCover.GREEN;
        } else {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client returns SUCCESS without changing anything, so the state change, sound and
        // item cost happen only on the server.
        if (!level.isClientSide()) {
            // apply the cover to both halves
            BlockPos bottom = lower(state) ? pos : pos.below();
            for (BlockPos p : List.of(bottom, bottom.above())) {
                BlockState s = level.getBlockState(p);
                // Skips a position that no longer holds this fence, for example when the other
                // half is gone. UPDATE_CLIENTS resends the state without notifying neighbours.
                if (s.is(this)) {
                    level.setBlock(p, s.setValue(ConstructionProperties.COVER, wanted), Block.UPDATE_CLIENTS);
                }
            }
            // Uncovering costs the shears one durability point, and covering consumes one wool or
            // carpet item.
            if (wanted == ConstructionProperties.FenceCover.NONE) {
                level.playSound(null, pos, SoundEvents.SHEEP_SHEAR, SoundSource.BLOCKS, 1.0F, 1.0F);
                stack.hurtAndBreak(1, player, hand);
            } else {
                level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
                stack.consume(1, player);
            }
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        }
        return InteractionResult.SUCCESS;
    }

    // The fence never breaks for lack of support.
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Skylight passes down through both halves.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // False for every computation type, so pathfinding never treats the fence as passable.
        return false;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation is delegated to ConstructionProperties.rotateAxis, which receives the whole
        // state.
        return ConstructionProperties.rotateAxis(state, rotation);
    }
}
