// Stand-in for the game's interface (see README: stubs/): a level accessor backed by a server level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();

    /** Difficulty is not modelled; every position gets the same plain instance. */
    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    /** Adds the entity and every passenger riding it. */
    default void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
    }

    default boolean tryAddFreshEntityWithPassengers(Entity entity) {
        // Always reports success in this stub; the game's server level returns false when one of
        // the entities' UUIDs is already present.
        addFreshEntityWithPassengers(entity);
        return true;
    }
}
