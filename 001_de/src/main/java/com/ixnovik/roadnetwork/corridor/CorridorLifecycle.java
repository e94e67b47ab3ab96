/*
 * Keeps one static session behind the class lock, driven by four server events in the order about
 * to start, started, stopping, stopped. About to start always replaces the session. The other
 * three act only when the session belongs to the event's server, so events from a stale server
 * cannot overwrite a newer session. Sessions are immutable records, so each change builds a new
 * one.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.neoforge.event.server.ServerAboutToStartEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * The corridor network's per-server session. It opens when the server is about to start (after
 * the Cities terrain lifecycle, hence the lowest priority), records at start which V4 levels have
 * a corridor provider bound and how many settlements the Cities corridor contract publishes, and
 * is closed on stopping and dropped on stopped together with the published contract, so nothing
 * carries over into the next server.
 */
public final class CorridorLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null before any server has started and after one has stopped. Every handler is synchronized
     * because the session is read and replaced as a whole.
     */
    private static Session session;

    private CorridorLifecycle() {
    }

    /** One server's corridor state; the counts are set once the server has started. */
    public record Session(MinecraftServer server, int corridorLevels, int settlements, boolean stopping) {
    }

    public static synchronized void onServerAboutToStart(ServerAboutToStartEvent event) {
        if (session != null) {
            // A leftover session means no matching stopped event cleared it. It is logged and
            // replaced rather than refused.
            LOGGER.warn("DTC Road Network corridor session of a previous server was not closed; replacing it");
        }
        session = new Session(event.getServer(), 0, 0, false);
    }

    public static synchronized void onServerStarted(ServerStartedEvent event) {
        // A started event without a matching session changes nothing and logs nothing.
        if (session == null || session.server() != event.getServer()) {
            return;
        }
        int corridorLevels = 0;
        // Counts only levels whose generator is the V4 one and reports a bound corridor provider.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            if (level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator
                    && generator.hasRoadCorridorProvider()) {
                corridorLevels++;
            }
        }
        // Using the full int range as bounds asks for every published settlement; only the count
        // is kept.
        int settlements = RoadCorridorContracts.intersecting(event.getServer(),
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE).size();
        session = new Session(session.server(), corridorLevels, settlements, false);
        LOGGER.info("DTC Road Network corridor network: {} level(s) with road corridors, {} corridor settlement(s)",
                corridorLevels, settlements);
    }

    public static synchronized void onServerStopping(ServerStoppingEvent event) {
        if (session != null && session.server() == event.getServer()) {
            // The counts carry over and only the stopping flag flips.
            session = new Session(session.server(), session.corridorLevels(), session.settlements(), true);
        }
    }

    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        // Contracts are cleared for the stopped server even when no matching session exists, so
        // published settlements do not carry over into the next server.
        RoadCorridorContracts.clear(event.getServer());
        if (session != null && session.server() == event.getServer()) {
            session = null;
        }
    }
}
