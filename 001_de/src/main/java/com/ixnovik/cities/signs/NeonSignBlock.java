/*
 * A wall sign that adds the standard lit property, off by default, and flips it on the server
 * whenever a player uses it with an empty hand, playing a click. Instances come only from create,
 * which rejects widths below one. The width is only stored for callers: the shape is always one
 * block.
 */
package com.ixnovik.cities.signs;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A neon sign on the wall behind it, {@code width} blocks wide; using it switches it on and off. */
public class NeonSignBlock extends SignBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    private final int width;

    private NeonSignBlock(BlockBehaviour.Properties properties, int width) {
        // The shape sits against the south face, 2/16 deep from z 14 to 16, and runs from height 3
        // to 13.
        super(properties, 0, 3, 14, 16, 13, 16);
        this.width = width;
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    public static NeonSignBlock create(int width, BlockBehaviour.Properties properties) {
        if (width < 1) {
            throw new IllegalArgumentException("sign width must be positive: " + width);
        }
        return new NeonSignBlock(properties, width);
    }

    public int width() {
        return width;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server changes the state. The client still returns SUCCESS so the arm swings,
        // and the UPDATE_ALL write on the server sends the new state to clients.
        if (!level.isClientSide()) {
            // The new value is the opposite of the state passed in, so an unlit sign becomes lit
            // and plays the click-on sound.
            boolean lit = !state.getValue(LIT);
            level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_ALL);
            // A null player means every nearby player hears the click, including the one who used
            // the sign.
            level.playSound(null, pos, lit ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
                    SoundSource.BLOCKS, 0.6F, 1.2F);
        }
        return InteractionResult.SUCCESS;
    }
}
