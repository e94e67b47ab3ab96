/*
 * Hooks called from trader, courtyard and radar code that decide when a player's radar must be
 * resent in full. Each trigger adds the player's UUID to a shared pending set: an accepted sale, a
 * knock at the hatch, or entering or leaving a courtyard. radarErneuern then consumes that mark
 * once per send. tick compares the players inside one courtyard now with those stored for it last
 * time, and serverTick periodically drops marks and courtyard entries of players who went offline.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.economy.TraderTransactionService;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Statische Haken fuer Haendler, Hof und Radar. Wer den Hof betritt oder verlaesst, an der Luke
 * klopft oder etwas verkauft, bekommt beim naechsten Radarversand ein frisches Radar, auch wenn
 * sich der Inhalt nicht geaendert hat.
 */
public final class B7Haendler {
    private static final Logger LOG = LogUtils.getLogger();
    // Spieler, deren Radar beim naechsten Versand erneuert wird.
    private static final Set<UUID> ERNEUERN = new HashSet<>();
    // Je Hof die Spieler, die beim letzten Takt im Hof standen.
    private static final Map<UUID, Set<UUID>> IM_HOF = new HashMap<>();

    private B7Haendler() {
    }

    /** Meldet jeden Verkauf ins Log; ein angenommener erneuert das Radar. Das Ergebnis bleibt gleich. */
    public static TraderTransactionService.TransactionResult verkauft(
            TraderTransactionService.TransactionResult ergebnis, Player spieler) {
        // Only accepted results mark the player; rejected ones are still logged below, and the
        // same result object is returned either way.
        if (ergebnis.success()) {
            synchronized (ERNEUERN) {
                ERNEUERN.add(spieler.getUUID());
            }
        }
        LOG.debug("B7_HAENDLER_VERKAUF spieler={} ok={} grund={} menge={} geld={}", spieler.getUUID(),
                ergebnis.success(), ergebnis.reason(), ergebnis.quantity(), ergebnis.money());
        return ergebnis;
    }

    /** Wahr genau einmal nach einem vorgemerkten Anlass. */
    public static boolean radarErneuern(ServerPlayer spieler) {
        synchronized (ERNEUERN) {
            // Set.remove reports whether the UUID was present, so the first call after a trigger
            // returns true and clears the mark, and later calls return false until a new trigger
            // adds it again.
            return ERNEUERN.remove(spieler.getUUID());
        }
    }

    /** Das Radar geht unveraendert hinaus. */
    public static RadarSnapshotPayload radar(RadarSnapshotPayload radar, ServerPlayer spieler) {
        return radar;
    }

    /** Wer an der Luke klopft, sieht danach den Haendler frisch im Radar. */
    public static void luke(ServerPlayer spieler) {
        synchronized (ERNEUERN) {
            ERNEUERN.add(spieler.getUUID());
        }
    }

    /** Vergisst Vormerkungen von Spielern, die nicht mehr online sind. */
    public static void serverTick(MinecraftServer server) {
        // Does work only on every 200th server tick, e.g. tick 400 runs and tick 401 returns at
        // once.
        if (server.getTickCount() % 200 != 0) return;
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer spieler : server.getPlayerList().getPlayers()) online.add(spieler.getUUID());
        synchronized (ERNEUERN) {
            // Keeps only UUIDs of players online right now; with nobody online the pending set
            // ends up empty.
            ERNEUERN.retainAll(online);
        }
        IM_HOF.values().forEach(spieler -> spieler.retainAll(online));
        // Member sets are pruned first, then courtyards left without members are dropped, so the
        // map holds no empty sets.
        IM_HOF.values().removeIf(Set::isEmpty);
    }

    /** Wer den Hof betritt oder verlaesst, bekommt ein frisches Radar. */
    public static void tick(ServerLevel welt, UUID hof, TraderSafezoneGeometry geometrie, List<ServerPlayer> nahe) {
        Set<UUID> jetzt = new HashSet<>();
        for (ServerPlayer spieler : nahe) {
            if (imHof(geometrie.area(), spieler.position())) jetzt.add(spieler.getUUID());
        }
        // An unknown courtyard, or one removed after it emptied, counts as having had nobody
        // inside.
        Set<UUID> vorher = IM_HOF.getOrDefault(hof, Set.of());
        Set<UUID> geaendert = new HashSet<>(jetzt);
        geaendert.addAll(vorher);
        // Leaves the players in exactly one of the two sets: with vorher {A, B} and jetzt {B, C}
        // the union {A, B, C} loses B, so A (left) and C (entered) are marked.
        geaendert.removeIf(id -> jetzt.contains(id) && vorher.contains(id));
        // Wer den Bereich ganz verlassen hat, steht nicht mehr in der Naehe-Liste; auch er wird
        // vorgemerkt.
        if (!geaendert.isEmpty()) {
            synchronized (ERNEUERN) {
                ERNEUERN.addAll(geaendert);
            }
        }
        // An empty courtyard is removed rather than stored as an empty set, which matches the
        // empty default read above.
        if (jetzt.isEmpty()) IM_HOF.remove(hof);
        else IM_HOF.put(hof, jetzt);
    }

    /** Der Hof schliesst seine Maxima aus, wie jede AABB. */
    public static boolean imHof(AABB hof, Vec3 position) {
        return hof.contains(position);
    }

    /** Zeigt die Meldung in der Aktionsleiste (kurz) oder im Chat. */
    public static void statuszeile(ServerPlayer spieler, Component meldung, boolean kurz) {
        spieler.sendSystemMessage(meldung, kurz);
    }
}
