// Stand-in for the game's class (see README: stubs/): a kind of particle.
package net.minecraft.core.particles;

/**
 * Has no codecs and no limiter flag, unlike the game's class.
 */
public abstract class ParticleType<T extends ParticleOptions> {
}
