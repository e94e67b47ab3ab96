package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.ModelEvent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/// Installs biome-aware model wrappers after model baking completes.
/// Nothing is wrapped when no biome sprites could be remapped.
@EventBusSubscriber(
    modid = "b7_biomes",
    value = Dist.CLIENT
)
public final class DtcBiomeVisualModelEvents {
  private static final Set<String> VANILLA_BLOCK_PATHS = Set.of(
      "grass_block", "dirt", "coarse_dirt", "podzol", "gravel", "stone", "cobblestone",
      "mossy_cobblestone", "tuff", "basalt", "blackstone", "deepslate", "sand", "red_sand",
      "sandstone", "red_sandstone", "terracotta", "gray_terracotta", "brown_terracotta",
      "orange_terracotta", "snow", "snow_block", "moss_block", "spruce_log", "spruce_wood",
      "oak_log", "oak_wood");
  /// Dynamic Trees rooty ground blocks whose models are wrapped.
  private static final Set<String> DYNAMIC_TREES_GROUND_PATHS = Set.of(
      "rooty_grass_block", "rooty_dirt", "rooty_coarse_dirt", "rooty_podzol", "rooty_moss_block",
      "rooty_gravel", "rooty_stone", "rooty_deepslate", "rooty_sand", "rooty_red_sand",
      "rooty_terracotta", "rooty_brown_terracotta", "rooty_orange_terracotta");

  private DtcBiomeVisualModelEvents() {
  }

  /**
   * LOWEST priority runs this after higher-priority listeners, so the models they installed are
   * the ones that get wrapped.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onModifyBakingResult(
      final ModelEvent.ModifyBakingResult event
  ) {
    final var remapper = DtcBiomeSpriteRemapper.bake(
        event.getBlockAtlasPreparations()::getSprite);
    if (remapper.isEmpty()) {
      // Without remapped sprites no models are wrapped, but the Wang walls
      // are still installed.
      DtcWangWalls.install(event);
      return;
    }
    // The verification result is passed to every wrapper and decides whether native contacts are
    // used.
    final boolean nativeContact =
        DtcNativeGroundModelProof.verify(event.getBakingResult().blockStateModels());
    LogUtils.getLogger().info(
        "DTC native boundary baked-model contract: {}",
        nativeContact ? "verified" : "unsupported; native contacts disabled");
    // Every block state is visited, and models for ids rejected by shouldWrapId are kept as they
    // are.
    event.getBakingResult().blockStateModels().replaceAll(
        (state, model) -> shouldWrap(state)
            ? new DtcBiomeAwareBlockStateModel(model, remapper, nativeContact)
            : model);
    DtcWangWalls.install(event);
  }

  /// Whether the block's model gets a biome-aware wrapper, decided by its id.
  private static boolean shouldWrap(
      final BlockState state
  ) {
    return shouldWrapId(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
  }

  /**
   * Namespace checks come first. minecraft and b7_biomes ids never reach the branch-suffix test.
   * Any other namespace, including non-rooty dynamictrees ids, can still match it.
   */
  static boolean shouldWrapId(final Identifier id) {
    if (id.getNamespace().equals("minecraft")) {
      return VANILLA_BLOCK_PATHS.contains(id.getPath());
    }
    if (id.getNamespace().equals("b7_biomes")) {
      // Blocks of this mod are never wrapped.
      return false;
    }
    if (id.getNamespace().equals("dynamictrees") && DYNAMIC_TREES_GROUND_PATHS.contains(id.getPath())) {
      return true;
    }
    // Spruce and oak branch blocks, including species-prefixed ones.
    final String path = id.getPath();
    return path.equals("spruce_branch") || path.endsWith("_spruce_branch")
        || path.equals("oak_branch") || path.endsWith("_oak_branch");
  }
}
