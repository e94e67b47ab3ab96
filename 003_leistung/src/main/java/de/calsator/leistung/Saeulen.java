/*
 * Caches the 256 world-surface heights of each chunk, keyed by dimension and chunk position. The
 * first request reads them, generating the chunk if needed, and later requests return the same
 * array. The cache is cleared explicitly through `leeren`, and `anzahl` feeds the report in
 * `Merker`.
 */
package de.calsator.leistung;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Oberflächenhöhen je Spalte eines Chunks, einmal gelesen und für die Prüfungen gemerkt. Wird am
 * Server-Ende geleert, damit keine Werte in die nächste Welt gelangen.
 */
public final class Saeulen {

    private record Ort(ResourceKey<Level> welt, long chunk) {
    }

    private static final ConcurrentHashMap<Ort, int[]> HOEHEN = new ConcurrentHashMap<>();

    private Saeulen() {
    }

    /**
     * Die 256 Oberflächenhöhen (erste freie Höhe über dem obersten Block) des Chunks, z-major
     * ({@code (z << 4) | x}). Erzeugt den Chunk, wenn er noch fehlt.
     */
    public static int[] hoehen(ServerLevel stufe, int chunkX, int chunkZ) {
        // Packs both chunk coordinates into one long; masking chunkZ keeps a negative z from
        // filling the upper 32 bits that hold x.
        Ort ort = new Ort(stufe.dimension(), (((long) chunkX) << 32) | (chunkZ & 0xffffffffL));
        // `computeIfAbsent` reads each chunk at most once per key, and every caller gets the same
        // array.
        return HOEHEN.computeIfAbsent(ort, o -> lesen(stufe, chunkX, chunkZ));
    }

    private static int[] lesen(ServerLevel stufe, int chunkX, int chunkZ) {
        // getChunk generates the chunk fully before the heightmap is read.
        stufe.getChunk(chunkX, chunkZ);
        int[] hoehen = new int[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Index example: the column x = 3, z = 2 is at (2 << 4) | 3 = 35.
                hoehen[(z << 4) | x] = stufe.getHeight(Heightmap.Types.WORLD_SURFACE,
                        (chunkX << 4) + x, (chunkZ << 4) + z);
            }
        }
        return hoehen;
    }

    static int anzahl() {
        return HOEHEN.size();
    }

    static void leeren() {
        HOEHEN.clear();
    }
}
