/*
 * Checks that a prepared chunk's road work asks for nothing beyond the chunk's reopened demand
 * before anything is written. The basic check confirms that demand and demand slice exist, that
 * both carry the work slice's root hash, and that the evidence is revalidated for the same chunk.
 * It then confirms that every write position is demanded and every cleared cell is a demanded
 * clearance. The staged variants run that check first and return its failure unchanged. They then
 * add tunnel-cell containment and material resolution, or bridge-bank claim membership. Every
 * method returns the first failure it finds, and NONE only when all checks pass.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Checks that every cell the work would change serves the chunk's demand: each write is demanded,
 * each cleared cell is a demanded clearance, and staged cells lie in the chunk with a material that
 * resolves to exactly one state.
 */
final class NativeCurrentChunkPurposeGate {
    private NativeCurrentChunkPurposeGate() {
    }

    /**
     * Result of a check: NONE means every check passed, and each other value names the first check
     * that failed. Later checks are then not run.
     */
    enum Failure {
        NONE,
        MISSING_DEMAND,
        DEMAND_SLICE_MISMATCH,
        EVIDENCE_OUT_OF_SCOPE,
        UNDEMANDED_WRITE,
        UNDEMANDED_CLEARANCE,
        STAGED_CELL_OUTSIDE_CHUNK,
        UNRESOLVED_MATERIAL
    }

    static Failure verify(RoadRuntimePlanBinding.Binding binding,
                          PreparedChunkWorkPackage work,
                          BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice,
                          ReopenedNativeCurrentChunkDemand nativeDemand,
                          ScopedVerifiedNativeChunkEvidence nativeEvidence,
                          Set<BlockPos> clearedCells) {
        // Both demand views are needed: the slice supplies the demanded write cells, and the
        // reopened demand supplies the allowed clearance cells.
        if (nativeDemand == null || demandSlice == null) {
            return Failure.MISSING_DEMAND;
        }
        // Both demand views must name the work's slice root hash, and the demand slice must also
        // name the same chunk. This means demand computed for another plan revision or chunk
        // cannot authorize this work.
        if (!demandSlice.sliceRootSha256().equals(work.slice().rootSha256())
                || !demandSlice.chunk().equals(work.slice().chunk())
                || !nativeDemand.sliceRootSha256().equals(work.slice().rootSha256())) {
            return Failure.DEMAND_SLICE_MISMATCH;
        }
        // The evidence must have passed its use-time revalidation and must cover the work's own
        // chunk. Evidence from a neighbouring chunk is rejected even if it is otherwise valid.
        if (nativeEvidence == null || !nativeEvidence.useTimeRevalidated()
                || !nativeEvidence.chunk().equals(work.slice().chunk())) {
            return Failure.EVIDENCE_OUT_OF_SCOPE;
        }
        // Only the position of each write is compared with the demanded cells; its material is not
        // checked here.
        for (PreparedBlockWrite write : work.slice().writes()) {
            if (!demandSlice.demandedCells().contains(new BlockPos(write.x(), write.y(), write.z()))) {
                return Failure.UNDEMANDED_WRITE;
            }
        }
        // An empty cleared set passes this loop, so work that clears nothing needs no clearance
        // demand.
        for (BlockPos cleared : clearedCells) {
            if (!nativeDemand.clearanceCells().contains(cleared)) {
                return Failure.UNDEMANDED_CLEARANCE;
            }
        }
        return Failure.NONE;
    }

    /** The ordinary checks, then every tunnel cell must lie in the chunk and resolve. */
    static Failure verifyStaged(RoadRuntimePlanBinding.Binding binding,
                                PreparedChunkWorkPackage work,
                                BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice,
                                ReopenedNativeCurrentChunkDemand nativeDemand,
                                ScopedVerifiedNativeChunkEvidence nativeEvidence,
                                ServerLevel level,
                                LevelChunk chunk,
                                DeferredCurrentChunkMarkerCodec.Marker marker,
                                AuthorizedChunkWork authorizedWork,
                                NativeEvidenceExactRuntimeStateResolver resolver,
                                List<BridgeBankStagePlan.Group> bridgeBankGroups,
                                Set<BlockPos> clearedCells) {
        Failure ordinary = verify(binding, work, demandSlice, nativeDemand, nativeEvidence, clearedCells);
        if (ordinary != Failure.NONE) {
            return ordinary;
        }
        // Each local tunnel cell is checked by its x and z against the slice's chunk; y is not
        // part of this test.
        for (PreparedTunnelPortalConstructionGroup group : work.slice().tunnelConstructionGroups()) {
            for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                if (!work.slice().chunk().containsBlock(cell.x(), cell.z())) {
                    return Failure.STAGED_CELL_OUTSIDE_CHUNK;
                }
                // The resolver returns an empty list for an unknown or malformed id, or once the
                // evidence is inactive, so any of those counts as unresolved. Anything other than
                // exactly one state fails.
                if (resolver.replacement(cell.material()).size() != 1) {
                    return Failure.UNRESOLVED_MATERIAL;
                }
            }
        }
        return Failure.NONE;
    }

    /** The ordinary checks, then every bridge-bank claim must be a bridge-bank write of the slice. */
    static Failure verifyBridgeBankStaged(RoadRuntimePlanBinding.Binding binding,
                                          PreparedChunkWorkPackage work,
                                          BoundNativeDemandSliceResolver.ExactDemandSlice demandSlice,
                                          ReopenedNativeCurrentChunkDemand nativeDemand,
                                          ScopedVerifiedNativeChunkEvidence nativeEvidence,
                                          ServerLevel level,
                                          LevelChunk chunk,
                                          DeferredCurrentChunkMarkerCodec.Marker marker,
                                          AuthorizedChunkWork authorizedWork,
                                          NativeEvidenceExactRuntimeStateResolver resolver,
                                          List<BridgeBankStagePlan.Group> bridgeBankGroups,
                                          Set<BlockPos> clearedCells) {
        Failure ordinary = verify(binding, work, demandSlice, nativeDemand, nativeEvidence, clearedCells);
        if (ordinary != Failure.NONE) {
            return ordinary;
        }
        // An empty group list passes, so the result then equals the basic check.
        for (BridgeBankStagePlan.Group group : bridgeBankGroups) {
            for (BridgeBankStagePlan.Claim claim : group.localClaims()) {
                // A claim passes only if its write is flagged as bridge bank and equals one of the
                // slice's writes. A claim that is not one of the slice's own writes is reported as
                // an undemanded write.
                if (!claim.write().bridgeBank() || !work.slice().writes().contains(claim.write())) {
                    return Failure.UNDEMANDED_WRITE;
                }
            }
        }
        return Failure.NONE;
    }
}
