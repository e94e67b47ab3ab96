/*
 * Converts planned block work for one chunk into write-transaction patches, one per cell. Each
 * patch holds the dimension, the coordinates, the write phase, the state the chunk port reads
 * there now as the expected state, and the replacement state. Ordinary and bridge-bank writes are
 * drawn only from the authorized write list, and their material must resolve to exactly one state.
 * Tunnel seal and bore-clearing cells use fixed blocks instead. Every entry point returns a fresh
 * list, and it throws an IllegalStateException instead of returning a partial list when a cell is
 * unauthorized or a material is not exact.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns authorized writes and tunnel cells into transaction patches: the expected state is what
 * the chunk holds now, the replacement is the one state the material resolves to. A material that
 * does not resolve to exactly one state throws, which rejects the step.
 */
final class AuthorizedCurrentChunkPatchAdapter {
    private AuthorizedCurrentChunkPatchAdapter() {
    }

    /**
     * Wraps one candidate state from the resolver; exact() accepts a material only when the
     * resolver yields exactly one of these.
     */
    record ExactState(BlockState state) {
        ExactState {
            Objects.requireNonNull(state, "state");
        }
    }

    /** Every write of an ordinary slice, in plan order. */
    static List<CurrentChunkWriteTransaction.Patch> adapt(AuthorizedChunkWork authorizedWork,
                                                         PreparedChunkSlice slice,
                                                         NativeCurrentChunkWritePort port,
                                                         NativeEvidenceExactRuntimeStateResolver resolver) {
        return writes(authorizedWork, slice, slice.writes(), port, resolver);
    }

    /** One bridge-bank phase of one group; REMAINDER takes the writes no group claims. */
    static List<CurrentChunkWriteTransaction.Patch> adaptBridgeBankStage(
            AuthorizedChunkWork authorizedWork,
            PreparedChunkSlice slice,
            List<BridgeBankStagePlan.Group> groups,
            BridgeBankStagePlan.Group group,
            BridgeBankStagePlan.Phase phase,
            NativeCurrentChunkWritePort port,
            NativeEvidenceExactRuntimeStateResolver resolver,
            BridgeBankStageJournal.Intent persisted) {
        List<PreparedBlockWrite> selected = new ArrayList<>();
        // REMAINDER ignores the passed group and phase. It collects every write claimed by any
        // group in any phase and keeps the slice's writes outside that set, in slice order. For
        // example, a slice with writes A, B and C, where one group claims B, yields A and C.
        if (phase == BridgeBankStagePlan.Phase.REMAINDER) {
            Set<PreparedBlockWrite> claimed = new HashSet<>();
            for (BridgeBankStagePlan.Group each : groups) {
                for (BridgeBankStagePlan.Claim claim : each.localClaims()) {
                    claimed.add(claim.write());
                }
            }
            for (PreparedBlockWrite write : slice.writes()) {
                if (!claimed.contains(write)) {
                    selected.add(write);
                }
            }
        } else {
            // Any other phase takes only the given group's claims for that phase, in claim order.
            for (BridgeBankStagePlan.Claim claim : group.claims(phase)) {
                selected.add(claim.write());
            }
        }
        // Selection only names writes; writes() still requires each one to be authorized, and it
        // resolves each write's material.
        return writes(authorizedWork, slice, selected, port, resolver);
    }

    /** The slice's own final writes once the tunnel body stands. */
    static List<CurrentChunkWriteTransaction.Patch> adaptTunnelFinalize(
            AuthorizedChunkWork authorizedWork,
            PreparedChunkSlice slice,
            NativeCurrentChunkWritePort port,
            NativeEvidenceExactRuntimeStateResolver resolver,
            TunnelPortalStageJournal.Intent persisted) {
        // The tunnel journal decides which writes remain; they then pass the same authorization
        // check as ordinary writes.
        return writes(authorizedWork, slice, TunnelPortalStageJournal.remainingFinalWrites(slice), port, resolver);
    }

    /** Fills the group's bore with the temporary seal. */
    static List<CurrentChunkWriteTransaction.Patch> adaptTunnelSeal(
            AuthorizedChunkWork authorizedWork,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            NativeCurrentChunkWritePort port,
            NativeEvidenceExactRuntimeStateResolver resolver,
            TunnelPortalStageJournal.Intent persisted) {
        List<CurrentChunkWriteTransaction.Patch> patches = new ArrayList<>();
        // Seal cells bypass the material resolver. Each bore cell gets the seal block's default
        // state, tagged with SUPPORT, the phase used for filling.
        for (PreparedTunnelPortalConstructionGroup.Cell cell : TunnelStationTemporarySeal.bore(slice, group)) {
            patches.add(patch(slice, cell.x(), cell.y(), cell.z(), WritePhase.SUPPORT, port,
                    TunnelStationTemporarySeal.SEAL.defaultBlockState()));
        }
        return patches;
    }

    /**
     * UNDERBUILD and SHELL write their stage's cells. EXCAVATE opens the bore (only after a seal was
     * journaled) and writes the natural closure of the portal face.
     */
    static List<CurrentChunkWriteTransaction.Patch> adaptTunnelStage(
            AuthorizedChunkWork authorizedWork,
            PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group,
            NativeCurrentChunkWritePort port,
            NativeEvidenceExactRuntimeStateResolver resolver,
            TunnelPortalStageJournal.Phase phase,
            TunnelPortalStageJournal.Intent persisted,
            TunnelPortalStageJournal.Intent sealIntent) {
        List<CurrentChunkWriteTransaction.Patch> patches = new ArrayList<>();
        switch (phase) {
            case UNDERBUILD, SHELL -> {
                // The journal phase maps to the cell stage of the same name. Only cells of that
                // stage are written, each with its material resolved exactly.
                PreparedTunnelPortalConstructionGroup.Stage stage = phase == TunnelPortalStageJournal.Phase.UNDERBUILD
                        ? PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD
                        : PreparedTunnelPortalConstructionGroup.Stage.SHELL;
                for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                    if (cell.stage() == stage) {
                        patches.add(patch(slice, cell.x(), cell.y(), cell.z(), WritePhase.SUPPORT, port,
                                exact(resolver, cell.material())));
                    }
                }
            }
            case EXCAVATE -> {
                List<PreparedTunnelPortalConstructionGroup.Cell> bore = TunnelStationTemporarySeal.bore(slice, group);
                // Clearing a non-empty bore requires the seal stage's journaled intent; without it
                // the step throws rather than opening the bore. An empty bore needs no seal.
                if (!bore.isEmpty() && sealIntent == null) {
                    throw new IllegalStateException("TUNNEL_EXCAVATE_WITHOUT_SEAL");
                }
                // Bore cells are cleared to air first and natural-closure cells are written after
                // them, both as EXCAVATE; the patch list keeps that order.
                for (PreparedTunnelPortalConstructionGroup.Cell cell : bore) {
                    patches.add(patch(slice, cell.x(), cell.y(), cell.z(), WritePhase.EXCAVATE, port,
                            Blocks.AIR.defaultBlockState()));
                }
                for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                    if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE) {
                        patches.add(patch(slice, cell.x(), cell.y(), cell.z(), WritePhase.EXCAVATE, port,
                                exact(resolver, cell.material())));
                    }
                }
            }
            // Any phase other than UNDERBUILD, SHELL and EXCAVATE is rejected here.
            default -> throw new IllegalArgumentException("TUNNEL_PHASE_HAS_OWN_ADAPTER:" + phase);
        }
        return patches;
    }

    private static List<CurrentChunkWriteTransaction.Patch> writes(AuthorizedChunkWork authorizedWork,
                                                                  PreparedChunkSlice slice,
                                                                  List<PreparedBlockWrite> selected,
                                                                  NativeCurrentChunkWritePort port,
                                                                  NativeEvidenceExactRuntimeStateResolver resolver) {
        // The set gives constant-time lookup and collapses duplicate selections, so the count
        // check below compares against distinct writes.
        Set<PreparedBlockWrite> wanted = new HashSet<>(selected);
        List<CurrentChunkWriteTransaction.Patch> patches = new ArrayList<>(selected.size());
        // Patches follow the order of the authorized write list, not the order of selected, and
        // each write's material comes from its authorized resolution.
        for (ResolvedBlockWrite resolved : authorizedWork.writes()) {
            PreparedBlockWrite write = resolved.write();
            if (wanted.contains(write)) {
                patches.add(patch(slice, write.x(), write.y(), write.z(), write.phase(), port,
                        exact(resolver, resolved.material())));
            }
        }
        // A selected write that is missing from the authorized list leaves the count short and
        // aborts the whole stage. For example, three selected writes of which two are authorized
        // give 2 != 3 and throw.
        if (patches.size() != wanted.size()) {
            throw new IllegalStateException("UNAUTHORIZED_WRITE_IN_STAGE");
        }
        return patches;
    }

    private static BlockState exact(NativeEvidenceExactRuntimeStateResolver resolver, String material) {
        List<ExactState> states = resolver.replacement(material);
        // Zero states and several states both fail, because a material must name one exact
        // replacement.
        if (states.size() != 1) {
            throw new IllegalStateException("MATERIAL_NOT_EXACT:" + material);
        }
        return states.getFirst().state();
    }

    private static CurrentChunkWriteTransaction.Patch patch(PreparedChunkSlice slice, int x, int y, int z,
                                                           WritePhase phase, NativeCurrentChunkWritePort port,
                                                           BlockState replacement) {
        // The expected state is read from the port at the moment the patch is built, so it records
        // what the cell holds before this stage writes.
        return new CurrentChunkWriteTransaction.Patch(slice.dimension(), x, y, z, phase, port.read(x, y, z),
                replacement);
    }
}
