/*
 * Runs the host with a one-line config/b7_leistung-local.toml and checks the mod's world
 * preparation log lines and where they fall among the host's start and stop lines.
 */
package de.calsator.leistung;

import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class B7LeistungStartTest {

    /**
     * The line is written with a trailing newline, and the output of a host run with no extra
     * arguments is returned.
     */
    private static String mitEinstellung(Path ordner, String zeile) throws Exception {
        Files.createDirectories(ordner.resolve("config"));
        Files.writeString(ordner.resolve("config/b7_leistung-local.toml"), zeile + "\n");
        return lauf(ordner, List.of());
    }

    @Test
    void neueWeltWirdImEingestelltenRadiusVorbereitet(@TempDir Path ordner) throws Exception {
        String aus = mitEinstellung(ordner, "weltvorbereitung_radius_max = 2");
        // Radius 2 around chunk 0 0 gives a 5 by 5 square, so 25 chunks.
        int vorbereitet = aus.indexOf("B7LEISTUNG Vorbereitung fertig: 25 Chunks");
        assertTrue(aus.contains("B7LEISTUNG Vorbereitung: 25 Chunks im Radius 2 um 0 0"), aus);
        // Before players may enter, and the stop report before the server is gone.
        assertTrue(vorbereitet > 0 && vorbereitet < aus.indexOf("[host] server started"), aus);
        // The cache report must come after the server start line and before the server stop line.
        int bericht = aus.indexOf("B7LEISTUNG Zwischenspeicher bei Serverende");
        assertTrue(bericht > aus.indexOf("[host] server started") && bericht < aus.indexOf("[host] server stopped"), aus);
    }

    @Test
    void ohneVorbereitungStartetDerServerOhneErzeugung(@TempDir Path ordner) throws Exception {
        // With preparation turned off, only the start time is logged and no preparation line
        // appears.
        String aus = mitEinstellung(ordner, "weltvorbereitung = false");
        assertTrue(aus.contains("B7LEISTUNG Serverstart in"), aus);
        assertFalse(aus.contains("B7LEISTUNG Vorbereitung"), aus);
    }
}
