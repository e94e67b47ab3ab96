package de.quavero.settlements.runtime.api;

/** Mission states and their allowed transitions. */
public enum MissionPhase {
    OFFERED, STARTED, RALLY_ACTIVE, OBJECTIVE_ACTIVE, RETURN_REQUIRED, COMPLETED, FAILED, ABANDONED;

    public boolean terminal() {
        return this == COMPLETED || this == FAILED || this == ABANDONED;
    }

    /** Explicit transition table; FAILED and ABANDONED are reachable from every non-terminal phase. */
    public boolean canTransitionTo(MissionPhase next) {
        // Terminal phases accept no transition, not even to themselves. A null target is always
        // refused.
        if (next == null || terminal()) return false;
        if (next == FAILED || next == ABANDONED) return true;
        return switch (this) {
            // Each phase steps forward by exactly one phase. Repeating the current phase or
            // skipping ahead is refused.
            case OFFERED -> next == STARTED;
            case STARTED -> next == RALLY_ACTIVE;
            case RALLY_ACTIVE -> next == OBJECTIVE_ACTIVE;
            case OBJECTIVE_ACTIVE -> next == RETURN_REQUIRED;
            case RETURN_REQUIRED -> next == COMPLETED;
            // Only the terminal phases fall here, and they have already returned false above.
            default -> false;
        };
    }
}
