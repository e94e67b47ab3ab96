/*
 * Wraps construction of the material rule context in the surface-building and top-material paths
 * so the new context can carry the chunk's ground data. The original constructor always runs first
 * with unchanged arguments. If Boden.an() returns true and the chunk being processed implements
 * Marke, the mark's b7stadtbild$boden value is then bound into the context through
 * PortSurfaceMark. Otherwise the context passes through untouched.
 */
package de.calsator.world.port263.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.calsator.stadtbild.Boden;
import de.calsator.stadtbild.Marke;
import de.calsator.world.port263.PortSurfaceMark;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MaterialSystem.class)
public abstract class PortMaterialContextMixin
{
    @WrapOperation(
            method =
            {
                    "buildSurface",
                    "topMaterial"
            },
            at = @At(value = "NEW", target = "net/minecraft/world/level/levelgen/material/MaterialRuleContext"),
            require = 2)
    private MaterialRuleContext b7$bindCurrentTerrain(final MaterialSystem self,
            final RandomState noiseConfig,
            final DensityVolume chunkNoiseSampler,
            final DensitySamplerSet densitySampler,
            final Function<BlockPos, Holder<Biome>> biomeAccessor,
            final WorldGenerationContext worldGenerationContext,
            final Set<Holder<Biome>> biomeMaterialConditions,
            final Operation<MaterialRuleContext> original,
            @Local(argsOnly = true) final ChunkAccess chunk)
    {
        // Calling through the Operation runs the original constructor, or the next wrapper in the
        // chain, with the same arguments, so the context is built exactly as the target would
        // build it.
        final MaterialRuleContext context = original.call(
                self,
                noiseConfig,
                chunkNoiseSampler,
                densitySampler,
                biomeAccessor,
                worldGenerationContext,
                biomeMaterialConditions);
        // The cast assumes every MaterialRuleContext instance implements PortSurfaceMark. When
        // either check fails, no ground is bound and the context is returned as built.
        if (Boden.an() && chunk instanceof Marke mark)
        {
            ((PortSurfaceMark) context).b7stadtbild$bindGround(mark.b7stadtbild$boden());
        }
        return context;
    }
}
