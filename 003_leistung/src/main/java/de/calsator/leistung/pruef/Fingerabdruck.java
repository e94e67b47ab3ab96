/*
 * Builds a 64-bit FNV-1a hash over every column of a square of chunks around the spawn point,
 * generating missing chunks on the way. It logs the hash together with a comparison against the
 * previous hash for the same radius. Each column adds its surface height and the hash code of the
 * registry name of the block just below that height. The order is fixed: chunks by x then z, and
 * columns inside a chunk by z then x. So equal hashes need equal terrain and an unchanged
 * traversal order.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Fingerabdruck der Welt um den Spawn: Oberflaechenhoehe und oberster Block jeder Spalte im Umkreis,
 * zu einer Zahl verrechnet. Gleiche Saat und gleiche Erzeugung geben denselben Abdruck; so zeigt er,
 * ob der Nebenlauf die Welt veraendert.
 */
public final class Fingerabdruck {

    /** Der letzte Abdruck je Radius, zum Vergleich. */
    private static final ConcurrentHashMap<Integer, Long> LETZTE = new ConcurrentHashMap<>();

    private Fingerabdruck() {
    }

    /** Erzeugt fehlende Chunks im Umkreis von {@code radius} Chunks und meldet den Abdruck. */
    public static void start(MinecraftServer server, int radius) {
        ServerLevel welt = Umgebung.welt(server);
        BlockPos mitte = Umgebung.mitte(welt);
        // The shift >> 4 floors toward negative infinity, so block x -1 lands in chunk -1, not 0.
        // The square holds (2 * radius + 1)² chunks, for example 25 for radius 2.
        int mx = mitte.getX() >> 4;
        int mz = mitte.getZ() >> 4;
        long beginn = System.nanoTime();
        long abdruck = FNV_ANFANG;
        int chunks = 0;
        for (int cx = mx - radius; cx <= mx + radius; cx++) {
            for (int cz = mz - radius; cz <= mz + radius; cz++) {
                // Generates the chunk if it is missing.
                welt.getChunk(cx, cz);
                chunks++;
                for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                    for (int x = cx << 4; x < (cx << 4) + 16; x++) {
                        int hoehe = Umgebung.oberflaeche(welt, x, z);
                        String block = BuiltInRegistries.BLOCK
                                .getKey(welt.getBlockState(new BlockPos(x, hoehe - 1, z)).getBlock()).toString();
                        abdruck = mischen(abdruck, hoehe);
                        abdruck = mischen(abdruck, block.hashCode());
                    }
                }
            }
        }
        // put returns the hash stored by the previous call for this radius, or null on the first
        // call since the class was loaded. The Long is unboxed for the comparison with abdruck.
        Long vorher = LETZTE.put(radius, abdruck);
        String vergleich = vorher == null ? "erster Abdruck" : vorher == abdruck ? "gleich wie zuvor" : String.format(
                Locale.ROOT, "ANDERS als zuvor (%016x)", vorher);
        B7Leistung.LOGGER.info("B7LEISTUNG PRUEF FINGERABDRUCK Radius {} um {} {}: {} Chunks, {} ({}), {} ms", radius,
                mitte.getX(), mitte.getZ(), chunks, String.format(Locale.ROOT, "%016x", abdruck), vergleich,
                (System.nanoTime() - beginn) / 1_000_000);
    }

    static final long FNV_ANFANG = 0xcbf29ce484222325L;

    /** FNV-1a ueber die vier Bytes des Werts. */
    static long mischen(long abdruck, int wert) {
        // Bytes are fed lowest first, and each is XORed in before the multiply, as FNV-1a
        // requires. Changing either order changes every fingerprint.
        for (int i = 0; i < 4; i++) {
            abdruck ^= (wert >>> (i * 8)) & 0xff;
            abdruck *= 0x100000001b3L;
        }
        return abdruck;
    }
}
