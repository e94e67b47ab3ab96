// Stand-in for the game's class (see README: stubs/): the zombie.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** Spawn group data of zombies: whether it is a baby and whether it may ride a chicken. */
    public static class ZombieGroupData implements SpawnGroupData {
        /**
         * Both flags are dropped here, while the game's group data keeps them.
         */
        public ZombieGroupData(boolean isBaby, boolean canSpawnJockey) {
        }
    }
}
