/*
 * Drives the dtcsettlements console commands through HostLauf.lauf, which gets the temporary
 * folder, an empty list and the command lines, and returns their combined output. antwort then
 * picks each command's reply out of that output by its command line. The first test matches the
 * stats and index reports against regexes whose back-reference ties the reported count to the
 * host's result line. The second checks that malformed or out-of-range arguments, and a
 * player-only command sent from the console, are answered with a refusal.
 */
package de.quavero.settlements.runtime.command;

import static de.calsator.neofab.host.HostLauf.antwort;
import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DtcSettlementCommandsTest {

    /**
     * A well-formed UUID that no POI carries in this run. The poi command therefore gets past
     * parsing and reports it as unknown, unlike the unparsable "kaputt".
     */
    private static final String POI = "00000000-0000-0000-0000-0000000000b7";

    @Test
    void indexUndStatistikAnDerKonsole(@TempDir Path ordner) throws Exception {
        // Both commands share one run. The whole output aus doubles as the failure message, so a
        // mismatch shows everything the host printed.
        String aus = lauf(ordner, List.of(), "dtcsettlements stats", "dtcsettlements index 100");
        // Each command answers with the counts and returns the number it is about.
        assertTrue(antwort(aus, "dtcsettlements stats").matches(
                "DTC stats: settlements=(\\d+), POIs=\\d+, generatedStructureParts=\\d+, cachedTemplates=\\d+\n\\[host] result \\1"), aus);
        // The group (\d+) captures the count within 100 blocks, and \1 requires the result line to
        // repeat that number. The trailing .* lets the report line carry more text after the
        // count.
        assertTrue(antwort(aus, "dtcsettlements index 100").matches(
                "DTC index: \\d+ settlements / \\d+ POIs globally; (\\d+) settlements within 100 blocks.*\n\\[host] result \\1"), aus);
    }

    @Test
    void falscheEingabenWerdenAbgelehnt(@TempDir Path ordner) throws Exception {
        String aus = lauf(ordner, List.of(), "dtcsettlements poi kaputt", "dtcsettlements poi " + POI,
                "dtcsettlements plan 7 riesig village_plains", "dtcsettlements index 65537",
                "dtcsettlements phasetest missions 16 confirm_test_world", "dtcsettlements phasetest missions 3 confirm_test_world");
        assertEquals("Invalid POI UUID: kaputt\n[host] result 0", antwort(aus, "dtcsettlements poi kaputt"));
        assertEquals("Unknown DTC POI " + POI + "\n[host] result 0", antwort(aus, "dtcsettlements poi " + POI));
        // "riesig" is not a size constant, so the enum lookup throws and the command reports that
        // exception's text after its own prefix.
        assertTrue(antwort(aus, "dtcsettlements plan 7 riesig village_plains").startsWith("DTC plan failed: No enum constant"), aus);
        // 65536 is the largest radius the argument accepts. 65537 is therefore refused by the
        // integer argument parser with its standard message.
        assertTrue(antwort(aus, "dtcsettlements index 65537").startsWith("Integer must not be more than 65536"), aus);
        // The missions argument accepts at most 15. 16 fails in parsing, while 3 passes it and
        // reaches the player check asserted next.
        assertTrue(antwort(aus, "dtcsettlements phasetest missions 16 confirm_test_world").startsWith("Integer must not be more than 15"), aus);
        // The console is no player: the test progress is never touched from there.
        assertTrue(antwort(aus, "dtcsettlements phasetest missions 3 confirm_test_world").startsWith("A player is required"), aus);
    }
}
