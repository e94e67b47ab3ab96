/*
 * Identifies one migration by settlement UUID and migration id, rejecting a null UUID or a blank
 * id. It sorts by UUID first, then by id.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import java.util.Objects;
import java.util.UUID;

/** Durable unique key for one legacy part inside one Settlement. */
public record LegacyPartMigrationKey(UUID settlementUuid, String migrationId)
        implements Comparable<LegacyPartMigrationKey> {

    public LegacyPartMigrationKey {
        Objects.requireNonNull(settlementUuid, "settlementUuid");
        if (migrationId == null || migrationId.isBlank()) {
            throw new IllegalArgumentException("migrationId is required");
        }
    }

    /**
     * Uses the same two components as the record's equals, so the ordering is consistent with
     * equality. Ids are compared lexicographically only when the UUIDs are equal.
     */
    @Override
    public int compareTo(LegacyPartMigrationKey other) {
        int settlement = settlementUuid.compareTo(other.settlementUuid);
        return settlement != 0 ? settlement : migrationId.compareTo(other.migrationId);
    }
}
