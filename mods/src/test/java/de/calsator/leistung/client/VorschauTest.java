/*
 * Checks the lines Vorschau.zeilen builds for each kind of preview: null for zu, progress, prolog
 * and GUI lines for zeigen, and a single line for inventar.
 */
package de.calsator.leistung.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class VorschauTest {

    @Test
    void zeilenJeArt() {
        assertNull(Vorschau.zeilen("zu", "", 0, 0, "", -1, null));
        // 30 of 120 gives 25%. A GUI value of 3 is shown as it is.
        assertEquals(List.of("Welt wird vorbereitet: gelaende  30/120  25%", "Prolog: wahl", "GUI 3, Bild wald"),
                Vorschau.zeilen("zeigen", "gelaende", 30, 120, "wahl", 3, "wald"));
        // More done than total is shown as complete.
        assertEquals("Welt wird vorbereitet: x  9/4  100%", Vorschau.zeilen("zeigen", "x", 9, 4, "p", 0, "b").getFirst());
        // A GUI value of 0 is shown as automatisch.
        assertEquals(List.of("Vorschau Inventar: GUI automatisch, Bild wald"),
                Vorschau.zeilen("inventar", "", 0, 0, "", 0, "wald"));
    }
}
