// Stand-in for the game's class (see README: stubs/): a coloured dust particle of a given size.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    /**
     * Keeps neither argument, while the game's class stores the colour and the scale.
     */
    public DustParticleOptions(int color, float scale) {
    }
}
