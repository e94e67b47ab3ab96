/*
 * Changes the heightmap type that tickPrecipitation passes to getHeightmapPos. Only
 * MOTION_BLOCKING lookups are affected. For those, the biome is read at the top motion-blocking
 * block of the column. If DtcCanopySnow.cold accepts that biome, the lookup switches to
 * MOTION_BLOCKING_NO_LEAVES. Other heightmap types and non-cold biomes keep the original value.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.DtcCanopySnow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * In cold biomes, precipitation uses the leaves-excluded heightmap instead of
 * {@code MOTION_BLOCKING}, so snow reaches the ground below the canopy.
 */
@Mixin(ServerLevel.class)
public abstract class DtcPrecipitationUnderCanopyMixin {
    /**
     * index 0 replaces only the heightmap type, and the position argument is still received for
     * the biome lookup.
     */
    @ModifyArg(method = "tickPrecipitation", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;getHeightmapPos(Lnet/minecraft/world/level/levelgen/Heightmap$Types;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/BlockPos;"),
            index = 0)
    private Heightmap.Types dtc$snowfallBelowTheCanopy(Heightmap.Types types, BlockPos pos) {
        if (types != Heightmap.Types.MOTION_BLOCKING) return types;
        var level = (ServerLevel) (Object) this;
        // The biome is sampled at the canopy top, using the unmodified heightmap, rather than at
        // the position passed in.
        var surface = new BlockPos(pos.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()),
                pos.getZ());
        return DtcCanopySnow.cold(level.getBiome(surface).value())
                ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES : types;
    }
}
