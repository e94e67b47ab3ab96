/*
 * Runs the host once with --client and once without, checking that the b7vorbereitung preview
 * command exists only on the client and that its number argument is range-checked.
 */
package de.calsator.leistung.client;

import static de.calsator.neofab.host.HostLauf.antwort;
import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VorbereitungBefehlTest {

    @Test
    void vorschauBefehlGibtEsNurAufDemClient(@TempDir Path klient, @TempDir Path server) throws Exception {
        String aus = lauf(klient, List.of("--client"), "b7vorbereitung menue 0 wald", "b7vorbereitung inventar 7 wald",
                "b7vorbereitung zu");
        assertTrue(antwort(aus, "b7vorbereitung menue 0 wald")
                .endsWith("B7LEISTUNG VORSCHAU menue: Vorschau Men\u00fc: GUI automatisch, Bild wald\n[host] result 1"), aus);
        // 7 is over the argument's maximum of 6, so the command parser rejects it before the
        // preview runs.
        assertTrue(antwort(aus, "b7vorbereitung inventar 7 wald").startsWith("Integer must not be more than 6"), aus);
        assertTrue(antwort(aus, "b7vorbereitung zu").endsWith("B7LEISTUNG VORSCHAU zu: zu\n[host] result 1"), aus);

        // Without --client the command is not registered, so the reply is "Unknown command" with
        // result 0.
        String ohne = lauf(server, List.of(), "b7vorbereitung zu");
        String antwort = antwort(ohne, "b7vorbereitung zu");
        assertTrue(antwort.startsWith("Unknown command") && antwort.endsWith("[host] result 0"), ohne);
    }
}
