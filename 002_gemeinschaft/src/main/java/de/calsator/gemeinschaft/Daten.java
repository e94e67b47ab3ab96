/*
 * Keeps one in-memory state per world of land claims, known players, groups, open invitations and
 * rule overrides, and moves it to and from a pretty-printed JSON file in the world folder. `laden`
 * resets the state and reads the file, and `schliessen` saves and then clears it. Every other
 * class reads and changes the shared `Inhalt` through `inhalt()` and marks a change with
 * `geaendert()`. `speichernWennNoetig` writes the file only when that flag is set. Holding on to
 * the `Inhalt` reference is only valid between one `laden` and the next `schliessen`, because both
 * put a new object in its place.
 */
package de.calsator.gemeinschaft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Gespeicherter Stand je Welt: Ansprüche, Spieler, Gruppen, Einladungen und geänderte Regeln.
 * Liegt als {@code b7_gemeinschaft.json} im Weltordner; geschrieben wird nur, was geändert wurde.
 */
final class Daten {

    private static final Logger LOGGER = LogUtils.getLogger();
    static final String DATEI = "b7_gemeinschaft.json";
    /**
     * Pretty printing keeps the world file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Ein Landanspruch: Position des Anspruch-Blocks, Besitzer (UUID) und Setzzeit (ms). */
    static final class Anspruch {
        String dim;
        int x, y, z;
        String besitzer;
        long gesetzt;
    }

    /** Was über einen Spieler bekannt ist: Name, zuletzt gesehen (ms) und sein Bett. */
    static final class Spieler {
        String name;
        long zuletzt;
        boolean bett;
        String bettDim;
        int bx, by, bz;
    }

    /** Der ganze Stand. */
    static final class Inhalt {
        List<Anspruch> ansprueche = new ArrayList<>();
        Map<String, Spieler> spieler = new LinkedHashMap<>();
        /** Spieler-UUID → Gruppe (UUID des Gründers, oder eine neue, wenn diese noch eine ältere Gruppe bezeichnet). */
        Map<String, String> gruppen = new LinkedHashMap<>();
        /** Eingeladener → Einladender. */
        Map<String, String> einladungen = new LinkedHashMap<>();
        /** Vom Standard abweichende Regelwerte. */
        Map<String, Integer> regeln = new LinkedHashMap<>();
    }

    /**
     * Shared by every caller and replaced as a whole by `laden` and `schliessen`.
     */
    private static Inhalt inhalt = new Inhalt();
    /**
     * Null until `laden` and again after `schliessen`; while it is null, saving does nothing.
     */
    private static Path pfad;
    /**
     * Dirty flag; it is cleared by `laden` and `schliessen` and after a save that succeeds.
     */
    private static boolean geaendert;

    private Daten() {
    }

    static Inhalt inhalt() {
        return inhalt;
    }

    /** Lädt den Stand aus dem Weltordner; fehlt die Datei, beginnt ein leerer Stand. */
    static void laden(Path weltordner) {
        pfad = weltordner.resolve(DATEI);
        // The state is reset before anything is read, so a missing or broken file always leaves an
        // empty state, never the previous world's.
        geaendert = false;
        inhalt = new Inhalt();
        if (!Files.isRegularFile(pfad)) return;
        try {
            Inhalt gelesen = GSON.fromJson(Files.readString(pfad, StandardCharsets.UTF_8), Inhalt.class);
            // Gson returns null for an empty file, and then the empty state stays.
            if (gelesen != null) inhalt = vervollstaendigt(gelesen);
        } catch (IOException | JsonParseException e) {
            // An unreadable file is kept aside so that the next save does not overwrite it.
            LOGGER.error("B7GEMEINSCHAFT {} nicht lesbar, beginne leer", pfad, e);
            try {
                // REPLACE_EXISTING means a second broken load overwrites the earlier `.kaputt`
                // copy.
                Files.move(pfad, pfad.resolveSibling(DATEI + ".kaputt"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // The original stays; the next save replaces it.
            }
        }
    }

    /** Fehlende Felder einer älteren Datei bekommen leere Werte. */
    private static Inhalt vervollstaendigt(Inhalt i) {
        // Any list or map that is still null after parsing, for example one written as null in the
        // file, becomes empty, so callers never need null checks.
        Inhalt leer = new Inhalt();
        if (i.ansprueche == null) i.ansprueche = leer.ansprueche;
        if (i.spieler == null) i.spieler = leer.spieler;
        if (i.gruppen == null) i.gruppen = leer.gruppen;
        if (i.einladungen == null) i.einladungen = leer.einladungen;
        if (i.regeln == null) i.regeln = leer.regeln;
        return i;
    }

    /** Speichert und vergisst den Stand (Server hält an). */
    static void schliessen() {
        // Saving comes first because `pfad` is still needed to write the file.
        speichernWennNoetig();
        pfad = null;
        inhalt = new Inhalt();
        geaendert = false;
    }

    static void geaendert() {
        geaendert = true;
    }

    static void speichernWennNoetig() {
        // Nothing is written while no world is loaded or nothing has changed since the last save.
        if (!geaendert || pfad == null) return;
        try {
            // Written to a temporary file first, so a crash while writing leaves the old file.
            Path neu = pfad.resolveSibling(DATEI + ".neu");
            Files.writeString(neu, GSON.toJson(inhalt), StandardCharsets.UTF_8);
            // The atomic move replaces the old file in one step, so readers see either the old
            // content or the new.
            Files.move(neu, pfad, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // The flag is cleared only after success, so a failed save is tried again on the next
            // call.
            geaendert = false;
        } catch (IOException e) {
            LOGGER.error("B7GEMEINSCHAFT {} nicht gespeichert", pfad, e);
        }
    }

    /** Der Eintrag des Spielers; legt ihn an oder aktualisiert den Namen. */
    static Spieler spielerAnlegen(String uuid, String name) {
        // Example: a first call with ("u1", "Alex") creates the entry and marks a change, a second
        // call with the same name changes nothing, and a call with a null name never clears a
        // known name.
        Spieler s = inhalt.spieler.get(uuid);
        if (s == null) {
            s = new Spieler();
            inhalt.spieler.put(uuid, s);
            geaendert = true;
        }
        if (name != null && !name.equals(s.name)) {
            s.name = name;
            geaendert = true;
        }
        return s;
    }
}
