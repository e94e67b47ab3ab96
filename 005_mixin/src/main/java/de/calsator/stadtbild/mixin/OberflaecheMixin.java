/*
 * Lowers the minimum surface level that surface rules see, using per-column floor heights stored
 * on the chunk. The constructor hook captures the chunk's height array once, when the feature is
 * on and the chunk carries a Marke. Every later getMinSurfaceLevel call reads that array for the
 * current column.
 */
package de.calsator.stadtbild.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.calsator.stadtbild.Boden;
import de.calsator.stadtbild.Marke;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Senkt die minimale Oberflächenhöhe auf die im Chunk vermerkte Bodenhöhe ab.
 */
@Mixin(targets = {"net.minecraft.world.level.levelgen.SurfaceRules$Context"})
public abstract class OberflaecheMixin {
	@Shadow private int blockX, blockZ, surfaceDepth;
	// Holds 16×16 heights, indexed z*16+x. It stays null when the feature is off or the chunk has
	// no Marke, so the vanilla value is kept.
	@Unique private int[] b7stadtbild$boden;

	// Runs at RETURN so the context is fully built. With require = 1, loading fails if the
	// constructor signature stops matching.
	@Inject(method = "<init>(Lnet/minecraft/world/level/levelgen/SurfaceSystem;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/NoiseChunk;Ljava/util/function/Function;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Ljava/util/Set;)V",
		at = @At("RETURN"), require = 1)
	private void b7stadtbild$marke(SurfaceSystem oberflaeche, RandomState berechnungsart, ChunkAccess schnitt,
			NoiseChunk rauschen, Function<BlockPos, Holder<Biome>> biomeGetter, WorldGenerationContext stufe,
			Set<Holder<Biome>> relevant, CallbackInfo callback) {
		if (Boden.an() && schnitt instanceof Marke) {
			this.b7stadtbild$boden = ((Marke) schnitt).b7stadtbild$boden();
		}
	}

	@ModifyReturnValue(method = "getMinSurfaceLevel()I", at = @At("RETURN"), require = 1)
	private int b7stadtbild$minimum(int original) {
		int[] boden = this.b7stadtbild$boden;
		if (boden == null) return original;
		// For example, blockX = -3 gives 13 and blockZ = 18 gives 2, so the index is 2*16+13 = 45.
		int hoehe = boden[((this.blockZ & 15) << 4) | (this.blockX & 15)];
		// Integer.MIN_VALUE: keine Bodenhöhe für diese Spalte
		if (hoehe == Integer.MIN_VALUE) return original;
		// For example, height 60 and surfaceDepth 3 give 55, and against an original of 63 the
		// method returns 55. The result can only go lower than the original, never higher.
		int nummer = hoehe + this.surfaceDepth - 8;
		return nummer < original ? nummer : original;
	}
}
