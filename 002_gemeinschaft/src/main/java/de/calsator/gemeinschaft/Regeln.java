/*
 * Defines the land-protection rules, each with a default and an inclusive allowed range. The
 * per-world values that differ from the default are stored in `Daten`. `wert` returns the stored
 * value or the default, and `setzen` checks the range and stores only values that differ. Setting
 * a rule back to its default therefore removes its entry from the file.
 */
package de.calsator.gemeinschaft;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Die Serverregeln des Landschutzes mit ihren Standardwerten; abweichende Werte stehen je Welt in
 * {@link Daten} und werden mit {@code /gemeinschaft regel} gesetzt.
 */
final class Regeln {

    /** Name → {Standard, kleinster, größter Wert}. */
    static final Map<String, int[]> STANDARD = new LinkedHashMap<>();

    static {
        // Kantenlänge eines Anspruchs in Blöcken (ungerade; die Mitte ist der Block).
        STANDARD.put("landClaimSize", new int[] {41, 1, 257});
        // Mindestabstand zwischen den Ansprüchen verschiedener Spieler.
        STANDARD.put("landClaimDeadZone", new int[] {30, 0, 512});
        // Tage ohne Besuch des Besitzers, nach denen ein Anspruch nicht mehr schützt.
        STANDARD.put("landClaimExpiryTime", new int[] {7, 1, 365});
        // Wirksame Ansprüche je Spieler; ältere darüber hinaus werden unwirksam.
        STANDARD.put("landClaimCount", new int[] {5, 1, 100});
        // Härte der Blöcke im fremden Anspruch, Besitzer online / offline; 0 = unzerstörbar.
        STANDARD.put("landClaimOnlineDurabilityModifier", new int[] {4, 0, 100});
        // Same range and default as the online factor; `Schutz.haerte` picks one of the two by
        // whether the claim owner is online.
        STANDARD.put("landClaimOfflineDurabilityModifier", new int[] {4, 0, 100});
        // Bis zu dieser Stufe bekommt ein Spieler beim Erscheinen eine monsterfreie Zone; 0 = aus.
        STANDARD.put("playerSafeZoneLevel", new int[] {5, 0, 1000});
        // Spielstunden, die diese Zone hält.
        STANDARD.put("playerSafeZoneHours", new int[] {5, 0, 240});
        // 0 kein PvP, 1 nur unter Verbündeten, 2 nur unter Fremden, 3 alles erlaubt.
        STANDARD.put("playerKillingMode", new int[] {3, 0, 3});
    }

    private Regeln() {
    }

    /** Der geltende Wert; unbekannte Namen werfen. */
    static int wert(MinecraftServer server, String name) {
        int[] standard = STANDARD.get(name);
        // A misspelled rule name fails loudly instead of silently giving 0.
        if (standard == null) throw new IllegalArgumentException("Unbekannte Regel: " + name);
        Integer gesetzt = Daten.inhalt().regeln.get(name);
        // The `server` argument is not used; the value comes only from the stored overrides or the
        // default.
        return gesetzt == null ? standard[0] : gesetzt;
    }

    /** Setzt einen Wert; gibt {@code false} zurück, wenn Name oder Bereich nicht passen. */
    static boolean setzen(String name, int wert) {
        int[] standard = STANDARD.get(name);
        // Both bounds are inclusive; example: landClaimSize 257 is accepted and 258 returns false
        // without changing anything.
        if (standard == null || wert < standard[1] || wert > standard[2]) return false;
        // A value equal to the default is removed instead of stored, so the map keeps only
        // deviations.
        if (wert == standard[0]) Daten.inhalt().regeln.remove(name);
        else Daten.inhalt().regeln.put(name, wert);
        Daten.geaendert();
        return true;
    }
}
