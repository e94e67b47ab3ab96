package de.quavero.settlements.runtime.api;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/** Result of claiming an external capital and its canonical trader occurrence. */
public record ExternalCapitalRegistration(
        UUID settlementUuid,
        UUID traderPoiUuid,
        Outcome outcome
) {

    private static final String SETTLEMENT_UUID_DOMAIN =
            "b7_settlements:external_capital:v1\u0000";
    private static final String TRADER_UUID_DOMAIN =
            "b7_settlements:external_capital_trader:v1\u0000";
    private static final Pattern STABLE_OCCURRENCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public ExternalCapitalRegistration {
        Objects.requireNonNull(settlementUuid, "settlement UUID");
        Objects.requireNonNull(traderPoiUuid, "trader POI UUID");
        Objects.requireNonNull(outcome, "registration outcome");
    }

    /** Deterministic capital UUID derived from a canonical external occurrence ID. */
    public static UUID stableSettlementUuid(String stableOccurrenceId) {
        return stableUuid(SETTLEMENT_UUID_DOMAIN, stableOccurrenceId);
    }

    /** Deterministic canonical trader UUID derived from the same occurrence. */
    public static UUID stableTraderPoiUuid(String stableOccurrenceId) {
        return stableUuid(TRADER_UUID_DOMAIN, stableOccurrenceId);
    }

    private static UUID stableUuid(String domain, String stableOccurrenceId) {
        if (stableOccurrenceId == null || stableOccurrenceId.length() > 255
                || !STABLE_OCCURRENCE_ID.matcher(stableOccurrenceId).matches()) {
            throw new IllegalArgumentException(
                    "stable occurrence ID must be a canonical lowercase namespaced ID: "
                            + stableOccurrenceId);
        }
        return UUID.nameUUIDFromBytes((domain + stableOccurrenceId)
                .getBytes(StandardCharsets.UTF_8));
    }

    public enum Outcome {
        REGISTERED,
        ALREADY_REGISTERED
    }
}
