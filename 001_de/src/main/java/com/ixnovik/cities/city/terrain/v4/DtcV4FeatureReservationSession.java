package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;

/**
 * Which V4 generator's city plan keeps foreign features (vanilla and other mods' decoration) out
 * of its reserved areas. One session per server; it names the generator whose plan counts.
 */
public final class DtcV4FeatureReservationSession {
    private static final Map<MinecraftServer, DtcV4ChunkGenerator> SESSIONS = new IdentityHashMap<>();

    private DtcV4FeatureReservationSession() {
    }

    /** Opens the server's session for the generator; a server holds one session at a time. */
    public static synchronized void bind(MinecraftServer server, DtcV4ChunkGenerator generator) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(generator, "generator");
        DtcV4ChunkGenerator current = SESSIONS.get(server);
        if (current != null && current != generator) {
            throw new IllegalStateException("A V4 feature reservation session is already bound for this server");
        }
        SESSIONS.put(server, generator);
    }

    /** Closes the server's session; closing an absent session does nothing. */
    public static synchronized void clear(MinecraftServer server) {
        SESSIONS.remove(server);
    }

    /**
     * Whether the generator's bound city plan reserves the column against foreign features. Throws
     * IllegalStateException when no session holds this generator or it has no bound plan.
     */
    public static boolean blocksForeignFeatureAt(DtcV4ChunkGenerator generator, int blockX, int blockZ) {
        Objects.requireNonNull(generator, "generator");
        synchronized (DtcV4FeatureReservationSession.class) {
            if (!SESSIONS.containsValue(generator)) {
                throw new IllegalStateException("No V4 feature reservation session holds this generator");
            }
        }
        DtcV4CityTerrainPlan plan = generator.boundCityPlan().orElseThrow(() ->
                new IllegalStateException("V4 feature reservation session has no bound Cities plan"));
        return plan.isReservedColumn(blockX, blockZ);
    }
}
