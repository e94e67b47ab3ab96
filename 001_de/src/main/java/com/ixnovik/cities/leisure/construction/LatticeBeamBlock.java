/*
 * A lattice beam made of two bottom chords, at z 2 to 4 and z 12 to 14, and one top chord at z 7
 * to 9, all written along X and turned by AxisPropBlock.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A horizontal lattice beam (the crane jib): two chords top and bottom along one axis. */
public class LatticeBeamBlock extends AxisPropBlock {
    public LatticeBeamBlock(BlockBehaviour.Properties properties) {
        super(properties,
                0, 0, 2, 16, 2, 4,
                0, 0, 12, 16, 2, 14,
                0, 14, 7, 16, 16, 9);
    }
}
