/*
 * Connects the V4 city-terrain lifecycle to server events and keeps a registry of bound terrain
 * views that other code can look up by level. Nothing is listened to until registerServerEvents is
 * called once. After that, server start prepares the lifecycle, Overworld load binds its view into
 * the registry, stopping disarms routing, and stop clears the registry for that server. The
 * registry is the one piece of shared state; every method that touches it is synchronized on the
 * class. Settlement queries hold no state of their own and go straight to RoadCorridorContracts.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.roads.RoadCorridorContracts;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.event.server.ServerAboutToStartEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * The cities' entry points for other mods: the terrain view of the bound V4 Overworld and the
 * settlements that the road corridors connect.
 */
public final class DtcCities {
    /**
     * Keyed by object identity, not equals, so each loaded level instance gets its own entry.
     * Entries are added only by bindV4Terrain and removed only by clearV4Terrain.
     */
    private static final Map<ServerLevel, DtcV4TerrainView> BOUND_TERRAIN = new IdentityHashMap<>();
    /**
     * One lifecycle instance serves every server started in this JVM. Its per-server state is
     * handed the server on each call.
     */
    private static final DtcV4CityTerrainLifecycle V4_TERRAIN = new DtcV4CityTerrainLifecycle();

    private DtcCities() {
    }

    /**
     * Joins the V4 city-terrain lifecycle to the server: prepared at start (before the road
     * corridors, which listen at the lowest priority), bound when the Overworld loads, disarmed at
     * stopping and cleared at stop.
     */
    public static void registerServerEvents() {
        // The other three listeners are added without a priority, so they run at the bus default.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGH, DtcCities::onServerAboutToStart,
                ServerAboutToStartEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, DtcCities::onLevelLoad, LevelEvent.Load.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, DtcCities::onServerStopping, ServerStoppingEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, DtcCities::onServerStopped, ServerStoppedEvent.class);
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // A server without a configured Overworld stem has no V4 Overworld to plan for.
        if (server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM).getValue(LevelStem.OVERWORLD) != null
                && DtcV4CityTerrainLifecycle.configuredOverworldRequiresCityPlan(server)) {
            // When either check fails, nothing is prepared for this server.
            V4_TERRAIN.serverAboutToStart(server);
        }
    }

    private static void onLevelLoad(LevelEvent.Load event) {
        // Only a server-side Overworld is considered, and bindIfV4 decides whether it binds. If
        // bindIfV4 returns true but viewIfBound is empty, orElseThrow throws
        // NoSuchElementException from the load event.
        if (event.getLevel() instanceof ServerLevel level && Level.OVERWORLD.equals(level.dimension())
                && V4_TERRAIN.bindIfV4(level)) {
            bindV4Terrain(level, V4_TERRAIN.viewIfBound(level).orElseThrow());
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        V4_TERRAIN.disarmPreparedRouting(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // The finally block clears this server's entries even when serverStopped throws, so the
        // stopped server's levels do not stay referenced in the registry.
        try {
            V4_TERRAIN.serverStopped(event.getServer());
        } finally {
            clearV4Terrain(event.getServer());
        }
    }

    /** Binds the terrain view of a V4 Overworld once its plan is bound to the level. */
    public static synchronized void bindV4Terrain(ServerLevel level, DtcV4TerrainView view) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(view, "terrain view");
        // Binding the same view instance again is accepted and changes nothing, so a repeated load
        // is harmless. A different instance throws and leaves the existing entry in place.
        if (BOUND_TERRAIN.containsKey(level) && BOUND_TERRAIN.get(level) != view) {
            throw new IllegalStateException("A different V4 terrain view is already bound to this level");
        }
        BOUND_TERRAIN.put(level, view);
    }

    /** Drops every terrain view of the server's levels (at server stop). */
    public static synchronized void clearV4Terrain(MinecraftServer server) {
        // Matches by server reference, so levels belonging to any other running server keep their
        // views.
        BOUND_TERRAIN.keySet().removeIf(level -> level.getServer() == server);
    }

    /** The planned-terrain view of the level, when it is a bound V4 Overworld. */
    public static synchronized Optional<DtcV4TerrainView> findBoundV4Terrain(ServerLevel level) {
        // A null level yields an empty result rather than a NullPointerException.
        return level == null ? Optional.empty() : Optional.ofNullable(BOUND_TERRAIN.get(level));
    }

    /**
     * The corridor settlements whose reservation meets the inclusive block area; only the
     * Overworld has them.
     */
    public static List<RoadCorridorContracts.RoadSettlement> roadSettlementsIntersecting(ServerLevel level,
            int minX, int minZ, int maxX, int maxZ) {
        // A null level, a non-Overworld level, or a level without a server gets an immutable empty
        // list.
        if (level == null || !Level.OVERWORLD.equals(level.dimension()) || level.getServer() == null) {
            return List.of();
        }
        // Normalises the corners so they may come in either order. For example, minX=10 and
        // maxX=-5 query the range -5..10.
        return RoadCorridorContracts.intersecting(level.getServer(), Math.min(minX, maxX), Math.min(minZ, maxZ),
                Math.max(minX, maxX), Math.max(minZ, maxZ));
    }
}
