/*
 * Runs on every chunk load and decides whether the chunk needs road work on the server tick. For a
 * chunk that has a work package in the current plan binding, a freshly generated chunk is marked
 * pending, and its admission is recorded. The chunk is then queued if it holds pending or applied
 * state. For a chunk that has columns in the V4 plan, a fresh chunk is marked V4-pending and given
 * a first-generation witness, and a chunk with applied V4 evidence is queued for recheck. The two
 * counters only count loads and queued chunks.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;

import de.calsator.neofab.neoforge.event.level.ChunkEvent;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Road materialization on chunk load. A chunk generated fresh in this session gets its pending
 * marker and first-generation admission; any chunk with pending or applied road state is queued so
 * the server tick writes or rechecks it.
 */
public final class RoadCurrentChunkLoadCallback {
    private static final AtomicLong LOADS_SEEN = new AtomicLong();
    private static final AtomicLong CHUNKS_QUEUED = new AtomicLong();

    private RoadCurrentChunkLoadCallback() {
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client-side levels and chunks that are not full level chunks are ignored and not
        // counted.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        LOADS_SEEN.incrementAndGet();
        ChunkKey key = new ChunkKey(chunk.getPos().x(), chunk.getPos().z());
        boolean queue = false;
        Optional<RoadRuntimePlanBinding.Binding> binding = RoadRuntimePlanBinding.INSTANCE.current(level);
        Optional<PreparedChunkWorkPackage> work = binding.flatMap(bound -> bound.workPackage(key));
        if (work.isPresent()) {
            DeferredCurrentChunkMarkerCodec.Marker marker = binding.get().markerFor(work.get().slice());
            // The admission is recorded only when the chunk is new and markPending returns true. A
            // reloaded chunk or an unsuccessful mark therefore records nothing.
            if (event.isNewChunk() && DeferredCurrentChunkPendingAttachment.markPending(chunk, marker)) {
                DeferredCurrentChunkPendingAttachment.recordAdmission(chunk,
                        binding.get().bundle().manifest().rootSha256());
            }
            DeferredCurrentChunkPendingAttachment.ChunkRoadState state =
                    DeferredCurrentChunkPendingAttachment.state(chunk);
            // The state is read after marking, so a chunk marked pending just above is queued in
            // the same call.
            queue = state.get(DeferredCurrentChunkPendingAttachment.PENDING) != null
                    || state.get(DeferredCurrentChunkPendingAttachment.APPLIED) != null;
        }
        Optional<V4RoadRuntimePlanBinding.Binding> v4 = V4RoadRuntimePlanBinding.INSTANCE.current(level);
        if (v4.isPresent() && !v4.get().plan().columnsIn(key).isEmpty()) {
            // Pending V4 work is done only in the session that generated the chunk; later loads
            // only recheck what was applied.
            if (event.isNewChunk() && DeferredCurrentChunkPendingAttachment.markV4Pending(chunk, v4.get().markerFor(key))) {
                RoadDeferredCurrentChunkQueue.issueWitness(level, chunk);
                queue = true;
            }
            // Applied V4 evidence queues the chunk on any load, fresh or not, so that it is
            // rechecked.
            queue |= DeferredCurrentChunkPendingAttachment.readV4Applied(chunk).isPresent();
        }
        if (queue) {
            // A chunk that qualifies through both bindings is still queued and counted once.
            RoadDeferredCurrentChunkQueue.enqueue(level, key);
            CHUNKS_QUEUED.incrementAndGet();
        }
    }

    public static void resetDiagnostics() {
        LOADS_SEEN.set(0);
        CHUNKS_QUEUED.set(0);
    }
}
