/*
 * Runs one GameTest that places the production haus2 template as a fixture, damages it and plants
 * mobs and items around it, and then drives MissionPropertyResetService and LootNodeSavedData
 * through a chain of scenarios. The scenarios are a first reset, a prepare that the cooldown
 * blocks, a hand-built second reset, an aborted activation, and a failing reset that must roll
 * back. The index and loot saved data are fetched from the server and carry state from one step to
 * the next, so the steps depend on their order. For example, sealing a context must come before
 * the next prepare, and each hand-built PreparedReset derives its start day and seed from the one
 * before it. Static helpers place the fixture, advance index missions, spawn tagged zombies and
 * search for dropped items.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.neofab.Bruecke2;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.mission.ExplorationSleeperService;
import de.quavero.settlements.runtime.mission.MissionPropertyResetService;
import de.quavero.settlements.runtime.mission.MissionSleeperSpawner;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * GameTest instance whose whole body runs from the overridden run method, so the function passed
 * to the superclass is not the code exercised here.
 */
final class MissionPropertyResetGameTestInstance extends FunctionGameTestInstance {

    /**
     * Used both to find the building definition and to find the planner asset, so both catalog
     * views must hold an entry under this exact id.
     */
    private static final String BUILDING_ID = "b7_settlements:haus2";

    MissionPropertyResetGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    /**
     * Turns any throwable from execute, whether a failed assertion or an IllegalStateException
     * from a helper, into one fail message carrying the error's text. succeed is reached only when
     * execute returns normally.
     */
    @Override
    public void run(GameTestHelper helper) {
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable error) {
            helper.fail("mission property reset failed: " + error);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Fails at once if the catalog snapshot lacks the building, because every later step needs
        // its definition to compute the POI bounds.
        BuildingDefinition definition = RuntimeAssetCatalog.get().snapshot().buildingDefinitions().get(BUILDING_ID);
        helper.assertTrue(definition != null, "production haus2 definition must be loaded");
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        Geometry.BlockPosition footprintOrigin = new Geometry.BlockPosition(origin.getX(), origin.getY(), origin.getZ());
        // Builds the POI at the test origin with north rotation, no mirroring and a fixed seed.
        // Its worldBounds decide both where the fixture is placed and which blocks the scan below
        // visits.
        PoiRecord poi = new PoiMetadataBuilder().build(UUID.randomUUID(), "mission-reset-gametest",
                level.dimension().identifier().toString(), definition, footprintOrigin,
                new AssetTransform(Geometry.QuarterRotation.NORTH, false), 2_177L);
        // The fixture must be placed before the scan, because the scan reads the live world to
        // pick its sample positions.
        placePristineImmutableFixture(helper, poi.worldBounds());

        // Each of these holds the first matching position or state found by the scan. A null left
        // after the scan makes the assertions further down fail.
        BlockPos solidPos = null;
        BlockState solidState = null;
        BlockPos airPos = null;
        BlockPos secondAirPos = null;
        BlockPos doorPos = null;
        BlockState doorLower = null;
        BlockState doorUpper = null;
        BlockPos blockEntityPos = null;
        BlockState blockEntityState = null;
        String authoredBlockEntityNbt = null;
        
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The loops run y outermost, then z, then x, so "first" means lowest y, then lowest z,
        // then lowest x. Glass serves as the solid block to damage. The first two air cells are
        // kept: the first receives a player-added chest, and the second stays untouched as a
        // rollback control.
        for (int y = poi.worldBounds().minY(); y <= poi.worldBounds().maxY(); y++) {
            for (int z = poi.worldBounds().minZ(); z <= poi.worldBounds().maxZ(); z++) {
                for (int x = poi.worldBounds().minX(); x <= poi.worldBounds().maxX(); x++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (solidPos == null && state.is(Blocks.GLASS)) {
                        solidPos = cursor.immutable();
                        solidState = state;
                    }
                    if (state.isAir()) {
                        if (airPos == null) {
                            airPos = cursor.immutable();
                        } else if (secondAirPos == null) {
                            secondAirPos = cursor.immutable();
                        }
                    }
                    // A door is accepted only if the block above is the matching upper half. That
                    // way both halves can be removed together and each can be compared on its own
                    // after the reset.
                    if (doorPos == null && state.is(Blocks.OAK_DOOR)
                            && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                        BlockPos lower = cursor.immutable();
                        BlockState upper = level.getBlockState(lower.above());
                        if (upper.is(Blocks.OAK_DOOR) && upper.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                            doorPos = lower;
                            doorLower = state;
                            doorUpper = upper;
                        }
                    }
                    // Only block entities that are Containers qualify. Their full-metadata SNBT is
                    // captured now, before any change, so the comparison after the reset catches a
                    // difference anywhere in the NBT.
                    if (blockEntityPos == null && state.hasBlockEntity()) {
                        BlockEntity blockEntity = level.getBlockEntity(cursor);
                        if (blockEntity instanceof Container) {
                            blockEntityPos = cursor.immutable();
                            blockEntityState = state;
                            authoredBlockEntityNbt = NbtUtils.structureToSnbt(
                                    blockEntity.saveWithFullMetadata(level.registryAccess()));
                        }
                    }
                }
            }
        }
        helper.assertTrue(solidPos != null, "haus2 must contain a solid block to damage");
        helper.assertTrue(airPos != null, "haus2 must contain authored air for a player-added block");
        helper.assertTrue(doorPos != null, "haus2 must contain a complete authored oak door");
        helper.assertTrue(blockEntityPos != null, "haus2 must contain an authored container block entity");

        // Damages the fixture in four ways: the glass is removed, a chest holding emeralds goes
        // into authored air, diamonds go into the authored container, and both door halves are
        // removed. A stick item entity is also added above the glass spot.
        level.setBlock(solidPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(airPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        helper.assertTrue(level.getBlockEntity(airPos) != null, "the player-added block-entity fixture must exist before reset");
        ((Container) level.getBlockEntity(airPos)).setItem(0, new ItemStack(Items.EMERALD, 2));
        ((Container) level.getBlockEntity(blockEntityPos)).setItem(0, new ItemStack(Items.DIAMOND, 3));
        // The stick lies inside the POI bounds but is unrelated to the building. Later asserts
        // check that neither the reset nor the rollback removes it.
        ItemEntity preexisting = new ItemEntity(level,
                solidPos.getX() + 0.5, solidPos.getY() + 1.0, solidPos.getZ() + 0.5, new ItemStack(Items.STICK));
        helper.assertTrue(level.addFreshEntity(preexisting), "unrelated pre-existing item entity fixture must enter the test world");
        level.setBlock(doorPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(doorPos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        MissionPropertyResetService resetService = new MissionPropertyResetService();
        UUID firstMission = UUID.randomUUID();
        UUID secondMission = UUID.randomUUID();
        UUID indexedActiveMission = UUID.randomUUID();
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        // The POI is registered with an empty loot-node list in the index. The loot node used
        // later comes from the original poi, which still carries its nodes.
        index.registerPoi(poi.withLootNodes(List.of()));
        // indexedActiveMission is driven all the way to COMPLETED, while firstMission stops at
        // STARTED. The sleeper-cleanup step tells the two apart.
        advanceIndexedMission(index, poi.poiUuid(), indexedActiveMission, true);
        advanceIndexedMission(index, poi.poiUuid(), firstMission, false);

        // The mobs stand two blocks in from the POI's minimum corner, with one x step between
        // each. All four are therefore inside the bounds that the sleeper cleanup inspects.
        BlockPos mobOrigin = new BlockPos(poi.worldBounds().minX() + 2,
                poi.worldBounds().minY() + 2, poi.worldBounds().minZ() + 2);
        // Tagged for the mission that advanceIndexedMission drove to COMPLETED. The cleanup is
        // expected to remove it.
        Zombie activeSleeper = spawnZombie(level, mobOrigin,
                "dtc_mission_sleeper",
                MissionSleeperSpawner.missionTag(indexedActiveMission));
        Zombie finishedSleeper = spawnZombie(level, mobOrigin.offset(1, 0, 0),
                "dtc_mission_sleeper",
                MissionSleeperSpawner.missionTag(firstMission));
        Zombie orphanExplorationSleeper = spawnZombie(level, mobOrigin.offset(2, 0, 0),
                "dtc_exploration_sleeper",
                MissionSleeperSpawner.explorationTag(poi.poiUuid()));
        // Called with no tags, so the zombie ends up untagged. It must survive the cleanup.
        Zombie unrelatedMob = spawnZombie(level, mobOrigin.offset(3, 0, 0));

        LootNodeSavedData lootData = LootNodeSavedData.get(level.getServer());
        // Takes the first FREE_LOOT node from the POI's loot nodes, or null if there is none. That
        // node is opened in every loot step below.
        WorldLootNode lootNode = poi.lootNodes().stream()
                .filter(node -> node.mode() == LootNodeMode.FREE_LOOT)
                .findFirst()
                .orElse(null);
        helper.assertTrue(lootNode != null, "production haus2 must export an authored free-loot node");
        helper.assertTrue(secondAirPos != null, "production haus2 must expose a second authored-air rollback control");

        // The first reset uses tier 2 and type CLEAR. A null preparation means the preflight
        // refused. The result must report one placed part, and the loot context must now belong to
        // firstMission with that tier and type.
        MissionPropertyResetService.PreparedReset firstPreparation = resetService.prepare(level, poi, firstMission, 2, "CLEAR");
        helper.assertTrue(firstPreparation != null, "first immutable reset preflight must succeed");
        MissionPropertyResetService.ResetResult firstResult = resetService.execute(level, firstPreparation);
        helper.assertTrue(firstResult.success(), "first immutable structure reset must succeed");
        helper.assertValueEqual(firstResult.placedParts(), 1, "haus2 restored structure part count");
        helper.assertTrue(firstResult.missionLootContextStarted(), "authored loot context must start only after a successful reset");
        helper.assertValueEqual(lootData.contextUuid(poi.poiUuid()), firstMission,
                "first mission UUID must own the POI loot context");
        LootNodeSavedData.MissionLootContext firstLootContext = lootData.missionContext(poi.poiUuid()).orElseThrow();
        helper.assertValueEqual(firstLootContext.tier(), 2,
                "the POI loot context must persist the first mission tier");
        helper.assertValueEqual(firstLootContext.missionType(), "CLEAR",
                "the POI loot context must persist the canonical mission type");
        helper.assertTrue(firstLootContext.lifecycleActive(), "the first mission loot context must be active");

        // Each damaged spot is compared with its pre-damage snapshot. The glass comes back, the
        // player chest and its block entity are gone, both door halves match their full states,
        // and the authored container's SNBT equals the captured string.
        helper.assertValueEqual(level.getBlockState(solidPos), solidState, "destroyed authored block must be restored");
        helper.assertTrue(level.getBlockState(airPos).isAir(), "player-added block inside authored air must be removed");
        helper.assertTrue(level.getBlockEntity(airPos) == null,
                "a player-added block entity inside authored air must be removed");
        helper.assertValueEqual(level.getBlockState(doorPos), doorLower,
                "the authored lower door half and all of its properties must be restored");
        helper.assertValueEqual(level.getBlockState(doorPos.above()), doorUpper,
                "the authored upper door half and all of its properties must be restored");
        helper.assertValueEqual(level.getBlockState(blockEntityPos), blockEntityState,
                "the authored block-entity block state must be restored");
        BlockEntity restoredBlockEntity = level.getBlockEntity(blockEntityPos);
        helper.assertTrue(restoredBlockEntity != null, "the authored block entity must be recreated");
        helper.assertValueEqual(
                NbtUtils.structureToSnbt(restoredBlockEntity.saveWithFullMetadata(level.registryAccess())),
                authoredBlockEntityNbt,
                "the complete authored block-entity NBT must be restored");
        // Neither the diamonds nor the emeralds may appear as item entities inside the POI bounds.
        // That shows the reset replaced both containers without dropping what they held.
        helper.assertTrue(!containsItemEntity(level, poi.worldBounds(), Items.DIAMOND),
                "generated contents of an authored container must not drop during reset");
        helper.assertTrue(!containsItemEntity(level, poi.worldBounds(), Items.EMERALD),
                "contents of a player-added container must not drop during reset");
        helper.assertTrue(!preexisting.isRemoved() && preexisting.getItem().is(Items.STICK),
                "reset must not erase unrelated pre-existing item entities");

        // Only the sleeper tagged for the COMPLETED mission and the POI's exploration sleeper may
        // be removed. The sleeper of the still-STARTED firstMission and the untagged zombie must
        // stay.
        new ExplorationSleeperService().resetForMission(level, poi);
        helper.assertTrue(activeSleeper.isRemoved(),
                "a terminal mission sleeper indexed to this exact POI must be removed before the new objective");
        helper.assertTrue(orphanExplorationSleeper.isRemoved(),
                "the exact POI's old exploration sleeper must be removed before the new objective");
        helper.assertTrue(!finishedSleeper.isRemoved(),
                "a non-terminal mission sleeper must not be mistaken for an orphan");
        helper.assertTrue(!unrelatedMob.isRemoved(), "an untagged ambient mob must remain untouched");

        // The surviving zombies are discarded so they do not outlive the test. firstMission is
        // then walked from STARTED to ABANDONED, which shows the cleanup left its index entry in
        // place.
        finishedSleeper.discard();
        unrelatedMob.discard();
        helper.assertTrue(index.transitionMission(firstMission, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE),
                "the reset mission must still own the POI after stale-entity cleanup");
        helper.assertTrue(index.transitionMission(firstMission, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE),
                "the reset mission must remain eligible to enter its objective phase");
        helper.assertTrue(index.transitionMission(firstMission, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.ABANDONED),
                "the active cleanup-control mission must release its test reservation");

        // The first open must initialize the node under firstMission. The second open offers
        // different contents, but it must report not initialized and return the first contents
        // unchanged.
        LootNodeSavedData.OpenResult firstOpen = lootData.openOrCreate(lootNode, () -> List.of(
                new LootNodeSavedData.StoredLootStack("minecraft:apple", 1)));
        helper.assertTrue(firstOpen.initialized(), "first opening must initialize actual authored-node state in the mission namespace");
        helper.assertValueEqual(firstOpen.state().contextUuid(), firstMission,
                "first authored loot state must use the first mission seed context");
        LootNodeSavedData.OpenResult duplicateOpen = lootData.openOrCreate(lootNode, () -> List.of(
                new LootNodeSavedData.StoredLootStack("minecraft:diamond", 64)));
        helper.assertTrue(!duplicateOpen.initialized(), "the same mission context must never reroll");
        helper.assertValueEqual(duplicateOpen.state().contents(), firstOpen.state().contents(),
                "a repeated open must retain the first generated contents");

        // firstMission's context is sealed first, and after that a prepare for a new mission and
        // type must return null because the POI is still in its cooldown.
        helper.assertTrue(lootData.sealMissionContext(poi.poiUuid(), firstMission),
                "a finished first mission must seal its physical loot generation before replacement");
        helper.assertTrue(resetService.prepare(level, poi, secondMission, 4, "FETCH_SUPPLIES") == null,
                "changing mission type must not bypass the five-day physical POI cooldown");
        // Builds the second preparation by hand instead of calling prepare. It reuses the first
        // parts, sets the start day five days later (for example day d becomes d + 5) and adds one
        // to the seed, and names firstMission as the previous mission.
        MissionPropertyResetService.PreparedReset cooledReset = new MissionPropertyResetService.PreparedReset(
                poi, secondMission, "FETCH_SUPPLIES", 4,
                firstPreparation.startDay() + 5L, firstMission, firstPreparation.parts(), firstPreparation.resetSeed() + 1L);
        helper.assertTrue(cooledReset != null, "second immutable reset preflight must succeed");
        // The seed differs because of the +1 above, so this check holds by construction of
        // cooledReset.
        helper.assertTrue(cooledReset.resetSeed() != firstPreparation.resetSeed(),
                "a different mission UUID must use a different deterministic reset seed");
        MissionPropertyResetService.ResetResult secondResult = resetService.execute(level, cooledReset);
        helper.assertTrue(secondResult.success(), "second immutable structure reset must succeed");
        helper.assertTrue(secondResult.missionLootContextStarted(), "second successful reset must start its own authored loot context");
        helper.assertValueEqual(lootData.contextUuid(poi.poiUuid()), secondMission,
                "successor mission UUID must own the new POI loot context");
        LootNodeSavedData.MissionLootContext secondLootContext = lootData.missionContext(poi.poiUuid()).orElseThrow();
        helper.assertValueEqual(secondLootContext.tier(), 4,
                "the successor context must replace the old mission tier atomically");
        helper.assertValueEqual(secondLootContext.missionType(), "FETCH_SUPPLIES",
                "the successor context must replace the old mission type atomically");
        // Once the second reset has run, the node's stored state under firstMission must be gone,
        // and the context must show tier 4 and FETCH_SUPPLIES.
        helper.assertTrue(lootData.state(lootNode.stableKey(), firstMission).isEmpty(),
                "the physically replaced mission namespace must be pruned");

        // A new open under secondMission must initialize fresh contents (bread). Those must differ
        // from the apple contents stored under firstMission.
        LootNodeSavedData.OpenResult secondOpen = lootData.openOrCreate(lootNode, () -> List.of(
                new LootNodeSavedData.StoredLootStack("minecraft:bread", 2)));
        helper.assertTrue(secondOpen.initialized(), "a different controlled mission instance must initialize a new loot namespace");
        helper.assertValueEqual(secondOpen.state().contextUuid(), secondMission,
                "successor authored loot must use the successor mission seed context");
        helper.assertTrue(!secondOpen.state().contents().equals(firstOpen.state().contents()),
                "different mission contexts must be able to retain different deterministic contents");
        // Sealing keeps secondMission's context selected but clears lifecycleActive. A prepare for
        // yet another mission must still return null.
        helper.assertTrue(lootData.sealMissionContext(poi.poiUuid(), secondMission),
                "successful teardown must seal, not discard, the physical reset loot context");
        helper.assertTrue(!lootData.missionContext(poi.poiUuid()).orElseThrow().lifecycleActive(),
                "the sealed successor context must remain selected but no longer lifecycle-active");
        UUID blockedUuid = UUID.randomUUID();
        helper.assertTrue(resetService.prepare(level, poi, blockedUuid, 2, "CLEAR") == null,
                "the same physical POI must remain unavailable during the persisted cooldown");

        // The aborted preparation starts five days after the second one, at d + 10 in the example
        // above, and names secondMission as the previous mission.
        MissionPropertyResetService.PreparedReset abortedPreparation = new MissionPropertyResetService.PreparedReset(
                poi, blockedUuid, "CLEAR", 2,
                cooledReset.startDay() + 5L, secondMission, cooledReset.parts(),
                cooledReset.resetSeed() + 1L);
        // The reset itself must succeed first. abortUnstartedMissionContext then closes the nodes,
        // after which an open must neither initialize nor return any contents, even with a
        // supplier offering netherite.
        helper.assertTrue(resetService.execute(level, abortedPreparation).success(),
                "failure fixture property reset must complete before activation is aborted");
        helper.assertTrue(lootData.abortUnstartedMissionContext(poi.poiUuid(), blockedUuid, poi.lootNodes()),
                "an activation failure after reset must fail-close every authored free-loot node");
        LootNodeSavedData.MissionLootContext abortedLootContext = lootData.missionContext(poi.poiUuid()).orElseThrow();
        helper.assertTrue(!abortedLootContext.lifecycleActive(),
                "failed activation context must remain selected but sealed");
        LootNodeSavedData.OpenResult abortedOpen = lootData.openOrCreate(lootNode, () -> List.of(
                new LootNodeSavedData.StoredLootStack("minecraft:netherite_ingot", 64)));
        helper.assertTrue(!abortedOpen.initialized() && abortedOpen.state().contents().isEmpty(),
                "failed activation must never expose or reroll fresh property loot");
        // Checks the cooldown with a third mission type at the aborted start day and a window of
        // 5, so the cooldown is expected to apply to the whole POI and not per type.
        helper.assertTrue(lootData.isMissionRepeatCoolingDown(poi.poiUuid(), "FETCH_MEDICAL",
                abortedPreparation.startDay(), 5L),
                "failed activation must retain the POI-wide reset cooldown across mission types");

        // Captures a one-block template of a chest holding four gold ingots at the first air spot.
        // This template becomes the extra part that should fail.
        level.setBlock(airPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        Container rollbackTemplateSource = (Container) level.getBlockEntity(airPos);
        rollbackTemplateSource.setItem(0, new ItemStack(Items.GOLD_INGOT, 4));
        StructureTemplate failureTemplate = new StructureTemplate();
        failureTemplate.fillFromWorld(level, airPos, new Vec3i(1, 1, 1), false, List.of());
        // The live chest is emptied before it is replaced. A gold-ingot item entity found later
        // can then only come from the template's copy.
        rollbackTemplateSource.clearContent();
        level.setBlock(airPos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Going through stone and back to chest gives a new chest block entity. It is then given a
        // custom name and seven amethyst shards, and the SNBT taken after setChanged is the
        // snapshot the rollback must reproduce.
        level.setBlock(airPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        BlockEntity immutableBlockEntity = level.getBlockEntity(airPos);
        helper.assertTrue(immutableBlockEntity instanceof Container,
                "rollback fixture must create the original authored container");
        Container authoredSourceContainer = (Container) immutableBlockEntity;
        ItemStack namedStack = new ItemStack(Items.CHEST);
        namedStack.set(DataComponents.CUSTOM_NAME, Component.literal("Original rollback stores"));
        immutableBlockEntity.applyComponentsFromItemStack(namedStack);
        authoredSourceContainer.setItem(0, new ItemStack(Items.AMETHYST_SHARD, 7));
        immutableBlockEntity.setChanged();
        helper.assertTrue(authoredSourceContainer.getItem(0).is(Items.AMETHYST_SHARD)
                        && authoredSourceContainer.getItem(0).getCount() == 7,
                "the rollback snapshot must contain seven real pre-existing items");
        String authoredContainerNbt = NbtUtils.structureToSnbt(
                immutableBlockEntity.saveWithFullMetadata(level.registryAccess()));
        helper.assertTrue(authoredContainerNbt.contains("Original rollback stores"),
                "the rollback snapshot must retain the original custom name");
        // Stone replaces the restored glass so the rollback has a plain non-block-entity state to
        // keep. The second air cell is confirmed as air before the failing run.
        level.setBlock(solidPos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        helper.assertTrue(level.getBlockState(secondAirPos).isAir(), "rollback air control must start as authored air");

        // The failing reset uses the aborted parts plus one more: the gold chest template at
        // airPos, with a box of exactly that one block and no rotation or mirror.
        List<MissionPropertyResetService.PreparedPart> failingParts = new ArrayList<>(abortedPreparation.parts());
        failingParts.add(new MissionPropertyResetService.PreparedPart(failureTemplate, airPos,
                new BlockBox(airPos.getX(), airPos.getY(), airPos.getZ(),
                        airPos.getX(), airPos.getY(), airPos.getZ()),
                Rotation.NONE,
                Mirror.NONE, 39253L));
        UUID failingMission = UUID.randomUUID();
        // Uses the same start day as the aborted preparation and names blockedUuid as the previous
        // mission. The assertion expects execute to report failure.
        helper.assertTrue(!resetService.execute(level, new MissionPropertyResetService.PreparedReset(
                poi, failingMission, "CLEAR", 2, abortedPreparation.startDay(), blockedUuid,
                List.copyOf(failingParts), abortedPreparation.resetSeed() + 1L)).success(),
                "the within-cooldown replacement context must fail after placement and roll back");
        // After the failure, airPos must again hold the plain chest state with the named amethyst
        // container's full SNBT. The stone and the second air cell must be unchanged.
        helper.assertValueEqual(level.getBlockState(airPos), Blocks.CHEST.defaultBlockState(),
                "rollback must restore the original authored container block state");
        BlockEntity rolledBackBlockEntity = level.getBlockEntity(airPos);
        helper.assertTrue(rolledBackBlockEntity instanceof Container,
                "rollback must recreate the original authored container block entity");
        helper.assertValueEqual(
                NbtUtils.structureToSnbt(rolledBackBlockEntity.saveWithFullMetadata(level.registryAccess())),
                authoredContainerNbt,
                "rollback must restore the original authored container's complete NBT");
        helper.assertValueEqual(level.getBlockState(solidPos), Blocks.STONE.defaultBlockState(),
                "rollback must retain an unchanged non-block-entity stone snapshot");
        helper.assertTrue(level.getBlockState(secondAirPos).isAir()
                        && level.getBlockEntity(secondAirPos) == null,
                "rollback must retain an unchanged non-block-entity air snapshot");
        // Neither the template's gold nor the original amethyst may be dropped inside the bounds.
        // The loot context must still belong to blockedUuid.
        helper.assertTrue(!containsItemEntity(level, poi.worldBounds(), Items.GOLD_INGOT),
                "rollback must not drop contents from a partially placed template container");
        helper.assertTrue(!containsItemEntity(level, poi.worldBounds(), Items.AMETHYST_SHARD),
                "rollback must not drop the original authored container contents");
        helper.assertValueEqual(lootData.contextUuid(poi.poiUuid()), blockedUuid,
                "failed context replacement must preserve the prior loot namespace");
        helper.assertTrue(!preexisting.isRemoved(), "rollback must not erase an unrelated pre-existing item entity");

        // Removes the stick now that every check on it is done.
        preexisting.discard();
    }

    /**
     * BlockBox coordinates count whole blocks and include both ends, so one is added to each
     * maximum. For example, a box from x 0 to 4 searches x 0.0 to 5.0, which covers the last block
     * entirely.
     */
    private static boolean containsItemEntity(ServerLevel level, BlockBox box, Item item) {
        AABB search = new AABB(box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0);
        return !level.getEntitiesOfClass(ItemEntity.class, search,
                entity -> entity.getItem().is(item)).isEmpty();
    }

    /**
     * Places the haus2 template at the box's minimum corner. Before placing anything, it asserts
     * that the template's bounding box with no rotation or mirror matches the box exactly, so the
     * fixture lines up with the POI bounds. Every cell of the box is cleared to air first.
     */
    private static void placePristineImmutableFixture(GameTestHelper helper, BlockBox box) {
        ServerLevel level = helper.getLevel();
        RuntimeBuildingAsset production = RuntimeAssetCatalog.get().snapshot().plannerBuildings().stream()
                .filter(asset -> asset.id().equals(BUILDING_ID))
                .findFirst()
                .orElseThrow();
        // Requires exactly one structure part, and that part's template id is the one that gets
        // placed.
        helper.assertValueEqual(production.structureParts().size(), 1, "production haus2 immutable part count");
        Identifier templateId = Identifier.parse(production.structureParts().getFirst().templateId());
        StructureTemplate template = StructureTemplateCache.get()
                .find(level.getStructureTemplateManager(), templateId)
                .orElseThrow();

        BlockPos origin = new BlockPos(box.minX(), box.minY(), box.minZ());
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(Rotation.NONE)
                .setMirror(Mirror.NONE)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true)
                .setKnownShape(true);
        BoundingBox expected = template.getBoundingBox(settings, origin);
        helper.assertValueEqual(expected.minX(), box.minX(), "haus2 fixture min X");
        helper.assertValueEqual(expected.minY(), box.minY(), "haus2 fixture min Y");
        helper.assertValueEqual(expected.minZ(), box.minZ(), "haus2 fixture min Z");
        helper.assertValueEqual(expected.maxX(), box.maxX(), "haus2 fixture max X");
        helper.assertValueEqual(expected.maxY(), box.maxY(), "haus2 fixture max Y");
        helper.assertValueEqual(expected.maxZ(), box.maxZ(), "haus2 fixture max Z");

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Converts the box's x and z edges to chunk coordinates with a shift by 4 and clamps each
        // chunk's range to the box. For example, x from 10 to 20 gives chunk 0 covering 10 to 15
        // and chunk 1 covering 16 to 20.
        for (int chunkX = box.minX() >> 4; chunkX <= box.maxX() >> 4; chunkX++) {
            for (int chunkZ = box.minZ() >> 4; chunkZ <= box.maxZ() >> 4; chunkZ++) {
                // getChunkNow does not load chunks, so the test fails if any chunk of the fixture
                // is not already held.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                helper.assertTrue(chunk != null, "GameTest must naturally hold every haus2 fixture chunk");
                int minX = Math.max(box.minX(), chunkX << 4);
                int maxX = Math.min(box.maxX(), (chunkX << 4) + 15);
                int minZ = Math.max(box.minZ(), chunkZ << 4);
                int maxZ = Math.min(box.maxZ(), (chunkZ << 4) + 15);
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        for (int x = minX; x <= maxX; x++) {
                            cursor.set(x, y, z);
                            // The air is written through the chunk directly, not through the
                            // level, using the flag value given.
                            chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), 816);
                        }
                    }
                }
            }
        }

        // The template is placed with a random source seeded to the same value as the POI seed,
        // and the method's boolean result is asserted.
        helper.assertTrue(
                template.placeInWorld(level, origin, origin, settings, RandomSource.create(2_177L), 18),
                "production haus2 immutable fixture must be placed explicitly");
    }

    /**
     * Offers the mission for the POI and moves it to STARTED. When objectivePath is true, it
     * continues through rally, objective and return to COMPLETED. Any refused step throws, so the
     * fixture never stops in an unexpected phase.
     */
    private static void advanceIndexedMission(SettlementIndexSavedData index, UUID poiUuid, UUID missionUuid,
            boolean objectivePath) {
        if (index.offerMission(poiUuid, missionUuid, "clear").isEmpty()
                || !index.transitionMission(missionUuid, MissionPhase.OFFERED, MissionPhase.STARTED)) {
            throw new IllegalStateException("could not prepare indexed sleeper cleanup fixture");
        }
        if (objectivePath
                && (!index.transitionMission(missionUuid, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE)
                || !index.transitionMission(missionUuid, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE)
                || !index.transitionMission(missionUuid, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.RETURN_REQUIRED)
                || !index.transitionMission(missionUuid, MissionPhase.RETURN_REQUIRED, MissionPhase.COMPLETED))) {
            throw new IllegalStateException("could not complete indexed sleeper cleanup fixture");
        }
    }

    /**
     * Spawns a zombie centered on the block, with exactly the given tags. Tags go through a Set,
     * so duplicates collapse, and the final check compares against that set.
     */
    private static Zombie spawnZombie(ServerLevel level, BlockPos position, String... tags) {
        Zombie entity = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
        if (entity == null) {
            throw new IllegalStateException("could not create zombie fixture");
        }
        entity.absSnapTo(position.getX() + 0.5, position.getY(), position.getZ() + 0.5, 0.0F, 0.0F);
        Set<String> expectedTags = Set.copyOf(Arrays.asList(tags));
        expectedTags.forEach(entity::addTag);
        // Fixtures without the mission sleeper tag carry it only while being added to the level.
        boolean exclusiveMobStateTag = !expectedTags.contains("dtc_mission_sleeper");
        if (exclusiveMobStateTag) {
            entity.addTag("dtc_mission_sleeper");
        }
        // Persistence keeps the zombie from despawning between its spawn and the cleanup
        // assertions.
        entity.setPersistenceRequired();
        // Three checks must all pass: the level accepts the entity, Bruecke2.isAddedToLevel
        // confirms it, and a lookup by UUID returns this same instance.
        if (!level.tryAddFreshEntityWithPassengers(entity)
                || !Bruecke2.isAddedToLevel(entity)
                || level.getEntity(entity.getUUID()) != entity) {
            throw new IllegalStateException("could not add zombie fixture");
        }
        if (exclusiveMobStateTag) {
            entity.removeTag("dtc_mission_sleeper");
        }
        // Fails if anything during the add left, added or removed a tag, including the temporary
        // one removed just above.
        if (!entity.entityTags().equals(expectedTags)) {
            throw new IllegalStateException("zombie fixture did not retain its exact original tags");
        }
        return entity;
    }
}
