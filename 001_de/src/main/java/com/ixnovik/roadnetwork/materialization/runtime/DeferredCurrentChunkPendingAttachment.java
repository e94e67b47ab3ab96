/*
 * Stores all road state of a chunk in one string-to-string map attached to the chunk. Fixed slot
 * names cover ordinary work, V4 work and admission, and a prefix marks journals. Each change
 * builds a new map and replaces the attachment as a whole. Work moves from pending to applied
 * after a confirmed write, and back from applied to pending after a rollback; every such move
 * first checks the level and the exact marker. The ordinary and V4 paths share private helpers
 * that differ only in the slot names they are given.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.mojang.serialization.Codec;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The road state a chunk carries in its saved data: the marker of pending work, the marker and
 * write count once the work is applied, the first-generation admission and the stage journals.
 * Separate slots hold the V4 first-connection marker. Chunks without road work save nothing.
 */
public final class DeferredCurrentChunkPendingAttachment {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, DtcRoadNetwork.MOD_ID);

    /**
     * These slot names are written into saved chunk data, so renaming one leaves values saved
     * earlier under the old name unread.
     */
    static final String PENDING = "pending";
    static final String APPLIED = "applied";
    static final String APPLIED_WRITES = "applied_writes";
    static final String V4_PENDING = "v4_pending";
    static final String V4_APPLIED = "v4_applied";
    static final String V4_APPLIED_WRITES = "v4_applied_writes";
    static final String ADMISSION = "admission";
    static final String JOURNAL_PREFIX = "journal/";

    /**
     * The codec stores the slots as a plain string map, so a slot that has been set stays in the
     * saved data until it is cleared with a null value.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ChunkRoadState>> ROAD_STATE =
            ATTACHMENTS.register("road_state", () -> AttachmentType.builder(ChunkRoadState::empty)
                    .serialize(ChunkRoadState.CODEC, state -> !state.entries().isEmpty())
                    .build());

    private DeferredCurrentChunkPendingAttachment() {
    }

    public static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
    }

    /** String slots of one chunk's road state; immutable, replaced as a whole on each change. */
    public record ChunkRoadState(Map<String, String> entries) {
        static final Codec<ChunkRoadState> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
                .xmap(ChunkRoadState::new, ChunkRoadState::entries);

        public ChunkRoadState {
            // Map.copyOf makes the state immutable and rejects null keys and values, which is why
            // with removes a slot for a null value instead of storing it.
            entries = Map.copyOf(entries);
        }

        static ChunkRoadState empty() {
            return new ChunkRoadState(Map.of());
        }

        String get(String key) {
            return entries.get(key);
        }

        ChunkRoadState with(String key, String value) {
            // The map is copied before it changes, so the receiver stays unchanged.
            Map<String, String> changed = new HashMap<>(entries);
            if (value == null) {
                changed.remove(key);
            } else {
                changed.put(key, value);
            }
            return new ChunkRoadState(changed);
        }
    }

    /**
     * MARKED_APPLIED_RECHECK means the slots were moved; the other two mean nothing changed.
     */
    enum RecheckOutcome {
        MARKED_APPLIED_RECHECK,
        NOT_PENDING_EXACT,
        WRONG_LEVEL
    }

    /**
     * Only RESTORED_PENDING changes the chunk; ALREADY_PENDING_EXACT means the chunk already holds
     * the state a restore would produce.
     */
    enum RollbackOutcome {
        RESTORED_PENDING,
        ALREADY_PENDING_EXACT,
        MARKER_CONFLICT,
        WRONG_LEVEL
    }

    /** What an applied chunk records: the marker it applied and how many blocks were written. */
    record AppliedEvidence(DeferredCurrentChunkMarkerCodec.Marker marker, int writesAttempted) {
    }

    static ChunkRoadState state(LevelChunk chunk) {
        return chunk.getData(ROAD_STATE.get());
    }

    private static void set(LevelChunk chunk, String key, String value) {
        // Every single-slot change reads the current state, derives a changed copy and stores it
        // back.
        chunk.setData(ROAD_STATE.get(), state(chunk).with(key, value));
    }

    // ------------------------------------------------------------------ ordinary road slices

    /** Records pending work for the slice; refused while the chunk holds another marker. */
    static boolean markPending(LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker) {
        return markPending(chunk, marker, PENDING, APPLIED);
    }

    static Optional<DeferredCurrentChunkMarkerCodec.Marker> readPendingExact(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedRoadPlanBundle.ArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Beyond the stored marker, the preflight must match this slice and the expected marker
        // must name this slice's root; any null input gives empty.
        if (chunk == null || chunk.getLevel() != level || preflight == null || !preflight.matchesSlice(slice)
                || marker == null || !marker.chunkSliceRootSha256().equals(slice.rootSha256())) {
            return Optional.empty();
        }
        return decodeExact(chunk, PENDING, marker);
    }

    static Optional<AppliedEvidence> readApplied(LevelChunk chunk) {
        return readApplied(chunk, APPLIED, APPLIED_WRITES);
    }

    static RecheckOutcome markAppliedRecheck(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedRoadPlanBundle.ArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            CurrentChunkWriteTransaction.Result result) {
        // A chunk from another level is refused before any slot is read.
        if (chunk.getLevel() != level) {
            return RecheckOutcome.WRONG_LEVEL;
        }
        // Promotion requires the stored pending marker to equal the given one, so a chunk that
        // never marked this work, or already applied it, reports NOT_PENDING_EXACT.
        if (readPendingExact(chunk, level, preflight, slice, marker).isEmpty()) {
            return RecheckOutcome.NOT_PENDING_EXACT;
        }
        moveToApplied(chunk, PENDING, APPLIED, APPLIED_WRITES, marker, result.writesAttempted());
        return RecheckOutcome.MARKED_APPLIED_RECHECK;
    }

    static RollbackOutcome restorePendingAfterTransactionRollback(
            LevelChunk chunk,
            ServerLevel level,
            VerifiedRoadPlanBundle.ArchivePreflight preflight,
            PreparedChunkSlice slice,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            CurrentChunkWriteTransaction.Result result) {
        return restore(chunk, level, marker, PENDING, APPLIED, APPLIED_WRITES);
    }

    // ------------------------------------------------------------------ V4 first connection

    static boolean markV4Pending(LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker) {
        return markPending(chunk, marker, V4_PENDING, V4_APPLIED);
    }

    static Optional<DeferredCurrentChunkMarkerCodec.Marker> readV4PendingExact(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Unlike the ordinary read, there is no preflight or slice check; only the level and exact
        // marker equality count.
        if (chunk == null || chunk.getLevel() != level || marker == null) {
            return Optional.empty();
        }
        return decodeExact(chunk, V4_PENDING, marker);
    }

    static Optional<AppliedEvidence> readV4Applied(LevelChunk chunk) {
        return readApplied(chunk, V4_APPLIED, V4_APPLIED_WRITES);
    }

    static RecheckOutcome markV4AppliedRecheck(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            CurrentChunkWriteTransaction.Result result) {
        if (chunk.getLevel() != level) {
            return RecheckOutcome.WRONG_LEVEL;
        }
        if (readV4PendingExact(chunk, level, marker).isEmpty()) {
            return RecheckOutcome.NOT_PENDING_EXACT;
        }
        moveToApplied(chunk, V4_PENDING, V4_APPLIED, V4_APPLIED_WRITES, marker, result.writesAttempted());
        return RecheckOutcome.MARKED_APPLIED_RECHECK;
    }

    static RollbackOutcome restoreV4PendingAfterTransactionRollback(
            LevelChunk chunk,
            ServerLevel level,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            CurrentChunkWriteTransaction.Result result) {
        return restore(chunk, level, marker, V4_PENDING, V4_APPLIED, V4_APPLIED_WRITES);
    }

    // ------------------------------------------------------------------ admission and journals

    static void recordAdmission(LevelChunk chunk, String manifestRootSha256) {
        set(chunk, ADMISSION, manifestRootSha256);
    }

    /**
     * Stays empty until recordAdmission has stored a manifest root.
     */
    static Optional<String> admission(LevelChunk chunk) {
        return Optional.ofNullable(state(chunk).get(ADMISSION));
    }

    static Optional<String> journal(LevelChunk chunk, String key) {
        // Journal keys are prefixed, so no journal key can overwrite one of the fixed slots, none
        // of which starts with journal/.
        return Optional.ofNullable(state(chunk).get(JOURNAL_PREFIX + key));
    }

    /**
     * Passing null text removes the journal entry, because with drops null values.
     */
    static void writeJournal(LevelChunk chunk, String key, String text) {
        set(chunk, JOURNAL_PREFIX + key, text);
    }

    /** Records pending work under pendingKey; refused while the chunk holds another marker. */
    private static boolean markPending(LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
                                       String pendingKey, String appliedKey) {
        ChunkRoadState state = state(chunk);
        String encoded = DeferredCurrentChunkMarkerCodec.encode(marker);
        // Refused when any applied marker exists or a different pending marker is stored; storing
        // the same pending marker again returns true and rewrites the same text.
        if (state.get(appliedKey) != null || state.get(pendingKey) != null && !encoded.equals(state.get(pendingKey))) {
            return false;
        }
        set(chunk, pendingKey, encoded);
        return true;
    }

    private static Optional<DeferredCurrentChunkMarkerCodec.Marker> decodeExact(
            LevelChunk chunk, String pendingKey, DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Returns the stored marker only when it decodes and equals the given one in every field;
        // malformed text gives empty.
        return DeferredCurrentChunkMarkerCodec.decode(state(chunk).get(pendingKey)).filter(marker::equals);
    }

    private static Optional<AppliedEvidence> readApplied(LevelChunk chunk, String appliedKey, String writesKey) {
        ChunkRoadState state = state(chunk);
        // A missing or malformed write count reads as 0, and the marker is still returned.
        return DeferredCurrentChunkMarkerCodec.decode(state.get(appliedKey))
                .map(marker -> new AppliedEvidence(marker, parseWrites(state.get(writesKey))));
    }

    private static void moveToApplied(LevelChunk chunk, String pendingKey, String appliedKey, String writesKey,
                                      DeferredCurrentChunkMarkerCodec.Marker marker, int writes) {
        String encoded = DeferredCurrentChunkMarkerCodec.encode(marker);
        // One setData covers all three slots, so the chunk never holds the marker as both pending
        // and applied, or as neither.
        chunk.setData(ROAD_STATE.get(), state(chunk)
                .with(pendingKey, null)
                .with(appliedKey, encoded)
                .with(writesKey, Integer.toString(writes)));
    }

    private static RollbackOutcome restore(LevelChunk chunk, ServerLevel level,
                                           DeferredCurrentChunkMarkerCodec.Marker marker,
                                           String pendingKey, String appliedKey, String writesKey) {
        if (chunk.getLevel() != level) {
            return RollbackOutcome.WRONG_LEVEL;
        }
        ChunkRoadState state = state(chunk);
        String encoded = DeferredCurrentChunkMarkerCodec.encode(marker);
        // When the marker is already pending and there is no applied marker, the restore has
        // nothing to do.
        if (encoded.equals(state.get(pendingKey)) && state.get(appliedKey) == null) {
            return RollbackOutcome.ALREADY_PENDING_EXACT;
        }
        // Any other applied marker, or no applied marker without this exact pending one, is a
        // conflict and nothing changes.
        if (!encoded.equals(state.get(appliedKey))) {
            return RollbackOutcome.MARKER_CONFLICT;
        }
        // Clears the applied marker and its count and writes the pending marker in one
        // replacement; any old pending value is overwritten.
        chunk.setData(ROAD_STATE.get(), state
                .with(appliedKey, null)
                .with(writesKey, null)
                .with(pendingKey, encoded));
        return RollbackOutcome.RESTORED_PENDING;
    }

    private static int parseWrites(String text) {
        try {
            // Missing or non-numeric counts read as 0, so a damaged write count never fails a
            // read.
            return text == null ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException malformed) {
            return 0;
        }
    }
}
