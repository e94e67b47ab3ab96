/*
 * Issues chunk evidence and remembers each issue per server, so that stopping a server can close
 * all of it. produce authenticates the chunk once and attaches a liveness test that is re-run
 * later, while revoke closes entries by server. Both lock the single instance, so the list is
 * never changed concurrently.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Issues the scoped evidence for a loaded chunk. The evidence is authenticated only for the live
 * chunk instance of its level, and stays valid only while its binding is current and the level
 * still holds that same chunk. Revoking a server closes everything issued for it.
 */
public final class CurrentChunkStructureSafetyEvidenceProducer {
    public static final CurrentChunkStructureSafetyEvidenceProducer INSTANCE =
            new CurrentChunkStructureSafetyEvidenceProducer();

    private final List<Issued> issued = new ArrayList<>();

    private record Issued(MinecraftServer server, ScopedVerifiedNativeChunkEvidence evidence) {
    }

    private CurrentChunkStructureSafetyEvidenceProducer() {
    }

    synchronized ScopedVerifiedNativeChunkEvidence produce(
            RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk) {
        // Pruning inactive entries first keeps the list from growing on every call.
        issued.removeIf(entry -> !entry.evidence().active());
        ChunkKey key = new ChunkKey(chunk.getPos().x(), chunk.getPos().z());
        // getChunkNow returns only an already loaded chunk, so an unloaded or replaced chunk
        // instance fails authentication.
        boolean authenticated = chunk.getLevel() == level
                && level.getChunkSource().getChunkNow(key.x(), key.z()) == chunk;
        ScopedVerifiedNativeChunkEvidence evidence = new ScopedVerifiedNativeChunkEvidence(
                level.dimension().identifier().toString(), key, authenticated,
                () -> binding.requireCurrent(level)
                        && level.getChunkSource().getChunkNow(key.x(), key.z()) == chunk,
                chunk::getBlockState);
        issued.add(new Issued(level.getServer(), evidence));
        return evidence;
    }

    public synchronized void revoke(MinecraftServer server) {
        issued.removeIf(entry -> {
            // The evidence is closed before removal; entries of other servers stay.
            if (entry.server() == server) {
                entry.evidence().close();
                return true;
            }
            return false;
        });
    }
}
