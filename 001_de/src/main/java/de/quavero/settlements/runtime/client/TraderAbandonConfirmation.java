/*
 * Tracks one abandon-confirmation prompt for a mission: open shows it, keep hides it, send marks a
 * request pending for the current mission along with its revision, and answer closes the prompt.
 * While a request is pending, open and keep are ignored.
 */
package de.quavero.settlements.runtime.client;

import java.util.UUID;

final class TraderAbandonConfirmation {
    private UUID mission;
    private boolean pending;
    private int sentRevision;

    boolean visible() {
        return mission != null;
    }

    boolean pending() {
        return pending;
    }

    void open(UUID id) {
        if (!pending) {
            mission = id;
        }
    }

    void keep() {
        if (!pending) {
            mission = null;
        }
    }

    boolean send(UUID currentMission, int revision) {
        if (pending || mission == null || !mission.equals(currentMission)) {
            return false;
        }
        pending = true;
        sentRevision = revision;
        return true;
    }

    /**
     * A reply is accepted only while pending, only with a revision other than the one sent, and
     * only when abandoned or rejected is set.
     */
    boolean answer(int revision, boolean abandoned, boolean rejected) {
        if (!pending || revision == sentRevision
                || (!abandoned && !rejected)) {
            return false;
        }
        pending = false;
        mission = null;
        return true;
    }
}
