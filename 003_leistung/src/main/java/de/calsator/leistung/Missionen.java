/*
 * Holds a process-wide concurrent map for precomputed missions that can report its size and be
 * cleared. Its entries do not survive a server restart, because the map exists only in memory.
 */
package de.calsator.leistung;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Vorausberechnete Missionen je Schlüssel; gilt nur für einen Serverlauf.
 */
public final class Missionen {

    /**
     * Concurrent, so it can be filled and read from several threads at once.
     */
    private static final ConcurrentHashMap<Object, Object> VORRAT = new ConcurrentHashMap<>();

    private Missionen() {
    }

    /** Wie viele Missionen vorrätig sind. */
    public static int vorrat() {
        return VORRAT.size();
    }

    public static void leeren() {
        VORRAT.clear();
    }
}
