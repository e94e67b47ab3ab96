/*
 * Checks that a reopened structure demand belongs to a given slice and, if it does, copies it into
 * an immutable value holding the demanded cells.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Narrows a reopened demand to the exact slice it must serve: same dimension, chunk and slice root.
 */
final class BoundNativeDemandSliceResolver {
    private BoundNativeDemandSliceResolver() {
    }

    record ExactDemandSlice(String dimension, ChunkKey chunk, String sliceRootSha256, Set<BlockPos> demandedCells) {
        ExactDemandSlice {
            // Copying fixes the demanded cells at resolve time, so later changes to the demand's
            // set do not reach this value.
            demandedCells = Set.copyOf(demandedCells);
        }
    }

    static Optional<ExactDemandSlice> resolve(ReopenedNativeCurrentChunkDemand demand, PreparedChunkSlice slice) {
        // A null on either side, or any mismatch of dimension, chunk or slice root, yields empty
        // rather than throwing; all three must match.
        if (demand == null || slice == null
                || !demand.dimension().equals(slice.dimension())
                || !demand.chunk().equals(slice.chunk())
                || !demand.sliceRootSha256().equals(slice.rootSha256())) {
            return Optional.empty();
        }
        return Optional.of(new ExactDemandSlice(demand.dimension(), demand.chunk(), demand.sliceRootSha256(),
                demand.demandedCells()));
    }
}
