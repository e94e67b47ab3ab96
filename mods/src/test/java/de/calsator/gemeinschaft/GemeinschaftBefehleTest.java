/*
 * Runs the host with gemeinschaft console commands and checks each reply. antwort cuts out one
 * command's output, which ends with the host's result line. An accepted rule change ends with
 * result 1, and a rejected command ends with result 0.
 */
package de.calsator.gemeinschaft;

import static de.calsator.neofab.host.HostLauf.antwort;
import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GemeinschaftBefehleTest {

    @Test
    void hostStartetGemeinschaftUndRegelGilt(@TempDir Path ordner) throws Exception {
        String aus = lauf(ordner, List.of(), "gemeinschaft regel landClaimSize 51", "gemeinschaft regeln");
        assertTrue(aus.contains("[host] constructed de.calsator.gemeinschaft.Gemeinschaft (b7_gemeinschaft)"), aus);
        // Setting a rule echoes its new value.
        assertEquals("landClaimSize = 51\n[host] result 1", antwort(aus, "gemeinschaft regel landClaimSize 51"));
        String regeln = antwort(aus, "gemeinschaft regeln");
        // The rule list starts with the changed landClaimSize and the default dead zone of 30, and
        // ends with playerKillingMode and host result 9.
        assertTrue(regeln.startsWith("landClaimSize = 51\nlandClaimDeadZone = 30\n"), regeln);
        assertTrue(regeln.endsWith("playerKillingMode = 3\n[host] result 9"), regeln);
    }

    @Test
    void abgelehnteRegelnBleibenAusUndKonsoleIstKeinSpieler(@TempDir Path ordner) throws Exception {
        // Five commands in one run, each of which is expected to fail.
        String aus = lauf(ordner, List.of(), "gemeinschaft regel landClaimSize 258", "gemeinschaft regel unbekannt 1",
                "gemeinschaft gruppe", "gemeinschaft ansprueche niemand", "gemeinschaft regeln");
        // 258 is outside the allowed range and unbekannt is no rule. Both replies are a
        // translation key followed by result 0.
        assertEquals("b7_gemeinschaft.rule.range\n[host] result 0", antwort(aus, "gemeinschaft regel landClaimSize 258"));
        assertEquals("b7_gemeinschaft.rule.unknown\n[host] result 0", antwort(aus, "gemeinschaft regel unbekannt 1"));
        // The console is not a player, so the group command fails. The name niemand produces
        // player.unknown.
        assertTrue(antwort(aus, "gemeinschaft gruppe").endsWith("[host] result 0"));
        assertEquals("b7_gemeinschaft.player.unknown\n[host] result 0", antwort(aus, "gemeinschaft ansprueche niemand"));
        // After both rejected changes, landClaimSize in this run still reads 41.
        assertTrue(antwort(aus, "gemeinschaft regeln").startsWith("landClaimSize = 41\n"));
    }
}
