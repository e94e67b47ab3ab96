/*
 * Holds one night generator run as an immutable record that the policy replaces on every change.
 * The constructor rejects any field combination the stage does not allow. Attempt counts must stay
 * within the quest's required attempts, ticks must stay below ATTEMPT_TICKS, times must be
 * non-negative and the end reason must match the stage. requiredAttempts must equal the value
 * recomputed from questUuid, which ties a stored run to its quest.
 */
package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.UUID;

/**
 * State of one night generator run.  Its game-tick and world-clock deadlines are fixed when the
 * run begins.
 */
public record NightGeneratorRun(
        int contractVersion,
        UUID questUuid,
        NightGeneratorRun.Stage stage,
        int requiredAttempts,
        int completedAttempts,
        int activeAttemptTicks,
        long deadlineGameTick,
        long deadlineWorldClockTick,
        long lastObservedGameTick,
        long lastObservedWorldClockTick,
        NightGeneratorRun.EndReason endReason) {

    /**
     * The constructor rejects any other version, so a run stored under a different contract cannot
     * be rebuilt.
     */
    public static final int CONTRACT_VERSION = 1;

    /** Lifecycle of a run; only ATTEMPT_RUNNING earns attempt ticks. */
    public enum Stage { ATTEMPT_RUNNING, WAITING_FOR_RETRY, SUCCEEDED, FAILED, ABANDONED }

    /**
     * Live stages carry NONE, and each terminal stage needs its own reasons, as checked in the
     * constructor.
     */
    public enum EndReason { NONE, COMPLETED, DEADLINE_REACHED, INVALID_TIME, ABANDONED }

    public NightGeneratorRun(
            int contractVersion,
            UUID questUuid,
            Stage stage,
            int requiredAttempts,
            int completedAttempts,
            int activeAttemptTicks,
            long deadlineGameTick,
            long deadlineWorldClockTick,
            long lastObservedGameTick,
            long lastObservedWorldClockTick,
            EndReason endReason) {
        if (contractVersion != CONTRACT_VERSION) {
            throw new IllegalArgumentException(
                    "unsupported night-generator contract version: " + contractVersion);
        }
        Objects.requireNonNull(questUuid, "questUuid");
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(endReason, "endReason");
        // Recomputing the count from the UUID rejects a run whose attempt count does not match its
        // quest.
        if (requiredAttempts != NightGeneratorPolicy.requiredAttempts(questUuid)) {
            throw new IllegalArgumentException("required attempts do not match the quest UUID");
        }
        if (completedAttempts < 0 || completedAttempts > requiredAttempts) {
            throw new IllegalArgumentException("completed attempts outside required range");
        }
        // 399 is the highest valid value because the policy ends the attempt on the 400th earned
        // tick.
        if (activeAttemptTicks < 0 || activeAttemptTicks >= NightGeneratorPolicy.ATTEMPT_TICKS) {
            throw new IllegalArgumentException("active attempt ticks outside 0..399");
        }
        if (deadlineGameTick < 0L || deadlineWorldClockTick < 0L
                || lastObservedGameTick < 0L || lastObservedWorldClockTick < 0L) {
            throw new IllegalArgumentException("night-generator times must be non-negative");
        }
        switch (stage) {
            case ATTEMPT_RUNNING -> {
                require(completedAttempts < requiredAttempts,
                        "a running attempt must have unfinished attempts");
                require(endReason == EndReason.NONE,
                        "a running attempt cannot have an end reason");
                // Live stages must be strictly before both deadlines; terminal stages are exempt,
                // because a failed run records an observation at or past a deadline.
                require(lastObservedGameTick < deadlineGameTick
                                && lastObservedWorldClockTick < deadlineWorldClockTick,
                        "a running attempt must be before both deadlines");
            }
            case WAITING_FOR_RETRY -> {
                // Waiting is possible only between the two attempts of a two-attempt quest.
                require(requiredAttempts == 2
                                && completedAttempts == 1 && activeAttemptTicks == 0,
                        "only a completed first attempt may wait for retry");
                require(endReason == EndReason.NONE,
                        "a retry wait cannot have an end reason");
                require(lastObservedGameTick < deadlineGameTick
                                && lastObservedWorldClockTick < deadlineWorldClockTick,
                        "a retry wait must be before both deadlines");
            }
            case SUCCEEDED -> {
                require(completedAttempts == requiredAttempts && activeAttemptTicks == 0,
                        "success requires every attempt to be complete");
                require(endReason == EndReason.COMPLETED,
                        "success requires the completed reason");
            }
            // FAILED and ABANDONED keep whatever activeAttemptTicks had been reached, unlike
            // SUCCEEDED, which requires zero.
            case FAILED -> {
                require(completedAttempts < requiredAttempts,
                        "a failed run cannot already be complete");
                require(endReason == EndReason.DEADLINE_REACHED
                                || endReason == EndReason.INVALID_TIME,
                        "a failed run requires a failure reason");
            }
            case ABANDONED -> {
                require(completedAttempts < requiredAttempts,
                        "an abandoned run cannot already be complete");
                require(endReason == EndReason.ABANDONED,
                        "an abandoned run requires the abandoned reason");
            }
        }
        this.contractVersion = contractVersion;
        this.questUuid = questUuid;
        this.stage = stage;
        this.requiredAttempts = requiredAttempts;
        this.completedAttempts = completedAttempts;
        this.activeAttemptTicks = activeAttemptTicks;
        this.deadlineGameTick = deadlineGameTick;
        this.deadlineWorldClockTick = deadlineWorldClockTick;
        this.lastObservedGameTick = lastObservedGameTick;
        this.lastObservedWorldClockTick = lastObservedWorldClockTick;
        this.endReason = endReason;
    }

    /**
     * The policy returns runs in these stages unchanged, so they are final.
     */
    public boolean terminal() {
        return stage == Stage.SUCCEEDED || stage == Stage.FAILED || stage == Stage.ABANDONED;
    }

    /** One-based current attempt, capped at the number of required attempts. */
    public int attemptNumber() {
        // With one required attempt and one completed, this gives 1 rather than 2.
        return Math.min(requiredAttempts, completedAttempts + 1);
    }

    /**
     * A running attempt with 150 active ticks has 250 left; waiting and terminal stages report 0.
     */
    public int remainingAttemptTicks() {
        return stage == Stage.ATTEMPT_RUNNING
                ? NightGeneratorPolicy.ATTEMPT_TICKS - activeAttemptTicks : 0;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
