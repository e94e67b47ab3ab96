/*
 * Keeps alliances as a map from player UUID to group id inside `Daten`, plus open invitations
 * keyed by the invitee. An invite holds only one entry. Accepting it removes the invite, takes the
 * player out of any old group and puts them in the inviter's group, creating that group if needed.
 * A group left with a single member is dissolved. Allied players count as friendly for claims and
 * PvP in `Schutz`.
 */
package de.calsator.gemeinschaft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Gruppen verbündeter Spieler. Eine Gruppe heißt nach der UUID ihres Gründers, solange diese nicht
 * noch eine ältere Gruppe bezeichnet (sonst nach einer neuen UUID); wer eingeladen wird,
 * tritt mit {@code annehmen} der Gruppe des Einladenden bei. Verbündete teilen ihre Ansprüche.
 */
final class Gruppen {

    private Gruppen() {
    }

    /**
     * A player without a group is never allied with anyone, not even with another player who has
     * no group.
     */
    static boolean verbuendet(String a, String b) {
        String ga = Daten.inhalt().gruppen.get(a);
        return ga != null && ga.equals(Daten.inhalt().gruppen.get(b));
    }

    /** Name des Spielers, der {@code uuid} eingeladen hat, sonst {@code null}. */
    static String offeneEinladungVon(String uuid) {
        String von = Daten.inhalt().einladungen.get(uuid);
        return von == null ? null : Anzeige.name(von);
    }

    /** Lädt {@code an} in die Gruppe von {@code von} ein; eine frühere Einladung wird ersetzt. */
    static void einladen(String von, String an) {
        // Keyed by the invitee, so each player holds at most one open invitation; whether the
        // inviter is in a group is checked only when the invite is accepted.
        Daten.inhalt().einladungen.put(an, von);
        Daten.geaendert();
    }

    /**
     * Tritt der Gruppe des Einladenden bei (und verlässt die bisherige); gibt den Einladenden zurück
     * oder {@code null}, wenn keine Einladung offen ist.
     */
    static String annehmen(String uuid) {
        Map<String, String> gruppen = Daten.inhalt().gruppen;
        // The invitation is consumed before anything else, so it cannot be accepted twice.
        String von = Daten.inhalt().einladungen.remove(uuid);
        if (von == null) return null;
        // Leaving first may dissolve the old group; this also applies when the player is accepting
        // an invite into the group they are already in.
        verlassen(uuid);
        // The inviter founds a group under their own id if they were not in one yet,
        // unless that id still names a group they left earlier.
        String gruppe = gruppen.get(von);
        if (gruppe == null) {
            // Example: A founded group "A" with B and C, then left; B and C still carry "A". When
            // A invites D, "A" still has members, so a random id is used instead and D does not
            // land in B and C's group.
            gruppe = mitglieder(von).isEmpty() ? von : UUID.randomUUID().toString();
            gruppen.put(von, gruppe);
        }
        gruppen.put(uuid, gruppe);
        Daten.geaendert();
        return von;
    }

    /** Lehnt die offene Einladung ab; {@code false}, wenn keine offen war. */
    static boolean ablehnen(String uuid) {
        boolean offen = Daten.inhalt().einladungen.remove(uuid) != null;
        if (offen) Daten.geaendert();
        return offen;
    }

    /** Verlässt die Gruppe; bleibt nur ein Mitglied übrig, löst sie sich auf. */
    static boolean verlassen(String uuid) {
        Map<String, String> gruppen = Daten.inhalt().gruppen;
        // Removing the player first means `mitglieder` below sees only the players who remain.
        String gruppe = gruppen.remove(uuid);
        if (gruppe == null) return false;
        List<String> rest = mitglieder(gruppe);
        // Example: in a group of A and B, A leaves, the rest is [B], and B's entry is removed too,
        // so no group of one ever remains.
        if (rest.size() == 1) gruppen.remove(rest.getFirst());
        Daten.geaendert();
        return true;
    }

    /** Die Gruppe des Spielers oder {@code null}. */
    static String gruppeVon(String uuid) {
        return Daten.inhalt().gruppen.get(uuid);
    }

    /**
     * Scans every entry in insertion order; the result is empty for an unknown id.
     */
    static List<String> mitglieder(String gruppe) {
        List<String> liste = new ArrayList<>();
        for (Map.Entry<String, String> e : Daten.inhalt().gruppen.entrySet()) {
            if (e.getValue().equals(gruppe)) liste.add(e.getKey());
        }
        return liste;
    }
}
