// Stand-in for the game's class (see README: stubs/): keys of the named noise parameters.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class Noises {
    /**
     * Only one key here; the game's class declares many.
     */
    public static final ResourceKey<NormalNoise.NoiseParameters> SURFACE_SECONDARY = key("surface_secondary");

    private Noises() {
    }

    private static ResourceKey<NormalNoise.NoiseParameters> key(String path) {
        return ResourceKey.create(Registries.NOISE, Identifier.withDefaultNamespace(path));
    }
}
