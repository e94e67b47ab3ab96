/*
 * Runs one step of road work for a loaded chunk under a plan binding. It looks up the chunk's work
 * package and stops if there is none. A chunk already marked applied is only rechecked after
 * reload and is never written again here. Otherwise it builds the materialization context, the
 * optional first-generation admission, the authorized writes, the native evidence and the reopened
 * structure demand. It passes all of them to the write executor and closes the evidence
 * afterwards.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;
import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * Gathers everything one step of a chunk's road work needs (its work package, marker, admission,
 * authorization, evidence and demand) and hands it to the executor. An applied chunk is only
 * rechecked. Failures are logged in one bounded line each.
 */
final class BoundNativeCurrentChunkWriteOrchestrator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAX_DETAIL_LENGTH = 512;

    private BoundNativeCurrentChunkWriteOrchestrator() {
    }

    /** Runs one step; true when a stage was committed and the next one can run right away. */
    static boolean run(RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk) {
        ChunkKey key = new ChunkKey(chunk.getPos().x(), chunk.getPos().z());
        Optional<PreparedChunkWorkPackage> found = binding.workPackage(key);
        if (found.isEmpty()) {
            return false;
        }
        PreparedChunkWorkPackage work = found.get();
        DeferredCurrentChunkMarkerCodec.Marker marker = binding.markerFor(work.slice());
        // The applied check comes before any authorization or evidence work. An applied chunk
        // returns false whatever the recheck outcome, and only a mismatch is logged.
        if (DeferredCurrentChunkPendingAttachment.readApplied(chunk).isPresent()) {
            CurrentChunkWriteExecutor.ReloadOutcome outcome =
                    CurrentChunkWriteExecutor.recheckAppliedAfterReload(binding, level, chunk, work, marker);
            if (outcome != CurrentChunkWriteExecutor.ReloadOutcome.EXACT_CURRENT_NATIVE_BLOCKS) {
                reportFailure("RELOAD_RECHECK", outcome.name(), "", binding.bundle().manifest().rootSha256(),
                        key.x(), key.z());
            }
            return false;
        }
        // Whether an admission is present also sets the context's flag; when there is none,
        // admission stays null.
        Optional<String> admitted = DeferredCurrentChunkPendingAttachment.admission(chunk);
        ChunkMaterializationContext context = new ChunkMaterializationContext(level.getSeed(),
                work.slice().dimension(), key, admitted.isPresent());
        DeferredFirstGenerationAdmission admission = admitted
                .map(root -> new DeferredFirstGenerationAdmission(root, context))
                .orElse(null);
        AuthorizedChunkWork authorized = AuthorizedChunkWork.authorize(binding.bundle(), work.slice());
        ScopedVerifiedNativeChunkEvidence evidence =
                CurrentChunkStructureSafetyEvidenceProducer.INSTANCE.produce(binding, level, chunk);
        // The try covers both demand reopening and the executor, so the evidence is closed even
        // when either one throws.
        try {
            ReopenedNativeCurrentChunkDemand demand =
                    CurrentChunkStructureTargetRegistry.INSTANCE.reopen(level, work.slice());
            CurrentChunkWriteExecutor.Result result = CurrentChunkWriteExecutor.apply(binding, level, chunk, work,
                    marker, admission, context, authorized, evidence,
                    BoundNativeDemandSliceResolver.resolve(demand, work.slice()).orElse(null), demand);
            // Only a committed stage that leaves further stages pending returns true; every other
            // outcome returns false.
            return result.outcome() == CurrentChunkWriteExecutor.Outcome.STAGE_COMMITTED_PENDING;
        } finally {
            evidence.close();
        }
    }

    static void reportFailure(String kind, String stage, String detail, String bundleRootSha256,
                              int chunkX, int chunkZ) {
        LOGGER.warn("DTC Road Network {} {} at chunk {},{} (plan {}): {}", kind, stage, chunkX, chunkZ,
                bundleRootSha256, boundedFailureDetail(detail));
    }

    /** The detail cut to a bounded length, so one failure never floods the log. */
    static String boundedFailureDetail(String detail) {
        if (detail == null) {
            return "";
        }
        // For example, a 600-character detail is logged as its first 512 characters plus "...",
        // 515 characters in all; a null detail is logged as empty.
        return detail.length() <= MAX_DETAIL_LENGTH ? detail : detail.substring(0, MAX_DETAIL_LENGTH) + "...";
    }
}
