/*
 * Answers whether a bridge bank phase may run now, by reusing the tunnel portal's
 * all-chunks-loaded check over the group's spanned chunks.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import net.minecraft.server.level.ServerLevel;

/**
 * A bridge bank phase runs only while every chunk the bank spans is loaded and the plan is current.
 */
final class BridgeBankLiveBarrier {
    private BridgeBankLiveBarrier() {
    }

    enum Outcome {
        READY,
        WAITING_FOR_CHUNKS,
        STALE_BINDING
    }

    static Outcome before(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
                          BridgeBankStagePlan.Group group, BridgeBankStagePlan.Phase phase) {
        // Each tunnel barrier outcome maps to the bank outcome of the same name. The switch has no
        // default, so adding a tunnel outcome stops this from compiling.
        return switch (TunnelStationLiveBarrier.allLoaded(binding, level, group.spannedChunks())) {
            case READY -> Outcome.READY;
            case WAITING_FOR_CHUNKS -> Outcome.WAITING_FOR_CHUNKS;
            case STALE_BINDING -> Outcome.STALE_BINDING;
        };
    }
}
