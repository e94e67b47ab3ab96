// Stand-in for the game's class (see README: stubs/): a sound to be played.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
