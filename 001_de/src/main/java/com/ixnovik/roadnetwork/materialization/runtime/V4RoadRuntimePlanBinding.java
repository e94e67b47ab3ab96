/*
 * Keeps one V4 first-connection plan binding per dimension for a single running server, storing
 * the dimension as text. bind clears all bindings when a new server appears, current answers for a
 * level, and revoke drops everything when its server stops. A Binding builds chunk markers and
 * checks that a set of columns is exactly the plan's for a chunk. It proves it is still current by
 * identity.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The V4 first-connection plan bound to each level. Its markers carry the root of the columns in
 * their chunk, so a changed plan never matches a marker of the old one.
 */
final class V4RoadRuntimePlanBinding {
    static final V4RoadRuntimePlanBinding INSTANCE = new V4RoadRuntimePlanBinding();

    private final Map<ResourceKey<Level>, Binding> bindings = new HashMap<>();
    private MinecraftServer server;

    private V4RoadRuntimePlanBinding() {
    }

    static final class Binding {
        private final MinecraftServer server;
        private final String dimension;
        private final V4FirstConnectionPlan plan;
        private final String worldIdentityRootSha256;
        private final String citiesIndexRootSha256;

        Binding(MinecraftServer server, String dimension, V4FirstConnectionPlan plan,
                String worldIdentityRootSha256, String citiesIndexRootSha256) {
            this.server = Objects.requireNonNull(server, "server");
            this.dimension = Objects.requireNonNull(dimension, "dimension");
            this.plan = Objects.requireNonNull(plan, "plan");
            this.worldIdentityRootSha256 = Objects.requireNonNull(worldIdentityRootSha256, "worldIdentityRootSha256");
            this.citiesIndexRootSha256 = Objects.requireNonNull(citiesIndexRootSha256, "citiesIndexRootSha256");
        }

        V4FirstConnectionPlan plan() {
            return plan;
        }

        DeferredCurrentChunkMarkerCodec.Marker markerFor(ChunkKey chunk) {
            // The last root hashes the text form of the chunk's planned columns. A change to a
            // chunk's columns therefore changes its marker even when the other roots stay the
            // same.
            return new DeferredCurrentChunkMarkerCodec.Marker(dimension, chunk.x(), chunk.z(),
                    worldIdentityRootSha256, citiesIndexRootSha256, plan.planRootSha256(),
                    VerifiedRoadPlanBundle.sha256("v4-columns|" + plan.columnsIn(chunk)));
        }

        /** Exactly the plan's columns of the chunk, in any order, and at least one. */
        boolean authorizesColumns(ChunkKey chunk, List<V4FirstConnectionPlan.RoadColumn> columns) {
            List<V4FirstConnectionPlan.RoadColumn> planned = plan.columnsIn(chunk);
            // Compared as sets. Planned [A, B] accepts [B, A] and also [A, B, B], but rejects [A]
            // and [A, B, C], and a chunk with no planned columns authorizes nothing.
            return !planned.isEmpty() && new HashSet<>(planned).equals(new HashSet<>(columns));
        }

        boolean requireCurrent(ServerLevel level) {
            return level != null && INSTANCE.current(level).orElse(null) == this;
        }

        boolean sessionStillBound(ServerLevel level) {
            // current already compares the level's server with the stored one. This also requires
            // the server captured when the binding was made.
            return requireCurrent(level) && level.getServer() == server;
        }
    }

    synchronized Binding bind(ServerLevel level, V4FirstConnectionPlan plan, String worldIdentityRootSha256,
                              String citiesIndexRootSha256) {
        // After revoke the stored server is null, so the next bind clears the map and takes the
        // level's server.
        if (server != level.getServer()) {
            bindings.clear();
            server = level.getServer();
        }
        Binding binding = new Binding(server, level.dimension().identifier().toString(), plan,
                worldIdentityRootSha256, citiesIndexRootSha256);
        bindings.put(level.dimension(), binding);
        return binding;
    }

    synchronized Optional<Binding> current(ServerLevel level) {
        if (level == null || server != level.getServer()) {
            return Optional.empty();
        }
        return Optional.ofNullable(bindings.get(level.dimension()));
    }

    synchronized void revoke(MinecraftServer stopped) {
        if (server == stopped) {
            bindings.clear();
            server = null;
        }
    }
}
