/*
 * Calls and clears the zombie waves of a buried-supply search. Once a second, tick counts the
 * run's finished stages. While no tagged wave zombie of the mission lives near the property, it
 * spawns the first stage whose receipt is missing from the index and records that receipt once a
 * zombie was added. cleanup and retire discard the mission's wave zombies near the property.
 * spawn, living and discard match the same zombies through two tags: the wave tag and the mission
 * tag.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.neofab.Bruecke2;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.BuriedSupplySearch.Ring;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Excavation waves of a wilderness buried-supply search: each finished refinement stage calls one
 * wave of 2 to 4 zombies (by mission tier) to the search ring, but only while no earlier wave
 * zombie of the mission is alive. Wave zombies carry stable ids, and each spawned wave is recorded
 * with the mission's activated groups in the saved index, so a wave is never doubled, not even
 * after a restart.
 */
final class WildernessBuriedWaves {
    /**
     * With a stage number this tag also forms the receipt that is stored in the index.
     */
    static final String WAVE_TAG = "dtc_buried_wave";

    private WildernessBuriedWaves() {
    }

    static void tick(ServerPlayer player, TraderMissionSavedData.ActiveMission active, PoiRecord poi) {
        ServerLevel level = player.level();
        // One check per second is enough for wave pacing.
        if (level.getGameTime() % 20L != 0L) return;
        BuriedMissionRun run = TraderMissionSavedData.get(level.getServer()).buriedSearch(active.missionUuid());
        // A run in another dimension is skipped, since its ring coordinates do not apply to this
        // level.
        if (run == null || !run.dimension().equals(level.dimension().identifier().toString())) return;
        // Each stage end is one finished refinement stage, so stages 1 to reached may each call a
        // wave.
        int reached = run.stageEnds().size();
        // One live wave zombie holds back every later wave until it dies or is removed.
        if (reached == 0 || living(level, active.missionUuid(), poi) > 0) return;
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        Set<String> spawned = index.activatedSleeperGroups(active.missionUuid());
        // The return below ends the call after the first stage without a receipt, so at most one
        // wave starts per second even if several stages finished.
        for (int stage = 1; stage <= reached; stage++) {
            String receipt = WAVE_TAG + ":" + stage;
            if (spawned.contains(receipt)) continue;
            // With tier clamped to 1..6, the count 2 + (tier-1)/2 gives 2 for tiers 1-2, 3 for 3-4
            // and 4 for 5-6.
            int tier = Math.max(1, Math.min(6, active.tier()));
            // A name-based UUID of mission and stage, so a stage yields the same wave id after a
            // restart.
            UUID waveId = UUID.nameUUIDFromBytes(("dtc-buried-wave-v1:" + active.missionUuid() + ":" + stage)
                    .getBytes(StandardCharsets.UTF_8));
            var wave = new BuriedSupplyWavePolicy.Wave(waveId, active.missionUuid(), stage, 2 + (tier - 1) / 2);
            // The receipt is stored only if a zombie was added; when every slot is unloaded, the
            // same stage is tried again a second later.
            if (spawn(level, active.missionUuid(), run.ring(), wave) > 0)
                index.activateSleeperGroups(active.missionUuid(), Set.of(receipt));
            return;
        }
    }

    static void cleanup(ServerLevel level, TraderMissionSavedData.ActiveMission active, PoiRecord poi) {
        discard(level, active.missionUuid(), poi);
    }

    static void retire(ServerLevel level, UUID mission, UUID site) {
        PoiRecord poi = SettlementIndexSavedData.get(level.getServer()).poi(site).orElse(null);
        if (poi != null) discard(level, mission, poi);
    }

    private static int spawn(ServerLevel level, UUID mission, Ring ring, BuriedSupplyWavePolicy.Wave wave) {
        int added = 0;
        for (int slot = 0; slot < wave.zombieCount(); slot++) {
            UUID id = wave.entityId(slot);
            // A slot id still present in the level means its zombie is there already, so it is not
            // spawned twice.
            if (level.getEntity(id) != null) continue;
            // Slots stand evenly spaced on a circle four blocks outside the ring.
            double angle = Math.PI * 2.0D * slot / wave.zombieCount();
            // Example: with 2 zombies, centre (600, 600) and radius 2, slot 0 (angle 0) lands on x
            // 606, z 600, and slot 1 (angle pi) lands on x 594, z 600.
            int x = (int) Math.floor(ring.centerX() + Math.cos(angle) * (ring.radius() + 4.0D));
            int z = (int) Math.floor(ring.centerZ() + Math.sin(angle) * (ring.radius() + 4.0D));
            // Y is the top of the heightmap that ignores leaves, so the zombie stands on the
            // ground.
            BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (!level.hasChunkAt(pos)) continue;
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            if (zombie == null) continue;
            // The slot id replaces the random id before the zombie is added, so the getEntity
            // check finds it on later calls.
            zombie.setUUID(id);
            // A yaw of angle + 90 degrees turns the zombie toward the ring centre; at angle 0 the
            // yaw is 90, facing negative x.
            zombie.absSnapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, (float) Math.toDegrees(angle) + 90.0F,
                    0.0F);
            zombie.addTag(WAVE_TAG);
            zombie.addTag(MissionSleeperSpawner.missionTag(mission));
            zombie.setPersistenceRequired();
            if (level.tryAddFreshEntityWithPassengers(zombie)
                    && Bruecke2.isAddedToLevel(zombie)) {
                added++;
            }
        }
        return added;
    }

    private static int living(ServerLevel level, UUID mission, PoiRecord poi) {
        // Only living zombies count, so dead bodies still in the level do not hold back the next
        // wave.
        return level.getEntitiesOfClass(Monster.class, search(poi), monster -> monster.isAlive()
                && monster.entityTags().contains(WAVE_TAG)
                && monster.entityTags().contains(MissionSleeperSpawner.missionTag(mission))).size();
    }

    private static void discard(ServerLevel level, UUID mission, PoiRecord poi) {
        if (!poi.dimension().equals(level.dimension().identifier().toString())) return;
        level.getEntitiesOfClass(Monster.class, search(poi), monster -> monster.entityTags().contains(WAVE_TAG)
                && monster.entityTags().contains(MissionSleeperSpawner.missionTag(mission)))
                .forEach(Entity::discard);
    }

    /** The property widened by 48 blocks horizontally and 16 vertically. */
    private static AABB search(PoiRecord poi) {
        // Block-box maxima are inclusive, hence the +1 before widening; an x range of 590..610
        // becomes 542..659.
        BlockBox bounds = poi.propertyBounds();
        return new AABB(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX() + 1.0D, bounds.maxY() + 1.0D,
                bounds.maxZ() + 1.0D).inflate(48.0D, 16.0D, 48.0D);
    }
}
