/*
 * Runs the mission sleeper lifecycle as one ordered scenario inside a single succeedIf call. It
 * registers a POI with two indoor anchors sharing room "room" and group "group" plus one outdoor
 * anchor, then steps the mission through the index phases up to OBJECTIVE_ACTIVE. It checks that
 * the fetch satchel is placed and collected with the authored block restored, then drives
 * SleeperActivationService callbacks that spawn through MissionSleeperSpawner. Each step reads
 * index state written by the steps before it, so reordering the assertions changes what they
 * prove.
 */
package de.quavero.settlements.runtime.gametest;

import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.MissionSleeperSpawner;
import de.quavero.settlements.runtime.mission.QuestSatchelMissionService;
import de.quavero.settlements.runtime.mission.SleeperActivationService;
import de.quavero.settlements.runtime.mission.TemporaryBlockStateService;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Replaces the superclass run with its own scenario, so the ALWAYS_PASS function given to the
 * constructor never decides the outcome.
 */
final class MissionSleeperGameTestInstance extends FunctionGameTestInstance {
	MissionSleeperGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
		super(BuiltinTestFunctions.ALWAYS_PASS, data);
	}

	@Override
	public void run(GameTestHelper helper) {
		helper.succeedIf(() -> {
			ServerLevel level = helper.getLevel();
			// Positions are relative to the test structure origin: the two indoor anchors sit side
			// by side on x, the outdoor one a block further on, and the stash one block along z
			// from the first indoor anchor.
			BlockPos indoorPos = helper.absolutePos(new BlockPos(1, 1, 1));
			BlockPos secondIndoorPos = helper.absolutePos(new BlockPos(2, 1, 1));
			BlockPos outdoorPos = helper.absolutePos(new BlockPos(3, 1, 1));
			BlockPos stashPos = helper.absolutePos(new BlockPos(1, 1, 2));
			UUID missionId = UUID.randomUUID();
			// Both indoor anchors use room "room" and group "group" and differ only in id and
			// position, so activation treats them as one group that must spawn together.
			WorldSleeperAnchor indoor = new WorldSleeperAnchor(
					"gametest_sleeper", WorldPoint.of(level, indoorPos),
					0.5, 0, 0.5, 90, 90, 0, "minecraft:zombie", "", "room",
					"group", true, 1.0D, 1, 6, false, false, "standing", 8.0D,
					0, 1.0D);
			WorldSleeperAnchor secondIndoor = new WorldSleeperAnchor(
					"gametest_sleeper_2", WorldPoint.of(level, secondIndoorPos),
					0.5, 0, 0.5, 90, 90, 0, "minecraft:zombie", "", "room",
					"group", true, 1.0D, 1, 6, false, false, "standing", 8.0D,
					0, 1.0D);
			// The outdoor anchor has an empty room, its own group "outdoor" and the explicit
			// OUTDOOR_SLEEPER type, so it is reached through onOutdoorApproach instead of room
			// entry.
			WorldSleeperAnchor outdoor = new WorldSleeperAnchor(
					"gametest_outdoor_sleeper", WorldPoint.of(level, outdoorPos),
					0.5, 0, 0.5, 90, 90, 0, "minecraft:zombie", "", "", "outdoor",
					true, 1.0D, 1, 6, true, false, "standing", 8.0D, 0, 1.0D,
					SleeperType.OUTDOOR_SLEEPER);
			// Spans from the first indoor block to one past the outdoor block, then grows by 1 on
			// every side; relative to the origin, x 1..4 becomes 0..5 and y 1..3 becomes 0..4, so
			// every anchor's zombie is counted.
			AABB supportedGroupBox = new AABB(indoorPos.getX(), indoorPos.getY(), indoorPos.getZ(),
					outdoorPos.getX() + 1, outdoorPos.getY() + 2, outdoorPos.getZ() + 1).inflate(1.0D);
			helper.assertTrue(level.getEntitiesOfClass(Zombie.class, supportedGroupBox).isEmpty(),
					"a sleeper must not exist before its room-entry trigger");
			// A box reaching 2 blocks around the first indoor anchor on x and z, and from 1 below
			// to 3 above on y; it fills every bounds slot of the record and the room.
			BlockBox bounds = new BlockBox(indoorPos.getX() - 2, indoorPos.getY() - 1, indoorPos.getZ() - 2,
					indoorPos.getX() + 2, indoorPos.getY() + 3, indoorPos.getZ() + 2);
			UUID poiId = UUID.fromString("00000000-0000-0000-0000-000000000778");
			// The room lists group "group" and the single fetch candidate points at stashPos in
			// that room; the mission type "fetch_clear" must match the string passed to
			// offerMission below.
			PoiRecord record = new PoiRecord(poiId, UUID.fromString("00000000-0000-0000-0000-000000000779"),
					"b7_settlements:sleeper_gametest", level.dimension().identifier().toString(),
					bounds, bounds, bounds, List.of(), List.of(),
					List.of(indoor, secondIndoor, outdoor),
					List.of(new WorldRoom("room", bounds, true, false, false, List.of("group"))),
					List.of(new WorldFetchCandidate("gametest_fetch", "supplies", WorldPoint.of(level, stashPos),
							"NORTH", 1.0, "room", 1, 6, 0)),
					List.of("fetch_clear"), List.of(), null, null, 0, false, 1L, 1, 6);
			// The index is server-level saved data, so the registered POI and every mission
			// transition below land in it.
			SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
			index.registerPoi(record);
			// Each transitionMission call names the phase it expects to leave and the phase to
			// enter, and all must return true, so the chain has to follow OFFERED, STARTED,
			// RALLY_ACTIVE, OBJECTIVE_ACTIVE in that order.
			helper.assertTrue(index.offerMission(
					poiId, missionId, "fetch_clear").isPresent(),
					"the indexed quest must be offered for the POI");
			helper.assertTrue(index.transitionMission(
					missionId, MissionPhase.OFFERED, MissionPhase.STARTED),
					"the quest must reserve the POI");
			helper.assertTrue(index.transitionMission(
					missionId, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE),
					"the quest must reach its rally");
			helper.assertTrue(index.transitionMission(
					missionId, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE),
					"the quest must own an active objective lease");
			// The predicate accepts any candidate, so with one candidate and a count of 1 the
			// stash candidate is the one assigned.
			helper.assertTrue(index.selectFetch(
					poiId, missionId, 1, candidate -> true).isPresent(),
					"the combined mission must persist its exact fetch assignment");
			// Captured before the satchel goes in, so the later equality check proves collect
			// restored this exact state.
			BlockState originalAuthoredState = level.getBlockState(stashPos);
			// The block lease id comes from QuestSatchelMissionService.leaseId, which lets collect
			// find and undo this placement.
			helper.assertTrue(new TemporaryBlockStateService().place(
					level, stashPos, ((Block) RuntimeBlocks.QUEST_SATCHEL.get()).defaultBlockState(),
					QuestSatchelMissionService.leaseId(missionId)),
					"the temporary fetch case must be placed under its persisted block lease");
			helper.assertTrue(new QuestSatchelMissionService().collect(level, poiId, missionId),
					"collecting the case must restore its exact previous block");
			helper.assertValueEqual(level.getBlockState(stashPos), originalAuthoredState,
					"collecting the case must restore the authored world state");
			helper.assertTrue(index.fetchAssignment(missionId).isEmpty(),
					"collection must clear the consumed fetch assignment");
			// The objective lease must survive collection because the sleeper activations below
			// need it.
			helper.assertTrue(index.ownsObjectiveLease(poiId, missionId),
					"fetch-first collection must retain the lease needed by later sleeper rooms");
			MissionSleeperSpawner spawner = new MissionSleeperSpawner();
			SleeperActivationService activation = new SleeperActivationService();
			// A partially spawned group must not consume its first-entry receipt.
			helper.assertValueEqual(activation.onFirstRoomEntry(
					level.getServer(), poiId, missionId, "room",
					anchor -> !anchor.anchorId().equals(secondIndoor.anchorId())
							&& spawner.spawn(level, missionId, 1, anchor)), 0,
					"a partial spawn failure must leave the whole group pending");
			helper.assertTrue(index.activatedSleeperGroups(missionId).isEmpty(),
					"a failed spawn attempt must not consume the group receipt");
			// The first indoor anchor's zombie exists even though its sibling failed; it is
			// discarded to act as a kill before the retry.
			Zombie killedInitialAnchor = level.getEntitiesOfClass(Zombie.class, supportedGroupBox).stream()
					.filter(zombie -> zombie.entityTags().contains("dtc_mission_sleeper"))
					.findFirst().orElse(null);
			helper.assertTrue(killedInitialAnchor != null,
					"the first anchor must have spawned before its sibling failed");
			killedInitialAnchor.discard();
			// The retry is expected to return 2, and the tag count further down requires that the
			// discarded first anchor is not spawned again.
			helper.assertValueEqual(activation.onFirstRoomEntry(
					level.getServer(), poiId, missionId, "room",
					anchor -> spawner.spawn(level, missionId, 1, anchor)), 2,
					"retry must finish the group from durable per-anchor receipts");
			Zombie spawned = level.getEntitiesOfClass(Zombie.class, supportedGroupBox).stream()
					.filter(zombie -> zombie.entityTags().contains("dtc_mission_sleeper"))
					.findFirst().orElse(null);
			helper.assertTrue(spawned != null, "spawned zombie must carry the DTC sleeper tag");
			// Persistence is required so the sleeper stays until the mission ends rather than
			// despawning on distance.
			helper.assertTrue(spawned.isPersistenceRequired(), "mission sleeper must not naturally despawn");
			// A second room entry must not duplicate sleepers.
			helper.assertValueEqual(activation.onFirstRoomEntry(
					level.getServer(), poiId, missionId, "room",
					anchor -> spawner.spawn(level, missionId, 1, anchor)), 0,
					"re-entering the same room must not duplicate sleepers");
			// An outdoor approach rejected by the property guard activates nothing.
			helper.assertValueEqual(activation.onOutdoorApproach(
					level.getServer(), poiId, missionId, "outdoor", group -> false,
					anchor -> spawner.spawn(level, missionId, 1, anchor)), 0,
					"an outdoor sleeper outside the property guard must not activate");
			// An approach accepted by the property guard activates the outdoor group once.
			helper.assertValueEqual(activation.onOutdoorApproach(
					level.getServer(), poiId, missionId, "outdoor", group -> true,
					anchor -> spawner.spawn(level, missionId, 1, anchor)), 1,
					"a mission approach inside the property must activate the outdoor sleeper");
			// After the accepted approach, the same group returns 0, showing the activation is
			// recorded once.
			helper.assertValueEqual(activation.onOutdoorApproach(
					level.getServer(), poiId, missionId, "outdoor", group -> true,
					anchor -> spawner.spawn(level, missionId, 1, anchor)), 0,
					"reapproaching the same outdoor group must not duplicate sleepers");
			// Expects exactly two tagged zombies: the retried indoor sleeper and the outdoor one.
			helper.assertValueEqual(level.getEntitiesOfClass(Zombie.class, supportedGroupBox).stream()
					.filter(zombie -> zombie.entityTags().contains("dtc_mission_sleeper")).count(), 2L,
					"a killed partial anchor must not resurrect; one indoor and one outdoor must exist");
			// Zombies are cleared before the lease ends so any zombie found later would come from
			// the post-abandon approach.
			level.getEntitiesOfClass(Zombie.class, supportedGroupBox).forEach(Entity::discard);
			helper.assertTrue(index.transitionMission(
					missionId, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.ABANDONED),
					"the indexed objective lease must end");
			// With the mission ABANDONED the index no longer holds its objective lease, so even an
			// accepting guard must activate nothing.
			helper.assertValueEqual(activation.onOutdoorApproach(
					level.getServer(), poiId, missionId, "outdoor", group -> true,
					anchor -> spawner.spawn(level, missionId, 1, anchor)), 0,
					"a finished mission must never reactivate sleepers without a new indexed lease");
			// Cleanup runs only if every assertion above passed, since a failed assertion throws
			// before reaching it.
			level.getEntitiesOfClass(Zombie.class, supportedGroupBox).forEach(Entity::discard);
			activation.finishMission(level.getServer(), missionId);
		});
	}
}
