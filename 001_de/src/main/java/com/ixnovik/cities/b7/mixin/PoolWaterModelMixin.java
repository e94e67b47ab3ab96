package com.ixnovik.cities.b7.mixin;

import com.ixnovik.cities.b7.PoolWaterTint;

import net.minecraft.client.renderer.block.FluidStateModelSet;
import de.calsator.neofab.neoforge.client.fluid.FluidTintSource;
import de.calsator.neofab.neoforge.client.fluid.FluidTintSources;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Supplies the pool water tint, which wraps the standard water tint source.
 */
@Mixin(FluidStateModelSet.class)
public abstract class PoolWaterModelMixin {
    /**
     * Builds a new PoolWaterTint around the standard water tint source on every call; nothing is
     * cached here.
     */
    private static FluidTintSource dtcCities$poolWater() {
        return new PoolWaterTint(FluidTintSources.water());
    }
}
