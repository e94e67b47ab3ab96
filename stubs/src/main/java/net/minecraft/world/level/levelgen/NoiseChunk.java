// Stand-in for the game's class (see README: stubs/): density sampling and fluid rules for one chunk's noise.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public class NoiseChunk implements AutoCloseable {
    private final Aquifer aquifer;
    private final DensitySamplerSet samplers;

    /** The second argument stands for the game's beardifier; it is not used here. */
    public NoiseChunk(RandomState random, Object beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender, DensityVolume volume) {
        // The aquifer is disabled even when the settings enable aquifers; in that case the game
        // builds a noise-based one.
        this.aquifer = Aquifer.createDisabled(fluidPicker);
        this.samplers = new DensitySamplerSet();
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public DensitySamplerSet cachingSamplers() {
        return samplers;
    }

    @Override
    public void close() {
    }
}
