/*
 * Counts single columns that stick out above, or drop below, all four neighbours in randomly
 * sampled chunks around the spawn. It logs the totals, the number of affected chunks and the first
 * affected chunk. The radius is in blocks and the chunks come from Umgebung.zufallsChunks, so the
 * choice, and with it the reported first chunk, repeats for the same world. A chunk drawn twice is
 * counted twice.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Saeulen;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Saeulen-Pruefung: sucht in zufaelligen Flaechen (Chunks) einzelne Spalten, die um mindestens
 * {@link #STUFE} Bloecke ueber alle vier Nachbarn ragen (Saeule) oder unter alle fallen (Loch).
 */
public final class SaeulenPruefung {

    /** Mindestabstand zu jedem der vier Nachbarn. */
    static final int STUFE = 3;

    private SaeulenPruefung() {
    }

    public static void start(MinecraftServer server, int flaechen, int radius) {
        ServerLevel welt = Umgebung.welt(server);
        long beginn = System.nanoTime();
        int saeulen = 0;
        int loecher = 0;
        int betroffen = 0;
        String erste = null;
        for (int[] chunk : Umgebung.zufallsChunks(welt, flaechen, radius)) {
            int[] funde = zaehlen(Saeulen.hoehen(welt, chunk[0], chunk[1]));
            saeulen += funde[0];
            loecher += funde[1];
            if (funde[0] + funde[1] > 0) {
                betroffen++;
                // erste keeps the first hit in sampling order and is never overwritten.
                if (erste == null) {
                    erste = "Chunk " + chunk[0] + " " + chunk[1];
                }
            }
        }
        B7Leistung.LOGGER.info("B7LEISTUNG PRUEF SAEULEN {} Fl\u00e4chen im Radius {}: {} S\u00e4ulen, {} L\u00f6cher in {} Fl\u00e4chen{}, {} ms",
                flaechen, radius, saeulen, loecher, betroffen, erste == null ? "" : " (erste: " + erste + ")",
                (System.nanoTime() - beginn) / 1_000_000);
    }

    /**
     * Zaehlt im 16x16-Raster (z-major) die inneren Spalten, die mindestens {@link #STUFE} ueber
     * (Saeule) oder unter (Loch) allen vier Nachbarn liegen; Randspalten haben nicht alle Nachbarn im
     * Chunk und zaehlen nicht. Ergebnis {Saeulen, Loecher}.
     */
    static int[] zaehlen(int[] hoehen) {
        int saeulen = 0;
        int loecher = 0;
        // Both loops run over 1..14, so 196 of the 256 columns are tested per chunk.
        for (int z = 1; z < 15; z++) {
            for (int x = 1; x < 15; x++) {
                int h = hoehen[(z << 4) | x];
                int hoechster = Math.max(Math.max(hoehen[(z << 4) | (x - 1)], hoehen[(z << 4) | (x + 1)]),
                        Math.max(hoehen[((z - 1) << 4) | x], hoehen[((z + 1) << 4) | x]));
                int tiefster = Math.min(Math.min(hoehen[(z << 4) | (x - 1)], hoehen[(z << 4) | (x + 1)]),
                        Math.min(hoehen[((z - 1) << 4) | x], hoehen[((z + 1) << 4) | x]));
                // Example with STUFE 3: height 70 with neighbours 66, 67, 65 and 64 gives
                // hoechster 67 and 70 - 67 = 3, so it counts as a column; a neighbour at 68 would
                // make it none. Both conditions can never hold at once, so the else only skips a
                // test that could not succeed.
                if (h - hoechster >= STUFE) {
                    saeulen++;
                } else if (tiefster - h >= STUFE) {
                    loecher++;
                }
            }
        }
        return new int[] {saeulen, loecher};
    }
}
