/*
 * Memoizes the rewrite of holder density functions inside the anonymous rewrite rule in
 * DensityFunctionCompiler. At method entry, a HolderHolder input is looked up in DtcDensityMapMemo
 * under this rule, and a non-null hit cancels the rewrite and is returned directly. On a normal
 * return, the rule, the input holder and the computed result are recorded for later lookups. Other
 * function types pass through both hooks untouched. Casting this to DfRewriteRule relies on the
 * target class being one at runtime.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.worldgen.DtcDensityMapMemo;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.levelgen.densityfunction.DensityFunctionCompiler$1")
public abstract class DtcDensityHolderMapMixin {
    /**
     * cancellable is required for setReturnValue below to replace the result and skip the original
     * body.
     */
    @Inject(method = "rewrite(Lnet/minecraft/world/level/levelgen/densityfunction/DensityFunction;)"
            + "Lnet/minecraft/world/level/levelgen/densityfunction/DensityFunction;", at = @At("HEAD"), cancellable = true)
    private void dtcBiomes$reuseMappedHolder(DensityFunction function,
                                             CallbackInfoReturnable<DensityFunction> returnable) {
        if (function instanceof DensityFunctions.HolderHolder) {
            DensityFunction result = DtcDensityMapMemo.mappedHolder(
                    (DfRewriteRule) this, function);
            // A null result means nothing is remembered, so the original rewrite runs.
            if (result != null) returnable.setReturnValue(result);
        }
    }

    /**
     * A hit returned at HEAD exits before this point, so only rewrites that actually ran are
     * recorded.
     */
    @Inject(method = "rewrite(Lnet/minecraft/world/level/levelgen/densityfunction/DensityFunction;)"
            + "Lnet/minecraft/world/level/levelgen/densityfunction/DensityFunction;", at = @At("RETURN"))
    private void dtcBiomes$rememberMappedHolder(DensityFunction function,
                                                CallbackInfoReturnable<DensityFunction> returnable) {
        if (function instanceof DensityFunctions.HolderHolder) {
            DtcDensityMapMemo.rememberHolder((DfRewriteRule) this, function,
                    returnable.getReturnValue());
        }
    }
}
