/*
 * Calls V9RuntimeLoadGenerationLoaderHooks with the server once
 * ServerLifecycleHooks.handleServerAboutToStart returns, so the hook runs only after that method's
 * own work has completed.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLifecycleHooks.class, remap = false)
abstract class V9ServerLifecycleHooksMixin {
    /**
     * require = 1 turns a missing target method into a mixin load failure instead of a skipped
     * hook.
     */
    @Inject(method = "handleServerAboutToStart(Lnet/minecraft/server/MinecraftServer;)V",
            at = @At("RETURN"),
            require = 1,
            remap = false)
    private static void dtcSettlements$finishInitialV9ModifierTail(MinecraftServer server, CallbackInfo ci) {
        V9RuntimeLoadGenerationLoaderHooks.afterServerAboutToStart(server);
    }
}
