/*
 * Hands the ReloadableServerResources instance to V9RuntimeLoadGenerationLoaderHooks each time
 * updateComponentsAndStaticRegistryTags returns. This gives the hooks a point after components and
 * static registry tags have been applied.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.server.ReloadableServerResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableServerResources.class)
abstract class V9ReloadableServerResourcesMixin {
    /** Runs once components and static registry tags have been updated after a reload. */
    @Inject(method = "updateComponentsAndStaticRegistryTags", at = @At("RETURN"))
    private void dtcSettlements$finishV9ReloadApply(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend
        // ReloadableServerResources at compile time.
        V9RuntimeLoadGenerationLoaderHooks.afterComponentsAndStaticRegistryTags((ReloadableServerResources) (Object) this);
    }
}
