/*
 * Holds, per dimension, the chunks waiting for road work, and runs a few of them on each server
 * tick. Load callbacks and stage commits enqueue chunks. The tick handler takes up to four per
 * level, drops those no longer loaded, and runs one step of work for each. The step runs the bound
 * native orchestrator and the V4 apply-or-recheck path. A chunk is requeued when the orchestrator
 * reports more stages. Queue and witnesses belong to one server: the first call for a different
 * server clears both, and clear forgets them when that server stops.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * Chunks whose road work waits for the server thread. Loads queue their chunk; every server tick a
 * few queued chunks that are still loaded run one step of their work. A step that committed a stage
 * queues its chunk again; a waiting step is woken by a neighbour's commit.
 */
public final class RoadDeferredCurrentChunkQueue {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Chunks processed per level and tick, so a burst of loads spreads over several ticks. */
    private static final int CHUNKS_PER_TICK = 4;

    /**
     * Insertion-ordered sets, so chunks are taken in arrival order and a chunk queued twice is
     * held once.
     */
    private static final Map<ResourceKey<Level>, LinkedHashSet<ChunkKey>> QUEUED = new HashMap<>();
    /**
     * Keyed by dimension and chunk coordinates; a witness issued for a key replaces any earlier
     * one under that key.
     */
    private static final Map<String, FirstGenerationWitness> WITNESSES = new HashMap<>();
    /**
     * The server the queue currently follows; take returns nothing for levels of any other server.
     */
    private static MinecraftServer server;

    private RoadDeferredCurrentChunkQueue() {
    }

    /**
     * Proof that the chunk was generated fresh in this session: issued on its first load, valid for
     * that chunk instance only, and spent by its one claim.
     */
    static final class FirstGenerationWitness {
        private final ServerLevel level;
        private final LevelChunk chunk;
        private boolean claimed;

        private FirstGenerationWitness(ServerLevel level, LevelChunk chunk) {
            this.level = level;
            this.chunk = chunk;
        }

        /**
         * Comparison is by identity, so a later load of the same coordinates, which is a different
         * chunk object, is not covered.
         */
        synchronized boolean validFor(ServerLevel candidateLevel, LevelChunk candidateChunk) {
            return !claimed && level == candidateLevel && chunk == candidateChunk;
        }

        /**
         * Check and set happen under the witness's lock, so only one claim can succeed.
         */
        synchronized boolean claim(ServerLevel candidateLevel, LevelChunk candidateChunk) {
            if (!validFor(candidateLevel, candidateChunk)) {
                return false;
            }
            claimed = true;
            return true;
        }
    }

    static synchronized FirstGenerationWitness issueWitness(ServerLevel level, LevelChunk chunk) {
        follow(level.getServer());
        FirstGenerationWitness witness = new FirstGenerationWitness(level, chunk);
        WITNESSES.put(witnessKey(level, chunk), witness);
        return witness;
    }

    static synchronized Optional<FirstGenerationWitness> witness(ServerLevel level, LevelChunk chunk) {
        return Optional.ofNullable(WITNESSES.get(witnessKey(level, chunk)));
    }

    static synchronized void enqueue(ServerLevel level, ChunkKey chunk) {
        follow(level.getServer());
        // Called with the class lock held, so following a new server and adding the chunk happen
        // together.
        QUEUED.computeIfAbsent(level.dimension(), ignored -> new LinkedHashSet<>()).add(chunk);
    }

    static void wakeBridgeBankAfterStageCommit(ServerLevel level, BridgeBankStagePlan.Group group) {
        wakeLoadedAfterStageCommit(level, group.spannedChunks());
    }

    /**
     * Only chunks loaded right now are queued; the others are queued again by their own next load.
     */
    static void wakeLoadedAfterStageCommit(ServerLevel level, Set<ChunkKey> chunks) {
        for (ChunkKey chunk : chunks) {
            if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null) {
                enqueue(level, chunk);
            }
        }
    }

    public static void onServerTickPost(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // take removes the chunks from the queue before they run, so a step that enqueues its
            // own chunk puts it at the back.
            for (ChunkKey key : take(level)) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(key.x(), key.z());
                // An unloaded chunk leaves the queue; its next load queues it again.
                if (chunk == null) {
                    forgetUnloaded(level, key);
                    continue;
                }
                // A failing chunk is logged and not requeued, and the remaining chunks of the tick
                // still run.
                try {
                    if (step(level, chunk, key)) {
                        enqueue(level, key);
                    }
                } catch (RuntimeException exception) {
                    LOGGER.error("DTC Road Network chunk {} in {} failed", key, level.dimension().identifier(), exception);
                }
            }
        }
    }

    /** One step of the chunk's work; true when the chunk has more stages to run now. */
    private static boolean step(ServerLevel level, LevelChunk chunk, ChunkKey key) {
        boolean more = false;
        Optional<RoadRuntimePlanBinding.Binding> binding = RoadRuntimePlanBinding.INSTANCE.current(level);
        if (binding.isPresent()) {
            more = BoundNativeCurrentChunkWriteOrchestrator.run(binding.get(), level, chunk);
        }
        Optional<V4RoadRuntimePlanBinding.Binding> v4 = V4RoadRuntimePlanBinding.INSTANCE.current(level);
        // Applied V4 evidence leads to a recheck, and otherwise an apply. The apply gets the
        // chunk's witness if one is held, or null.
        if (v4.isPresent() && !v4.get().plan().columnsIn(key).isEmpty()) {
            DeferredCurrentChunkMarkerCodec.Marker marker = v4.get().markerFor(key);
            Optional<DeferredCurrentChunkPendingAttachment.AppliedEvidence> applied =
                    DeferredCurrentChunkPendingAttachment.readV4Applied(chunk);
            CurrentChunkWriteExecutor.V4Result result = applied.isPresent()
                    ? CurrentChunkWriteExecutor.recheckV4Applied(v4.get(), level, chunk,
                            v4.get().plan().columnsIn(key), marker, applied.get())
                    : CurrentChunkWriteExecutor.applyV4(v4.get(), level, chunk, v4.get().plan().columnsIn(key),
                            marker, witness(level, chunk).orElse(null));
            // A witness that no longer validates, for example after the apply claimed it, is
            // removed.
            witness(level, chunk).filter(issued -> !issued.validFor(level, chunk))
                    .ifPresent(RoadDeferredCurrentChunkQueue::forget);
            // Every outcome other than an uncommitted applied recheck or an exact reload is
            // reported as a failure.
            if (result.outcome() != CurrentChunkWriteExecutor.V4Outcome.APPLIED_RECHECK_UNCOMMITTED
                    && result.outcome() != CurrentChunkWriteExecutor.V4Outcome.EXACT_RELOAD) {
                BoundNativeCurrentChunkWriteOrchestrator.reportFailure("V4_ROAD", result.outcome().name(),
                        "footprints=" + result.foreignFootprints().size(), marker.roadPlanRootSha256(),
                        key.x(), key.z());
            }
        }
        // Only the bound native orchestrator decides whether the chunk is requeued; the V4 result
        // never does.
        return more;
    }

    private static synchronized List<ChunkKey> take(ServerLevel level) {
        List<ChunkKey> taken = new ArrayList<>(CHUNKS_PER_TICK);
        if (server != level.getServer()) {
            return taken;
        }
        LinkedHashSet<ChunkKey> queued = QUEUED.get(level.dimension());
        if (queued == null) {
            return taken;
        }
        Iterator<ChunkKey> iterator = queued.iterator();
        // Ten queued chunks are taken as four, four and two over three ticks.
        while (iterator.hasNext() && taken.size() < CHUNKS_PER_TICK) {
            taken.add(iterator.next());
            iterator.remove();
        }
        return taken;
    }

    /** Forgets everything queued for the stopped server, with its witnesses and V4 bindings. */
    public static synchronized void clear(MinecraftServer stopped) {
        if (server == stopped) {
            QUEUED.clear();
            WITNESSES.clear();
            server = null;
        }
        // The V4 binding is revoked for the stopped server even when the queue was following
        // another one.
        V4RoadRuntimePlanBinding.INSTANCE.revoke(stopped);
    }

    /** A new server starts with an empty queue and no witnesses. */
    private static void follow(MinecraftServer current) {
        // Called only from methods holding the class lock.
        if (server != current) {
            QUEUED.clear();
            WITNESSES.clear();
            server = current;
        }
    }

    private static synchronized void forget(FirstGenerationWitness witness) {
        // Removes the entry only if it is still this exact witness, so a newer witness issued
        // under the same key survives.
        WITNESSES.remove(witnessKey(witness.level, witness.chunk), witness);
    }

    private static synchronized void forgetUnloaded(ServerLevel level, ChunkKey key) {
        // Removes any witness at those coordinates, whichever chunk instance it was issued for.
        WITNESSES.remove(witnessKey(level, key.x(), key.z()));
    }

    private static String witnessKey(ServerLevel level, LevelChunk chunk) {
        return witnessKey(level, chunk.getPos().x(), chunk.getPos().z());
    }

    private static String witnessKey(ServerLevel level, int chunkX, int chunkZ) {
        return level.dimension().identifier() + "@" + chunkX + "," + chunkZ;
    }
}
