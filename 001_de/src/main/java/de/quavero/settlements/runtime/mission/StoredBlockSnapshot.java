/*
 * An immutable snapshot of a leased block's original state, keyed by a required non-blank lease
 * id.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.WorldPoint;

public record StoredBlockSnapshot(String leaseId, WorldPoint position, String blockStateJson,
                                  String blockEntitySnbt) {
    public StoredBlockSnapshot {
        if (leaseId == null || leaseId.isBlank()) {
            throw new IllegalArgumentException("leaseId is required");
        }
        // An empty string means no block entity was stored, and restore then skips entity loading.
        blockEntitySnbt = blockEntitySnbt == null ? "" : blockEntitySnbt;
    }
}
