/*
 * Holds one process-wide progress snapshot for preparing a new world and replaces it atomically,
 * so the loading screen can read it from any thread through snapshot(). begin() opens a numbered
 * session, report and advance move it forward, and complete or cancel ends it. The methods that
 * take a session id change the snapshot only when that id matches the current one, so a stale
 * attempt cannot overwrite a newer one. The overloads without an id act on whatever session is
 * current at the time of the call.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Truthful coarse generation progress for the world-loading screen. */
public final class NewWorldLoadingStatus {
    /**
     * Starts idle with session 0, which every session-checked update treats as no match.
     */
    private static final AtomicReference<Snapshot> CURRENT = new AtomicReference<>(Snapshot.idle());
    /**
     * Ids come from incrementAndGet, so the first begin() returns 1 and no real session is ever 0.
     */
    private static final AtomicLong NEXT_SESSION = new AtomicLong();

    private NewWorldLoadingStatus() {
    }

    /** Publishes the start of one continuous server-preparation attempt. */
    public static long begin() {
        long session = NEXT_SESSION.incrementAndGet();
        long now = System.nanoTime();
        // Overwrites unconditionally, so an earlier session that is still running is dropped and
        // its later reports are ignored because its id no longer matches; both timestamps start at
        // the same instant.
        CURRENT.set(new Snapshot(
                session,
                Phase.SITE_SEARCH,
                Phase.SITE_SEARCH.percent(),
                "Server und Daten vorbereiten",
                true,
                now,
                now
        ));
        return session;
    }

    public static void advance(Phase phase) {
        // Passes the current session back in, so on an idle or finished snapshot the call has no
        // effect; the phase's own percent and label are used.
        Snapshot current = CURRENT.get();
        report(current.session(), phase, phase.percent(), phase.label());
    }

    public static void report(Phase phase, int percent, String detail) {
        Snapshot current = CURRENT.get();
        report(current.session(), phase, percent, detail);
    }

    /** Reports progress only for the matching active generation attempt. */
    public static void report(long expectedSession, Phase phase, int percent, String detail) {
        Objects.requireNonNull(phase, "new-world phase");
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException("new-world progress must be within 0..100");
        }
        // A null or blank detail falls back to the phase label.
        String selectedDetail = detail == null || detail.isBlank() ? phase.label() : detail;
        // updateAndGet may rerun the lambda under contention, so it only reads captured values and
        // the current snapshot.
        CURRENT.updateAndGet(current -> {
            // Drops the update when the session is 0, belongs to another attempt, has ended, or
            // would lower the shown percent; e.g. after 40 is reported, a report of 35 leaves the
            // snapshot at 40, while another report of 40 still updates phase and detail.
            if (expectedSession <= 0L
                    || current.session() != expectedSession
                    || !current.active()
                    || percent < current.percent()) {
                return current;
            }
            // Keeps the start time while the phase stays the same and resets it on a change, so
            // phaseStartedNanos measures time spent in the current phase.
            long phaseStarted = current.phase() == phase
                    ? current.phaseStartedNanos()
                    : System.nanoTime();
            return new Snapshot(
                    current.session(),
                    phase,
                    percent,
                    selectedDetail,
                    true,
                    current.sessionStartedNanos(),
                    phaseStarted
            );
        });
    }

    public static void complete() {
        Snapshot current = CURRENT.get();
        complete(current.session());
    }

    /** Marks a specific attempt finished without disturbing a newer replacement. */
    public static void complete(long expectedSession) {
        // Unlike report, this does not require an active session, so a repeated call only stamps a
        // new phase start time; active=false makes activeSession return 0 and blocks further
        // reports.
        CURRENT.updateAndGet(current -> expectedSession <= 0L || current.session() != expectedSession
                ? current
                : new Snapshot(
                        current.session(),
                        Phase.WORLD_ENTER,
                        100,
                        Phase.WORLD_ENTER.label(),
                        false,
                        current.sessionStartedNanos(),
                        System.nanoTime()
                ));
    }

    public static void cancel() {
        // Resets to idle whichever session is current.
        CURRENT.set(Snapshot.idle());
    }

    /** Clears only the matching attempt. */
    public static void cancel(long expectedSession) {
        CURRENT.updateAndGet(current -> expectedSession <= 0L || current.session() != expectedSession
                ? current
                : Snapshot.idle());
    }

    /** Returns zero once no generation attempt is active. */
    public static long activeSession() {
        Snapshot current = CURRENT.get();
        // A completed session keeps its id in the snapshot but yields 0 here because it is no
        // longer active.
        return current.active() ? current.session() : 0L;
    }

    public static Snapshot snapshot() {
        return CURRENT.get();
    }

    /**
     * Each phase has a default label and percent used by advance, and SITE_SEARCH's by begin.
     */
    public enum Phase {
        IDLE("", 0),
        SITE_SEARCH("Weltstart vorbereiten", 5),
        SCAN_TERRAIN("Gelände und Standorte prüfen", 12),
        PLACE_REGIONAL_FLEET("Städte und Dörfer platzieren", 35),
        COMPACT_LAYOUT("Kompaktes Stadtlayout planen", 25),
        CONNECT_ROADS("Straßen verbinden", 40),
        MATERIALIZE_CITIES("Städte materialisieren", 55),
        PREPARE_TERRAIN("Terrain vorbereiten", 60),
        AUDIT_STRUCTURES("Strukturen absichern", 68),
        CHECK_SPAWN_CORRIDOR("Spawnkorridor prüfen", 70),
        CONNECT_EXTERNAL("Externe Wege verbinden", 78),
        SELECT_SPAWN("Spawnposition auswählen", 80),
        PERSIST_BLUEPRINT("Weltplan sicher speichern", 86),
        GENERATE_SPAWN_CHUNKS("Spawnchunks erzeugen", 90),
        WORLD_ENTER("Welt betreten", 100);

        private final String label;
        private final int percent;

        Phase(String label, int percent) {
            this.label = label;
            this.percent = percent;
        }

        public String label() {
            return label;
        }

        public int percent() {
            return percent;
        }
    }

    /**
     * Nanosecond fields hold System.nanoTime values, which only have meaning as differences.
     */
    public record Snapshot(
            long session,
            Phase phase,
            int percent,
            String detail,
            boolean active,
            long sessionStartedNanos,
            long phaseStartedNanos
    ) {
        /**
         * Session 0 and inactive, so every session-checked call ignores it.
         */
        private static Snapshot idle() {
            return new Snapshot(0L, Phase.IDLE, 0, "", false, 0L, 0L);
        }
    }
}
