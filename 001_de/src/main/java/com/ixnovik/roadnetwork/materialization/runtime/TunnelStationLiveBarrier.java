/*
 * Decides whether a tunnel portal group may take its seal or excavation step now. The binding must
 * still be current for the level, and every chunk the group spans must be loaded. Both steps share
 * allLoaded, which returns one of three outcomes.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * A tunnel portal is sealed or excavated only while every chunk it spans is loaded and the plan is
 * still current, so no part of the portal changes while a neighbour is away.
 */
final class TunnelStationLiveBarrier {
    private TunnelStationLiveBarrier() {
    }

    enum Outcome {
        READY,
        WAITING_FOR_CHUNKS,
        STALE_BINDING
    }

    static Outcome beforeSeal(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
                              PreparedTunnelPortalConstructionGroup group) {
        return allLoaded(binding, level, group.spannedChunks());
    }

    static Outcome beforeExcavate(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
                                  PreparedTunnelPortalConstructionGroup group) {
        return allLoaded(binding, level, group.spannedChunks());
    }

    /** The chunks to wake after a stage of this group committed. */
    static Set<ChunkKey> adjacentPlanGroups(RoadRuntimePlanBinding.Binding binding,
                                            PreparedTunnelPortalConstructionGroup group) {
        // Returns every spanned chunk of the group, whatever the binding.
        return group.spannedChunks();
    }

    static Outcome allLoaded(RoadRuntimePlanBinding.Binding binding, ServerLevel level, Set<ChunkKey> chunks) {
        // Checked first, so a stale binding is reported even when chunks are also missing.
        if (binding == null || !binding.requireCurrent(level)) {
            return Outcome.STALE_BINDING;
        }
        for (ChunkKey chunk : chunks) {
            // getChunkNow returns null for a chunk that is not loaded, so this check never loads
            // or generates one. The first missing chunk ends the scan.
            if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) {
                return Outcome.WAITING_FOR_CHUNKS;
            }
        }
        return Outcome.READY;
    }
}
