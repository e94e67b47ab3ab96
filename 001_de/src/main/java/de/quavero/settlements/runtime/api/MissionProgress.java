/*
 * Immutable snapshot of one quest's phase at one POI; advance checks the phase rules and raises
 * the revision by exactly one.
 */
package de.quavero.settlements.runtime.api;

import java.util.Objects;
import java.util.UUID;

/** Phase and revision of one mission at a POI. */
public record MissionProgress(UUID questUuid, UUID poiUuid, String capability, MissionPhase phase, long revision) {
    public MissionProgress {
        Objects.requireNonNull(questUuid, "questUuid");
        Objects.requireNonNull(poiUuid, "poiUuid");
        if (capability == null || capability.isBlank()) throw new IllegalArgumentException("capability is required");
        Objects.requireNonNull(phase, "phase");
        if (revision < 1) throw new IllegalArgumentException("mission revision must be positive");
    }

    /**
     * MissionPhase.canTransitionTo decides; a null target or any step out of a terminal phase is
     * rejected with IllegalStateException.
     */
    public MissionProgress advance(MissionPhase target) {
        if (!phase.canTransitionTo(target)) {
            throw new IllegalStateException("invalid mission transition " + phase + " -> " + target);
        }
        return new MissionProgress(questUuid, poiUuid, capability, target, revision + 1);
    }
}
