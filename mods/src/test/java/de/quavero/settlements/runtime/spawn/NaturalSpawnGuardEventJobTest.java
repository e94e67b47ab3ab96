/*
 * Registers one POI in the overworld's settlement index, posts spawn placement checks on the
 * NeoForge bus, and reads back the result the mod's listener leaves on each event. Against the
 * refused case, each of the other three checks changes exactly one factor: position, entity type
 * or spawn reason. Each assertion thus isolates one condition of the guard.
 */
package de.quavero.settlements.runtime.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.MobSpawnEvent;
import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.Test;

/**
 * Job 21 through the game event: the shipped entity type tag, bound at the host's reload, makes the guard
 * refuse a natural zombie spawn inside an indexed settlement property.
 */
class NaturalSpawnGuardEventJobTest {

    /**
     * Builds a placement check for the overworld with a fresh random source and posts it on the
     * bus. It returns the same event object, so the caller reads the result that listeners set on
     * it.
     */
    private static MobSpawnEvent.SpawnPlacementCheck post(MinecraftServer server, EntityType<?> type, EntitySpawnReason reason, BlockPos pos) {
        MobSpawnEvent.SpawnPlacementCheck event = new MobSpawnEvent.SpawnPlacementCheck(type, server.overworld(),
                reason, pos, RandomSource.create(), true);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void onlyNaturalSpawnsOfTaggedTypesInsideAPropertyAreRefused() throws Exception {
        MinecraftServer server = GameplayHandlersJobTest.start();
        // Property from 600,60,600 to 604,70,604. The refused position 602,64,602 lies inside it.
        // 606,64,606 lies beyond it on x and z, yet in the same chunk, since 600 >> 4 and 606 >> 4
        // are both 37.
        BlockBox property = new BlockBox(600, 60, 600, 604, 70, 604);
        // The same box is given for all three box fields of the record. Whichever of them the
        // guard consults covers the inside position. The record has no loot nodes and is TIER_1.
        SettlementIndexSavedData.get(server).registerPoi(new PoiRecord(UUID.randomUUID(), UUID.randomUUID(),
                "b7_settlements:test_house", "minecraft:overworld", property, property, property, null, null, null, null,
                null, null, null, List.of(), null, null, 0, false, 1L, 1, 6, PoiTier.TIER_1));
        // FAIL means the listener refused the spawn. In the other three checks the result stays
        // DEFAULT, meaning nothing overrode the game's own decision.
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL, post(server, EntityTypes.ZOMBIE, EntitySpawnReason.NATURAL, new BlockPos(602, 64, 602)).getResult());
        // Same chunk, just outside the property.
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, post(server, EntityTypes.ZOMBIE, EntitySpawnReason.NATURAL, new BlockPos(606, 64, 606)).getResult());
        // A type outside the tag passes inside the property.
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, post(server, EntityTypes.VILLAGER, EntitySpawnReason.NATURAL, new BlockPos(602, 64, 602)).getResult());
        // Event spawns (the yard zombies) pass even inside the property.
        assertEquals(MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT, post(server, EntityTypes.ZOMBIE, EntitySpawnReason.EVENT, new BlockPos(602, 64, 602)).getResult());
    }
}
