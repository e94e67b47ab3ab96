package com.ixnovik.cities;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.roads.RoadCorridorContracts;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The cities' entry points for other mods: the terrain view of the bound V4 Overworld and the
 * settlements that the road corridors connect.
 */
public final class DtcCities {
    public static final String MOD_ID = "b7_cities";

    private static final Map<ServerLevel, DtcV4TerrainView> BOUND_TERRAIN = new IdentityHashMap<>();

    private DtcCities() {
    }

    /** Binds the terrain view of a V4 Overworld once its plan is bound to the level. */
    public static synchronized void bindV4Terrain(ServerLevel level, DtcV4TerrainView view) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(view, "terrain view");
        if (BOUND_TERRAIN.containsKey(level) && BOUND_TERRAIN.get(level) != view) {
            throw new IllegalStateException("A different V4 terrain view is already bound to this level");
        }
        BOUND_TERRAIN.put(level, view);
    }

    /** Drops every terrain view of the server's levels (at server stop). */
    public static synchronized void clearV4Terrain(MinecraftServer server) {
        BOUND_TERRAIN.keySet().removeIf(level -> level.getServer() == server);
    }

    /** The planned-terrain view of the level, when it is a bound V4 Overworld. */
    public static synchronized Optional<DtcV4TerrainView> findBoundV4Terrain(ServerLevel level) {
        return level == null ? Optional.empty() : Optional.ofNullable(BOUND_TERRAIN.get(level));
    }

    /**
     * The corridor settlements whose reservation meets the inclusive block area; only the
     * Overworld has them.
     */
    public static List<RoadCorridorContracts.RoadSettlement> roadSettlementsIntersecting(ServerLevel level,
            int minX, int minZ, int maxX, int maxZ) {
        if (level == null || !Level.OVERWORLD.equals(level.dimension()) || level.getServer() == null) {
            return List.of();
        }
        return RoadCorridorContracts.intersecting(level.getServer(), Math.min(minX, maxX), Math.min(minZ, maxZ),
                Math.max(minX, maxX), Math.max(minZ, maxZ));
    }
}
