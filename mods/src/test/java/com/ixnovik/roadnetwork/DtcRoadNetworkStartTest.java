/*
 * Runs the host in a temporary folder and checks from its console output how the road network mod
 * starts, both with no settings and with a written settings file. mitEinstellung writes
 * config/b7_roads.properties before the run so the file exists when the mod starts. The tests
 * assert which log lines appear and in what order they come relative to the host's own lines.
 */
package com.ixnovik.roadnetwork;

import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DtcRoadNetworkStartTest {

    /**
     * The config folder is created first because writeString does not create parent folders.
     * Returns the whole console output of one host run with no extra arguments.
     */
    private static String mitEinstellung(Path ordner, String inhalt) throws Exception {
        Files.createDirectories(ordner.resolve("config"));
        Files.writeString(ordner.resolve("config/b7_roads.properties"), inhalt);
        return lauf(ordner, List.of());
    }

    @Test
    void hostLaedtStrassenDatenUndStartetKorridore(@TempDir Path ordner) throws Exception {
        String aus = lauf(ordner, List.of());
        assertTrue(aus.contains("[host] constructed com.ixnovik.roadnetwork.DtcRoadNetwork (b7_roads)"), aus);
        // The shipped profile and template data pass verification.
        assertTrue(aus.contains("DTC Road Network structure_connection_profiles loaded (generation 1)"), aus);
        assertTrue(aus.contains("DTC Road Network reusable_structure_connection_templates loaded (generation 1)"), aus);
        // With b7_cities present the corridor network runs and the legacy generation stays off.
        assertTrue(aus.contains("corridor network mode ON") && aus.contains("generation=OFF"), aus);
        // If either line is missing, indexOf returns -1 and the check fails. The corridor summary
        // must appear before the server reports that it has started.
        int korridore = aus.indexOf("DTC Road Network corridor network: ");
        assertTrue(korridore > 0 && korridore < aus.indexOf("[host] server started"), aus);
    }

    @Test
    void einstellungSchaltetGenerierungUndFalscherWertLaesstSieAus(@TempDir Path an, @TempDir Path falsch) throws Exception {
        String ein = mitEinstellung(an, "generation=on\ncorridor_network=false\n");
        assertTrue(ein.contains("generation=ON; automatic planning, chunk writes and retries enabled"), ein);
        // With corridor_network=false, no corridor line may appear anywhere in the output.
        assertFalse(ein.contains("corridor network"), ein);
        // An unreadable generation value is reported, generation stays OFF, and the mod is still
        // constructed.
        String kaputt = mitEinstellung(falsch, "generation=vielleicht\n");
        assertTrue(kaputt.contains("generation configuration unreadable; generation remains OFF"), kaputt);
        assertTrue(kaputt.contains("generation=OFF") && kaputt.contains("[host] constructed com.ixnovik.roadnetwork.DtcRoadNetwork"), kaputt);
    }
}
