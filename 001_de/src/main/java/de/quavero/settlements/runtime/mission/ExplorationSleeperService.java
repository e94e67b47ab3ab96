/*
 * Keeps per-player sleeper state in memory only and tears down exploration sleepers when a mission
 * at a POI is reset. resetForMission clears the POI's persisted activation in the settlement
 * index, discards matching monsters around the property and drops any player state tied to that
 * POI. The other public methods only remove player entries. The activation id is a name-based UUID
 * built from a fixed prefix plus the POI UUID, so it is stable for one POI.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/** Non-persistent per-player state for exploration sleepers of mission POIs. */
public final class ExplorationSleeperService {
    private static final String ACTIVATION_DOMAIN = "dtc-exploration-sleepers:";
    private final Map<UUID, PlayerState> players = new HashMap<>();

    /**
     * Any property check forgets the player's cached state, whatever POI is passed.
     */
    public void onPropertyCheck(ServerPlayer player, PoiRecord poi) {
        players.remove(player.getUUID());
    }

    public void resetForMission(ServerLevel level, PoiRecord poi) {
        var index = SettlementIndexSavedData.get(level.getServer());
        index.clearMissionActivation(activationId(poi.poiUuid()));
        var tag = MissionSleeperSpawner.explorationTag(poi.poiUuid());
        var bounds = poi.propertyBounds();
        // AABB maxima are exclusive, so 1 is added to cover the last block of the inclusive
        // property bounds before widening by 64 horizontally and 16 vertically.
        var search = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
            bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D).inflate(64.0D, 16.0D, 64.0D);
        // A monster is discarded if it carries this POI's exploration tag, or if it is tagged with
        // a mission for this POI that is already in a terminal phase.
        level.getEntitiesOfClass(Monster.class, search,
                monster -> monster.entityTags().contains(tag)
                    || terminalMissionSleeper(index, poi.poiUuid(), monster.entityTags()))
            .forEach(Entity::discard);
        players.entrySet().removeIf(entry -> poi.poiUuid().equals(entry.getValue().poiUuid()));
    }

    /**
     * Returns false when the tags name no exact mission, the mission is absent from the index, it
     * belongs to another POI, or its phase is not terminal.
     */
    static boolean terminalMissionSleeper(
            SettlementIndexSavedData index, UUID poiUuid, Set<String> entityTags) {
        return MissionSleeperSpawner.exactMissionUuid(entityTags)
            .flatMap(index::missionProgress)
            .filter(progress -> progress.poiUuid().equals(poiUuid) && progress.phase().terminal())
            .isPresent();
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }

    public void clear() {
        players.clear();
    }

    static UUID activationId(UUID poiUuid) {
        return UUID.nameUUIDFromBytes((ACTIVATION_DOMAIN + poiUuid).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Snapshot of a player's last observed context; sameCheck compares every field except rooms,
     * while sameProperty compares only dimension and POI.
     */
    private record PlayerState(String dimension, UUID poiUuid, long blockPosition,
                               boolean suppressed, boolean spectator, Set<String> rooms) {
        boolean sameCheck(String currentDimension, UUID currentPoi, long currentPosition,
                          boolean currentSuppressed, boolean currentSpectator) {
            return dimension.equals(currentDimension)
                && Objects.equals(poiUuid, currentPoi)
                && blockPosition == currentPosition
                && suppressed == currentSuppressed
                && spectator == currentSpectator;
        }

        boolean sameProperty(String currentDimension, UUID currentPoi) {
            return dimension.equals(currentDimension) && Objects.equals(poiUuid, currentPoi);
        }
    }
}
