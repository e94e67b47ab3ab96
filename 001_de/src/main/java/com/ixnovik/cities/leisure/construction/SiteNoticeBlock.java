/*
 * Makes the wall notice from one north-facing plate box, 12 wide, 10 high and 1 deep, which
 * PropBlock turns with the facing. It adds a NOTICE property that defaults to NO_ENTRY.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A notice plate hung flat against a wall; {@link KranProperties#NOTICE} picks the wording. */
public class SiteNoticeBlock extends PropBlock {
    public SiteNoticeBlock(BlockBehaviour.Properties properties) {
        // Facing north the plate sits against the south face of the block, its front to the north.
        super(properties, ShapeUtil.facings(2, 3, 15, 14, 13, 16));
        registerDefaultState(defaultBlockState().setValue(KranProperties.NOTICE, KranProperties.NoticeKind.NO_ENTRY));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling super first keeps FACING in the definition. Without it, PropBlock's constructor
        // could not set the north default.
        super.createBlockStateDefinition(builder);
        builder.add(KranProperties.NOTICE);
    }
}
