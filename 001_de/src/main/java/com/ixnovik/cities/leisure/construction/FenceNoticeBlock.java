/*
 * A prop panel two units thick across the block's middle, with a notice board one unit in front of
 * it. It carries a NOTICE state that defaults to NO_ENTRY.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A fence panel carrying a notice; it stands in the fence line and shares the notice kinds of
 * {@link SiteNoticeBlock}.
 */
public class FenceNoticeBlock extends PropBlock {
    public FenceNoticeBlock(BlockBehaviour.Properties properties) {
        super(properties, ShapeUtil.facings(
                0, 0, 7, 16, 16, 9,
                2, 4, 6, 14, 12, 7));
        // This runs after the super constructor, building on its default state instead of
        // replacing it.
        registerDefaultState(defaultBlockState().setValue(KranProperties.NOTICE, KranProperties.NoticeKind.NO_ENTRY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps PropBlock's own properties; adding only NOTICE would leave
        // them out.
        super.createBlockStateDefinition(builder);
        builder.add(KranProperties.NOTICE);
    }
}
