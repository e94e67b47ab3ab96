// Stand-in for the mod loader (see README: stubs/): spawn events; SpawnPlacementCheck lets mods allow or refuse a spawn position.
package de.calsator.neofab.neoforge.event.entity.living;

import net.neoforged.bus.api.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class MobSpawnEvent extends Event {
    public static class SpawnPlacementCheck extends MobSpawnEvent {
        public enum Result {
            SUCCEED, DEFAULT, FAIL
        }

        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final EntitySpawnReason spawnType;
        private final BlockPos pos;
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, EntitySpawnReason spawnType,
                                   BlockPos pos, RandomSource random, boolean defaultResult) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            // The random source and default result are dropped, so a DEFAULT result carries no
            // answer here; NeoForge's event keeps the default and reports it when the result stays
            // DEFAULT.
            this.pos = pos;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public ServerLevelAccessor getLevel() {
            return level;
        }

        public EntitySpawnReason getSpawnType() {
            return spawnType;
        }

        public BlockPos getPos() {
            return pos;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }
}
