/*
 * Lists the states a legacy part migration job can be in and tells finished ones from open ones.
 */
package de.quavero.settlements.runtime.worldgen.migration;

/** Progress of one legacy part migration job; LegacyPartMigrationState checks each status' rules. */
public enum LegacyPartMigrationStatus {
    /** Some expected chunk slices are still to be written. */
    PENDING,
    /** Writing stopped at a foreign block inside an incomplete slice. */
    PENDING_CONFLICT,
    /** Every expected slice was written. */
    MIGRATED,
    /** The part was generated natively; nothing needs migrating. */
    NATIVE_WORLDGEN,
    /** The stored placement no longer matches the asset; migration is abandoned. */
    ASSET_MISMATCH;

    /** A terminal job is finished for good: it takes no more writes and no conflicts. */
    public boolean terminal() {
        // Only PENDING and PENDING_CONFLICT return false; any new constant counts as non-terminal
        // unless it is added here.
        return this == MIGRATED || this == NATIVE_WORLDGEN || this == ASSET_MISMATCH;
    }
}
