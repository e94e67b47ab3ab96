/*
 * Describes the part of one tunnel portal that lies in a single chunk slice. Each cell carries its
 * coordinates, the stage that writes it and a material name, and the portal's full chunk span
 * travels with it. A cell's stage decides which construction step picks it up.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The cells of one tunnel portal that fall into one chunk slice, each tagged with the stage that
 * builds it. A portal may span several chunks; {@code spannedChunks} names all of them so staged
 * work waits until the whole portal is loaded.
 */
public record PreparedTunnelPortalConstructionGroup(
        String groupId,
        boolean stationPartitionV8,
        List<Cell> localCells,
        Set<ChunkKey> spannedChunks
) {
    public PreparedTunnelPortalConstructionGroup {
        Objects.requireNonNull(groupId, "groupId");
        // Both collections are copied into immutable ones, so the caller's lists cannot change the
        // group afterwards.
        localCells = List.copyOf(localCells);
        spannedChunks = Set.copyOf(spannedChunks);
    }

    public enum Stage {
        /** Fill below the tunnel floor. */
        UNDERBUILD,
        /** Walls and ceiling. */
        SHELL,
        /** The bore: sealed temporarily, cleared at the end. */
        BORE,
        /** Natural ground closing the portal face, written during excavation. */
        NATURAL_CLOSURE
    }

    /**
     * The material is a name that is resolved to a block state later; stage and material must be
     * present, and the coordinates are not checked.
     */
    public record Cell(int x, int y, int z, Stage stage, String material) {
        public Cell {
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(material, "material");
        }
    }
}
