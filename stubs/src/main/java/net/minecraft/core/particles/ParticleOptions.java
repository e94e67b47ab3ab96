// Stand-in for the game's interface (see README: stubs/): a particle with its options, as sent to clients.
package net.minecraft.core.particles;

/**
 * Declares no getType method, unlike the game's interface.
 */
public interface ParticleOptions {
}
