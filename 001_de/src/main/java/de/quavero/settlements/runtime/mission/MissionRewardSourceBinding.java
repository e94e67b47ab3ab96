/*
 * Derives and checks the link between a mission reward receipt and the saved mission it came from,
 * using SHA-256 digests over a fixed binary encoding of mission fields. newMission binds a freshly
 * accepted mission at revision 1 to its accept digest. preEnrollment binds an existing mission at
 * its current revision to a digest that wraps the accept digest together with that revision.
 * matches later recomputes whichever digest applies against the current mission.
 * noUnresolvedMission reports whether the mission and its lifecycle record are both absent or both
 * end abandoned.
 */
package de.quavero.settlements.runtime.mission;

import de.morau.dtccore.api.mission.MissionRewardLimits;
import de.morau.dtccore.api.mission.MissionRewardReceipt;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;

final class MissionRewardSourceBinding {
    private MissionRewardSourceBinding() {
    }

    /**
     * True when both arguments are null. Also true when the mission is ABANDONED and the lifecycle
     * is either absent or names the same quest and poi while being ABANDONED or FAILED. Because &&
     * binds tighter than ||, a null lifecycle alone is enough. A null mission with a non-null
     * lifecycle gives false.
     */
    static boolean noUnresolvedMission(TraderMissionSavedData.ActiveMission mission, MissionProgress lifecycle) {
        if (mission == null) {
            return lifecycle == null;
        }
        return mission.phase() == TraderMissionSavedData.Phase.ABANDONED
                && (lifecycle == null
                || lifecycle.questUuid().equals(mission.missionUuid())
                && lifecycle.poiUuid().equals(mission.poiUuid())
                && (lifecycle.phase() == MissionPhase.ABANDONED || lifecycle.phase() == MissionPhase.FAILED));
    }

    /**
     * Accepts only a mission still in its untouched starting state (contract 3, revision 1,
     * TRAVEL_TO_RALLY, no item choices, no done flags, no generator run), because acceptDigest
     * hashes exactly those starting values. Any later state throws, and a type string that names
     * no MissionKind constant makes valueOf throw.
     */
    static MissionRewardReceipt.Binding newMission(TraderMissionSavedData.ActiveMission mission) {
        Objects.requireNonNull(mission);
        if (mission.contractVersion() != 3 || mission.revision() != 1L
                || mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                || !mission.itemChoices().isEmpty() || mission.fetchDone() || mission.clearDone()
                || mission.generatorDone() || mission.generatorRun() != null) {
            throw new IllegalArgumentException("Only a real new contract-three mission may allocate a receipt");
        }
        return new MissionRewardReceipt.Binding(
                mission.traderUuid(), mission.settlementUuid(), mission.poiUuid(),
                MissionRewardReceipt.MissionKind.valueOf(mission.type()), mission.tier(),
                3, 1L, acceptDigest(mission));
    }

    /**
     * Binds a mission at whatever revision it now has; the revision is both stored in the binding
     * and folded into the digest.
     */
    static MissionRewardReceipt.Binding preEnrollment(TraderMissionSavedData.ActiveMission mission) {
        Objects.requireNonNull(mission);
        return new MissionRewardReceipt.Binding(
                mission.traderUuid(), mission.settlementUuid(), mission.poiUuid(),
                MissionRewardReceipt.MissionKind.valueOf(mission.type()), mission.tier(),
                3, mission.revision(),
                preEnrollmentDigest(mission, mission.revision()));
    }

    /**
     * Hashes a label, the revision as 8 bytes and the 32-byte accept digest, so one mission bound
     * at revision 4 and at revision 5 gives different digests. A revision below 1 throws before
     * any hashing.
     */
    private static MissionRewardLimits.Bytes preEnrollmentDigest(
            TraderMissionSavedData.ActiveMission mission, long observedRevision) {
        if (observedRevision < 1L) throw new IllegalArgumentException("Missing source revision");
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(output)) {
                text(data, "DTC_EXISTING_UNCLAIMED_CONTRACT3_V1");
                data.writeLong(observedRevision);
                data.write(acceptDigest(mission).copy());
            }
            return new MissionRewardLimits.Bytes(
                    MessageDigest.getInstance("SHA-256").digest(output.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Cannot bind existing mission", impossible);
        }
    }

    /**
     * Identity fields, kind, tier and contract must be equal, and the revision may only have grown
     * since binding. A revision-1 binding passes on the accept digest, which ignores later
     * progress. Otherwise the pre-enrollment digest is rebuilt with the frozen revision, not the
     * current one. Example: bound at 4 and now at 7, the digest is rebuilt with 4 and still
     * matches. Invalid stable fields on current make acceptDigest throw rather than return false.
     */
    static boolean matches(
            MissionRewardReceipt.Binding frozen, TraderMissionSavedData.ActiveMission current) {
        if (frozen == null || current == null
                || current.contractVersion() != 3) return false;
        return frozen.trader().equals(current.traderUuid())
                && frozen.settlement().equals(current.settlementUuid())
                && frozen.poi().equals(current.poiUuid())
                && frozen.kind().name().equals(current.type())
                && frozen.tier() == current.tier()
                && frozen.contract() == 3
                && current.revision() >= frozen.missionRevision()
                && (frozen.missionRevision() == 1L && frozen.sourceMissionDigest().equals(acceptDigest(current))
                || frozen.sourceMissionDigest().equals(
                preEnrollmentDigest(current, frozen.missionRevision())));
    }

    /**
     * Validates the hashed fields (money above 0, tier 1 to 6, finite positive radius), then
     * writes them in a fixed order and hashes the bytes.
     */
    static MissionRewardLimits.Bytes acceptDigest(TraderMissionSavedData.ActiveMission mission) {
        Objects.requireNonNull(mission);
        if (mission.contractVersion() != 3 || mission.moneyReward() <= 0
                || mission.tier() < 1 || mission.tier() > 6 || !Double.isFinite(mission.activationRadius())
                || mission.activationRadius() <= 0.0) {
            throw new IllegalArgumentException("Invalid stable mission fields");
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(output)) {
                text(data, "DTC_MISSION_ACCEPT_V1_UTF16");
                uuid(data, mission.playerUuid());
                uuid(data, mission.missionUuid());
                uuid(data, mission.traderUuid());
                uuid(data, mission.settlementUuid());
                uuid(data, mission.poiUuid());
                text(data, mission.type());
                data.writeInt(mission.tier());
                text(data, mission.poiName());
                text(data, mission.targetDimension());
                data.writeInt(mission.targetX());
                data.writeInt(mission.targetY());
                data.writeInt(mission.targetZ());
                data.writeLong(Double.doubleToLongBits(mission.activationRadius()));
                text(data, mission.traderDimension());
                data.writeInt(mission.traderX());
                data.writeInt(mission.traderY());
                data.writeInt(mission.traderZ());
                data.writeInt(mission.moneyReward());
                // From here constants stand in for the progress fields, matching the starting
                // state newMission demands, so the digest stays the same as the mission advances.
                data.writeInt(3);
                text(data, TraderMissionSavedData.Phase.TRAVEL_TO_RALLY.name());
                data.writeLong(1L);
                data.writeInt(0);
                data.writeBoolean(false);
                data.writeBoolean(false);
                data.writeBoolean(false);
                data.writeBoolean(false);
            }
            return new MissionRewardLimits.Bytes(
                    MessageDigest.getInstance("SHA-256").digest(output.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Cannot bind mission accept", impossible);
        }
    }

    /**
     * Always 16 bytes, high half first; null throws.
     */
    private static void uuid(DataOutputStream data, UUID value) throws IOException {
        Objects.requireNonNull(value);
        data.writeLong(value.getMostSignificantBits());
        data.writeLong(value.getLeastSignificantBits());
    }

    /**
     * Writes a 4-byte char count, then each UTF-16 char as 2 bytes, so adjacent strings cannot run
     * together: "AB" becomes 8 bytes. Strings over 4096 chars are refused to keep the encoding
     * bounded.
     */
    private static void text(DataOutputStream data, String value) throws IOException {
        Objects.requireNonNull(value);
        if (value.length() > 4096) {
            throw new IllegalArgumentException("Mission text exceeds canonical bound");
        }
        data.writeInt(value.length());
        for (int i = 0; i < value.length(); i++) data.writeChar(value.charAt(i));
    }
}
