/*
 * Reads an applied chunk without writing and reports whether it still matches its plan exactly.
 * The audit checks its inputs and binding, the live chunk, and the archived slice. It then checks
 * the applied marker, the city-side gateways, the writer's attempted-write count, and the target
 * binding, and finally reads each target block. After the reads it checks binding and liveness
 * again. Each stage returns the first outcome that fails, together with the number of targets read
 * so far. EXACT_CURRENT_NATIVE_TARGETS is returned only when every step passed.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Checks, without writing, that an applied chunk still holds exactly what its plan wrote: the same
 * binding and slice, the applied marker, the city side, and every target block.
 */
final class RoadReadOnlyNativeChunkAudit {
    private RoadReadOnlyNativeChunkAudit() {
    }

    enum Outcome {
        INVALID_INPUT,
        NO_CURRENT_PLAN_BINDING,
        REJECTED_CURRENT_CHUNK,
        STALE_DURING_READBACK,
        NO_ROAD_SLICE,
        REJECTED_ARCHIVE_SLICE,
        MISSING_EXACT_APPLIED_RECHECK,
        REJECTED_CITY_SIDE,
        REJECTED_WRITER_ATTRIBUTION,
        REJECTED_TARGET_BINDING,
        NATIVE_TARGET_MISMATCH,
        EXACT_CURRENT_NATIVE_TARGETS
    }

    /**
     * targetsRead is zero for every outcome decided before the block reads.
     */
    record AuditResult(Outcome outcome, int targetsRead) {
    }

    static AuditResult auditExact(RoadRuntimePlanBinding.Binding binding, ServerLevel level, LevelChunk chunk,
                                  PreparedChunkWorkPackage work, DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (level == null || chunk == null || work == null || marker == null) {
            return result(Outcome.INVALID_INPUT);
        }
        if (binding == null || !binding.requireCurrent(level)) {
            return result(Outcome.NO_CURRENT_PLAN_BINDING);
        }
        if (!CurrentChunkWriteExecutor.liveCurrent(binding, level, chunk)) {
            return result(Outcome.REJECTED_CURRENT_CHUNK);
        }
        PreparedChunkSlice slice = work.slice();
        ChunkKey key = new ChunkKey(chunk.getPos().x(), chunk.getPos().z());
        // The slice must be present in the bundle's archive, must equal the work slice, and must
        // pass the archive preflight.
        Optional<PreparedChunkSlice> archived = binding.bundle().chunkArchive().slice(key);
        if (archived.isEmpty()) {
            return result(Outcome.NO_ROAD_SLICE);
        }
        if (!archived.get().equals(slice) || !binding.bundle().archivePreflight().matchesSlice(slice)) {
            return result(Outcome.REJECTED_ARCHIVE_SLICE);
        }
        Optional<DeferredCurrentChunkPendingAttachment.AppliedEvidence> applied =
                DeferredCurrentChunkPendingAttachment.readApplied(chunk);
        // Three markers must agree: the applied evidence's marker, the supplied marker, and the
        // marker the binding derives for the slice.
        if (applied.isEmpty() || !applied.get().marker().equals(marker)
                || !marker.equals(binding.markerFor(slice))) {
            return result(Outcome.MISSING_EXACT_APPLIED_RECHECK);
        }
        // Every first external gateway profile in this chunk needs an exact contract and a ready
        // city side; one failure rejects the chunk.
        for (VerifiedFlatGatewayProfile profile : binding.firstExternalProfilesIn(key)) {
            CityRoadGatewayContractV1 contract = binding.exactContract(profile).orElse(null);
            if (contract == null || !CurrentCitySideGatewayReadback.observe(
                    level, binding.ready(), contract, profile).citySideReady()) {
                return result(Outcome.REJECTED_CITY_SIDE);
            }
        }
        // Bridge-bank and tunnel stages may write more cells than the slice has writes.
        if (applied.get().writesAttempted() < 0
                || slice.tunnelConstructionGroups().isEmpty()
                && applied.get().writesAttempted() > slice.writes().size()
                + CurrentChunkStructureTargetRegistry.INSTANCE.reopen(level, slice).clearanceCells().size()) {
            return result(Outcome.REJECTED_WRITER_ATTRIBUTION);
        }
        AuthorizedChunkWork authorized = AuthorizedChunkWork.authorize(binding.bundle(), slice);
        // Re-authorizing the slice must give the same root hash as the marker's chunk slice root.
        if (!authorized.sliceRootSha256().equals(marker.chunkSliceRootSha256())) {
            return result(Outcome.REJECTED_TARGET_BINDING);
        }
        int read = 0;
        for (ResolvedBlockWrite resolved : authorized.writes()) {
            Identifier id = Identifier.tryParse(resolved.material());
            Optional<Block> block = id == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(id);
            if (block.isEmpty()) {
                return new AuditResult(Outcome.REJECTED_TARGET_BINDING, read);
            }
            // The counter is incremented before the comparison, so on a mismatch targetsRead
            // includes the block that differed.
            read++;
            // Each target must hold exactly its block's default state; any other state of the same
            // block counts as a mismatch.
            if (!chunk.getBlockState(new BlockPos(resolved.write().x(), resolved.write().y(), resolved.write().z()))
                    .equals(block.get().defaultBlockState())) {
                return new AuditResult(Outcome.NATIVE_TARGET_MISMATCH, read);
            }
        }
        // Binding and liveness are checked again after the reads, so a change while reading gives
        // STALE_DURING_READBACK instead of a pass.
        if (!binding.requireCurrent(level) || !CurrentChunkWriteExecutor.liveCurrent(binding, level, chunk)) {
            return new AuditResult(Outcome.STALE_DURING_READBACK, read);
        }
        return new AuditResult(Outcome.EXACT_CURRENT_NATIVE_TARGETS, read);
    }

    private static AuditResult result(Outcome outcome) {
        return new AuditResult(outcome, 0);
    }
}
