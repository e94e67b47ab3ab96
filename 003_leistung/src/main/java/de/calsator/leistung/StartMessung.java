/*
 * Measures how long the server takes to start. `starten` stores a `nanoTime` mark, and `beenden`
 * logs the elapsed seconds to two decimals and then resets the mark, so each start is reported
 * only once.
 */
package de.calsator.leistung;

import java.util.Locale;

/** Misst die Zeit von „Server startet gleich“ bis „Server gestartet“. */
public final class StartMessung {

    private static volatile long beginn;

    private StartMessung() {
    }

    public static void starten() {
        beginn = System.nanoTime();
    }

    /** Meldet die Startdauer; ohne vorheriges {@link #starten()} nichts. */
    public static void beenden() {
        long b = beginn;
        // A mark of 0 means no start was recorded, or it was already reported.
        if (b == 0) {
            return;
        }
        // Reset before logging, so a second `beenden` without a new start logs nothing.
        beginn = 0;
        B7Leistung.LOGGER.info("B7LEISTUNG Serverstart in {} s", String.format(Locale.ROOT, "%.2f",
                (System.nanoTime() - b) / 1_000_000_000.0));
    }
}
