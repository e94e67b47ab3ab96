package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.UUID;

/**
 * Persisted trader state of one settlement: whether its trader was activated and spawned, and the
 * entity UUID reserved for it (null until one is reserved).
 */
public record TraderSpawnState(UUID settlementUuid, boolean activated, boolean spawned, UUID entityUuid) {
    public TraderSpawnState {
        Objects.requireNonNull(settlementUuid, "settlementUuid");
    }
}
