/*
 * Builds a one-line status report of the `merker` switch, the shape cache from `Formen` and the
 * number of chunks cached in `Saeulen`.
 */
package de.calsator.leistung;

import de.calsator.leistung.start.Formen;

/** Bericht über die exakten Zwischenspeicher (Schalter {@code merker}). */
public final class Merker {

    private Merker() {
    }

    public static String bericht() {
        return "Merker " + (B7Leistung.an(B7Leistung.MERKER) ? "an" : "aus") + "; " + Formen.bericht()
                + "; Säulen " + Saeulen.anzahl() + " Chunks";
    }
}
