package de.quavero.settlements.runtime.api;

import java.util.UUID;

/** Fetch candidate chosen for one quest; the seed makes the choice reproducible. */
public record FetchAssignment(UUID questUuid, UUID poiUuid, String candidateId, WorldPoint position, long seed) {
}
