/*
 * Decides once per server start whether city-plan generation applies to the current world, by
 * looking into the world folder. A marker file keeps it on. Existing .mca region files without the
 * marker turn it off. A world with no terrain gets the marker written and stays on. pruefen must
 * run before generation code reads AN; setzen stores flag and reason together and logs them, and
 * grund() hands that reason to reports. Both fields are volatile, so threads other than the one
 * running pruefen see the latest decision.
 */
package de.calsator.stadtbild;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Prüft zum Serverstart, ob die Welt mit dem Stadtbild erzeugt wird. Eine Welt, die schon ohne
 * Stadtbild Gelände hat, bleibt ohne, damit an alten Chunks keine Kanten entstehen.
 */
public final class Welt
{

    /** Vermerk im Weltordner: diese Welt wird mit dem Stadtbild erzeugt. */
    static final String VERMERK = "b7_stadtbild.txt";

    /** Ob das Stadtbild in der laufenden Welt gilt; {@link #pruefen} setzt es je Serverstart. */
    public static volatile boolean AN = true;

    /**
     * Holds "nicht geprüft" until pruefen has run; only setzen changes it, always together with
     * AN.
     */
    private static volatile String grund = "nicht geprüft";

    private Welt()
    {
    }

    /** Warum {@link #AN} gilt oder nicht, für die Berichte. */
    static String grund()
    {
        return grund;
    }

    /**
     * Eine Welt mit Vermerk bleibt an; eine neue Welt ohne Regionsdateien bekommt den Vermerk; eine
     * vorhandene Welt ohne Vermerk bleibt aus.
     */
    public static void pruefen(final MinecraftServer server)
    {
        final Path wurzel = server.getWorldPath(LevelResource.ROOT);
        final Path vermerk = wurzel.resolve(VERMERK);
        try
        {
            // The marker is checked first, so a world that got it on its first start stays on even
            // after region files exist.
            if (Files.isRegularFile(vermerk))
            {
                setzen(true, "Vermerk vorhanden");
            }
            else if (hatGelaende(wurzel.resolve("region")))
            {
                // Reached only when there is no marker but the region folder already holds at
                // least one .mca file.
                setzen(false, "Welt ohne Stadtbild erzeugt");
            }
            else
            {
                // Creates the root if it does not exist yet, so the write below cannot fail on a
                // missing folder.
                Files.createDirectories(wurzel);
                // Once written, the marker makes every later start take the first branch.
                Files.writeString(vermerk, "Mit " + B7Stadtbild.ID + " erzeugt.\n");
                setzen(true, "neue Welt");
            }
        }
        catch (final IOException e)
        {
            // Without a readable world folder the check cannot decide; the pieces stay on as
            // before.
            setzen(true, "Weltordner nicht lesbar: " + e.getMessage());
        }
    }

    private static void setzen(final boolean an, final String warum)
    {
        AN = an;
        grund = warum;
        // The log line also shows B7Stadtbild.meer(), so both settings appear in one entry.
        B7Stadtbild.LOGGER.info("B7STADTBILD Welt {}: {} (Meer {})", an ? "an" : "AUS", warum,
                B7Stadtbild.meer() ? "an" : "AUS");
    }

    /** Ob im Regionsordner schon Gelände liegt (.mca-Dateien). */
    static boolean hatGelaende(final Path region) throws IOException
    {
        // A missing region folder counts as no terrain, so a brand-new world takes the marker
        // branch.
        if (!Files.isDirectory(region)) return false;
        // Only top-level names are checked; try-with-resources closes the directory stream, and
        // anyMatch stops at the first .mca file.
        try (Stream<Path> dateien = Files.list(region))
        {
            return dateien.anyMatch(p -> p.getFileName().toString().endsWith(".mca"));
        }
    }
}
