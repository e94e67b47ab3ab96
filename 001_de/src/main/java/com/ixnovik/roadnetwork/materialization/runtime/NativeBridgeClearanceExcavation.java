/*
 * Builds the excavation patches that turn non-air clearance cells into air. derive and
 * deriveStaged compute a Plan from the demand's clearance cells, reading current states through
 * the chunk evidence and skipping cells that a write will fill. stagedPatches then rebuilds the
 * patches against states read through the write port, taking cells from a persisted journal or
 * from the plan. Each patch expects the state seen when it was made, so the write transaction
 * refuses it if the cell has changed since.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.ScopedVerifiedNativeChunkEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Clears the demanded clearance above road and bridge decks: every clearance cell that no write
 * targets and that is not air yet becomes air. Cells are handled bottom-up in a fixed order.
 */
final class NativeBridgeClearanceExcavation {
    /**
     * Sorted by y, then z, then x; for instance (5,64,2) comes before (1,65,0) because its y is
     * lower.
     */
    private static final Comparator<BlockPos> ORDER = Comparator.<BlockPos>comparingInt(pos -> pos.getY())
            .thenComparingInt(pos -> pos.getZ()).thenComparingInt(pos -> pos.getX());

    private NativeBridgeClearanceExcavation() {
    }

    /**
     * Both collections are copied as immutable; clearedCells lists exactly the cells that have a
     * patch, in ORDER.
     */
    record Plan(List<CurrentChunkWriteTransaction.Patch> patches, Set<BlockPos> clearedCells) {
        Plan {
            patches = List.copyOf(patches);
            clearedCells = Set.copyOf(clearedCells);
        }
    }

    static Plan derive(ReopenedNativeCurrentChunkDemand nativeDemand,
                       ScopedVerifiedNativeChunkEvidence nativeEvidence,
                       CurrentChunkOwnershipEvidenceGate.Result ownership,
                       PreparedChunkWorkPackage work,
                       AuthorizedChunkWork authorizedWork,
                       List<CurrentChunkWriteTransaction.Patch> ordinaryPatches) {
        // Cells of the ordinary patches are excluded in addition to the slice writes, so no cell
        // is both excavated and written in the same batch.
        Set<BlockPos> written = new HashSet<>();
        for (CurrentChunkWriteTransaction.Patch patch : ordinaryPatches) {
            written.add(new BlockPos(patch.x(), patch.y(), patch.z()));
        }
        return plan(nativeDemand, nativeEvidence, work, written);
    }

    /** For staged slices: the ordinary writes come later, so only the slice's write cells are excluded. */
    static Plan deriveStaged(ReopenedNativeCurrentChunkDemand nativeDemand,
                             ScopedVerifiedNativeChunkEvidence nativeEvidence,
                             CurrentChunkOwnershipEvidenceGate.Result ownership,
                             PreparedChunkWorkPackage work,
                             AuthorizedChunkWork authorizedWork) {
        return plan(nativeDemand, nativeEvidence, work, Set.of());
    }

    /**
     * The clearance patches as the chunk is now: a resumed journal keeps its own cells, a new stage
     * takes the plan's cells; cells already air are written as air again, which changes nothing.
     */
    static List<CurrentChunkWriteTransaction.Patch> stagedPatches(
            Plan plan,
            BridgeBankStageJournal.Intent persisted,
            ReopenedNativeCurrentChunkDemand nativeDemand,
            ScopedVerifiedNativeChunkEvidence nativeEvidence,
            CurrentChunkOwnershipEvidenceGate.Result ownership,
            PreparedChunkWorkPackage work,
            AuthorizedChunkWork authorizedWork,
            NativeCurrentChunkWritePort port) {
        List<BlockPos> cells = new ArrayList<>();
        // A persisted journal takes precedence over the plan, so a resumed stage reuses exactly
        // the cells recorded when it started, in their recorded order.
        if (persisted != null) {
            for (TunnelPortalStageJournal.Entry entry : persisted.entries()) {
                cells.add(new BlockPos(entry.x(), entry.y(), entry.z()));
            }
        } else {
            for (CurrentChunkWriteTransaction.Patch patch : plan.patches()) {
                cells.add(new BlockPos(patch.x(), patch.y(), patch.z()));
            }
        }
        List<CurrentChunkWriteTransaction.Patch> patches = new ArrayList<>(cells.size());
        for (BlockPos cell : cells) {
            // The expected state is read from the port right now, so these patches match the chunk
            // as it is at this call, not as it was when the plan was made.
            patches.add(new CurrentChunkWriteTransaction.Patch(work.slice().dimension(), cell.getX(), cell.getY(),
                    cell.getZ(), WritePhase.EXCAVATE, port.read(cell.getX(), cell.getY(), cell.getZ()),
                    Blocks.AIR.defaultBlockState()));
        }
        return patches;
    }

    private static Plan plan(ReopenedNativeCurrentChunkDemand nativeDemand,
                             ScopedVerifiedNativeChunkEvidence nativeEvidence,
                             PreparedChunkWorkPackage work,
                             Set<BlockPos> alsoWritten) {
        // Without a native demand there is no clearance, so the plan is empty.
        if (nativeDemand == null) {
            return new Plan(List.of(), Set.of());
        }
        // The set is copied because the caller may pass an immutable one, such as Set.of() from
        // deriveStaged.
        Set<BlockPos> written = new HashSet<>(alsoWritten);
        for (PreparedBlockWrite write : work.slice().writes()) {
            written.add(new BlockPos(write.x(), write.y(), write.z()));
        }
        List<BlockPos> ordered = new ArrayList<>(nativeDemand.clearanceCells());
        ordered.sort(ORDER);
        List<CurrentChunkWriteTransaction.Patch> patches = new ArrayList<>();
        Set<BlockPos> cleared = new LinkedHashSet<>();
        for (BlockPos cell : ordered) {
            // A cell that some write targets is left to that write.
            if (written.contains(cell)) {
                continue;
            }
            BlockState current = nativeEvidence.state(cell);
            // Cells that are already air need no patch and are not reported as cleared.
            if (current.isAir()) {
                continue;
            }
            // The expected state is the one just read from the evidence, so the transaction
            // refuses the patch if the cell has changed before the write.
            patches.add(new CurrentChunkWriteTransaction.Patch(work.slice().dimension(), cell.getX(), cell.getY(),
                    cell.getZ(), WritePhase.EXCAVATE, current, Blocks.AIR.defaultBlockState()));
            cleared.add(cell);
        }
        return new Plan(patches, cleared);
    }
}
