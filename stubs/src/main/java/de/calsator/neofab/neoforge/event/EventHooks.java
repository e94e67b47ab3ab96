// Stand-in for the mod loader (see README: stubs/): the loader's hooks into game actions.
package de.calsator.neofab.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;

public final class EventHooks {
    private EventHooks() {
    }

    /** Finishes a mob's spawn (equipment, data) as the game does. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 EntitySpawnReason spawnType, SpawnGroupData spawnData) {
        // Calls finalizeSpawn directly; NeoForge's hook first posts a spawn-finalizing event that
        // listeners may cancel or change.
        return mob.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }
}
