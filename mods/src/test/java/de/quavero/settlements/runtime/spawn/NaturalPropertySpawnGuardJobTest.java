package de.quavero.settlements.runtime.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.entity.EntitySpawnReason;

import org.junit.jupiter.api.Test;

/**
 * Job 21, the spawn guard's rule. Through the game event the guard cannot block here: the stand-in never fills
 * tags, so no entity type carries the blocked-zombies tag; its decision rule is checked directly.
 */
class NaturalPropertySpawnGuardJobTest {

    @Test
    void onlyNaturalSpawnsOfTaggedTypesInsideAPropertyAreBlocked() {
        assertEquals(NaturalPropertySpawnGuard.Decision.BLOCK_PROPERTY, NaturalPropertySpawnGuard.decide(EntitySpawnReason.NATURAL, true, true));
        assertEquals(NaturalPropertySpawnGuard.Decision.PASS_OUTSIDE_PROPERTY, NaturalPropertySpawnGuard.decide(EntitySpawnReason.NATURAL, true, false));
        assertEquals(NaturalPropertySpawnGuard.Decision.PASS_UNTAGGED_ENTITY, NaturalPropertySpawnGuard.decide(EntitySpawnReason.NATURAL, false, true));
        // Event spawns (the yard zombies) pass even tagged and inside a property.
        assertEquals(NaturalPropertySpawnGuard.Decision.PASS_NON_NATURAL_REASON, NaturalPropertySpawnGuard.decide(EntitySpawnReason.EVENT, true, true));
    }
}
