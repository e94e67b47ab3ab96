/*
 * Decides every state change of a night generator run as pure functions that return new
 * NightGeneratorRun values. begin checks the clock and fixes both deadlines at the end of the
 * night window. observe is then called per observation to count consecutive active game ticks
 * toward ATTEMPT_TICKS, and startNextAttempt resumes a run parked in WAITING_FOR_RETRY. Both first
 * call terminalAt, so a backwards, negative or late time fails the run before any progress is
 * counted. Every later run is built through copy, so the NightGeneratorRun constructor checks each
 * transition.
 */
package de.quavero.settlements.runtime.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Pure rules for the night generator mission.  The policy uses no Minecraft types.
 */
public final class NightGeneratorPolicy {

    /**
     * World clock ticks are reduced modulo this length to get the time of day.
     */
    public static final long DAY_TICKS = 24_000L;

    /** Time-of-day window in which a run may be accepted or begun. */
    public static final long WINDOW_START_TICK = 16_000L;
    /**
     * Exclusive end of the window, and also the time of day that begin turns into both deadlines.
     */
    public static final long WINDOW_DEADLINE_TICK = 22_000L;

    /** Active ticks needed to complete one attempt. */
    public static final int ATTEMPT_TICKS = 400;

    /** Default number of game ticks per world clock tick used for the game-time deadline. */
    public static final int DTC_GAME_TICKS_PER_CLOCK_TICK = 3;

    private NightGeneratorPolicy() {}

    public static boolean rallyAcceptanceOpen(long worldClockTick) {
        // floorMod keeps the time of day in 0..23999 even for negative clocks; -1000 maps to
        // 23000, which lies outside the window.
        long timeOfDay = Math.floorMod(worldClockTick, DAY_TICKS);
        return timeOfDay >= WINDOW_START_TICK && timeOfDay < WINDOW_DEADLINE_TICK;
    }

    /** Begins a run with the default game ticks per clock tick. */
    public static BeginDecision begin(UUID questUuid, long gameTick, long worldClockTick) {
        return begin(questUuid, gameTick, worldClockTick, DTC_GAME_TICKS_PER_CLOCK_TICK);
    }

    /**
     * Begins a run whose deadlines are the end of the night window, measured both in game ticks and
     * in world clock ticks.
     */
    public static BeginDecision begin(
            UUID questUuid,
            long gameTick,
            long worldClockTick,
            int gameTicksPerClockTick) {
        Objects.requireNonNull(questUuid, "questUuid");
        // Ratios outside 1..64 are refused as INVALID_TIME rather than clamped.
        if (gameTicksPerClockTick < 1 || gameTicksPerClockTick > 64) {
            return BeginDecision.rejected(BeginStatus.INVALID_TIME);
        }
        if (!validTime(gameTick, worldClockTick)) {
            return BeginDecision.rejected(BeginStatus.INVALID_TIME);
        }
        long timeOfDay = Math.floorMod(worldClockTick, DAY_TICKS);
        if (timeOfDay < WINDOW_START_TICK || timeOfDay >= WINDOW_DEADLINE_TICK) {
            return BeginDecision.rejected(BeginStatus.OUTSIDE_NIGHT_WINDOW);
        }

        // With worldClockTick 40,000 the time of day is 16,000, leaving 6,000; with gameTick
        // 100,000 and ratio 3 this gives gameDeadline 118,000 and worldDeadline 46,000.
        long remainingWorldTicks = WINDOW_DEADLINE_TICK - timeOfDay;
        long gameDeadline;
        long worldDeadline;
        // Exact arithmetic turns a deadline past Long.MAX_VALUE into a rejection instead of a
        // wrapped negative value.
        try {
            gameDeadline = Math.addExact(gameTick, Math.multiplyExact(remainingWorldTicks, gameTicksPerClockTick));
            worldDeadline = Math.addExact(worldClockTick, remainingWorldTicks);
        } catch (ArithmeticException overflow) {
            return BeginDecision.rejected(BeginStatus.UNREPRESENTABLE_DEADLINE);
        }

        // The first attempt starts at once with zero attempts and ticks, and records the begin
        // times as the last observation, so the very next game tick can already earn progress.
        NightGeneratorRun run = new NightGeneratorRun(
                NightGeneratorRun.CONTRACT_VERSION,
                questUuid,
                NightGeneratorRun.Stage.ATTEMPT_RUNNING,
                requiredAttempts(questUuid),
                0,
                0,
                gameDeadline,
                worldDeadline,
                gameTick,
                worldClockTick,
                NightGeneratorRun.EndReason.NONE);
        return BeginDecision.started(run);
    }

    /** Starts the second and final attempt; any invalid or expired interval ends permanently failed. */
    public static NightGeneratorRun startNextAttempt(
            NightGeneratorRun run,
            long gameTick,
            long worldClockTick) {
        Objects.requireNonNull(run, "run");
        // In any other stage the call does nothing and returns the same instance.
        if (run.stage() != NightGeneratorRun.Stage.WAITING_FOR_RETRY) {
            return run;
        }
        NightGeneratorRun terminal = terminalAt(run, gameTick, worldClockTick);
        if (terminal != null) {
            return terminal;
        }
        // Only the stage, tick count and observation times change, so completedAttempts stays at
        // one and the retry must still finish before the deadlines fixed by begin.
        return copy(
                run,
                NightGeneratorRun.Stage.ATTEMPT_RUNNING,
                run.completedAttempts(),
                0,
                gameTick,
                worldClockTick,
                NightGeneratorRun.EndReason.NONE);
    }

    /**
     * Advances the run by one observation; an attempt tick is earned only while active and on the
     * game tick right after the last observed one.
     */
    public static NightGeneratorRun observe(
            NightGeneratorRun run,
            long gameTick,
            long worldClockTick,
            Activity activity) {
        Objects.requireNonNull(run, "run");
        Objects.requireNonNull(activity, "activity");
        // Terminal runs come back as the same instance, so a caller can detect "no change" by
        // reference.
        if (run.terminal()) {
            return run;
        }
        // Time checks come before the abandoned check, so an abandonment observed after a deadline
        // is recorded as FAILED with DEADLINE_REACHED.
        NightGeneratorRun terminal = terminalAt(run, gameTick, worldClockTick);
        if (terminal != null) {
            return terminal;
        }
        if (activity == Activity.ABANDONED) {
            return copy(
                    run,
                    NightGeneratorRun.Stage.ABANDONED,
                    run.completedAttempts(),
                    run.activeAttemptTicks(),
                    gameTick,
                    worldClockTick,
                    NightGeneratorRun.EndReason.ABANDONED);
        }

        // Paused, unloaded or waiting runs earn nothing, and neither does an observation after a
        // gap in game ticks, although the progress already earned is kept.
        boolean earnsGameplayTick = run.stage() == NightGeneratorRun.Stage.ATTEMPT_RUNNING
                && activity == Activity.ACTIVE
                && immediatelyFollows(run.lastObservedGameTick(), gameTick);
        if (!earnsGameplayTick) {
            // A non-earning observation still moves the last observed times forward, so the next
            // consecutive tick can earn again.
            return copy(
                    run,
                    run.stage(),
                    run.completedAttempts(),
                    run.activeAttemptTicks(),
                    gameTick,
                    worldClockTick,
                    NightGeneratorRun.EndReason.NONE);
        }

        int nextAttemptTicks = run.activeAttemptTicks() + 1;
        // Earned ticks 1 to 399 stay in the attempt; the 400th completes it and resets the count
        // to 0, so a stored run never holds ATTEMPT_TICKS.
        if (nextAttemptTicks < ATTEMPT_TICKS) {
            return copy(
                    run,
                    NightGeneratorRun.Stage.ATTEMPT_RUNNING,
                    run.completedAttempts(),
                    nextAttemptTicks,
                    gameTick,
                    worldClockTick,
                    NightGeneratorRun.EndReason.NONE);
        }

        int nextCompletedAttempts = run.completedAttempts() + 1;
        // With one required attempt the first completion succeeds; with two, it parks the run in
        // WAITING_FOR_RETRY until startNextAttempt is called.
        if (nextCompletedAttempts == run.requiredAttempts()) {
            return copy(
                    run,
                    NightGeneratorRun.Stage.SUCCEEDED,
                    nextCompletedAttempts,
                    0,
                    gameTick,
                    worldClockTick,
                    NightGeneratorRun.EndReason.COMPLETED);
        }
        return copy(
                run,
                NightGeneratorRun.Stage.WAITING_FOR_RETRY,
                nextCompletedAttempts,
                0,
                gameTick,
                worldClockTick,
                NightGeneratorRun.EndReason.NONE);
    }

    /** One or two attempts, derived deterministically from the quest UUID. */
    public static int requiredAttempts(UUID questUuid) {
        Objects.requireNonNull(questUuid, "questUuid");
        // Takes the lowest bit of the XOR of both UUID halves: differing low bits give 1 + 1 = 2
        // attempts, and equal low bits give 1.
        return 1 + (int) ((questUuid.getMostSignificantBits() ^ questUuid.getLeastSignificantBits()) & 1L);
    }

    /** An observed deadline or invalid interval permanently fails non-terminal preparation. */
    private static NightGeneratorRun terminalAt(
            NightGeneratorRun run,
            long gameTick,
            long worldClockTick) {
        // Failing here keeps the previous observation times, so the stored times stay non-negative
        // and never move backwards, as the constructor requires.
        if (!validTime(gameTick, worldClockTick)
                || gameTick < run.lastObservedGameTick()) {
            return copy(
                    run,
                    NightGeneratorRun.Stage.FAILED,
                    run.completedAttempts(),
                    run.activeAttemptTicks(),
                    run.lastObservedGameTick(),
                    run.lastObservedWorldClockTick(),
                    NightGeneratorRun.EndReason.INVALID_TIME);
        }
        // Reaching either deadline, or a time of day outside the window, for example after the
        // clock jumps to morning, ends the run as DEADLINE_REACHED.
        long worldTimeOfDay = Math.floorMod(worldClockTick, DAY_TICKS);
        boolean deadlinePassed = gameTick >= run.deadlineGameTick()
                || worldClockTick >= run.deadlineWorldClockTick()
                || worldTimeOfDay < WINDOW_START_TICK
                || worldTimeOfDay >= WINDOW_DEADLINE_TICK;
        if (!deadlinePassed) {
            return null;
        }
        return copy(
                run,
                NightGeneratorRun.Stage.FAILED,
                run.completedAttempts(),
                run.activeAttemptTicks(),
                gameTick,
                worldClockTick,
                NightGeneratorRun.EndReason.DEADLINE_REACHED);
    }

    private static boolean validTime(long gameTick, long worldClockTick) {
        return gameTick >= 0L && worldClockTick >= 0L;
    }

    /**
     * Holds only for consecutive ticks: with previous 99, current 100 qualifies but 101 does not.
     */
    private static boolean immediatelyFollows(long previous, long current) {
        return current > previous && current - previous == 1L;
    }

    /**
     * Carries over the version, UUID, required attempts and both deadlines, so no transition can
     * change a run's identity or its deadlines.
     */
    private static NightGeneratorRun copy(
            NightGeneratorRun run,
            NightGeneratorRun.Stage stage,
            int completedAttempts,
            int activeAttemptTicks,
            long gameTick,
            long worldClockTick,
            NightGeneratorRun.EndReason endReason) {
        return new NightGeneratorRun(
                run.contractVersion(),
                run.questUuid(),
                stage,
                run.requiredAttempts(),
                completedAttempts,
                activeAttemptTicks,
                run.deadlineGameTick(),
                run.deadlineWorldClockTick(),
                gameTick,
                worldClockTick,
                endReason);
    }

    /**
     * Only ACTIVE earns ticks and ABANDONED ends the run; PAUSED and UNLOADED only record the
     * observation.
     */
    public enum Activity { ACTIVE, PAUSED, UNLOADED, ABANDONED }

    public enum BeginStatus {
        STARTED,
        OUTSIDE_NIGHT_WINDOW,
        INVALID_TIME,
        UNREPRESENTABLE_DEADLINE
    }

    public record BeginDecision(BeginStatus status, Optional<NightGeneratorRun> run) {
        public BeginDecision {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(run, "run");
            // A run must be present exactly when the status is STARTED, so callers can call
            // orElseThrow on a started decision.
            if ((status == BeginStatus.STARTED) != run.isPresent()) {
                throw new IllegalArgumentException("only a started decision may contain a run");
            }
        }

        private static BeginDecision started(NightGeneratorRun run) {
            return new BeginDecision(BeginStatus.STARTED, Optional.of(run));
        }

        private static BeginDecision rejected(BeginStatus status) {
            return new BeginDecision(status, Optional.empty());
        }
    }
}
