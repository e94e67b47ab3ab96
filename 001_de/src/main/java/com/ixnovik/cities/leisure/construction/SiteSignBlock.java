/*
 * Shapes the board as two full-height legs, at x 1–3 and x 13–15, and a one-pixel panel from y 5
 * up, set just north of the legs.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The site board naming the building project: a panel on two legs. */
public class SiteSignBlock extends PropBlock {
    public SiteSignBlock(BlockBehaviour.Properties properties) {
        super(properties, ShapeUtil.facings(
                1, 0, 7, 3, 16, 9,
                13, 0, 7, 15, 16, 9,
                0, 5, 6, 16, 16, 7));
    }
}
