/*
 * Runs one in-world check of two-block vehicle loot grouping for a single fixture under one
 * rotation and mirror setting. It finds the fixture's vehicle group in a catalog snapshot and
 * places two identical vehicles side by side in the test level. It then checks block facing,
 * native collision, the transformed interaction box, and catalog validation of genuine, altered
 * and block-swapped nodes. After registering both nodes in one POI of the settlement index, it
 * resolves each half to its node and opens loot sessions through capturing fake players. Halves of
 * one car must share a container; neighbouring cars must not.
 */
package de.quavero.settlements.runtime.gametest;

import com.mojang.authlib.GameProfile;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootNodeSessionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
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
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Each instance covers one fixture with one quarter-turn count and mirror flag. Because run is
 * overridden, the function handed to the superclass is not what this test executes.
 */
final class VehicleGroupingGameTestInstance extends FunctionGameTestInstance {
    private final VehicleFixture fixture;
    /**
     * Used as an index into Geometry.QuarterRotation.values() and embedded in every node stable
     * key, so it must lie within that enum's range.
     */
    private final int quarterTurns;
    private final boolean mirrored;

    VehicleGroupingGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> environment,
            VehicleFixture fixture,
            int quarterTurns,
            boolean mirrored) {
        // ALWAYS_PASS only satisfies the superclass constructor; the real checks live in execute.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
        this.fixture = fixture;
        this.quarterTurns = quarterTurns;
        this.mirrored = mirrored;
    }

    @Override
    public void run(GameTestHelper helper) {
        // Catching Throwable turns helper assertion failures and plain exceptions, such as a
        // missing group or block, into one fail message carrying fixture, rotation and mirror;
        // succeed is reached only when execute returns normally.
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable throwable) {
            helper.fail("vehicle grouping matrix failed for " + fixture.groupId()
                    + "/rotation=" + quarterTurns + "/mirror=" + mirrored + ": " + throwable);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LootObjectProfileCatalog.Snapshot catalog =
                LootObjectProfileCatalog.get().snapshot();
        // orElseThrow aborts the test when the catalog has no group whose ID equals the fixture's
        // group ID.
        LootObjectProfileCatalog.VehicleGroup group = catalog.vehicleGroups().stream()
                .filter(candidate -> candidate.groupId().equals(fixture.groupId()))
                .findFirst()
                .orElseThrow();

        helper.assertValueEqual(group.primaryRegistryId(), fixture.primaryRegistryId(), "verified primary mapping ID");
        helper.assertValueEqual(group.secondaryRegistryId(), fixture.secondaryRegistryId(), "verified secondary mapping ID");
        // The later positions come from group.distanceBlocks(), so this pins the spacing the
        // layout below relies on to exactly 3 blocks.
        helper.assertValueEqual(group.distanceBlocks(), 3, "verified component distance");
        helper.assertTrue(group.requireOppositeFacing(), "verified opposite-facing contract");

        Block primaryBlock = block(fixture.primaryRegistryId());
        Block secondaryBlock = block(fixture.secondaryRegistryId());
        // setValue on HORIZONTAL_FACING further down would throw for a block lacking the property,
        // so both blocks are checked for it first.
        helper.assertTrue(
                primaryBlock.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
                "audited primary vehicle component must expose horizontal_facing");
        helper.assertTrue(
                secondaryBlock.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
                "audited secondary vehicle component must expose horizontal_facing");

        // Builds the placement under test from the rotation index and mirror flag; the same
        // transform drives both the facing and the interaction-box mapping.
        AssetTransform placement = new AssetTransform(
                Geometry.QuarterRotation.values()[quarterTurns],
                mirrored);
        // The source model's primary half faces EAST; transforming that through the placement
        // gives the final world facing. The secondary half always faces the opposite way, as the
        // catalog's opposite-facing contract requires.
        Direction primaryFacing = direction(CoordinateTransform.transform(Geometry.Facing.EAST, placement));
        Direction secondaryFacing = primaryFacing.getOpposite();
        BlockState primaryState = primaryBlock.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, primaryFacing);
        BlockState secondaryState = secondaryBlock.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, secondaryFacing);

        // With primaryFacing EAST, the first secondary sits 3 blocks west of the first primary.
        // Clockwise of EAST is SOUTH, so the second car's primary is 10 blocks south and its
        // secondary is again 3 blocks west of that.
        BlockPos firstPrimary = helper.absolutePos(new BlockPos(24, 2, 24));
        BlockPos firstSecondary = firstPrimary.relative(primaryFacing.getOpposite(), group.distanceBlocks());
        Direction neighbourOffset = primaryFacing.getClockWise();
        BlockPos secondPrimary = firstPrimary.relative(neighbourOffset, 10);
        BlockPos secondSecondary = secondPrimary.relative(primaryFacing.getOpposite(), group.distanceBlocks());

        // Flag 3 both updates neighbours and sends the change to clients.
        setVehicle(level, firstPrimary, firstSecondary, primaryState, secondaryState);
        setVehicle(level, secondPrimary, secondSecondary, primaryState, secondaryState);
        assertNativeCollision(helper, level, firstPrimary, firstSecondary);
        assertNativeCollision(helper, level, secondPrimary, secondSecondary);

        // The source box is taken for EAST, matching the EAST source facing used above. Pushing it
        // through the production POI transform must give the same box the catalog builds directly
        // for the final facing.
        LootInteractionBox sourceBox = group.interactionBox(Direction.EAST);
        WorldInteractionBox transformedBox = PoiMetadataBuilder.transformInteractionBox(
                common(firstPrimary),
                sourceBox,
                placement);
        WorldInteractionBox expectedBox = group.worldInteractionBox(
                firstPrimary,
                primaryFacing);
        helper.assertValueEqual(
                transformedBox,
                expectedBox,
                "production transform must equal the reviewed final-facing mapping box");

        WorldInteractionBox secondBox = group.worldInteractionBox(secondPrimary, primaryFacing);
        helper.assertTrue(
                LootNodeInteractionService.inside(expectedBox, Vec3.atCenterOf(firstPrimary)),
                "reviewed interaction box must cover the visible primary component");
        helper.assertTrue(
                LootNodeInteractionService.inside(expectedBox, Vec3.atCenterOf(firstSecondary)),
                "reviewed interaction box must cover the visible secondary component");
        // The probe lies one sixteenth below minX and is centred in Y and Z, since (min+max)/32 is
        // the midpoint in blocks. For example, minX 384 gives x = 383/16 = 23.9375, just outside
        // the box.
        helper.assertTrue(
                !LootNodeInteractionService.inside(
                        expectedBox,
                        new Vec3(
                                (expectedBox.minXSixteenths() - 1) / 16.0,
                                (expectedBox.minYSixteenths() + expectedBox.maxYSixteenths()) / 32.0,
                                (expectedBox.minZSixteenths() + expectedBox.maxZSixteenths()) / 32.0)),
                "point beyond the reviewed vehicle box must not interact");
        // Only the two visible components of the first car may occupy the box; every other cell
        // must be air without collision.
        assertNoInvisibleOuterWall(helper, level, expectedBox, Set.of(firstPrimary, firstSecondary));

        String dimension = level.dimension().identifier().toString();
        // nanoTime makes the run ID unique per run, so each run gets fresh settlement and POI
        // UUIDs and earlier registrations are not hit. stableUuid is deterministic for the same
        // string.
        String worldRunId = dimension + ":" + firstPrimary + ":" + fixture.groupId()
                + ":" + quarterTurns + ":" + mirrored + ":" + System.nanoTime();
        UUID settlementUuid = stableUuid("settlement", worldRunId);
        UUID poiUuid = stableUuid("poi", worldRunId);
        // Both nodes share one POI UUID and differ by key suffix and positions, so identity must
        // come from the components rather than the POI.
        WorldLootNode first = node(
                poiUuid,
                "first",
                dimension,
                firstPrimary,
                firstSecondary,
                primaryFacing,
                mirrored,
                expectedBox,
                catalog.lootGenerationVersion());
        WorldLootNode second = node(
                poiUuid,
                "neighbour",
                dimension,
                secondPrimary,
                secondSecondary,
                primaryFacing,
                mirrored,
                secondBox,
                catalog.lootGenerationVersion());

        helper.assertTrue(
                catalog.validates(level, first),
                "exact audited pair and reviewed transformed hitbox must validate");
        helper.assertTrue(
                catalog.validates(level, second),
                "adjacent exact audited car must validate independently");
        // Widens the box by one full block (16 sixteenths) on both X and Z sides and leaves Y
        // unchanged.
        WorldInteractionBox oversized = new WorldInteractionBox(
                expectedBox.minXSixteenths() - 16,
                expectedBox.minYSixteenths(),
                expectedBox.minZSixteenths() - 16,
                expectedBox.maxXSixteenths() + 16,
                expectedBox.maxYSixteenths(),
                expectedBox.maxZSixteenths() + 16);
        helper.assertTrue(
                !catalog.validates(level, copy(first, "wrong_hitbox", first.componentPositions(), first.quarterTurnsClockwise(), oversized)),
                "oversized unreviewed outer-wall hitbox must fail closed");
        // floorMod keeps the shifted rotation within 0..3; for example 3 + 1 wraps to 0.
        helper.assertTrue(
                !catalog.validates(level, copy(first, "wrong_rotation", first.componentPositions(), Math.floorMod(first.quarterTurnsClockwise() + 1, 4), expectedBox)),
                "metadata rotation inconsistent with the visible model must fail closed");
        // Pairs the first car's primary with the neighbour's secondary, which are of the right
        // models but are not one car.
        WorldLootNode mixed = copy(first, "cross_grouped", List.of(point(dimension, firstPrimary), point(dimension, secondSecondary)), first.quarterTurnsClockwise(), expectedBox);
        helper.assertTrue(!catalog.validates(level, mixed), "nearby same-model cars must never cross-group their components");

        // These steps overwrite the same cell in turn and end by restoring the exact secondary
        // state. The index registration and sessions below use node first and need the restored
        // pair.
        level.setBlock(firstSecondary, secondaryState.setValue(BlockStateProperties.HORIZONTAL_FACING, primaryFacing), 3);
        helper.assertTrue(!catalog.validates(level, first), "same-facing vehicle halves must not group");
        level.setBlock(firstSecondary, Blocks.AIR.defaultBlockState(), 3);
        helper.assertTrue(!catalog.validates(level, first), "a single or missing vehicle half must not group");
        level.setBlock(firstSecondary, Blocks.STONE.defaultBlockState(), 3);
        helper.assertTrue(!catalog.validates(level, first), "an unrelated nearby block must not substitute for the exact audited half");
        level.setBlock(firstSecondary, secondaryState, 3);
        helper.assertTrue(catalog.validates(level, first), "restoring the exact pair must restore the logical vehicle node");

        // The POI holds both nodes and is bounded around all four component positions.
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        index.registerPoi(poi(
                settlementUuid,
                poiUuid,
                dimension,
                List.of(firstPrimary, firstSecondary, secondPrimary, secondSecondary),
                List.of(first, second)));

        // Each half is looked up by its own block position; orElseThrow fails the test when the
        // index has no node there.
        LootNodeLookup firstPlayer = index.lootNodeAt(dimension, firstPrimary).orElseThrow();
        LootNodeLookup firstPartner = index.lootNodeAt(dimension, firstSecondary).orElseThrow();
        LootNodeLookup secondPlayer = index.lootNodeAt(dimension, secondPrimary).orElseThrow();
        helper.assertValueEqual(
                firstPlayer.node().stableKey(),
                firstPartner.node().stableKey(),
                "both visible halves must resolve to one stable node");
        helper.assertValueEqual(
                firstPlayer.node().nodeUuid(),
                firstPartner.node().nodeUuid(),
                "both visible halves must resolve to one node UUID");
        helper.assertTrue(
                !firstPlayer.node().stableKey().equals(secondPlayer.node().stableKey()),
                "adjacent vehicle must retain a separate node identity");

        // A fresh service instance, so activeSessionCount only reflects the sessions opened below.
        LootNodeSessionService sessions = new LootNodeSessionService();
        CapturingMatrixPlayer firstViewer = player(level, "vehicle-primary");
        CapturingMatrixPlayer partnerViewer = player(level, "vehicle-secondary");
        CapturingMatrixPlayer neighbourViewer = player(level, "vehicle-neighbour");
        // Each viewer stands at the horizontal centre of the block whose node it opens.
        place(firstViewer, firstPrimary);
        place(partnerViewer, firstSecondary);
        place(neighbourViewer, secondPrimary);

        helper.assertValueEqual(
                sessions.open(firstViewer, firstPlayer, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED,
                "primary-half session open");
        helper.assertValueEqual(
                sessions.open(partnerViewer, firstPartner, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED,
                "secondary-half session open");
        // Two opens from the two halves of one car must collapse into a single session.
        helper.assertValueEqual(sessions.activeSessionCount(), 1, "both visible halves must share exactly one live session");
        // Reference comparison of slot 0's container checks that both menus share the same backing
        // Container object, not just equal contents. It depends on CapturingMatrixPlayer storing
        // each created menu in containerMenu.
        helper.assertTrue(
                firstViewer.containerMenu.getSlot(0).container == partnerViewer.containerMenu.getSlot(0).container,
                "both halves must expose the same shared backing container");

        helper.assertValueEqual(
                sessions.open(neighbourViewer, secondPlayer, 1, 10),
                LootNodeSessionService.OpenStatus.OPENED,
                "adjacent vehicle session open");
        helper.assertValueEqual(sessions.activeSessionCount(), 2, "adjacent cars must maintain two independent sessions");
        helper.assertTrue(
                firstViewer.containerMenu.getSlot(0).container != neighbourViewer.containerMenu.getSlot(0).container,
                "adjacent cars must never share a loot container");
        // Sessions are counted only after all three viewers have closed, so every live session
        // must end through the players' close path.
        firstViewer.doCloseContainer();
        partnerViewer.doCloseContainer();
        neighbourViewer.doCloseContainer();
        helper.assertValueEqual(sessions.activeSessionCount(), 0, "vehicle matrix test must release all transient sessions");
    }

    /**
     * Builds a node whose stable key reads, for example, loot/<group>/matrix_1_false_first. The
     * anchor is also the first component, followed by the secondary. The rotation is derived from
     * the final primary facing, so SOUTH gives 2.
     */
    private WorldLootNode node(
            UUID poiUuid,
            String key,
            String dimension,
            BlockPos primary,
            BlockPos secondary,
            Direction primaryFacing,
            boolean mirror,
            WorldInteractionBox box,
            int generation) {
        WorldPoint anchor = point(dimension, primary);
        return new WorldLootNode(
                poiUuid,
                "loot/" + fixture.groupId() + "/matrix_" + quarterTurns + "_" + mirror + "_" + key,
                LootClass.VEHICLE,
                "b7_settlements:vehicle_grouping_gametest",
                anchor,
                List.of(anchor, point(dimension, secondary)),
                facingQuarterTurns(primaryFacing),
                mirror,
                box,
                LootGroupingRule.VEHICLE_COMPONENTS,
                generation,
                LootNodeMode.FREE_LOOT);
    }

    /**
     * Keeps the source node's POI, class, asset, anchor, mirror, grouping rule, generation and
     * mode. Only the key suffix, components, rotation and box are replaced, so each validation
     * failure traces back to the one altered field.
     */
    private WorldLootNode copy(
            WorldLootNode source,
            String key,
            List<WorldPoint> components,
            int rotation,
            WorldInteractionBox box) {
        return new WorldLootNode(
                source.poiUuid(),
                "loot/" + fixture.groupId() + "/matrix_" + quarterTurns + "_" + mirrored + "_" + key,
                source.lootClass(),
                source.assetId(),
                source.anchor(),
                components,
                rotation,
                source.mirror(),
                box,
                source.groupingRule(),
                source.generationVersion(),
                source.mode());
    }

    /**
     * Pads the box around all positions by 2 blocks horizontally, 1 below and 2 above. For
     * example, x values from 24 to 34 become 22..36. The same box is passed for all three bounds
     * arguments, and an empty position list throws through orElseThrow.
     */
    private static PoiRecord poi(
            UUID settlementUuid,
            UUID poiUuid,
            String dimension,
            List<BlockPos> positions,
            List<WorldLootNode> nodes) {
        int minX = positions.stream().mapToInt(pos -> pos.getX()).min().orElseThrow() - 2;
        int minY = positions.stream().mapToInt(pos -> pos.getY()).min().orElseThrow() - 1;
        int minZ = positions.stream().mapToInt(pos -> pos.getZ()).min().orElseThrow() - 2;
        int maxX = positions.stream().mapToInt(pos -> pos.getX()).max().orElseThrow() + 2;
        int maxY = positions.stream().mapToInt(pos -> pos.getY()).max().orElseThrow() + 2;
        int maxZ = positions.stream().mapToInt(pos -> pos.getZ()).max().orElseThrow() + 2;
        BlockBox bounds = new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
        return new PoiRecord(
                poiUuid,
                settlementUuid,
                "b7_settlements:vehicle_grouping_gametest",
                dimension,
                bounds,
                bounds,
                bounds,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                nodes,
                null,
                null,
                0,
                false,
                991L,
                1,
                6);
    }

    private static void setVehicle(
            ServerLevel level,
            BlockPos primary,
            BlockPos secondary,
            BlockState primaryState,
            BlockState secondaryState) {
        level.setBlock(primary, primaryState, 3);
        level.setBlock(secondary, secondaryState, 3);
    }

    /**
     * A non-empty collision shape at each half shows the placed vehicle blocks keep their own
     * model collision.
     */
    private static void assertNativeCollision(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos primary,
            BlockPos secondary) {
        helper.assertTrue(
                !level.getBlockState(primary).getCollisionShape(level, primary).isEmpty(),
                "audited primary vehicle body must retain native model collision");
        helper.assertTrue(
                !level.getBlockState(secondary).getCollisionShape(level, secondary).isEmpty(),
                "audited secondary vehicle body must retain native model collision");
    }

    /**
     * Walks every block cell the interaction box touches and requires anything other than the
     * listed visible components to be air without a collision shape.
     */
    private static void assertNoInvisibleOuterWall(
            GameTestHelper helper,
            ServerLevel level,
            WorldInteractionBox box,
            Set<BlockPos> visibleComponents) {
        // floorDiv rounds toward negative infinity, so a negative coordinate such as -1 sixteenths
        // maps to block -1 rather than 0.
        int minX = Math.floorDiv(box.minXSixteenths(), 16);
        int minY = Math.floorDiv(box.minYSixteenths(), 16);
        int minZ = Math.floorDiv(box.minZSixteenths(), 16);
        // The max edges are exclusive, hence the minus one: maxX 400 sixteenths gives block 24,
        // while 400/16 would wrongly add block 25.
        int maxX = Math.floorDiv(box.maxXSixteenths() - 1, 16);
        int maxY = Math.floorDiv(box.maxYSixteenths() - 1, 16);
        int maxZ = Math.floorDiv(box.maxZSixteenths() - 1, 16);
        int nonAir = 0;
        for (BlockPos next : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            // betweenClosed yields one reused mutable position, so an immutable copy is needed for
            // the Set lookup and the failure messages.
            BlockPos pos = next.immutable();
            if (!level.getBlockState(pos).isAir()) {
                // Non-air cells are counted before the component skip, so the final equality also
                // requires each visible component to be present inside the box.
                nonAir++;
            }
            if (visibleComponents.contains(pos)) {
                continue;
            }
            helper.assertTrue(
                    level.getBlockState(pos).isAir(),
                    "reviewed interaction volume must not materialize an invisible wall at " + pos);
            helper.assertTrue(
                    level.getBlockState(pos).getCollisionShape(level, pos).isEmpty(),
                    "empty outer vehicle volume must not collide at " + pos);
        }
        helper.assertValueEqual(
                nonAir,
                visibleComponents.size(),
                "only the two visible mapped vehicle components may occupy the interaction volume");
    }

    /**
     * Identifier.parse rejects malformed IDs, and orElseThrow fails when the ID is not registered
     * as a block.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).orElseThrow();
    }

    /**
     * Converts a game block position into the geometry model's position type expected by
     * PoiMetadataBuilder.
     */
    private static Geometry.BlockPosition common(BlockPos position) {
        return new Geometry.BlockPosition(position.getX(), position.getY(), position.getZ());
    }

    private static WorldPoint point(String dimension, BlockPos position) {
        return new WorldPoint(dimension, position.getX(), position.getY(), position.getZ());
    }

    /**
     * Only horizontal facings map to a game Direction; any other facing throws.
     */
    private static Direction direction(Geometry.Facing facing) {
        return switch (facing) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            default -> throw new IllegalArgumentException("vehicle facing must be horizontal");
        };
    }

    /**
     * Counts clockwise quarter turns from NORTH, so EAST is 1 and WEST is 3; this matches the
     * node's quarterTurnsClockwise field.
     */
    private static int facingQuarterTurns(Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> throw new IllegalArgumentException("vehicle facing must be horizontal");
        };
    }

    /**
     * nameUUIDFromBytes yields a name-based MD5 UUID. The NUL separators keep kind and value from
     * running together, so different splits of the same characters give different UUIDs.
     */
    private static UUID stableUuid(String kind, String value) {
        return UUID.nameUUIDFromBytes(("dtc-vehicle-matrix\0" + kind + "\0" + value)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static CapturingMatrixPlayer player(ServerLevel level, String name) {
        return new CapturingMatrixPlayer(level, name);
    }

    private static void place(ServerPlayer player, BlockPos position) {
        player.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
    }

    /**
     * A server player with a random-UUID profile whose openMenu skips the superclass. Only menu
     * creation and the containerMenu assignment happen, which lets the test read the opened
     * container directly.
     */
    private static final class CapturingMatrixPlayer extends ServerPlayer {
        /**
         * Container IDs start at 1 and rise with each successful or failed menu creation on this
         * player.
         */
        private int nextContainerId = 1;

        private CapturingMatrixPlayer(ServerLevel level, String name) {
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        }

        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            if (provider == null) {
                return OptionalInt.empty();
            }
            // The post-increment gives the first menu ID 1. The counter advances even when the
            // provider returns no menu.
            AbstractContainerMenu menu = provider.createMenu(nextContainerId++, getInventory(), this);
            if (menu == null) {
                return OptionalInt.empty();
            }
            containerMenu = menu;
            return OptionalInt.of(menu.containerId);
        }
    }

    /**
     * Names the catalog group to look up and the two block registry IDs that group must map to.
     */
    record VehicleFixture(String groupId, String primaryRegistryId, String secondaryRegistryId) {}
}
