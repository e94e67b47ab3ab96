/*
 * Stores, per mission, the server tick of its last recorded progress and reports the hint visible
 * once 6000 ticks pass with no progress; start and recordKill both reset that tick.
 */
package de.quavero.settlements.runtime.mission;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class MissionSleeperHintTracker {
    static final int HINT_DELAY_TICKS = 300 * 20;
    private final Map<UUID, Integer> lastProgressTick = new HashMap<>();

    void start(UUID missionUuid, int serverTick) {
        lastProgressTick.put(missionUuid, serverTick);
    }

    void recordKill(UUID missionUuid, int serverTick) {
        lastProgressTick.put(missionUuid, serverTick);
    }

    /**
     * An untracked mission starts its clock at the queried tick, so its first query returns false.
     */
    boolean visible(UUID missionUuid, int serverTick) {
        int since = lastProgressTick.computeIfAbsent(missionUuid, ignored -> serverTick);
        return serverTick - since >= HINT_DELAY_TICKS;
    }

    void clear(UUID missionUuid) {
        lastProgressTick.remove(missionUuid);
    }

    void clear() {
        lastProgressTick.clear();
    }

    int trackedMissionCount() {
        return lastProgressTick.size();
    }
}
