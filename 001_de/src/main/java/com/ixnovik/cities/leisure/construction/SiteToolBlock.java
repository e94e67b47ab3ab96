/*
 * Makes the tool prop as one low flat box, 12 by 3 by 12 pixels, used for every facing and every
 * TOOL value, with SHOVEL as the default kind.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A hand tool lying or leaning on the site; {@link KranProperties#TOOL} picks which. */
public class SiteToolBlock extends PropBlock {
    public SiteToolBlock(BlockBehaviour.Properties properties) {
        super(properties, ShapeUtil.facings(2, 0, 2, 14, 3, 14));
        registerDefaultState(defaultBlockState().setValue(KranProperties.TOOL, KranProperties.ToolKind.SHOVEL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Keeps FACING from PropBlock before adding TOOL. TOOL changes only the state, never the
        // shape.
        super.createBlockStateDefinition(builder);
        builder.add(KranProperties.TOOL);
    }
}
