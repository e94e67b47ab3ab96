package de.calsator.leistung.start;

import de.calsator.leistung.B7Leistung;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.level.LevelEvent;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Zwischenspeicher fuer Blockformen.
 */
public final class Formen {

    /** Ob die Zwischenspeicher umgangen werden sollen. */
    public static volatile boolean umgehen;
    /**
     * Ob die Treffer noch mitgezaehlt werden: nur solange, bis
     * die erste Zusammenfassung geschrieben ist.
     */
    static boolean zaehlen = true;

    public static final Speicher MOEBEL = new Speicher("M\u00f6bel-Formen");
    public static final Speicher DEKO = new Speicher("Deko-Formen");
    public static final Speicher MASCHINE = new Speicher("Maschinen-Formen");
    public static final Speicher RUINWERK = new Speicher("Ruinwerk-Formen");
    /** Kollisionsformen der Lampen. */
    public static final Speicher LAMPEN_KOLLISION =
            new Speicher("Lampen-Kollisionstabelle");

    /**
     * The report covers LAMPEN_KOLLISION too, though the first level load does not empty it.
     */
    private static final List<Speicher> ALLE =
            List.of(MOEBEL, DEKO, MASCHINE, RUINWERK, LAMPEN_KOLLISION);

    /** Fach der Lampen-Kollisionsform. */
    public static final int FACH_KOLLISION = 5;

    /**
     * Lampen-Formen je Blockzustand, sechs Faecher je Zustand.
     */
    private static final ConcurrentHashMap<BlockState, AtomicReferenceArray<VoxelShape>> LAMPE =
            new ConcurrentHashMap<>();
    private static final LongAdder LAMPE_TREFFER = new LongAdder();
    private static final LongAdder LAMPE_NEU = new LongAdder();
    private static boolean lampeGemeldet;

    /**
     * Hecken-Formen, je Fach eine.
     */
    private static final AtomicReferenceArray<VoxelShape> HECKE =
            new AtomicReferenceArray<>(16);
    private static final LongAdder HECKE_TREFFER = new LongAdder();
    private static final LongAdder HECKE_NEU = new LongAdder();
    private static boolean heckeGemeldet;

    /** Bereits als aktiv gemeldete Zwischenspeicher. */
    private static final Set<String> AKTIV = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean HOERER = new AtomicBoolean();
    private static final AtomicBoolean BERICHTET = new AtomicBoolean();

    private Formen() {
    }

    /** Ein Zwischenspeicher von Schluessel auf Form. */
    public static final class Speicher {

        final String name;
        private final ConcurrentHashMap<Schluessel, VoxelShape> karte =
                new ConcurrentHashMap<>();
        private final LongAdder treffer = new LongAdder();
        private final LongAdder neu = new LongAdder();
        private volatile boolean gemeldet;

        /** Der groesste Bestand vor dem Leeren, fuer den Bericht. */
        private volatile int verschiedene;

        Speicher(String name) {
            this.name = name;
        }

        /**
         * Die bereits berechnete Form zum Schluessel, {@code null} wenn noch
         * keine gab.
         */
        public VoxelShape holen(Schluessel ziel) {
            // The flag is not set atomically, so two threads may both call aktiv, and the name set
            // there lets only one of them log.
            if (!gemeldet) {
                gemeldet = true;
                aktiv(name);
            }
            VoxelShape form = karte.get(ziel);
            if (form != null) {
                // Hits here are counted even after zaehlen is turned off.
                treffer.increment();
            }
            return form;
        }

        /** Merkt die neu berechnete Form. Wer zuerst ankommt, gewinnt;
         *  zurueck kommt die gemerkte Form. */
        public VoxelShape merken(Schluessel ziel, VoxelShape form) {
            if (form == null) {
                return null; // nichts zu merken
            }
            neu.increment();
            // The first form stored for a key wins, and later callers get that one back. neu
            // counts every call, including those that lost.
            VoxelShape vorhanden = karte.putIfAbsent(ziel, form);
            return vorhanden != null ? vorhanden : form;
        }

        /** Leert den Bestand und merkt sich seine Groesse. */
        void leeren() {
            // This keeps the largest size seen, so the report still shows it after clearing.
            verschiedene = Math.max(verschiedene, karte.size());
            karte.clear();
        }

        String bericht() {
            return zeile(name, treffer.sum(), neu.sum())
                    + ", " + Math.max(verschiedene, karte.size()) + " verschiedene";
        }
    }

    /** Die gemerkte Lampen-Form zu Zustand und Fach, {@code null} wenn noch
     *  nicht bestimmt. */
    public static VoxelShape lampeHolen(BlockState zustand, int fach) {
        if (!lampeGemeldet) {
            lampeGemeldet = true;
            aktiv("Lampen-Formen je Zustand");
        }
        AtomicReferenceArray<VoxelShape> plaetze = LAMPE.get(zustand);
        VoxelShape form = plaetze == null ? null : plaetze.get(fach);
        // Hits are counted only until the first report, while LAMPE_NEU keeps counting.
        if (form != null && zaehlen) {
            LAMPE_TREFFER.increment();
        }
        return form;
    }

    public static VoxelShape lampeMerken(BlockState zustand, int fach, VoxelShape form) {
        if (form == null) {
            return null; // nichts zu merken
        }
        LAMPE_NEU.increment();
        AtomicReferenceArray<VoxelShape> plaetze = LAMPE.computeIfAbsent(zustand,
                k -> new AtomicReferenceArray<>(6));
        // A slot is filled only while it is empty, so concurrent callers all end up with the first
        // form. fach must lie in 0..5, the array length, and FACH_KOLLISION is the last slot.
        return plaetze.compareAndSet(fach, null, form) ? form
                : plaetze.get(fach); // eine Form je Zustand und Fach reicht
    }

    public static VoxelShape heckeHolen(int fach) {
        if (!heckeGemeldet) {
            heckeGemeldet = true;
            aktiv("Hecken-Formen");
        }
        // fach must lie in 0..15, the length of HECKE, and other values throw.
        VoxelShape form = HECKE.get(fach);
        if (form != null && zaehlen) {
            HECKE_TREFFER.increment();
        }
        return form;
    }

    public static VoxelShape heckeMerken(int fach, VoxelShape form) {
        if (form == null) {
            return null; // nichts zu merken
        }
        HECKE_NEU.increment();
        return HECKE.compareAndSet(fach, null, form) ? form : HECKE.get(fach); // eine Form je Fach reicht
    }

    static void aktiv(String name) {
        if (!AKTIV.add(name)) {
            return; // schon gemeldet
        }
        B7Leistung.LOGGER.info("B7LEISTUNG aktiv: {}", name);
        hoererAnmelden();
    }

    /**
     * Schreibt beim ersten Weltladen die Zusammenfassung und leert die Speicher.
     */
    private static void hoererAnmelden() {
        // There is one listener for all caches, whichever of them is used first.
        if (!HOERER.compareAndSet(false, true)) {
            return;
        }
        try {
            // Only the first level load reports. Afterwards lamp and hedge hits stop being
            // counted, and only the four listed caches are emptied, while LAMPEN_KOLLISION, LAMPE
            // and HECKE keep their contents.
            NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, e -> {
                if (!BERICHTET.compareAndSet(false, true)) {
                    return; // nur beim ersten Laden
                }
                B7Leistung.LOGGER.info("B7LEISTUNG Formen-Zwischenspeicher bis zum ersten Weltladen: {}", bericht());
                // ab hier nicht mehr zaehlen
                zaehlen = false;
                for (Speicher s : List.of(MOEBEL, DEKO, MASCHINE, RUINWERK)) {
                    s.leeren();
                }
            });
        } catch (Throwable e) {
            B7Leistung.LOGGER.debug("B7LEISTUNG Formen: Zusammenfassung nicht angemeldet", e);
        }
    }

    /** Eine Zeile: Treffer, was es zu rechnen gab, und wie viel davon der
     *  Zwischenspeicher spart. */
    private static String zeile(String name, long treffer, long neu) {
        // This is the share of lookups saved: 30 hits and 10 computed give 75 %. With no activity
        // the share is 0 instead of a division by zero.
        return String.format(Locale.ROOT, "%s %d Treffer / %d berechnet (%.0f %% gespart)",
                name, treffer, neu, treffer + neu == 0 ? 0
                        : 100.0 * treffer / (treffer + neu));
    }

    /** Bericht ueber alle Speicher. */
    public static String bericht() {
        StringBuilder b = new StringBuilder();
        for (Speicher s : ALLE) {
            b.append(s.bericht()).append("; ");
        }
        b.append(zeile("Lampen je Zustand", LAMPE_TREFFER.sum(), LAMPE_NEU.sum()))
                .append(", ").append(LAMPE.size()).append(" Zust\u00e4nde; ");
        b.append(zeile("Hecken", HECKE_TREFFER.sum(), HECKE_NEU.sum()));
        return b.toString();
    }
}
