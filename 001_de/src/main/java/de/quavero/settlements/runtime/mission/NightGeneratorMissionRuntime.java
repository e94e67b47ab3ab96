package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.UUID;

/**
 * The platform-free composition of the night generator state machine and its effect cadence.
 */
final class NightGeneratorMissionRuntime {

    enum InteractionStatus {ATTEMPT_STARTED, ALREADY_RUNNING, ALREADY_SUCCEEDED, OUTSIDE_NIGHT_WINDOW, INVALID_TIME, FAILED}
    enum TickStatus {UNCHANGED, UPDATED, RETRY_REQUIRED, SUCCEEDED, FAILED}

    /** Smoke is emitted every tenth active attempt tick. */
    private static final int SMOKE_INTERVAL_TICKS = 10;
    /** Motor sound is emitted every fortieth active attempt tick. */
    private static final int MOTOR_INTERVAL_TICKS = 40;

    private NightGeneratorMissionRuntime() {}

    /**
     * Starts a new run, or the next attempt of a run waiting for retry; other stages report their
     * current state.
     */
    static InteractionDecision interact(
            UUID missionUuid,
            NightGeneratorRun existing,
            long gameTick,
            long worldClockTick) {
        Objects.requireNonNull(missionUuid, "missionUuid");
        if (existing == null) {
            NightGeneratorPolicy.BeginDecision begin =
                    NightGeneratorPolicy.begin(missionUuid, gameTick, worldClockTick);
            return switch (begin.status()) {
                case STARTED -> new InteractionDecision(
                        InteractionStatus.ATTEMPT_STARTED,
                        begin.run().orElseThrow());
                // An unrepresentable deadline is reported to callers as invalid time.
                case OUTSIDE_NIGHT_WINDOW -> new InteractionDecision(InteractionStatus.OUTSIDE_NIGHT_WINDOW, null);
                case INVALID_TIME, UNREPRESENTABLE_DEADLINE ->
                        new InteractionDecision(InteractionStatus.INVALID_TIME, null);
            };
        }
        // This mismatch is reported as INVALID_TIME and returns the stored run unchanged.
        if (!existing.questUuid().equals(missionUuid)) {
            // A run stored for another mission is refused rather than replaced.
            return new InteractionDecision(InteractionStatus.INVALID_TIME, existing);
        }
        return switch (existing.stage()) {
            case ATTEMPT_RUNNING ->
                    new InteractionDecision(InteractionStatus.ALREADY_RUNNING, existing);
            // startNextAttempt fails the run if the deadline has passed or the time is invalid.
            // That failed run is returned so the caller can persist the terminal state.
            case WAITING_FOR_RETRY -> {
                NightGeneratorRun next =
                        NightGeneratorPolicy.startNextAttempt(existing, gameTick, worldClockTick);
                if (next.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING) {
                    yield new InteractionDecision(InteractionStatus.ATTEMPT_STARTED, next);
                }
                yield new InteractionDecision(InteractionStatus.FAILED, next);
            }
            case SUCCEEDED ->
                    new InteractionDecision(InteractionStatus.ALREADY_SUCCEEDED, existing);
            // Abandoned runs are reported as FAILED at this level.
            case FAILED, ABANDONED -> new InteractionDecision(InteractionStatus.FAILED, existing);
        };
    }

    /**
     * Advances the run by one observation and reports which active effects the updated run should
     * emit.  Terminal or waiting runs never produce active effects.
     */
    static TickDecision observe(
            NightGeneratorRun current,
            long gameTick,
            long worldClockTick,
            NightGeneratorPolicy.Activity activity) {
        Objects.requireNonNull(current, "current");
        NightGeneratorRun updated =
                NightGeneratorPolicy.observe(current, gameTick, worldClockTick, activity);
        TickStatus status;
        // Identity check. The policy returns the same instance only for an already terminal run.
        // Every other observation builds a new copy, even when only the observed ticks change, and
        // so reports UPDATED.
        if (updated == current) {
            status = TickStatus.UNCHANGED;
        } else if (updated.stage() == NightGeneratorRun.Stage.SUCCEEDED) {
            status = TickStatus.SUCCEEDED;
        } else if (updated.stage() == NightGeneratorRun.Stage.FAILED
                || updated.stage() == NightGeneratorRun.Stage.ABANDONED) {
            status = TickStatus.FAILED;
        } else if (current.stage() != NightGeneratorRun.Stage.WAITING_FOR_RETRY
                && updated.stage() == NightGeneratorRun.Stage.WAITING_FOR_RETRY) {
            status = TickStatus.RETRY_REQUIRED;
        } else {
            status = TickStatus.UPDATED;
        }
        return new TickDecision(
                status,
                updated,
                shouldEmitSmoke(updated),
                shouldEmitMotor(updated));
    }

    /** Smoke is emitted on every positive multiple of the smoke interval while an attempt runs. */
    static boolean shouldEmitSmoke(NightGeneratorRun run) {
        // activeAttemptTicks never reaches 400, because completion resets it to 0. One attempt
        // therefore smokes at 10, 20 … 390 (39 times) and plays the motor at 40 … 360 (9 times).
        return run.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
                && run.activeAttemptTicks() > 0
                && run.activeAttemptTicks() % SMOKE_INTERVAL_TICKS == 0;
    }

    /** Motor sound is emitted on every positive multiple of the motor interval while an attempt runs. */
    static boolean shouldEmitMotor(NightGeneratorRun run) {
        return run.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
                && run.activeAttemptTicks() > 0
                && run.activeAttemptTicks() % MOTOR_INTERVAL_TICKS == 0;
    }

    record InteractionDecision(InteractionStatus status, NightGeneratorRun run) {
        InteractionDecision {
            Objects.requireNonNull(status, "status");
            // Only a started attempt must carry a run. Rejections from begin carry none.
            if (status == InteractionStatus.ATTEMPT_STARTED && run == null) {
                throw new IllegalArgumentException("a started attempt requires persisted run state");
            }
        }
    }

    /** A state transition and the effects that the updated run allows. */
    record TickDecision(
            TickStatus status,
            NightGeneratorRun run,
            boolean emitSmoke,
            boolean emitMotor) {
        TickDecision {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(run, "run");
            // Mirrors the stage check in shouldEmitSmoke and shouldEmitMotor.
            if ((emitSmoke || emitMotor) && run.stage() != NightGeneratorRun.Stage.ATTEMPT_RUNNING) {
                throw new IllegalArgumentException("terminal or waiting runs cannot emit active effects");
            }
        }
    }
}
