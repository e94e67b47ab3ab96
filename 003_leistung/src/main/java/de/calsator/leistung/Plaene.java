/*
 * Keeps the thread-safe first-in, first-out queue of chunks that `Vorbereitung.planen` fills ring
 * by ring and `schritt` takes from. Chunks therefore come out in the order they were planned.
 */
package de.calsator.leistung;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Geplante Chunks der Weltvorbereitung, nächste zuerst; je Chunk die Koordinaten {x, z}.
 */
final class Plaene {

    /**
     * Each entry is a fresh two-element array of chunk coordinates.
     */
    private static final ConcurrentLinkedQueue<int[]> OFFEN = new ConcurrentLinkedQueue<>();

    private Plaene() {
    }

    static void planen(int chunkX, int chunkZ) {
        OFFEN.add(new int[] {chunkX, chunkZ});
    }

    /** Der nächste geplante Chunk, {@code null} wenn keiner mehr offen ist. */
    static int[] naechster() {
        return OFFEN.poll();
    }

    static void leeren() {
        OFFEN.clear();
    }
}
