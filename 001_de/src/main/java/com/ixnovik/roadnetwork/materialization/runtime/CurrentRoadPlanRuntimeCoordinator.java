/*
 * Driven by the post-tick server event, it asks the bound assembler every twenty ticks for a
 * revision for each level without a current binding, then activates what it returns. The tick
 * counter is tied to one server and restarts when another server appears. revoke clears the
 * counter when that server stops.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Keeps each level bound to its current road plan revision. One assembler is bound for the whole
 * run; every so many ticks each level without a binding asks it for a revision and activates it.
 */
public final class CurrentRoadPlanRuntimeCoordinator {
    public static final CurrentRoadPlanRuntimeCoordinator INSTANCE = new CurrentRoadPlanRuntimeCoordinator();
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Ticks between two assembly rounds (one second). */
    private static final int ASSEMBLY_INTERVAL_TICKS = 20;

    private CurrentRoadPlanRevisionAssembler assembler;
    private MinecraftServer server;
    private int ticks;

    private CurrentRoadPlanRuntimeCoordinator() {
    }

    /** Binds the assembler once; binding another one later is refused, binding the same one again is accepted. */
    public synchronized boolean bindAssembler(CurrentRoadPlanRevisionAssembler candidate) {
        Objects.requireNonNull(candidate, "assembler");
        // Rebinding the identical instance succeeds, so repeated setup calls stay harmless.
        if (assembler != null && assembler != candidate) {
            LOGGER.warn("DTC Road Network plan assembler already bound; {} refused", candidate.getClass().getName());
            return false;
        }
        assembler = candidate;
        return true;
    }

    public static void onServerTickPost(ServerTickEvent.Post event) {
        INSTANCE.tick(event.getServer());
    }

    private void tick(MinecraftServer current) {
        CurrentRoadPlanRevisionAssembler bound;
        synchronized (this) {
            // A new server restarts counting at zero, so its first tick already runs an assembly
            // round.
            if (server != current) {
                server = current;
                ticks = 0;
            }
            if (assembler == null || ticks++ % ASSEMBLY_INTERVAL_TICKS != 0) {
                return;
            }
            // The assembler is copied under the lock and used outside it, so assembly and
            // activation never hold the coordinator's monitor.
            bound = assembler;
        }
        for (ServerLevel level : current.getAllLevels()) {
            if (RoadRuntimePlanBinding.INSTANCE.current(level).isPresent()) {
                continue;
            }
            // A failure is logged per level and the loop moves on, so one level cannot stop the
            // others.
            try {
                bound.assemble(level).ifPresent(request -> RoadRuntimePlanActivation.activate(level, request));
            } catch (RuntimeException exception) {
                LOGGER.error("DTC Road Network plan assembly failed for {}", level.dimension().identifier(), exception);
            }
        }
    }

    public synchronized void revoke(MinecraftServer stopped) {
        if (server == stopped) {
            server = null;
            ticks = 0;
        }
    }
}
