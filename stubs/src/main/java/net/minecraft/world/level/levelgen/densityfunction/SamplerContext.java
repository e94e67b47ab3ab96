// Stand-in for the game's class (see README: stubs/): whether density samplers may cache between calls.
package net.minecraft.world.level.levelgen.densityfunction;

public record SamplerContext(boolean cached) {
    public static final SamplerContext EMPTY_UNCACHED = new SamplerContext(false);
}
