package de.quavero.settlements.runtime.api;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/** Result of an external mission-POI registration. */
public record ExternalMissionPoiRegistration(UUID poiUuid, Outcome outcome) {

    private static final String UUID_DOMAIN = "b7_settlements:external_mission_poi:v1\u0000";
    private static final Pattern STABLE_POI_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public ExternalMissionPoiRegistration {
        Objects.requireNonNull(poiUuid, "POI UUID");
        Objects.requireNonNull(outcome, "registration outcome");
    }

    /** Deterministic POI UUID derived from the settlement UUID and stable POI identity. */
    public static UUID stablePoiUuid(UUID settlementUuid, String stablePoiId) {
        Objects.requireNonNull(settlementUuid, "settlement UUID");
        if (stablePoiId == null || stablePoiId.length() > 255
                || !STABLE_POI_ID.matcher(stablePoiId).matches()) {
            throw new IllegalArgumentException(
                    "stable POI ID must be a canonical lowercase namespaced ID: " + stablePoiId);
        }
        String name = UUID_DOMAIN + settlementUuid + "\u0000" + stablePoiId;
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public enum Outcome {
        REGISTERED,
        ALREADY_REGISTERED
    }
}
