// Stand-in for the game's record (see README: stubs/): the density functions that shape terrain and climate.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
        DensityFunction erosion, DensityFunction depth, DensityFunction ridges, DensityFunction finalDensity) {
    /** Flat land: solid below the given surface Y, air above; neutral climate. */
    public static NoiseRouter flat(int surfaceY) {
        DensityFunction zero = DensityFunctions.zero();
        return new NoiseRouter(zero, zero, zero, zero,
                DensityFunctions.yClampedGradient(surfaceY - 64, surfaceY + 64, 1.0, -1.0), zero,
                DensityFunctions.yClampedGradient(surfaceY - 1, surfaceY + 1, 1.0, -1.0));
    }
}
