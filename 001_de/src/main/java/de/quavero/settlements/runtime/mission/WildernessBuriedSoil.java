/*
 * Finds, claims and later frees a circular patch of untouched natural soil around a chosen center
 * for a buried-supplies mission. survey first checks that the whole footprint is loaded and valid,
 * then reads a three-block column under each position within the radius. It keeps every qualifying
 * block in a position-to-block map and keeps only those nearby targets whose surrounding soil
 * holds out through four shrinking rings. claim checks the mission, calls the reserve callback,
 * checks the mission again, rereads the terrain and then writes Origin records into per-chunk
 * attachments, but only once every chunk has merged. release strips a run's Origins from every
 * loaded chunk the footprint touches. The public entry points return false or null when they are
 * called off the server thread.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.zusatz.Zusatz;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class WildernessBuriedSoil {
    /**
     * Horizontal radius of the footprint; the x²+z² ≤ 25 test in survey admits 81 columns.
     */
    private static final int RADIUS = 5;
    private static final int SOIL_DEPTH = 3;
    /**
     * Counted in soil blocks, not columns: at three blocks per column, at least 14 qualifying
     * columns (42 entries) are needed.
     */
    private static final int MINIMUM_SOIL = 40;
    /**
     * Upper bound on the Origin records one chunk attachment may hold after merge; going past it
     * makes merge return null, which fails the whole claim.
     */
    private static final int MAX_ORIGINS_PER_CHUNK = 4096;
    /**
     * Registry id of the attachment type that unplaced reads for a chunk's map from packed
     * position to index.
     */
    private static final Identifier RUNTIME_STONE = Identifier.fromNamespaceAndPath("b7_core", "runtime_stone");

    private WildernessBuriedSoil() {
    }

    /**
     * Returns null when the footprint checks fail, or when the geometric survey finds too little
     * soil or no supported target.
     */
    public static BuriedSearchSite survey(ServerLevel level, BlockPos pos) {
        return validFootprint(level, pos) ? survey(pos, candidate -> readColumn(level, candidate)) : null;
    }

    /**
     * Checks only the center: two blocks above and below must be inside the build height, and the
     * two diagonal corners of the bounding square must lie inside the world border. The chunk
     * checks cover the whole square.
     */
    private static boolean validFootprint(ServerLevel level, BlockPos pos) {
        return level.getServer().isSameThread()
                && !level.isOutsideBuildHeight(pos.below(2))
                && !level.isOutsideBuildHeight(pos.above(2))
                && level.getWorldBorder().isWithinBounds(pos.offset(-RADIUS, 0, -RADIUS))
                && level.getWorldBorder().isWithinBounds(pos.offset(RADIUS, 0, RADIUS))
                && footprintLoaded(level, pos);
    }

    /**
     * Takes the column reader as a function, so the geometry runs the same over any source of
     * block ids. Each column yields SOIL_DEPTH ids from the surface down, or an empty list when
     * the column is rejected.
     */
    static BuriedSearchSite survey(BlockPos pos, Function<BlockPos, List<String>> column) {
        Map<BlockPos, String> soil = new LinkedHashMap<>();
        List<BlockPos> targets = new ArrayList<>();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                int distanceSquared = x * x + z * z;
                if (distanceSquared > RADIUS * RADIUS) continue;
                BlockPos columnPos = pos.offset(x, 0, z);
                List<String> depths = column.apply(columnPos);
                // A column counts only when all three blocks are natural soil, so partial columns
                // add nothing to the soil map.
                if (depths.size() != SOIL_DEPTH || !depths.stream().allMatch(BuriedSearchSite::naturalSoilBlock)) continue;
                for (int depth = 0; depth < SOIL_DEPTH; depth++) {
                    soil.put(columnPos.below(depth), depths.get(depth));
                }
                // Targets lie 1..3 blocks horizontally from the center and two blocks below the surface.
                if (distanceSquared >= 1 && distanceSquared <= 9) {
                    targets.add(columnPos.below(2));
                }
            }
        }
        // The center's own surface block must be in the map, so a site whose center column failed
        // is rejected even when enough other soil exists.
        if (soil.size() < MINIMUM_SOIL || !soil.containsKey(pos)) return null;
        // Sorting by packed position makes the target order the same on every run, whatever the
        // hash order of the inputs.
        List<BlockPos> supported = targets.stream()
                .filter(target -> enoughSoil(pos, target, soil))
                .sorted(Comparator.comparingLong(BlockPos::asLong))
                .toList();
        // The last flag marks the site as wilderness, which stillMatches requires before a claim.
        return supported.isEmpty() ? null : new BuriedSearchSite(pos, supported, soil, true);
    }

    private static List<String> readColumn(ServerLevel level, BlockPos ground) {
        // getChunkNow never loads or generates a chunk; an unloaded chunk just rejects the column.
        LevelChunk chunk = level.getChunkSource().getChunkNow(ground.getX() >> 4, ground.getZ() >> 4);
        if (chunk == null) return List.of();
        // ChunkAccess.getHeight gives the Y of the topmost blocking non-leaf block, so ground must
        // be that top block, with the two blocks above free of fluid and collision.
        int surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ground.getX() & 15, ground.getZ() & 15);
        if (surface != ground.getY() || !open(chunk, ground.above()) || !open(chunk, ground.above(2))) return List.of();
        List<String> depths = new ArrayList<>(SOIL_DEPTH);
        boolean deliberateRock = false;
        for (int depth = 0; depth < SOIL_DEPTH; depth++) {
            BlockPos pos = ground.below(depth);
            BlockState state = chunk.getBlockState(pos);
            String block = BuriedSoilOrigins.block(state);
            // Any waterlogged or non-natural block rejects the column, with depth 0 being the
            // surface block itself.
            if (!BuriedSearchSite.naturalSoilBlock(block) || !state.getFluidState().isEmpty()) return List.of();
            if (hardLayer(block)) {
                Holder<Biome> biome = level.getBiome(pos);
                BlockState expected = DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(biome, state);
                // With Java precedence this rejects a hard block either when it differs from what
                // the biome surface rule keeps and is not base stone below the top, or when
                // unplaced reports the position as recorded.
                if (expected != state && !(depth > 0 && state.is(BlockTags.BASE_STONE_OVERWORLD))
                        || !unplaced(chunk, pos)) return List.of();
                deliberateRock = true;
            }
            depths.add(block);
        }
        // Hard layers only count in untouched terrain: no structures and the generator's surface matches.
        if (deliberateRock) {
            ServerChunkCache chunkSource = level.getChunkSource();
            // The generator's base height is one above the top block, so it must equal
            // ground.getY() + 1. Any structure start or reference in the chunk also rejects the
            // column.
            if (!(chunkSource.getGenerator() instanceof DtcV4ChunkGenerator generator)
                    || !chunk.getAllStarts().isEmpty()
                    || !chunk.getAllReferences().isEmpty()
                    || generator.getBaseHeight(
                            ground.getX(), ground.getZ(), Heightmap.Types.OCEAN_FLOOR_WG,
                            level, chunkSource.randomState()) != ground.getY() + 1) return List.of();
        }
        return depths;
    }

    private static boolean open(LevelChunk chunk, BlockPos pos) {
        BlockState state = chunk.getBlockState(pos);
        return state.getFluidState().isEmpty() && state.getCollisionShape(chunk, pos).isEmpty();
    }

    private static boolean hardLayer(String block) {
        return switch (block) {
            case "minecraft:stone",
                 "minecraft:sandstone",
                 "minecraft:red_sandstone",
                 "minecraft:tuff",
                 "minecraft:deepslate",
                 "minecraft:basalt",
                 "minecraft:blackstone",
                 "minecraft:terracotta",
                 "minecraft:gray_terracotta",
                 "minecraft:brown_terracotta",
                 "minecraft:orange_terracotta",
                 "minecraft:packed_ice" -> true;
            default -> false;
        };
    }

    /**
     * Returns false when the attachment type is not registered. Returns true when the chunk has no
     * such data or no entry for this position. The map is keyed by the decimal string of the
     * packed position, and a non-negative Integer entry also passes.
     */
    private static boolean unplaced(LevelChunk chunk, BlockPos pos) {
        AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(RUNTIME_STONE);
        if (type == null) return false;
        Object data = Zusatz.getExistingDataOrNull(chunk, type);
        if (data == null) return true;
        if (!(data instanceof Map<?, ?> placements)) return false;
        Object index = placements.get(Long.toString(pos.asLong()));
        return index == null || (index instanceof Integer slot && slot >= 0);
    }

    private static boolean stillMatches(ServerLevel level, BuriedSearchSite site) {
        BlockPos center = site.center();
        // Re-derives the site from the live level before a claim, because terrain may have changed
        // since survey.
        if (!site.wilderness() || !validFootprint(level, center) || !site.soil().containsKey(center)) return false;
        int checked = 0;
        int expectedY = center.getY();
        // Only surface entries share the center's Y, so each column is reread once and its three
        // stored blocks compared in order.
        for (BlockPos position : site.soil().keySet()) {
            if (position.getY() != expectedY) continue;
            List<String> now = readColumn(level, position);
            if (now.size() != SOIL_DEPTH) return false;
            for (int i = 0; i < SOIL_DEPTH; i++) {
                if (!now.get(i).equals(site.soil().get(position.below(i)))) return false;
                checked++;
            }
        }
        // Every stored entry must have been compared; for 15 columns that is 45 entries checked
        // against a map of size 45.
        return checked == site.soil().size();
    }

    private static boolean enoughSoil(BlockPos center, BlockPos target, Map<BlockPos, String> soil) {
        // Each of four stages checks that the ring shrinking toward the target still holds enough soil.
        for (int reduction = 0; reduction < 4; reduction++) {
            // For stages 0 to 3 the factor is 0, 0.25, 0.5 and 0.75. The ring slides from the
            // center toward the target while its radius falls 5, 4, 3, 2, and the required count
            // falls 4, 3, 2, 1 times digsPerReduction(0).
            double factor = reduction / 4.0;
            double x = center.getX() + 0.5 + (target.getX() - center.getX()) * factor;
            double z = center.getZ() + 0.5 + (target.getZ() - center.getZ()) * factor;
            BuriedSupplySearch.Ring ring = new BuriedSupplySearch.Ring(x, z, RADIUS - 4.0 * factor);
            // Counts soil blocks at every depth, not columns. Only the exact target position is
            // excluded, so the other blocks in the target's column still count.
            long remaining = soil.keySet().stream()
                    .filter(candidate -> !candidate.equals(target))
                    .filter(candidate -> ring.contains(candidate.getX() + 0.5, candidate.getZ() + 0.5))
                    .count();
            if (remaining < (4 - reduction) * BuriedMissionRun.digsPerReduction(0)) return false;
        }
        return true;
    }

    /**
     * Returns true only after every chunk attachment is written; any earlier false leaves the
     * attachments untouched.
     */
    public static boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            BuriedSearchSite site, BooleanSupplier reserve) {
        ServerLevel level = player.level();
        if (!level.getServer().isSameThread()) return false;
        TraderMissionSavedData data = TraderMissionSavedData.get(level.getServer());
        BuriedMissionRun run = data.buriedSearch(mission.missionUuid());
        // Short-circuit order matters: reserve runs only for a current mission, and the mission is
        // checked again after reserve and the terrain reread.
        if (!current(player, mission, run, site) || !reserve.getAsBoolean()
                || !stillMatches(level, site) || !current(player, mission, run, site)) return false;
        var type = RuntimeAttachments.BURIED_SOIL.get();
        Map<LevelChunk, List<BuriedSoilChunkData.Origin>> additions = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, String> entry : site.soil().entrySet()) {
            BlockPos pos = entry.getKey();
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            // An unloaded chunk aborts before any merge, so a claim never covers only part of a
            // site.
            if (chunk == null) return false;
            additions.computeIfAbsent(chunk, ignored -> new ArrayList<>())
                    .add(new BuriedSoilChunkData.Origin(run.missionId(), run.ownerId(), pos.asLong(), entry.getValue()));
        }
        Map<LevelChunk, BuriedSoilChunkData> mutations = new LinkedHashMap<>();
        for (var entry : additions.entrySet()) {
            LevelChunk chunk = entry.getKey();
            BuriedSoilChunkData current = Zusatz.hasData(chunk, type)
                    ? Zusatz.getData(chunk, type) : BuriedSoilChunkData.empty();
            BuriedSoilChunkData next = merge(current, entry.getValue(),
                    incumbent -> data.buriedSearch(incumbent.missionId()) != null || hasLiveMission(data, incumbent));
            if (next == null) return false;
            mutations.put(chunk, next);
        }
        // A last mission check right before writing; all merges were computed first, so the write
        // loop cannot fail partway.
        if (!current(player, mission, run, site)) return false;
        mutations.forEach((chunk, attachment) -> {
            Zusatz.setData(chunk, type, attachment);
            chunk.markUnsaved();
        });
        return true;
    }

    /**
     * Returns null on a conflict or when the chunk would exceed MAX_ORIGINS_PER_CHUNK; otherwise
     * returns the union keyed by position, sorted and keeping current's schema.
     */
    static BuriedSoilChunkData merge(BuriedSoilChunkData current, List<BuriedSoilChunkData.Origin> additions,
            Predicate<BuriedSoilChunkData.Origin> owned) {
        Map<Long, BuriedSoilChunkData.Origin> origins = new HashMap<>();
        for (BuriedSoilChunkData.Origin origin : current.origins()) origins.put(origin.position(), origin);
        for (BuriedSoilChunkData.Origin addition : additions) {
            BuriedSoilChunkData.Origin existing = origins.get(addition.position());
            // An identical Origin at the same position is simply replaced, so claiming the same
            // site twice merges cleanly.
            if (existing != null && !existing.equals(addition) && owned.test(existing)) return null;
            origins.put(addition.position(), addition);
        }
        if (origins.size() > MAX_ORIGINS_PER_CHUNK) return null;
        return new BuriedSoilChunkData(current.schema(), origins.values().stream()
                .sorted(Comparator.comparingLong(BuriedSoilChunkData.Origin::position)).toList());
    }

    private static boolean hasLiveMission(TraderMissionSavedData data,
            BuriedSoilChunkData.Origin origin) {
        // An Origin is live when its owner's active mission has the same mission id and its phase
        // is not terminal.
        TraderMissionSavedData.ActiveMission active = data.active(origin.ownerId());
        return active != null
                && active.missionUuid().equals(origin.missionId())
                && !active.phase().terminal();
    }

    /**
     * Returns false off the server thread or in another dimension without touching any chunk.
     * Otherwise it cleans every loaded chunk and reports whether any chunk had to be skipped.
     */
    public static boolean release(ServerLevel level, BuriedMissionRun run) {
        if (!level.getServer().isSameThread() || !dimension(level).equals(run.dimension())) return false;
        BlockPos center = pos(run.center());
        var type = RuntimeAttachments.BURIED_SOIL.get();
        // The arithmetic shift rounds toward negative infinity: center x = -3 gives (-8) >> 4 = -1
        // and 2 >> 4 = 0, so chunks -1 and 0 are visited.
        int minChunkX = center.getX() - RADIUS >> 4;
        int maxChunkX = center.getX() + RADIUS >> 4;
        int minChunkZ = center.getZ() - RADIUS >> 4;
        int maxChunkZ = center.getZ() + RADIUS >> 4;
        boolean complete = true;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    // Unloaded chunks cannot be cleaned, so the release is reported as incomplete.
                    complete = false;
                    continue;
                }
                if (!Zusatz.hasData(chunk, type)) continue;
                BuriedSoilChunkData current = Zusatz.getData(chunk, type);
                BuriedSoilChunkData next = withoutRun(current, run);
                // withoutRun returns the same instance when nothing matched, so untouched chunks
                // are neither rewritten nor marked unsaved.
                if (next == current) continue;
                // An attachment left empty is removed rather than stored empty.
                if (next.origins().isEmpty()) Zusatz.removeData(chunk, type);
                else Zusatz.setData(chunk, type, next);
                chunk.markUnsaved();
            }
        }
        return complete;
    }

    /**
     * Drops only Origins whose mission id and owner id both match the run; other missions' records
     * in the same chunk remain.
     */
    static BuriedSoilChunkData withoutRun(BuriedSoilChunkData current, BuriedMissionRun run) {
        List<BuriedSoilChunkData.Origin> origins = current.origins().stream()
                .filter(origin -> !origin.missionId().equals(run.missionId())
                        || !origin.ownerId().equals(run.ownerId()))
                .toList();
        return origins.size() == current.origins().size()
                ? current
                : new BuriedSoilChunkData(current.schema(), origins);
    }

    /**
     * Same chunk span as release; returns false on the first chunk not already loaded.
     */
    private static boolean footprintLoaded(ServerLevel level, BlockPos center) {
        int minChunkX = center.getX() - RADIUS >> 4;
        int maxChunkX = center.getX() + RADIUS >> 4;
        int minChunkZ = center.getZ() - RADIUS >> 4;
        int maxChunkZ = center.getZ() + RADIUS >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    /**
     * Besides the many field checks, the player must be the exact object in the player list. The
     * saved data must hold these exact mission and run instances, and the settlement index must
     * still give this mission the objective lease on its POI.
     */
    private static boolean current(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            BuriedMissionRun run, BuriedSearchSite site) {
        ServerLevel level = player.level();
        if (run == null
                || !player.isAlive()
                || player.isRemoved()
                || player.hasDisconnected()
                || player.isSpectator()
                || player.getAbilities().instabuild
                || !"BURIED_SUPPLIES".equals(mission.type())
                || mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                || mission.legacyContract()
                || !run.ownerId().equals(player.getUUID())
                || !run.poiId().equals(mission.poiUuid())
                || !run.missionId().equals(mission.missionUuid())
                || !dimension(level).equals(run.dimension())
                || !run.dimension().equals(mission.targetDimension())
                || !site.center().equals(pos(run.center()))
                || !site.targets().contains(pos(run.target()))
                || !run.accepted().isEmpty()
                || !run.stageEnds().isEmpty()
                || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return false;
        TraderMissionSavedData data = TraderMissionSavedData.get(level.getServer());
        return data.active(player.getUUID()) == mission
                && data.buriedSearch(run.missionId()) == run
                && SettlementIndexSavedData.get(level.getServer())
                        .ownsObjectiveLease(mission.poiUuid(), mission.missionUuid());
    }

    private static BlockPos pos(BuriedSupplySearch.Cell cell) {
        return new BlockPos(cell.x(), cell.y(), cell.z());
    }

    /**
     * The dimension's identifier as a string, the form that run and mission dimensions are
     * compared against.
     */
    private static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }
}
