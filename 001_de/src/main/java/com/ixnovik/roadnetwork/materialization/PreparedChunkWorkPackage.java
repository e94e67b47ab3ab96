/*
 * Pairs a prepared chunk slice with the set of cells that road work must leave alone, and answers
 * for each coordinate whether it is guarded. Both parts are required at construction.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A chunk slice together with the protection mask that guards it: cells of the mask must never be
 * written by road work.
 */
public record PreparedChunkWorkPackage(PreparedChunkSlice slice, ProtectionMask protectionMask) {
    public PreparedChunkWorkPackage {
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(protectionMask, "protectionMask");
    }

    public record ProtectionMask(String rootSha256, Set<BlockPos> protectedCells) {
        public ProtectionMask {
            Objects.requireNonNull(rootSha256, "rootSha256");
            // Copies into an immutable set, so later changes to the caller's set cannot alter the
            // mask; a null set or a null element throws.
            protectedCells = Set.copyOf(protectedCells);
        }

        public boolean protects(int x, int y, int z) {
            return protectedCells.contains(new BlockPos(x, y, z));
        }
    }
}
