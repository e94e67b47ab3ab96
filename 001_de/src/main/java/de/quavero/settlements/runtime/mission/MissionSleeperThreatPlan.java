package de.quavero.settlements.runtime.mission;

import de.morau.dtccore.api.CharacterProgressionApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/**
 * The sleeper threat of one started mission, fixed when the mission starts: the owner's activity
 * stage picks the normal/strengthened mixture, and the POI fingerprint ties the plan to the sleeper
 * anchors it was made for. Stored in the settlement index (snake_case JSON, see
 * MissionSleeperThreatJson).
 */
public record MissionSleeperThreatPlan(UUID missionId, UUID ownerId, UUID poiId, long missionRevision,
        int policyVersion, int stage, int normalWeight, int strengthenedWeight, String poiFingerprint) {
    public MissionSleeperThreatPlan {
        Objects.requireNonNull(missionId, "missionId");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(poiId, "poiId");
        Objects.requireNonNull(poiFingerprint, "poiFingerprint");
        if (missionRevision < 0L || policyVersion != MissionSleeperThreatPlan.currentPolicyVersion()) {
            throw new IllegalArgumentException("Invalid mission sleeper threat plan");
        }
        // The stored weights must be exactly the policy row of the stored stage.
        MissionSleeperMixRules.Row row = MissionSleeperMixRules.at(stage);
        if (row.normalWeight() != normalWeight || row.strengthenedWeight() != strengthenedWeight) {
            throw new IllegalArgumentException("Mission sleeper threat plan differs from its policy row");
        }
    }

    private static int currentPolicyVersion() {
        return MissionSleeperMixRules.POLICY_VERSION;
    }

    /**
     * The owner's activity level is the stage, clamped to the policy range. A snapshot of another
     * player is rejected.
     */
    public static MissionSleeperThreatPlan prepare(UUID missionId, UUID ownerId, PoiRecord poi, long missionRevision,
            CharacterProgressionApi.ActivitySnapshot activity) {
        Objects.requireNonNull(poi, "poi");
        Objects.requireNonNull(activity, "activity");
        if (!Objects.equals(activity.player(), ownerId)) {
            throw new IllegalArgumentException("activity snapshot belongs to another player");
        }
        int stage = Math.max(1, Math.min(MissionSleeperMixRules.MAX_STAGE, activity.level()));
        MissionSleeperMixRules.Row row = MissionSleeperMixRules.at(stage);
        return new MissionSleeperThreatPlan(missionId, ownerId, poi.poiUuid(), missionRevision,
                MissionSleeperMixRules.POLICY_VERSION, stage, row.normalWeight(), row.strengthenedWeight(),
                fingerprint(poi));
    }

    /** True only for the same POI with the same sleeper anchors. */
    public boolean matchesPoi(PoiRecord poi) {
        return poi != null && poiId.equals(poi.poiUuid()) && poiFingerprint.equals(fingerprint(poi));
    }

    /**
     * Deterministic per mission and anchor, so a retried activation draws the same kind of
     * sleeper.
     */
    public boolean strengthened(String anchorId) {
        MissionSleeperMixRules.Row row = new MissionSleeperMixRules.Row(stage, normalWeight, strengthenedWeight);
        long draw = Long.remainderUnsigned(hash("dtc-mission-sleeper-draw\0" + missionId + '\0' + anchorId),
                row.totalWeight());
        return row.strengthened((int) draw);
    }

    static String fingerprint(PoiRecord poi) {
        StringBuilder canonical = new StringBuilder("dtc-mission-sleeper-poi-v1\0").append(poi.poiUuid());
        poi.sleeperAnchors().stream().sorted(Comparator.comparing(WorldSleeperAnchor::anchorId))
                .forEach(anchor -> canonical.append('\0').append(anchor.anchorId()).append('|')
                        .append(anchor.groupId()).append('|').append(anchor.entityType()).append('|')
                        .append(anchor.sleeperType()));
        return HexFormat.of().formatHex(digest(canonical.toString()));
    }

    private static long hash(String value) {
        return ByteBuffer.wrap(digest(value), 0, Long.BYTES).getLong();
    }

    private static byte[] digest(String value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
