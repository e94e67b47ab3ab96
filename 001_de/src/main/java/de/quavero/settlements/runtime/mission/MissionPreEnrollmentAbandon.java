/*
 * Decides whether an active mission may be abandoned before its objective is done, by checking the
 * saved mission against its lifecycle progress record. It also provides a per-thread Attempt that
 * guards the abandon steps. A caller opens an attempt, runs complete with check, cleanup and
 * commit suppliers, then closes it, typically with try-with-resources. Opening an attempt while
 * another is open on the same thread invalidates both. Closing restores the previous attempt only
 * if the closing one is still the thread's active attempt.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Eligibility checks and a thread-scoped attempt for abandoning a mission
 * before its objective has been completed.
 */
final class MissionPreEnrollmentAbandon {

    /**
     * Innermost open attempt for the current thread, or null when none is open.
     */
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private MissionPreEnrollmentAbandon() {}

    static boolean incomplete(final TraderMissionSavedData.ActiveMission mission) {
        // Rejects a null mission, any contract version other than 3, a revision already at
        // Long.MAX_VALUE, pending item choices, and any phase other than travel-to-rally or
        // objective-active.
        if (mission == null || mission.contractVersion() != 3
                || mission.revision() == Long.MAX_VALUE || !mission.itemChoices().isEmpty()
                || (mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                        && mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE)) {
            return false;
        }
        // True when at least one objective flag the type requires is still false; e.g.
        // CLEAR_AND_FETCH with clearDone true and fetchDone false gives true, and unknown types
        // give false.
        return switch (mission.type()) {
            case "FETCH_SUPPLIES", "FETCH_MEDICAL", "FETCH_TOOLS", "BURIED_SUPPLIES" ->
                    !mission.fetchDone();
            case "CLEAR" -> !mission.clearDone();
            case "CLEAR_AND_FETCH" ->
                    !mission.clearDone() || !mission.fetchDone();
            case "GENERATOR_AND_CLEAR" ->
                    !mission.clearDone() || !mission.generatorDone();
            default -> false;
        };
    }

    static boolean eligible(final UUID player,
                            final TraderMissionSavedData.ActiveMission mission,
                            final MissionProgress progress) {
        // Because incomplete returns true only for a non-null mission, the mission's fields can be
        // read here; the progress must also match player, quest, POI and capability.
        if (!incomplete(mission) || !mission.playerUuid().equals(player)
                || progress == null
                || !mission.missionUuid().equals(progress.questUuid())
                || !mission.poiUuid().equals(progress.poiUuid())
                || !TraderMissionBoardService.capability(mission.type())
                        .equals(progress.capability())
                || progress.revision() == Long.MAX_VALUE) {
            return false;
        }
        // An abandoned or failed lifecycle is accepted whatever the saved mission phase.
        if (progress.phase() == MissionPhase.ABANDONED
                || progress.phase() == MissionPhase.FAILED) {
            return true;
        }
        // Otherwise the phases must line up: travel-to-rally with STARTED, objective-active with
        // OBJECTIVE_ACTIVE.
        return mission.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                ? progress.phase() == MissionPhase.STARTED
                : progress.phase() == MissionPhase.OBJECTIVE_ACTIVE;
    }

    static Attempt open() {
        final Attempt outer = ACTIVE.get();
        if (outer != null) {
            // The outer attempt stays invalid even after the inner one closes and makes it active
            // again.
            outer.invalidated = true;
        }
        final Attempt attempt = new Attempt(outer);
        ACTIVE.set(attempt);
        return attempt;
    }

    static final class Attempt implements AutoCloseable {

        private final Attempt previous;
        private boolean invalidated;
        private boolean claimed;
        private boolean closed;

        private Attempt(final Attempt previous) {
            this.previous = previous;
            // A nested attempt starts invalidated, so neither it nor its outer attempt can ever
            // complete.
            this.invalidated = previous != null;
        }

        boolean current() {
            return !closed && !invalidated && ACTIVE.get() == this;
        }

        /**
         * Runs the check, cleanup and commit steps at most once per attempt,
         * re-checking that this attempt is still current between the steps.
         */
        boolean complete(final BooleanSupplier current,
                         final BooleanSupplier cleanup,
                         final BooleanSupplier commit) {
            // claimed is set before any step runs, so a second call returns false even if the
            // first stopped partway.
            if (!current() || claimed) return false;
            claimed = true;
            // Steps run in order: check, cleanup, check again, commit; current() between each
            // stops the chain if a supplier opened or closed an attempt, and any false result ends
            // it.
            return current.getAsBoolean() && current()
                    && cleanup.getAsBoolean() && current()
                    && current.getAsBoolean() && current()
                    && commit.getAsBoolean();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // When closed out of order, this attempt and its previous one are invalidated and the
            // thread's active attempt is left as it is.
            if (ACTIVE.get() != this) {
                invalidated = true;
                if (previous != null) {
                    previous.invalidated = true;
                }
            } else if (previous == null) {
                // Removing the entry rather than setting null clears the thread-local value for
                // this thread.
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }
}
