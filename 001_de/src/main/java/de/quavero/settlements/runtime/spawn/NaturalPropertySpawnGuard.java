/*
 * Vetoes natural and chunk-generation spawns of entity types in a tag wherever the settlement
 * index records a property at the spawn position. The event handler first filters by spawn reason
 * and tag, then queries the index, then asks decide for the verdict. decide takes plain flags and
 * needs no level.
 */
package de.quavero.settlements.runtime.spawn;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.entity.living.MobSpawnEvent;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/**
 * Blocks natural spawns of tagged zombie types inside a settlement property,
 * as recorded in the settlement index. Spawns outside a property pass.
 */
public final class NaturalPropertySpawnGuard {
    public static final TagKey<EntityType<?>> BLOCKED_ZOMBIES = TagKey.create(
            Registries.ENTITY_TYPE,
            DtcSettlements.id("natural_property_spawn_blocked_zombies"));

    public void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        EntitySpawnReason spawnType = Bruecke2.spawnType(event);
        if (!isNaturalReason(spawnType)) return;
        if (!event.getEntityType().builtInRegistryHolder().is(BLOCKED_ZOMBIES)) return;

        ServerLevel level = event.getLevel().getLevel();
        // The index lookup runs only for tagged types with a natural reason, because the two early
        // returns above skip every other spawn.
        boolean insideProperty = SettlementIndexSavedData.get(level.getServer())
                .hasPropertyAt(level.dimension().identifier(), event.getPos());
        // blockedType is passed as true because untagged types have already returned above.
        if (decide(spawnType, true, insideProperty) == Decision.BLOCK_PROPERTY) {
            // Only a block sets a result; any other decision leaves the event's existing result
            // untouched.
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    /**
     * Checks run in a fixed order: reason, then tag, then property. For example, NATURAL with a
     * tagged type outside a property returns PASS_OUTSIDE_PROPERTY.
     */
    static Decision decide(EntitySpawnReason spawnType, boolean blockedType, boolean insideProperty) {
        if (!isNaturalReason(spawnType)) return Decision.PASS_NON_NATURAL_REASON;
        if (!blockedType) return Decision.PASS_UNTAGGED_ENTITY;
        if (!insideProperty) return Decision.PASS_OUTSIDE_PROPERTY;
        return Decision.BLOCK_PROPERTY;
    }

    private static boolean isNaturalReason(EntitySpawnReason spawnType) {
        return spawnType == EntitySpawnReason.NATURAL || spawnType == EntitySpawnReason.CHUNK_GENERATION;
    }

    enum Decision {
        PASS_NON_NATURAL_REASON,
        PASS_UNTAGGED_ENTITY,
        PASS_OUTSIDE_PROPERTY,
        BLOCK_PROPERTY
    }
}
