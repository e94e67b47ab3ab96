/*
 * The contract for turning one generated cell into CellFacts. rootSha256 names the rule set that a
 * source descriptor's classifier root refers to.
 */
package com.ixnovik.cities.city.terrain.v2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.material.FluidState;

/** Classifies one generated cell; its root names the classification rules. */
public interface ExactTerrainCellClassifier {
    String rootSha256();

    ExactTerrainPatch.CellFacts classify(ChunkAccess chunk, BlockPos position, BlockState blockState,
            FluidState fluidState);
}
