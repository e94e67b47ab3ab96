/*
 * Starts the host without options and checks its log. The settlements mod must be constructed,
 * register at least one game test, reload every listed data file, load its example content and
 * register its command.
 */
package de.quavero.settlements.runtime;

import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DtcSettlementsStartTest {

    @Test
    void hostStartetSiedlungenUndLaedtIhreDaten(@TempDir Path ordner) throws Exception {
        String aus = lauf(ordner, List.of());
        assertTrue(aus.contains("[host] constructed de.quavero.settlements.runtime.DtcSettlements (b7_settlements)"), aus);
        // The [1-9] rejects a count of zero.
        assertTrue(aus.matches("(?s).*\\[host] game tests registered: [1-9].*"), aus);
        // Each reload line must end in a newline, so an id that only starts with the listed one
        // does not count.
        for (String daten : List.of("biome_progression", "runtime_assets", "trader_catalog", "verified_loot_data",
                "loot_object_profiles", "phase_five_loot_policy", "phase_four_static_decor", "phase_five_loot_decor",
                "phase_four_vehicles", "dynamic_road_connectors", "external_poi_connections_v1", "reload_candidate_publication"))
            assertTrue(aus.contains("[host] reloaded b7_settlements:" + daten + "\n"), daten);
        // The shipped example buildings, roads and road profiles.
        assertTrue(aus.matches("(?s).*Loaded [1-9]\\d* buildings, [1-9]\\d* roads and [1-9]\\d* road profiles for DTC Settlements.*"), aus);
        assertTrue(aus.contains("[host] commands: [") && aus.contains("dtcsettlements"), aus);
    }
}
