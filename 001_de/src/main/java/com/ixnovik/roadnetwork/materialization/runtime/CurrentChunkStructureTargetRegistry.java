/*
 * Keeps registered native demands per dimension and chunk for one server at a time, and otherwise
 * derives a demand from the slice itself. register and reopen compare the server they see with the
 * stored one, so demands from an earlier server run are never returned. revoke forgets them when
 * that server stops.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The native demand of each chunk on the running server. A chunk with a registered demand reopens
 * to it; any other chunk reopens to the demand its own slice implies (its writes, with the cells
 * above its surface kept clear).
 */
public final class CurrentChunkStructureTargetRegistry {
    public static final CurrentChunkStructureTargetRegistry INSTANCE = new CurrentChunkStructureTargetRegistry();
    /** Cells above a road surface that must be clear. */
    private static final int CLEARANCE_BLOCKS = 3;

    private final Map<String, ReopenedNativeCurrentChunkDemand> demands = new HashMap<>();
    /**
     * The server the stored demands belong to; it is null before the first register and after
     * revoke.
     */
    private MinecraftServer server;

    private CurrentChunkStructureTargetRegistry() {
    }

    synchronized void register(ServerLevel level, ReopenedNativeCurrentChunkDemand demand) {
        // A different server means a new run, so every demand of the old one is dropped before the
        // new one is stored.
        if (server != level.getServer()) {
            demands.clear();
            server = level.getServer();
        }
        demands.put(key(demand.dimension(), demand.chunk()), demand);
    }

    synchronized ReopenedNativeCurrentChunkDemand reopen(ServerLevel level, PreparedChunkSlice slice) {
        ReopenedNativeCurrentChunkDemand registered = server == level.getServer()
                ? demands.get(key(slice.dimension(), slice.chunk())) : null;
        // A registered demand counts only for the same slice root; a changed slice falls through
        // to a fresh derivation.
        if (registered != null && registered.sliceRootSha256().equals(slice.rootSha256())) {
            return registered;
        }
        // All write cells are collected before clearance is computed, so a cell written by any
        // write is never listed as clearance, whatever the write order.
        Set<BlockPos> demanded = new HashSet<>();
        Set<BlockPos> clearance = new HashSet<>();
        for (PreparedBlockWrite write : slice.writes()) {
            demanded.add(new BlockPos(write.x(), write.y(), write.z()));
        }
        for (PreparedBlockWrite write : slice.writes()) {
            if (write.phase() == WritePhase.SURFACE) {
                // For example, a SURFACE write at y 64 asks for 65, 66 and 67 to be clear,
                // stopping early at level.getMaxY().
                for (int y = write.y() + 1; y <= write.y() + CLEARANCE_BLOCKS && y < level.getMaxY(); y++) {
                    BlockPos above = new BlockPos(write.x(), y, write.z());
                    if (!demanded.contains(above)) {
                        clearance.add(above);
                    }
                }
            }
        }
        // The derived demand is returned without being registered.
        return new ReopenedNativeCurrentChunkDemand(slice.dimension(), slice.chunk(), slice.rootSha256(),
                demanded, clearance);
    }

    public synchronized void revoke(MinecraftServer stopped) {
        if (server == stopped) {
            demands.clear();
            server = null;
        }
    }

    private static String key(String dimension, ChunkKey chunk) {
        return dimension + "@" + chunk;
    }
}
