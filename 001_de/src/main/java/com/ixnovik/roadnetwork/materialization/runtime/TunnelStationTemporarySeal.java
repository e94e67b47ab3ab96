/*
 * Picks out the cells of a tunnel portal group that make up its bore within one chunk, the cells
 * the temporary cobblestone seal fills.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The temporary seal of a tunnel bore: while the portal is built, the bore is filled with cobblestone
 * so nothing falls or flows in; excavation opens it at the end.
 */
final class TunnelStationTemporarySeal {
    static final Block SEAL = Blocks.COBBLESTONE;

    private TunnelStationTemporarySeal() {
    }

    /** The group's bore cells that lie in this slice's chunk. */
    static List<PreparedTunnelPortalConstructionGroup.Cell> bore(PreparedChunkSlice slice,
                                                                 PreparedTunnelPortalConstructionGroup group) {
        // Keeps only BORE cells whose x and z fall inside the slice's chunk, in the group's cell
        // order. Height is not checked.
        return group.localCells().stream()
                .filter(cell -> cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.BORE)
                .filter(cell -> slice.chunk().containsBlock(cell.x(), cell.z()))
                .toList();
    }
}
