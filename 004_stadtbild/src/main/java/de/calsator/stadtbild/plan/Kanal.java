/*
 * Canal switch read once from a system property at class load, where only "false" in any case
 * turns it off. It also holds three public LongAdder counters that many threads can increment
 * without locking.
 */
package de.calsator.stadtbild.plan;

import java.util.concurrent.atomic.LongAdder;

/** Kanäle entlang der Straßen. */
public final class Kanal
{

    /** {@code -Db7.stadtbild.kanal=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.kanal"));

    /** Berechnete Kanal-Masken. */
    public static final LongAdder MASKEN = new LongAdder();
    /** Kanäle, die bis in Kreisel und Plätze geführt wurden. */
    public static final LongAdder KNOTEN = new LongAdder();
    /** Angeschlossene Teilnetze. */
    public static final LongAdder ANSCHLUESSE = new LongAdder();

    private Kanal()
    {
    }

    public static boolean an()
    {
        return AN;
    }
}
