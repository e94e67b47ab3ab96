/*
 * Places at most one static decoration block per chunk during worldgen, and only when the region
 * is centred on that chunk. place first gates the chunk with the seeded density policies and a
 * section-palette road scan. It then tries two planner positions, choosing a roadside or natural
 * palette by biome and by whether a carriageway lies 2–3 blocks away along one axis, and resolves
 * and orients the block. placeCandidate then checks reserves, support, slope, structure pieces and
 * air clearance before setting the block. One MutableBlockPos is threaded through every helper and
 * reset with set before each read, so no position is carried between calls.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.fml.ModList;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBlockTags;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

public final class PhaseFourDecorWorldgen {
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Horizontal keep-out distance around the layout origin; reserved adds the entry's footprint
   * radius before squaring.
   */
  private static final int SPAWN_RESERVE_RADIUS = 64;
  private static final int TRADER_RESERVE_RADIUS = 48;
  /**
   * Farthest axis distance probed for a carriageway; probing starts at 2 because distance 1 is
   * already inside the 3x3 on-road check.
   */
  private static final int ROAD_SEARCH_RADIUS = 3;
  /**
   * A carriageway only counts if it lies within this many blocks above or below the candidate's
   * floor height.
   */
  private static final int ROAD_VERTICAL_TOLERANCE = 2;
  /**
   * Heightmap top plus up to two blocks below are examined, three levels in all.
   */
  private static final int SURFACE_SEARCH_DEPTH = 2;
  /**
   * Blocks above the support that must be free; also bounds the support height against the chunk's
   * max Y.
   */
  private static final int CLEARANCE_HEIGHT = 2;
  /**
   * Blocks directly under a roadside support that must also be dry, entity-free and sturdy.
   */
  private static final int ROADSIDE_FOUNDATION_DEPTH = 3;
  /**
   * Length of the strip, leading away from the road, that must stay open behind a roadside
   * decoration.
   */
  private static final int ACCESS_RESERVE_DEPTH = 4;
  private static final Predicate<BlockState> ROAD_STATE =
      state -> state.is(DtcBlockTags.CITY_ROAD_PALETTE_V2);
  /**
   * Keys of the form id|reason; the concurrent set lets parallel chunk threads log each warning
   * only once.
   */
  private static final Set<String> MISSING_LOGGED = ConcurrentHashMap.newKeySet();
  /**
   * combine compares contexts with != (reference identity), which works because roadsideContext
   * only ever yields these five constants.
   */
  private static final RoadsideContext NO_ROAD = new RoadsideContext(0, 0);
  private static final RoadsideContext ROAD_EAST = new RoadsideContext(1, 0);
  private static final RoadsideContext ROAD_WEST = new RoadsideContext(-1, 0);
  private static final RoadsideContext ROAD_SOUTH = new RoadsideContext(0, 1);
  private static final RoadsideContext ROAD_NORTH = new RoadsideContext(0, -1);

  private PhaseFourDecorWorldgen() {}

  public static boolean place(
      WorldGenRegion region,
      ChunkAccess chunk,
      DtcCityWorldV10ChunkGenerator generator,
      StructureManager structures) {
    ChunkPos position = chunk.getPos();
    // Any chunk other than the region's center returns false, and in that case no metrics are
    // recorded.
    if (!region.getCenter().equals(position)) {
      return false;
    }
    long startedAt = System.nanoTime();
    long seed = region.getSeed();
    // Both decisions depend only on the level seed and chunk coordinates, so a chunk gets the same
    // answer every time it is generated.
    boolean naturalChunk =
        PhaseFourDensityPolicy.wildernessSceneryChunkEnabled(seed, position.x(), position.z());
    boolean roadChunk =
        PhaseFourDensityPolicy.roadsideSceneryChunkEnabled(seed, position.x(), position.z());
    if (!naturalChunk && !roadChunk) {
      PhaseFourWorldgenMetrics.decor(0L, 0L, System.nanoTime() - startedAt);
      return false;
    }
    // When no section palette can hold a road-palette state, roadside lookups are skipped and only
    // natural decor stays possible.
    boolean roadState = containsRoadState(chunk);
    if (!naturalChunk && !roadState) {
      PhaseFourWorldgenMetrics.decor(0L, 0L, System.nanoTime() - startedAt);
      return false;
    }
    // Structure starts are needed only for the natural-decor structure test, and only when the
    // chunk references any structure at all.
    List<StructureStart> starts =
        !naturalChunk || chunk.getAllReferences().isEmpty()
            ? List.of()
            : structures.startsForStructure(position.x(), position.z(), structure -> true);
    PhaseFourDecorCatalog.Snapshot decor =
        RuntimeCatalogContexts.get().require(region.getLevel()).phaseFourDecor();
    Map<Identifier, PhaseFourDecorDocument.Palette> naturalPalettes = decor.palettesByBiome();
    Map<Identifier, PhaseFourDecorDocument.Palette> roadsidePalettes =
        decor.roadsidePalettesByBiome();
    // A null layout makes reserved never block placement.
    ZoneLayoutSnapshot layout =
        generator.boundZoneLayoutSnapshot().map(ZoneLayoutSnapshot.class::cast).orElse(null);
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    int attempts = 0;
    int placed = 0;

    // index is also compared against the palette's attemptsPerChunk, so a palette with one attempt
    // only ever uses slot 0.
    for (int index = 0; index < 2; index++) {
      PhaseFourDecorPlanner.LocalPosition local =
          PhaseFourDecorPlanner.localPosition(seed, position.x(), position.z(), index);
      int floorY = chunk.getHeight(
          Heightmap.Types.OCEAN_FLOOR_WG,
          local.localX(),
          local.localZ());
      // Skips columns whose floor is below the world or whose two clearance blocks would pass the
      // chunk's max Y.
      if (floorY < chunk.getMinY() || floorY + CLEARANCE_HEIGHT > chunk.getMaxY()) {
        continue;
      }
      var biome = region.getBiome(pos.set(
          position.getMinBlockX() + local.localX(),
          floorY,
          position.getMinBlockZ() + local.localZ()));
      var biomeKey = biome.unwrapKey();
      if (biomeKey.isEmpty()) {
        continue;
      }
      Identifier biomeId = biomeKey.orElseThrow().identifier();
      RoadsideContext road =
          roadState ? roadsideContext(chunk, position, local.localX(), local.localZ(), floorY, pos)
              : NO_ROAD;
      // A slot beside a road needs roadChunk and any other slot needs naturalChunk; e.g. with
      // naturalChunk true and roadChunk false, a slot 3 blocks west of a carriageway is skipped.
      if (road.present() && !roadChunk || !road.present() && !naturalChunk) {
        continue;
      }
      PhaseFourDecorDocument.Palette palette =
          (road.present() ? roadsidePalettes : naturalPalettes).get(biomeId);
      // No palette for the biome, or a slot index beyond the palette's attempt count, means this
      // slot is skipped.
      if (palette == null || index >= palette.attemptsPerChunk()) {
        continue;
      }
      PhaseFourDecorPlanner.Candidate candidate =
          PhaseFourDecorPlanner.candidate(seed, position.x(), position.z(), index, palette);
      PhaseFourDecorDocument.Entry entry = palette.entries().get(candidate.entryIndex());
      // Counted as soon as an entry is chosen, even if it later turns out unsupported, unresolved
      // or unplaceable.
      ++attempts;
      if (!entry.supportsGenerator(generator.generatorVersion())) {
        continue;
      }
      Block block = resolve(entry);
      if (block == null) {
        continue;
      }
      BlockState state = orientedState(entry, block, candidate.facingIndex());
      // A null state was already logged inside orientedState; states with a block entity are
      // refused and logged here once per block id.
      if (state == null || state.hasBlockEntity()) {
        if (state != null) {
          logOnce(entry.blockId(), "static Phase-4 entry has a BlockEntity");
        }
        continue;
      }
      if (placeCandidate(
          region,
          chunk,
          position,
          layout,
          entry,
          state,
          candidate,
          structures,
          starts,
          road.present() ? road : NO_ROAD,
          pos)) {
        // Stops after the first success, so a chunk receives at most one decoration.
        placed = 1;
        break;
      }
    }
    PhaseFourWorldgenMetrics.decor(attempts, placed, System.nanoTime() - startedAt);
    return placed > 0;
  }

  private static boolean containsRoadState(ChunkAccess chunk) {
    for (var section : chunk.getSections()) {
      if (section.maybeHas(ROAD_STATE)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any carriageway in the 3x3 around the column means the column is on the road and gets NO_ROAD.
   * Otherwise distances 2 and 3 are probed on all four axes. A single direction found at one or
   * both distances is returned, e.g. road east at 2 and 3 gives ROAD_EAST, while road east at 2
   * and west at 3 is ambiguous and gives NO_ROAD.
   */
  private static RoadsideContext roadsideContext(
      ChunkAccess chunk,
      ChunkPos position,
      int localX,
      int localZ,
      int floorY,
      BlockPos.MutableBlockPos pos) {
    for (int x = -1; x <= 1; x++) {
      for (int z = -1; z <= 1; z++) {
        if (carriagewayAt(chunk, position, localX + x, localZ + z, floorY, pos)) {
          return NO_ROAD;
        }
      }
    }
    RoadsideContext accumulated = NO_ROAD;
    for (int distance = 2; distance <= ROAD_SEARCH_RADIUS; distance++) {
      RoadsideContext east = carriagewayAt(
              chunk, position, localX + distance, localZ, floorY, pos)
          ? ROAD_EAST
          : NO_ROAD;
      RoadsideContext west = carriagewayAt(
              chunk, position, localX - distance, localZ, floorY, pos)
          ? ROAD_WEST
          : NO_ROAD;
      RoadsideContext south = carriagewayAt(
              chunk, position, localX, localZ + distance, floorY, pos)
          ? ROAD_SOUTH
          : NO_ROAD;
      RoadsideContext north = carriagewayAt(
              chunk, position, localX, localZ - distance, floorY, pos)
          ? ROAD_NORTH
          : NO_ROAD;
      accumulated = combine(accumulated, east);
      if (accumulated == null) {
        return NO_ROAD;
      }
      accumulated = combine(accumulated, west);
      if (accumulated == null) {
        return NO_ROAD;
      }
      accumulated = combine(accumulated, south);
      if (accumulated == null) {
        return NO_ROAD;
      }
      accumulated = combine(accumulated, north);
      if (accumulated == null) {
        return NO_ROAD;
      }
    }
    return accumulated;
  }

  /**
   * An absent next keeps the accumulated value, and the same direction keeps it too. Two different
   * present directions yield null, which callers read as ambiguous.
   */
  private static RoadsideContext combine(
      RoadsideContext accumulated,
      RoadsideContext next) {
    if (!next.present()) {
      return accumulated;
    }
    return accumulated.present() && accumulated != next ? null : next;
  }

  /**
   * Columns outside the center chunk are never probed and count as no road. Scanning from the
   * heightmap top, the first non-replaceable block that is not a carriageway ends the search. A
   * carriageway must sit within the vertical tolerance, e.g. expected 64 and road at 67 gives
   * false.
   */
  private static boolean carriagewayAt(
      ChunkAccess chunk,
      ChunkPos position,
      int localX,
      int localZ,
      int expectedY,
      BlockPos.MutableBlockPos pos) {
    if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
      return false;
    }
    int topY = chunk.getHeight(
        Heightmap.Types.OCEAN_FLOOR_WG,
        localX,
        localZ);
    for (int depth = 0; depth <= SURFACE_SEARCH_DEPTH; depth++) {
      int y = topY - depth;
      if (y < chunk.getMinY()) {
        return false;
      }
      BlockState state = chunk.getBlockState(pos.set(
          position.getMinBlockX() + localX,
          y,
          position.getMinBlockZ() + localZ));
      if (state.is(DtcBlockTags.CITY_CARRIAGEWAY_V2)) {
        return Math.abs(y - expectedY) <= ROAD_VERTICAL_TOLERANCE;
      }
      if (!replaceable(state)) {
        return false;
      }
    }
    return false;
  }

  private static Block resolve(PhaseFourDecorDocument.Entry entry) {
    // A null or blank optionalMod means no mod requirement; an unloaded mod makes the entry
    // unresolvable.
    if (entry.optionalMod() != null
        && !entry.optionalMod().isBlank()
        && !ModList.get().isLoaded(entry.optionalMod())) {
      logOnce(entry.blockId(), "optional mod is absent");
      return null;
    }
    Block block = BuiltInRegistries.BLOCK
        .getOptional(Identifier.parse(entry.blockId()))
        .orElse(null);
    // AIR is treated like a missing registry entry, so the entry is skipped rather than placing
    // nothing.
    if (block == null || block == Blocks.AIR) {
      logOnce(entry.blockId(), "registry entry is absent");
      return null;
    }
    return block;
  }

  private static BlockState orientedState(
      PhaseFourDecorDocument.Entry entry,
      Block block,
      int facingIndex) {
    BlockState state = block.defaultBlockState();
    // Entries without horizontalFacing keep the default state and ignore facingIndex.
    if (!entry.horizontalFacing()) {
      return state;
    }
    // Returning null makes place skip the slot.
    if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
      logOnce(entry.blockId(), "audited horizontal FACING property is absent");
      return null;
    }
    Direction facing = Direction.from2DDataValue(facingIndex);
    return state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
  }

  /**
   * Runs the cheap checks first: footprint bounds, then spawn and trader reserves, then the center
   * support, then for roadside the access corridor. Each footprint column then needs a support
   * within maxSlope of the center, no structure piece (natural decor only) and free clearance. The
   * last checks are canSurvive and the actual setBlock.
   */
  private static boolean placeCandidate(
      WorldGenRegion region,
      ChunkAccess chunk,
      ChunkPos position,
      ZoneLayoutSnapshot layout,
      PhaseFourDecorDocument.Entry entry,
      BlockState state,
      PhaseFourDecorPlanner.Candidate candidate,
      StructureManager structures,
      List<StructureStart> starts,
      RoadsideContext road,
      BlockPos.MutableBlockPos pos) {
    int footprint = entry.footprintRadius();
    int worldX = position.getMinBlockX() + candidate.localX();
    int worldZ = position.getMinBlockZ() + candidate.localZ();
    // The whole footprint must fit in the center chunk, e.g. radius 1 allows local X and Z only
    // from 1 to 14.
    if (!insideCenterChunk(position, worldX, worldZ, footprint)
        || reserved(layout, worldX, worldZ, footprint)) {
      return false;
    }
    int supportY = supportY(
        region,
        chunk,
        position,
        candidate.localX(),
        candidate.localZ(),
        road.present(),
        pos);
    // Integer.MIN_VALUE is supportY's no-support sentinel.
    if (supportY == Integer.MIN_VALUE || supportY + CLEARANCE_HEIGHT > chunk.getMaxY()) {
      return false;
    }
    int baseY = supportY + 1;
    if (road.present() && !accessCorridorClear(
        chunk,
        position,
        candidate.localX(),
        candidate.localZ(),
        baseY,
        road,
        pos)) {
      return false;
    }
    for (int x = -footprint; x <= footprint; x++) {
      for (int z = -footprint; z <= footprint; z++) {
        int localX = candidate.localX() + x;
        int localZ = candidate.localZ() + z;
        // The center reuses its support height. Other columns are rejected on slope, e.g. support
        // 64, neighbour 66, maxSlope 1 gives a difference of 2, which fails.
        int neighbourSupport = x == 0 && z == 0 ? supportY
            : supportY(region, chunk, position, localX, localZ, road.present(), pos);
        if (neighbourSupport == Integer.MIN_VALUE
            || Math.abs(neighbourSupport - supportY) > entry.maxSlope()) {
          return false;
        }
        if (!road.present()
            && intersectsStructurePiece(
                structures,
                starts,
                worldX + x,
                neighbourSupport,
                baseY,
                worldZ + z,
                pos)) {
          return false;
        }
        for (int y = 0; y < CLEARANCE_HEIGHT; y++) {
          BlockState occupant = chunk.getBlockState(pos.set(worldX + x, baseY + y, worldZ + z));
          boolean origin = x == 0 && z == 0 && y == 0;
          // Only the origin cell may hold a replaceable non-air block, which the decoration
          // overwrites; every other clearance cell must be air.
          if (origin ? !replaceable(occupant) : !occupant.isAir()) {
            return false;
          }
        }
      }
    }
    BlockPos origin = new BlockPos(worldX, baseY, worldZ);
    if (!state.canSurvive(region, origin)) {
      return false;
    }
    // Raw block update flags for worldgen placement.
    return region.setBlock(origin, state, 816);
  }

  private static boolean intersectsStructurePiece(
      StructureManager structures,
      List<StructureStart> starts,
      int x,
      int supportY,
      int baseY,
      int z,
      BlockPos.MutableBlockPos pos) {
    // Tests the column's own support block and then the two clearance cells at the shared base
    // height.
    if (structurePieceAt(structures, starts, pos.set(x, supportY, z))) {
      return true;
    }
    for (int offset = 0; offset < CLEARANCE_HEIGHT; offset++) {
      if (structurePieceAt(structures, starts, pos.set(x, baseY + offset, z))) {
        return true;
      }
    }
    return false;
  }

  private static boolean structurePieceAt(
      StructureManager structures,
      List<StructureStart> starts,
      BlockPos pos) {
    for (StructureStart start : starts) {
      // The cheap bounding-box test filters starts before the per-piece lookup.
      if (start.isValid()
          && start.getBoundingBox().isInside(pos)
          && structures.structureHasPieceAt(pos, start)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Walks down from the heightmap top. A replaceable block that fails any support test is stepped
   * past, while a non-replaceable one ends the search. The first passing block is returned once
   * everything above it up to the top is replaceable. E.g. topY 70 holding a replaceable plant
   * outside the support tag, over a valid block at 69, returns 69.
   */
  private static int supportY(
      WorldGenRegion region,
      ChunkAccess chunk,
      ChunkPos position,
      int localX,
      int localZ,
      boolean roadside,
      BlockPos.MutableBlockPos pos) {
    if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
      return Integer.MIN_VALUE;
    }
    int topY = chunk.getHeight(
        Heightmap.Types.OCEAN_FLOOR_WG,
        localX,
        localZ);
    for (int depth = 0; depth <= SURFACE_SEARCH_DEPTH; depth++) {
      int y = topY - depth;
      if (y < chunk.getMinY()) {
        return Integer.MIN_VALUE;
      }
      int worldX = position.getMinBlockX() + localX;
      int worldZ = position.getMinBlockZ() + localZ;
      BlockPos.MutableBlockPos supportPos = pos.set(worldX, y, worldZ);
      BlockState support = chunk.getBlockState(supportPos);
      if (!validSupport(support, roadside)
          || !support.getFluidState().isEmpty()
          || support.hasBlockEntity()
          || !support.isFaceSturdy(region, supportPos, Direction.UP)
          || roadside
          && !roadsideFoundation(
              region,
              chunk,
              worldX,
              y,
              worldZ,
              pos)) {
        if (!replaceable(support)) {
          return Integer.MIN_VALUE;
        }
        continue;
      }
      for (int clearY = y + 1; clearY <= topY; clearY++) {
        if (!replaceable(chunk.getBlockState(pos.set(worldX, clearY, worldZ)))) {
          return Integer.MIN_VALUE;
        }
      }
      return y;
    }
    return Integer.MIN_VALUE;
  }

  private static boolean roadsideFoundation(
      WorldGenRegion region,
      ChunkAccess chunk,
      int worldX,
      int supportY,
      int worldZ,
      BlockPos.MutableBlockPos pos) {
    // All three blocks beneath the support must pass; running below the world's min Y fails the
    // foundation.
    for (int depth = 1; depth <= ROADSIDE_FOUNDATION_DEPTH; depth++) {
      int y = supportY - depth;
      if (y < chunk.getMinY()) {
        return false;
      }
      BlockPos.MutableBlockPos foundationPos = pos.set(worldX, y, worldZ);
      BlockState foundation = chunk.getBlockState(foundationPos);
      if (!foundation.getFluidState().isEmpty()
          || foundation.hasBlockEntity()
          || !foundation.isFaceSturdy(region, foundationPos, Direction.UP)) {
        return false;
      }
    }
    return true;
  }

  /**
   * inward points away from the road and side is inward turned a quarter; a 4-deep, 3-wide, 2-high
   * strip must be replaceable and lie wholly in the chunk. E.g. ROAD_EAST checks x-1..x-4 across
   * z-1..z+1, so local X 3 fails at x-4 = -1.
   */
  private static boolean accessCorridorClear(
      ChunkAccess chunk,
      ChunkPos position,
      int localX,
      int localZ,
      int baseY,
      RoadsideContext road,
      BlockPos.MutableBlockPos pos) {
    int inwardX = -road.towardRoadX();
    int inwardZ = -road.towardRoadZ();
    int sideX = -inwardZ;
    int sideZ = inwardX;
    for (int forward = 1; forward <= ACCESS_RESERVE_DEPTH; forward++) {
      for (int side = -1; side <= 1; side++) {
        int candidateX = localX + inwardX * forward + sideX * side;
        int candidateZ = localZ + inwardZ * forward + sideZ * side;
        if (candidateX < 0
            || candidateX > 15
            || candidateZ < 0
            || candidateZ > 15) {
          return false;
        }
        for (int y = 0; y < CLEARANCE_HEIGHT; y++) {
          BlockState state = chunk.getBlockState(pos.set(
              position.getMinBlockX() + candidateX,
              baseY + y,
              position.getMinBlockZ() + candidateZ));
          if (!replaceable(state)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  private static boolean validSupport(
      BlockState state,
      boolean roadside) {
    // Roadside placements also accept the roadside support tag, while natural ones accept only the
    // natural tag.
    return state.is(DtcBlockTags.PHASE_FOUR_NATURAL_SUPPORT)
        || roadside && state.is(DtcBlockTags.CITY_ROADSIDE_SUPPORT_V2);
  }

  private static boolean replaceable(BlockState state) {
    // Blocks holding any fluid count as not replaceable, which rejects water and waterlogged
    // blocks; only air bypasses the fluid test.
    return state.isAir() || state.getFluidState().isEmpty() && state.canBeReplaced();
  }

  private static boolean insideCenterChunk(
      ChunkPos position,
      int x,
      int z,
      int radius) {
    // All four footprint edges must lie within the chunk's block bounds.
    return x - radius >= position.getMinBlockX()
        && x + radius <= position.getMaxBlockX()
        && z - radius >= position.getMinBlockZ()
        && z + radius <= position.getMaxBlockZ();
  }

  private static boolean reserved(
      ZoneLayoutSnapshot layout,
      int x,
      int z,
      int radius) {
    if (layout == null) {
      return false;
    }
    var origin = layout.origin();
    // Compared squared, in long; e.g. footprint 1 reserves everything within 65 blocks of the
    // origin, and 49 blocks of a trader anchor.
    if (squaredDistance(x, z, origin.x(), origin.z())
        <= square(SPAWN_RESERVE_RADIUS + radius)) {
      return true;
    }
    for (ZoneLayoutSnapshot.TraderAnchor trader : layout.traderAnchors()) {
      if (squaredDistance(x, z, trader.x(), trader.z())
          <= square(TRADER_RESERVE_RADIUS + radius)) {
        return true;
      }
    }
    return false;
  }

  private static long square(long value) {
    return value * value;
  }

  private static long squaredDistance(int x, int z, int otherX, int otherZ) {
    // Widening to long before subtracting keeps large coordinate differences and their squares
    // from overflowing int.
    long deltaX = (long) x - otherX;
    long deltaZ = (long) z - otherZ;
    return deltaX * deltaX + deltaZ * deltaZ;
  }

  private static void logOnce(String id, String reason) {
    // add returns false for a key already present, so each id and reason pair is warned about once
    // per class lifetime.
    if (MISSING_LOGGED.add(id + '|' + reason)) {
      LOGGER.warn("Skipping optional Phase-4 decor {} once: {}", id, reason);
    }
  }

  /**
   * Unit step from the candidate toward the nearest carriageway, or (0,0) when there is none.
   */
  private record RoadsideContext(int towardRoadX, int towardRoadZ) {
    private RoadsideContext {
      // Rejects diagonal or longer vectors so that accessCorridorClear's side vector stays a unit
      // step.
      if (Math.abs(towardRoadX) + Math.abs(towardRoadZ) > 1) {
        throw new IllegalArgumentException("roadside direction must be cardinal or absent");
      }
    }

    boolean present() {
      return towardRoadX != 0 || towardRoadZ != 0;
    }
  }
}
