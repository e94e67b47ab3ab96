/*
 * Hooks StructureTemplate.placeInWorld in two places, so BuriedSoilOrigins sees both the whole
 * placement and one block write inside it. The method wrapper hands templateEntry the template and
 * a supplier that runs the real placement with unchanged arguments. The operation wrapper hands
 * templateWrite the target level, position and state, plus a supplier that performs the real
 * setBlock.
 */
package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.quavero.settlements.runtime.mission.BuriedSoilOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps StructureTemplate placement and routes its second setBlock write
 * through BuriedSoilOrigins.
 */
@Mixin(StructureTemplate.class)
abstract class BuriedTemplateWriteMixin {
  @WrapMethod(method = "placeInWorld")
  private boolean dtc$exactResetPart(
      ServerLevelAccessor level,
      BlockPos origin,
      BlockPos pivot,
      StructurePlaceSettings settings,
      RandomSource random,
      int flags,
      Operation<Boolean> original
  ) {
    StructureTemplate self = (StructureTemplate)(Object)this;
    return BuriedSoilOrigins.templateEntry(
        self,
        () -> original.call(level, origin, pivot, settings, random, flags)
    );
  }

  /**
   * ordinal = 1 picks the second setBlock call in placeInWorld, counting from zero; require and
   * allow both set to 1 make mixin application fail unless exactly one call matches.
   */
  @WrapOperation(
      method = "placeInWorld",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/world/level/ServerLevelAccessor;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z",
          ordinal = 1
      ),
      require = 1,
      allow = 1
  )
  private boolean dtc$originalSoil(
      ServerLevelAccessor level,
      BlockPos position,
      BlockState state,
      int flags,
      Operation<Boolean> original
  ) {
    StructureTemplate self = (StructureTemplate)(Object)this;
    return BuriedSoilOrigins.templateWrite(
        self,
        level,
        position,
        state,
        () -> original.call(level, position, state, flags)
    );
  }
}
