/*
 * Each server tick, finds the property each online player stands in and reacts only when the
 * property or dimension changes. On entering a property with a mission tier, it sends the player
 * that tier level, unless the same property was shown less than the cooldown ago. Per-player state
 * lives in a map keyed by player UUID. remove and clear drop that state and also forward to the
 * exploration sleeper service.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server-authoritative PoI entry presentation, with an additional cooldown only for the same property. */
public final class PoiEntryHudService {
    /**
     * 60 ticks, which is three seconds at the standard 20 ticks per second.
     */
    static final int SAME_PROPERTY_COOLDOWN_TICKS = 60;

    private final ExplorationSleeperService explorationSleepers;
    private final Map<UUID, EntryState> states = new HashMap<>();

    public PoiEntryHudService() { this(new ExplorationSleeperService()); }

    public PoiEntryHudService(ExplorationSleeperService explorationSleepers) {
        this.explorationSleepers = explorationSleepers;
    }

    public void tick(MinecraftServer server) {
        int now = server.getTickCount();
        var index = SettlementIndexSavedData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID playerId = player.getUUID();
            EntryState previous = states.getOrDefault(playerId, EntryState.empty());
            String dimension = player.level().dimension().identifier().toString();
            PoiRecord current = index.propertyAt(dimension, player.blockPosition()).orElse(null);
            UUID currentPoi = current == null ? null : current.poiUuid();
            // Standing still in the same property or dimension changes nothing, so a payload is
            // only sent on a transition.
            if (Objects.equals(previous.currentPoi(), currentPoi)
                    && previous.dimension().equals(dimension)) continue;

            EntryState next = previous.withCurrent(dimension, currentPoi);
            // A player without a connection is skipped, and the shown marker is not updated for
            // them.
            if (current != null && current.missionTier() != null
                    && shouldShow(
                            current.poiUuid(),
                            previous.lastShownPoi(),
                            now,
                            previous.lastShownTick())
                    && player.connection != null) {
                PacketDistributor.sendToPlayer(
                        player,
                        new PoiTierHudPayload(current.missionTier().level()));
                next = next.withShown(current.poiUuid(), now);
            }
            states.put(playerId, next);
        }
    }

    public void remove(ServerPlayer player) {
        states.remove(player.getUUID());
        explorationSleepers.remove(player);
    }

    public void clear() {
        states.clear();
        explorationSleepers.clear();
    }

    int trackedPlayers() { return states.size(); }

    /**
     * A different property always shows. The same property shows again only after the cooldown:
     * shown at tick 100, re-entry at 140 gives 40 < 60 and no display, while re-entry at 160
     * displays.
     */
    static boolean shouldShow(UUID currentPoi, UUID lastShownPoi, int now, int lastShownTick) {
        return !currentPoi.equals(lastShownPoi)
                || now - lastShownTick >= SAME_PROPERTY_COOLDOWN_TICKS;
    }

    private record EntryState(
            String dimension, UUID currentPoi, UUID lastShownPoi, int lastShownTick) {
        /**
         * The empty dimension makes the first tick count as a change. MIN_VALUE / 2 keeps now -
         * lastShownTick from overflowing while still exceeding the cooldown.
         */
        static EntryState empty() { return new EntryState("", null, null, Integer.MIN_VALUE / 2); }
        EntryState withCurrent(String dimension, UUID currentPoi) {
            return new EntryState(dimension, currentPoi, lastShownPoi, lastShownTick);
        }
        EntryState withShown(UUID poiUuid, int tick) {
            return new EntryState(dimension, currentPoi, poiUuid, tick);
        }
    }
}
