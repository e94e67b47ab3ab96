/*
 * Supplies what all checks share: the overworld, its respawn position as centre, surface heights
 * from the WORLD_SURFACE heightmap, and a seed-driven list of sample chunks.
 */
package de.calsator.leistung.pruef;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Gemeinsames der Pruefungen: die Oberwelt, die Mitte (Spawn) und zufaellige Chunks um sie herum.
 */
final class Umgebung {

    private Umgebung() {
    }

    static ServerLevel welt(MinecraftServer server) {
        return server.overworld();
    }

    static BlockPos mitte(ServerLevel welt) {
        return welt.getRespawnData().pos();
    }

    /** Hoehe der ersten freien Stelle ueber dem obersten Block der Spalte. */
    static int oberflaeche(ServerLevel welt, int x, int z) {
        return welt.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
    }

    /**
     * {@code anzahl} Chunks gleichverteilt im Quadrat mit {@code radius} Bloecken um die Mitte, je
     * {x, z}. Aus der Welt-Saat, also bei gleicher Welt dieselben Chunks.
     */
    static int[][] zufallsChunks(ServerLevel welt, int anzahl, int radius) {
        BlockPos mitte = mitte(welt);
        // A fresh Random is seeded from the world seed XORed with a fixed constant, so the same
        // world always yields the same sequence. A larger anzahl with the same radius therefore
        // extends the same prefix of chunks.
        Random zufall = new Random(welt.getSeed() ^ 0x5EED_B7L);
        int[][] chunks = new int[anzahl][];
        for (int i = 0; i < anzahl; i++) {
            // Offsets lie in -radius..radius blocks. Radius 0 always picks the centre chunk, and a
            // negative radius makes nextInt throw. A centre x of 250 with radius 100 yields x
            // 150..350, which is chunks 9..21.
            int x = mitte.getX() + zufall.nextInt(2 * radius + 1) - radius;
            int z = mitte.getZ() + zufall.nextInt(2 * radius + 1) - radius;
            chunks[i] = new int[] {x >> 4, z >> 4};
        }
        return chunks;
    }
}
