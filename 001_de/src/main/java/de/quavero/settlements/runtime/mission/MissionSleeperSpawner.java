package de.quavero.settlements.runtime.mission;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Spawns the sleeper of one anchor for a mission. Every sleeper carries the plain sleeper tag and
 * its mission tag, never despawns, and has an id derived from mission and anchor, so a repeated
 * activation finds the sleeper it already spawned instead of adding a second one.
 */
public final class MissionSleeperSpawner {
    public static final String SLEEPER_TAG = "dtc_mission_sleeper";
    public static final String STRENGTHENED_TAG = "dtc_strengthened_sleeper";
    private static final String MISSION_PREFIX = "dtc_mission_";
    private static final String EXPLORATION_PREFIX = "dtc_exploration_";

    public static String missionTag(UUID missionUuid) {
        return MISSION_PREFIX + missionUuid;
    }

    public static String explorationTag(UUID poiUuid) {
        return EXPLORATION_PREFIX + poiUuid;
    }

    /**
     * The mission id of the one mission tag among the tags. Several mission tags, or none, give
     * an empty result; the plain sleeper tag and malformed suffixes are ignored.
     */
    public static Optional<UUID> exactMissionUuid(Set<String> tags) {
        UUID found = null;
        for (String tag : tags) {
            if (!tag.startsWith(MISSION_PREFIX) || tag.equals(SLEEPER_TAG)) continue;
            UUID parsed;
            try {
                parsed = UUID.fromString(tag.substring(MISSION_PREFIX.length()));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (!tag.equals(missionTag(parsed)) || found != null && !found.equals(parsed)) return Optional.empty();
            found = parsed;
        }
        return Optional.ofNullable(found);
    }

    /** Spawns a normal sleeper. */
    public boolean spawn(ServerLevel level, UUID missionUuid, int tier, WorldSleeperAnchor anchor) {
        return spawn(level, missionUuid, tier, anchor, false);
    }

    /**
     * Uses the mission's recorded threat plan to decide whether the sleeper is strengthened.
     * Without a plan nothing spawns and the anchor stays pending.
     */
    public boolean completeMissionActivation(ServerLevel level, UUID missionUuid, int tier, WorldSleeperAnchor anchor) {
        MissionSleeperThreatPlan plan = SettlementIndexSavedData.get(level.getServer())
                .sleeperThreatPlan(missionUuid).orElse(null);
        if (plan == null) return false;
        return spawn(level, missionUuid, tier, anchor, plan.strengthened(anchor.anchorId()));
    }

    /**
     * True when the anchor is done: its sleeper is present or was added, or the anchor has no
     * sleeper for this tier. False when the sleeper could not be created or added.
     */
    private boolean spawn(ServerLevel level, UUID missionUuid, int tier, WorldSleeperAnchor anchor,
            boolean strengthened) {
        if (tier < anchor.minimumTier() || tier > anchor.maximumTier()) return true;
        UUID id = sleeperUuid(missionUuid, anchor.anchorId());
        if (level.getEntity(id) != null) return true;
        Identifier typeId = Identifier.tryParse(anchor.entityType());
        EntityType<?> type = typeId == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(typeId).orElse(null);
        if (type == null) return false;
        Entity entity = type.create(level, EntitySpawnReason.EVENT);
        if (!(entity instanceof Mob mob)) return false;
        BlockPos block = anchor.blockPosition().blockPos();
        mob.setUUID(id);
        mob.absSnapTo(block.getX() + anchor.offsetX(), block.getY() + anchor.offsetY(), block.getZ() + anchor.offsetZ(),
                (float) anchor.bodyYaw(), (float) anchor.pitch());
        mob.setYBodyRot((float) anchor.bodyYaw());
        mob.setYHeadRot((float) anchor.headYaw());
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(block), EntitySpawnReason.EVENT, null);
        mob.addTag(SLEEPER_TAG);
        mob.addTag(missionTag(missionUuid));
        if (strengthened) mob.addTag(STRENGTHENED_TAG);
        mob.setPersistenceRequired();
        return level.tryAddFreshEntityWithPassengers(mob) && Bruecke2.isAddedToLevel(mob) && level.getEntity(id) == mob;
    }

    static UUID sleeperUuid(UUID missionUuid, String anchorId) {
        return UUID.nameUUIDFromBytes(("dtc-mission-sleeper\0" + missionUuid + '\0' + anchorId)
                .getBytes(StandardCharsets.UTF_8));
    }
}
