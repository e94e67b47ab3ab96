/*
 * Checks that pillar counting on a flat 16 by 16 height grid finds one pillar and one hole, but
 * skips an edge cell and a bump that is only 2 high.
 */
package de.calsator.leistung.pruef;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SaeulenPruefungTest {

    @Test
    void findetSaeuleUndLochAberNichtAmRand() {
        int[] hoehen = new int[256];
        Arrays.fill(hoehen, 64);
        hoehen[(5 << 4) | 5] = 67; // Säule: genau STUFE über allen Nachbarn
        hoehen[(9 << 4) | 9] = 60; // Loch
        hoehen[(0 << 4) | 3] = 80; // Randspalte zählt nicht
        hoehen[(12 << 4) | 12] = 66; // nur 2 höher: keine Säule
        assertArrayEquals(new int[] {1, 1}, SaeulenPruefung.zaehlen(hoehen));
        // 16 is the edge cell's 80 minus 64: the pillar count skips that cell, yet it still sets
        // the steepest step.
        assertEquals(16, GelaendePruefung.steilsteStufe(hoehen));
    }
}
