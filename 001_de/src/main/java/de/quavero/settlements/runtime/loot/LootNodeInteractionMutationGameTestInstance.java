/*
 * A Minecraft game test that puts one single-block loot object and one two-block vehicle into a
 * live server level and registers both as loot nodes in the settlement index. It then calls the
 * loot interaction service's right-click, break and place handlers directly and checks what each
 * one claimed, opened and persisted. Rejected clicks must cancel the event, open no menu and leave
 * storage empty. An out-of-range click must pass the event through untouched. A valid click opens
 * exactly once with non-empty contents. Break and place events persist empty tombstones, and these
 * must survive an encode/decode roundtrip of the saved data.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * run is overridden without calling super, so the test body comes from execute and not from the
 * always-pass function handed to the constructor.
 */
public final class LootNodeInteractionMutationGameTestInstance extends FunctionGameTestInstance {
    /**
     * Looked up both as a key in the object profile catalog and as a block registry id, so it must
     * be present in both.
     */
    private static final String SINGLE_BLOCK_ID = "doomsday_decoration:acrate_2";
    /**
     * Matched against VehicleGroup.groupId and also used as the local prefix of the vehicle node
     * keys.
     */
    private static final String VEHICLE_GROUP_ID = "black_pickup";

    public LootNodeInteractionMutationGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) { super(BuiltinTestFunctions.ALWAYS_PASS, data); }

    @Override
    public void run(GameTestHelper helper) {
        // Catching Throwable turns failed assertions and the IllegalStateException,
        // NoSuchElementException and ArithmeticException thrown by the helpers into one
        // helper.fail; succeed is reached only if execute returns normally.
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable failure) {
            helper.fail("loot interaction/mutation integration failed: " + failure);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LootObjectProfileCatalog.Snapshot profiles = LootObjectProfileCatalog.get().snapshot();
        LootDataSnapshot lootData = LootDataCatalog.get().snapshot();
        // Both catalogs must report a positive generation before any profile or loot data is read
        // from them.
        helper.assertTrue(profiles.generation() > 0L, "validated loot-object profiles must be loaded");
        helper.assertTrue(lootData.generation() > 0L, "validated loot data must be loaded");
        LootObjectProfileCatalog.ObjectProfile singleProfile = profiles.objects().get(SINGLE_BLOCK_ID);
        helper.assertTrue(singleProfile != null, "full modpack must contain the reviewed single-block profile");
        Block singleBlock = block(SINGLE_BLOCK_ID);
        // orElseThrow throws NoSuchElementException when no group has this id, which run reports
        // as a failure.
        LootObjectProfileCatalog.VehicleGroup vehicleGroup = profiles.vehicleGroups().stream()
                .filter(candidate -> candidate.groupId().equals(VEHICLE_GROUP_ID)).findFirst().orElseThrow();
        Block primaryBlock = block(vehicleGroup.primaryRegistryId());
        Block secondaryBlock = block(vehicleGroup.secondaryRegistryId());
        // Both vehicle blocks are checked for HORIZONTAL_FACING because setValue below would throw
        // on a state that lacks the property.
        helper.assertTrue(primaryBlock.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
                "reviewed vehicle primary must expose horizontal facing");
        helper.assertTrue(secondaryBlock.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
                "reviewed vehicle secondary must expose horizontal facing");

        BlockPos singlePosition = helper.absolutePos(new BlockPos(5, 2, 5));
        BlockPos vehiclePrimary = helper.absolutePos(new BlockPos(16, 2, 10));
        Direction vehicleFacing = Direction.EAST;
        // The secondary part sits behind the primary along the facing: with EAST facing and
        // distanceBlocks 3, a primary at x=100 puts the secondary at x=97 on the same y and z.
        BlockPos vehicleSecondary = vehiclePrimary.relative(vehicleFacing.getOpposite(), vehicleGroup.distanceBlocks());
        BlockState singleState = singleBlock.defaultBlockState();
        BlockState primaryState = primaryBlock.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, vehicleFacing);
        BlockState secondaryState = secondaryBlock.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, vehicleFacing.getOpposite());
        level.setBlock(singlePosition, singleState, Block.UPDATE_ALL);
        level.setBlock(vehiclePrimary, primaryState, Block.UPDATE_ALL);
        level.setBlock(vehicleSecondary, secondaryState, Block.UPDATE_ALL);

        String dimension = level.dimension().identifier().toString();
        // Because nanoTime is part of the identity, repeated runs derive different settlement and
        // POI UUIDs and different node keys.
        String runIdentity = dimension + ":" + singlePosition + ":" + System.nanoTime();
        UUID settlementUuid = stableUuid("settlement", runIdentity);
        UUID poiUuid = stableUuid("poi", runIdentity);
        // The money reward for one FETCH_SUPPLIES mission is only passed on to the loot generator
        // as its mission reference input.
        int missionReference = new MissionRewardService().moneyReward(
                MissionRewardService.MissionType.FETCH_SUPPLIES, 1);
        // worldBox throws if the profile has no "default" box or if that box does not hold exactly
        // six values.
        WorldInteractionBox singleBox = worldBox(singlePosition, singleProfile.interactionBoxes().get("default"));
        // Passes 0 quarter turns and no second position, so the node has only its anchor as a
        // component.
        WorldLootNode singleNode = findNonEmptyNode(level, settlementUuid, poiUuid, dimension, singlePosition,
                null, singleBox, LootClass.WOODEN_CRATE, "doomsday_decoration_acrate_2",
                LootGroupingRule.SINGLE_BLOCK, 0, profiles.lootGenerationVersion(), lootData, missionReference, runIdentity);
        WorldInteractionBox vehicleBox = vehicleGroup.worldInteractionBox(vehiclePrimary, vehicleFacing);
        // Passes the secondary position, so the node gets two components: the anchor first, then
        // the secondary.
        WorldLootNode vehicleNode = findNonEmptyNode(level, settlementUuid, poiUuid, dimension, vehiclePrimary,
                vehicleSecondary, vehicleBox, LootClass.VEHICLE, VEHICLE_GROUP_ID,
                LootGroupingRule.VEHICLE_COMPONENTS, 1, profiles.lootGenerationVersion(), lootData, missionReference, runIdentity);
        helper.assertTrue(profiles.validates(level, singleNode),
                "exact reviewed single block must validate in the live server level");
        helper.assertTrue(profiles.validates(level, vehicleNode),
                "exact reviewed vehicle pair must validate in the live server level");

        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        // One POI holds both nodes, and its bounds are derived from all three occupied positions.
        index.registerPoi(poi(settlementUuid, poiUuid, dimension,
                List.of(singlePosition, vehiclePrimary, vehicleSecondary), List.of(singleNode, vehicleNode)));
        // Looking up either vehicle part must return the same stable key, which shows a two-part
        // object is indexed as one logical node.
        helper.assertValueEqual(index.lootNodeAt(dimension, vehiclePrimary).orElseThrow().node().stableKey(),
                index.lootNodeAt(dimension, vehicleSecondary).orElseThrow().node().stableKey(),
                "both indexed vehicle parts must resolve to one logical node");
        LootNodeSavedData storage = LootNodeSavedData.get(level.getServer());
        // Indexing alone must not create storage state; later checks use an empty state to mean
        // that loot was never initialized.
        helper.assertTrue(storage.state(singleNode).isEmpty(),
                "indexed single node must remain unpersisted before a successful open");
        helper.assertTrue(storage.state(vehicleNode).isEmpty(),
                "indexed vehicle node must remain unpersisted before a successful open");

        LootNodeInteractionService interactions = new LootNodeInteractionService();
        CapturingPlayer player = new CapturingPlayer(level, "loot-event-security");
        placeSouthOf(player, singlePosition);
        BlockHitResult validSingleHit = raycast(helper, level, player, singlePosition, singleBox);
        // The crate is swapped for stone before the click, so the handler sees an indexed position
        // whose block no longer matches the profile.
        level.setBlock(singlePosition, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockHitResult wrongBlockHit = raycast(helper, level, player, singlePosition, singleBox);
        PlayerInteractEvent.RightClickBlock wrongBlock = rightClick(interactions, player,
                singlePosition, wrongBlockHit);
        assertRejected(helper, wrongBlock, player, storage, singleNode,
                "a substituted non-profile block must be rejected");
        level.setBlock(singlePosition, singleState, Block.UPDATE_ALL);
        validSingleHit = raycast(helper, level, player, singlePosition, singleBox);
        // Two sixteenths beyond the box's min-x face, centred on its y and z extents
        Vec3 outside = new Vec3((singleBox.minXSixteenths() - 2) / 16.0,
                (singleBox.minYSixteenths() + singleBox.maxYSixteenths()) / 32.0,
                (singleBox.minZSixteenths() + singleBox.maxZSixteenths()) / 32.0);
        // Reuses the valid hit's face and block position but moves the claimed hit location
        // outside the box: with minXSixteenths 80, the x becomes 78/16 = 4.875.
        PlayerInteractEvent.RightClickBlock outsideHitbox = rightClick(interactions, player, singlePosition,
                new BlockHitResult(outside, validSingleHit.getDirection(), singlePosition, false));
        assertRejected(helper, outsideHitbox, player, storage, singleNode,
                "a claimed hit outside the authored hitbox must be rejected");

        // Stone at the block south of the crate and the block above it stands between the player
        // and the crate, so the reused validSingleHit is still a correct-looking client claim but
        // the server's own line of sight is blocked.
        BlockPos blocker = singlePosition.relative(Direction.SOUTH);
        level.setBlock(blocker, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(blocker.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        PlayerInteractEvent.RightClickBlock occluded = rightClick(interactions, player,
                singlePosition, validSingleHit);
        assertRejected(helper, occluded, player, storage, singleNode,
                "an occluded client hit must be rejected by the server raycast");
        // The blockers are cleared so that the later valid click is not occluded.
        level.setBlock(blocker, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(blocker.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        // With the player 20.5 blocks south, the expected result differs from the rejections
        // above: the event must stay uncancelled rather than be claimed.
        player.setPos(singlePosition.getX() + 0.5, singlePosition.getY(), singlePosition.getZ() + 20.5);
        PlayerInteractEvent.RightClickBlock tooFar = rightClick(interactions, player,
                singlePosition, validSingleHit);
        helper.assertTrue(!tooFar.isCanceled(),
                "an out-of-range interaction must stop before claiming the event");
        helper.assertValueEqual(player.openedMenuCount(), 0, "an out-of-range interaction must not open a menu");
        helper.assertTrue(storage.state(singleNode).isEmpty(), "an out-of-range interaction must not initialize loot");

        // Moving back to the standard spot and raycasting again gives a hit that is unobstructed
        // and in range.
        placeSouthOf(player, singlePosition);
        validSingleHit = raycast(helper, level, player, singlePosition, singleBox);
        PlayerInteractEvent.RightClickBlock validSingle = rightClick(interactions, player,
                singlePosition, validSingleHit);
        helper.assertTrue(validSingle.isCanceled(), "a valid indexed interaction must claim the vanilla event");
        helper.assertValueEqual(player.openedMenuCount(), 1,
                "a valid server raycast inside the authored hitbox must open exactly once");
        LootNodeSavedData.LootNodeState openedSingle = storage.state(singleNode).orElseThrow();
        // Non-empty contents are expected because findNonEmptyNode chose this node for a seed that
        // generates at least one registered item.
        helper.assertTrue(!openedSingle.contents().isEmpty(),
                "the selected deterministic single-node fixture must open non-empty");
        // The event is built and handled while the crate is still in place, and only then is the
        // block set to air, so the handler sees the original state.
        BreakBlockEvent breakEvent = new BreakBlockEvent(level, singlePosition,
                level.getBlockState(singlePosition), player);
        interactions.onBreakBlock(breakEvent);
        level.setBlock(singlePosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        LootNodeSavedData.LootNodeState brokenSingle = storage.state(singleNode).orElseThrow();
        helper.assertTrue(brokenSingle.contents().isEmpty(),
                "the real break-event handler must tombstone the single node");
        // A tombstone of an opened node must carry a higher revision than the opened state it
        // replaces, not just empty contents.
        helper.assertTrue(brokenSingle.revision() > openedSingle.revision(),
                "breaking an opened node must persist a newer empty revision");
        // The session opened by the valid click must be closed by the break handler.
        helper.assertValueEqual(interactions.activeSessionCount(), 0,
                "breaking the indexed object must close its live session");
        helper.assertTrue(profiles.validates(level, vehicleNode),
                "vehicle profile must remain valid after the unrelated single-node break");

        LootNodeSavedData.LootNodeState openedVehicle = null;
        // Puts the player 2.5 blocks south of the secondary part, centred on its x.
        player.setPos(vehicleSecondary.getX() + 0.5, vehicleSecondary.getY(), vehicleSecondary.getZ() + 2.5);
        // The snapshot is taken before the stone is placed, so the place event carries the
        // original vehicle part as the replaced block, with the block below as the one placed
        // against.
        BlockSnapshot replacedVehiclePart = BlockSnapshot.create(level.dimension(), level, vehicleSecondary);
        level.setBlock(vehicleSecondary, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        BlockEvent.EntityPlaceEvent placeEvent = new BlockEvent.EntityPlaceEvent(
                replacedVehiclePart, level.getBlockState(vehicleSecondary.below()), player);
        interactions.onEntityPlace(placeEvent);
        LootNodeSavedData.LootNodeState replacedVehicle = storage.state(vehicleNode).orElseThrow();
        helper.assertTrue(replacedVehicle.contents().isEmpty(),
                "the real place-event handler must tombstone the unopened logical vehicle node");
        if (openedVehicle == null) {
            // The vehicle was never opened, so its first persisted state is the tombstone itself
            // and must be revision 1.
            helper.assertValueEqual(replacedVehicle.revision(), 1L,
                    "replacing an unopened vehicle part must create exactly one empty tombstone");
        } else {
            helper.assertTrue(replacedVehicle.revision() > openedVehicle.revision(),
                    "replacing an opened vehicle part must persist a newer empty tombstone");
        }
        helper.assertValueEqual(interactions.activeSessionCount(), 0,
                "replacing an unopened vehicle part must not create a live session");

        // The assertions read from the decoded copy rather than from storage, so they check what
        // the codec keeps.
        LootNodeSavedData restored = LootNodeSavedData.decodeForStorage(storage.encodeForStorage());
        helper.assertTrue(restored.state(singleNode).orElseThrow().contents().isEmpty(),
                "single-node break tombstone must survive the SavedData codec roundtrip");
        helper.assertTrue(restored.state(vehicleNode).orElseThrow().contents().isEmpty(),
                "vehicle-part replacement tombstone must survive the SavedData codec roundtrip");
    }

    /**
     * Tries up to 256 candidate nodes and returns the first whose generated loot holds at least
     * one stack whose registry id resolves to a registered item; otherwise it throws
     * IllegalStateException.
     */
    private static WorldLootNode findNonEmptyNode(ServerLevel level, UUID settlementUuid, UUID poiUuid,
                                                  String dimension, BlockPos anchorPosition, @Nullable BlockPos secondPosition,
                                                  WorldInteractionBox interactionBox, LootClass lootClass, String localPrefix,
                                                  LootGroupingRule groupingRule, int quarterTurns, int generationVersion,
                                                  LootDataSnapshot lootData, int missionReference, String runIdentity) {
        DeterministicLootGenerator generator = new DeterministicLootGenerator();
        for (int attempt = 0; attempt < 256; attempt++) {
            WorldPoint anchor = point(dimension, anchorPosition);
            List<WorldPoint> components = secondPosition == null ? List.of(anchor)
                    : List.of(anchor, point(dimension, secondPosition));
            // Candidates differ only in the attempt suffix of the stable key; the loot class is
            // mapped to the common model enum by name, and valueOf throws if that name has no
            // matching constant.
            WorldLootNode candidate = new WorldLootNode(poiUuid,
                    "loot/" + localPrefix + "/event_" + Math.abs(runIdentity.hashCode()) + "_" + attempt,
                    de.quavero.settlements.common.model.LootClass.valueOf(lootClass.name()),
                    "b7_settlements:loot_interaction_mutation_gametest",
                    anchor, components, quarterTurns, false, interactionBox, groupingRule, generationVersion,
                    LootNodeMode.FREE_LOOT);
            // The seed is derived from the level seed, the settlement UUID, the whole candidate
            // and the base context UUID, and then drives the generator for this candidate.
            long seed = LootNodeSessionService.deterministicSeed(level.getSeed(), settlementUuid, candidate,
                    LootNodeSavedData.BASE_CONTEXT_UUID);
            List<DeterministicLootGenerator.LootStack> generated = generator.generate(
                    lootData, lootClass, 1, seed, missionReference).stacks();
            // An empty result, or one whose registry ids all fail to resolve to items, moves on to
            // the next attempt.
            if (!generated.isEmpty() && generated.stream().anyMatch(stack ->
                    BuiltInRegistries.ITEM.getOptional(Identifier.parse(stack.registryId())).isPresent())) {
                return candidate;
            }
        }
        throw new IllegalStateException("could not select deterministic non-empty " + lootClass + " node");
    }

    /**
     * Sends a main-hand right-click straight to the handler and returns the event, so callers can
     * read isCanceled afterwards.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(LootNodeInteractionService interactions,
                                                                  ServerPlayer player, BlockPos position, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, position, hit);
        interactions.onRightClickBlock(event);
        return event;
    }

    /**
     * A rejected click must still be claimed, yet open nothing and persist nothing; the suffix on
     * each message shows which of the three checks failed.
     */
    private static void assertRejected(GameTestHelper helper, PlayerInteractEvent.RightClickBlock event,
                                       CapturingPlayer player, LootNodeSavedData storage, WorldLootNode node,
                                       String message) {
        helper.assertTrue(event.isCanceled(), message + " (indexed event not claimed)");
        // openedMenuCount is never reset, so this check holds only while no earlier click on the
        // same player has opened a menu.
        helper.assertValueEqual(player.openedMenuCount(), 0, message + " (menu opened)");
        helper.assertTrue(storage.state(node).isEmpty(), message + " (loot initialized)");
    }

    /**
     * Clips from the player's eyes to the block centre against outline shapes, ignoring fluids,
     * and asserts the hit lands on the expected block inside the box, so fixture hits are known to
     * be geometrically valid.
     */
    private static BlockHitResult raycast(GameTestHelper helper, ServerLevel level, ServerPlayer player,
                                          BlockPos expected, WorldInteractionBox box) {
        Vec3 aim = Vec3.atCenterOf(expected);
        BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), aim,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        helper.assertValueEqual(hit.getType(), HitResult.Type.BLOCK, "fixture raycast must hit a block");
        helper.assertValueEqual(hit.getBlockPos(), expected, "fixture raycast must hit the intended indexed block");
        helper.assertTrue(LootNodeInteractionService.inside(box, hit.getLocation()),
                "fixture raycast must land inside the authored interaction box");
        return hit;
    }

    private static void placeSouthOf(ServerPlayer player, BlockPos position) {
        // Centred on the block in x, feet at the block's y, and 3.2 blocks toward +z from its
        // north edge: a block at z=10 puts the player at z=13.2.
        player.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 3.2);
    }

    /**
     * Scales the block origin to sixteenths and adds list entries 0 to 5 to x, y, z, x, y, z in
     * that order: block x=5 with entry 0 equal to 2 gives 82.
     */
    private static WorldInteractionBox worldBox(BlockPos position, List<Integer> local) {
        if (local == null || local.size() != 6) {
            throw new IllegalStateException("reviewed single-block interaction box is missing");
        }
        // multiplyExact and addExact throw ArithmeticException on int overflow instead of
        // wrapping.
        int x = Math.multiplyExact(position.getX(), 16);
        int y = Math.multiplyExact(position.getY(), 16);
        int z = Math.multiplyExact(position.getZ(), 16);
        return new WorldInteractionBox(Math.addExact(x, local.get(0)), Math.addExact(y, local.get(1)),
                Math.addExact(z, local.get(2)), Math.addExact(x, local.get(3)), Math.addExact(y, local.get(4)),
                Math.addExact(z, local.get(5)));
    }

    private static PoiRecord poi(UUID settlementUuid, UUID poiUuid, String dimension, List<BlockPos> positions,
                                 List<WorldLootNode> nodes) {
        // Pads the bounds of the positions by 2 blocks horizontally, 1 below and 2 above:
        // positions that all sit at y=2 give minY 1 and maxY 4. An empty list makes orElseThrow
        // throw.
        int minX = positions.stream().mapToInt(Vec3i::getX).min().orElseThrow() - 2;
        int minY = positions.stream().mapToInt(Vec3i::getY).min().orElseThrow() - 1;
        int minZ = positions.stream().mapToInt(Vec3i::getZ).min().orElseThrow() - 2;
        int maxX = positions.stream().mapToInt(Vec3i::getX).max().orElseThrow() + 2;
        int maxY = positions.stream().mapToInt(Vec3i::getY).max().orElseThrow() + 2;
        int maxZ = positions.stream().mapToInt(Vec3i::getZ).max().orElseThrow() + 2;
        BlockBox bounds = new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
        // The same bounds box fills all three bounds fields, and the node list is the only
        // non-empty list passed in.
        return new PoiRecord(poiUuid, settlementUuid,
                "b7_settlements:loot_interaction_mutation_gametest", dimension, bounds, bounds, bounds,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), nodes,
                null, null, 0, false, 991L, 1, 6);
    }

    private static Block block(String registryId) {
        // Throws if the id is not registered, and Identifier.parse rejects malformed ids.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(registryId)).orElseThrow();
    }

    private static WorldPoint point(String dimension, BlockPos position) {
        return new WorldPoint(dimension, position.getX(), position.getY(), position.getZ());
    }

    private static UUID stableUuid(String kind, String identity) {
        // A name-based (MD5) UUID is used, so the same kind and identity always give the same
        // UUID. The NUL separators and the kind keep the settlement and POI UUIDs of one run
        // apart.
        return UUID.nameUUIDFromBytes(("dtc-loot-interaction-mutation\0" + kind + "\0" + identity)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A server player with a random profile UUID, whose openMenu is replaced by one that only
     * creates the menu, installs it and counts it.
     */
    private static final class CapturingPlayer extends ServerPlayer {
        private int nextContainerId = 1;
        private int openedMenus;

        private CapturingPlayer(ServerLevel level, String name) {
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        }

        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            if (provider == null) {
                return OptionalInt.empty();
            }
            // The id is incremented before the null check, so ids increase even for providers that
            // build no menu.
            AbstractContainerMenu menu = provider.createMenu(nextContainerId++, getInventory(), this);
            if (menu == null) {
                return OptionalInt.empty();
            }
            // Setting containerMenu leaves the player holding the menu just as a normal open
            // would, and only a non-null menu is counted.
            containerMenu = menu;
            openedMenus++;
            return OptionalInt.of(menu.containerId);
        }

        private int openedMenuCount() {
            return openedMenus;
        }
    }
}
