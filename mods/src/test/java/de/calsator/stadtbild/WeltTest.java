/*
 * Runs Welt.pruefen directly on two servers and reads the static Welt.AN after each call. An empty
 * world gets the mark and turns on, while a world with a region file but no mark stays off,
 * together with Boden.
 */
package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WeltTest {

    @Test
    void neueWeltBekommtVermerkAlteOhneVermerkBleibtAus(@TempDir Path neu, @TempDir Path alt) throws Exception {
        MinecraftServer server = new MinecraftServer(1L, neu);
        Welt.pruefen(server);
        assertTrue(Welt.AN);
        assertTrue(Files.isRegularFile(server.getWorldPath(LevelResource.ROOT).resolve(Welt.VERMERK)));

        MinecraftServer vorhanden = new MinecraftServer(1L, alt);
        Path region = vorhanden.getWorldPath(LevelResource.ROOT).resolve("region");
        Files.createDirectories(region);
        // A region file without a mark makes this folder count as an existing world.
        Files.createFile(region.resolve("r.0.0.mca"));
        Welt.pruefen(vorhanden);
        assertFalse(Welt.AN);
        assertFalse(Boden.an());
        // The mark makes the next start of the first world count as a stadtbild world again.
        Welt.pruefen(server);
        assertTrue(Welt.AN);
    }
}
