package de.quavero.settlements.runtime.mission;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Derives and verifies the identity of a settlement's recoverable trader entity. entityUuid builds
 * a name-based UUID from a fixed domain prefix plus the settlement UUID, so one settlement always
 * maps to one entity UUID. isExpected accepts an entity only if it carries the generic trader tag
 * and exactly one distinct settlement UUID in its tags. Its entity UUID must also equal the one
 * derived from that settlement UUID.
 */
public final class TraderIdentity {
    public static final String TRADER_TAG = "b7_settlements.trader";
    private static final String SETTLEMENT_TAG_PREFIX = "b7_settlements.trader.settlement.";
    private static final String UUID_DOMAIN = "b7_settlements:trader:";

    private TraderIdentity() {}

    /** A recoverable trader has exactly this deterministic identity. */
    public static UUID entityUuid(UUID settlementUuid) {
        if (settlementUuid == null) {
            throw new IllegalArgumentException("settlement UUID is required");
        }
        return UUID.nameUUIDFromBytes((UUID_DOMAIN + settlementUuid)
            .getBytes(StandardCharsets.UTF_8));
    }

    public static String settlementTag(UUID settlementUuid) {
        return SETTLEMENT_TAG_PREFIX + settlementUuid;
    }

    /** Empty means this entity is not a unique recoverable-trader identity. */
    public static Optional<UUID> settlementUuid(Collection<String> tags) {
        UUID found = null;
        for (String tag : tags) {
            if (tag == null || !tag.startsWith(SETTLEMENT_TAG_PREFIX)) continue;
            final UUID candidate;
            try {
                // A malformed UUID suffix rejects the whole tag set rather than being skipped.
                candidate = UUID.fromString(tag.substring(SETTLEMENT_TAG_PREFIX.length()));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
            // Repeating the same settlement UUID is allowed, but two different ones give empty.
            if (found != null && !found.equals(candidate)) return Optional.empty();
            found = candidate;
        }
        // A tag set with no settlement tag yields empty.
        return Optional.ofNullable(found);
    }

    public static boolean isExpected(UUID entityUuid, Collection<String> tags) {
        return tags.contains(TRADER_TAG)
            && settlementUuid(tags).map(id -> entityUuid(id).equals(entityUuid)).orElse(false);
    }
}
