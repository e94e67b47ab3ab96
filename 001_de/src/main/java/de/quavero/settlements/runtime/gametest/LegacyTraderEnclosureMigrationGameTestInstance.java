/*
 * Runs one server GameTest per quarter rotation against the legacy trader enclosure migration for
 * part 1 of the haendler1 building. The test builds the placement, POI and settlement records that
 * worldgen would build and stores the settlement in the saved index. It then overwrites every
 * enclosure block with a legacy layout: one sandstone block and sand on the origin layer, and air
 * above it. It plants one rotation-specific block in a single chunk, expects that slice to stop as
 * a conflict with no partial writes, removes the block, and expects the whole enclosure to match
 * the rotated template. A final re-registration and tick must leave the completed migration record
 * unchanged.
 */
package de.quavero.settlements.runtime.gametest;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TraderLifecycleService;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationDescriptor;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationState;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationStatus;
import de.quavero.settlements.runtime.worldgen.migration.LegacyTraderEnclosureContract;
import de.quavero.settlements.runtime.worldgen.migration.LegacyTraderEnclosureMigrationService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * run is overridden without calling the superclass, so the ALWAYS_PASS function handed to super is
 * not what decides the result; execute does.
 */
final class LegacyTraderEnclosureMigrationGameTestInstance extends FunctionGameTestInstance {
    /**
     * Selects the template rotation, the seed offset, the settlement UUID, the asset origin inside
     * the test area and the block used as the simulated player edit.
     */
    private final QuarterRotation rotation;

    LegacyTraderEnclosureMigrationGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> testData, QuarterRotation rotation) {
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
        this.rotation = rotation;
    }

    /**
     * Assertion failures thrown by the helper are also Throwables, so they land in the catch and
     * are re-reported through fail with the rotation in the message; succeed is reached only when
     * execute returns normally.
     */
    @Override
    public void run(GameTestHelper helper) {
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable failure) {
            helper.fail("legacy enclosure " + rotation + " failed: " + failure);
        }
    }

    /**
     * Order matters: the records are stored and the legacy blocks written before the service
     * registers the city, and the conflict is undone before the second tick, so each migration
     * status is checked at the step that produces it.
     */
    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        String dimension = level.dimension().identifier().toString();
        RuntimeAssetCatalog.Snapshot catalog = RuntimeAssetCatalog.get().snapshot();
        BuildingDefinition definition = catalog.buildingDefinitions().get("b7_settlements:haendler1");
        helper.assertTrue(definition != null, "production haendler1 definition must be loaded");
        StructurePart part = definition.structureParts().stream()
                .filter(candidate -> candidate.index() == 1)
                .findFirst().orElseThrow();
        // Adds the rotation's quarter-turn count to a fixed base, so each rotation gets its own
        // seed; a rotation with one clockwise quarter turn gets 1906905089.
        long seed = 1906905088L + rotation.quarterTurnsClockwise();
        // A name-based UUID from the rotation name gives each rotation a distinct settlement UUID
        // that is the same on every run.
        UUID settlementUuid = UUID.nameUUIDFromBytes(
                ("dtc-enclosure-" + rotation).getBytes(StandardCharsets.UTF_8));
        // Offsets of 43 on x, z or both move the asset origin to a different corner of the test
        // area for each rotation.
        BlockPos relativeRoot = relativeAssetOrigin(rotation);
        BlockPos structureOrigin = helper.absolutePos(relativeRoot);
        BlockPosition origin = new BlockPosition(
                structureOrigin.getX(), structureOrigin.getY(), structureOrigin.getZ());
        AssetTransform transform = new AssetTransform(rotation, false);
        // Rotates the part's minimum corner around the definition origin and shifts it to the
        // world origin; this becomes the template placement origin, while origin itself stays the
        // unrotated asset anchor.
        BlockPosition transformedOrigin = CoordinateTransform.transformAround(
                part.bounds().min(), definition.origin(), origin, transform);
        Geometry.Bounds transformedBounds = CoordinateTransform.transformAround(
                part.bounds(), definition.origin(), origin, transform);
        // The box uses the rotated bounds, so min and max already follow the chosen rotation; the
        // same seed reappears in expectedStates so the template is resolved with identical
        // randomness.
        StructurePlacement placement = new StructurePlacement(
                StructurePlacement.Kind.BUILDING,
                "b7_settlements:haendler1",
                Identifier.parse("b7_settlements:building/haendler1/part_1"),
                new BlockPos(
                        transformedOrigin.x(), transformedOrigin.y(), transformedOrigin.z()),
                new BlockBox(
                        transformedBounds.min().x(),
                        transformedBounds.min().y(),
                        transformedBounds.min().z(),
                        transformedBounds.max().x(),
                        transformedBounds.max().y(),
                        transformedBounds.max().z()),
                minecraftRotation(rotation),
                Mirror.NONE,
                seed);
        // Built from the same definition, origin, transform and seed as the placement, so the
        // POI's property bounds line up with the placed part.
        PoiRecord poi = new PoiMetadataBuilder().build(
                settlementUuid,
                "migration-" + rotation.name().toLowerCase(),
                dimension,
                definition,
                origin,
                transform,
                seed);
        // A one-POI town whose property bounds are the POI's bounds, with that POI's UUID given
        // both in the list and as the final argument.
        SettlementRecord settlement = new SettlementRecord(
                settlementUuid,
                SettlementSize.TOWN,
                dimension,
                poi.propertyBounds(),
                seed,
                List.of(poi.poiUuid()),
                poi.poiUuid());
        // Packages the single placement, POI and settlement as a build result, the input shape
        // both descriptor and registerStartCity take.
        SettlementStructureBuilder.BuildResult built = new SettlementStructureBuilder.BuildResult(
                List.of(placement), List.of(poi), settlement);
        SettlementIndexSavedData legacyData = SettlementIndexSavedData.get(level.getServer());
        // Seeds the saved settlement index with this settlement; the same saved data object is
        // later queried for the migration state.
        legacyData.restoreGeneratedCityMetadata(
                settlement, List.of(poi), 59);
        // The descriptor supplies the packed chunk keys of every expected slice and the key under
        // which migration state is stored.
        LegacyPartMigrationDescriptor descriptor =
                LegacyTraderEnclosureMigrationService.descriptor(
                        built, catalog, dimension);
        // getChunkNow returns null for a chunk that is not loaded, so this only checks chunks the
        // test area already holds and never forces a load.
        for (long chunkKey : descriptor.expectedChunkSlices()) {
            helper.assertTrue(level.getChunkSource().getChunkNow(
                            LegacyTraderEnclosureContract.unpackChunkX(chunkKey),
                            LegacyTraderEnclosureContract.unpackChunkZ(chunkKey)) != null,
                    "GameTest must naturally hold every exact target chunk before migration");
        }
        // Grass, ironnetting and door blocks of the rotated template, 172 + 316 + 20 = 508
        // entries, as counted again after migration.
        List<StructureTemplate.StructureBlockInfo> perimeter =
                expectedStates(level, placement);
        helper.assertValueEqual(perimeter.size(), 508,
                "resolved transformed enclosure state count");
        // Counts origin-layer blocks only; because of the nested conditional the increment runs
        // only when the y test is true.
        int planks = 0;
        for (StructureTemplate.StructureBlockInfo block : perimeter) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    block.pos().getX() >> 4, block.pos().getZ() >> 4);
            helper.assertTrue(chunk != null, "target chunk must stay loaded");
            // The first origin-layer block in sorted order gets sandstone and later origin-layer
            // blocks get sand; every block above the origin layer becomes air.
            BlockState legacy = block.pos().getY() == placement.origin().getY()
                    ? (planks++ == 0
                    ? Blocks.SANDSTONE.defaultBlockState()
                    : Blocks.SAND.defaultBlockState())
                    : Blocks.AIR.defaultBlockState();
            // Written through the chunk rather than the level, so only the block state is placed.
            chunk.setBlockState(block.pos(), legacy, 816);
        }
        // For NORTH and EAST the conflict target comes from the origin layer, for SOUTH and WEST
        // from the layer above.
        boolean planksAreInOwningSlice = rotation == QuarterRotation.NORTH
                || rotation == QuarterRotation.EAST;
        int plankTargetY = placement.origin().getY()
                + (planksAreInOwningSlice ? 0 : 1);
        // Uses the same sorted list and the first match at the target y; on the origin layer that
        // is the very block that received sandstone.
        StructureTemplate.StructureBlockInfo conflictTarget = perimeter.stream()
                .filter(block -> block.pos().getY() == plankTargetY)
                .findFirst().orElseThrow();
        // Each choice differs from the legacy state at its target: red sand or stone replaces the
        // sandstone for NORTH and EAST, and sandstone replaces air for SOUTH and WEST.
        BlockState playerChange = switch (rotation) {
            case NORTH -> Blocks.RED_SAND.defaultBlockState();
            case EAST -> Blocks.STONE.defaultBlockState();
            case SOUTH -> Blocks.SANDSTONE.defaultBlockState();
            case WEST -> Blocks.DIAMOND_BLOCK.defaultBlockState();
        };
        // The earlier loop asserted that every perimeter chunk is loaded, and the target is a
        // perimeter block, so this lookup finds a loaded chunk.
        LevelChunk conflictChunk = level.getChunkSource().getChunkNow(
                conflictTarget.pos().getX() >> 4, conflictTarget.pos().getZ() >> 4);
        conflictChunk.setBlockState(conflictTarget.pos(), playerChange, 816);
        // Any other perimeter block in the conflict chunk; its pre-migration state is recorded to
        // show the slice was left untouched.
        StructureTemplate.StructureBlockInfo preserved = perimeter.stream()
                .filter(block -> !block.pos().equals(conflictTarget.pos()))
                .filter(block -> ChunkPos.containing(block.pos())
                        .equals(ChunkPos.containing(conflictTarget.pos())))
                .findFirst().orElseThrow();
        BlockState preservedBefore = level.getBlockState(preserved.pos());
        LegacyTraderEnclosureMigrationService migration =
                new LegacyTraderEnclosureMigrationService();
        // With the legacy data stored and the final argument false, registration is expected to
        // enroll the city as pending rather than migrate it at once.
        helper.assertValueEqual(
                migration.registerStartCity(level, built, catalog, false),
                LegacyTraderEnclosureMigrationService.RegistrationResult.PENDING,
                "legacy migration enrollment");
        // The first tick must see the player block and record the conflict.
        migration.onServerTick(level.getServer());
        LegacyPartMigrationState conflictState =
                legacyData.legacyPartMigration(descriptor.key()).orElseThrow();
        helper.assertValueEqual(conflictState.status(),
                LegacyPartMigrationStatus.PENDING_CONFLICT,
                "one player block must stop its entire exact slice");
        helper.assertValueEqual(level.getBlockState(conflictTarget.pos()), playerChange,
                "conflicting player block must be preserved");
        helper.assertValueEqual(level.getBlockState(preserved.pos()), preservedBefore,
                "a conflicted slice must not be partially written");
        // Even while the conflict holds, reconciling the trader must not report that it is still
        // waiting for materialization.
        helper.assertTrue(new TraderLifecycleService()
                        .reconcileNow(level, settlementUuid)
                        != TraderLifecycleService.ReconcileResult
                        .WAITING_FOR_MATERIALIZATION,
                "a preserved perimeter edit must not permanently gate the trader core");
        // Restore the legacy state so the conflicted slice can migrate.
        conflictChunk.setBlockState(
                conflictTarget.pos(),
                planksAreInOwningSlice
                        ? Blocks.SAND.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(),
                816);
        // Reports the conflict chunk as loaded before ticking again, the path by which the test
        // expects the conflicted slice to be retried.
        migration.onChunkLoad(level, ChunkPos.containing(conflictTarget.pos()));
        migration.onServerTick(level.getServer());
        LegacyPartMigrationState migrated =
                legacyData.legacyPartMigration(descriptor.key()).orElseThrow();
        // MIGRATED is required together with completed slices equal to expected slices, so a
        // partial completion fails here.
        helper.assertValueEqual(migrated.status(), LegacyPartMigrationStatus.MIGRATED,
                "all exact slices must complete after the conflict is removed");
        helper.assertValueEqual(migrated.completedChunkSlices(),
                migrated.expectedChunkSlices(),
                "migration receipt must cover every exact slice");
        // Compares every perimeter position with its rotated template state; 508 matches means no
        // block kept its legacy or player value.
        helper.assertValueEqual(
                perimeter.stream()
                        .filter(block -> level.getBlockState(block.pos()).equals(block.state()))
                        .count(),
                508L, "all runtime-rotated block states must match the template exactly");
        // Counted from the template list itself; these three totals also confirm that the 508
        // entries came from the three filters.
        helper.assertValueEqual(
                perimeter.stream().filter(block -> block.state().is(Blocks.GRASS_BLOCK)).count(),
                172L, "grass count");
        Block ironnetting = requiredBlock("doomsday_decoration:ironnetting");
        Block door = requiredBlock("doomsday_decoration:door_2");
        helper.assertValueEqual(
                perimeter.stream().filter(block -> block.state().is(ironnetting)).count(),
                316L, "ironnetting count");
        helper.assertValueEqual(
                perimeter.stream().filter(block -> block.state().is(door)).count(),
                20L, "door count");
        // A second registration of the same build must recognize the stored completion instead of
        // enrolling again.
        helper.assertValueEqual(
                migration.registerStartCity(level, built, catalog, false),
                LegacyTraderEnclosureMigrationService.RegistrationResult.ALREADY_MIGRATED,
                "completed migration replay");
        // Replays the chunk-load and tick steps; the record comparison below requires the stored
        // migration state to be equal to the one read after completion.
        migration.onChunkLoad(level, ChunkPos.containing(conflictTarget.pos()));
        migration.onServerTick(level.getServer());
        helper.assertValueEqual(
                legacyData.legacyPartMigration(descriptor.key()).orElseThrow(),
                migrated,
                "completed receipt must remain unchanged on replay");
        // Signals level unload to the service once every assertion has passed.
        migration.onLevelUnload(level);
    }

    /**
     * Resolves the enclosure blocks with the same rotation, no mirror and the placement seed, so
     * positions and states match what the placement would produce. Results from the three filters
     * are merged and sorted by packed position so the order, and with it the first origin-layer
     * block, is the same on every call; the copy returned is immutable.
     */
    private static List<StructureTemplate.StructureBlockInfo> expectedStates(
            ServerLevel level, StructurePlacement placement) {
        StructureTemplate template = StructureTemplateCache.get().find(
                level.getStructureTemplateManager(), placement.templateId()).orElseThrow();
        Block ironnetting = requiredBlock("doomsday_decoration:ironnetting");
        Block door = requiredBlock("doomsday_decoration:door_2");
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(placement.rotation())
                .setMirror(Mirror.NONE)
                .setRandom(RandomSource.create(placement.placementSeed()));
        ArrayList<StructureTemplate.StructureBlockInfo> perimeter = new ArrayList<>();
        perimeter.addAll(template.filterBlocks(
                placement.origin(), settings, Blocks.GRASS_BLOCK, true));
        perimeter.addAll(template.filterBlocks(
                placement.origin(), settings, ironnetting, true));
        perimeter.addAll(template.filterBlocks(
                placement.origin(), settings, door, true));
        perimeter.sort(Comparator.comparingLong(block -> block.pos().asLong()));
        return List.copyOf(perimeter);
    }

    /**
     * Maps each quarter rotation to the vanilla rotation applied to the template; WEST is a
     * counter-clockwise quarter turn.
     */
    private static Rotation minecraftRotation(QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private static BlockPos relativeAssetOrigin(QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> BlockPos.ZERO;
            case EAST -> new BlockPos(43, 0, 0);
            case SOUTH -> new BlockPos(43, 0, 43);
            case WEST -> new BlockPos(0, 0, 43);
        };
    }

    /**
     * Looks the block up in the block registry; a missing block throws IllegalStateException,
     * which run reports as a test failure, so the decoration blocks must be registered for this
     * test to pass.
     */
    private static Block requiredBlock(String identifier) {
        Identifier id = Identifier.parse(identifier);
        return BuiltInRegistries.BLOCK.getOptional(id).orElseThrow(
                () -> new IllegalStateException("missing required optional GameTest block " + id));
    }
}
