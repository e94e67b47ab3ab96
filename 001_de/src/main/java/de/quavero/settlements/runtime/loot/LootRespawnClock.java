/*
 * Converts between server game time and DTC respawn days, reading a single clock for all
 * dimensions. A DTC day is 72,000 ticks, unlike the 24,000-tick world day used by mission
 * cooldowns.
 */
package de.quavero.settlements.runtime.loot;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Active-play clock for loot respawn ("b7_core:active_server_ticks"): the overworld's game time,
 * which only advances while the server ticks. Sleeping or setting the daylight clock does not move
 * it.
 */
public final class LootRespawnClock {
    /** One DTC day is a fixed 60 minutes of active play. */
    public static final long TICKS_PER_DTC_DAY = 72_000L;

    private LootRespawnClock() {
    }

    public static long now(MinecraftServer server) {
        // Always reads the overworld, so loot in every dimension shares one respawn clock.
        return server.overworld().getGameTime();
    }

    /** A level without a server (a client level) reads its own game time. */
    public static long now(Level level) {
        MinecraftServer server = level.getServer();
        return server == null ? level.getGameTime() : now(server);
    }

    public static long durationForDays(int days) {
        if (days < 0) {
            throw new IllegalArgumentException("negative respawn days");
        }
        // The int is widened to long before multiplying, so for example 3 days gives 216,000 ticks
        // and 0 days gives 0.
        return Math.multiplyExact(days, TICKS_PER_DTC_DAY);
    }
}
