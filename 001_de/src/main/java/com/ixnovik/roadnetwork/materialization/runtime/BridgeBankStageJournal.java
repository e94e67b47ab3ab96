/*
 * Records and reads back the intended patches of one bridge-bank phase in a chunk, reusing the
 * tunnel journal's entry encoding, marker root, key and reconciliation. intent() turns the patches
 * about to be applied into entries. prepare() stores them in the chunk attachment before writing.
 * reopen() reads them back for the same marker, group and phase. Reconciliation then compares the
 * stored entries with the chunk's current blocks.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The journal of a bridge bank's phases in one chunk, kept like the tunnel journal: the intent of a
 * phase is stored before it writes and reconciled against the chunk afterwards.
 */
final class BridgeBankStageJournal {
    private BridgeBankStageJournal() {
    }

    /**
     * The constant names must equal those of the tunnel journal's reconciliation result, because
     * reconcileCurrentChunk maps between them by name.
     */
    enum Reconciliation {
        COMPLETE,
        NOT_STARTED,
        PARTIAL,
        CONFLICT
    }

    record Intent(String markerRoot, String groupId, BridgeBankStagePlan.Phase phase,
                  List<TunnelPortalStageJournal.Entry> entries) {
        Intent {
            Objects.requireNonNull(markerRoot, "markerRoot");
            Objects.requireNonNull(groupId, "groupId");
            Objects.requireNonNull(phase, "phase");
            entries = List.copyOf(entries);
        }
    }

    static Intent intent(DeferredCurrentChunkMarkerCodec.Marker marker, BridgeBankStagePlan.Group group,
                         BridgeBankStagePlan.Phase phase, List<CurrentChunkWriteTransaction.Patch> patches) {
        return new Intent(TunnelPortalStageJournal.markerRoot(marker), group.groupId(), phase,
                TunnelPortalStageJournal.entries(patches));
    }

    static boolean prepare(ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
                           PreparedChunkWorkPackage work, BridgeBankStagePlan.Group group, Intent intent) {
        // The intent is stored only if the chunk belongs to this level and the intent names the
        // same marker root and group; otherwise nothing is written and false is returned.
        if (chunk.getLevel() != level || !intent.markerRoot().equals(TunnelPortalStageJournal.markerRoot(marker))
                || !intent.groupId().equals(group.groupId())) {
            return false;
        }
        DeferredCurrentChunkPendingAttachment.writeJournal(chunk, key(marker, group, intent.phase()),
                TunnelPortalStageJournal.encode(intent.entries()));
        return true;
    }

    static Optional<Intent> reopen(ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
                                   PreparedChunkWorkPackage work, BridgeBankStagePlan.Group group,
                                   BridgeBankStagePlan.Phase phase) {
        if (chunk.getLevel() != level) {
            return Optional.empty();
        }
        // A reopened intent takes its marker root and group id from the current arguments, not
        // from storage; only the entries are decoded from the journal text.
        return DeferredCurrentChunkPendingAttachment.journal(chunk, key(marker, group, phase))
                .map(text -> new Intent(TunnelPortalStageJournal.markerRoot(marker), group.groupId(), phase,
                        TunnelPortalStageJournal.decode(text)));
    }

    static boolean matchesTargetPatches(Intent intent, List<CurrentChunkWriteTransaction.Patch> patches) {
        // Entry lists are compared in order, so the same patches in another order do not match; a
        // null intent never matches.
        return intent != null && intent.entries().equals(TunnelPortalStageJournal.entries(patches));
    }

    static Reconciliation reconcileCurrentChunk(LevelChunk chunk, Intent intent) {
        // valueOf throws if the tunnel result has a name that has no constant here.
        return Reconciliation.valueOf(TunnelPortalStageJournal.reconcileEntries(chunk, intent.entries()).name());
    }

    private static String key(DeferredCurrentChunkMarkerCodec.Marker marker, BridgeBankStagePlan.Group group,
                              BridgeBankStagePlan.Phase phase) {
        // The bank/ prefix keeps bank journal keys apart from keys built without it.
        return "bank/" + TunnelPortalStageJournal.key(marker, group.groupId(), phase.name());
    }
}
