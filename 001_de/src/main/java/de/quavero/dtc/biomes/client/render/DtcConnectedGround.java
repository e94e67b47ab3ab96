/*
 * Decides which blocks count as connected ground for biome-aware rendering and whether a ground
 * block is open to the sky. groundState maps rooty Dynamic Trees blocks to the plain block they
 * stand for. Ground ids are recognised from fixed namespace and path lists. exposed checks fluid,
 * the covering block and sky light at the block above, and reads any lookup that throws as not
 * exposed.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.world.port262.PortBlocks;

import java.util.Set;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class DtcConnectedGround {
  private static final String MINECRAFT = "minecraft";
  private static final String DYNAMIC_TREES = "dynamictrees";

  /**
   * Plain vanilla ground paths, matched only in the minecraft namespace.
   */
  private static final Set<String> VANILLA_GROUND_PATHS = Set.of(
      "grass_block", "dirt", "coarse_dirt", "podzol", "moss_block",
      "gravel", "stone", "tuff", "basalt", "blackstone", "deepslate",
      "sand", "red_sand", "sandstone", "red_sandstone", "terracotta",
      "gray_terracotta", "brown_terracotta", "orange_terracotta",
      "snow", "snow_block");
  /**
   * Matched only in the dynamictrees namespace; each path has its own case in groundState.
   */
  private static final Set<String> ROOTY_GROUND_PATHS = Set.of(
      "rooty_grass_block", "rooty_dirt", "rooty_coarse_dirt", "rooty_podzol",
      "rooty_moss_block", "rooty_gravel", "rooty_stone", "rooty_deepslate",
      "rooty_sand", "rooty_red_sand", "rooty_terracotta",
      "rooty_brown_terracotta", "rooty_orange_terracotta");

  /// Vanilla non-occluding plants that may cover the ground without hiding
  /// it from the sky.
  private static final Set<String> VERIFIED_PLANT_PATHS = Set.of(
      "short_grass", "tall_grass", "fern", "large_fern", "short_dry_grass",
      "tall_dry_grass", "dead_bush", "bush", "firefly_bush", "brown_mushroom",
      "red_mushroom", "sweet_berry_bush", "leaf_litter", "pale_moss_carpet");

  private DtcConnectedGround() {
  }

  /**
   * Looks up the registry id and delegates, so a rooty state comes back as its plain counterpart.
   */
  static BlockState groundState(
      final BlockState origin
  ) {
    return groundState(
        BuiltInRegistries.BLOCK.getKey(origin.getBlock()),
        origin);
  }

  /// Maps Dynamic Trees rooty ground blocks to the plain ground block they
  /// stand for; every other state is returned unchanged.
  static BlockState groundState(
      final Identifier origin,
      final BlockState generatedState
  ) {
    // Other namespaces return before the switch, so a same-named path from another mod is never
    // mapped.
    if (!origin.getNamespace().equals(DYNAMIC_TREES)) {
      return generatedState;
    }
    return switch (origin.getPath()) {
      case "rooty_grass_block" -> Blocks.GRASS_BLOCK.defaultBlockState();
      case "rooty_dirt" -> Blocks.DIRT.defaultBlockState();
      case "rooty_coarse_dirt" -> Blocks.COARSE_DIRT.defaultBlockState();
      case "rooty_podzol" -> Blocks.PODZOL.defaultBlockState();
      case "rooty_moss_block" -> Blocks.MOSS_BLOCK.defaultBlockState();
      case "rooty_gravel" -> Blocks.GRAVEL.defaultBlockState();
      case "rooty_stone" -> Blocks.STONE.defaultBlockState();
      case "rooty_deepslate" -> Blocks.DEEPSLATE.defaultBlockState();
      case "rooty_sand" -> Blocks.SAND.defaultBlockState();
      case "rooty_red_sand" -> Blocks.RED_SAND.defaultBlockState();
      case "rooty_terracotta" -> Blocks.TERRACOTTA.defaultBlockState();
      case "rooty_brown_terracotta" -> PortBlocks
          .BROWN_TERRACOTTA.defaultBlockState();
      case "rooty_orange_terracotta" -> PortBlocks
          .ORANGE_TERRACOTTA.defaultBlockState();
      // Unlisted dynamictrees paths keep the generated state.
      default -> generatedState;
    };
  }

  /// Whether the id is a vanilla ground block or a Dynamic Trees rooty
  /// ground block.
  static boolean isGroundId(final Identifier id) {
    return (id.getNamespace().equals(MINECRAFT)
            && VANILLA_GROUND_PATHS.contains(id.getPath()))
        || (id.getNamespace().equals(DYNAMIC_TREES)
            && ROOTY_GROUND_PATHS.contains(id.getPath()));
  }

  /// Whether the block at `pos` is free of fluid, uncovered (air or a
  /// verified plant above) and receives sky light above. Any failed lookup
  /// counts as not exposed.
  static boolean exposed(final BlockAndTintGetter level, final BlockPos pos) {
    try {
      // Uses a fresh cursor per call; this catch also covers a failing getBlockState for pos
      // itself.
      return exposed(level, pos, level.getBlockState(pos), new BlockPos.MutableBlockPos());
    } catch (final RuntimeException unavailableSnapshotData) {
      return false;
    }
  }

  /// Overload for callers that already have the block state and a reused
  /// cursor.
  static boolean exposed(
      final BlockAndTintGetter level,
      final BlockPos pos,
      final BlockState state,
      final BlockPos.MutableBlockPos above
  ) {
    try {
      // Waterlogged or fluid-filled ground never counts as exposed.
      if (!state.getFluidState().isEmpty()) {
        return false;
      }
      // Moves the cursor to the block above. The same cursor is then used for the sky-light read,
      // so light is sampled at the cover and not at the ground block.
      final var coverState = level.getBlockState(
          above.setWithOffset(pos, 0, 1, 0));
      if (!coverState.getFluidState().isEmpty()) {
        return false;
      }
      if (!coverState.isAir() && !isVerifiedNonOccludingPlant(coverState)) {
        return false;
      }
      // Any sky light above zero counts; a cover cell at sky light 0 leaves the ground unexposed.
      return level.getBrightness(LightLayer.SKY, above) > 0;
    } catch (final RuntimeException unavailableSnapshotData) {
      return false;
    }
  }

  private static boolean isVerifiedNonOccludingPlant(
      final BlockState state
  ) {
    // Occluding blocks are rejected before the tag checks, so a tagged block that occludes still
    // counts as cover.
    if (state.canOcclude()) {
      return false;
    }
    final var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
    // Either tag is enough in any namespace; the path list applies only to minecraft ids.
    return state.is(BlockTags.REPLACEABLE_BY_TREES)
        || state.is(BlockTags.REPLACEABLE_BY_MUSHROOMS)
        || (id.getNamespace().equals(MINECRAFT) && VERIFIED_PLANT_PATHS.contains(id.getPath()));
  }
}
