/*
 * Holds each server's published corridor settlements in a static map and answers which reserved
 * areas meet a given rectangle. All access goes through the class lock. Lists are copied on
 * publish and on query, so callers never share mutable state with the map.
 */
package com.ixnovik.cities.roads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;

/**
 * The contract between the cities and the road corridors: the settlements a server's corridor plan
 * connects, each with the area it reserves. Roads and other placements keep out of these areas.
 */
public final class RoadCorridorContracts {
    /**
     * Keyed by server identity, not equals. clear removes the entry, so a stopped server is not
     * kept in the map.
     */
    private static final Map<MinecraftServer, List<RoadSettlement>> PUBLISHED = new IdentityHashMap<>();

    private RoadCorridorContracts() {
    }

    /** An inclusive block area. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            // Equal min and max are allowed: Bounds(5, 5, 5, 5) is one block.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("corridor bounds are inverted");
            }
        }

        public boolean intersects(int otherMinX, int otherMinZ, int otherMaxX, int otherMaxZ) {
            // Inclusive on both sides: (0, 0, 10, 10) meets (10, 10, 20, 20) through the shared
            // corner block, but does not meet (11, 0, 20, 10).
            return minX <= otherMaxX && maxX >= otherMinX && minZ <= otherMaxZ && maxZ >= otherMinZ;
        }
    }

    /** A settlement on the corridor plan with the area it reserves. */
    public record RoadSettlement(String settlementId, Bounds reservation) {
        public RoadSettlement {
            Objects.requireNonNull(settlementId, "settlement id");
            Objects.requireNonNull(reservation, "reservation");
        }
    }

    /** Publishes the server's corridor settlements, replacing any published before. */
    public static synchronized void publish(MinecraftServer server, Collection<RoadSettlement> settlements) {
        // List.copyOf rejects null settlements and keeps later changes to the caller's collection
        // out.
        PUBLISHED.put(Objects.requireNonNull(server, "server"), List.copyOf(settlements));
    }

    /** Forgets the server's settlements (at server stop). */
    public static synchronized void clear(MinecraftServer server) {
        PUBLISHED.remove(server);
    }

    /** The server's settlements whose reservation meets the inclusive area, in published order. */
    public static synchronized List<RoadSettlement> intersecting(MinecraftServer server, int minX, int minZ,
            int maxX, int maxZ) {
        List<RoadSettlement> result = new ArrayList<>();
        // A server that was never published gives an empty list.
        for (RoadSettlement settlement : PUBLISHED.getOrDefault(server, List.of())) {
            if (settlement.reservation().intersects(minX, minZ, maxX, maxZ)) {
                result.add(settlement);
            }
        }
        return List.copyOf(result);
    }
}
