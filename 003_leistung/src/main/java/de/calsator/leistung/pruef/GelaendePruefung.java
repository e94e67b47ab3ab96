/*
 * Samples random chunks around the spawn and takes the per-column heights from Saeulen.hoehen. It
 * logs their range, their mean, the share at or below sea level and the largest step between
 * neighbouring columns. The chunk list comes from Umgebung.zufallsChunks, so the same world and
 * arguments always sample the same chunks; a chunk drawn twice is counted twice. Each chunk's
 * largest step also decides whether it counts as a steep chunk.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Saeulen;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Gelaende-Pruefung: zufaellige Chunks im Umkreis, je Spalte die Oberflaechenhoehe; gemeldet werden
 * Hoehenbereich, Mittel, Anteil unter Meereshoehe und die steilste Stufe zwischen Nachbarspalten.
 */
public final class GelaendePruefung {

    /** Ab dieser Stufe zwischen Nachbarspalten gilt ein Chunk als Steilkante. */
    static final int STEILKANTE = 8;

    private GelaendePruefung() {
    }

    public static void start(MinecraftServer server, int chunks, int radius) {
        ServerLevel welt = Umgebung.welt(server);
        int meer = welt.getSeaLevel();
        long beginn = System.nanoTime();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        long summe = 0;
        int unterMeer = 0;
        int steilste = 0;
        int steilChunks = 0;
        for (int[] chunk : Umgebung.zufallsChunks(welt, chunks, radius)) {
            int[] hoehen = Saeulen.hoehen(welt, chunk[0], chunk[1]);
            for (int h : hoehen) {
                min = Math.min(min, h);
                max = Math.max(max, h);
                summe += h;
                // A column exactly at sea level counts as below it.
                if (h <= meer) {
                    unterMeer++;
                }
            }
            int stufe = steilsteStufe(hoehen);
            steilste = Math.max(steilste, stufe);
            if (stufe >= STEILKANTE) {
                steilChunks++;
            }
        }
        // Dividing by 256 per chunk assumes each height array covers one 16x16 chunk. With zero
        // chunks, min and max keep their start values and both averages print NaN.
        double spalten = chunks * 256.0;
        B7Leistung.LOGGER.info("B7LEISTUNG PRUEF GELAENDE {} Chunks im Radius {}: H\u00f6he {}..{}, Mittel {}, unter Meeresh\u00f6he {} %,"
                        + " steilste Stufe {}, Chunks mit Stufe ab {}: {}, {} ms",
                chunks, radius, min, max, String.format(Locale.ROOT, "%.1f", summe / spalten),
                String.format(Locale.ROOT, "%.1f", 100 * unterMeer / spalten), steilste, STEILKANTE, steilChunks,
                (System.nanoTime() - beginn) / 1_000_000);
    }

    /** Groesster Hoehenunterschied zwischen Nachbarspalten (x und z) eines 16x16-Rasters. */
    static int steilsteStufe(int[] hoehen) {
        int stufe = 0;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int h = hoehen[(z << 4) | x];
                // Only the right and lower neighbours are compared, which still covers every
                // adjacent pair exactly once. Heights 64 and 73 side by side give a step of 9,
                // which reaches STEILKANTE.
                if (x < 15) {
                    stufe = Math.max(stufe, Math.abs(h - hoehen[(z << 4) | (x + 1)]));
                }
                if (z < 15) {
                    stufe = Math.max(stufe, Math.abs(h - hoehen[((z + 1) << 4) | x]));
                }
            }
        }
        return stufe;
    }
}
