/*
 * Builds the mod's settings in a static initializer, then the constructor registers them and hooks
 * server lifecycle events, a tick listener and commands onto the NeoForge game bus. Events are
 * handled in server order: on about-to-start, shared stores are emptied and the start measurement,
 * look-ahead and world preparation begin. Started ends the measurement. Stopping logs counters and
 * halts preparation, and stopped empties the stores again, so a later server in the same process
 * starts clean. The operator command /b7leistung starts check routines, and only a physical client
 * also gets the /b7vorbereitung preview command. Static helpers read settings with fallbacks for
 * when the settings cannot be read.
 */
package de.calsator.leistung;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.common.ModConfigSpec;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.RegisterCommandsEvent;
import de.calsator.neofab.neoforge.event.server.ServerAboutToStartEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

import net.minecraft.commands.Commands;

import org.slf4j.Logger;

/**
 * LEISTUNG.
 *
 * <p>Einstellungen, Server-Ereignisse und Prüfbefehle: gedrosselte Planungs-Threads,
 * Rang-Zwischenspeicher, schnelle Straßen-Abstandssuche und Weltvorbereitung.</p>
 */
@Mod(B7Leistung.ID)
public final class B7Leistung {

    public static final String ID = "b7_leistung";
    /**
     * Shared logger for the load message, the two-minute cache report, the start and stop reports
     * and the result of the shape check thread.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Assigned exactly once, as the last step of the static block, after every value has been
     * defined on the same builder.
     */
    static final ModConfigSpec SPEC;

    /** Kerne, die die Stadtplanung ansetzt; 0 = automatisch (die Hälfte der vorhandenen, mind. 2). */
    public static final ModConfigSpec.IntValue WELTGEN_KERNE;
    /** Priorität der Planungs-Threads (1–5; 5 = normal; 3 = unter normal). */
    public static final ModConfigSpec.IntValue WELTGEN_PRIORITAET;
    /** Siedlungs-Rangfolge mit Zwischenspeicher (gleiche Werte). */
    public static final ModConfigSpec.BooleanValue RANG_CACHE;
    /** Straßen-Abstandssuche mit Vorabprüfung (gleiches Ergebnis). */
    public static final ModConfigSpec.BooleanValue KORRIDOR_SCHNELL;
    /** Exakte Zwischenspeicher für Geländehöhe-Schätzung und Händler-Mauerwerk. */
    public static final ModConfigSpec.BooleanValue MERKER;
    /** Chunk-Erzeugung ohne Leerlauf zwischen den Schritten. */
    public static final ModConfigSpec.BooleanValue WELTGEN_ABLAUF;
    /** Strukturanfänge, Oberfläche und Höhlen auf mehreren Kernen statt auf einer Warteschlange. */
    public static final ModConfigSpec.BooleanValue WELTGEN_NEBENLAUF;
    /** Auch die Merkmale (Bäume, Erze, Stadt-Einbau) parallel; je Chunk werden die 3×3 Nachbarchunks gesperrt. */
    public static final ModConfigSpec.BooleanValue WELTGEN_NEBENLAUF_MERKMALE;
    /** Zusatzstadt-Planung rechnet auch im Spiel auf Verdacht voraus; aus = nur beim Serverstart. */
    public static final ModConfigSpec.BooleanValue WELTGEN_VORAUS_IM_SPIEL;
    /** Neue Welt vor dem Betreten vorbereiten. */
    public static final ModConfigSpec.BooleanValue VORBEREITUNG;
    /** Größter Radius der Vorbereitung in Chunks; genommen wird Sichtweite + 1, höchstens dieser Wert. */
    public static final ModConfigSpec.IntValue VORBEREITUNG_RADIUS;
    /** Zeitbudget ab Serverstart, nach dem das Betreten spätestens freigegeben wird. */
    public static final ModConfigSpec.IntValue VORBEREITUNG_SEKUNDEN;

    static {
        // Every define call below must go to this one builder before build(); a value defined on
        // another builder or after build() would not belong to SPEC.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // 0 is the default and means automatic; weltgenKerne() turns it into half the processors,
        // at least 2. Values above 256 are outside the allowed range.
        WELTGEN_KERNE = b
                .comment("Kerne, die die Stadt-/Straßenplanung für ihre Hintergrund-Pools annimmt;"
                        + " 0 = automatisch (halbe Kernzahl, mindestens 2)"
                        + " (cores the city/road planner assumes for its background pools; 0 = automatic)")
                .defineInRange("weltgen_kerne", 0, 0, 256);
        // The bounds are Thread.MIN_PRIORITY (1) and Thread.NORM_PRIORITY (5), so the planner
        // threads can be lowered but never raised above normal; the default 3 sits two steps below
        // normal.
        WELTGEN_PRIORITAET = b
                .comment("Java-Priorität der Planungs-Threads „dtc-…“"
                        + " (1–5, 5 = normal; 3 = "
                        + "unter normal)"
                        + " (thread priority of the planner threads)")
                .defineInRange("weltgen_prioritaet", 3, Thread.MIN_PRIORITY, Thread.NORM_PRIORITY);
        // On by default; rangCache() reads it through an(), so an unreadable setting also counts
        // as on.
        RANG_CACHE = b
                .comment("Siedlungs-Rangfolge mit Zwischenspeicher (gleiche Werte)"
                        + " (cached settlement ranks, identical values)")
                .define("rang_cache", true);
        // On by default and read through korridorSchnell(), with the same fallback to on.
        KORRIDOR_SCHNELL = b
                .comment("Straßen-Abstandssuche mit Vorabprüfung (gleiches Ergebnis)"
                        + " (road distance search with early skip, identical result)")
                .define("korridor_schnell", true);
        // On by default; no accessor in this class reads it.
        MERKER = b
                .comment("Exakte Zwischenspeicher für Geländehöhe-Schätzung und Händler-Mauerwerk"
                        + " (gleiche Ergebnisse)"
                        + " (exact caches for terrain height estimate and trader masonry, identical results)")
                .define("merker", true);
        // Off by default; together with zusatzstadt_vorausrechnen_im_spiel it is one of only two
        // switches that start out off.
        WELTGEN_ABLAUF = b
                .comment("Chunk-Erzeugung ohne Leerlauf zwischen den Schritten (gleiche Reihenfolge, nichts"
                        + " gleichzeitig, was vorher nacheinander lief)"
                        + " (chunk generation without idle gaps between steps: same order, nothing runs concurrently"
                        + " that ran sequentially)")
                .define("weltgen_ablauf", false);
        // On by default; the description promises that each chunk writes only itself, which is
        // what makes parallel steps possible here.
        WELTGEN_NEBENLAUF = b
                .comment("Strukturanfänge, Oberfläche und Höhlen auf mehreren Kernen statt auf einer"
                        + " Warteschlange erzeugen (jeder Chunk schreibt nur sich selbst)"
                        + " (generate structure starts, surface and carvers on several cores instead of one queue;"
                        + " each chunk writes only itself)")
                .define("weltgen_nebenlauf", true);
        // On by default; the description warns that small decorations at chunk borders may differ
        // from world to world.
        WELTGEN_NEBENLAUF_MERKMALE = b
                .comment("Auch die Merkmale (Bäume, Erze, Stadt-Einbau) parallel erzeugen; je Chunk"
                        + " werden dafür die 3×3 Nachbarchunks gesperrt. Kleindeko an Chunk-Grenzen kann dadurch"
                        + " von Welt zu Welt etwas anders liegen (wie in Vanilla bei anderer Reihenfolge)"
                        + " (also generate features in parallel, locking the 3x3 neighbour chunks; small"
                        + " decorations at chunk borders may vary like with a different vanilla order)")
                .define("weltgen_nebenlauf_merkmale", true);
        // The key in the settings file is zusatzstadt_vorausrechnen_im_spiel, not a weltgen_ name
        // like the field, so a search for the field name will not find it. Default off.
        WELTGEN_VORAUS_IM_SPIEL = b
                .comment("Zusatzstadt-Planung rechnet auch im Spiel auf Verdacht voraus (bis zu 12 Threads);"
                        + " aus = nur beim Serverstart, ruhigere Server-Takte, gleiche Welt"
                        + " (city planner speculative prefetch also in game; off = only during server start,"
                        + " smoother ticks, same world)")
                .define("zusatzstadt_vorausrechnen_im_spiel", false);
        // On by default; Vorbereitung receives the server at about-to-start, started, every tick
        // and stopping.
        VORBEREITUNG = b
                .comment("Neue Welt vor dem Betreten vorbereiten (Umgebung vollständig erzeugen,"
                        + " Fortschritt mit Restzeit)"
                        + " (prepare a new world before entering: generate the surroundings, progress with remaining time)")
                .define("weltvorbereitung", true);
        // The cap must lie between 2 and 32 chunks, with a default of 16.
        VORBEREITUNG_RADIUS = b
                .comment("Größter Radius der Vorbereitung in Chunks; genommen wird Sichtweite + 1,"
                        + " höchstens dieser Wert"
                        + " (largest preparation radius in chunks; view distance + 1 is used, at most this value)")
                .defineInRange("weltvorbereitung_radius_max", 16, 2, 32);
        // Seconds counted from server start, 10 to 600, default 90.
        VORBEREITUNG_SEKUNDEN = b
                .comment("Zeitbudget ab Serverstart: spätestens dann ist „Welt betreten“ frei,"
                        + " der Rest wird weiter erzeugt (time budget from server start: entering is allowed at the latest then, the rest keeps generating)")
                .defineInRange("weltvorbereitung_sekunden", 90, 10, 600);
        // Freezes the definitions; all twelve values above are bound to this spec, which the
        // constructor registers.
        SPEC = b.build();
    }

    /**
     * Called by the loader with the mod bus and container. The mod bus is only handed on to the
     * client setup; every listener here goes to NeoForge.EVENT_BUS.
     */
    public B7Leistung(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.LOCAL, SPEC);

        // ---- Taktwaechter: vor und nach jedem Server-Takt ----
        if (de.calsator.leistung.Taktwaechter.AN) {
            // HIGHEST on Pre and LOWEST on Post bracket every other tick listener, so vor and nach
            // enclose the whole tick. The pair is registered only if Taktwaechter.AN is true when
            // the constructor runs.
            Bruecke.addListener(NeoForge.EVENT_BUS,
                    EventPriority.HIGHEST, e -> de.calsator.leistung.Taktwaechter.vor(e.getServer().getTickCount()),
                    ServerTickEvent.Pre.class);
            Bruecke.addListener(NeoForge.EVENT_BUS,
                    EventPriority.LOWEST, e -> de.calsator.leistung.Taktwaechter.nach(e.getServer().getTickCount()),
                    ServerTickEvent.Post.class);
        }

        // Nach jedem Server-Takt
        Bruecke.addListener(NeoForge.EVENT_BUS, (ServerTickEvent.Post e) -> {
            // Runs after every tick, with the tick count passed in, before the cache report and
            // the preparation step.
            Prioritaet.tick(e.getServer().getTickCount());
            // 2400 ticks is two minutes at the normal 20 ticks per second, so the cache report
            // appears at that interval in the log.
            if (e.getServer().getTickCount() % 2400 == 0) {
                LOGGER.info("B7LEISTUNG Zwischenspeicher: {}", de.calsator.leistung.Merker.bericht());
            }
            // Preparation advances once per tick on the server thread, after Prioritaet.
            Vorbereitung.tick(e.getServer());
        }, ServerTickEvent.Post.class);

        // Vor dem Server-Start: V9-Vorabrechnung starten
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGHEST,
                (ServerAboutToStartEvent e) -> de.calsator.leistung.start.V9Vorab.starten(),
                ServerAboutToStartEvent.class);

        // Vor dem Server-Start: Zwischenstände leeren, Startmessung und Vorbereitung beginnen.
        Bruecke.addListener(NeoForge.EVENT_BUS, (ServerAboutToStartEvent e) -> {
            // Default priority, so the HIGHEST listener above starts V9Vorab before this one runs.
            // The stores are emptied first so that results from an earlier server in the same
            // process cannot leak into the new one. Vorbereitung.vorStart comes last, after the
            // measurement and look-ahead have begun.
            Missionen.leeren();
            Plaene.leeren();
            de.calsator.leistung.StartMessung.starten();
            Voraus.serverStart();
            Vorbereitung.vorStart(e.getServer());
        }, ServerAboutToStartEvent.class);
        // Nach dem Serverstart
        Bruecke.addListener(NeoForge.EVENT_BUS, (ServerStartedEvent e) -> {
            // Closes the measurement opened in the about-to-start listener; the two calls form a
            // pair.
            de.calsator.leistung.StartMessung.beenden();
            Voraus.serverGestartet();
            // Logs the cache counters once the start is done, next to the two-minute report.
            LOGGER.info("B7LEISTUNG Zwischenspeicher nach Serverstart: {}", de.calsator.leistung.Merker.bericht());
            Vorbereitung.gestartet(e.getServer());
        }, ServerStartedEvent.class);

        // Beim Server-Ende: Zählerstände ausgeben, Vorbereitung anhalten.
        Bruecke.addListener(NeoForge.EVENT_BUS, (ServerStoppingEvent e) -> {
            // Runs while the server is still shutting down; the mission report is written only
            // when MissionenVoraus.AN is set. Preparation is stopped last.
            LOGGER.info("B7LEISTUNG Zwischenspeicher bei Serverende: {}", de.calsator.leistung.Merker.bericht());
            if (de.calsator.leistung.server.MissionenVoraus.AN) {
                LOGGER.info("B7LEISTUNG {}", de.calsator.leistung.server.MissionenVoraus.bericht());
            }
            Vorbereitung.stop();
        }, ServerStoppingEvent.class);
        // Am Ende des Servers gesammelte Ergebnisse löschen.
        Bruecke.addListener(NeoForge.EVENT_BUS, (ServerStoppedEvent e) -> {
            // Runs after the server has fully stopped. Missionen and Plaene are also emptied at
            // about-to-start, so they are cleared at both ends of a server's life; Saeulen,
            // V9Vorab, HauptstadtVorab and MissionenVoraus are cleared only here.
            de.calsator.leistung.start.V9Vorab.leeren();
            de.calsator.leistung.start.HauptstadtVorab.leeren();
            de.calsator.leistung.server.MissionenVoraus.leeren();
            Missionen.leeren();
            Plaene.leeren();
            Saeulen.leeren();
        }, ServerStoppedEvent.class);

        // ---- Befehl /b7leistung ----
        Bruecke.addListener(NeoForge.EVENT_BUS, (RegisterCommandsEvent e) -> e.getDispatcher().register(
                Commands.literal("b7leistung")
                        .requires(s -> s.hasPermission(2))
                        // Fingerabdruck im Umkreis
                        .then(Commands.literal("fingerabdruck")
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 32))
                                        .executes(c -> {
                                            // Brigadier rejects a radius outside 1 to 32 before
                                            // this lambda runs, and requires() limits the whole
                                            // tree to permission level 2.
                                            de.calsator.leistung.pruef.Fingerabdruck.start(
                                                    c.getSource().getServer(),
                                                    IntegerArgumentType.getInteger(c, "radius"));
                                            // Brigadier takes the returned int as the command
                                            // result; 1 means one success and does not reflect the
                                            // outcome of the check.
                                            return 1;
                                        })))
                        // Wasserkarte um x/z mit Radius unter einem Namen schreiben
                        .then(Commands.literal("wasserkarte")
                                .then(Commands.argument("x", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 24))
                                                        .then(Commands.argument("name", StringArgumentType.word())
                                                                .executes(c -> {
                                                                    // x and z accept any int, radius only 1 to 24, and
                                                                    // the name must be a single word with no spaces.
                                                                    de.calsator.leistung.pruef.Wasserkarte
                                                                            .schreiben(
                                                                                    c.getSource().getServer(),
                                                                                    IntegerArgumentType
                                                                                            .getInteger(c, "x"),
                                                                                    IntegerArgumentType
                                                                                            .getInteger(c, "z"),
                                                                                    IntegerArgumentType
                                                                                            .getInteger(c,
                                                                                                    "radius"),
                                                                                    StringArgumentType
                                                                                            .getString(c, "name"));
                                                                    return 1;
                                                                }))))))
                        // Formen-Prüfung in einem eigenen Hintergrund-Thread
                        .then(Commands.literal("pruefe_formen")
                                .executes(c -> {
                                    // The shape check runs on its own thread named b7-pruef-formen
                                    // so the command does not wait for it; its result appears only
                                    // as a log line.
                                    Thread t = new Thread(() -> LOGGER.info("B7LEISTUNG PRUEF FORMEN {}",
                                            de.calsator.leistung.start.FormPruefung.pruefe()),
                                            "b7-pruef-formen");
                                    // A daemon thread does not keep the JVM alive, so an
                                    // unfinished check does not hold up shutdown.
                                    t.setDaemon(true);
                                    t.start();
                                    // Returns at once, before the check has finished.
                                    return 1;
                                }))
                        // Gelände-Prüfung
                        .then(Commands.literal("pruefe_gelaende")
                                .then(Commands.argument("chunks", IntegerArgumentType.integer(1, 2000))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 100000))
                                                .executes(c -> {
                                                    // Accepts 1 to 2000 chunks and a radius from 16 to
                                                    // 100000.
                                                    de.calsator.leistung.pruef.GelaendePruefung.start(
                                                            c.getSource().getServer(),
                                                            IntegerArgumentType.getInteger(c, "chunks"),
                                                            IntegerArgumentType.getInteger(c, "radius"));
                                                    return 1;
                                                }))))
                        // Säulen-Prüfung
                        .then(Commands.literal("pruefe_saeulen")
                                .then(Commands.argument("flaechen", IntegerArgumentType.integer(1, 5000))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 100000))
                                                .executes(c -> {
                                                    // Same shape as the terrain check, but with 1 to
                                                    // 5000 areas instead of chunks.
                                                    de.calsator.leistung.pruef.SaeulenPruefung.start(
                                                            c.getSource().getServer(),
                                                            IntegerArgumentType.getInteger(c, "flaechen"),
                                                            IntegerArgumentType.getInteger(c, "radius"));
                                                    return 1;
                                                }))))), RegisterCommandsEvent.class);

        // ---- Nur auf dem Client: Vorschau-Befehle ----
        if (FMLEnvironment.getDist().isClient()) {
            // Registered only on a physical client, so a dedicated server never offers
            // /b7vorbereitung; the client setup receives the mod bus.
            de.calsator.leistung.client.Klient.init(bus);
            // pruefBefehl registers /b7vorbereitung without a requires() check, unlike
            // /b7leistung, which needs permission level 2.
            Bruecke.addListener(NeoForge.EVENT_BUS, B7Leistung::pruefBefehl,
                    RegisterCommandsEvent.class);
        }

        // Logged once at the end of construction, after every listener is in place.
        LOGGER.info("B7LEISTUNG geladen: Planungs-Threads gedrosselt, Rang-Zwischenspeicher, schnelle Straßen-Abstandssuche");
    }

    /** /b7vorbereitung zu | inventar | menue | zeigen &lt;phase&gt; &lt;fertig&gt; &lt;gesamt&gt; &lt;prolog&gt; &lt;gui&gt; &lt;bild&gt; */
    private static void pruefBefehl(RegisterCommandsEvent e) {
        // The argument types are built once and shared by all nodes: wort takes a single word,
        // zahl any int of 0 or more, and gui 0 to 6.
        var wort = StringArgumentType.word();
        var zahl = IntegerArgumentType.integer(0);
        var gui = IntegerArgumentType.integer(0, 6);
        e.getDispatcher().register(
                Commands.literal("b7vorbereitung")
                        .then(Commands.literal("zu")
                                .executes(c -> {
                                    // zu passes only the mode and fills the rest with empty
                                    // strings, zeros and a null image. The gui value -1 lies
                                    // outside the 0 to 6 that the gui argument accepts, so it
                                    // cannot match a typed value.
                                    de.calsator.leistung.client.Vorschau.ausfuehren("zu", "", 0, 0, "", -1, null);
                                    return 1;
                                }))
                        // /b7vorbereitung inventar <gui> <bild>
                        .then(Commands.literal("inventar")
                                .then(Commands.argument("gui", gui)
                                        .then(Commands.argument("bild", wort)
                                                .executes(c -> {
                                                    // inventar fills only gui and bild; the phase,
                                                    // counts and prolog get the same empty values that
                                                    // zu passes.
                                                    de.calsator.leistung.client.Vorschau.ausfuehren("inventar",
                                                            "", 0, 0, "",
                                                            IntegerArgumentType.getInteger(c,
                                                                    "gui"),
                                                            StringArgumentType.getString(
                                                                    c,
                                                                    "bild"));
                                                    return 1;
                                                }))))
                        // /b7vorbereitung menue <gui> <bild>
                        .then(Commands.literal("menue")
                                .then(Commands.argument("gui", gui)
                                        .then(Commands.argument("bild", wort)
                                                .executes(c -> {
                                                    // The same shape as inventar; only the mode string
                                                    // differs.
                                                    de.calsator.leistung.client.Vorschau.ausfuehren("menue",
                                                            "", 0, 0, "",
                                                            IntegerArgumentType.getInteger(c,
                                                                    "gui"),
                                                            StringArgumentType.getString(
                                                                    c,
                                                                    "bild"));
                                                    return 1;
                                                }))))
                        .then(Commands.literal("zeigen")
                                .then(Commands.argument("phase", wort)
                                        .then(Commands.argument("fertig", zahl)
                                                .then(Commands.argument("gesamt", zahl)
                                                        .then(Commands.argument("prolog", wort)
                                                                .then(Commands.argument("gui", gui)
                                                                        .then(Commands.argument("bild", wort)
                                                                                .executes(c -> {
                                                                    // zeigen is the only branch that passes all six
                                                                    // typed arguments, in the order phase, fertig,
                                                                    // gesamt, prolog, gui, bild.
                                                                    de.calsator.leistung.client.Vorschau.ausfuehren(
                                                            "zeigen",
                                                            StringArgumentType.getString(c, "phase"),
                                                            IntegerArgumentType.getInteger(c, "fertig"),
                                                            IntegerArgumentType.getInteger(c, "gesamt"),
                                                            StringArgumentType.getString(c, "prolog"),
                                                            IntegerArgumentType.getInteger(c, "gui"),
                                                            StringArgumentType.getString(c, "bild"));
                                                    return 1;
                                                })))))))));
    }

    /**
     * Kernzahl, die die Stadtplanung annimmt: während der Vorbereitung alle Kerne,
     * sonst der eingestellte Wert (höchstens die vorhandenen) oder automatisch die Hälfte, mindestens 2.
     */
    public static int weltgenKerne() {
        // The processor count is read on every call, not cached, so each caller sees the current
        // value.
        int kerne = Runtime.getRuntime().availableProcessors();
        int wahl;
        // If the read throws, for example before the settings are loaded, 0 is used and the
        // automatic branch applies.
        try {
            wahl = WELTGEN_KERNE.get();
        } catch (RuntimeException e) {
            wahl = 0;
        }
        // Volle Kraft: alle Kerne.
        if (de.calsator.leistung.Vorbereitung.volleKraft()) {
            // Full power overrides any configured value; the setting is still read first, but its
            // result is ignored here.
            return kerne;
        }
        // A configured value is capped at the available processors: 12 on an 8-core machine gives
        // 8, while 4 gives 4.
        if (wahl > 0) {
            // The cap ensures that a configured value never asks for more processors than
            // availableProcessors() reports.
            return Math.min(wahl, kerne);
        }
        // Automatik: die Hälfte, mindestens 2.
        return Math.max(2, kerne / 2);
    }

    /** Liest einen Schalter; ist die Einstellung nicht lesbar, gilt er als an. */
    static boolean an(ModConfigSpec.BooleanValue feld) {
        // Every switch passed in gets the same fallback of true, whatever default it was defined
        // with.
        try {
            return feld.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Public so code in other packages can read rang_cache with an()'s fallback, since an() itself
     * is package-private.
     */
    public static boolean rangCache() {
        return an(RANG_CACHE);
    }

    /**
     * Public read of korridor_schnell through the same fallback; it returns true even when the
     * setting cannot be read.
     */
    public static boolean korridorSchnell() {
        return an(KORRIDOR_SCHNELL);
    }
}
