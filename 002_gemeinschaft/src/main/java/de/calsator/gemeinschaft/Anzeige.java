/*
 * Builds the messages players see from the claim data, the rule values and the claim state
 * computed in Schutz, and draws claim borders with particles. Borders live in the shared RAENDER
 * list. rand adds one with an end tick, and tick, run with the current server tick, draws each
 * live one for its online player and drops those that expired or whose player left. info shows a
 * claim's details and then its border for six seconds.
 */
package de.calsator.gemeinschaft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Alles, was Spieler sehen: Meldungen, Anspruch-Info, die Regeln und der Rand eines Anspruchs aus
 * farbigen Partikeln.
 */
final class Anzeige {

    /** Ein gezeigter Rand: für wen, welcher Anspruch, welche Farbe, bis zu welchem Takt. */
    private record Rand(UUID spieler, Daten.Anspruch anspruch, int farbe, long bis) {
    }

    /**
     * Entries are added only by rand and removed only by tick; a player may hold several at once,
     * even for the same claim.
     */
    private static final List<Rand> RAENDER = new ArrayList<>();
    /** Partikel werden nur im Umkreis von 32 Blöcken um den Spieler gesetzt. */
    static final int SICHT = 32;

    private Anzeige() {
    }

    /** Name zur UUID, wie zuletzt gesehen; sonst die UUID selbst. */
    static String name(String uuid) {
        Daten.Spieler s = Daten.inhalt().spieler.get(uuid);
        // A missing player record and a missing name both fall back to the raw UUID string.
        return s == null || s.name == null ? uuid : s.name;
    }

    /** Mindestabstand zwischen den Ansprüchen verschiedener Spieler. */
    static int abstand(MinecraftServer server) {
        return Regeln.wert(server, "landClaimDeadZone");
    }

    /** Hinweis in der Aktionsleiste, warum das Platzieren scheitert. */
    static void verweigert(ServerPlayer sp, Daten.Anspruch a) {
        Mc.leiste(sp, Component.translatable("b7_gemeinschaft.claim.denied", name(a.besitzer))
                .withStyle(ChatFormatting.RED));
    }

    /** Info zum Anspruch: Besitzer, Lage, Größe, ob er wirkt und wie hart seine Blöcke sind. */
    static void info(ServerPlayer sp, Daten.Anspruch a) {
        MinecraftServer s = Mc.server(sp);
        // Side length from the half width: halbe 20 gives 41 blocks.
        int seite = 2 * Schutz.halbe(s) + 1;
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.claim.info", name(a.besitzer), a.x, a.y, a.z, seite, seite)
                .withStyle(ChatFormatting.AQUA));
        // Over-count is checked first, so a claim that is both over the count and expired shows as
        // over count.
        String status = Schutz.uebrigAusAnzahl(s, a) ? "b7_gemeinschaft.claim.status.over_count"
                : Schutz.abgelaufen(s, a) ? "b7_gemeinschaft.claim.status.expired" : "b7_gemeinschaft.claim.status.active";
        double haerte = Schutz.haerte(s, a);
        // Infinite hardness prints as the infinity sign; finite values are truncated, so 12.9
        // shows as 12.
        Mc.chat(sp, Component.translatable(status).append(" ").append(Component.translatable("b7_gemeinschaft.claim.hardness",
                haerte == Double.POSITIVE_INFINITY ? "\u221e" : String.valueOf((int) haerte))));
        rand(sp, a, 0x55FFFF, 6);
    }

    /** Die Regeln; kurz eine Zeile mit Knopf, ausführlich alle Werte. */
    static void regeln(ServerPlayer sp, boolean ausfuehrlich) {
        MinecraftServer s = Mc.server(sp);
        if (!ausfuehrlich) {
            // The short form sends one line with a button that runs the detailed rules command.
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.rules.short").withStyle(ChatFormatting.GOLD).append(" ")
                    .append(Mc.knopf("b7_gemeinschaft.rules.show", "/gemeinschaft regeln", 0x55FF55)));
            return;
        }
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.rules.title").withStyle(ChatFormatting.GOLD));
        int seite = 2 * Schutz.halbe(s) + 1;
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.rules.claim", seite, seite, Regeln.wert(s, "landClaimCount"),
                abstand(s), Regeln.wert(s, "landClaimExpiryTime")));
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.rules.hardness",
                Regeln.wert(s, "landClaimOnlineDurabilityModifier"), Regeln.wert(s, "landClaimOfflineDurabilityModifier")));
        Mc.chat(sp, Component.translatable("b7_gemeinschaft.rules.pvp." + Regeln.wert(s, "playerKillingMode")));
        int stufe = Regeln.wert(s, "playerSafeZoneLevel");
        // The safe-zone line appears only for a level above zero.
        if (stufe > 0) {
            Mc.chat(sp, Component.translatable("b7_gemeinschaft.rules.safe_zone", stufe, Regeln.wert(s, "playerSafeZoneHours")));
        }
    }

    /** Zeigt dem Spieler den Rand des Anspruchs für {@code sekunden} Sekunden. */
    static void rand(ServerPlayer sp, Daten.Anspruch a, int farbe, int sekunden) {
        // The end tick is now plus seconds times 20 ticks, e.g. tick 1000 and 6 seconds give 1120;
        // 20L keeps the product a long.
        RAENDER.add(new Rand(sp.getUUID(), a, farbe, Mc.tick(Mc.server(sp)) + sekunden * 20L));
    }

    /** Zeichnet die laufenden Ränder; abgelaufene oder die von abgemeldeten Spielern fallen weg. */
    static void tick(MinecraftServer s, long zeit) {
        int halbe = Schutz.halbe(s);
        for (Iterator<Rand> it = RAENDER.iterator(); it.hasNext(); ) {
            Rand r = it.next();
            ServerPlayer sp = s.getPlayerList().getPlayer(r.spieler());
            // At zeit equal to bis the border is still drawn once more; only later ticks drop it.
            if (sp == null || zeit > r.bis()) {
                it.remove();
                continue;
            }
            // A border in another dimension is skipped but kept, so it shows again if the player
            // returns before it expires.
            if (!Mc.dim(Mc.level(sp)).equals(r.anspruch().dim)) continue;
            zeichnen(sp, r.anspruch(), halbe, r.farbe());
        }
    }

    /** Die vier Kanten der Fläche auf Augenhöhe, jeden zweiten Block, nur nahe beim Spieler. */
    private static void zeichnen(ServerPlayer sp, Daten.Anspruch a, int halbe, int farbe) {
        // The height follows the player, one block above the feet, not the claim's y.
        double y = sp.getY() + 1;
        // The outer block edges: a claim around x = 0 with halbe 20 spans -20 .. 21.
        int x0 = a.x - halbe, x1 = a.x + halbe + 1, z0 = a.z - halbe, z1 = a.z + halbe + 1;
        // Steps of two from x0: for -20 .. 21 the points fall on -20, -18, ... 20.
        for (int i = x0; i <= x1; i += 2) {
            punkt(sp, i, y, z0, farbe);
            punkt(sp, i, y, z1, farbe);
        }
        for (int k = z0; k <= z1; k += 2) {
            punkt(sp, x0, y, k, farbe);
            punkt(sp, x1, y, k, farbe);
        }
    }

    private static void punkt(ServerPlayer sp, double x, double y, double z, int farbe) {
        // Each axis is checked on its own, so the visible window is a square 64 blocks wide,
        // reaching about 45 blocks at its corners.
        if (Math.abs(x - sp.getX()) > SICHT || Math.abs(z - sp.getZ()) > SICHT) return;
        Mc.partikel(sp, x, y, z, farbe);
    }
}
