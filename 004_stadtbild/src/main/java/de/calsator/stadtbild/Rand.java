/*
 * Holds the on/off switch for the town edge together with shared static counters for the adjusted
 * columns of additional-town transitions and their x/z range.
 */
package de.calsator.stadtbild;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Stadtrand: Übergänge zwischen Zusatzstadt und umgebendem Gelände. Zählt die angeglichenen Spalten
 * und den Bereich, in dem sie lagen.
 */
public final class Rand
{

    /** {@code -Db7.stadtbild.rand=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.rand"));

    /** Angeglichene Spalten der Zusatzstadt-Übergänge. */
    public static final LongAdder ZUSATZ_SPALTEN = new LongAdder();
    /** Bereich der Übergänge; ohne Spalte bleiben min über max stehen. */
    public static final AtomicInteger ZUSATZ_MIN_X = new AtomicInteger(Integer.MAX_VALUE);
    /**
     * Nothing here resets these counters, so they accumulate over the whole JVM run. LongAdder
     * lets many threads add to the column count without contending on one field.
     */
    public static final AtomicInteger ZUSATZ_MAX_X = new AtomicInteger(Integer.MIN_VALUE);
    public static final AtomicInteger ZUSATZ_MIN_Z = new AtomicInteger(Integer.MAX_VALUE);
    public static final AtomicInteger ZUSATZ_MAX_Z = new AtomicInteger(Integer.MIN_VALUE);

    private Rand()
    {
    }

    /**
     * AN is read once at class load; only the text "false", in any letter case, switches it off.
     */
    public static boolean an()
    {
        return AN;
    }
}
