/*
 * Holds one chunk's reopened road demand: the dimension, the chunk, a slice root hash and two sets
 * of block positions. The constructor rejects null identifiers and stores unmodifiable copies of
 * both sets, so later changes to the caller's sets never show here.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * The road demand of one chunk, reopened from the plan for the chunk as it is now: the cells the
 * road must occupy and the cells above bridge and road decks that must be clear.
 */
public record ReopenedNativeCurrentChunkDemand(
        String dimension,
        ChunkKey chunk,
        String sliceRootSha256,
        Set<BlockPos> demandedCells,
        Set<BlockPos> clearanceCells
) {
    public ReopenedNativeCurrentChunkDemand {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(sliceRootSha256, "sliceRootSha256");
        demandedCells = Set.copyOf(demandedCells);
        // Set.copyOf also rejects null positions in either set.
        clearanceCells = Set.copyOf(clearanceCells);
    }
}
