/*
 * Places two head-of-method hooks on MinecraftServer that defer to
 * V9RuntimeLoadGenerationLoaderHooks: one may replace a resource reload with a returned future,
 * the other runs before levels are prepared.
 */
package de.quavero.settlements.runtime.mixin;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the loader hooks reject live resource reloads and run before levels are prepared.
 */
@Mixin(MinecraftServer.class)
abstract class MinecraftServerMixin {
  @Inject(
      method = "reloadResources(Ljava/util/Collection;)"
          + "Ljava/util/concurrent/CompletableFuture;",
      at = @At("HEAD"),
      cancellable = true,
      require = 1
  )
  private void dtc$rejectLiveReloadForFrozenV10(
      Collection<String> selectedIds,
      CallbackInfoReturnable<CompletableFuture<Void>> cir
  ) {
    CompletableFuture<Void> rejection =
        V9RuntimeLoadGenerationLoaderHooks.beforeServerReloadResources(
            (MinecraftServer)(Object)this
        );
    // A null result lets the reload proceed; a non-null future is handed to the caller in place of
    // the reload, and setting it cancels the method body.
    if (rejection != null) {
      cir.setReturnValue(rejection);
    }
  }

  /**
   * Not cancellable, so this hook cannot skip prepareLevels by returning; the hook runs before any
   * level work in each call.
   */
  @Inject(method = "prepareLevels", at = @At("HEAD"), require = 1)
  private void dtc$requireV10PublicationBeforePrepareLevels(CallbackInfo ci) {
    V9RuntimeLoadGenerationLoaderHooks.beforePrepareLevels(
        (MinecraftServer)(Object)this
    );
  }
}
