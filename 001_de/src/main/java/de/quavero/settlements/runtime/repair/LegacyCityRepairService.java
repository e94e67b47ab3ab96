/*
 * Inspects, and on request clears, natural terrain left inside a saved settlement POI's interior
 * rooms and terrain-clearance boxes, and reports the outcome as an Inspection record that the
 * manifest writer serializes. Each public inspect/apply pair calls one private routine per repair,
 * and only the apply flag decides whether blocks change. The basement routine runs preflight
 * checks, gathers deduplicated boxes, requires every covering chunk to be loaded already, scans
 * each distinct cell, and then optionally replaces natural terrain with air. The cabin-wall pair
 * always reports itself unavailable. Helpers that rebuild a cabin's placement from pinned worldgen
 * assets convert the model's quarter rotations and mirror flag into Minecraft's types.
 */
package de.quavero.settlements.runtime.repair;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.migration.LoadedCityInteriorRepairService;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class LegacyCityRepairService {
    /**
     * Reference origin used by targetOrigin to measure the transformed bounds before shifting them
     * onto the saved bounds.
     */
    private static final Geometry.BlockPosition ZERO = new Geometry.BlockPosition(0, 0, 0);
    /**
     * Flags passed to every setBlock call in the basement apply pass.
     */
    private static final int UPDATE_FLAGS = 18;
    private static final String CABIN_ID = "b7_settlements:cabin_06";

    public Inspection inspectBasement(ServerLevel level, PoiRecord record) {
        return basement(level, record, false);
    }

    public Inspection applyBasement(ServerLevel level, PoiRecord record) {
        return basement(level, record, true);
    }

    public Inspection inspectCabinWalls(ServerLevel level, PoiRecord record) {
        return cabinWalls(level, record, false);
    }

    public Inspection applyCabinWalls(ServerLevel level, PoiRecord record) {
        return cabinWalls(level, record, true);
    }

    private static Inspection basement(ServerLevel level, PoiRecord record, boolean apply) {
        String problem = preflight(level, record);
        List<BlockBox> boxes;
        try {
            // Box parsing runs before the preflight result is checked, and any runtime failure
            // becomes an unavailable report that carries the exception message.
            boxes = clearanceBoxes(record);
        } catch (RuntimeException exception) {
            return unavailable("BASEMENT", apply, record, "malformed authored clearance metadata: "
                    + exception.getMessage());
        }
        if (problem != null) {
            return unavailable("BASEMENT", apply, record, problem);
        }
        if (boxes.isEmpty()) {
            return unavailable("BASEMENT", apply, record,
                    "POI has no authored interior or terrain-clearance boxes");
        }
        // Chunks are only checked, never loaded, which is why successful reports always state zero
        // chunk loads and tickets.
        if (!allChunksLoaded(level, boxes)) {
            return unavailable("BASEMENT", apply, record,
                    "one or more exact clearance chunks are not already loaded");
        }
        // Keyed by packed block position, so insertion order follows the scan order of the boxes.
        Map<Long, BlockFinding> findings = new LinkedHashMap<>();
        int expectedCells = 0;
        int conflictCells = 0;
        // Boxes may overlap, so each cell is counted and examined once. Example: boxes
        // (0,0,0)-(1,1,1) and (1,0,0)-(2,1,1) hold 8 cells each but share 4, giving expectedCells
        // 12.
        Set<Long> visited = new HashSet<>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (BlockBox box : boxes) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    for (int x = box.minX(); x <= box.maxX(); x++) {
                        position.set(x, y, z);
                        if (visited.add(position.asLong())) {
                            expectedCells++;
                            BlockState state = level.getBlockState(position);
                            // Air counts toward expectedCells but is neither a candidate nor a
                            // conflict.
                            if (state.isAir()) {
                                continue;
                            }
                            if (LoadedCityInteriorRepairService.isNaturalTerrain(state)) {
                                findings.putIfAbsent(position.asLong(), finding(position, state, "NATURAL_TERRAIN"));
                            } else {
                                // Non-air blocks that are not natural terrain are only counted and
                                // are left in place.
                                conflictCells++;
                            }
                        }
                    }
                }
            }
        }
        int changed = 0;
        // Each candidate's state is read again before clearing, so a cell that changed since the
        // scan is skipped. changed only counts calls to setBlock that returned true.
        if (apply) {
            for (BlockFinding finding : findings.values()) {
                BlockPos pos = new BlockPos(finding.x(), finding.y(), finding.z());
                if (LoadedCityInteriorRepairService.isNaturalTerrain(level.getBlockState(pos))
                        && level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_FLAGS)) {
                    changed++;
                }
            }
        }
        return available("BASEMENT", apply, record, expectedCells, findings.size(), conflictCells,
                changed, findings.values());
    }

    /**
     * Reports unavailable whether or not apply is set; only the reported mode differs.
     */
    private static Inspection cabinWalls(ServerLevel level, PoiRecord record, boolean apply) {
        return unavailable("CABIN_WALLS", apply, record,
                "legacy editor-owned cabin repair is unavailable in the clean-room runtime");
    }

    /**
     * Rebuilds the placement of each template part of the POI's building from the pinned,
     * materialization-ready asset snapshot. It throws IllegalStateException when the definition or
     * asset is missing, when the part counts are zero or differ, when the recomputed bounds differ
     * from the saved ones, or when a template cannot be found.
     */
    private static PreparedCabin prepareCabin(ServerLevel level, PoiRecord record) {
        PinnedWorldgenContext context = PinnedWorldgenContexts.get().require(level);
        RuntimeAssetCatalog.Snapshot snapshot = context.runtimeAssets();
        if (!snapshot.materializationReady()) {
            throw new IllegalStateException("runtime assets are not materialization-ready");
        }
        BuildingDefinition definition = snapshot.buildingDefinitions().get(record.buildingId());
        RuntimeBuildingAsset asset = snapshot.plannerBuildings().stream()
                .filter(candidate -> candidate.id().equals(record.buildingId())).findFirst().orElse(null);
        if (definition == null || asset == null) {
            throw new IllegalStateException("current immutable cabin definition is missing");
        }
        if (definition.structureParts().isEmpty()
                || definition.structureParts().size() != asset.structureParts().size()) {
            throw new IllegalStateException("cabin definition/template part count differs or is empty");
        }
        AssetTransform transform = new AssetTransform(rotation(record.quarterTurnsClockwise()), record.mirror());
        Geometry.BlockPosition targetOrigin = targetOrigin(definition, record.worldBounds(), transform);
        Geometry.Bounds transformedBounds = CoordinateTransform.transformAround(definition.bounds(),
                definition.origin(), targetOrigin, transform);
        // Recomputing the bounds from the current definition and comparing them with the saved box
        // confirms that the saved placement still matches this definition before any part
        // positions are derived.
        if (!record.worldBounds().equals(box(transformedBounds))) {
            throw new IllegalStateException("saved cabin bounds do not match the current pinned definition");
        }
        List<PreparedPart> parts = new ArrayList<>();
        // Definition parts and template parts are paired by index, which the earlier count check
        // makes possible.
        for (int index = 0; index < definition.structureParts().size(); index++) {
            StructurePart part = definition.structureParts().get(index);
            TemplatePart templatePart = asset.structureParts().get(index);
            Geometry.BlockPosition target = CoordinateTransform.transformAround(part.bounds().min(),
                    definition.origin(), targetOrigin, transform);
            StructureTemplate template = StructureTemplateCache.get()
                    .find(context.catalogHash(), level.getStructureTemplateManager(),
                            Identifier.parse(templatePart.templateId()))
                    .orElseThrow(() -> new IllegalStateException("missing pinned template "
                            + templatePart.templateId()));
            // A mirrored transform maps to FRONT_BACK; every part shares the record's rotation.
            parts.add(new PreparedPart(template,
                    new BlockPos(target.x(), target.y(), target.z()),
                    minecraftRotation(transform.rotation()),
                    transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE));
        }
        return new PreparedCabin(List.copyOf(parts));
    }

    /**
     * Chooses the origin that makes the transformed minimum corner land on the target box's
     * minimum corner. Example: if transforming around ZERO gives a min of (-3,0,2) and the target
     * min is (100,64,50), the origin is (103,64,48). subtractExact throws on int overflow.
     */
    static Geometry.BlockPosition targetOrigin(BuildingDefinition definition, BlockBox targetBounds,
                                               AssetTransform transform) {
        Geometry.Bounds transformed = CoordinateTransform.transformAround(definition.bounds(),
                definition.origin(), ZERO, transform);
        return new Geometry.BlockPosition(
                Math.subtractExact(targetBounds.minX(), transformed.min().x()),
                Math.subtractExact(targetBounds.minY(), transformed.min().y()),
                Math.subtractExact(targetBounds.minZ(), transformed.min().z()));
    }

    /**
     * Combines the bounds of interior rooms with each mission marker's terrain-clearance boxes.
     * Boxes with identical coordinates collapse to one entry, which keeps the position of its
     * first insertion.
     */
    private static List<BlockBox> clearanceBoxes(PoiRecord record) {
        Map<String, BlockBox> boxesByKey = new LinkedHashMap<>();
        record.rooms().stream()
                .filter(WorldRoom::interior)
                .map(WorldRoom::bounds)
                .forEach(box -> boxesByKey.put(key(box), box));
        for (WorldMissionMarker marker : record.missionMarkers()) {
            for (BlockBox box : TerrainClearanceMetadata.boxes(marker)) {
                boxesByKey.put(key(box), box);
            }
        }
        return List.copyOf(boxesByKey.values());
    }

    /**
     * Six coordinates joined with colons, so only exactly equal boxes share a key.
     */
    private static String key(BlockBox box) {
        return box.minX() + ":" + box.minY() + ":" + box.minZ() + ":"
                + box.maxX() + ":" + box.maxY() + ":" + box.maxZ();
    }

    /**
     * Returns null when the level and record are usable, otherwise a reason for the unavailable
     * report. Dimensions are compared as identifier strings.
     */
    private static String preflight(ServerLevel level, PoiRecord record) {
        if (level == null || record == null) {
            return "level and POI are required";
        }
        if (!Objects.equals(record.dimension(), level.dimension().identifier().toString())) {
            return "POI is in another dimension";
        }
        if (record.worldBounds() == null) {
            return "POI has no saved world bounds";
        }
        return null;
    }

    private static boolean allChunksLoaded(ServerLevel level, List<BlockBox> boxes) {
        for (BlockBox box : boxes) {
            // Shifting right by 4 turns block coordinates into chunk coordinates and floors
            // negatives. Example: x from -1 to 17 covers chunks -1, 0 and 1.
            for (int chunkX = box.minX() >> 4; chunkX <= box.maxX() >> 4; chunkX++) {
                for (int chunkZ = box.minZ() >> 4; chunkZ <= box.maxZ() >> 4; chunkZ++) {
                    // getChunkNow returns null for a chunk that is not loaded instead of loading
                    // it.
                    if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * expected names the condition the block was flagged for, not a block to place.
     */
    private static BlockFinding finding(BlockPos pos, BlockState state, String expected) {
        return new BlockFinding(pos.getX(), pos.getY(), pos.getZ(), blockId(state), expected);
    }

    private static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * A ready report always has an empty reason, zero chunk loads and tickets, and the
     * backup/admin confirmation flag set.
     */
    private static Inspection available(String repair, boolean apply, PoiRecord record, int expected, int candidates,
                                        int conflicts, int changed, Collection<BlockFinding> findings) {
        return new Inspection(repair, apply ? "APPLY" : "DRY_RUN", record.poiUuid().toString(), record.buildingId(),
                record.dimension(), true, "", expected, candidates, conflicts, changed, 0, 0, true,
                List.copyOf(findings));
    }

    /**
     * A null record yields empty identity fields, so preflight failures can still be reported;
     * every count is zero.
     */
    private static Inspection unavailable(String repair, boolean apply, PoiRecord record, String reason) {
        return new Inspection(repair, apply ? "APPLY" : "DRY_RUN",
                record == null ? "" : record.poiUuid().toString(),
                record == null ? "" : record.buildingId(),
                record == null ? "" : record.dimension(),
                false, reason, 0, 0, 0, 0, 0, 0, true, List.of());
    }

    private static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /**
     * floorMod keeps negative or large turn counts within 0 to 3. Example: -1 becomes 3 (WEST) and
     * 5 becomes 1 (EAST).
     */
    private static Geometry.QuarterRotation rotation(int turns) {
        return switch (Math.floorMod(turns, 4)) {
            case 0 -> Geometry.QuarterRotation.NORTH;
            case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH;
            default -> Geometry.QuarterRotation.WEST;
        };
    }

    /**
     * Maps the model's clockwise quarter turns onto Minecraft's rotations; WEST, three clockwise
     * turns, equals one counterclockwise turn.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private record PreparedCabin(List<PreparedPart> parts) {}

    private record PreparedPart(StructureTemplate template, BlockPos origin, Rotation rotation, Mirror mirror) {}

    private record ExpectedBlock(BlockPos position, BlockState state) {}

    /**
     * One flagged cell: its coordinates, the registry id of the block found there, and the reason
     * it was flagged.
     */
    public record BlockFinding(int x, int y, int z, String currentBlock, String expectedBlock) {}

    /**
     * Serialized report shape. mode is APPLY or DRY_RUN, and candidateCells equals the size of
     * candidates in ready reports.
     */
    public record Inspection(String repair, String mode, String poiUuid, String buildingId, String dimension,
                             boolean ready, String reason, int expectedCells, int candidateCells,
                             int preservedConflictCells, int blockMutationsPerformed, int chunkLoadsPerformed,
                             int chunkTicketsCreated, boolean backupAndAdminConfirmationRequired,
                             List<BlockFinding> candidates) {
        public Inspection {
            // Copies the list so the record never shares the caller's list; List.copyOf rejects a
            // null list or null elements.
            candidates = List.copyOf(candidates);
        }
    }
}
