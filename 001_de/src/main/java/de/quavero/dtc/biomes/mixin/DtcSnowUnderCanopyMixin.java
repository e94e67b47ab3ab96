/*
 * Makes SnowAndFreezeFeature.place find the surface with MOTION_BLOCKING_NO_LEAVES, so snow is
 * placed below leaves.
 */
package de.quavero.dtc.biomes.mixin;

import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(SnowAndFreezeFeature.class)
public abstract class DtcSnowUnderCanopyMixin {
    /** Snow placement ignores leaves when finding the surface. */
    @ModifyArg(method = "place", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/WorldGenLevel;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I"))
    private Heightmap.Types dtc$snowBelowTheCanopy(Heightmap.Types original) {
        // The original type is ignored, so every matching getHeight call in place is changed in
        // every biome, with no cold-biome check.
        return Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
    }
}
