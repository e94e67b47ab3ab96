/*
 * A prop of three boxes: a low track base, the cab on top of it, and the arm at x 6 to 10 reaching
 * out to the z = 0 edge.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A parked mini excavator: tracks, cab and the arm reaching forward. */
public class MiniExcavatorBlock extends PropBlock {
    public MiniExcavatorBlock(BlockBehaviour.Properties properties) {
        super(properties, ShapeUtil.facings(
                0, 0, 2, 16, 4, 14,
                2, 4, 4, 14, 16, 14,
                6, 4, 0, 10, 12, 4));
    }
}
