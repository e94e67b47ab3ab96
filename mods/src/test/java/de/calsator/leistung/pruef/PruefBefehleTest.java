/*
 * Runs the host with the b7leistung check commands and checks their reports, the water map file
 * one of them writes, and that subcommands out of range or unknown are rejected with no PRUEF
 * output. laufBis keeps the host's input open until PRUEF FORMEN appears, so the shape check on
 * its own thread can finish.
 */
package de.calsator.leistung.pruef;

import static de.calsator.neofab.host.HostLauf.antwort;
import static de.calsator.neofab.host.HostLauf.lauf;
import static de.calsator.neofab.host.HostLauf.laufBis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PruefBefehleTest {

    @Test
    void pruefungenLaufenAnDerKonsole(@TempDir Path ordner) throws Exception {
        String aus = laufBis(ordner, List.of(), "PRUEF FORMEN", "b7leistung pruefe_formen", "b7leistung fingerabdruck 2",
                "b7leistung fingerabdruck 2", "b7leistung wasserkarte 20 -20 1 probe", "b7leistung pruefe_gelaende 4 64",
                "b7leistung pruefe_saeulen 4 64");
        // The fingerprint runs twice with radius 2. The back reference \1 requires the second
        // 16-digit hex value to equal the first.
        assertTrue(aus.matches("(?s).*PRUEF FINGERABDRUCK Radius 2 um 0 0: 25 Chunks, (\\p{XDigit}{16}) \\(erster Abdruck\\)"
                + ".*PRUEF FINGERABDRUCK Radius 2 um 0 0: 25 Chunks, \\1 \\(gleich wie zuvor\\).*"), aus);
        assertTrue(aus.contains("PRUEF GELAENDE 4 Chunks im Radius 64: H"), aus);
        assertTrue(aus.contains("PRUEF SAEULEN 4 Fl"), aus);
        // The shape check runs on its own thread; the host keeps its input open until it reports.
        assertTrue(aus.matches("(?s).*PRUEF FORMEN \\d+ Zust\u00e4nde gepr\u00fcft, 0 abweichend.*"), aus);
        // The water map lies in the world folder: a header, then 48 rows (3 chunks) of one sign per column.
        Matcher karte = Pattern.compile("PRUEF WASSERKARTE probe: 48x48 Spalten, .*, (\\S+)\n").matcher(aus);
        assertTrue(karte.find(), aus);
        List<String> zeilen = Files.readAllLines(Path.of(karte.group(1)));
        // The header names x 0..47 and z -48..-1, which is 48 columns each way.
        assertTrue(zeilen.getFirst().startsWith("# Wasserkarte probe: x 0..47 z -48..-1, "), zeilen.getFirst());
        // One header line plus 48 rows.
        assertEquals(49, zeilen.size());
        assertTrue(zeilen.stream().skip(1).allMatch(z -> z.matches("[~,#]{48}")));
        assertEquals("[host] result 1", antwort(aus, "b7leistung pruefe_formen"));
    }

    @Test
    void bereicheUndFalscheUnterbefehleWerdenAbgelehnt(@TempDir Path ordner) throws Exception {
        // Each command either breaks a numeric bound, leaves out an argument, or names an unknown
        // subcommand.
        String[] falsch = {"b7leistung fingerabdruck 33", "b7leistung wasserkarte 0 0 25 x",
                "b7leistung pruefe_gelaende 2001 64", "b7leistung pruefe_saeulen 1 15", "b7leistung wasserkarte 0 0 1",
                "b7leistung abdruck 1"};
        String aus = lauf(ordner, List.of(), falsch);
        for (String befehl : falsch) {
            String antwort = antwort(aus, befehl);
            assertTrue(antwort.endsWith("\n[host] result 0") && !antwort.contains("PRUEF"), befehl + ": " + antwort);
        }
        // The bounds of 32 and 16 appear in the command parser's own error messages.
        assertTrue(antwort(aus, "b7leistung fingerabdruck 33").startsWith("Integer must not be more than 32"));
        assertTrue(antwort(aus, "b7leistung pruefe_saeulen 1 15").startsWith("Integer must not be less than 16"));
    }
}
