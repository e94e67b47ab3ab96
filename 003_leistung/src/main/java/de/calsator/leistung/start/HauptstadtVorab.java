/*
 * Keeps planned capitals keyed by world seed in a static map, which leeren empties at server end.
 */
package de.calsator.leistung.start;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Vorab geplante Hauptstaedte je Welt-Saat; gilt nur fuer einen Serverlauf.
 */
public final class HauptstadtVorab {

    private static final ConcurrentHashMap<Long, Object> PLAENE = new ConcurrentHashMap<>();

    private HauptstadtVorab() {
    }

    /** Leert die Vorabplaene am Server-Ende, damit sie nicht in die naechste Welt gelangen. */
    public static void leeren() {
        PLAENE.clear();
    }
}
