/*
 * Answers the protection questions for claims and spawn rules, using the claims and players in
 * `Daten`, the rule values from `Regeln` and the alliances from `Gruppen`. A claim is a square of
 * landClaimSize blocks around its block, covering every height. It protects only while it is
 * `wirksam`, meaning it is within the owner's claim count and the owner has not been away too
 * long. Placement, durability and monster spawning all check that. Separately, a list held only in
 * memory keeps timed monster-free zones around new players.
 */
package de.calsator.gemeinschaft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.server.MinecraftServer;

/**
 * Die Schutzregeln: wo ein Anspruch gilt, wer verbündet ist, wie hart fremde Blöcke sind und wo
 * keine Monster erscheinen.
 */
final class Schutz {

    /** Stufe eines Spielers; -1 = unbekannt. Die Brücken zu anderen Mods ersetzen die Funktion. */
    static ToIntFunction<UUID> stufe = uuid -> -1;

    /** Ein Tag in Millisekunden, für den Ablauf nach {@code landClaimExpiryTime}. */
    static final long TAG_MS = 24L * 60 * 60 * 1000;
    /** Halbe Kantenlänge der monsterfreien Zone um einen neuen Spieler. */
    static final int NEULING_HALBE = 24;

    /** Monsterfreie Zone eines neuen Spielers bis zum Takt {@code bis}. */
    private record Zone(String dim, double x, double y, double z, long bis) {
    }

    /**
     * Held only in memory, so the zones are lost when the server stops; they are never written to
     * `Daten`.
     */
    private static final List<Zone> NEULINGE = new ArrayList<>();

    private Schutz() {
    }

    /** Die Wanduhr in Millisekunden; gesetzt- und zuletzt-Zeiten zählen in ihr. */
    static long jetzt() {
        // System time is used because claim and last-seen times must compare correctly across
        // server restarts.
        return System.currentTimeMillis();
    }

    static int stufeVon(UUID uuid) {
        return stufe.applyAsInt(uuid);
    }

    /** Spieltakte je Spielstunde (ein Tag hat 24000). */
    static long stundenTicks(MinecraftServer server) {
        // Always 1000, whatever the server; 1000 ticks are one twenty-fourth of a 24000-tick day.
        return 1000;
    }

    /** Halbe Kantenlänge eines Anspruchs: 41 gibt 20. */
    static int halbe(MinecraftServer server) {
        // Integer division also rounds even sizes down: 40 gives 19.
        return (Regeln.wert(server, "landClaimSize") - 1) / 2;
    }

    /** Ob ein Spieler mit sich selbst oder über seine Gruppe mit dem anderen verbündet ist. */
    static boolean verbuendet(String a, String b) {
        // Checking equality first lets a player count as their own ally even without a group.
        return a.equals(b) || Gruppen.verbuendet(a, b);
    }

    /** Der Anspruch, dessen Block genau an dieser Stelle steht. */
    static Daten.Anspruch anspruchAn(String dim, int x, int y, int z) {
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
            // Matches only the exact claim block, unlike `innen`, which tests the whole area.
            if (a.x == x && a.y == y && a.z == z && a.dim.equals(dim)) return a;
        }
        return null;
    }

    /** Ob (x, z) in der Fläche des Anspruchs liegt; die Höhe zählt nicht. */
    static boolean innen(MinecraftServer server, Daten.Anspruch a, int x, int z) {
        int halbe = halbe(server);
        // Example: a claim at x = 100 with a size of 41 covers x from 80 to 120; 121 is outside.
        return Math.abs(x - a.x) <= halbe && Math.abs(z - a.z) <= halbe;
    }

    /** Ein wirksamer Anspruch eines Nicht-Verbündeten, der (x, z) deckt, sonst {@code null}. */
    static Daten.Anspruch fremderAnspruch(MinecraftServer server, String dim, int x, int z, String uuid) {
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
            // The first match in list order is returned, even when several foreign claims overlap
            // there.
            if (a.dim.equals(dim) && innen(server, a, x, z) && !verbuendet(uuid, a.besitzer) && wirksam(server, a)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Ob ein neuer Anspruch hier gesetzt werden darf: {@code null} wenn ja, sonst {Übersetzungsschlüssel,
     * Anspruch im Weg}. Im Weg ist ein wirksamer fremder Anspruch, dessen Fläche die Stelle deckt
     * oder der näher als {@code landClaimDeadZone} liegt.
     */
    static Object[] platzierung(MinecraftServer server, String dim, int x, int z, String uuid) {
        int halbe = halbe(server);
        int abstand = Regeln.wert(server, "landClaimDeadZone");
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
            if (!a.dim.equals(dim) || verbuendet(uuid, a.besitzer) || !wirksam(server, a)) continue;
            // Chebyshev distance, which matches the square shape of claims; example with half 20
            // and dead zone 30: d = 15 gives inside_foreign, d = 25 gives too_close, d = 30 is
            // allowed.
            int d = Math.max(Math.abs(x - a.x), Math.abs(z - a.z));
            // The area test comes first, so a spot that is both inside and too close always
            // reports inside_foreign.
            if (d <= halbe) return new Object[] {"b7_gemeinschaft.claim.inside_foreign", a};
            if (d < abstand) return new Object[] {"b7_gemeinschaft.claim.too_close", a};
        }
        return null;
    }

    /**
     * Härte der Blöcke im Anspruch: der Faktor für Besitzer online bzw. offline; 0 heißt unzerstörbar
     * (unendlich). Ein unwirksamer Anspruch hat die Härte 1.
     */
    static double haerte(MinecraftServer server, Daten.Anspruch a) {
        // An ineffective claim gives normal durability (factor 1).
        if (!wirksam(server, a)) return 1;
        int faktor = Regeln.wert(server, online(server, a.besitzer)
                ? "landClaimOnlineDurabilityModifier" : "landClaimOfflineDurabilityModifier");
        // Example: a factor of 4 means the block is four times as hard, and 0 gives infinite
        // hardness, so the block cannot be broken.
        return faktor == 0 ? Double.POSITIVE_INFINITY : faktor;
    }

    /** Wirksam ist ein Anspruch innerhalb des Kontingents, dessen Besitzer nicht zu lange fort ist. */
    static boolean wirksam(MinecraftServer server, Daten.Anspruch a) {
        return !uebrigAusAnzahl(server, a) && !abgelaufen(server, a);
    }

    /**
     * Ob der Anspruch über das Kontingent hinausgeht: der Besitzer hat mindestens
     * {@code landClaimCount} neuere Ansprüche. So werden die ältesten zuerst unwirksam.
     */
    static boolean uebrigAusAnzahl(MinecraftServer server, Daten.Anspruch a) {
        int neuere = 0;
        for (Daten.Anspruch x : Daten.inhalt().ansprueche) {
            // Only claims set strictly later count, so two claims with the same time never push
            // each other out.
            if (x != a && x.besitzer.equals(a.besitzer) && x.gesetzt > a.gesetzt) neuere++;
        }
        // Example: with landClaimCount 5, a claim with 5 newer claims by the same owner is excess,
        // and one with 4 still protects.
        return neuere >= Regeln.wert(server, "landClaimCount");
    }

    /** Ob der Besitzer offline und länger als {@code landClaimExpiryTime} Tage nicht gesehen ist. */
    static boolean abgelaufen(MinecraftServer server, Daten.Anspruch a) {
        // A claim of an owner who is online never expires.
        if (online(server, a.besitzer)) return false;
        Daten.Spieler s = Daten.inhalt().spieler.get(a.besitzer);
        // A claim set after the owner was last seen counts from the time it was set; an owner with
        // no player entry counts from the claim alone.
        long zuletzt = s == null ? a.gesetzt : Math.max(s.zuletzt, a.gesetzt);
        // With the default of 7 days the limit is 604,800,000 ms; the product is a long because
        // `TAG_MS` is a long.
        return jetzt() - zuletzt > Regeln.wert(server, "landClaimExpiryTime") * TAG_MS;
    }

    static boolean online(MinecraftServer server, String uuid) {
        // Without a server, owners count as offline; a UUID that is not well formed makes
        // `fromString` throw.
        return server != null && server.getPlayerList().getPlayer(UUID.fromString(uuid)) != null;
    }

    /** Legt um einen neuen Spieler eine monsterfreie Zone bis zum Takt {@code bis}. */
    static void neulingZone(String dim, double x, double y, double z, long bis) {
        NEULINGE.add(new Zone(dim, x, y, z, bis));
    }

    /** Entfernt die abgelaufenen Zonen. */
    static void neulingeAufraeumen(long zeit) {
        // A zone stays until `zeit` is past `bis`, which matches the `>=` check in
        // `spawnVerboten`.
        NEULINGE.removeIf(zone -> zone.bis() < zeit);
    }

    /** Keine Monster in wirksamen Ansprüchen und in laufenden Zonen neuer Spieler. */
    static boolean spawnVerboten(MinecraftServer server, String dim, double x, double y, double z, long zeit) {
        for (Zone zone : NEULINGE) {
            if (zone.bis() >= zeit && zone.dim().equals(dim)
                    && Math.abs(x - zone.x()) <= NEULING_HALBE && Math.abs(z - zone.z()) <= NEULING_HALBE) {
                return true;
            }
        }
        // `floor` instead of a plain cast keeps negative positions in the right block: -0.5
        // becomes -1, not 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        for (Daten.Anspruch a : Daten.inhalt().ansprueche) {
            // Monsters are kept out of effective claims of any owner, not only foreign ones.
            if (a.dim.equals(dim) && innen(server, a, bx, bz) && wirksam(server, a)) return true;
        }
        return false;
    }
}
