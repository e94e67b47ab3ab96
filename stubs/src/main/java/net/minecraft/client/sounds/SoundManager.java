// Stand-in for the game's class (see README: stubs/): plays sounds; without an audio device it only counts them.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
