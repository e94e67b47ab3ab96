/*
 * A prop with a 2 by 2 post 10 high and a sign board, one unit thick, reaching from height 8 to
 * the top.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A "keep out" sign on a thin post. */
public class KeepOutSignBlock extends PropBlock {
    public KeepOutSignBlock(BlockBehaviour.Properties properties) {
        super(properties, ShapeUtil.facings(
                7, 0, 7, 9, 10, 9,
                2, 8, 7, 14, 16, 8));
    }
}
