/*
 * Counts, per mission, the ticks a player has spent outside the quest area and reports the grace
 * left before the mission should be abandoned. update adds elapsed ticks while outside and forgets
 * them once the player is back inside; view reports the same status without changing the count.
 * Area classification itself is delegated to B7Auftrag.gebiet.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Runtime quest-area violation grace per mission. */
public final class MissionBoundaryTracker {
    public static final int ABANDON_TICKS = 600;
    public static final int RED_DISTANCE_BLOCKS = 10;

    private final Map<UUID, Integer> outsideTicks = new HashMap<>();

    public Status update(
            UUID missionUuid,
            String missionDimension,
            BlockBox propertyBounds,
            String playerDimension,
            BlockPos playerPosition,
            int elapsedTicks) {
        var state = classify(missionDimension, propertyBounds, playerDimension, playerPosition);
        if (state == AreaState.INSIDE) {
            // Returning inside drops the accumulated time, so the full grace applies again on the
            // next exit.
            outsideTicks.remove(missionUuid);
            return new Status(state, -1, false);
        }
        // The total is capped at ABANDON_TICKS, and negative elapsed values add nothing; for
        // example, 590 stored plus 20 elapsed is capped at 600, which sets shouldAbandon.
        var violationTicks = Math.min(
            ABANDON_TICKS,
            outsideTicks.getOrDefault(missionUuid, 0) + Math.max(0, elapsedTicks));
        outsideTicks.put(missionUuid, violationTicks);
        // Adding 19 rounds up to whole seconds at 20 ticks each: 599 ticks outside leaves 1 tick,
        // shown as 1 second rather than 0, and 0 ticks shows 30.
        var remainingSeconds = Math.max(0, (ABANDON_TICKS - violationTicks + 19) / 20);
        return new Status(state, remainingSeconds, violationTicks >= ABANDON_TICKS);
    }

    public Status view(
            UUID missionUuid,
            String missionDimension,
            BlockBox propertyBounds,
            String playerDimension,
            BlockPos playerPosition) {
        var state = classify(missionDimension, propertyBounds, playerDimension, playerPosition);
        // Reads the stored count without adding time, so a mission that update has never seen
        // outside reports the full 30 seconds.
        if (state == AreaState.INSIDE) return new Status(state, -1, false);
        var violationTicks = outsideTicks.getOrDefault(missionUuid, 0);
        var remainingSeconds = Math.max(0, (ABANDON_TICKS - violationTicks + 19) / 20);
        return new Status(state, remainingSeconds, violationTicks >= ABANDON_TICKS);
    }

    public void clear(UUID missionUuid) {
        outsideTicks.remove(missionUuid);
    }

    void clear() {
        outsideTicks.clear();
    }

    int trackedMissionCount() {
        return outsideTicks.size();
    }

    static AreaState classify(
            String missionDimension,
            BlockBox propertyBounds,
            String playerDimension,
            BlockPos playerPosition) {
        return B7Auftrag.gebiet(missionDimension, propertyBounds, playerDimension, playerPosition);
    }

    public enum AreaState {
        /**
         * networkId is a fixed number per state, independent of declaration order.
         */
        NONE(0),
        INSIDE(1),
        NEAR_OUTSIDE(2),
        FAR_OUTSIDE(3);

        private final int networkId;

        AreaState(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() { return networkId; }
    }

    public record Status(AreaState state, int remainingSeconds, boolean shouldAbandon) {
        /**
         * Remaining seconds of -1 marks "no countdown", the same value used for INSIDE.
         */
        public static Status none() { return new Status(AreaState.NONE, -1, false); }
    }
}
