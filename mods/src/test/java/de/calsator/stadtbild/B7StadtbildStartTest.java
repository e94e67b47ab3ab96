/*
 * Starts the host once with the sea switched off and checks positions in the log. The mod must
 * load, mark the new world before the server starts and write the mark file, then report terrain
 * and supply between start and stop.
 */
package de.calsator.stadtbild;

import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class B7StadtbildStartTest {

    @Test
    void neueWeltBekommtVermerkUndStoppMeldetZaehler(@TempDir Path ordner) throws Exception {
        String aus = lauf(ordner, List.of("-Db7.stadtbild.meer=false"));
        int gestartet = aus.indexOf("[host] server started");
        int gestoppt = aus.indexOf("[host] server stopped");
        assertTrue(aus.contains("B7STADTBILD 1.0.0 geladen: Stadtrand an, B\u00f6schungen an, Boden an, Meeresh\u00f6he 62 AUS"), aus);
        int welt = aus.indexOf("B7STADTBILD Welt an: neue Welt (Meer AUS)");
        // indexOf gives -1 for a missing line, so welt > 0 also requires the line to exist.
        assertTrue(welt > 0 && welt < gestartet, aus);
        try (Stream<Path> dateien = Files.walk(ordner)) {
            assertTrue(dateien.anyMatch(d -> d.endsWith(Path.of("world", Welt.VERMERK))));
        }
        int versorgung = aus.indexOf("B7STADTBILD Versorgung: Wasserwerk");
        assertTrue(aus.indexOf("B7STADTBILD Gel\u00e4nde: Boden an, Welt an") > gestartet && versorgung > gestartet
                && versorgung < gestoppt, aus);
    }
}
