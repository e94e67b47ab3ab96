/*
 * Pre-generates the spawn area of a new world in three phases. `vorStart` records the start time
 * and decides whether the world is new, meaning it has no `.mca` region files. `gestartet` plans
 * the chunks ring by ring in `Plaene` and generates them until all are done or the time budget
 * since `vorStart` runs out. After that, `tick` generates the rest at up to 20 ms per server tick.
 * While `aktiv` is true, `volleKraft` tells `Prioritaet` to run the planning threads at normal
 * priority.
 */
package de.calsator.leistung;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Weltvorbereitung: erzeugt bei einer neuen Welt die Umgebung des Spawns (Sichtweite + 1 Chunks,
 * höchstens {@code weltvorbereitung_radius_max}), bevor das Betreten frei ist. Nach dem Zeitbudget
 * ab Serverstart wird das Betreten freigegeben, der Rest wird in den Server-Takten weiter erzeugt.
 */
public final class Vorbereitung {

    /** Rechenzeit je Server-Takt für den Rest nach der Freigabe. */
    static final long TAKT_NANOS = 20_000_000L;
    /** Fortschritt alle 5 s (100 Takte). */
    static final int MELDE_ABSTAND = 100;

    /**
     * Volatile, because `volleKraft` is read by other threads, including `Prioritaet`.
     */
    private static volatile boolean aktiv;
    /**
     * Set only in `vorStart` and consumed once in `gestartet`, so planning happens at most once
     * per start.
     */
    private static boolean neu;
    /**
     * Also the base for the time budget, the final duration and the remaining-time estimate.
     */
    private static long beginn;
    private static ServerLevel stufe;
    private static int gesamt;
    private static int fertig;

    private Vorbereitung() {
    }

    /** Vor dem Serverstart: neu ist eine Welt, die noch keine Regionsdateien hat. */
    static void vorStart(MinecraftServer server) {
        // Clears any leftover state from an earlier server run before the new one begins.
        stop();
        beginn = System.nanoTime();
        // Short-circuit: when the feature is off, the region folder is never read.
        neu = B7Leistung.an(B7Leistung.VORBEREITUNG)
                && !hatRegionen(server.getWorldPath(LevelResource.ROOT).resolve("region"));
    }

    /** Nach dem Serverstart: plant die Chunks und erzeugt sie bis zum Ende des Zeitbudgets. */
    static void gestartet(MinecraftServer server) {
        if (!neu) {
            return;
        }
        // Cleared at once, so a second `gestartet` call cannot plan again.
        neu = false;
        stufe = server.overworld();
        // Shifting by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives: block -1 is in chunk -1.
        BlockPos spawn = stufe.getRespawnData().pos();
        // Example: a view distance of 10 gives radius 11, capped by the config value, which falls
        // back to 16 if it cannot be read.
        int radius = Math.min(server.getPlayerList().getViewDistance() + 1, wert(B7Leistung.VORBEREITUNG_RADIUS, 16));
        // A radius r plans (2r + 1)² chunks: radius 11 gives 529.
        gesamt = planen(spawn.getX() >> 4, spawn.getZ() >> 4, radius);
        fertig = 0;
        aktiv = true;
        B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: {} Chunks im Radius {} um {} {}", gesamt, radius,
                spawn.getX(), spawn.getZ());
        // Entering waits until everything is generated or the budget since server start is used up.
        long frist = beginn + wert(B7Leistung.VORBEREITUNG_SEKUNDEN, 90) * 1_000_000_000L;
        while (aktiv && System.nanoTime() < frist) {
            schritt();
        }
        if (aktiv) {
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: Zeitbudget erreicht, Betreten frei; {}",
                    fortschritt());
        }
    }

    /** Erzeugt nach der Freigabe den Rest, je Takt höchstens {@link #TAKT_NANOS}. */
    static void tick(MinecraftServer server) {
        if (!aktiv) {
            return;
        }
        // The whole slice is timed per tick; one `getChunk` that runs long can overshoot it.
        long ende = System.nanoTime() + TAKT_NANOS;
        while (aktiv && System.nanoTime() < ende) {
            schritt();
        }
        // The progress line is written on ticks divisible by 100, while work remains.
        if (aktiv && server.getTickCount() % MELDE_ABSTAND == 0) {
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung: {}", fortschritt());
        }
    }

    static void stop() {
        aktiv = false;
        // Dropping the level releases the reference to it once no more work will be done.
        stufe = null;
        Plaene.leeren();
    }

    /** Während der Vorbereitung rechnet die Planung mit allen Kernen. */
    public static boolean volleKraft() {
        return aktiv;
    }

    /** Plant die Chunks ringweise von innen nach außen; gibt die Anzahl zurück. */
    static int planen(int mitteX, int mitteZ, int radius) {
        // The queue is cleared first, so a new plan never adds to an old one.
        Plaene.leeren();
        int anzahl = 0;
        // Ring 0 is the centre chunk alone, and ring k adds 8k chunks, so nearer chunks are
        // generated first.
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the border of the square belongs to this ring; the inside was planned before.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        Plaene.planen(mitteX + dx, mitteZ + dz);
                        anzahl++;
                    }
                }
            }
        }
        return anzahl;
    }

    private static void schritt() {
        int[] chunk = Plaene.naechster();
        if (chunk == null) {
            // An empty queue ends the run; after this, `tick` and the loop in `gestartet` stop.
            aktiv = false;
            B7Leistung.LOGGER.info("B7LEISTUNG Vorbereitung fertig: {} Chunks in {} s", fertig,
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - beginn) / 1e9));
            stufe = null;
            return;
        }
        // getChunk generates the chunk up to full status.
        stufe.getChunk(chunk[0], chunk[1]);
        // Counts chunks processed, which drives the rate in `fortschritt`.
        fertig++;
    }

    /** „fertig/gesamt (Anteil), Restzeit“ aus der bisherigen Rate. */
    static String fortschritt() {
        double sekunden = (System.nanoTime() - beginn) / 1e9;
        // Example: 100 of 529 chunks in 20 s gives 0.2 s per chunk and about 86 s left; with no
        // chunk done yet there is no rate, so the time is unknown.
        double rest = fertig == 0 ? Double.NaN : sekunden / fertig * (gesamt - fertig);
        return String.format(Locale.ROOT, "%d/%d Chunks (%.0f %%), Restzeit %s", fertig, gesamt,
                gesamt == 0 ? 100.0 : 100.0 * fertig / gesamt,
                Double.isNaN(rest) ? "unbekannt" : String.format(Locale.ROOT, "%.0f s", rest));
    }

    /**
     * Reads an int config value and uses `sonst` if the read throws, for example before the config
     * is loaded.
     */
    private static int wert(de.calsator.neofab.neoforge.common.ModConfigSpec.IntValue feld, int sonst) {
        try {
            return feld.get();
        } catch (RuntimeException e) {
            return sonst;
        }
    }

    private static boolean hatRegionen(Path region) {
        if (!Files.isDirectory(region)) {
            return false;
        }
        try (Stream<Path> dateien = Files.list(region)) {
            // Only `.mca` files count, so a region folder that is empty or holds other files still
            // counts as a new world.
            return dateien.anyMatch(p -> p.getFileName().toString().endsWith(".mca"));
        } catch (IOException e) {
            // An unreadable folder counts as an existing world, so nothing is generated ahead.
            return true;
        }
    }
}
