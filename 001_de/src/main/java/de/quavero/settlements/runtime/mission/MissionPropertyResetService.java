/*
 * Rebuilds a mission site from its authored structure templates and moves the site's loot
 * bookkeeping to the new mission, in two steps. prepare reads cooldown and recovery state from
 * LootNodeSavedData and resolves each part's template, origin, bounds, rotation, mirror and seed,
 * without touching the world. execute snapshots every block in the part bounds, closes open loot
 * sessions, clears and re-places the parts, then begins or switches the loot context. The loot
 * context the POI held at prepare time is checked again in execute, so a context that changed in
 * between makes the reset fail and be restored.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.morau.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.slf4j.Logger;

/**
 * Restores a mission POI to its authored structure before a mission starts, then hands the POI's
 * loot to the mission's own loot context. A POI can be reset for a new mission only every
 * {@link #COOLDOWN_DAYS} world days, whatever the mission type. A reset whose loot context cannot
 * start is rolled back to the world as it was before.
 */
public final class MissionPropertyResetService {
    /**
     * The same cooldown is passed to the start check and to begin or switch, so the check and the
     * recorded context agree.
     */
    public static final long COOLDOWN_DAYS = 5L;
    /**
     * A world day of 24,000 ticks, not the 72,000-tick DTC day of LootRespawnClock.
     */
    private static final long TICKS_PER_WORLD_DAY = 24_000L;
    /**
     * UPDATE_SUPPRESS_DROPS keeps cleared or restored blocks from dropping items. Neither flag set
     * includes neighbour updates, so surrounding blocks are not notified.
     */
    private static final int CLEAR_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_KNOWN_SHAPE;
    private static final int PLACE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
    /**
     * Transforming around a zero target origin gives bounds relative to the origin, which
     * targetOrigin then shifts into place.
     */
    private static final Geometry.BlockPosition ZERO = new Geometry.BlockPosition(0, 0, 0);
    private static final Logger LOGGER = LogUtils.getLogger();

    /** One structure template placed at its transformed origin, within its transformed bounds. */
    public record PreparedPart(StructureTemplate template, BlockPos origin, BlockBox bounds, Rotation rotation,
            Mirror mirror, long originalPlacementSeed) {
        /**
         * originalPlacementSeed comes from the POI's generation seed and the part index, so
         * template randomness repeats on every reset of the same POI.
         */
        public PreparedPart {
            Objects.requireNonNull(template, "template");
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(bounds, "bounds");
            Objects.requireNonNull(rotation, "rotation");
            Objects.requireNonNull(mirror, "mirror");
        }
    }

    /**
     * Everything a reset needs, checked before the world changes. predecessorContext is the loot
     * context the POI held when the reset was prepared.
     */
    public record PreparedReset(PoiRecord poi, UUID missionUuid, String missionType, int tier, long startDay,
            UUID predecessorContext, List<PreparedPart> parts, long resetSeed) {
        public PreparedReset {
            Objects.requireNonNull(poi, "poi");
            Objects.requireNonNull(missionUuid, "missionUuid");
            Objects.requireNonNull(missionType, "missionType");
            Objects.requireNonNull(predecessorContext, "predecessorContext");
            // Copying the list means later changes to the caller's list do not affect the reset;
            // List.copyOf also rejects a null list or null parts.
            parts = List.copyOf(parts);
        }
    }

    /**
     * On failure, clearedBlocks and placedParts count the changes made before the rollback undid
     * them.
     */
    public record ResetResult(boolean success, int clearedBlocks, int placedParts, boolean missionLootContextStarted) {
    }

    /**
     * Day 1 is the first world day; the day advances every 24000 ticks of the core's linear world
     * clock. Trader menus count their stock days the same way.
     */
    public static long worldDay(ServerLevel level) {
        // floorDiv keeps days monotonic below zero. Linear time 0 and 23,999 both give day 1,
        // 24,000 gives day 2, and -1 gives day 0 rather than day 1.
        return Math.floorDiv(B7CoreRegeln.linear(level.getOverworldClockTime()), TICKS_PER_WORLD_DAY) + 1L;
    }

    /**
     * The world position of the definition origin that puts the transformed building bounds at
     * the minimum corner of the target bounds.
     */
    public static Geometry.BlockPosition targetOrigin(BuildingDefinition definition, BlockBox targetBounds,
            AssetTransform transform) {
        // Transforming with a zero origin gives the offset from the origin to the rotated
        // building's lowest corner. Example: a transformed min of (-3, 0, 2) and a target min of
        // (100, 64, 50) give an origin of (103, 64, 48). subtractExact throws on int overflow.
        Geometry.Bounds transformed = CoordinateTransform.transformAround(definition.bounds(),
                definition.origin(), ZERO, transform);
        return new Geometry.BlockPosition(
                Math.subtractExact(targetBounds.minX(), transformed.min().x()),
                Math.subtractExact(targetBounds.minY(), transformed.min().y()),
                Math.subtractExact(targetBounds.minZ(), transformed.min().z()));
    }

    /**
     * Returns null while the POI cools down, while its loot state needs recovery, or when the
     * authored parts cannot be resolved.
     */
    public PreparedReset prepare(ServerLevel level, PoiRecord poi, UUID missionUuid, int tier, String missionType) {
        try {
            LootNodeSavedData loot = LootNodeSavedData.get(level.getServer());
            long day = worldDay(level);
            // Recovery state is checked first; while it holds, no cooldown is evaluated and no
            // reset is prepared.
            if (loot.requiresRecovery()
                    || !loot.canStartMissionContext(poi.poiUuid(), missionUuid, missionType, tier, day, COOLDOWN_DAYS)) {
                return null;
            }
            List<PreparedPart> prepared = resolveParts(level, poi);
            // An empty part list is refused too, so execute always has at least one part to place.
            if (prepared == null || prepared.isEmpty()) return null;
            // Stores the POI's current loot context as the predecessor, which startLootContext
            // compares against later.
            return new PreparedReset(poi, missionUuid, missionType, tier, day, loot.contextUuid(poi.poiUuid()),
                    prepared, resetSeed(poi, missionUuid));
        } catch (RuntimeException | LinkageError error) {
            LOGGER.warn("Mission property reset for POI {} could not be prepared ({})", poi.poiUuid(), error.toString());
            return null;
        }
    }

    /**
     * The authored parts of the POI, resolved like a loot reset but whatever loot context the
     * POI holds. Null when the assets are not ready or a template is missing.
     */
    private static List<PreparedPart> resolveParts(ServerLevel level, PoiRecord poi) {
        var runtimeAssets = RuntimeCatalogContexts.get().require(level).runtimeAssets();
        if (!runtimeAssets.materializationReady()) return null;
        var pinned = PinnedWorldgenContexts.get().require(level);
        // An external reset source supplies both the definition and the templates; in that case
        // the planner building list is never consulted.
        var external = ExternalMissionResetSources.resolve(level, poi).orElse(null);
        BuildingDefinition definition = external != null ? external.definition()
                : runtimeAssets.buildingDefinitions().get(poi.buildingId());
        RuntimeBuildingAsset runtime = external != null ? null : runtimeAssets.plannerBuildings().stream()
                .filter(building -> building.id().equals(poi.buildingId())).findFirst().orElse(null);
        // Internal parts are paired by index with the planner building's parts, so the two lists
        // must have equal length.
        if (definition == null || (external == null && runtime == null) || definition.structureParts().isEmpty()
                || (external == null && definition.structureParts().size() != runtime.structureParts().size())) {
            return null;
        }
        var transform = new AssetTransform(MissionLootReset.rotation(poi.quarterTurnsClockwise()), poi.mirror());
        var origin = targetOrigin(definition, poi.worldBounds(), transform);
        List<PreparedPart> parts = new ArrayList<>(definition.structureParts().size());
        for (int index = 0; index < definition.structureParts().size(); index++) {
            var planned = definition.structureParts().get(index);
            // The part's transformed min corner becomes the template's placement origin, while
            // targetBounds is the whole area cleared and captured.
            var targetPoint = CoordinateTransform.transformAround(planned.bounds().min(), definition.origin(), origin,
                    transform);
            var targetBounds = CoordinateTransform.transformAround(planned.bounds(), definition.origin(), origin,
                    transform);
            // External templates are looked up by the planned part's own index; internal ones come
            // from the cache, keyed by the pinned catalog hash and the runtime template id.
            StructureTemplate template = external != null ? external.template(level, planned.index())
                    : StructureTemplateCache.get().find(pinned.catalogHash(), level.getStructureTemplateManager(),
                            Identifier.parse(runtime.structureParts().get(index).templateId())).orElse(null);
            if (template == null) return null;
            parts.add(new PreparedPart(template, new BlockPos(targetPoint.x(), targetPoint.y(), targetPoint.z()),
                    MissionLootReset.box(targetBounds), MissionLootReset.minecraftRotation(transform.rotation()),
                    transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                    MissionLootReset.mix64(poi.generationSeed() ^ index)));
        }
        return List.copyOf(parts);
    }

    /**
     * Clears every part's bounds without drops, places the authored templates and starts the
     * mission's loot context. Any failure restores the blocks and block entities captured before
     * the first change.
     */
    public ResetResult execute(ServerLevel level, PreparedReset reset) {
        Objects.requireNonNull(reset, "reset");
        // Snapshots are taken before any change, including closing sessions, so a rollback
        // restores the exact prior world.
        List<Snapshot> before = capture(level, reset.parts());
        try {
            // Any open loot session on this POI is closed before its containers are emptied.
            DtcSettlements.closeLootSessionsForPoi(reset.poi().poiUuid());
        } catch (RuntimeException | LinkageError ignored) {
            // Closing open sessions is best effort.
        }
        int cleared = 0;
        int placed = 0;
        try {
            // All parts are cleared before any is placed, so overlapping bounds cannot erase a
            // part that was already placed.
            for (PreparedPart part : reset.parts()) {
                cleared += clear(level, part.bounds());
            }
            for (PreparedPart part : reset.parts()) {
                // Template entities are not spawned, and the structure randomness uses the POI's
                // original per-part seed.
                StructurePlaceSettings settings = new StructurePlaceSettings()
                        .setRotation(part.rotation()).setMirror(part.mirror()).setIgnoreEntities(true)
                        .setRandom(RandomSource.create(part.originalPlacementSeed()));
                // A false return is turned into an exception, so it reaches the same rollback as
                // any other failure.
                if (!part.template().placeInWorld(level, part.origin(), part.origin(), settings,
                        RandomSource.create(reset.resetSeed()), PLACE_FLAGS)) {
                    throw new IllegalStateException("structure part could not be placed at " + part.origin());
                }
                placed++;
            }
            // The loot context is changed last, only once the blocks match the templates; if it is
            // refused, the placed blocks are rolled back.
            if (!startLootContext(level, reset)) {
                throw new IllegalStateException("mission loot context could not start");
            }
            return new ResetResult(true, cleared, placed, true);
        } catch (RuntimeException error) {
            LOGGER.warn("Mission property reset of POI {} rolled back ({})", reset.poi().poiUuid(), error.toString());
            restore(level, before);
            return new ResetResult(false, cleared, placed, false);
        }
    }

    private static boolean startLootContext(ServerLevel level, PreparedReset reset) {
        LootNodeSavedData loot = LootNodeSavedData.get(level.getServer());
        UUID poi = reset.poi().poiUuid();
        UUID current = loot.contextUuid(poi);
        // A POI on the base context, or already held by this mission, goes through
        // beginMissionContext, so a repeated execute for the same mission begins again.
        if (LootNodeSavedData.BASE_CONTEXT_UUID.equals(current) || current.equals(reset.missionUuid())) {
            return loot.beginMissionContext(poi, reset.missionUuid(), reset.missionType(), reset.tier(),
                    reset.startDay(), COOLDOWN_DAYS);
        }
        // Any other holder must still be the predecessor recorded at prepare time; if another
        // mission took the POI in between, the reset fails and is restored.
        if (!current.equals(reset.predecessorContext())) return false;
        return loot.switchMissionContext(poi, current, reset.missionUuid(), reset.missionType(), reset.tier(),
                reset.startDay(), COOLDOWN_DAYS);
    }

    /** Empties containers first so that removing them drops nothing. */
    private static int clear(ServerLevel level, BlockBox box) {
        int cleared = 0;
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos position = new BlockPos(x, y, z);
                    BlockEntity blockEntity = level.getBlockEntity(position);
                    // Emptying the container before removing its block entity keeps its items from
                    // being dropped.
                    if (blockEntity instanceof Container container) container.clearContent();
                    if (blockEntity != null) level.removeBlockEntity(position);
                    // Only non-air positions where setBlock reports a change are counted.
                    if (!level.getBlockState(position).isAir() && level.setBlock(position, air, CLEAR_FLAGS)) cleared++;
                }
            }
        }
        return cleared;
    }

    /**
     * blockEntity holds the full saved block entity data, or null where the position had no block
     * entity.
     */
    private record Snapshot(BlockPos position, BlockState state, CompoundTag blockEntity) {
    }

    /**
     * Captures every position of every part box, so overlapping parts capture a shared position
     * twice. The list grows with volume: a 16 by 10 by 16 box alone adds 2,560 snapshots.
     */
    private static List<Snapshot> capture(ServerLevel level, List<PreparedPart> parts) {
        List<Snapshot> result = new ArrayList<>();
        for (PreparedPart part : parts) {
            BlockBox box = part.bounds();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        BlockPos position = new BlockPos(x, y, z);
                        BlockEntity blockEntity = level.getBlockEntity(position);
                        result.add(new Snapshot(position, level.getBlockState(position),
                                blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess())));
                    }
                }
            }
        }
        return result;
    }

    /** Restores in capture order; a position captured twice ends with its first capture. */
    private static void restore(ServerLevel level, List<Snapshot> snapshots) {
        // Walks the list from the end, so the earliest snapshot of a position is written last and
        // wins.
        for (int index = snapshots.size() - 1; index >= 0; index--) {
            Snapshot snapshot = snapshots.get(index);
            BlockEntity current = level.getBlockEntity(snapshot.position());
            if (current instanceof Container container) container.clearContent();
            if (current != null) level.removeBlockEntity(snapshot.position());
            // Restoring uses CLEAR_FLAGS as well, so replacing blocks placed by the reset drops
            // nothing.
            level.setBlock(snapshot.position(), snapshot.state(), CLEAR_FLAGS);
            if (snapshot.blockEntity() != null) {
                // Setting a state with a block entity can create a fresh empty one, which is
                // removed so the saved data can be loaded in its place.
                level.removeBlockEntity(snapshot.position());
                BlockEntity restored = BlockEntity.loadStatic(snapshot.position(), snapshot.state(),
                        snapshot.blockEntity(), level.registryAccess());
                // If the saved data cannot be loaded, the position keeps its block state with no
                // block entity.
                if (restored != null) level.setBlockEntity(restored);
            }
        }
    }

    private static long resetSeed(PoiRecord poi, UUID missionUuid) {
        // Builds a name-based UUID from the POI id, mission id and generation seed, so the same
        // POI and mission always give the same reset seed.
        UUID mixed = UUID.nameUUIDFromBytes(("dtc-mission-property-reset\0" + poi.poiUuid() + '\0' + missionUuid
                + '\0' + poi.generationSeed()).getBytes(StandardCharsets.UTF_8));
        // XOR folds the UUID's 128 bits into the 64-bit seed.
        return mixed.getMostSignificantBits() ^ mixed.getLeastSignificantBits();
    }
}
