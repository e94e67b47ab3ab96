/*
 * Copies one pinned trader enclosure of grass, iron netting and door blocks from a structure
 * template part into an already generated start city, one chunk slice at a time, as chunks happen
 * to load. registerStartCity validates the placement into a descriptor, checks the persisted
 * migration state in SettlementIndexSavedData, resolves the template blocks grouped by chunk and
 * registers them for the level. Chunk loads and registration queue slices whose chunks are loaded,
 * and onServerTick drains that queue. process writes each slice, keeps slices that hold
 * conflicting blocks, and records progress; the last completed slice requests a trader reconcile.
 * The per-level in-memory map is guarded by this object's monitor, while block writes run outside
 * it.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LegacyTraderEnclosureMigrationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTraderEnclosureMigrationService.class);
    private static final Identifier IRON_NETTING_ID = Identifier.parse("doomsday_decoration:ironnetting");
    private static final Identifier DOOR_ID = Identifier.parse("doomsday_decoration:door_2");
    /**
     * Orders by x, then y, then z, so block lists have a stable order that does not depend on the
     * template's filtering order. It is applied to the whole block set and again to each chunk's
     * list.
     */
    private static final Comparator<StructureTemplate.StructureBlockInfo> POSITION_ORDER =
            Comparator.comparingInt((StructureTemplate.StructureBlockInfo info) -> info.pos().getX())
                    .thenComparingInt(info -> info.pos().getY())
                    .thenComparingInt(info -> info.pos().getZ());

    /**
     * Migrations registered for each level, read and changed only while holding this object's
     * lock. A level's entry is dropped once its last migration is removed.
     */
    private final Map<ServerLevel, LevelMigrations> levels = new HashMap<>();

    /** Registers the start city's trader enclosure for migration while it is still pending. */
    public RegistrationResult registerStartCity(
            ServerLevel level,
            SettlementStructureBuilder.BuildResult result,
            RuntimeAssetCatalog.Snapshot snapshot,
            boolean nativeChunkGenerationEnabled
    ) {
        // Returns before any saved state is read or written, so a later call can still register
        // once assets are ready.
        if (!snapshot.materializationReady()) {
            return RegistrationResult.MATERIALIZATION_BLOCKED;
        }
        // descriptor throws IllegalStateException when the build result does not hold exactly the
        // pinned placement. That exception is not caught here and reaches the caller.
        LegacyPartMigrationDescriptor descriptor = descriptor(
                result,
                snapshot,
                level.dimension().identifier().toString()
        );
        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        LegacyPartMigrationState state = data.ensureLegacyPartMigration(descriptor, nativeChunkGenerationEnabled);
        // The stored state must match the freshly computed descriptor, and a state already marked
        // as mismatched is rejected before the template is resolved.
        if (!state.matches(descriptor) || state.status() == LegacyPartMigrationStatus.ASSET_MISMATCH) {
            LOGGER.error("Rejected legacy trader enclosure registration for {}: placement fingerprint mismatch",
                    descriptor.key().settlementUuid());
            return RegistrationResult.ASSET_MISMATCH;
        }
        // Native worldgen and migrated states leave nothing to write, so any in-memory
        // registration for the key is dropped and no slice of it is processed.
        if (state.status() == LegacyPartMigrationStatus.NATIVE_WORLDGEN) {
            remove(level, descriptor.key());
            return RegistrationResult.NATIVE_WORLDGEN;
        }
        if (state.status() == LegacyPartMigrationStatus.MIGRATED) {
            remove(level, descriptor.key());
            return RegistrationResult.ALREADY_MIGRATED;
        }

        RegisteredMigration migration;
        try {
            // resolve throws on a missing template or block, or on changed counts, positions or
            // slices. Each failure is persisted as an asset mismatch, so later registrations stop
            // at the status check above.
            migration = resolve(level, descriptor);
        } catch (RuntimeException exception) {
            data.markLegacyPartAssetMismatch(descriptor.key());
            remove(level, descriptor.key());
            LOGGER.error("Pinned legacy trader enclosure asset cannot be resolved for {}",
                    descriptor.key().settlementUuid(), exception);
            return RegistrationResult.ASSET_MISMATCH;
        }
        // register also queues slices whose chunks are already loaded, so the migration does not
        // wait for a new chunk load.
        register(level, migration, state);
        LOGGER.info("DTC legacy trader enclosure registered: city={}, status={}, completedSlices={}/{}, forcedChunkLoads=0, chunkTickets=0, worldScans=0",
                descriptor.key().settlementUuid(), state.status(), state.completedChunkSlices().size(),
                state.expectedChunkSlices().size());
        return RegistrationResult.PENDING;
    }

    /** Enqueues pending slices discovered from chunk loads. */
    public synchronized void onChunkLoad(ServerLevel level, ChunkPos position) {
        // A chunk's packed position is the same long key that resolve builds with ChunkPos.pack.
        // Only slices indexed for a registered key get queued, and the set drops repeat loads.
        LevelMigrations migrations = levels.get(level);
        if (migrations != null) {
            migrations.enqueue(position.pack());
        }
    }

    /**
     * Copies the queued slices of this server's levels while holding the lock, then processes them
     * after releasing it, so block writes and saved-data updates never run under the lock. Slices
     * queued during processing wait for the next tick.
     */
    public void onServerTick(MinecraftServer server) {
        final List<PendingSlice> slices;
        synchronized (this) {
            slices = new ArrayList<>();
            levels.forEach((level, migrations) -> {
                if (level.getServer() == server) {
                    slices.addAll(migrations.drain());
                }
            });
        }
        for (PendingSlice slice : slices) {
            process(slice);
        }
    }

    /**
     * Drops registrations and queued slices for the level. Persisted progress remains, but chunk
     * loads queue nothing again until the start city is registered anew.
     */
    public synchronized void onLevelUnload(ServerLevel level) {
        levels.remove(level);
    }

    public synchronized void onServerStopped(MinecraftServer server) {
        levels.keySet().removeIf(level -> level.getServer() == server);
    }

    /**
     * Applies one chunk slice. If assets are not ready, the registration is gone or stale, or the
     * chunk is no longer loaded, it returns and leaves the slice registered but unqueued. A later
     * load of that chunk queues it again.
     */
    private void process(PendingSlice slice) {
        ServerLevel level = slice.level();
        if (!PinnedWorldgenContexts.get().require(level).runtimeAssets().materializationReady()) {
            return;
        }
        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        LegacyPartMigrationState state = data.legacyPartMigration(slice.key()).orElse(null);
        // A missing state, a terminal status or an already completed slice leaves nothing to
        // write. The slice is dropped from memory, and for a missing or terminal state the whole
        // key is dropped.
        if (state == null || state.status().terminal() || state.completedChunkSlices().contains(slice.chunkSlice())) {
            removeCompleted(level, slice.key(), slice.chunkSlice(), state);
            return;
        }
        final RegisteredMigration migration;
        synchronized (this) {
            LevelMigrations migrations = levels.get(level);
            migration = migrations == null ? null : migrations.migrations.get(slice.key());
        }
        // A state that no longer matches the registered descriptor is skipped without any write.
        if (migration == null || !state.matches(migration.descriptor())) {
            return;
        }
        int packedX = LegacyTraderEnclosureContract.unpackChunkX(slice.chunkSlice());
        int packedZ = LegacyTraderEnclosureContract.unpackChunkZ(slice.chunkSlice());
        // getChunkNow returns only a chunk that is already loaded, so this step never forces a
        // load. The chunk may have unloaded between the queueing and this tick.
        LevelChunk chunk = level.getChunkSource().getChunkNow(packedX, packedZ);
        if (chunk == null) {
            return;
        }
        List<StructureTemplate.StructureBlockInfo> blocks = migration.blocksByChunk().get(slice.chunkSlice());
        // resolve gives every expected slice at least one block, so a missing or empty list means
        // the registration disagrees with the persisted state. That is treated as an asset
        // mismatch, which ends the migration for this key.
        if (blocks == null || blocks.isEmpty()) {
            data.markLegacyPartAssetMismatch(slice.key());
            remove(level, slice.key());
            return;
        }
        // The whole slice is checked before any write, so a conflict leaves the chunk unchanged.
        // The conflict is persisted and the slice stays registered, so the next load of this chunk
        // retries it.
        Optional<BlockPos> conflict = firstConflict(chunk, migration, blocks);
        if (conflict.isPresent()) {
            BlockPos position = conflict.orElseThrow();
            data.recordLegacyPartSliceConflict(
                    slice.key(),
                    slice.chunkSlice(),
                    WorldPoint.of(level, position)
            );
            LOGGER.warn("DTC preserved a conflicting block during trader enclosure migration: city={}, chunk={}, pos={}",
                    slice.key().settlementUuid(), new ChunkPos(packedX, packedZ), position);
            return;
        }

        // Only positions whose state differs are written. changed counts those writes for the log.
        int changed = 0;
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            BlockState previous = chunk.getBlockState(info.pos());
            if (!previous.equals(info.state())) {
                // Raw chunk write; clients are notified of the change separately.
                chunk.setBlockState(info.pos(), info.state(), 816);
                level.sendBlockUpdated(info.pos(), previous, info.state(), Block.UPDATE_CLIENTS);
                changed++;
            }
        }
        // Every position is read again after the writes. Any position not holding its target state
        // is stored as a slice conflict, and the slice is not marked complete.
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            if (!chunk.getBlockState(info.pos()).equals(info.state())) {
                data.recordLegacyPartSliceConflict(
                        slice.key(),
                        slice.chunkSlice(),
                        WorldPoint.of(level, info.pos())
                );
                LOGGER.error("DTC trader enclosure slice verification failed: city={}, chunk={}, pos={}",
                        slice.key().settlementUuid(), new ChunkPos(packedX, packedZ), info.pos());
                return;
            }
        }
        // The returned state decides the cleanup: if its status is terminal, removeCompleted drops
        // the whole key rather than only this slice.
        LegacyPartMigrationState completed = data.recordLegacyPartSliceComplete(slice.key(), slice.chunkSlice());
        removeCompleted(level, slice.key(), slice.chunkSlice(), completed);
        LOGGER.info("DTC legacy trader enclosure slice complete: city={}, chunk={}, changedBlocks={}, completed={}/{}",
                slice.key().settlementUuid(), new ChunkPos(packedX, packedZ), changed,
                completed.completedChunkSlices().size(), completed.expectedChunkSlices().size());
        if (completed.status() == LegacyPartMigrationStatus.MIGRATED) {
            // 508 is the block total checked in resolve: 172 grass + 316 netting + 20 doors.
            LOGGER.info("DTC legacy trader enclosure physically materialized: city={}, blocks={}, slices={}, forcedChunkLoads=0, chunkTickets=0, worldScans=0",
                    slice.key().settlementUuid(), 508,
                    completed.expectedChunkSlices().size());
            // The reconcile is requested only on the call that moves the status to MIGRATED.
            DtcSettlements.requestTraderReconcile(level, slice.key().settlementUuid());
        }
    }

    /**
     * Returns the first position, in slice order, that must not be overwritten. A position that
     * already holds its target state and has no block entity passes. Any block entity or non-empty
     * fluid is a conflict whatever the target. Grass targets may only replace the ground accepted
     * by isReplaceableLegacyGround, and netting and door targets need air. For example, water at a
     * netting position is a conflict, while sand under a grass target is allowed.
     */
    private static Optional<BlockPos> firstConflict(
            LevelChunk chunk,
            RegisteredMigration migration,
            List<StructureTemplate.StructureBlockInfo> blocks
    ) {
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            BlockPos position = info.pos();
            BlockState current = chunk.getBlockState(position);
            if (current.equals(info.state()) && chunk.getBlockEntity(position) == null) {
                continue;
            }
            // A waterlogged block also has a non-empty fluid state, so it is kept rather than
            // replaced.
            if (chunk.getBlockEntity(position) != null || !current.getFluidState().isEmpty()) {
                return Optional.of(position);
            }
            if (info.state().is(Blocks.GRASS_BLOCK)) {
                if (!isReplaceableLegacyGround(current)) {
                    return Optional.of(position);
                }
            } else if ((info.state().is(migration.ironNetting()) || info.state().is(migration.door()))
                    && !current.isAir()) {
                return Optional.of(position);
            }
        }
        return Optional.empty();
    }

    /** Natural ground that the enclosure's grass blocks may replace. */
    private static boolean isReplaceableLegacyGround(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(Blocks.SAND) || state.is(Blocks.SANDSTONE);
    }

    /**
     * Transforms the pinned template at the descriptor's origin with its rotation and seed, then
     * checks the result against the contract. It checks exact counts per block type, the absence
     * of block entity data, that no two blocks share a position, that the position set equals
     * LegacyTraderEnclosureContract's expected one, and that the chunk slices equal the
     * descriptor's. Any difference throws IllegalStateException.
     */
    private RegisteredMigration resolve(ServerLevel level, LegacyPartMigrationDescriptor descriptor) {
        StructureTemplate template = StructureTemplateCache.get().find(
                        PinnedWorldgenContexts.get().require(level).catalogHash(),
                        level.getStructureTemplateManager(),
                        Identifier.parse(descriptor.templateId()))
                .orElseThrow(() -> new IllegalStateException("missing pinned structure template "
                        + descriptor.templateId()));
        Block ironNetting = BuiltInRegistries.BLOCK.getOptional(IRON_NETTING_ID)
                .orElseThrow(() -> new IllegalStateException("missing required block " + IRON_NETTING_ID));
        Block door = BuiltInRegistries.BLOCK.getOptional(DOOR_ID)
                .orElseThrow(() -> new IllegalStateException("missing required block " + DOOR_ID));
        // Mirroring is fixed to NONE, matching descriptor's rejection of mirrored placements. The
        // random is seeded from the descriptor, so the transform repeats for the same placement.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(minecraftRotation(descriptor.rotation()))
                .setMirror(Mirror.NONE)
                .setRandom(RandomSource.create(descriptor.placementSeed()))
                .setIgnoreEntities(true)
                .setFinalizeEntities(false);
        BlockPos origin = descriptor.origin().blockPos();
        // With true, filterBlocks returns positions after origin and settings are applied, which
        // the check against expected world positions below relies on.
        List<StructureTemplate.StructureBlockInfo> grass = template.filterBlocks(
                origin, settings, Blocks.GRASS_BLOCK, true);
        List<StructureTemplate.StructureBlockInfo> nettings = template.filterBlocks(
                origin, settings, ironNetting, true);
        List<StructureTemplate.StructureBlockInfo> doors = template.filterBlocks(
                origin, settings, door, true);
        // 172 + 316 + 20 = 508, the capacity used for the combined list.
        if (grass.size() != 172
                || nettings.size() != 316
                || doors.size() != 20) {
            throw new IllegalStateException("pinned enclosure block counts changed: grass=" + grass.size()
                    + ", ironnetting=" + nettings.size() + ", doors=" + doors.size());
        }

        List<StructureTemplate.StructureBlockInfo> all = new ArrayList<>(508);
        all.addAll(grass);
        all.addAll(nettings);
        all.addAll(doors);
        all.sort(POSITION_ORDER);
        // Only block states are written, so template blocks that carry block entity data are
        // rejected rather than placed without their data.
        if (all.stream().anyMatch(info -> info.nbt() != null)) {
            throw new IllegalStateException("pinned enclosure unexpectedly contains block entity data");
        }
        Set<Geometry.BlockPosition> positions = new HashSet<>();
        for (StructureTemplate.StructureBlockInfo info : all) {
            // Set.add returns false on a repeat, so two template blocks that land on one world
            // position abort the resolve.
            if (!positions.add(new Geometry.BlockPosition(info.pos().getX(), info.pos().getY(), info.pos().getZ()))) {
                throw new IllegalStateException("pinned enclosure contains duplicate transformed positions");
            }
        }
        if (!positions.equals(new HashSet<>(LegacyTraderEnclosureContract.expectedWorldPositions(
                descriptor.origin(), descriptor.rotation())))) {
            throw new IllegalStateException("pinned enclosure transformed positions changed");
        }
        // Groups blocks by packed chunk position. Sorting the entries by key then gives the slices
        // in ascending packed order.
        Map<Long, List<StructureTemplate.StructureBlockInfo>> byChunk = new LinkedHashMap<>();
        for (StructureTemplate.StructureBlockInfo info : all) {
            byChunk.computeIfAbsent(ChunkPos.pack(info.pos()), ignored -> new ArrayList<>()).add(info);
        }
        Map<Long, List<StructureTemplate.StructureBlockInfo>> ordered = new LinkedHashMap<>();
        byChunk.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    entry.getValue().sort(POSITION_ORDER);
                    // Each slice list is made immutable. The later Map.copyOf does not keep the
                    // order, but callers only look slices up by key.
                    ordered.put(entry.getKey(), List.copyOf(entry.getValue()));
                });
        // The comparison is set equality, so the order of the descriptor's slices does not matter.
        // No expected slice may be empty, and no extra slice may appear.
        if (!ordered.keySet().equals(new LinkedHashSet<>(descriptor.expectedChunkSlices()))) {
            throw new IllegalStateException("pinned enclosure chunk slices changed");
        }
        return new RegisteredMigration(descriptor, Map.copyOf(ordered), ironNetting, door);
    }

    /**
     * Checks that the build result and asset catalog hold the pinned enclosure, then builds the
     * descriptor from the placement's origin, rotation and seed. It requires exactly one POI with
     * a trader anchor, which must be haendler1 and the settlement's trader POI. The definition
     * must be a non-mirrorable TRADER with one part of index 1, carrying the pinned hash and
     * 44×3×44 bounds. It also requires exactly one unmirrored BUILDING placement of part_1.
     */
    public static LegacyPartMigrationDescriptor descriptor(
            SettlementStructureBuilder.BuildResult result,
            RuntimeAssetCatalog.Snapshot snapshot,
            String dimension
    ) {
        List<PoiRecord> traders = result.pois().stream()
                .filter(poi -> poi.traderAnchor() != null)
                .toList();
        if (traders.size() != 1
                || !"b7_settlements:haendler1".equals(traders.getFirst().buildingId())
                || !traders.getFirst().poiUuid().equals(result.settlement().traderPoiUuid())) {
            throw new IllegalStateException("start city does not contain the single pinned haendler1 trader POI");
        }
        BuildingDefinition building = snapshot.buildingDefinitions().get("b7_settlements:haendler1");
        if (building == null || building.category() != BuildingCategory.TRADER || building.allowMirror()) {
            throw new IllegalStateException("pinned haendler1 definition is missing or changed");
        }
        List<StructurePart> parts = building.structureParts().stream()
                .filter(part -> part.index() == 1)
                .toList();
        if (parts.size() != 1) {
            throw new IllegalStateException("pinned haendler1 part_1 definition is missing");
        }
        StructurePart part = parts.getFirst();
        Geometry.Dimensions dimensions = part.bounds().dimensions();
        if (!"d246317f76ded311b8b1c3d271ae5f7f025db83e78ba4727aa704aa95815ef07".equals(part.sha256())
                || dimensions.width() != 44
                || dimensions.height() != 3
                || dimensions.depth() != 44) {
            throw new IllegalStateException("pinned haendler1 part_1 identity changed");
        }
        List<StructurePlacement> placements = result.placements().stream()
                .filter(placement -> placement.kind() == StructurePlacement.Kind.BUILDING)
                .filter(placement -> "b7_settlements:haendler1".equals(placement.logicalAssetId()))
                .filter(placement -> "b7_settlements:building/haendler1/part_1"
                        .equals(placement.templateId().toString()))
                .toList();
        if (placements.size() != 1) {
            throw new IllegalStateException("start city must contain exactly one pinned haendler1 part_1 placement");
        }
        StructurePlacement placement = placements.getFirst();
        if (placement.mirror() != Mirror.NONE) {
            throw new IllegalStateException("pinned haendler1 part_1 placement must not be mirrored");
        }
        Geometry.QuarterRotation rotation = quarterRotation(placement.rotation());
        LegacyPartMigrationDescriptor descriptor = LegacyTraderEnclosureContract.descriptor(
                result.settlement().settlementUuid(),
                new WorldPoint(dimension, placement.origin().getX(), placement.origin().getY(), placement.origin().getZ()),
                rotation,
                placement.placementSeed());
        // The contract derives bounds from origin and rotation alone, and these must equal the
        // bounds recorded on the placement.
        if (!descriptor.worldBounds().equals(placement.worldBounds())) {
            throw new IllegalStateException("pinned haendler1 part_1 placement bounds changed");
        }
        return descriptor;
    }

    /**
     * Replaces any earlier registration of the same key, creating the level entry when needed.
     */
    private synchronized void register(ServerLevel level, RegisteredMigration migration, LegacyPartMigrationState state) {
        LevelMigrations migrations = levels.computeIfAbsent(level, ignored -> new LevelMigrations(level));
        migrations.register(migration, state);
        // Enqueue pending slices whose chunks are already loaded, without forcing any chunk loads.
        for (long slice : state.expectedChunkSlices()) {
            if (state.completedChunkSlices().contains(slice)) {
                continue;
            }
            int x = LegacyTraderEnclosureContract.unpackChunkX(slice);
            int z = LegacyTraderEnclosureContract.unpackChunkZ(slice);
            if (level.getChunkSource().getChunkNow(x, z) != null) {
                migrations.enqueue(slice);
            }
        }
    }

    /**
     * Removes the key from memory only, leaving saved state unchanged, and drops the level entry
     * once it holds no migrations.
     */
    private synchronized void remove(ServerLevel level, LegacyPartMigrationKey key) {
        LevelMigrations migrations = levels.get(level);
        if (migrations != null) {
            migrations.remove(key);
            if (migrations.migrations.isEmpty()) {
                levels.remove(level);
            }
        }
    }

    /**
     * Removes one slice from the chunk index and the queue. A missing or terminal state also
     * removes the whole key.
     */
    private synchronized void removeCompleted(
            ServerLevel level,
            LegacyPartMigrationKey key,
            long chunkSlice,
            LegacyPartMigrationState state
    ) {
        LevelMigrations migrations = levels.get(level);
        if (migrations == null) {
            return;
        }
        migrations.removeSlice(key, chunkSlice);
        if (state == null || state.status().terminal()) {
            migrations.remove(key);
        }
        if (migrations.migrations.isEmpty()) {
            levels.remove(level);
        }
    }

    /**
     * Inverse of quarterRotation, so a rotation read from a placement in descriptor maps back to
     * the same Minecraft rotation here.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private static Geometry.QuarterRotation quarterRotation(Rotation rotation) {
        return switch (rotation) {
            case NONE -> Geometry.QuarterRotation.NORTH;
            case CLOCKWISE_90 -> Geometry.QuarterRotation.EAST;
            case CLOCKWISE_180 -> Geometry.QuarterRotation.SOUTH;
            case COUNTERCLOCKWISE_90 -> Geometry.QuarterRotation.WEST;
        };
    }

    /**
     * Resolved immutable per-chunk block lists, plus the netting and door blocks that
     * firstConflict tests targets against.
     */
    private record RegisteredMigration(
            LegacyPartMigrationDescriptor descriptor,
            Map<Long, List<StructureTemplate.StructureBlockInfo>> blocksByChunk,
            Block ironNetting,
            Block door
    ) {
    }

    /**
     * Record equality over level, key and slice lets the queue set merge duplicates, and lets
     * removeSlice remove an entry by building an equal value.
     */
    private record PendingSlice(ServerLevel level, LegacyPartMigrationKey key, long chunkSlice) {
    }

    /**
     * Index for one level. migrations holds keys still registered, migrationsByChunk maps a packed
     * slice to the keys that still need it, and pending is the insertion-ordered queue. It is used
     * only from the outer service while holding its lock.
     */
    private static final class LevelMigrations {
        private final ServerLevel level;
        private final Map<LegacyPartMigrationKey, RegisteredMigration> migrations = new HashMap<>();
        private final Map<Long, Set<LegacyPartMigrationKey>> migrationsByChunk = new HashMap<>();
        private final LinkedHashSet<PendingSlice> pending = new LinkedHashSet<>();

        private LevelMigrations(ServerLevel level) {
            this.level = level;
        }

        private void register(RegisteredMigration migration, LegacyPartMigrationState state) {
            // Clearing the key first removes old chunk entries and queued slices, so registering
            // again leaves nothing stale. Only slices not yet completed are indexed.
            remove(migration.descriptor().key());
            migrations.put(migration.descriptor().key(), migration);
            for (long slice : state.expectedChunkSlices()) {
                if (!state.completedChunkSlices().contains(slice)) {
                    migrationsByChunk.computeIfAbsent(slice, ignored -> new LinkedHashSet<>())
                            .add(migration.descriptor().key());
                }
            }
        }

        private void enqueue(long chunkSlice) {
            // An unindexed slice yields an empty set, so loads of unrelated chunks queue nothing.
            for (LegacyPartMigrationKey key : migrationsByChunk.getOrDefault(chunkSlice, Set.of())) {
                pending.add(new PendingSlice(level, key, chunkSlice));
            }
        }

        private List<PendingSlice> drain() {
            // Copies the queue before clearing it, so the caller gets a fixed list in queueing
            // order.
            List<PendingSlice> slices = List.copyOf(pending);
            pending.clear();
            return slices;
        }

        private void removeSlice(LegacyPartMigrationKey key, long chunkSlice) {
            Set<LegacyPartMigrationKey> keys = migrationsByChunk.get(chunkSlice);
            if (keys != null) {
                keys.remove(key);
                if (keys.isEmpty()) {
                    migrationsByChunk.remove(chunkSlice);
                }
            }
            pending.remove(new PendingSlice(level, key, chunkSlice));
        }

        /**
         * Removes the key from every index and the queue, then drops chunk entries left with no
         * keys.
         */
        private void remove(LegacyPartMigrationKey key) {
            migrations.remove(key);
            migrationsByChunk.values().forEach(keys -> keys.remove(key));
            migrationsByChunk.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            pending.removeIf(slice -> slice.key().equals(key));
        }
    }

    /**
     * Outcome of registerStartCity. Only PENDING adds a registration in memory, and
     * MATERIALIZATION_BLOCKED leaves saved state unchanged.
     */
    public enum RegistrationResult {
        MATERIALIZATION_BLOCKED,
        PENDING,
        NATIVE_WORLDGEN,
        ALREADY_MIGRATED,
        ASSET_MISMATCH
    }
}
