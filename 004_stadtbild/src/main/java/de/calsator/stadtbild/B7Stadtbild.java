/*
 * Mod entry point: its constructor logs which terrain and city-planning features are switched on,
 * then registers two server listeners on the NeoForge bus via Bruecke. At server about-to-start, a
 * highest-priority listener hands the server to Welt.pruefen. At server stopping, another listener
 * only reads and logs the counters and bounds held in static fields of Boden, Rand, Versorgung and
 * Kanal.
 */
package de.calsator.stadtbild;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.server.ServerAboutToStartEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.stadtbild.plan.Flaechen;
import de.calsator.stadtbild.plan.Hoefe;
import de.calsator.stadtbild.plan.Kanal;
import de.calsator.stadtbild.plan.Nutzung;
import de.calsator.stadtbild.plan.StadtTyp;
import de.calsator.stadtbild.plan.Versorgung;

import org.slf4j.Logger;

/**
 * Einstieg des Stadtbild-Mods: meldet beim Laden, welche Stücke aktiv sind,
 * prüft die Welt zum Serverstart und gibt beim Herunterfahren Statistiken aus.
 */
@Mod(B7Stadtbild.ID)
public final class B7Stadtbild
{

    public static final String ID = "b7_stadtbild";

    public static final Logger LOGGER = LogUtils.getLogger();

    /** {@code -Db7.stadtbild.meer=false} schaltet das Meer ab. */
    private static final boolean MEER =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.meer"));

    /**
     * Das Meer ist nur aktiv, wenn der Schalter an ist und {@code Welt.AN} gilt.
     */
    public static boolean meer()
    {
        // Both conditions must hold; e.g. with the property unset, MEER is true, so the result
        // equals Welt.AN.
        return MEER && Welt.AN;
    }

    /**
     * The container is used only to read the mod version for the startup log line.
     */
    public B7Stadtbild(final IEventBus bus, final ModContainer container)
    {
        // The sea entry logs the raw MEER switch, not meer(), so it can read "an" even when
        // Welt.AN is false.
        LOGGER.info("B7STADTBILD {} geladen: Stadtrand {}, Böschungen {}, Boden {}, "
                        + "Meereshöhe 62 {}, Flächennutzung {}, Gebäudewahl {}, Höfe {}, Stadttypen {}, Versorgung {}, Kanal {}",
                container.getModInfo().getVersion(),
                onOff(Rand.an()), onOff(Boeschung.an()), onOff(Boden.an()),
                onOff(MEER), onOff(Flaechen.an()), onOff(Nutzung.an()), onOff(Hoefe.an()), onOff(StadtTyp.an()),
                onOff(Versorgung.an()), onOff(Kanal.an()));
        // Zum Serverstart die Welt prüfen.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGHEST,
                (final ServerAboutToStartEvent evt) -> Welt.pruefen(evt.getServer()),
                ServerAboutToStartEvent.class);
        // Beim Herunterfahren des Servers die gesammelten Zähler ausgeben.
        Bruecke.addListener(NeoForge.EVENT_BUS,
                (final ServerStoppingEvent evt) ->
                {
                    LOGGER.info("B7STADTBILD Gelände: {}", Boden.bericht());
                    // Reports the column total and the x/z bounding box of the extra-town
                    // transition area.
                    LOGGER.info("B7STADTBILD Zusatzstadt-Übergänge: {} Spalten, Bereich x {}..{} z {}..{}",
                            Rand.ZUSATZ_SPALTEN.sum(), Rand.ZUSATZ_MIN_X.get(), Rand.ZUSATZ_MAX_X.get(),
                            Rand.ZUSATZ_MIN_Z.get(), Rand.ZUSATZ_MAX_Z.get());
                    // Each counter is read with sum() for the log; nothing here resets it.
                    LOGGER.info("B7STADTBILD Versorgung: Wasserwerk an den ruhigen Rand verlegt {}, Sägewerk {}, Umspannwerk {}, Kraftwerk im zweiten Durchgang {}; Kanal-Masken {}, Kanäle bis in Kreisel/Plätze {}, Teilnetze angeschlossen {}",
                            Versorgung.WASSERWERK_UMGEZOGEN.sum(), Versorgung.SAEGEWERK.sum(), Versorgung.UMSPANNWERK.sum(), Versorgung.KRAFTWERK_ZWEITER.sum(),
                            Kanal.MASKEN.sum(), Kanal.KNOTEN.sum(), Kanal.ANSCHLUESSE.sum());
                },
                ServerStoppingEvent.class);
    }

    /**
     * Maps a feature flag to the log text: true gives "an", false gives "AUS".
     */
    private static String onOff(final boolean an)
    {
        return an ? "an" : "AUS";
    }
}
