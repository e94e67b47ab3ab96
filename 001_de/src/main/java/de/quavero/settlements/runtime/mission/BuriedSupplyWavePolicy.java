/*
 * Decides, for one buried-supply search, which excavation zombie wave should spawn next, if any.
 * next validates its inputs and returns empty while any gate blocks a wave. Otherwise it picks the
 * lowest refinement stage, from 1 up to the search's current stage, that is not yet scheduled.
 * Wave ids and the ids of the entities in each wave are name-based UUIDs, so the same quest and
 * stage always yield the same ids.
 */
package de.quavero.settlements.runtime.mission;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Bounded excavation-wave policy for one buried-supply search. */
public final class BuriedSupplyWavePolicy {
    public static final int MINIMUM_DIG_DEPTH = 2;
    public static final int MAX_LIVING_EXCAVATION_ZOMBIES = 4;

    private BuriedSupplyWavePolicy() {}

    public static Optional<Wave> next(
            BuriedSupplySearch search,
            int missionTier,
            Set<Integer> scheduledStages,
            int livingExcavationZombies,
            boolean hasPendingSpawns,
            boolean activeOwnedObjective
    ) {
        Objects.requireNonNull(search, "search");
        Objects.requireNonNull(scheduledStages, "scheduledStages");
        // Tier must be 1–6, and every scheduled stage must lie between 1 and the current stage;
        // breaking any of these throws rather than quietly returning no wave.
        if (missionTier < 1
            || missionTier > 6
            || livingExcavationZombies < 0
            || scheduledStages.size() > search.refinementStages()
            || scheduledStages.stream().anyMatch(stage -> stage == null || stage < 1 || stage > search.stage())) {
            throw new IllegalArgumentException("invalid excavation wave state");
        }
        // No wave while the objective is inactive, spawns are pending, excavation zombies are
        // alive, or no stage is reached. There is also none if no accepted dig is at least two
        // deep, where depth is maximumDigY - y + 1, so a dig at maximumDigY - 1 is the shallowest
        // that counts.
        if (!activeOwnedObjective
            || hasPendingSpawns
            || livingExcavationZombies > 0
            || search.stage() == 0
            || search.acceptedDigs().stream().noneMatch(cell -> search.maximumDigY() - cell.y() + 1 >= MINIMUM_DIG_DEPTH)) {
            return Optional.empty();
        }
        for (var stage = 1; stage <= search.stage(); stage++) {
            if (!scheduledStages.contains(stage)) {
                // Integer division grows the size with tier: tiers 1–2 give 2, tiers 3–4 give 3
                // and tiers 5–6 give 4, matching the 2–4 range that Wave enforces.
                var count = 2 + (missionTier - 1) / 2;
                var wave = UUID.nameUUIDFromBytes(
                    ("dtc-buried-wave-v1:" + search.questId() + ":" + stage).getBytes(StandardCharsets.UTF_8));
                return Optional.of(new Wave(wave, search.questId(), stage, count));
            }
        }
        return Optional.empty();
    }

    public record Wave(UUID waveId, UUID questId, int refinementStage, int zombieCount) {
        public Wave {
            Objects.requireNonNull(waveId, "waveId");
            Objects.requireNonNull(questId, "questId");
            if (refinementStage < 1 || refinementStage > 16 || zombieCount < 2 || zombieCount > 4) {
                throw new IllegalArgumentException("unbounded excavation wave");
            }
        }

        public UUID entityId(int slot) {
            if (slot < 0 || slot >= zombieCount) {
                throw new IllegalArgumentException("invalid wave slot");
            }
            // Slot ids derive from the wave id plus the slot index, so a given slot of a given
            // wave always maps to the same entity UUID.
            return UUID.nameUUIDFromBytes((waveId + ":" + slot).getBytes(StandardCharsets.UTF_8));
        }
    }
}
