/*
 * Clears natural terrain and fluids out of settlement interiors when a chunk loads, and records a
 * receipt for each POI and chunk so a finished repair is skipped on later loads. onChunkLoad
 * gathers POIs near the chunk from the settlement index and keeps those whose interior room bounds
 * or marker clearance boxes overlap the chunk's columns. It drops those whose receipt is already
 * complete, calls clearTerrain for every remaining box, and writes receipts only after all
 * clearing has succeeded. isNaturalTerrain decides which blocks are removable, and receipt ties
 * each repair to dimension, POI, packed chunk position and POLICY_VERSION.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.index.CityVegetationRepairSavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoadedCityInteriorRepairService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadedCityInteriorRepairService.class);
    /**
     * Part of every receipt key, so a different value produces keys that differ from those already
     * stored and the repair becomes pending again for chunks handled before.
     */
    public static final int POLICY_VERSION = 1002;

    public void onChunkLoad(ServerLevel level, ChunkAccess loadedChunk) {
        // Only LevelChunk instances are repaired; any other ChunkAccess passed in is ignored.
        if (!(loadedChunk instanceof LevelChunk chunk)) return;
        String dimension = level.dimension().identifier().toString();
        // The search origin is the chunk's middle column at the level's minimum Y.
        BlockPos center = new BlockPos(chunk.getPos().getMiddleBlockX(), level.getMinY(), chunk.getPos().getMiddleBlockZ());
        var index = SettlementIndexSavedData.get(level.getServer());
        Map<UUID,PoiRecord> nearby = new LinkedHashMap<>();
        // Each tier from 1 to 6 is queried within radius 32 of the origin; putIfAbsent keeps the
        // first record seen for a UUID, so a POI returned by several tiers is handled once, in
        // first-seen order.
        for (int tier=1; tier<=6; tier++) index.findPois(dimension, center, 32, tier).forEach(poi -> nearby.putIfAbsent(poi.poiUuid(), poi));
        final List<PoiRecord> intersecting;
        try {
            // Building boxes can throw on malformed marker metadata; the whole chunk is then
            // abandoned for this load, with nothing cleared and no receipt written.
            intersecting = nearby.values().stream()
                    .filter(poi -> clearanceBoxes(poi).stream().anyMatch(bounds -> intersectsChunk(bounds, chunk.getPos())))
                    .toList();
        } catch (RuntimeException exception) {
            LOGGER.error("DTC authored-clearance repair rejected malformed metadata for chunk {}", chunk.getPos(), exception);
            return;
        }
        if (intersecting.isEmpty()) return;
        var receipts = CityVegetationRepairSavedData.get(level.getServer());
        // Only POIs without a completed receipt for this exact dimension, POI, chunk and policy
        // version are cleared.
        List<PoiRecord> pending = intersecting.stream().filter(poi -> !receipts.isComplete(receipt(dimension, poi, chunk.getPos()))).toList();
        if (pending.isEmpty()) return;
        try {
            int removed = 0;
            // Every box is cleared before any receipt is written; if one throws midway, blocks
            // already set to air stay air and no receipt is stored, and a later attempt no longer
            // counts those air blocks as terrain.
            for (PoiRecord poi : pending) for (BlockBox bounds : clearanceBoxes(poi)) removed += clearTerrain(chunk, bounds);
            pending.forEach(poi -> receipts.complete(receipt(dimension, poi, chunk.getPos())));
            // Nothing is logged when every pending box was already free of terrain.
            if (removed > 0) {
                LOGGER.info("DTC repaired filled authored interiors: poiCount={}, chunk={}, blocks={}, policyVersion={}, forcedChunkLoads=0, chunkTickets=0", pending.size(), chunk.getPos(), removed, POLICY_VERSION);
            }
        } catch (RuntimeException exception) {
            LOGGER.error("DTC authored-interior repair failed closed for chunk {}; no receipt was written", chunk.getPos(), exception);
        }
    }

    /**
     * The boxes to clear are the bounds of every room flagged interior plus the boxes
     * TerrainClearanceMetadata reads from each mission marker; the returned list is unmodifiable.
     */
    private static List<BlockBox> clearanceBoxes(PoiRecord poi) {
        ArrayList<BlockBox> result = new ArrayList<>();
        poi.rooms().stream().filter(WorldRoom::interior).map(WorldRoom::bounds).forEach(result::add);
        poi.missionMarkers().stream().flatMap(marker -> TerrainClearanceMetadata.boxes(marker).stream()).forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * Clamps the box to this chunk's columns and to Y from chunk.getMinY() up to chunk.getMaxY() -
     * 1, then counts replaced blocks; for example box X -20..5 in chunk 0 (blocks 0..15) scans X
     * 0..5, and a box outside the chunk yields min > max and returns 0.
     */
    private static int clearTerrain(LevelChunk chunk, BlockBox bounds) {
        int minX = Math.max(bounds.minX(), chunk.getPos().getMinBlockX());
        int maxX = Math.min(bounds.maxX(), chunk.getPos().getMaxBlockX());
        int minZ = Math.max(bounds.minZ(), chunk.getPos().getMinBlockZ());
        int maxZ = Math.min(bounds.maxZ(), chunk.getPos().getMaxBlockZ());
        int minY = Math.max(bounds.minY(), chunk.getMinY());
        int maxY = Math.min(bounds.maxY(), chunk.getMaxY() - 1);
        if (minX > maxX || minY > maxY || minZ > maxZ) return 0;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int removed = 0;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) for (int y = minY; y <= maxY; y++) {
            position.set(x, y, z);
            BlockState state = chunk.getBlockState(position);
            if (isNaturalTerrain(state)) {
                // Replaced with air using update flags 816; each replacement adds one to the count
                // reported in the log.
                chunk.setBlockState(position, Blocks.AIR.defaultBlockState(), 816);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Block entities are rejected first; water and lava match before the namespace test, and any
     * block outside the minecraft namespace is never terrain even if it carries one of the tags
     * below.
     */
    public static boolean isNaturalTerrain(BlockState state) {
        if (state.hasBlockEntity()) return false;
        if (state.is(Blocks.WATER) || state.is(Blocks.LAVA))
            return true;
        if (!"minecraft".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) return false;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Matches the overworld and nether stone, dirt and sand tags, gravel, clay, plain
        // terracotta, or any vanilla id ending in _ore, such as iron_ore or deepslate_iron_ore.
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(Blocks.TERRACOTTA)
                || path.endsWith("_ore");
    }

    /**
     * Inclusive overlap test on X and Z only; Y is ignored here and clamped later in clearTerrain.
     */
    private static boolean intersectsChunk(BlockBox bounds, ChunkPos chunk) {
        return bounds.minX() <= chunk.getMaxBlockX() && bounds.maxX() >= chunk.getMinBlockX()
                && bounds.minZ() <= chunk.getMaxBlockZ() && bounds.maxZ() >= chunk.getMinBlockZ();
    }

    /**
     * The chunk is stored as its packed long, so the key is stable for the same dimension, POI,
     * chunk and policy.
     */
    private static CityVegetationRepairSavedData.CompletionKey receipt(String dimension, PoiRecord poi, ChunkPos chunk) {
        return new CityVegetationRepairSavedData.CompletionKey(dimension, poi.poiUuid(), chunk.pack(), POLICY_VERSION);
    }
}
