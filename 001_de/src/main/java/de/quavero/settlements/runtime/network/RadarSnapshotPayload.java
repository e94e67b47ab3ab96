/*
 * Serializes the radar view sent to the client as one flat record: the trade hub target with
 * dimension and block coordinates, mission presence with id, type, tier, phase and objective
 * counters, the primary target, and a bounded list of completed missions. write and read walk the
 * components in the same fixed order with the same string caps, so any change to one must be
 * mirrored in the other. Compact constructors normalize nulls and sizes before any encode.
 */
package de.quavero.settlements.runtime.network;

import de.quavero.settlements.runtime.DtcSettlements;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Prenosne data radaru: trade hub, aktivna misia, primarny ciel a historia dokoncenych misii. */
public record RadarSnapshotPayload(
        long revision,
        String traderTargetKey,
        String traderName,
        String traderSymbol,
        int traderTier,
        String traderDimension,
        int traderX,
        int traderY,
        int traderZ,
        boolean missionPresent,
        String missionId,
        String missionType,
        int missionTier,
        String missionPhase,
        int objectiveMask,
        int areaState,
        int areaSeconds,
        int objectiveTargetKind,
        String primaryTargetKey,
        String primaryName,
        String primarySymbol,
        int primaryTier,
        String primaryDimension,
        int primaryX,
        int primaryY,
        int primaryZ,
        List<CompletedMissionView> completedMissions
) implements CustomPacketPayload {
    /**
     * Bound enforced twice: the constructor truncates to it and readCompletedMissions rejects
     * larger counts, so a list written by write never exceeds what read accepts.
     */
    public static final int MAX_COMPLETED_HISTORY = 16;

    public static final Type<RadarSnapshotPayload> TYPE =
            new Type<>(DtcSettlements.id("radar_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RadarSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(RadarSnapshotPayload::write, RadarSnapshotPayload::read);

    /**
     * A null missionId becomes an empty string. The history keeps only its first entries, e.g. 20
     * completed missions become entries 0 to 15, and is copied into an immutable list, so later
     * edits to the caller's list do not reach the payload.
     */
    public RadarSnapshotPayload {
        missionId = Objects.requireNonNullElse(missionId, "");
        completedMissions = completedMissions == null
                ? List.of()
                : List.copyOf(completedMissions.subList(0, Math.min(MAX_COMPLETED_HISTORY, completedMissions.size())));
    }

    private static RadarSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so each read lines up with the matching
        // write, and every readUtf cap equals the one used in write.
        return new RadarSnapshotPayload(
                buffer.readVarLong(),
                buffer.readUtf(256),
                buffer.readUtf(256),
                buffer.readUtf(48),
                buffer.readVarInt(),
                buffer.readUtf(256),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readUtf(256),
                buffer.readUtf(48),
                buffer.readVarInt(),
                buffer.readUtf(48),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(256),
                buffer.readUtf(256),
                buffer.readUtf(48),
                buffer.readVarInt(),
                buffer.readUtf(256),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                readCompletedMissions(buffer)
        );
    }

    /**
     * Coordinates use fixed four-byte ints while revision, tiers and counters use varints;
     * writeUtf rejects a string longer than its cap, so a name over 256 or a symbol over 48
     * characters fails the encode.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(revision);
        buffer.writeUtf(traderTargetKey, 256);
        buffer.writeUtf(traderName, 256);
        buffer.writeUtf(traderSymbol, 48);
        buffer.writeVarInt(traderTier);
        buffer.writeUtf(traderDimension, 256);
        buffer.writeInt(traderX);
        buffer.writeInt(traderY);
        buffer.writeInt(traderZ);
        buffer.writeBoolean(missionPresent);
        buffer.writeUtf(missionId, 256);
        buffer.writeUtf(missionType, 48);
        buffer.writeVarInt(missionTier);
        buffer.writeUtf(missionPhase, 48);
        buffer.writeVarInt(objectiveMask);
        buffer.writeVarInt(areaState);
        buffer.writeVarInt(areaSeconds);
        buffer.writeVarInt(objectiveTargetKind);
        buffer.writeUtf(primaryTargetKey, 256);
        buffer.writeUtf(primaryName, 256);
        buffer.writeUtf(primarySymbol, 48);
        buffer.writeVarInt(primaryTier);
        buffer.writeUtf(primaryDimension, 256);
        buffer.writeInt(primaryX);
        buffer.writeInt(primaryY);
        buffer.writeInt(primaryZ);
        // The count goes first so readCompletedMissions knows how many entries follow; after the
        // constructor's truncation it is at most 16.
        buffer.writeVarInt(completedMissions.size());
        completedMissions.forEach(value -> value.write(buffer));
    }

    /**
     * Checks the count before allocating, so a negative or oversized value fails with
     * IllegalArgumentException before any list is built; entries are then decoded in order and
     * returned immutable.
     */
    private static List<CompletedMissionView> readCompletedMissions(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_COMPLETED_HISTORY) {
            throw new IllegalArgumentException("invalid completed mission history size: " + count);
        }
        List<CompletedMissionView> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) result.add(CompletedMissionView.read(buffer));
        return List.copyOf(result);
    }

    @Override
    public Type<RadarSnapshotPayload> type() {
        return TYPE;
    }

    /** Kompaktny zaznam dokoncenej misie. */
    public record CompletedMissionView(String id, String type, int tier, String poiName) {
        /**
         * Normalizes on both construction and decode: null strings become defaults and tier is
         * clamped to 0..6, e.g. 9 becomes 6 and -2 becomes 0.
         */
        public CompletedMissionView {
            id = Objects.requireNonNullElse(id, "");
            type = Objects.requireNonNullElse(type, "UNKNOWN");
            tier = Math.max(0, Math.min(6, tier));
            poiName = Objects.requireNonNullElse(poiName, "");
        }

        private static CompletedMissionView read(RegistryFriendlyByteBuf buffer) {
            return new CompletedMissionView(
                    buffer.readUtf(64),
                    buffer.readUtf(48),
                    buffer.readVarInt(),
                    buffer.readUtf(256)
            );
        }

        /**
         * Order and caps must match read above; the id cap of 64 is tighter than the 256 used for
         * the parent's missionId.
         */
        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(id, 64);
            buffer.writeUtf(type, 48);
            buffer.writeVarInt(tier);
            buffer.writeUtf(poiName, 256);
        }
    }
}
