/*
 * Turns the arguments of the preview command into panel lines, hands them to Klient and logs them
 * as one line joined by " | ". zeilen picks the content by art. "zu" yields null, which clears the
 * panel; "inventar" and "menue" give a single frame line; any other value gives the full
 * three-line panel.
 */
package de.calsator.leistung.client;

import de.calsator.leistung.B7Leistung;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Vorschau der Vorbereitungs-Anzeige fuer {@code /b7vorbereitung}: {@code zu} nimmt sie weg,
 * {@code inventar} und {@code menue} zeigen den Rahmen ueber Inventar bzw. Menue, {@code zeigen}
 * die ganze Anzeige mit Phase, Fortschritt und Prolog.
 */
public final class Vorschau {

    private Vorschau() {
    }

    /**
     * Baut die Zeilen der Anzeige aus den Angaben, zeigt sie an und schreibt sie ins Log.
     * {@code gui} ist die GUI-Groesse (0 = automatisch), {@code bild} das Hintergrundbild.
     */
    public static void ausfuehren(String art, String phase, int fertig, int gesamt, String prolog, int gui, String bild) {
        List<String> zeilen = zeilen(art, phase, fertig, gesamt, prolog, gui, bild);
        Klient.anzeigen(zeilen);
        B7Leistung.LOGGER.info("B7LEISTUNG VORSCHAU {}: {}", art, zeilen == null ? "zu" : String.join(" | ", zeilen));
    }

    /** Die Zeilen zur Art; {@code null} fuer {@code zu}. */
    static List<String> zeilen(String art, String phase, int fertig, int gesamt, String prolog, int gui, String bild) {
        if ("zu".equals(art)) {
            return null;
        }
        List<String> zeilen = new ArrayList<>();
        String rahmen = "GUI " + (gui == 0 ? "automatisch" : gui) + ", Bild " + bild;
        switch (art) {
            case "inventar" -> zeilen.add("Vorschau Inventar: " + rahmen);
            case "menue" -> zeilen.add("Vorschau Men\u00fc: " + rahmen);
            default -> {
                // More done than total counts as complete; an empty total shows 0 %.
                int anteil = gesamt <= 0 ? 0 : (int) Math.min(100, 100L * fertig / gesamt);
                // Locale.ROOT keeps the number format independent of the system locale.
                zeilen.add(String.format(Locale.ROOT, "Welt wird vorbereitet: %s  %d/%d  %d%%", phase, fertig, gesamt,
                        anteil));
                zeilen.add("Prolog: " + prolog);
                zeilen.add(rahmen);
            }
        }
        return zeilen;
    }
}
