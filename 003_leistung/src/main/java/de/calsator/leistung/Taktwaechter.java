/*
 * Measures each server tick from a `vor` mark to the matching `nach` call and counts ticks longer
 * than 50 ms. It tracks the longest tick and logs at most one line per 200 ticks. The state is in
 * plain static fields without synchronisation, so `vor` and `nach` are expected on the same thread
 * in that order.
 */
package de.calsator.leistung;

import java.util.Locale;

/**
 * Misst jeden Server-Takt von vor dem ersten bis nach dem letzten Hörer und meldet zu lange Takte.
 * Nur an mit {@code -Db7.leistung.taktwaechter=true}.
 */
public final class Taktwaechter {

    /** Ob der Wächter angemeldet wird; wird beim Laden der Klasse einmal gelesen. */
    public static final boolean AN = Boolean.getBoolean("b7.leistung.taktwaechter");

    /** Ein Takt bei 20 Takten je Sekunde. */
    static final long SOLL_NANOS = 50_000_000L;
    /** Höchstens eine Meldung je so vielen Takten, damit ein zäher Abschnitt das Log nicht flutet. */
    static final int MELDE_ABSTAND = 200;

    private static long beginn;
    /**
     * -1 means there is no open measurement, so a `nach` without a `vor` is ignored.
     */
    private static int beginnTakt = -1;
    private static int zuLang;
    private static long laengster;
    /**
     * Half of MIN_VALUE makes the first gap check large without overflowing, so the first slow
     * tick is always logged.
     */
    private static int letzteMeldung = Integer.MIN_VALUE / 2;

    private Taktwaechter() {
    }

    /** Vor allen Hörern des Takts. */
    public static void vor(int takt) {
        beginnTakt = takt;
        beginn = System.nanoTime();
    }

    /** Nach allen Hörern des Takts; ein Takt ohne passenden Beginn wird nicht gewertet. */
    public static void nach(int takt) {
        // Only a `nach` for the same tick that `vor` started is measured; the mark is cleared so
        // it cannot be used twice.
        if (takt != beginnTakt) {
            return;
        }
        beginnTakt = -1;
        long dauer = System.nanoTime() - beginn;
        if (dauer <= SOLL_NANOS) {
            return;
        }
        zuLang++;
        laengster = Math.max(laengster, dauer);
        // Example: after a report at tick 1000, slow ticks up to 1199 are only counted, and the
        // next line can appear at tick 1200.
        if (takt - letzteMeldung >= MELDE_ABSTAND) {
            letzteMeldung = takt;
            B7Leistung.LOGGER.info("B7LEISTUNG Takt {} dauerte {} ms ({} zu lange Takte, längster {} ms)", takt,
                    ms(dauer), zuLang, ms(laengster));
        }
    }

    private static String ms(long nanos) {
        return String.format(Locale.ROOT, "%.1f", nanos / 1_000_000.0);
    }
}
