/*
 * Checks claim placement, the limit on the number of claims, and group membership by calling
 * Schutz, Daten and Gruppen directly. Before each test Daten.schliessen empties the stored data.
 * anspruch adds an overworld claim at (x, 64) with an owner and a placement time straight into
 * Daten.
 */
package de.calsator.gemeinschaft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchutzTest {

    /**
     * Four distinct player ids. Only the fact that they differ matters.
     */
    private static final String A = "00000000-0000-0000-0000-00000000000a";
    private static final String B = "00000000-0000-0000-0000-00000000000b";
    private static final String C = "00000000-0000-0000-0000-00000000000c";
    private static final String D = "00000000-0000-0000-0000-00000000000d";

    @BeforeEach
    void leer() {
        Daten.schliessen();
    }

    /**
     * Adds the claim straight to the stored list, skipping all placement rules, and returns it so
     * a test can pass it back to Schutz.
     */
    private static Daten.Anspruch anspruch(String besitzer, int x, long gesetzt) {
        Daten.Anspruch a = new Daten.Anspruch();
        a.dim = "minecraft:overworld";
        a.x = x;
        a.y = 64;
        a.besitzer = besitzer;
        a.gesetzt = gesetzt;
        Daten.inhalt().ansprueche.add(a);
        return a;
    }

    @Test
    void platzierungAchtetFlaecheAbstandUndGruppe() {
        anspruch(A, 0, Schutz.jetzt());
        // Size 41 gives half 20; the dead zone is 30.
        assertEquals("b7_gemeinschaft.claim.inside_foreign", Schutz.platzierung(null, "minecraft:overworld", 20, 0, B)[0]);
        // x 29 lies outside the area (half 20) but inside the dead zone of 30. At x 30 the dead
        // zone is cleared and placement returns null.
        assertEquals("b7_gemeinschaft.claim.too_close", Schutz.platzierung(null, "minecraft:overworld", 29, 0, B)[0]);
        assertNull(Schutz.platzierung(null, "minecraft:overworld", 30, 0, B));
        // An overworld claim does not restrict placement in the nether.
        assertNull(Schutz.platzierung(null, "minecraft:the_nether", 0, 0, B));
        // Once B accepts A's invitation, B may place a claim even at the centre of A's claim.
        Gruppen.einladen(A, B);
        Gruppen.annehmen(B);
        assertNull(Schutz.platzierung(null, "minecraft:overworld", 0, 0, B));
    }

    @Test
    void aeltesteUeberDemKontingentSchuetzenNicht() {
        long jetzt = Schutz.jetzt();
        // Six claims for A, placed at times jetzt - 6 through jetzt - 1. The oldest is at x 0 and
        // each of the others is 100 blocks further on.
        Daten.Anspruch aeltester = anspruch(A, 0, jetzt - 6);
        for (int i = 1; i <= 5; i++) anspruch(A, 100 * i, jetzt - 6 + i);
        // With six claims, the oldest is marked by uebrigAusAnzahl, no longer counts as foreign at
        // its centre, and has a haerte of 1.0. The second claim is not marked.
        assertTrue(Schutz.uebrigAusAnzahl(null, aeltester));
        assertNull(Schutz.fremderAnspruch(null, "minecraft:overworld", 0, 0, B));
        assertEquals(1.0, Schutz.haerte(null, aeltester));
        assertFalse(Schutz.uebrigAusAnzahl(null, Daten.inhalt().ansprueche.get(1)));
    }

    @Test
    void neueGruppeDesGruendersIstNichtSeineAlte() {
        Gruppen.einladen(A, B);
        Gruppen.annehmen(B);
        Gruppen.einladen(A, C);
        Gruppen.annehmen(C);
        // A leaves the group it founded with B and C. B and C stay allied with each other, and the
        // group A then forms with D is a separate one.
        Gruppen.verlassen(A);
        Gruppen.einladen(A, D);
        Gruppen.annehmen(D);
        assertTrue(Gruppen.verbuendet(A, D));
        assertTrue(Gruppen.verbuendet(B, C));
        assertFalse(Gruppen.verbuendet(A, B));
        assertFalse(Gruppen.verbuendet(D, C));
    }
}
