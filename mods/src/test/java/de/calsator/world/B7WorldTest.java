package de.calsator.world;

import static de.calsator.neofab.host.HostLauf.ABFRAGE;
import static de.calsator.neofab.host.HostLauf.lauf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class B7WorldTest {

    @Test
    void inhaltUndAlteHorrorIdsErreichenDieRegister(@TempDir Path ordner) throws Exception {
        // Which registered entry each id finds: decor, leisure and signs their own; the retired ids their stand-in.
        Map<String, String> erwartet = new LinkedHashMap<>();
        for (String register : List.of("minecraft:block", "minecraft:item")) {
            for (String inhalt : List.of("old_wardrobe", "swing_seat", "billboard"))
                erwartet.put(register + "|b7_cities:" + inhalt, "b7_cities:" + inhalt);
            for (String[] alt : HorrorStandIns.MAP) erwartet.put(register + "|horror_element_mod:" + alt[0], alt[1]);
        }
        String aus = lauf(ordner, List.of("-D" + ABFRAGE + "=" + String.join(",", erwartet.keySet())));
        assertTrue(aus.contains("[host] constructed de.calsator.world.B7World (b7_cities)"), aus);
        assertTrue(aus.matches("(?s).*\\[host] creative tab b7_cities:deko: [1-9]\\d* stacks added.*"), aus);
        erwartet.forEach((abfrage, ziel) -> assertTrue(aus.contains("[abfrage] " + abfrage + " = " + ziel + "\n"), abfrage));
    }
}
