/*
 * Runs the host with one register query per expected b7_biomes entry and requires each id to
 * resolve to itself. This shows that blocks, items, biome sources, chunk generators, feature types
 * and the attachment type are registered under exactly these paths.
 */
package de.quavero.dtc.biomes;

import static de.calsator.neofab.host.HostLauf.ABFRAGE;
import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DtcBiomesTest {

    @Test
    void biomQuelleGeneratorStuempfeUndFlussbodenWerdenRegistriert(@TempDir Path ordner) throws Exception {
        Map<String, List<String>> erwartet = Map.of("minecraft:block", List.of("pine_stump", "wasteland_stump"),
                "minecraft:item", List.of("pine_stump", "wasteland_stump"),
                "minecraft:worldgen/biome_source", List.of("macro_regions", "macro_regions_v4"),
                "minecraft:worldgen/chunk_generator", List.of("overworld_noise", "overworld_noise_v4"),
                "minecraft:worldgen/feature_type", List.of("rare_stump", "scattered_litter"),
                "neoforge:attachment_types", List.of("river_ground"));
        // Each entry expands to queries such as minecraft:item|b7_biomes:pine_stump.
        List<String> abfragen = erwartet.entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(pfad -> e.getKey() + "|b7_biomes:" + pfad)).toList();
        String aus = lauf(ordner, List.of("-D" + ABFRAGE + "=" + String.join(",", abfragen)));
        assertTrue(aus.contains("[host] constructed de.quavero.dtc.biomes.DtcBiomes (b7_biomes)"), aus);
        // The expected key is the part after the bar, so a null result or an alias to another
        // entry fails.
        for (String abfrage : abfragen)
            assertTrue(aus.contains("[abfrage] " + abfrage + " = " + abfrage.substring(abfrage.indexOf('|') + 1) + "\n"), aus);
    }
}
