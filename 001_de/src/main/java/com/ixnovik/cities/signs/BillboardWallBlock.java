/*
 * Reuses the billboard's motif states but replaces the post-and-panel shape with one full-width
 * panel against the wall.
 */
package com.ixnovik.cities.signs;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A billboard hung on the wall behind it; it shares the motifs of {@link BillboardBlock}. */
public class BillboardWallBlock extends BillboardBlock {
    public BillboardWallBlock(BlockBehaviour.Properties properties) {
        super(properties, new double[]{0, 0, 14, 16, 16, 16});
    }
}
