/*
 * Draws a text panel over every screen after it renders, for as long as a list of lines is set.
 * Vorschau sets or clears the lines through anzeigen. The hook registered in init reads them on
 * each frame, and uebernimmt reports whether any lines are set.
 */
package de.calsator.leistung.client;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Klient: zeigt die Anzeige der Weltvorbereitung (oder ihre Vorschau) ueber dem Bildschirm. Solange
 * eine Anzeige steht, uebernimmt der Klient, und Ladeleiste und Klickfang des Startfensters entfallen.
 */
public final class Klient {

    /** Die angezeigten Zeilen, {@code null} wenn keine Anzeige steht. */
    private static volatile List<String> zeilen;

    private Klient() {
    }

    /** Meldet das Zeichnen der Anzeige am Spiel-Bus an. */
    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post.class, Klient::zeichnen);
    }

    public static boolean uebernimmt() {
        return zeilen != null;
    }

    /** Setzt die Anzeige; {@code null} nimmt sie weg. */
    static void anzeigen(List<String> neu) {
        zeilen = neu;
    }

    private static void zeichnen(ScreenEvent.Render.Post e) {
        // The list is read once into a local, so a concurrent anzeigen(null) cannot turn it null
        // halfway through the frame.
        List<String> z = zeilen;
        if (z == null) {
            return;
        }
        var font = Minecraft.getInstance().font;
        int breite = 0;
        for (String zeile : z) {
            breite = Math.max(breite, font.width(zeile));
        }
        // The widest line is centred, and every line starts at that same x. Each line is 12 px
        // high: with a GUI height of 240 and three lines, y is 160 and the panel spans 155 to 198.
        int x = (e.getGuiGraphics().guiWidth() - breite) / 2;
        // The panel sits in the lower third, at least 8 px from the top.
        int y = Math.max(8, e.getGuiGraphics().guiHeight() * 2 / 3);
        e.getGuiGraphics().fill(x - 8, y - 5, x + breite + 8, y + 12 * z.size() + 2, 0xB010151B);
        for (int i = 0; i < z.size(); i++) {
            e.getGuiGraphics().text(font, z.get(i), x, y + 12 * i, 0xFFF4F1EA, true);
        }
    }
}
