/*
 * A thin string of cans that flips POWERED on when an entity is inside it on the server. It then
 * plays a high-pitched iron trapdoor clatter, emits a block-change game event, and schedules a
 * tick 20 ticks later that switches POWERED off. POWERED acts as a latch: while it is set,
 * entityInside returns at once, so an entity standing in the string triggers at most once per rest
 * period.
 */
package com.ixnovik.cities.deko.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A string of tin cans across a passage. Whatever walks through rattles it: a clatter and a game
 * event that listeners (and mobs) notice, then a short rest before it rattles again.
 */
public class CanAlarmBlock extends Block {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** Ticks before the cans hang still again. */
    private static final int REST_TICKS = 20;
    /**
     * A strip the full block wide on x, two pixels thick in the middle of z, from 2 to 8 pixels
     * high.
     */
    private static final VoxelShape SHAPE = Block.box(0, 2, 7, 16, 8, 9);

    public CanAlarmBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide() || state.getValue(POWERED)) {
            return;
        }
        // POWERED is set before the sound and event, so later calls during the rest period see the
        // latch and skip the alarm.
        level.setBlock(pos, state.setValue(POWERED, true), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1.0F, 1.6F);
        // The entity that walked through is passed as the source of the game event.
        level.gameEvent(entity, GameEvent.BLOCK_CHANGE, pos);
        level.scheduleTick(pos, this, REST_TICKS);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The check means a tick on an already unpowered state writes nothing.
        if (state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, false), Block.UPDATE_ALL);
        }
    }
}
