/*
 * Checks that planning returns the number of chunks in the square around a middle chunk, and that
 * Plaene.naechster hands them out from the middle outward, ring by ring, then returns null. The
 * test takes entries from Plaene in sequence, so each assertion relies on the ones before it.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VorbereitungTest {

    @Test
    void plantRingweiseVonInnen() {
        // Radius 2 around (10, -3) gives 5 by 5 = 25 chunks, and the middle comes first.
        assertEquals(25, Vorbereitung.planen(10, -3, 2));
        assertArrayEquals(new int[] {10, -3}, Plaene.naechster());
        // The next eight belong to ring 1, all within one chunk of the middle.
        for (int i = 0; i < 8; i++) {
            int[] c = Plaene.naechster();
            // c[1] + 3 is the z distance from -3, and the larger of the two distances gives the
            // ring.
            assertTrue(Math.max(Math.abs(c[0] - 10), Math.abs(c[1] + 3)) == 1);
        }
        // The rest, taken one by one until none is left as the preparation's steps do, is ring 2.
        int rest = 0;
        for (int[] c; (c = Plaene.naechster()) != null; rest++) {
            assertEquals(2, Math.max(Math.abs(c[0] - 10), Math.abs(c[1] + 3)));
        }
        // 25 chunks minus the middle and the 8 of ring 1 leaves 16 for ring 2.
        assertEquals(16, rest);
    }
}
