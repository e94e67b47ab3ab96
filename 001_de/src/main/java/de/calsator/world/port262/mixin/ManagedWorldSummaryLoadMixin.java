/*
 * Passes each level summary, as soon as LevelStorageSource finishes building it, to
 * markKnownSummary along with its world directory. Injecting at RETURN gives the finished summary,
 * and markKnownSummary ignores a null result.
 */
package de.calsator.world.port262.mixin;

import com.mojang.serialization.Dynamic;

import de.calsator.world.port262.client.ManagedWorldPresentation;

import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelStorageSource.class)
abstract class ManagedWorldSummaryLoadMixin {
    @Inject(method = "makeLevelSummary", at = @At("RETURN"))
    private void b7$classifyManagedWorld(Dynamic<?> data, LevelStorageSource.LevelDirectory directory, boolean locked,
            int dataVersion, CallbackInfoReturnable<LevelSummary> callback) {
        ManagedWorldPresentation.markKnownSummary(callback.getReturnValue(), directory.path());
    }
}
