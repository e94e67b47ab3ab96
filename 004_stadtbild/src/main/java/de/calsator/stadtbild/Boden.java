/*
 * Decides whether lowering the surface to the marked ground height may run, which needs both its
 * own switch and Welt.AN. It reports the two states for the shutdown statistics.
 */
package de.calsator.stadtbild;

/**
 * Boden: senkt die Oberfläche auf die im Chunk vermerkte Bodenhöhe ab (siehe {@link Marke}).
 * Nur an, wenn der Schalter an ist und die Welt es zulässt ({@link Welt#AN}).
 */
public final class Boden
{

    /** {@code -Db7.stadtbild.boden=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.boden"));

    private Boden()
    {
    }

    public static boolean an()
    {
        // AN is fixed at class load, while Welt.AN is read on every call.
        return AN && Welt.AN;
    }

    /** Zustand für die Statistik beim Herunterfahren. */
    public static String bericht()
    {
        // The switch and the world state are reported separately, so "aus" shows which one turned
        // the ground off.
        return "Boden " + (AN ? "an" : "AUS") + ", Welt " + (Welt.AN ? "an" : "AUS (" + Welt.grund() + ")");
    }
}
