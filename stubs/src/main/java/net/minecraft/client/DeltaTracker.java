// Stand-in for the game's class (see README: stubs/): the fraction of a tick that has passed at a frame.
package net.minecraft.client;

/**
 * Has no methods in this stub, unlike the game's, which reports the partial tick.
 */
public interface DeltaTracker {
}
