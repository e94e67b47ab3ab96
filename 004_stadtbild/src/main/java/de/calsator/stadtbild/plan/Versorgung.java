/*
 * Utilities switch read once at class load from a system property; only "false", ignoring case,
 * disables it. The four public LongAdder counters can be incremented from many threads without
 * locking and summed with sum() for reports.
 */
package de.calsator.stadtbild.plan;

import java.util.concurrent.atomic.LongAdder;

/** Versorgung: Wasserwerk, Sägewerk, Umspannwerk und Kraftwerk im Stadtplan. */
public final class Versorgung
{

    /** {@code -Db7.stadtbild.versorgung=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.versorgung"));

    /** Wasserwerke, die an den ruhigen Stadtrand verlegt wurden. */
    public static final LongAdder WASSERWERK_UMGEZOGEN = new LongAdder();
    /** Gesetzte Sägewerke. */
    public static final LongAdder SAEGEWERK = new LongAdder();
    /** Gesetzte Umspannwerke. */
    public static final LongAdder UMSPANNWERK = new LongAdder();
    /** Kraftwerke, die erst im zweiten Durchgang Platz fanden. */
    public static final LongAdder KRAFTWERK_ZWEITER = new LongAdder();

    private Versorgung()
    {
    }

    public static boolean an()
    {
        return AN;
    }
}
