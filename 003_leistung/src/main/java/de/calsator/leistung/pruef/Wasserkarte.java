/*
 * Writes a text map of a square of chunks around a block position, one character per column, and
 * logs the share of water and of dry low ground. Each text row is one z, with x increasing from
 * left to right after a header line. zeichen classifies a column from its surface height and the
 * block just below it. The file goes under the world folder, and Files.writeString replaces an
 * earlier file with the same name.
 */
package de.calsator.leistung.pruef;

import de.calsator.leistung.B7Leistung;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Schreibt eine Wasserkarte um x/z: je Spalte ein Zeichen, {@code ~} Wasser an der Oberflaeche,
 * {@code ,} trockenes Land unter Meereshoehe, {@code #} Land auf oder ueber Meereshoehe. Nach
 * {@code b7leistung/wasserkarte_<name>.txt} im Weltordner.
 */
public final class Wasserkarte {

    private Wasserkarte() {
    }

    public static void schreiben(MinecraftServer server, int x, int z, int radius, String name) {
        ServerLevel welt = Umgebung.welt(server);
        int meer = welt.getSeaLevel();
        // The square is aligned to the chunk grid. For example, x 100 with radius 2 gives chunk 6,
        // start chunk 4, x0 64 and breite 80, so the map covers x 64..143.
        int x0 = ((x >> 4) - radius) << 4;
        int z0 = ((z >> 4) - radius) << 4;
        int breite = (2 * radius + 1) * 16;
        // The capacity covers breite characters plus a newline for each row, with room left for
        // the header.
        StringBuilder karte = new StringBuilder(breite * (breite + 1) + 128);
        karte.append("# Wasserkarte ").append(name).append(": x ").append(x0).append("..").append(x0 + breite - 1)
                .append(" z ").append(z0).append("..").append(z0 + breite - 1).append(", Meeresh\u00f6he ").append(meer)
                .append('\n');
        int wasser = 0;
        int tief = 0;
        for (int bz = z0; bz < z0 + breite; bz++) {
            for (int bx = x0; bx < x0 + breite; bx++) {
                char zeichen = zeichen(welt, bx, bz, meer);
                if (zeichen == '~') {
                    wasser++;
                } else if (zeichen == ',') {
                    tief++;
                }
                karte.append(zeichen);
            }
            karte.append('\n');
        }
        Path datei = server.getWorldPath(LevelResource.ROOT).resolve("b7leistung").resolve("wasserkarte_" + name + ".txt");
        try {
            // On failure the warning is the only output, and the summary line is not logged.
            Files.createDirectories(datei.getParent());
            Files.writeString(datei, karte);
        } catch (IOException e) {
            B7Leistung.LOGGER.warn("B7LEISTUNG PRUEF WASSERKARTE {} nicht geschrieben", datei, e);
            return;
        }
        double spalten = (double) breite * breite;
        B7Leistung.LOGGER.info("B7LEISTUNG PRUEF WASSERKARTE {}: {}x{} Spalten, Wasser {} %, trocken unter Meeresh\u00f6he {} %, {}",
                name, breite, breite, String.format(Locale.ROOT, "%.1f", 100 * wasser / spalten),
                String.format(Locale.ROOT, "%.1f", 100 * tief / spalten), datei);
    }

    private static char zeichen(ServerLevel welt, int x, int z, int meer) {
        int hoehe = Umgebung.oberflaeche(welt, x, z);
        // Water at the top takes precedence over the height test, so a lake above sea level still
        // prints as ~.
        if (welt.getBlockState(new BlockPos(x, hoehe - 1, z)).is(Blocks.WATER)) {
            return '~';
        }
        // The surface height is the first free block, so land at sea level has height meer + 1.
        return hoehe <= meer ? ',' : '#';
    }
}
