/*
 * Sets the priority of every thread whose name starts with "dtc-" to a target priority. It checks
 * only every 100th tick, which is how it picks up threads created in between. While `Vorbereitung`
 * is active the target is normal priority; otherwise it is the configured value, or 3 if that
 * cannot be read.
 */
package de.calsator.leistung;

/**
 * Drosselt die Planungs-Threads „dtc-…“ auf die eingestellte Priorität; während der
 * Weltvorbereitung laufen sie mit normaler Priorität.
 */
final class Prioritaet {

    /** Namensanfang der Planungs-Threads. */
    static final String PRAEFIX = "dtc-";
    /** Alle 5 s (100 Takte) werden neue Threads erfasst. */
    static final int ABSTAND = 100;

    private Prioritaet() {
    }

    static void tick(int takt) {
        // Checking all threads is costly, so it runs only on ticks divisible by 100; example: takt
        // 200 runs, 201 does not.
        if (takt % ABSTAND != 0) {
            return;
        }
        int ziel = ziel();
        // `getAllStackTraces` is used here only to obtain the set of all live threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads already at the target are left alone, so repeated checks do not call
            // `setPriority` again.
            if (t.getName().startsWith(PRAEFIX) && t.getPriority() != ziel) {
                t.setPriority(ziel);
            }
        }
    }

    /** Normale Priorität während der Vorbereitung, sonst die Einstellung (nicht lesbar: 3). */
    static int ziel() {
        if (Vorbereitung.volleKraft()) {
            return Thread.NORM_PRIORITY;
        }
        try {
            return B7Leistung.WELTGEN_PRIORITAET.get();
        } catch (RuntimeException e) {
            // A config value that cannot be read, for example before the config is loaded, falls
            // back to 3.
            return 3;
        }
    }
}
