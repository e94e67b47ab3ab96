/*
 * Two full-height posts, 2 wide, at the sides, and a board from y 6 to 16 just in front of them.
 */
package com.ixnovik.cities.leisure.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A wooden notice board on two posts. */
public class NoticeBoardBlock extends FacingShapeBlock {
    public NoticeBoardBlock(BlockBehaviour.Properties properties) {
        super(properties, 0, 0, 7, 2, 16, 9, 14, 0, 7, 16, 16, 9, 0, 6, 6, 16, 16, 7);
    }

}
