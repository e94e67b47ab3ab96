/*
 * A facing wardrobe block whose doors toggle when a player uses it. Use flips the OPEN state on
 * the server, then stamps the game time on the OldWardrobeBlockEntity at the same position so its
 * openness can animate the swing from that tick, and last plays the door sound and fires a game
 * event. The facing is set at placement so the front looks at the player, and it selects the
 * shape.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An old wardrobe whose doors creak open and shut; its block entity times the door swing. */
public class OldWardrobeBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<OldWardrobeBlock> CODEC = simpleCodec(OldWardrobeBlock::new);
    /**
     * Together with FACING this gives 4 × 2 = 8 block states.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    private static final VoxelShape[] SHAPES = ShapeUtil.facings(0, 0, 2, 16, 16, 16);

    public OldWardrobeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the player's looking direction: a player facing north places a wardrobe
        // facing south, towards them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!level.isClientSide()) {
            boolean open = !state.getValue(OPEN);
            // The new OPEN value is written first because the block entity's openness reads OPEN
            // from its block state to know which way the doors are swinging.
            level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_ALL);
            // Without a wardrobe block entity at this position the doors still toggle, only
            // without a timed swing.
            if (level.getBlockEntity(pos) instanceof OldWardrobeBlockEntity wardrobe) {
                wardrobe.doorMoved(level.getGameTime());
            }
            // A null player sends the sound to everyone nearby, the user included; pitch 0.7
            // lowers it below the normal pitch of 1.0.
            level.playSound(null, pos, open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0F, 0.7F);
            level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        }
        // SUCCESS is returned on both sides, also on the client, where nothing above runs.
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OldWardrobeBlockEntity(pos, state);
    }
}
