/*
 * Runs at the start of the /reload command's executor lambda and asks
 * V9RuntimeLoadGenerationLoaderHooks whether to reject it. When the hook returns true, the command
 * returns 0 and the vanilla reload body never runs.
 */
package de.quavero.settlements.runtime.mixin.v9;

import com.mojang.brigadier.context.CommandContext;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.ReloadCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadCommand.class)
abstract class V10ReloadCommandMixin {
    /**
     * require = 1 makes mixin application fail if the synthetic lambda name no longer matches,
     * rather than silently dropping the check.
     */
    @Inject(
            method = "lambda$register$0(Lcom/mojang/brigadier/context/CommandContext;)I",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void dtcSettlements$rejectFrozenV10ReloadCommand(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> callback) {
        if (V9RuntimeLoadGenerationLoaderHooks.beforeServerReloadCommand(context)) {
            callback.setReturnValue(0);
        }
    }
}
