/*
 * Records, per chunk, tunnel portal group and phase, which cells a stage will change and the state
 * roots each cell should hold before and after. It later compares the live chunk against that
 * record. A caller turns write patches into entries, builds an intent for a marker and group, and
 * stores it with prepare before writing. After a reload the caller rebuilds the intent with reopen
 * and classifies the chunk with the reconcile methods. The journal key joins the marker root,
 * group id and phase name, so each phase of each group has its own record and a journal stored for
 * another marker is never found.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The journal of a tunnel portal's stages in one chunk. Before a stage writes, its intent (each
 * cell with the roots of its expected and replacement states) is stored in the chunk; comparing the
 * chunk with the intent later tells whether the stage is complete, not begun, half done, or was
 * disturbed. The intent survives unloads and restarts with the chunk.
 */
final class TunnelPortalStageJournal {
    private TunnelPortalStageJournal() {
    }

    enum Phase {
        UNDERBUILD,
        SHELL,
        FINALIZE,
        SET_SEAL,
        EXCAVATE
    }

    enum Reconciliation {
        COMPLETE,
        NOT_STARTED,
        PARTIAL,
        CONFLICT
    }

    /**
     * Coordinates are passed to BlockPos as stored, and both roots come from stateRoot.
     */
    record Entry(int x, int y, int z, String expectedRoot, String replacementRoot) {
        Entry {
            Objects.requireNonNull(expectedRoot, "expectedRoot");
            Objects.requireNonNull(replacementRoot, "replacementRoot");
        }
    }

    record Intent(String markerRoot, String groupId, Phase phase, List<Entry> entries) {
        Intent {
            Objects.requireNonNull(markerRoot, "markerRoot");
            Objects.requireNonNull(groupId, "groupId");
            Objects.requireNonNull(phase, "phase");
            entries = List.copyOf(entries);
        }
    }

    static String stateRoot(BlockState state) {
        // Hashes the state's text form behind a fixed prefix and keeps the first 32 hex
        // characters, half of the full digest.
        return VerifiedRoadPlanBundle.sha256("state|" + state).substring(0, 32);
    }

    static Intent intent(DeferredCurrentChunkMarkerCodec.Marker marker, PreparedTunnelPortalConstructionGroup group,
                         Phase phase, List<Entry> entries) {
        return new Intent(markerRoot(marker), group.groupId(), phase, entries);
    }

    static boolean prepare(ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
                           PreparedChunkSlice slice, PreparedTunnelPortalConstructionGroup group, Intent intent) {
        // Refuses to write when the chunk belongs to another level or the intent was built for
        // another marker or group. Nothing is stored in that case.
        if (chunk.getLevel() != level || !intent.markerRoot().equals(markerRoot(marker))
                || !intent.groupId().equals(group.groupId())) {
            return false;
        }
        // Only the entries are written, because the marker root, group and phase are already in
        // the key.
        DeferredCurrentChunkPendingAttachment.writeJournal(chunk,
                key(marker, group.groupId(), intent.phase().name()), encode(intent.entries()));
        return true;
    }

    static Optional<Intent> reopen(ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
                                   PreparedChunkSlice slice, PreparedTunnelPortalConstructionGroup group, Phase phase) {
        if (chunk.getLevel() != level) {
            return Optional.empty();
        }
        // Rebuilds the intent from the current marker, group and phase plus the stored entries.
        // Returns empty when no journal exists under that key.
        return DeferredCurrentChunkPendingAttachment.journal(chunk, key(marker, group.groupId(), phase.name()))
                .map(text -> new Intent(markerRoot(marker), group.groupId(), phase, decode(text)));
    }

    static boolean matchesTargetPatches(Intent intent, List<CurrentChunkWriteTransaction.Patch> patches) {
        // Order matters: entries and patches are compared index by index, so the same cells in a
        // different order do not match.
        if (intent == null || intent.entries().size() != patches.size()) {
            return false;
        }
        for (int index = 0; index < patches.size(); index++) {
            Entry entry = intent.entries().get(index);
            CurrentChunkWriteTransaction.Patch patch = patches.get(index);
            if (entry.x() != patch.x() || entry.y() != patch.y() || entry.z() != patch.z()
                    || !entry.expectedRoot().equals(stateRoot((BlockState) patch.expected()))
                    || !entry.replacementRoot().equals(stateRoot((BlockState) patch.replacement()))) {
                return false;
            }
        }
        return true;
    }

    static Reconciliation reconcileCurrentChunk(LevelChunk chunk, Intent intent) {
        return reconcileEntries(chunk, intent.entries());
    }

    /**
     * The seal stage is complete while the seal stands, and stays complete once excavation has
     * taken over the bore (the seal is then gone by design).
     */
    static Reconciliation reconcileSealHistory(ServerLevel level, LevelChunk chunk,
                                               DeferredCurrentChunkMarkerCodec.Marker marker,
                                               PreparedChunkSlice slice, PreparedTunnelPortalConstructionGroup group) {
        // No seal journal means the seal stage never began.
        Intent seal = reopen(level, chunk, marker, slice, group, Phase.SET_SEAL).orElse(null);
        if (seal == null) {
            return Reconciliation.NOT_STARTED;
        }
        Reconciliation sealed = reconcileCurrentChunk(chunk, seal);
        if (sealed == Reconciliation.COMPLETE) {
            return sealed;
        }
        // Once the seal no longer stands, an excavation journal that reconciles to anything but
        // CONFLICT counts as the seal stage having completed. Without such a journal, the seal's
        // own result is returned.
        Intent excavation = reopen(level, chunk, marker, slice, group, Phase.EXCAVATE).orElse(null);
        if (excavation != null && reconcileCurrentChunk(chunk, excavation) != Reconciliation.CONFLICT) {
            return Reconciliation.COMPLETE;
        }
        return sealed;
    }

    /** An excavation intent whose every cell is air and stays air: nothing to write. */
    static boolean exactV9ForefieldAirNoWrite(PreparedChunkSlice slice, PreparedTunnelPortalConstructionGroup group,
                                             Intent intent) {
        // Only EXCAVATE intents with at least one entry qualify, so an empty intent is never
        // treated as a no-write stage.
        if (intent == null || intent.phase() != Phase.EXCAVATE || intent.entries().isEmpty()) {
            return false;
        }
        String air = stateRoot(Blocks.AIR.defaultBlockState());
        return intent.entries().stream().allMatch(entry ->
                air.equals(entry.expectedRoot()) && air.equals(entry.replacementRoot()));
    }

    static Reconciliation reconcileV9ForefieldNoWrite(LevelChunk chunk, PreparedChunkSlice slice,
                                                      PreparedTunnelPortalConstructionGroup group, Intent intent) {
        // Unlike reconcileEntries there is no pending state. Every cell must already show its
        // replacement or the result is CONFLICT, and no entries gives COMPLETE.
        for (Entry entry : intent.entries()) {
            if (!entry.replacementRoot().equals(stateRoot(chunk.getBlockState(
                    new BlockPos(entry.x(), entry.y(), entry.z()))))) {
                return Reconciliation.CONFLICT;
            }
        }
        return Reconciliation.COMPLETE;
    }

    /** The slice writes that FINALIZE lays: every write that is not part of a bridge bank. */
    static List<PreparedBlockWrite> remainingFinalWrites(PreparedChunkSlice slice) {
        // Together with bridgeBankFinalWrites, this splits the slice writes into two disjoint
        // lists, each kept in slice order.
        return slice.writes().stream().filter(write -> !write.bridgeBank()).toList();
    }

    static List<PreparedBlockWrite> bridgeBankFinalWrites(PreparedChunkSlice slice) {
        return slice.writes().stream().filter(PreparedBlockWrite::bridgeBank).toList();
    }

    // ------------------------------------------------------------------ shared with the bridge-bank journal

    static String markerRoot(DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Depends only on the marker's key, so the same marker always gives the same root.
        return VerifiedRoadPlanBundle.sha256(marker.key()).substring(0, 32);
    }

    static String key(DeferredCurrentChunkMarkerCodec.Marker marker, String groupId, String phase) {
        // Example: marker root R, group g1 and phase SHELL give "R/g1/SHELL".
        return markerRoot(marker) + "/" + groupId + "/" + phase;
    }

    static Reconciliation reconcileEntries(LevelChunk chunk, List<Entry> entries) {
        // A cell counts as done when it shows its replacement and as pending when it shows its
        // expected state. The first cell that shows neither returns CONFLICT at once, and a cell
        // whose two roots are equal counts as done.
        int done = 0;
        int pending = 0;
        for (Entry entry : entries) {
            String current = stateRoot(chunk.getBlockState(new BlockPos(entry.x(), entry.y(), entry.z())));
            if (current.equals(entry.replacementRoot())) {
                done++;
            } else if (current.equals(entry.expectedRoot())) {
                pending++;
            } else {
                return Reconciliation.CONFLICT;
            }
        }
        // Example: three cells with two done and one pending give PARTIAL, while none done and
        // three pending give NOT_STARTED. No pending cells gives COMPLETE, which is also the
        // result for an empty list.
        return pending == 0 ? Reconciliation.COMPLETE : done == 0 ? Reconciliation.NOT_STARTED : Reconciliation.PARTIAL;
    }

    static List<Entry> entries(List<CurrentChunkWriteTransaction.Patch> patches) {
        List<Entry> entries = new ArrayList<>(patches.size());
        for (CurrentChunkWriteTransaction.Patch patch : patches) {
            // Entries keep patch order, which matchesTargetPatches relies on.
            entries.add(new Entry(patch.x(), patch.y(), patch.z(), stateRoot((BlockState) patch.expected()),
                    stateRoot((BlockState) patch.replacement())));
        }
        return entries;
    }

    static String encode(List<Entry> entries) {
        StringBuilder text = new StringBuilder();
        for (Entry entry : entries) {
            // Each entry becomes "x,y,z,expected,replacement;", so (3, 64, -5, aa, bb) becomes
            // "3,64,-5,aa,bb;" and an empty list becomes the empty string. Roots must contain no
            // commas or semicolons, and hex roots never do.
            text.append(entry.x()).append(',').append(entry.y()).append(',').append(entry.z()).append(',')
                    .append(entry.expectedRoot()).append(',').append(entry.replacementRoot()).append(';');
        }
        return text.toString();
    }

    static List<Entry> decode(String text) {
        List<Entry> entries = new ArrayList<>();
        for (String line : text.split(";")) {
            // Empty pieces are skipped, so the empty string decodes to no entries.
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(",");
            // A piece with any field count other than five throws. Non-numeric coordinates throw
            // NumberFormatException from parseInt.
            if (parts.length != 5) {
                throw new IllegalStateException("MALFORMED_STAGE_JOURNAL");
            }
            entries.add(new Entry(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    parts[3], parts[4]));
        }
        return entries;
    }
}
