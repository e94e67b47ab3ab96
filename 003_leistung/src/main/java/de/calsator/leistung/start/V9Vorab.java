/*
 * Runs one daemon thread that resolves a fixed list of class names in one package through this
 * class's loader. The thread counts the successes and logs the tally and elapsed time at the end.
 * starten and leeren are both synchronized on the class, so each sees the current thread. leeren
 * interrupts the thread, which checks the flag before each name and stops there.
 */
package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * V9-Vorabrechnung: laedt die Klassen der V9-Weltgen-Fakten auf einem Hintergrund-Thread, waehrend
 * der Server noch startet, damit der erste Chunk nicht auf das Laden wartet. Die Klassen werden nur
 * geladen, nicht initialisiert.
 */
public final class V9Vorab {

    private static final String PAKET = "de.quavero.settlements.runtime.worldgen.v9.facts.";

    /** Die Klassen, die beim ersten Weltladen gebraucht werden. */
    static final List<String> KLASSEN = List.of(
            "V9RuntimeLoadGenerationLifecycle",
            "V9RuntimeLoadGenerationCoordinator",
            "V9RuntimeLoadGenerationLoaderHooks",
            "V9RuntimeLoadGenerationReloadListener",
            "V9EffectiveWorldgenRegistrySnapshotCompiler",
            "V9SelectedPackManifestCompiler",
            "V9DtcPackLockCompiler",
            "V9RegistryAliasJournalHooks",
            "V9BoundedCanonicalOps",
            "V10PilotRegionAuthority");

    private static volatile Thread lauf;
    private static final AtomicInteger GELADEN = new AtomicInteger();

    private V9Vorab() {
    }

    /** Startet das Vorabladen; ein noch laufendes wird nicht doppelt gestartet. */
    public static synchronized void starten() {
        if (lauf != null && lauf.isAlive()) {
            return;
        }
        // The counter is reset for each start, so the final log counts only the current run.
        GELADEN.set(0);
        ClassLoader lader = V9Vorab.class.getClassLoader();
        Thread t = new Thread(() -> {
            long beginn = System.nanoTime();
            for (String name : KLASSEN) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                try {
                    // Passing false loads the class without running its static initialisers.
                    Class.forName(PAKET + name, false, lader);
                    GELADEN.incrementAndGet();
                } catch (ClassNotFoundException | LinkageError e) {
                    B7Leistung.LOGGER.debug("B7LEISTUNG V9-Vorab: {} nicht ladbar", name, e);
                }
            }
            B7Leistung.LOGGER.info("B7LEISTUNG V9-Vorab: {}/{} Klassen in {} ms", GELADEN.get(), KLASSEN.size(),
                    String.format(Locale.ROOT, "%.0f", (System.nanoTime() - beginn) / 1e6));
        }, "b7-v9-vorab");
        // As a daemon, the thread never keeps the JVM alive at shutdown.
        t.setDaemon(true);
        lauf = t;
        t.start();
    }

    /** Haelt ein noch laufendes Vorabladen an. */
    public static synchronized void leeren() {
        if (lauf != null) {
            lauf.interrupt();
            lauf = null;
        }
    }
}
