/*
 * A mast segment whose shape is four 2 by 2 corner posts of full height, with open space between
 * them.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.block.state.BlockState;

/** A vertical crane-mast segment: four corner posts of an open steel lattice. */
public class LatticeBlock extends ShapedBlock {
    public LatticeBlock(BlockBehaviour.Properties properties) {
        super(properties,
                0, 0, 0, 2, 16, 2,
                14, 0, 0, 16, 16, 2,
                0, 0, 14, 2, 16, 16,
                14, 0, 14, 16, 16, 16);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never plan paths through it, even though the gaps between the posts are open.
        return false;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Skylight passes straight down through it, so stacked segments do not darken what lies
        // below.
        return true;
    }
}
