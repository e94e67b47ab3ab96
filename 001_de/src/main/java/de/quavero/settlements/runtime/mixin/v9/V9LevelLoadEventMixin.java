package de.quavero.settlements.runtime.mixin.v9;

import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LevelEvent.Load.class, remap = false)
abstract class V9LevelLoadEventMixin {
    /**
     * Runs inside the LevelEvent.Load constructor, so the hook sees that constructor frame and,
     * during MinecraftServer.createLevels, publishes and pins the level before the event is posted.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/level/LevelAccessor;)V",
            at = @At("RETURN"),
            require = 1,
            remap = false)
    private void dtcSettlements$publishLevelBeforeLoadEvent(LevelAccessor level, CallbackInfo ci) {
        V9RuntimeLoadGenerationLoaderHooks.beforeLevelLoadEvent(level);
    }
}
