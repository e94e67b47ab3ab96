// Stand-in for the game's class (see README: stubs/): a particle kind without options (the type is its own options).
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
